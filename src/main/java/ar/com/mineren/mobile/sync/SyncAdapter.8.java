package ar.com.mineren.mobile.sync;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.RemoteException;
import android.util.Log;
import ar.com.mineren.mobile.db.DataProvider;
import ar.com.mineren.mobile.db.DataUtils;
import ar.com.mineren.mobile.db.OrderMediaTempDAO;
import ar.com.mineren.mobile.db.SyncUploadDAO;
import ar.com.mineren.mobile.model.OrderMediaTemp;
import ar.com.mineren.mobile.model.SyncUpload;
import ar.com.mineren.mobile.net.APIContract;
import ar.com.mineren.mobile.net.APIException;
import ar.com.mineren.mobile.security.AuthCredentials;
import ar.com.mineren.mobile.security.TokenExpiredException;
import ar.com.mineren.mobile.services.AssetChangeRequestService;
import ar.com.mineren.mobile.services.BranchService;
import ar.com.mineren.mobile.services.IUploadService;
import ar.com.mineren.mobile.services.OrderCostService;
import ar.com.mineren.mobile.services.OrderHistoryService;
import ar.com.mineren.mobile.services.OrderMediaService;
import ar.com.mineren.mobile.services.OrderService;
import ar.com.mineren.mobile.services.SpareRequestService;
import ar.com.mineren.mobile.services.SupplyRequestService;
import ar.com.mineren.mobile.view.UIHelper;
import java.util.Date;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sync adapter that writes server data into the local provider and pushes the queued local changes
 * back to the server. Every insert here goes through the provider, and the logs call each one an
 * insert/update.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {

	/**
	 * Downloads one branch and stores it. A failure is logged and reported but never thrown, so
	 * the caller's sync keeps going.
	 */
	private void downloadBranch(ContentProviderClient client, AuthCredentials credentials, int branchId) {
		try {
			JSONObject branch = BranchService.getInstance(credentials).find(branchId);
			insertBranch(branch, client);
			// The pending download row (type "BRA") is removed only after the insert succeeds. On
			// any exception it stays queued, so the next sync tries this branch again.
			client.delete(DataProvider.SyncDownload.CONTENT_URI, "_id = ? and type = ?",
                    new String[] {String.valueOf(branchId), "BRA"});
		} catch (APIException apiException) {
			Log.e("SyncAdapter", "Branch data failed synchronizing: " + apiException.getDescription(), apiException);
			reportException(apiException.getCode(), apiException.getDescription(), apiException, credentials, client);
		} catch (RemoteException re) {
			Log.e("SyncAdapter", "Branch data failed synchronizing with local data.", re);
			reportException(APIContract.Errors.SYNC_LOCAL_DATA.getCode(), "Se produjo un error al intentar sincronizar la Sucursal con los datos Locales.", re, credentials, client);
		} catch (JSONException je) {
			Log.e("SyncAdapter", "Branch data error parsing element JSON.", je);
			reportException(APIContract.Errors.SYNC_PARSING_JSON.getCode(), "Se produjo un error al intentar interpretar los datos de la Sucursal enviados por el Servidor.", je, credentials, client);
		} catch (TokenExpiredException te) {
			// An expired token is only logged. It is not reported as an error, unlike the other
			// failures.
			Log.e("SyncAdapter", "Incorrect Token. Aborting Sync Proccess");
		} catch (Exception e) {
			Log.e("SyncAdapter", "Branch data failed synchronizing. Unknown error", e);
			reportException(APIContract.Errors.SYNC_GENERIC.getCode(), "Se produjo un error al intentar sincronizar los datos de la Sucursal del Servidor.", e, credentials, client);
		}
	}

    /**
     * Asset not tied to an order. Its orderId is null, so require_counters_status becomes "Y".
     */
    private void insertAsset(JSONObject jsonAsset, ContentProviderClient provider) throws JSONException, RemoteException {
        insertAsset(jsonAsset, null, provider);
    }

	/**
	 * Stores an asset and the rows it refers to. Client, branch and sector are written before the
	 * asset. Article, brand and generic article are written after the counters. A missing JSON key
	 * throws JSONException partway through, and the rows already inserted are kept.
	 */
	private void insertAsset(JSONObject jsonAsset, Integer orderId, ContentProviderClient provider) throws JSONException, RemoteException {
		ContentValues values = new ContentValues();
		ContentValues arti = new ContentValues();
		ContentValues marca = new ContentValues();
		ContentValues artgen = new ContentValues();
		JSONObject jsonArticulo = jsonAsset.getJSONObject("articulo");
		JSONObject jsonArtGen = jsonAsset.getJSONObject("artGen");
		JSONObject jsonEmpresa = jsonAsset.getJSONObject("empresa");
		JSONObject jsonSucursal = jsonAsset.getJSONObject("sucursal");
		JSONObject jsonSector = jsonAsset.getJSONObject("sector");
		int assetId = jsonAsset.getInt("id");
		insertClient(jsonEmpresa, provider);
		insertBranch(jsonSucursal, provider);
		insertSector(jsonSector, provider);
		values.put("_id", assetId);
		values.put("sector_id", jsonSector.getLong("id"));
		values.put("article_id", jsonArticulo.getLong("id"));
		values.put("branch_id", jsonSucursal.getLong("id"));
		values.put("client_id", jsonEmpresa.getLong("id"));
		values.put("connection_type_id", jsonAsset.getLong("tipoConexionId"));
		values.put("serial_number", jsonAsset.getString("nroSerie"));
        // "N" when the asset comes with an order, "Y" when it does not.
        values.put("require_counters_status", orderId != null? "N" : "Y");
		provider.insert(DataProvider.Asset.CONTENT_URI, values);
		Log.i("SyncAdapter", "Asset insert/update");

		JSONArray jsonAssetCounterClassArray = jsonAsset.getJSONArray("claseContador");
		for (int i = 0; i < jsonAssetCounterClassArray.length(); i++) {
			ContentValues assetCounterClassValues = new ContentValues();
			JSONObject jsonAssetCounterClassArrayObject = jsonAssetCounterClassArray.getJSONObject(i);
			assetCounterClassValues.put("asset_id", assetId);
			assetCounterClassValues.put("counter_class_id", jsonAssetCounterClassArrayObject.getLong("idClaseContador"));
			assetCounterClassValues.put("scale_id", jsonAssetCounterClassArrayObject.getLong("idEscala"));
			provider.insert(DataProvider.AssetCounterClass.CONTENT_URI, assetCounterClassValues);
		}
		Log.i("SyncAdapter", "Asset Counter Classes insert/update");

        JSONArray jsonCountersArray = jsonAsset.getJSONArray("contadores");
        // Clears this asset's counters for the given order before the server's list is inserted,
        // so a repeated download of that order replaces its counters instead of adding to them.
        provider.delete(DataProvider.AssetCounter.CONTENT_URI, "asset_id = ? AND order_id = ?",
                new String[]{String.valueOf(assetId), String.valueOf(orderId)});
        for (int i = 0; i < jsonCountersArray.length(); i++) {
            ContentValues counterValues = new ContentValues();
            JSONObject jsonCounter = jsonCountersArray.getJSONObject(i);
            counterValues.put("counter_class_id", jsonCounter.getString("idClaseContador"));
            counterValues.put("value", jsonCounter.getString("contador"));
            counterValues.put("date", jsonCounter.getString("fechaTomaContador"));
            counterValues.put("asset_id", assetId);
            counterValues.put("order_id", orderId != null? orderId : null);
            counterValues.put("take_type_id", jsonCounter.getInt("idTipoToma"));
            provider.insert(DataProvider.AssetCounter.CONTENT_URI, counterValues);
        }
        Log.i("SyncAdapter", "Asset Counters insert/update");

		arti.put("_id", jsonArticulo.getLong("id"));
		arti.put("article_generic_id", jsonArticulo.getLong("idArtGen"));
		arti.put("brand_id", jsonArticulo.getLong("idMarca"));
		arti.put("description", jsonArticulo.getString("descripcion"));
		provider.insert(DataProvider.Article.CONTENT_URI, arti);
		Log.i("SyncAdapter", "Article insert/update");
		
		marca.put("_id", jsonArticulo.getLong("idMarca"));
		marca.put("name", jsonArticulo.getString("marca"));
		provider.insert(DataProvider.Brand.CONTENT_URI, marca);
		Log.i("SyncAdapter", "Brand insert/update");
		
		artgen.put("_id", jsonArtGen.getLong("id"));
		artgen.put("code", jsonArtGen.getString("codArtGen"));
		artgen.put("description", jsonArtGen.getString("descripcion"));
		artgen.put("technology_id", jsonArtGen.getLong("idTecnologia"));
		provider.insert(DataProvider.ArticleGeneric.CONTENT_URI, artgen);
		Log.i("SyncAdapter", "Article Generic insert/update");
	}
	
	
	private void insertClient(JSONObject jsonClient, ContentProviderClient provider) throws JSONException, RemoteException {
		ContentValues values = new ContentValues();
		values.put("_id", jsonClient.getLong("id"));
		values.put("name", jsonClient.getString("denComercial"));
		provider.insert(DataProvider.Client.CONTENT_URI, values);
		Log.i("SyncAdapter", "Client insert/update");
	}
	
	private void insertBranch(JSONObject jsonBranch, ContentProviderClient provider) throws JSONException, RemoteException {
		JSONObject jsonBranchCity = jsonBranch.getJSONObject("ciudad");
		ContentValues branch = new ContentValues();
		ContentValues branchCity = new ContentValues();
		branch.put("_id", jsonBranch.getLong("id"));
		branch.put("address", jsonBranch.getString("domicilio"));
		branch.put("city_id", jsonBranchCity.getLong("id"));
		branch.put("latitude", jsonBranch.getString("latitud"));
		branch.put("longitude", jsonBranch.getString("longitud"));
		branch.put("phone_number", jsonBranch.getString("telefono"));
		branch.put("name", jsonBranch.getString("descripcion"));
        // Read with getInt, so a missing or non-numeric "recupero" throws JSONException before
        // anything is inserted.
        branch.put("counters_rec_quantity", jsonBranch.getInt("recupero"));
		//La empresa puede venir como id ("idEmpresa") o como objeto ("empresa").
		JSONObject jsonBranchClient = null;
		// Only the object form also creates a Client row, further below. The id form assumes the
		// client is stored some other way.
		if (jsonBranch.has("idEmpresa")) {
			branch.put("client_id", jsonBranch.getLong("idEmpresa"));
		} else {
			jsonBranchClient = jsonBranch.getJSONObject("empresa");
			branch.put("client_id", jsonBranchClient.getLong("id"));
		}
		// Optional. When the key is absent, service_cost_id is left out of the values.
		if (jsonBranch.has("costo_servicio_id")) {
			branch.put("service_cost_id", jsonBranch.getLong("costo_servicio_id"));
		}
		provider.insert(DataProvider.Branch.CONTENT_URI, branch);
		Log.i("SyncAdapter", "Branch insert/update");

		branchCity.put("_id", jsonBranchCity.getLong("id"));
		branchCity.put("name", jsonBranchCity.getString("descripcion"));
		provider.insert(DataProvider.City.CONTENT_URI, branchCity);
		Log.i("SyncAdapter", "City insert/update");

		// Client is written after the branch and city, and only when the branch embedded the full
		// company object.
		if (jsonBranchClient != null) {
			insertClient(jsonBranchClient, provider);
		}
	}
	
	private void insertSector(JSONObject jsonSector, ContentProviderClient provider) throws JSONException, RemoteException {
		ContentValues values = new ContentValues();
		values.put("_id", jsonSector.getLong("id"));
		values.put("branch_id", jsonSector.getLong("idSucursal"));
		values.put("description", jsonSector.getString("descripcion"));
		provider.insert(DataProvider.Sector.CONTENT_URI, values);
		Log.i("SyncAdapter", "Sector insert/update");

    }

    /**
     * Walks every queued upload row and sends each one to the service for its entity code. A
     * failure on one row is reported and the loop moves on to the next. A row leaves the queue
     * only on success or on a 409. Any other error keeps it for the next sync. Rows with an
     * unknown code are skipped and never removed.
     */
    private void uploadChanges(final ContentProviderClient provider, final AuthCredentials credentials) {

		IUploadService service = null;
		String where;
		ContentValues values;
		JSONObject res = null;
        SyncUpload obj = null;
		Cursor cursor = null;

        try {
            cursor = provider.query(DataProvider.SyncUpload.CONTENT_URI, null, null, null, null);
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        obj = SyncUploadDAO.mapCursorToObject(cursor);
                        switch (obj.getEntity()) {
                            case "OH":
                                service = OrderHistoryService.getInstance(credentials);
                                break;
                            case "OC":
                                service = OrderCostService.getInstance(credentials);
                                break;
                            case "OM":
                                service = OrderMediaService.getInstance(credentials);
                                break;
                            case "SR":
                                service = SpareRequestService.getInstance(credentials);
                                break;
                            case "SUR":
                                service = SupplyRequestService.getInstance(credentials);
                                break;
                            case "ACR":
                                service = AssetChangeRequestService.getInstance(credentials);
                                break;
                            case "OR":
                                service = OrderService.getInstance(credentials);
                                break;
                            default:
                                Log.d("SyncAdapter", "Sync Upload Type Unknown.");
                                service = null;
                                break;
                        }
                        if (service != null) {
                            try {
                                // The response is used only by the "OR"/"PO" case below.
                                res = service.upload(obj);
                                // After a successful upload, the local row is stamped with
                                // last_sync_date. For SR, OM and OH the local row id is
                                // getEntityId2(). For SUR it is getEntityId().
                                if (obj.getEntity().equals("SR")) {
                                    where = "_id = " + obj.getEntityId2();
                                    values = new ContentValues();
                                    values.put("last_sync_date", DataUtils.convertDateToSQLFormat(new Date()));
                                    provider.update(DataProvider.SpareRequest.CONTENT_URI, values, where, null);
                                }
                                if (obj.getEntity().equals("OM")) {
                                    where = "_id = " + obj.getEntityId2();
                                    values = new ContentValues();
                                    values.put("last_sync_date", DataUtils.convertDateToSQLFormat(new Date()));
                                    provider.update(DataProvider.OrderMedia.CONTENT_URI, values, where, null);
                                }
                                // Order history is stamped only for action "PA". The match is on
                                // both the row id and its order.
                                if (obj.getEntity().equals("OH") && obj.getActionType().equals("PA")) {
                                    where = "_id = " + obj.getEntityId2() + " AND order_id = " + obj.getEntityId();
                                    values = new ContentValues();
                                    values.put("last_sync_date", DataUtils.convertDateToSQLFormat(new Date()));
                                    provider.update(DataProvider.OrderHistory.CONTENT_URI, values, where, null);
                                }
                                if (obj.getEntity().equals("SUR")) {
                                    where = "_id = " + obj.getEntityId();
                                    values = new ContentValues();
                                    values.put("last_sync_date", DataUtils.convertDateToSQLFormat(new Date()));
                                    provider.update(DataProvider.SupplyRequest.CONTENT_URI, values, where, null);
                                }
                                // Once accepted, the asset's pending change requests are removed
                                // locally rather than stamped.
                                if (obj.getEntity().equals("ACR")) {
                                    provider.delete(DataProvider.AssetChangeRequest.CONTENT_URI, "asset_id = ? ",
                                            new String[]{String.valueOf(obj.getEntityId())});
                                }
                                // The server's reply for a new order ("PO") carries the created
                                // order under "data". It replaces the temporary order kept under
                                // getEntityId().
                                if (obj.getEntity().equals("OR") && obj.getActionType().equals("PO")) {
                                    saveNewOrder(res.getJSONObject("data"), obj.getEntityId(), provider, credentials);
                                }
                                // Last step, so that if any local update above throws, the queue
                                // row survives and the whole upload is sent again on the next
                                // sync.
                                provider.delete(DataProvider.SyncUpload.CONTENT_URI, "_id = ?",
                                        new String[]{String.valueOf(obj.getId())});
                            } catch (APIException apiException) {
                                Log.e("SyncAdapter", "Upload Task failed synchronizing: " + apiException.getDescription());
                                // The row is dropped but the error is still reported below.
                                if (apiException.getCode() == 409) { // Conflicto: se descarta para no reintentarlo.
                                    provider.delete(DataProvider.SyncUpload.CONTENT_URI, "_id = ?",
                                            new String[]{String.valueOf(obj.getId())});
                                }
                                reportException(apiException.getCode(), apiException.getDescription(), apiException, credentials, provider);
                            } catch (Exception e) {
                                Log.e("SyncAdapter", "Upload Task failed synchronizing. Unknown error", e);
                                reportException(APIContract.Errors.SYNC_GENERIC.getCode(), "Se produjo un error al intentar subir el cambio al servidor.", e, credentials, provider);
                            }
                        }
                    }
                    while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            Log.e("SyncAdapter", "Upload Changes failed synchronizing. Unknown error", e);
            reportException(APIContract.Errors.SYNC_GENERIC.getCode(), "Se produjo un error al intentar subir los cambios al servidor.", e, credentials, provider);
        }
    }

    /**
     * Same queue handling as uploadChanges, restricted to order-media ("OM") rows through the
     * entity URI. Failed rows stay queued unless the server answers 409.
     */
    private void uploadPendingOrderMedias(final ContentProviderClient provider, final AuthCredentials credentials) {
        IUploadService service = null;
        String where;
        ContentValues values;
        Cursor cursor = null;

        try {
            // The entity code goes in the selection arguments with no selection string, so the
            // provider behind CONTENT_ENTITY_URI decides how it filters.
            cursor = provider.query(DataProvider.SyncUpload.CONTENT_ENTITY_URI, null, null, new String[]{"OM"}, null);
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        SyncUpload obj = SyncUploadDAO.mapCursorToObject(cursor);
                        switch (obj.getEntity()) {
                            case "OM":
                                service = OrderMediaService.getInstance(credentials);
                                break;
                            default:
                                Log.d("SyncAdapter", "Sync Upload Type Unknown.");
                                service = null;
                                break;
                        }
                        if (service != null) {
                            try {
                                service.upload(obj);
                                if (obj.getEntity().equals("OM")) {
                                    where = "_id = " + obj.getEntityId2();
                                    values = new ContentValues();
                                    values.put("last_sync_date", DataUtils.convertDateToSQLFormat(new Date()));
                                    provider.update(DataProvider.OrderMedia.CONTENT_URI, values, where, null);
                                }
                                provider.delete(DataProvider.SyncUpload.CONTENT_URI, "_id = ?",
                                        new String[]{String.valueOf(obj.getId())});
                            } catch (APIException apiException) {
                                Log.e("SyncAdapter", "Upload Media Task failed synchronizing: " + apiException.getDescription());
                                if (apiException.getCode() == 409) { // Conflicto: se descarta para no reintentarlo.
                                    provider.delete(DataProvider.SyncUpload.CONTENT_URI, "_id = ?",
                                            new String[]{String.valueOf(obj.getId())});
                                }
                                reportException(apiException.getCode(), apiException.getDescription(), apiException, credentials, provider);
                            } catch (Exception e) {
                                Log.e("SyncAdapter", "Upload Media Task failed synchronizing. Unknown error", e);
                                reportException(APIContract.Errors.SYNC_GENERIC.getCode(), "Se produjo un error al intentar subir el cambio al servidor.", e, credentials, provider);
                            }
                        }
                    }
                    while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            Log.e("SyncAdapter", "Upload Media Changes failed synchronizing. Unknown error", e);
            reportException(APIContract.Errors.SYNC_GENERIC.getCode(), "Se produjo un error al intentar subir los cambios al servidor.", e, credentials, provider);
        }
    }

    /**
     * Replaces a temporary order with the one the server created. The temp counters and temp order
     * are deleted first. Then the server order is inserted, and the temp media are turned into
     * final order media. The temp id is orderTempId. The server id and check digit come from
     * jsonObject.
     */
    private void saveNewOrder(JSONObject jsonObject, int orderTempId, ContentProviderClient provider, AuthCredentials credentials) throws Exception {
        Cursor cursor;

        //Borro los contadores y la orden temporal
        provider.delete(DataProvider.AssetCounter.CONTENT_URI, "order_temp_id = ?",
                new String[]{String.valueOf(orderTempId)});
        provider.delete(DataProvider.OrderTemp.CONTENT_URI, "_id = ?",
                new String[]{String.valueOf(orderTempId)});

        insertOrder(jsonObject, provider, credentials);

        //Traigo las medias temporales y las convierto en Orden Multimedias definitivas
        cursor = provider.query(DataProvider.OrderMediaTemp.CONTENT_URI, null, null, new String[]{String.valueOf(orderTempId)}, null);
        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                // Read only when there is media to convert. A reply without "id" or
                // "digitoVerificador" then throws, after the temp order is already gone.
                int orderId = jsonObject.getInt("id");
                int veryfierNumber = jsonObject.getInt("digitoVerificador");
                do {
                    OrderMediaTemp obj = OrderMediaTempDAO.mapCursorToObject(cursor);
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("capture_date", DataUtils.convertDateToSQLFormat(obj.getCaptureDate()));
                    // The file name is rebuilt from the server order id, its check digit and the
                    // extension of the stored path. For example, a path ending in "photo.jpg"
                    // gives extension "jpg". A path with no extension gives an empty one.
                    contentValues.put("normalized_name", UIHelper.generateNormalizedFileNameForPhotoFile(orderId, veryfierNumber, FilenameUtils.getExtension(obj.getFilePath())));
                    contentValues.put("file_path", obj.getFilePath());
                    contentValues.put("type", obj.getType());
                    contentValues.put("order_id", orderId);
                    // Each temp media row is deleted only after its final row is inserted. If an
                    // insert throws, that temp row and the ones after it stay in place.
                    provider.insert(DataProvider.OrderMedia.CONTENT_URI, contentValues);
                    provider.delete(DataProvider.OrderMediaTemp.CONTENT_URI, "_id = ?",
                            new String[]{String.valueOf(obj.getId())});
                } while (cursor.moveToNext());
            }
        }
    }

}
