/*
 * Sends HTTP requests to one fixed HTTPS host and port and turns each successful reply into a
 * JSONObject. The public String-based entry points build a new DefaultHttpClient and a URI whose
 * path is the given method, attach a token header to POSTs, and pass the request to one of two
 * executors. Each executor runs the request through FirebasePerfHttpClient, logs the status, and
 * throws a plain Exception for any status other than 200. The POST executor also checks a "result"
 * field. When that field reports an incorrect token, it signs in again with the stored account
 * credentials, saves the new auth token, and throws TokenExpiredException.
 */
package ar.com.mineren.mobile.net;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.util.Log;

import ar.com.mineren.mobile.activities.GlobalApplication;
import ar.com.mineren.mobile.security.AuthCredentials;
import ar.com.mineren.mobile.security.SecurityUtil;
import ar.com.mineren.mobile.security.TokenExpiredException;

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
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public abstract class WebserviceUtils {

	private static final String LOG_TAG = "WebserviceUtils";

	private static final String CODEPAGE = "UTF-8";


	/**
	 * GET variant: the method string becomes the URI path with no query, and the request carries
	 * no token header.
	 */
	public static final JSONObject getJSONResponseFromMethod(String method) throws Exception {
		HttpClient httpClient = new DefaultHttpClient();
		URI wsUrl = new URI("https", null, "ws.backend.example", 22010, method, null, null);

		return getJSONResponseFromMethod(httpClient, new HttpGet(wsUrl));
	}

	/**
	 * Sends dataToWrite as a UTF-8 POST body with the token in a bare "token" header. The other
	 * String-based POST puts the token in an Authorization header, but both share the same
	 * executor and its token-expiry handling.
	 */
	public static final JSONObject putJSONResponseToMethodHeaders(String method, String dataToWrite, String token) throws Exception {
		HttpClient httpClient = new DefaultHttpClient();
		URI wsUrl = new URI("https", null, "ws.backend.example", 22010, method, null, null);
		HttpPost request = new HttpPost(wsUrl);
		request.setEntity(new StringEntity(dataToWrite, CODEPAGE));
		applyRequestSecurityHeader(request, token);
		return putJSONResponseToMethod(httpClient, request);
	}

	private static HttpRequestBase applyRequestSecurityHeader(HttpRequestBase request, String token) {
		request.setHeader("token", token);

		return request;
	}

	/**
	 * Returns the body parsed as a JSON object only when the status is exactly 200, so other 2xx
	 * codes also throw. A 404 and a 500 get their own messages, and a 500 body is logged first.
	 * Every failure is logged and rethrown unchanged, so callers see the original exception type.
	 */
	public static final JSONObject getJSONResponseFromMethod(HttpClient httpClient, HttpRequestBase method) throws Exception {
		StringBuilder responseContent;
		try {
			Log.d(LOG_TAG, "Requesting: " + method.getURI());
			HttpResponse httpResponse = FirebasePerfHttpClient.execute(httpClient, method);
			Log.d(LOG_TAG, String.format("Response status: %s", String.valueOf(httpResponse.getStatusLine().getStatusCode())));

			switch (httpResponse.getStatusLine().getStatusCode()){
				case HttpStatus.SC_OK:
					responseContent = inputStreamToString(httpResponse.getEntity().getContent());
					break;
				case HttpStatus.SC_NOT_FOUND:
					throw new Exception("WebService method not found");
				case HttpStatus.SC_INTERNAL_SERVER_ERROR:
					Log.e(LOG_TAG, "WebService internal error.\n" + inputStreamToString(httpResponse.getEntity().getContent()).toString());
					throw new Exception("There was an internal problem in the WebService");
				default:
					Log.e(LOG_TAG, "WebService error");
					throw new Exception("There was a problem with the WebService");
			}
		} catch (ClientProtocolException cpe) {
			Log.e(LOG_TAG, "There was a problem connecting to the WebService (ClientProtocolException).", cpe);
			throw cpe;
		} catch (IOException ioe) {
			Log.e(LOG_TAG, "There was a problem reading the Response content (IOException).", ioe);
			Log.e(LOG_TAG, ioe.getMessage());
			throw ioe;
		} catch (Exception e) {
			Log.e(LOG_TAG, "There was an unidentified problem (Exception).", e);
			throw e;
		}
		// Reached only after a 200, so responseContent is always assigned here. A body that is not
		// a single JSON object makes the JSONObject constructor throw, outside the try, so that
		// failure is not logged by this method.
		return new JSONObject(responseContent.toString());
	}

	/**
	 * Same flow as putJSONResponseToMethodHeaders, except the token goes into an Authorization
	 * header built by applyRequestSecurity.
	 */
	public static final JSONObject putJSONResponseToMethod(String method, String dataToWrite, String token) throws Exception {
		HttpClient httpClient = new DefaultHttpClient();
		URI wsUrl = new URI("https", null, "ws.backend.example", 22010, method, null, null);
		HttpPost request = new HttpPost(wsUrl);
		request.setEntity(new StringEntity(dataToWrite, CODEPAGE));
		applyRequestSecurity(request, token);

		return putJSONResponseToMethod(httpClient, request);
	}

	/**
	 * POST executor: sets Content-Type to application/json before sending and maps 415 and 404 to
	 * their own messages. Otherwise it follows the same status and logging rules as the GET
	 * executor.
	 */
	private static final JSONObject putJSONResponseToMethod(HttpClient httpClient, HttpRequestBase method) throws Exception {
		StringBuilder responseContent;
		try {
			Log.d(LOG_TAG, "Sending: " + method.getURI());
			method.setHeader("Content-Type", "application/json");
			HttpResponse httpResponse = FirebasePerfHttpClient.execute(httpClient, method);
			Log.d(LOG_TAG, String.format("Response status: %s", String.valueOf(httpResponse.getStatusLine().getStatusCode())));

			switch (httpResponse.getStatusLine().getStatusCode()){
				case HttpStatus.SC_OK:
					responseContent = inputStreamToString(httpResponse.getEntity().getContent());
					break;
				case HttpStatus.SC_UNSUPPORTED_MEDIA_TYPE:
					throw new Exception("Unsupported Media Type");
				case HttpStatus.SC_NOT_FOUND:
					throw new Exception("WebService method not found");
				case HttpStatus.SC_INTERNAL_SERVER_ERROR:
					Log.e(LOG_TAG, "WebService internal error.\n" + inputStreamToString(httpResponse.getEntity().getContent()).toString());
					throw new Exception("There was an internal problem in the WebService");
				default:
					Log.e(LOG_TAG, "WebService error");
					throw new Exception("There was a problem with the WebService");
			}
		} catch (ClientProtocolException cpe) {
			Log.e(LOG_TAG, "There was a problem connecting to the WebService (ClientProtocolException).", cpe);
			throw cpe;
		} catch (IOException ioe) {
			Log.e(LOG_TAG, "There was a problem reading the Response content (IOException).", ioe);
			Log.e(LOG_TAG, ioe.getMessage());
			throw ioe;
		} catch (Exception e) {
			Log.e(LOG_TAG, "There was an unidentified problem (Exception).", e);
			throw e;
		}

		// A reply counts as an expired session only when "result" equals exactly "token
		// incorrecto"; any other reply, including another result value, is returned as is.
		JSONObject resJson = new JSONObject(responseContent.toString());
		if(resJson.has("result")){
			if(resJson.getString("result").equals("token incorrecto")) {
				Log.e(LOG_TAG, "Token incorrecto, se intenta autenticar nuevamente el usuario y se aborta la sincronizaci\u00f3n");
				Log.d(LOG_TAG, resJson.toString());
				// re-authenticate the user to get the new token and throw an exception
				// to stop the sync process
				final AccountManager manager = AccountManager.get(GlobalApplication.getAppContext());
				// Requires at least one account of this type: with none, indexing the empty array
				// throws before any sign-in is attempted.
				Account[] accounts = manager.getAccountsByType("ar.com.mineren.account");
				Account account = accounts[0];
				String email = manager.getUserData(account, "USERNAME");
				String pass = manager.getUserData(account, "USER_PASS");
				// Signs in with the USERNAME and USER_PASS values stored as account user data. If
				// sign-in throws, that exception propagates instead of TokenExpiredException and
				// the stored token is left unchanged.
				AuthCredentials authCredentials = SecurityUtil.sServerAuthenticate.userSignIn(email, pass, "Full access");
				String newToken = authCredentials.getToken();
				manager.setAuthToken(account, "Full access", newToken);

				throw new TokenExpiredException();
			}
		}
		return resJson;
	}

	/**
	 * Reads until end of stream and appends each line with no separator, so line breaks in the
	 * body are dropped before parsing.
	 */
	private static StringBuilder inputStreamToString(InputStream is) throws IOException {
		String line = "";
		StringBuilder total = new StringBuilder();
		BufferedReader rd = new BufferedReader(new InputStreamReader(is));
		while ((line = rd.readLine()) != null) {
			total.append(line);
		}
		return total;
	}

	/**
	 * Produces a header of the form "Token token=<token>"; for example, the token abc gives "Token
	 * token=abc".
	 */
	private static HttpRequestBase applyRequestSecurity(HttpRequestBase request, String token) {
		request.setHeader("Authorization", String.format("Token %s=%s", "token", token));

		return request;
	}

}
