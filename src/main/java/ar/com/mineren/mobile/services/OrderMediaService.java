package ar.com.mineren.mobile.services;

import ar.com.mineren.mobile.model.SyncUpload;
import ar.com.mineren.mobile.net.APIContract;
import ar.com.mineren.mobile.net.APIServiceBase;
import ar.com.mineren.mobile.security.AuthCredentials;

import org.json.JSONObject;

public class OrderMediaService extends APIServiceBase implements IUploadService {

    /**
     * Singleton instance of the service
     */
    private static OrderMediaService singletonInstance = null;

    /**
     * Getter for default instance
     *
     * @param credentials
     * @return
     */
    public static OrderMediaService getInstance(AuthCredentials credentials) {

        if (singletonInstance == null) {
            singletonInstance = new OrderMediaService();
        }

        setCredentials(credentials);
        return singletonInstance;
    }

    @Override
    public JSONObject upload(SyncUpload syncUpload) throws Exception {

        // Only "PO" is uploaded; the entity id is the order id.
        switch (syncUpload.getActionType()) {
            case "PO":
                return post(APIContract.Order.URL + "/" + syncUpload.getEntityId() + "/" + APIContract.OrderMedia.URL,
                        syncUpload.getJson());
        }

        return null;
    }
}
