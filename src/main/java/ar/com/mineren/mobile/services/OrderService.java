/*
 * Wraps the order endpoints of the remote API behind one lazily created shared instance.
 * getInstance passes the given credentials to the static setCredentials on every call, including
 * when the instance already exists. upload routes queued sync records to create, and the find
 * methods send GET requests and return the "data" member of each response. Most methods rethrow
 * APIException as a plain Exception that carries only its description, so callers lose the API
 * error code; findByAssetId lets it pass through unchanged.
 */
package ar.com.mineren.mobile.services;

import ar.com.mineren.mobile.model.SyncUpload;
import ar.com.mineren.mobile.net.APIContract;
import ar.com.mineren.mobile.net.APIException;
import ar.com.mineren.mobile.net.APIFilter;
import ar.com.mineren.mobile.net.APIServiceBase;
import ar.com.mineren.mobile.security.AuthCredentials;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderService extends APIServiceBase implements IUploadService {

    /*
    * Days back to look for incident history
    * */
    private final int DEFAULT_HISTORICAL_DAYS_PREV = 186;

    /**
     * Singleton instance of the service
     */
    private static OrderService singletonInstance = null;

    /**
     * Getter for default instance
     *
     * @param credentials
     * @return
     */
    public static OrderService getInstance(AuthCredentials credentials) {

        if (singletonInstance == null) {
            singletonInstance = new OrderService();
        }

        setCredentials(credentials);
        return singletonInstance;
    }

    @Override
    public JSONObject upload(SyncUpload syncUpload) throws Exception {

        // Only the "PO" action type is handled and any other type returns null; a null type throws
        // NullPointerException from the string switch.
        switch (syncUpload.getActionType()) {
            case "PO":
                return create(syncUpload.getJson());
        }

        return null;
    }

    /**
     * Create a new order
     *
     * @param jsonOrder
     * @return
     * @throws Exception
     */
    public JSONObject create(String jsonOrder) throws Exception {
        // Returns the whole response object, not its "data" member.
        return post("incidentes", jsonOrder);
    }

    /**
     * Find a single order
     *
     * @param orderId
     * @return
     */
    public JSONObject find(int orderId) throws Exception {

        try {
            // Builds the path from the id, so 42 gives "incidentes/42"; a response without a
            // "data" object throws JSONException.
            return get("incidentes/" + String.valueOf(orderId)).getJSONObject("data");
        } catch (APIException e) {
            throw new Exception(e.getDescription());
        }
    }

    /**
     * Find list of order's id assigned to a user
     *
     * @return
     */
    public JSONArray findAssignedList(Date date, Boolean filterByClosingStatus) throws Exception {

        JSONArray responseOrderIdsList = new JSONArray();
        // The date goes straight into the query string, so its formatted text is URL-encoded
        // first.
        String dateFilter = URLEncoder.encode(convertDateToString(date));
        String requestFilters = "filtro[fechaMod][" + APIContract.Filters.GTE.getCode() + "]=" + dateFilter;

        try {

            // With the flag set, the full assigned list is fetched unfiltered and appended first.
            // The status filter is then added, so the second request returns only orders with
            // status id 500 or 600 modified since the date. The two lists are concatenated, so an
            // id found in both appears twice.
            if (filterByClosingStatus) {
                JSONArray assignedList = get("self/incidentesid").getJSONArray("data");
                responseOrderIdsList = mergeOrderIdArrays(assignedList, responseOrderIdsList);
                requestFilters += "&filtro[idEstado][" + APIContract.Filters.IN.getCode() + "]=500,600";
            }

            // Without the flag this is the only request, filtered by date alone.
            JSONArray apiList = get("self/incidentesid", requestFilters).getJSONArray("data");
            responseOrderIdsList = mergeOrderIdArrays(apiList, responseOrderIdsList);
            return responseOrderIdsList;

        } catch (APIException e) {
            throw new Exception(e.getDescription());
        }
    }

    /**
     * Find all orders list assigned to a user
     *
     * @return
     * @throws Exception
     */
    public JSONArray findAllAssignedList() throws Exception {
        JSONArray responseOrderIdsList = new JSONArray();
        try {
            JSONArray apiList = get("self/incidentesid").getJSONArray("data");
            responseOrderIdsList = mergeOrderIdArrays(apiList, responseOrderIdsList);
            return responseOrderIdsList;
        } catch (APIException e) {
            throw new Exception(e.getDescription());
        }
    }

    /**
     * Find list of orders not assigned to a user
     *
     * @param starredOrderIds
     * @return
     */
    public JSONArray findUnassignedList(ArrayList<Integer> starredOrderIds) throws Exception {

        Boolean first = true;
        String starredOrdersList = "";
        // Joins the ids with commas, so [12, 7, 30] gives "12,7,30"; an empty list leaves the
        // filter value empty, and a null list throws NullPointerException.
        for (Integer id : starredOrderIds) {
            if (first) {
                starredOrdersList += id;
                first = false;
            } else {
                starredOrdersList += "," + id;
            }
        }

        String requestFilters = "filtro[id][" + APIContract.Filters.IN.getCode() + "]=" + starredOrdersList;

        try {
            return get("self/incidentesid-desasignados", requestFilters).getJSONArray("data");

        } catch (APIException e) {
            throw new Exception(e.getDescription());
        }
    }

    /**
     * Find previous order by asset id
     *
     * @param assetId
     * @return
     */
    public JSONArray findByAssetId(int assetId) throws Exception {

        // Three filters are sent together: modification date on or after today minus
        // DEFAULT_HISTORICAL_DAYS_PREV, the given asset id, and status id 600.
        ArrayList<APIFilter> filters = new ArrayList<>();

        //Historical date filter
        Calendar calendar = Calendar.getInstance();
        // Calendar.add with a negative day count rolls back across month and year boundaries.
        calendar.add(Calendar.DAY_OF_MONTH, -DEFAULT_HISTORICAL_DAYS_PREV);
        Date historyStartDate = calendar.getTime();

        APIFilter dateFilter = new APIFilter();
        dateFilter.setColumnName("fechaMod");
        dateFilter.setOperator(APIContract.Filters.GTE.getCode());
        dateFilter.setValue(historyStartDate);
        filters.add(dateFilter);

        //Asset filter
        APIFilter assetFilter = new APIFilter();
        assetFilter.setColumnName("idMaquina");
        assetFilter.setOperator(APIContract.Filters.EQ.getCode());
        assetFilter.setValue(assetId);
        filters.add(assetFilter);

        //Status filter
        APIFilter statusFilter = new APIFilter();
        statusFilter.setColumnName("idEstado");
        statusFilter.setOperator(APIContract.Filters.EQ.getCode());
        statusFilter.setValue(600);
        filters.add(statusFilter);

        return get("incidentesid", filters).getJSONArray("data");
    }

    /**
     * Appends each source element to the target as an int, then returns the same target object it
     * changed; repeats are kept, and an element that cannot be read as an int throws
     * JSONException.
     */
    private JSONArray mergeOrderIdArrays(JSONArray sourceOrderIds, JSONArray targetOrderIds) throws Exception {

        for (int i = 0; i < sourceOrderIds.length(); i++) {
            int orderId = sourceOrderIds.getInt(i);
            targetOrderIds.put(orderId);
        }
        return targetOrderIds;
    }


}
