package ar.com.mineren.mobile.services;

import ar.com.mineren.mobile.model.SyncUpload;
import ar.com.mineren.mobile.net.APIServiceBase;
import ar.com.mineren.mobile.security.AuthCredentials;

import org.json.JSONObject;

public class SpareRequestService extends APIServiceBase implements IUploadService {

    /**
     * Singleton instance of the service
     */
    private static SpareRequestService singletonInstance = null;

    /**
     * Getter for default instance
     *
     * @param credentials
     * @return
     */
    public static SpareRequestService getInstance(AuthCredentials credentials) {

        if (singletonInstance == null) {
            singletonInstance = new SpareRequestService();
        }

        setCredentials(credentials);
        return singletonInstance;
    }

    @Override
    public JSONObject upload(SyncUpload syncUpload) throws Exception {

        // Only "PO" is uploaded; any other action type returns null. The entity id is used as the
        // order id in the URL.
        switch (syncUpload.getActionType()) {
            case "PO":

                return create(syncUpload.getEntityId(), syncUpload.getJson());
        }

        return null;
    }

    /**
     * Create a new spare request for an order
     *
     * @param orderId
     * @param jsonSpareRequest
     * @return
     * @throws Exception
     */
    public JSONObject create(int orderId, String jsonSpareRequest) throws Exception {
        return post(getUrl(orderId), jsonSpareRequest);
    }

    private String getUrl(Integer orderId){
        // Nests spare requests under their order, e.g. order 42 gives "incidentes/42/repuestos".
        return "incidentes/"+orderId+"/repuestos";
    }
}
