/*
 * Sends JSON requests to the configured web service for subclasses through static get, post,
 * patch, put and delete helpers. Each helper puts PATH_PREFIX_RESTFUL before the action path and
 * builds the URI from the WebserviceContractEnv protocol, host and port. It then attaches any body
 * and extra headers and hands the request to processRequest. processRequest adds the shared token
 * header, executes the call through Firebase Performance instrumentation, and turns the response
 * body into a JSONObject or an exception. The credentials given to setCredentials are static, so
 * they apply to every later request from every subclass until replaced.
 */
package ar.com.mineren.mobile.net;

import android.text.format.DateFormat;
import android.util.Log;

import ar.com.mineren.mobile.security.AuthCredentials;

import com.google.firebase.perf.network.FirebasePerfHttpClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public abstract class APIServiceBase {

    /**
     * The tag is the same one APIUtils uses, so log lines from both clients appear under one tag.
     */
    private static final String LOG_TAG = "APIUtils";
    private static final String CODEPAGE = "UTF-8";
    private static final String CONTENT_TYPE = "Content-Type";
    private static final String APPLICATION_JSON = "application/json";

    public static final String DATA = "data";
    /**
     * Prefix for each query parameter that filtersToString produces.
     */
    protected static final String FILTER = "filtro";

    /**
     * Shared by all subclasses and all threads; while it is null, requests go out without a token
     * header.
     */
    private static AuthCredentials credentials;

    protected static JSONObject get(String actionPath) throws Exception {
        return get(actionPath, null, null);
    }

    protected static JSONObject get(String actionPath, String queryString) throws Exception{
        return get(actionPath, queryString, null);
    }

    /**
     * A null list throws NullPointerException inside filtersToString. An empty list yields an
     * empty string, which is not null, so the URI still gets a bare "?" appended.
     */
    protected static JSONObject get(String actionPath, ArrayList<APIFilter> filters) throws Exception {
        return get(actionPath, filtersToString(filters), null);
    }

    /**
     * Both a null queryString and null headers are accepted; any other value is added to the
     * request before it is dispatched.
     */
    protected static JSONObject get(String actionPath, String queryString, Map<String, String> headers) throws Exception {
        final String PATH = generateRequestRoute(actionPath);
        HttpClient httpClient = new DefaultHttpClient();

        // The multi-argument URI constructor quotes characters that are illegal in the path; the
        // query is left null here and added below.
        URI uri = new URI(WebserviceContractEnv.PROTOCOL, null,
                WebserviceContractEnv.HOST, WebserviceContractEnv.PORT,
                PATH, null, null);
        // The query string is appended as raw text and reparsed by the single-argument URI
        // constructor, so it must already be encoded; an illegal character throws
        // URISyntaxException before any request is sent.
        HttpGet getRequest = new HttpGet(queryString == null ? uri : new URI(uri + "?" + queryString));

        if (headers != null)
            addAdditionalHeaders(getRequest, headers);
        return processRequest(getRequest);
    }

    protected static JSONObject post(String actionPath, String data) throws Exception {
        return post(actionPath, data, null);
    }

    /**
     * The body is expected to be a JSON string; headers, when given, are copied onto the request
     * after the body is set.
     */
    protected static JSONObject post(String actionPath, String data, Map<String, String> headers) throws Exception {
        final String PATH = generateRequestRoute(actionPath);
        HttpClient httpClient = new DefaultHttpClient();

        URI uri = new URI(WebserviceContractEnv.PROTOCOL, null,
                WebserviceContractEnv.HOST, WebserviceContractEnv.PORT,
                PATH, null, null);

        HttpPost postRequest = new HttpPost(uri);

        // With null data the request has neither an entity nor a Content-Type header.
        if (data != null)
        {
            StringEntity dataEntity = new StringEntity(data, CODEPAGE);
            postRequest.setEntity(dataEntity);
            postRequest.setHeader(CONTENT_TYPE, APPLICATION_JSON);
        }

        // Extra headers are applied after Content-Type, and setHeader replaces a header of the
        // same name, so a caller can override the content type here.
        if (headers != null)
            addAdditionalHeaders(postRequest, headers);
        // The whole body is written to the info log, including any field values it carries.
        Log.i(LOG_TAG, "Post Data: " + data);
        return processRequest(postRequest);
    }

    protected static JSONObject patch(String actionPath, String data) throws Exception {
        return patch(actionPath, data, null);
    }

    /**
     * Unlike post, the Content-Type header is always set and data is always wrapped, with no null
     * check.
     */
    protected static JSONObject patch(String actionPath, String data, Map<String, String> headers) throws Exception {
        final String PATH = generateRequestRoute(actionPath);

        URI uri = new URI(WebserviceContractEnv.PROTOCOL, null,
                WebserviceContractEnv.HOST, WebserviceContractEnv.PORT,
                PATH, null, null);

        HttpPatch patchRequest = new HttpPatch(uri);
        patchRequest.setHeader(CONTENT_TYPE, APPLICATION_JSON);

        // Caller headers come after the JSON Content-Type, so a header of the same name in the map
        // wins.
        if (headers != null)
            addAdditionalHeaders(patchRequest, headers);
        patchRequest.setEntity(new StringEntity(data, CODEPAGE));

        return processRequest(patchRequest);
    }

    /**
     * No header overload exists for PUT, so the request carries only the JSON Content-Type and,
     * when credentials are set, the token.
     */
    protected static JSONObject put(String actionPath, String data) throws Exception {
        final String PATH = generateRequestRoute(actionPath);
        HttpClient httpClient = new DefaultHttpClient();

        URI uri = new URI(WebserviceContractEnv.PROTOCOL, null,
                WebserviceContractEnv.HOST, WebserviceContractEnv.PORT,
                PATH, null, null);

        HttpPut putRequest = new HttpPut(uri);

        StringEntity dataEntity = new StringEntity(data, CODEPAGE);
        putRequest.setEntity(dataEntity);
        putRequest.setHeader(CONTENT_TYPE, APPLICATION_JSON);

        return processRequest(putRequest);
    }

    protected static JSONObject delete(String actionPath) throws Exception {
        return delete(actionPath, null);
    }

    /**
     * DELETE carries no body; only the optional extra headers and the token are added.
     */
    protected static JSONObject delete(String actionPath, Map<String, String> headers) throws Exception {
        final String PATH = generateRequestRoute(actionPath);

        URI uri = new URI(WebserviceContractEnv.PROTOCOL, null,
                WebserviceContractEnv.HOST, WebserviceContractEnv.PORT,
                PATH, null, null);

        HttpDelete deleteRequest = new HttpDelete(uri);

        if (headers != null)
            addAdditionalHeaders(deleteRequest, headers);
        return processRequest(deleteRequest);
    }

    /**
     * Shared final step of every verb helper. A 500 status becomes a generic Exception. A 200 or
     * 201 response returns its body as JSON, and any other status throws APIException built from
     * the body.
     */
    private static JSONObject processRequest(HttpRequestBase httpRequest)
            throws Exception {

        // The token header set next is applied after the caller's extra headers, so when
        // credentials exist it replaces any "token" header passed in the map.
        HttpClient httpClient = new DefaultHttpClient();

        //TODO: Validar el retorno del metodo para saber si la configuración puede ser utilizada.
        applyRequestSecurity(httpRequest);
        try {
            Log.d(LOG_TAG
                    , "URL REQUEST: " + httpRequest.getURI());
            HttpResponse response = FirebasePerfHttpClient.execute(httpClient, httpRequest);
            Log.d(LOG_TAG
                    , String.format("Response status: %s", response.getStatusLine().getStatusCode()));

            // The status is read once and then drives all three outcomes below.
            int statusCode = response.getStatusLine().getStatusCode();

            //TODO: Cambiar la implementación para Autorizar errores por parte del servicio según la necesidad.
            if(statusCode == HttpStatus.SC_INTERNAL_SERVER_ERROR)
            {
                // The body of a 500 is read only for the log. The Exception thrown next also
                // passes through the generic catch below, so it is logged a second time before
                // reaching the caller.
                Log.e(LOG_TAG, "API internal error.\n" +
                        inputStreamToString(response.getEntity().getContent()).toString());
                throw new Exception("There was an internal problem in the WebService");
            }

            StringBuilder responseContent = inputStreamToString(response.getEntity().getContent());
            Log.i(LOG_TAG, responseContent.toString());
            // The body is parsed before the status check because APIException is built from it. A
            // body that is not a JSON object throws JSONException, which goes to the generic
            // catch.
            JSONObject jsonObject = new JSONObject(responseContent.toString());

            // Only 200 and 201 count as success; a 404 with a JSON body, for example, reaches the
            // caller as an APIException carrying that JSON.
            if(statusCode != HttpStatus.SC_OK  && statusCode != HttpStatus.SC_CREATED)
            {
                throw new APIException(jsonObject);
            }

            return jsonObject;
        } catch (ClientProtocolException e) {
            // ClientProtocolException is a subclass of IOException, so this handler must stay
            // before the IOException one or Java rejects it as unreachable.
            Log.e(LOG_TAG, "There was a problem connecting to the WebService (ClientProtocolException).", e);

            throw e;
        } catch (IOException e) {
            Log.e(LOG_TAG
                    , "There was a problem reading the Response content (IOException).", e);
            Log.e(LOG_TAG
                    , e.getMessage());
            throw e;
        } catch (Exception e) {
            // Any other failure, including the APIException and the 500 Exception thrown above, is
            // logged here and rethrown unchanged.
            Log.e(LOG_TAG
                    , "There was a problem in Request action (Exception).", e);
            throw e;
        }
    }

    /**
     * Plain concatenation: "users/5" becomes
     * "/WebServiceMobileProductivoV1/webresources/webservice/v1/users/5", while a leading slash in
     * actionPath would give a double slash.
     */
    private static String generateRequestRoute(String actionPath) {
        return String.format("%s%s", WebserviceContractEnv.PATH_PREFIX_RESTFUL, actionPath);
    }

    /**
     * readLine strips line terminators, so a multi-line body is joined into one line. No charset
     * is given, so the reader uses the platform default rather than CODEPAGE.
     */
    private static StringBuilder inputStreamToString(InputStream is) throws IOException {
        StringBuilder result = new StringBuilder();
        BufferedReader bf = new BufferedReader(new InputStreamReader(is));
        String line;

        while ((line = bf.readLine()) != null) {
            result = result.append(line);
        }
        return result;
    }

    /**
     * The token travels in a header literally named "token"; with no credentials the request is
     * left unchanged.
     */
    private static HttpRequestBase applyRequestSecurity(HttpRequestBase httpRequest) {
        if(credentials != null)
            httpRequest.setHeader("token", credentials.getToken());
        return  httpRequest;
    }

    // Copies every header onto the request, removing it from the given map.
    private static HttpRequestBase addAdditionalHeaders(HttpRequestBase httpRequest, Map<String, String> headers) {
        Map.Entry<String, String> pair;
        for(Iterator<Map.Entry<String, String>> it = headers.entrySet().iterator(); it.hasNext(); )
        {
            pair = it.next();
            httpRequest.setHeader(pair.getKey().toString(), pair.getValue().toString());
            it.remove();
        }
        return httpRequest;
    }

    /**
     * One filter with column "name", operator "eq" and value 5 yields "filtro[name][eq]=5"; a
     * second filter is joined with "&". An empty list returns "".
     */
    private static String filtersToString(ArrayList<APIFilter> filters) {
        String result = "";
        Boolean firstItem = true;
        for (APIFilter filter: filters) {
            if(!firstItem)
                result += "&";
            else
                firstItem = false;

            // Column and value are URL-encoded, but the operator is inserted verbatim, so it must
            // already be safe to place in a query.
            result += String.format("%s[%s][%s]=%s",
                    FILTER,
                    URLEncoder.encode(filter.getColumnName()),
                    filter.getOperator(),
                    URLEncoder.encode(String.valueOf(filter.getValue())));
        }
        return result;
    }

    /**
     * Takes effect for the next request made by any subclass, because processRequest reads the
     * static field on every call.
     */
    protected static void setCredentials(AuthCredentials credentials) {
        APIServiceBase.credentials = credentials;
    }

    /**
     * Uses the device's default time zone. In Android's DateFormat, "kk" is the hour of day from 1
     * to 24, so midnight is written as hour 24 rather than 00.
     */
    protected static String convertDateToString(Date source) {
        return DateFormat.format("yyyy-MM-dd kk:mm:ss", source).toString();
    }
}
