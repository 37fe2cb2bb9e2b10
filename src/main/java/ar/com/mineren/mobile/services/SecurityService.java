package ar.com.mineren.mobile.services;

import ar.com.mineren.mobile.net.APIException;
import ar.com.mineren.mobile.net.APIServiceBase;
import ar.com.mineren.mobile.security.AuthCredentials;

import com.auth0.android.jwt.JWT;

import java.util.HashMap;

import org.apache.http.auth.AuthenticationException;
import org.json.JSONObject;

/**
 * Security service contract
 */
public class SecurityService extends APIServiceBase {

    /**
     * Singleton instance of the service
     */
    private static SecurityService singletonInstance = null;

    /**
     * Getter for default instance
     * @return
     */
    public static SecurityService getInstance() {

        // Credentials are never set here, so this instance can be used before any token exists.
        if (singletonInstance == null) {
            singletonInstance = new SecurityService();
        }

        return singletonInstance;
    }


    /**
     *
     * @param username Username/PIN ingresado
     * @param password password ingresado
     * @return
     * @throws Exception
     */
    public AuthCredentials AuthenticateUser(String username, String password) throws Exception {

        AuthCredentials authCredentials = new AuthCredentials();
        HashMap<String, String> authBody = new HashMap<>();
        authBody.put("username", username);
        authBody.put("password", password);

        try {
            // Credentials are sent as the username and password fields of the request body.
            JSONObject jsonResponse = post("autenticarUsuario", null, authBody);
            String newToken = jsonResponse.getString("token");

            //obtengo el id del usuario autenticado desde el token
            JWT parsedJWT = new JWT(newToken);
            // The user id is read from the token's "uid" claim, not from a separate response
            // field.
            Integer newUserId = parsedJWT.getClaim("uid").asInt();

            //almaceno en las credenciales los datos de autenticacion
            authCredentials.setToken(newToken);
            authCredentials.setUserId(newUserId);
            authCredentials.setUsername(username);

            return authCredentials;

        } catch (APIException e) {
            // A 404 becomes AuthenticationException so callers can tell rejected credentials apart
            // from other API failures. Every other failure becomes a plain Exception carrying only
            // the description.
            if (e.getCode() == 404) throw new AuthenticationException(e.getDescription());
            throw new Exception(e.getDescription());
        }
    }



}
