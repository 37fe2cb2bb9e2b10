package ar.com.mineren.mobile.services;

import ar.com.mineren.mobile.model.SyncUpload;
import ar.com.mineren.mobile.net.APIContract;
import ar.com.mineren.mobile.net.APIServiceBase;
import ar.com.mineren.mobile.security.AuthCredentials;

import org.json.JSONObject;

public class AssetChangeRequestService extends APIServiceBase implements IUploadService {

    /**
     * Singleton instance of the service
     */
    private static AssetChangeRequestService singletonInstance = null;

    /**
     * Getter for default instance
     *
     * @param credentials
     * @return
     */
    public static AssetChangeRequestService getInstance(AuthCredentials credentials) {

        if (singletonInstance == null) {
            singletonInstance = new AssetChangeRequestService();
        }

        setCredentials(credentials);
        return singletonInstance;
    }

    @Override
    public JSONObject upload(SyncUpload syncUpload) throws Exception {

        // Only "PA" is uploaded; the entity id is the asset id.
        switch (syncUpload.getActionType()) {
            case "PA":
                return patch(APIContract.Asset.URL + "/" + syncUpload.getEntityId(), syncUpload.getJson());
        }

        return null;
    }
}
