package ar.com.mineren.mobile.services;

import ar.com.mineren.mobile.net.APIContract;
import ar.com.mineren.mobile.net.APIFilter;
import ar.com.mineren.mobile.net.APIServiceBase;
import ar.com.mineren.mobile.security.AuthCredentials;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetService extends APIServiceBase {

    /**
     * Singleton instance of the service
     */
    private static AssetService singletonInstance = null;

    /**
     * Getter for default instance
     *
     * @param credentials
     * @return
     */
    public static AssetService getInstance(AuthCredentials credentials) {

        if (singletonInstance == null) {
            singletonInstance = new AssetService();
        }

        setCredentials(credentials);
        return singletonInstance;
    }

    /**
     * Find a single asset
     *
     * @param assetId
     * @return
     */
    public JSONObject find(int assetId) throws Exception {
        return get(APIContract.Asset.URL + "/" + assetId).getJSONObject(DATA);
    }

    /**
     * Find the ids of the assets of a branch whose counters are to be recovered
     *
     * @param branchId
     * @return
     */
    public JSONArray findForCountersRecoveryByBranchId(int branchId) throws Exception {
        ArrayList<APIFilter> filters = new ArrayList<>();

        APIFilter branchFilter = new APIFilter();
        branchFilter.setColumnName(APIContract.AssetFilter.BRANCH_ID);
        branchFilter.setOperator(APIContract.Filters.EQ.getCode());
        branchFilter.setValue(branchId);
        filters.add(branchFilter);

        return get(APIContract.Asset.URL_COUNTERS_RECOVERY, filters).getJSONArray(DATA);
    }

    /**
     * Count the assets of a branch whose counters are to be recovered
     *
     * @param branchId
     * @return
     */
    public int countForCounterRecoverByBranchId(int branchId) throws Exception {
        return findForCountersRecoveryByBranchId(branchId).length();
    }
}
