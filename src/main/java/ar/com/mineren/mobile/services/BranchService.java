/*
 * Fetches branch data from the web service through the APIServiceBase helpers: one branch by id,
 * or the ids of branches near a position. getInstance keeps a single service object but passes the
 * given credentials to setCredentials on every call, not only the first. Each lookup returns the
 * DATA member of the response body.
 */
package ar.com.mineren.mobile.services;

import ar.com.mineren.mobile.net.APIContract;
import ar.com.mineren.mobile.net.APIFilter;
import ar.com.mineren.mobile.net.APIServiceBase;
import ar.com.mineren.mobile.security.AuthCredentials;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BranchService extends APIServiceBase {

    /**
     * Singleton instance of the service
     */
    private static BranchService singletonInstance = null;

    /**
     * Getter for default instance
     *
     * @param credentials
     * @return
     */
    public static BranchService getInstance(AuthCredentials credentials) {

        if (singletonInstance == null) {
            singletonInstance = new BranchService();
        }

        setCredentials(credentials);
        return singletonInstance;
    }

    /**
     * Find a single branch
     *
     * @param branchId
     * @return
     */
    public JSONObject find(int branchId) throws Exception {
        return get(APIContract.Branch.URL + "/" + branchId).getJSONObject(DATA);
    }

    /**
     * Find the ids of the branches close to a position
     *
     * @param jsonFilter latitude, longitude and distance, as APIContract.BranchFilter.toJSONForCloseBranches builds them
     * @return
     */
    public JSONArray findCloseBranches(String jsonFilter) throws Exception {
        // jsonFilter must parse as a JSON object holding all three keys; json.get throws a
        // JSONException when any key is missing.
        JSONObject json = new JSONObject(jsonFilter);
        ArrayList<APIFilter> filters = new ArrayList<>();

        filters.add(createFilter(APIContract.BranchFilter.LATITUDE, APIContract.Filters.EQ,
                json.get(APIContract.BranchFilter.LATITUDE)));
        filters.add(createFilter(APIContract.BranchFilter.LONGITUDE, APIContract.Filters.EQ,
                json.get(APIContract.BranchFilter.LONGITUDE)));
        // Distance is the only filter sent with LTE; latitude and longitude go with EQ.
        filters.add(createFilter(APIContract.BranchFilter.DISTANCE, APIContract.Filters.LTE,
                json.get(APIContract.BranchFilter.DISTANCE)));

        return get(APIContract.Branch.URL_CLOSE_ID, filters).getJSONArray(DATA);
    }

    /**
     * Builds one filter from a column, an operator code and a value. A Date value is formatted
     * later by APIFilter.getValue.
     */
    private APIFilter createFilter(String columnName, APIContract.Filters operator, Object value) {
        APIFilter filter = new APIFilter();
        filter.setColumnName(columnName);
        filter.setOperator(operator.getCode());
        filter.setValue(value);
        return filter;
    }
}
