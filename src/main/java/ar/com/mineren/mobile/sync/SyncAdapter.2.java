package ar.com.mineren.mobile.sync;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.text.format.DateFormat;
import android.util.Log;
import ar.com.mineren.mobile.db.AssetChangeRequestDAO;
import ar.com.mineren.mobile.db.DataProvider;
import ar.com.mineren.mobile.db.DataUtils;
import ar.com.mineren.mobile.model.Asset;
import ar.com.mineren.mobile.model.AssetChangeRequest;
import ar.com.mineren.mobile.model.Sector;
import ar.com.mineren.mobile.net.APIUtils;
import ar.com.mineren.mobile.net.WebserviceContract;
import ar.com.mineren.mobile.net.WebserviceUtils;
import ar.com.mineren.mobile.security.AuthCredentials;
import ar.com.mineren.mobile.security.TokenExpiredException;
import ar.com.mineren.mobile.services.MessageManager;
import java.util.Date;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sync adapter that pushes local asset change requests and orders to the web service and copies
 * catalog data from the server into the local content provider.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {

    private MessageManager messageManager;

    /**
     * Sends pending asset change requests to the server, then applies the per-asset results to the
     * local provider.
     */
    private void uploadAssets(ContentProviderClient provider, AuthCredentials credentials) throws Exception {
        JSONObject data = new JSONObject();
        setSecurityData(data, credentials);
        // accumulate() stores this empty array under "maquinas" and later accumulate() calls
        // append to it, so the payload always carries a "maquinas" array, even an empty one. That
        // key also makes data.length() above zero, so the batch upload below runs even when the
        // sector branch handled every request.
        data.accumulate("maquinas", new JSONArray());

        Cursor cursor = null;
        try {
            cursor = provider.query(DataProvider.AssetChangeRequest.CONTENT_TO_SYNC_URI, null, null, null, null);

            if (cursor.getCount() != 0) {
                if (cursor.moveToFirst()) {
                    do {
                        AssetChangeRequest request = AssetChangeRequestDAO.mapCursorToObject(cursor);

                        Asset asset = request.getAsset();

                        // Requests with both an old sector and a new sector description skip the
                        // batch. Each one goes through its own REST calls right away, and all
                        // other requests are queued into "maquinas".
                        if (request.getOldSector() != null && request.getNewSectorDescription() != null) {
                            JSONObject jAsset = APIUtils.get("maquinas/" + request.getAsset().getId());

                            String assetId = jAsset.getString("idMaquina");

                            Sector sector = new Sector();
                            sector.setDescription(request.getNewSectorDescription());

                            // Send new sector request

                            JSONObject sectorResponse = APIUtils.post("sectores",
                                    WebserviceContract.Sector.toJSON(sector, asset.getBranch(), asset.getClient(), credentials.getUsername()).toString());

                            jAsset.put("sector", sectorResponse);
                            jAsset.put("usuarioMod", credentials.getUsername());
                            jAsset.put("fechaMod", DataUtils.convertDateToJSONFormat(new Date()));

                            Log.e("SyncAdapter", "ASSET INFO UPDATE: " + jAsset.toString());

                            APIUtils.put("maquinas/" + assetId, jAsset.toString());

                            // Update sector id
                            ContentValues cv = new ContentValues();
                            cv.put("sector_id", sectorResponse.getInt("idSector"));
                            // The local asset row is matched on _ID using the server's idMaquina,
                            // so local asset ids are expected to equal server ids.
                            provider.update(DataProvider.Asset.CONTENT_URI, cv, BaseColumns._ID + " = ? ", new String[]{assetId});

                            // When the connection type id is -1 the change request row is left in
                            // place by this branch.
                            if (request.getConnectionTypeId() != -1)
                                // Delete asset change request
                                provider.delete(DataProvider.AssetChangeRequest.CONTENT_URI, BaseColumns._ID + " = ? ", new String[]{assetId});
                        } else {
                            data.accumulate("maquinas", WebserviceContract.AssetChangeRequest.toJSON(request));
                        }
                    } while (cursor.moveToNext());
                }
            } else {
                // Nothing pending to sync
                return;
            }
        } catch (RemoteException e) {
            Log.e("SyncAdapter", "Error generating Asset sync data.", e);
        } finally {
            if (cursor != null)
                cursor.close();

        }

        if (data.length() > 0) {

            JSONObject jResult = WebserviceUtils.putJSONResponseToMethod(
                    "/WebServiceMobileProductivo/webresources/webservice/putMaquinas/" + String.valueOf(credentials.getUserId()),
                    data.toString(),
                    credentials.getToken()
            );

            if (jResult.has("maquinas")) {
                JSONArray jCreatedAssets = jResult.getJSONArray("maquinas");

                for (int i = 0; i < jCreatedAssets.length(); i++) {
                    JSONObject jAsset = jCreatedAssets.getJSONObject(i);
                    int resultCode = jAsset.getInt("codigo");
                    String assetId;

                    // Code 10 is treated as success. Only then is the connection type the server
                    // assigned copied onto the local asset, and only if the node is present.
                    if (resultCode == 10) {

                        assetId = jAsset.getString("idMaquina").toString();

                        if (jAsset.has("tipoConexionId")) {

                            ContentValues cv = new ContentValues();
                            cv.put("connection_type_id", jAsset.getInt("tipoConexionId"));

                            provider.update(DataProvider.Asset.CONTENT_URI, cv, BaseColumns._ID + " = ? ", new String[]{assetId});

                        }

                    } else {
                        messageManager.createMessage(300, jAsset.getString("mensaje"), 2);
                        Log.w("SyncAdapter", "Result code: " + String.valueOf(jAsset.getInt("codigo")));
                        assetId = jAsset.getString("idMaquina").toString();
                    }
                    // The change request is removed by asset_id whatever the result code, so a
                    // request the server rejected is not sent again on the next sync. The only
                    // trace of the failure is the message created above.
                    provider.delete(DataProvider.AssetChangeRequest.CONTENT_URI, "asset_id = ? ", new String[]{assetId});
                }

            } else {
                // A reply without "maquinas" leaves every queued change request in the table, so
                // it is sent again on the next run.
                Log.e("SyncAdapter", "No standard result from web method. Missing 'maquinas' node.");
            }
        }
    }

    /**
     * The process* methods each copy one server array into a provider table, one insert per
     * element. A missing top-level node is only logged. A missing field in an element throws
     * JSONException, which stops the loop after the earlier rows were already inserted.
     */
    private void processArticleSpare(ContentProviderClient provider, JSONObject jResult) throws RemoteException, JSONException {
        if (jResult.has("ArtGen_Articulo")) {
            JSONArray articles = jResult.getJSONArray("ArtGen_Articulo");

            for (int i = 0; i < articles.length(); i++) {
                JSONObject jArt = articles.getJSONObject(i);

                ContentValues cv = new ContentValues();
                // No _ID is set here, unlike the other catalog tables. Each row carries only the
                // article and generic article ids.
                cv.put("article_id", jArt.getLong("IdArticulo"));
                cv.put("article_generic_id", jArt.getString("idArtGen"));

                provider.insert(DataProvider.ArticleSpare.CONTENT_URI, cv);
            }
            Log.d("SyncAdapter", String.format("(%s) article_spare inserted/updated.", articles.length()));
        } else {
            Log.e("SyncAdapter", "No standard result from web method. Missing 'ArtGen_Articulo' node.");
        }
    }

    private void processClients(ContentProviderClient provider, JSONObject jResult) throws RemoteException, JSONException {
        if (jResult.has("empresas")) {
            JSONArray clients = jResult.getJSONArray("empresas");

            for (int i = 0; i < clients.length(); i++) {
                JSONObject jClient = clients.getJSONObject(i);

                ContentValues cv = new ContentValues();
                cv.put(BaseColumns._ID, jClient.getLong("idEmpresa"));
                cv.put("name", jClient.getString("denComercial"));

                provider.insert(DataProvider.Client.CONTENT_URI, cv);
            }
            Log.d("SyncAdapter", String.format("(%s) clients inserted/updated.", clients.length()));
        } else {
            Log.e("SyncAdapter", "No standard result from web method. Missing 'empresas' node.");
        }
    }

    private void processBranches(ContentProviderClient provider, JSONObject jResult) throws RemoteException, JSONException {
        if (jResult.has("sucursales")) {
            JSONArray branches = jResult.getJSONArray("sucursales");

            for (int i = 0; i < branches.length(); i++) {
                JSONObject jBranch = branches.getJSONObject(i);

                ContentValues cv = new ContentValues();
                cv.put(BaseColumns._ID, jBranch.getLong("idSucursal"));
                cv.put("name", jBranch.getString("descripcion"));
                cv.put("address", jBranch.getString("domicilio"));
                cv.put("city_id", jBranch.getString("idCiudad"));
                cv.put("phone_number", jBranch.getString("telefono"));
                cv.put("client_id", jBranch.getString("idEmpresa"));
                cv.put("latitude", jBranch.getString("latitud"));
                cv.put("longitude", jBranch.getString("longitud"));

                // idPrestador is optional, while every other branch field is required and throws
                // if absent.
                if (jBranch.has("idPrestador"))
                    cv.put("provider_id", jBranch.getString("idPrestador"));

                provider.insert(DataProvider.Branch.CONTENT_URI, cv);
            }

            Log.d("SyncAdapter", String.format("(%s) branches inserted/updated.", branches.length()));
        } else {
            Log.e("SyncAdapter", "No standard result from web method. Missing 'sucursales' node.");
        }
    }

    private void processSectors(ContentProviderClient provider, JSONObject jResult) throws RemoteException, JSONException {
        if (jResult.has("sectores")) {

            JSONArray sectors = jResult.getJSONArray("sectores");

            for (int i = 0; i < sectors.length(); i++) {

                JSONObject jSector = sectors.getJSONObject(i);

                ContentValues cv = new ContentValues();
                cv.put(BaseColumns._ID, jSector.getLong("idSector"));
                cv.put("description", jSector.getString("descripcion"));

                provider.insert(DataProvider.Sector.CONTENT_URI, cv);
            }
            Log.d("SyncAdapter", String.format("(%s) sectors inserted/updated.", sectors.length()));
        } else {
            Log.e("SyncAdapter", "No standard result from web method. Missing 'sectores' node.");
        }
    }

    private void processBrands(ContentProviderClient provider, JSONObject jResult) throws RemoteException, JSONException {
        if (jResult.has("marcas")) {
            JSONArray brands = jResult.getJSONArray("marcas");

            for (int i = 0; i < brands.length(); i++) {
                JSONObject jBrand = brands.getJSONObject(i);

                ContentValues cv = new ContentValues();
                cv.put(BaseColumns._ID, jBrand.getLong("idMarca"));
                cv.put("name", jBrand.getString("descripcion"));

                provider.insert(DataProvider.Brand.CONTENT_URI, cv);
            }
            Log.d("SyncAdapter", String.format("(%s) brands inserted/updated.", brands.length()));
        } else {
            Log.e("SyncAdapter", "No standard result from web method. Missing 'marcas' node.");
        }
    }


    private void processCities(ContentProviderClient provider, JSONObject jResult) throws RemoteException, JSONException {
        if (jResult.has("ciudades")) {
            JSONArray cities = jResult.getJSONArray("ciudades");

            for (int i = 0; i < cities.length(); i++) {
                JSONObject jCity = cities.getJSONObject(i);

                ContentValues cv = new ContentValues();
                cv.put(BaseColumns._ID, jCity.getLong("idCiudad"));
                cv.put("name", jCity.getString("descripcion"));

                provider.insert(DataProvider.City.CONTENT_URI, cv);
            }
            Log.d("SyncAdapter", String.format("(%s) cities inserted/updated.", cities.length()));
        } else {
            Log.e("SyncAdapter", "No standard result from web method. Missing 'ciudades' node.");
        }
    }

    private void processArticleGeneric(ContentProviderClient provider, JSONObject jResult) throws RemoteException, JSONException {
        if (jResult.has("articulosGenericos")) {
            JSONArray articles = jResult.getJSONArray("articulosGenericos");

            for (int i = 0; i < articles.length(); i++) {
                JSONObject jArticle = articles.getJSONObject(i);

                ContentValues cv = new ContentValues();

                cv.put(BaseColumns._ID, jArticle.getLong("idArtGen"));
                cv.put("code", jArticle.getString("codArtGen"));
                cv.put("description", jArticle.getString("descripcion"));
                cv.put("technology_id", jArticle.getInt("idTecnologia"));

                provider.insert(DataProvider.ArticleGeneric.CONTENT_URI, cv);
            }

            Log.d("SyncAdapter", String.format("(%s) article generics inserted/updated.", articles.length()));
        } else {
            Log.e("SyncAdapter", "No standard result from web method. Missing 'articulosGenericos' node.");
        }
    }

    private void processOrderCauses(ContentProviderClient provider, JSONObject jResult) throws RemoteException, JSONException {
        // Order causes and order types use a plain "id" key instead of the id<Entity> names used
        // elsewhere.
        if (jResult.has("MotivoST")) {
            JSONArray causes = jResult.getJSONArray("MotivoST");

            for (int i = 0; i < causes.length(); i++) {
                JSONObject jCause = causes.getJSONObject(i);
                ContentValues cv = new ContentValues();

                cv.put(BaseColumns._ID, jCause.getLong("id"));
                cv.put("description", jCause.getString("descripcion"));

                provider.insert(DataProvider.OrderCause.CONTENT_URI, cv);
            }
            Log.d("SyncAdapter", String.format("(%s) order causes inserted/updated.", causes.length()));
        } else {
            Log.e("SyncAdapter", "No standard result from web method. Missing 'MotivoST' node.");
        }
    }

    private void processArticles(ContentProviderClient provider, JSONObject jResult) throws RemoteException, JSONException {
        if (jResult.has("articulos")) {
            JSONArray articles = jResult.getJSONArray("articulos");

            for (int i = 0; i < articles.length(); i++) {
                JSONObject jArticle = articles.getJSONObject(i);
                ContentValues cv = new ContentValues();

                cv.put(BaseColumns._ID, jArticle.getLong("idArticulo"));
                cv.put("description", jArticle.getString("descripcion"));
                cv.put("article_generic_id", jArticle.getString("idArtGen"));
                cv.put("brand_id", jArticle.getString("idMarca"));

                provider.insert(DataProvider.Article.CONTENT_URI, cv);
            }
            Log.d("SyncAdapter", String.format("(%s) articles inserted/updated.", articles.length()));
        } else {
            Log.e("SyncAdapter", "No standard result from web method. Missing 'articulos' node.");
        }
    }

    private void processServiceCost(ContentProviderClient provider, JSONObject jResult) throws RemoteException, JSONException {
        if (jResult.has("CostoServicio")) {
            // CostoServicio is a single object, not an array, so at most one row is written. The
            // row is written only when the object has an "id".
            JSONObject jCost = jResult.getJSONObject("CostoServicio");

            if (jCost != null && jCost.has("id")) {
                ContentValues cv = new ContentValues();

                cv.put(BaseColumns._ID, jCost.getLong("id"));
                cv.put("corrective", jCost.getDouble("correctivo"));
                cv.put("preventive", jCost.getDouble("preventivo"));
                cv.put("installation", jCost.getDouble("instalacion"));
                cv.put("contract_inclusion", jCost.getDouble("inclusion_a_contrato"));
                cv.put("analysis", jCost.getDouble("relevamiento"));
                cv.put("budget", jCost.getDouble("presupuesto"));
                cv.put("pre_corrective", jCost.getDouble("precorrectivo"));
                cv.put("guard", jCost.getDouble("guardia"));
                cv.put("repair", jCost.getDouble("taller"));
                cv.put("systems", jCost.getDouble("sistemas"));
                cv.put("distance", jCost.getDouble("costoKm"));
                cv.put("validity_date", jCost.getString("fechaVigencia"));

                provider.insert(DataProvider.ServiceCost.CONTENT_URI, cv);
            }
            // This count is the number of keys in the cost object, not the number of rows written.
            Log.d("SyncAdapter", String.format("(%s) service cost inserted/updated.", jCost.length()));
        } else {
            Log.e("SyncAdapter", "No standard result from web method. Missing 'CostoServicio' node.");
        }
    }

    private void processOrderTypes(ContentProviderClient provider, JSONObject jResult) throws RemoteException, JSONException {
        if (jResult.has("TipoIncidente")) {
            JSONArray types = jResult.getJSONArray("TipoIncidente");

            for (int i = 0; i < types.length(); i++) {
                JSONObject jType = types.getJSONObject(i);
                ContentValues cv = new ContentValues();

                cv.put(BaseColumns._ID, jType.getLong("id"));
                cv.put("description", jType.getString("descripcion"));

                provider.insert(DataProvider.OrderType.CONTENT_URI, cv);
            }
            Log.d("SyncAdapter", String.format("(%s) order types inserted/updated.", types.length()));
        } else {
            Log.e("SyncAdapter", "No standard result from web method. Missing 'TipoIncidente' node.");
        }
    }

    /**
     * Runs the order steps in a fixed order. It returns the download result, or null when a step
     * failed with anything other than an expired token.
     */
    private OrderSyncResult syncOrders(AuthCredentials authCredentials, ContentProviderClient providerClient, Date syncDate) throws TokenExpiredException{
        Log.i("SyncAdapter", "Orders started synchronizing");
        OrderSyncResult syncResult = null;
        try {

            String syncDateString = DateFormat.format("dd-MM-yyyy kk:mm:ss", syncDate).toString();

            // Assigned to nobody
            downloadOrdersUnassigned(providerClient, authCredentials, syncDateString);

            // Deleted histories
            sendDeletedOrderHistories(providerClient, authCredentials, syncDateString);

            // Upload orders
            uploadOrders(providerClient, authCredentials, syncDateString);

            // Upload files
            uploadOrderFiles(providerClient, authCredentials, syncDateString);

            // Assigned to nobody
            downloadOrdersUnassigned(providerClient, authCredentials, syncDateString);

            // Upload spares
            uploadSpareRequests(providerClient, authCredentials, syncDateString);

            // Download orders
            syncResult = downloadOrders(providerClient, authCredentials, syncDateString);

            // Update last sync info
            ContentValues cvinfo = new ContentValues();

            String newSyncDateString = DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString();

            cvinfo.put("orders_last_sync", newSyncDateString);
            providerClient.update(DataProvider.SyncStatus.LOOKUP_CONTENT_URI, cvinfo, null, null);
            Log.i("SyncAdapter", String.format("%s orders synchronized", syncResult.getUpdatedOrders()));
        } catch (RemoteException e) {
            Log.e("SyncAdapter", "Orders failed synchronizing with local data.", e);
            reportException(WebserviceContract.Errors.SYNC_LOCAL_DATA.getCode(), "Se produjo un error al intentar sincronizar los incidentes del Servidor con el trabajo Local.", e, authCredentials, providerClient);
        } catch (JSONException e) {
            Log.e("SyncAdapter", "Error parsing Order JSON.", e);
            reportException(WebserviceContract.Errors.SYNC_PARSING_JSON.getCode(), "Se produjo un error al intentar interpretar los Incidentes enviados por el Servidor.", e, authCredentials, providerClient);
        } catch (TokenExpiredException e) {
            Log.e("SyncAdapter", "Token Incorrecto. Aborting Sync Proccess");
            throw e;
        } catch (final Exception e) {
            Log.e("SyncAdapter", "Orders failed synchronizing. Unknown error", e);
            reportException(WebserviceContract.Errors.SYNC_GENERIC.getCode(), "Se produjo un error al intentar sincronizar los Incidentes del Servidor.", e, authCredentials, providerClient);
        }
        return syncResult;
    }

}
