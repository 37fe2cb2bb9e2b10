/*
 * Performs blocking JSON GET, POST and PUT calls against the same RESTful path prefix that
 * APIServiceBase uses. Each public method builds its own client, URI and request in full and then
 * runs the same sequence: execute through Firebase Performance instrumentation, reject a 500 with
 * a generic Exception, and parse the body as JSON. Any status outside the accepted set then
 * becomes an Exception whose message comes from getErrorMessage. The methods share only the stream
 * reader and the error message helper.
 */
package ar.com.mineren.mobile.net;

import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfHttpClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class APIUtils {

    private static final String LOG_TAG = "APIUtils";
    private static final String CODEPAGE = "UTF-8";

    /**
     * Keys that getErrorMessage reads from an error body.
     */
    private static final String CODE = "code";
    private static final String DESCRIPTION = "description";

    /**
     * Sends a GET with no query string or extra headers; only a 200 status is accepted.
     */
    public static JSONObject get(String actionPath) throws Exception {
        final String PATH = String.format("%s%s",
                WebserviceContractEnv.PATH_PREFIX_RESTFUL, actionPath);

        HttpClient httpClient = new DefaultHttpClient();

        // The multi-argument constructor quotes illegal path characters; the query and fragment
        // stay null.
        URI uri = new URI(WebserviceContractEnv.PROTOCOL, null,
                WebserviceContractEnv.HOST, WebserviceContractEnv.PORT,
                PATH, null, null);
        HttpGet getRequest = new HttpGet(uri);

        try {
            Log.d(LOG_TAG
                    , "Requesting: " + getRequest.getURI());
            HttpResponse response = FirebasePerfHttpClient.execute(httpClient, getRequest);
            Log.d(LOG_TAG
                    , String.format("Response status: %s", response.getStatusLine().getStatusCode()));

            int statusCode = response.getStatusLine().getStatusCode();
            // A 500 body is read only to log it. The Exception thrown here is caught by the
            // generic handler below, so it is logged again and then rethrown.
            if(statusCode == HttpStatus.SC_INTERNAL_SERVER_ERROR)
            {
                Log.e(LOG_TAG, "WebService internal error.\n" +
                        inputStreamToString(response.getEntity().getContent()).toString());
                throw new Exception("There was an internal problem in the WebService");
            }

            StringBuilder responseContent = inputStreamToString(response.getEntity().getContent());
            // The body is parsed before the status check because the error message is taken from
            // it; a body that is not a JSON object throws JSONException instead.
            JSONObject jsonObject = new JSONObject(responseContent.toString());

            // Logs the whole parsed response at debug level, in addition to the per-line logging
            // in inputStreamToString.
            Log.d(LOG_TAG
                    , "TEST GET: " + jsonObject.toString());
            // Any status other than 200 or 500, for example 404, throws an Exception whose message
            // is built from the body's description and code.
            if(statusCode != HttpStatus.SC_OK)
            {
                String errorDescription = getErrorMessage(jsonObject);
                throw new Exception(errorDescription);
            }

            return jsonObject;
        } catch (ClientProtocolException e) {
            // ClientProtocolException extends IOException, so this handler must come first or Java
            // rejects it as unreachable.
            Log.e(LOG_TAG, "There was a problem connecting to the WebService (ClientProtocolException).", e);

            throw e;
        } catch (IOException e) {
            Log.e(LOG_TAG
                    , "There was a problem reading the Response content (IOException).", e);
            Log.e(LOG_TAG
                    , e.getMessage());
            throw e;
        } catch (Exception e) {
            Log.e(LOG_TAG
                    , "There was an unidentified problem (Exception).", e);
            throw e;
        }
    }

    /**
     * data is wrapped unconditionally and sent as UTF-8 JSON; both 200 and 201 count as success.
     */
    public static JSONObject post(String actionPath, String data) throws Exception {

        final String PATH = String.format("%s%s",
                WebserviceContractEnv.PATH_PREFIX_RESTFUL, actionPath);

        HttpClient httpClient = new DefaultHttpClient();

        //TODO: revisar esta parte de los parametros URI
        URI uri = new URI(WebserviceContractEnv.PROTOCOL, null,
                WebserviceContractEnv.HOST, WebserviceContractEnv.PORT,
                PATH, null, null);
        HttpPost postRequest = new HttpPost(uri);

        StringEntity dataEntity = new StringEntity(data, CODEPAGE);
        postRequest.setEntity(dataEntity);

        try {
            Log.d(LOG_TAG
                    , "Sending: " + postRequest.getURI());
            // Content-Type is set inside the try, just before execution, so it is the only header
            // the request carries.
            postRequest.setHeader("Content-Type", "application/json");
            HttpResponse response = FirebasePerfHttpClient.execute(httpClient, postRequest);

            Log.d(LOG_TAG
                    , String.format("Response status: %s", response.getStatusLine().getStatusCode()));

            int statusCode = response.getStatusLine().getStatusCode();
            if(statusCode == HttpStatus.SC_INTERNAL_SERVER_ERROR)
            {
                Log.e(LOG_TAG, "WebService internal error.\n" +
                        inputStreamToString(response.getEntity().getContent()).toString());
                throw new Exception("There was an internal problem in the WebService");
            }

            StringBuilder responseContent = inputStreamToString(response.getEntity().getContent());
            JSONObject jsonObject = new JSONObject(responseContent.toString());

            // POST also accepts 201, unlike get and put, which accept only 200.
            if(statusCode != HttpStatus.SC_OK   //HTTP 200
                    && statusCode != HttpStatus.SC_CREATED) //HTTP 201
            {
                String errorDescription = getErrorMessage(jsonObject);
                throw new Exception(errorDescription);
            }

            return jsonObject;
        } catch (ClientProtocolException e) {
            Log.e(LOG_TAG, "There was a problem connecting to the WebService (ClientProtocolException).", e);

            throw e;
        } catch (IOException e) {
            Log.e(LOG_TAG, "There was a problem reading the Response content (IOException).", e);
            Log.e(LOG_TAG, e.getMessage());

            throw e;
        } catch (Exception e) {
            Log.e(LOG_TAG, "There was a problem in POST action (Exception).", e);

            throw e;
        }
    }

    /**
     * Same flow as post, but a 201 response is treated as an error because only 200 passes.
     */
    public static JSONObject put(String actionPath, String data) throws Exception {

        final String PATH = String.format("%s%s",
                WebserviceContractEnv.PATH_PREFIX_RESTFUL, actionPath);

        HttpClient httpClient = new DefaultHttpClient();

        //TODO: revisar esta parte de los parametros URI
        URI uri = new URI(WebserviceContractEnv.PROTOCOL, null,
                WebserviceContractEnv.HOST, WebserviceContractEnv.PORT,
                PATH, null, null);
        HttpPut putRequest = new HttpPut(uri);

        StringEntity dataEntity = new StringEntity(data, CODEPAGE);
        putRequest.setEntity(dataEntity);

        try {
            Log.d(LOG_TAG
                    , "Sending: " + putRequest.getURI());
            putRequest.setHeader("Content-Type", "application/json");
            HttpResponse response = FirebasePerfHttpClient.execute(httpClient, putRequest);

            Log.d(LOG_TAG
                    , String.format("Response status: %s", response.getStatusLine().getStatusCode()));

            int statusCode = response.getStatusLine().getStatusCode();
            if(statusCode == HttpStatus.SC_INTERNAL_SERVER_ERROR)
            {
                Log.e(LOG_TAG, "WebService internal error.\n" +
                        inputStreamToString(response.getEntity().getContent()).toString());
                throw new Exception("There was an internal problem in the WebService");
            }

            StringBuilder responseContent = inputStreamToString(response.getEntity().getContent());
            JSONObject jsonObject = new JSONObject(responseContent.toString());

            if(statusCode != HttpStatus.SC_OK) //HTTP 200
            {
                String errorDescription = getErrorMessage(jsonObject);
                throw new Exception(errorDescription);
            }

            return jsonObject;
        } catch (ClientProtocolException e) {
            Log.e(LOG_TAG, "There was a problem connecting to the WebService (ClientProtocolException).", e);

            throw e;
        } catch (IOException e) {
            Log.e(LOG_TAG, "There was a problem reading the Response content (IOException).", e);
            Log.e(LOG_TAG, e.getMessage());

            throw e;
        } catch (Exception e) {
            Log.e(LOG_TAG, "There was a problem in PUT action (Exception).", e);

            throw e;
        }
    }

    /**
     * readLine strips terminators, so lines are concatenated without newlines. Each line is also
     * logged at debug, so every response body appears in the log. The platform default charset
     * decodes the stream.
     */
    private static StringBuilder inputStreamToString(InputStream is) throws IOException {
        StringBuilder result = new StringBuilder();
        BufferedReader bf = new BufferedReader(new InputStreamReader(is));
        String line;

        while ((line = bf.readLine()) != null) {
            Log.d(LOG_TAG
                    , "TEST GET: " + line);
            result = result.append(line);
        }
        return result;
    }

    /**
     * The header value has the form "Token token=<token>"; a token "abc", for example, gives
     * "Token token=abc".
     */
    private static HttpRequestBase applyRequestSecurity(HttpRequestBase httpRequest, String token) {
        httpRequest.setHeader("Authorization", String.format("Token %s=%s", "token", token));
        return  httpRequest;
    }

    /**
     * A body {"description":"Not found","code":"404"} gives "Not found Código: 404". A missing key
     * makes getString throw JSONException, which replaces the intended message.
     */
    private static String getErrorMessage(JSONObject errorJson) throws JSONException {
        String description = errorJson.getString(DESCRIPTION);
        String code = " Código: " + errorJson.getString(CODE);

        return description + code;
    }
}
