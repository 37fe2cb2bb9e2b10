package ar.com.mineren.mobile.services;

import ar.com.mineren.mobile.net.APIServiceBase;
import ar.com.mineren.mobile.security.AuthCredentials;

import org.json.JSONArray;

/**
 * Service cost service contract.
 */
public class ServiceCostService extends APIServiceBase {

    /**
     * Singleton instance of the service
     */
    private static ServiceCostService singletonInstance = null;

    /**
     * Getter for default instance
     *
     * @param credentials
     * @return
     */
    public static ServiceCostService getInstance(AuthCredentials credentials) {

        if (singletonInstance == null) {
            singletonInstance = new ServiceCostService();
        }

        // The credentials are replaced on every call, so the most recent caller's credentials
        // apply.
        setCredentials(credentials);
        return singletonInstance;
    }

    /**
     * Find a list of service costs
     * @return
     * @throws Exception
     */
    public JSONArray find() throws Exception {
        // Returns only the "data" array. A response without it throws JSONException.
        return get("costos-servicios").getJSONArray("data");
    }
}
