package ar.com.mineren.mobile.services;

import ar.com.mineren.mobile.model.SyncUpload;
import ar.com.mineren.mobile.net.APIContract;
import ar.com.mineren.mobile.net.APIServiceBase;
import ar.com.mineren.mobile.security.AuthCredentials;

import java.net.URLEncoder;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared service for the "reclamos-cartuchos" endpoints, created on first use.
 */
public class SupplyRequestService extends APIServiceBase implements IUploadService {

    private static SupplyRequestService singletonInstance;

    /**
     * Credentials are set on every call, even when the instance already exists, so the latest
     * caller's credentials apply to later requests.
     */
    public static SupplyRequestService getInstance(AuthCredentials credentialsParam){
        if (singletonInstance==null)
            singletonInstance = new SupplyRequestService();

        setCredentials(credentialsParam);
        return singletonInstance;
    }

    /**
     * Sube hacia el BackEnd un reclamo de cartuchos.
     * @param upload Requerimiento a enviar. Solo se envia si su tipo de accion es "PO",
     *               usando el JSON de <code>upload.json</code>
     * @return respuesta del BackEnd, o null si el tipo de accion no es "PO"
     * @throws Exception Exception
     */
    @Override
    public JSONObject upload(SyncUpload upload) throws Exception {
        switch (upload.getActionType()) {
            case "PO":
                return (create(upload.getJson()));
            // Any action type other than "PO" is not sent and yields null.
            default:
                return null;
        }
    }

    public JSONObject find(String id) throws Exception {
        String URI = "reclamos-cartuchos/"+id;
        JSONObject fullResponse = get(URI);
        // Only the "data" member is returned; a response without it makes getJSONObject throw.
        return fullResponse.getJSONObject("data");
    }

    public JSONArray findList(Date lastCheckinDate) throws Exception {
        String sLastCheckinDate = APIServiceBase.convertDateToString(lastCheckinDate);
        // Filters on fechaMod with the GTE filter code against lastCheckinDate, formatted by
        // convertDateToString.
        String argument = "filtro[fechaMod]["+ APIContract.Filters.GTE.getCode()+"]="+URLEncoder.encode(sLastCheckinDate);
        String URI = "self/reclamos-cartuchos";
        JSONObject fullResponse = get(URI,argument);
        return fullResponse.getJSONArray("data");
    }

    public JSONObject create(String json) throws Exception {
        String URI = "reclamos-cartuchos";
        return post(URI, json);
    }
}
