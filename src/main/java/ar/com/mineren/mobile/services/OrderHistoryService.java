/*
 * Sends queued order-history changes to the web service. upload picks the HTTP verb from the
 * action type and builds the URL under the order. POST targets the history collection, while PATCH
 * and DELETE address one entry by the second entity id. getInstance keeps one service object but
 * passes the given credentials on each call.
 */
package ar.com.mineren.mobile.services;

import ar.com.mineren.mobile.model.SyncUpload;
import ar.com.mineren.mobile.net.APIContract;
import ar.com.mineren.mobile.net.APIServiceBase;
import ar.com.mineren.mobile.security.AuthCredentials;

import org.json.JSONObject;

public class OrderHistoryService extends APIServiceBase implements IUploadService {

    /**
     * Singleton instance of the service
     */
    private static OrderHistoryService singletonInstance = null;

    /**
     * Getter for default instance
     *
     * @param credentials
     * @return
     */
    public static OrderHistoryService getInstance(AuthCredentials credentials) {

        if (singletonInstance == null) {
            singletonInstance = new OrderHistoryService();
        }

        setCredentials(credentials);
        return singletonInstance;
    }

    @Override
    public JSONObject upload(SyncUpload syncUpload) throws Exception {

        // The entity id is the order id and the second entity id the order history id.
        switch (syncUpload.getActionType()) {
            case "PO":
                return post(getUrl(syncUpload.getEntityId()), syncUpload.getJson());
            case "PA":
                return patch(getUrl(syncUpload.getEntityId()) + "/" + syncUpload.getEntityId2(), syncUpload.getJson());
            case "DE":
                return delete(getUrl(syncUpload.getEntityId()) + "/" + syncUpload.getEntityId2());
        }

        // Any other action type sends nothing and returns null.
        return null;
    }

    /**
     * For order 15 this gives Order.URL + "/15/" + OrderHistory.URL.
     */
    private String getUrl(Integer orderId) {
        return APIContract.Order.URL + "/" + orderId + "/" + APIContract.OrderHistory.URL;
    }
}
