package ar.com.mineren.mobile.services;

import ar.com.mineren.mobile.net.APIServiceBase;
import ar.com.mineren.mobile.security.AuthCredentials;

import org.json.JSONObject;

/**
 * Creates sectors through the API, using a shared instance.
 */
public class SectorService extends APIServiceBase{

    /**
     * Singleton instance of the service
     */
    private static SectorService singletonInstance = null;

    /**
     * Get instance for service
     * @param credentials
     * @return
     */
    public static SectorService getInstance(AuthCredentials credentials) {

        if (singletonInstance == null) {
            singletonInstance = new SectorService();
        }

        // The credentials are replaced on every call, so the most recent caller's credentials
        // apply to the shared instance.
        setCredentials(credentials);
        return singletonInstance;
    }

    /**
     * Create a new sector
     * @param jsonSector
     * @return
     * @throws Exception
     */
    public JSONObject create(String jsonSector) throws Exception {
        // Returns only the "data" object. A response without it throws JSONException.
        return post("sectores", jsonSector).getJSONObject("data");
    }
}
