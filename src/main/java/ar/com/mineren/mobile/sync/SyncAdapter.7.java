package ar.com.mineren.mobile.sync;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.format.DateFormat;
import android.util.Log;
import ar.com.mineren.mobile.activities.fragment.OrderListFragment;
import ar.com.mineren.mobile.db.DataProvider;
import ar.com.mineren.mobile.db.DataUtils;
import ar.com.mineren.mobile.model.OrderStatus;
import ar.com.mineren.mobile.net.APIContract;
import ar.com.mineren.mobile.net.APIException;
import ar.com.mineren.mobile.security.AuthCredentials;
import ar.com.mineren.mobile.security.TokenExpiredException;
import ar.com.mineren.mobile.services.AssetService;
import ar.com.mineren.mobile.services.OrderService;
import ar.com.mineren.mobile.services.SupplyRequestService;
import java.util.Date;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handle the transfer of data between a server and an
 * app, using the Android sync framework.
 *
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {

    /**
     * Get the Orders Ids of incidents assigned to this technician.
     *
     * @param provider a ContentProviderClient.
     * @param auth The credential Information.
     * @param lastUpdateDate The last update date.
     * @param fullReload A flag to download and replace all data, otherwise is a partial load.
     */
    private void getOrdersToDownload(ContentProviderClient provider, AuthCredentials auth, Date lastUpdateDate, Boolean fullReload) {
        try {
            // Taken before the web call, so the stored orders_last_sync is never later than the
            // moment the request began.
            Date syncDate = new Date();

            // Call the web service
            JSONArray orderIds = OrderService.getInstance(auth).findAssignedList(lastUpdateDate, fullReload);

            // If any insert here throws, the status update below is skipped and orders_last_sync
            // keeps its previous value.
            insertDownloadTask(provider, "ORD", orderIds);
            Log.i("SyncAdapter", "Orders Ids Download");

            // Update Sync Status
            ContentValues syncStatusValues = new ContentValues();
            syncStatusValues.put("orders_last_sync", DateFormat.format("yyyy-MM-dd kk:mm:ss", syncDate).toString());

            // With a null selection, every row the lookup URI matches is updated.
            provider.update(DataProvider.SyncStatus.LOOKUP_CONTENT_URI, syncStatusValues, null, null);
        }
        catch (RemoteException e) {
            Log.e("SyncAdapter", "Orders Ids failed synchronizing with local data.", e);
            reportException(APIContract.Errors.SYNC_LOCAL_DATA.getCode(),
                    "Se produjo un error al intentar sincronizar los Ids de Incidentes con los datos Locales.", e, auth, provider);
        }
        catch (JSONException e) {
            Log.e("SyncAdapter", "Order data error parsing element JSON.", e);
            reportException(APIContract.Errors.SYNC_PARSING_JSON.getCode(),
                    "Se produjo un error al intentar interpretar los Ids de Incidentes enviados por el Servidor.", e, auth, provider);
        }
        catch (TokenExpiredException e) {
            Log.e("SyncAdapter", "Incorrect Token. Aborting Sync Proccess");
        } catch (Exception e) {
            Log.e("SyncAdapter", "Orders Ids failed synchronizing. Unknown error", e);
            reportException(APIContract.Errors.SYNC_GENERIC.getCode(),
                    "Se produjo un error al intentar sincronizar los Ids de Incidentes del Servidor.", e, auth, provider);
        }
    }

    /**
     * Downloads the supply requests changed since the last sync date and stores them locally.
     * @param provider a ContentProviderClient.
     * @param auth The credential Information.
     * @param lastSyncDate The last update date
     */
    private void downloadSupplyRequests(ContentProviderClient provider, AuthCredentials auth, Date lastSyncDate){
        try {
            JSONArray supplyRequestsDownloaded = SupplyRequestService.getInstance(auth).findList(lastSyncDate);

            // An empty array inserts nothing, yet the sync status below still advances.
            for (int i = 0; i < supplyRequestsDownloaded.length(); i++) {
                JSONObject requestData =  supplyRequestsDownloaded.getJSONObject(i);

                ContentValues supplyRequestValues = new ContentValues();
                // getString throws when a key is missing, ending the loop; earlier requests stay
                // inserted and the status is not updated.
                supplyRequestValues.put("serial_number", requestData.getString("nroIdentificacion"));
                supplyRequestValues.put("cause_id", requestData.getString("idMotivo"));
                supplyRequestValues.put("comments", requestData.getString("observaciones"));
                supplyRequestValues.put("request_date", requestData.getString("fechaReclamo"));
                supplyRequestValues.put("quantity", requestData.getString("cantidad"));
                supplyRequestValues.put("client_id", requestData.getString("idEmpresa"));
                supplyRequestValues.put("branch_id", requestData.getString("idSucursal"));
                supplyRequestValues.put("article_generic_id", requestData.getString("idArtGen"));
                // A new Date per row, so rows of one batch can carry slightly different times.
                supplyRequestValues.put("last_sync_date", DataUtils.convertDateToSQLFormat(new Date()));

                provider.insert(DataProvider.SupplyRequest.CONTENT_URI, supplyRequestValues);
            }

            Log.d("SyncAdapter", String.format("(%s) supplyRequests inserted/updated.", supplyRequestsDownloaded.length()));

            // Update Sync Status
            String dateWithSpecFormat = DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString();
            ContentValues syncStatusValues = new ContentValues();
            syncStatusValues.put("supply_requests_last_sync", dateWithSpecFormat);

            provider.update(DataProvider.SyncStatus.LOOKUP_CONTENT_URI, syncStatusValues, null, null);
        }
        catch (RemoteException e) {
            Log.e("SyncAdapter", "Supply Requests failed synchronizing with local data.", e);
            reportException(APIContract.Errors.SYNC_LOCAL_DATA.getCode(),
                    "Se produjo un error al intentar sincronizar los Pedidos de Cartuchos con los datos Locales.", e, auth, provider);
        }
        catch (JSONException e) {
            Log.e("SyncAdapter", "Supply Request data error parsing element JSON.", e);
            reportException(APIContract.Errors.SYNC_PARSING_JSON.getCode(),
                    "Se produjo un error al intentar interpretar los Pedidos de Cartuchos enviados por el Servidor.", e, auth, provider);
        }
        catch (TokenExpiredException e) {
            Log.e("SyncAdapter", "Incorrect Token. Aborting Sync Proccess");
        } catch (Exception e) {
            Log.e("SyncAdapter", "Supply Requests failed synchronizing. Unknown error", e);
            reportException(APIContract.Errors.SYNC_GENERIC.getCode(),
                    "Se produjo un error al intentar sincronizar los Pedidos de Cartuchos del Servidor.", e, auth, provider);
        }
    }

    /**
     * Insert in Downloads table the IDs to download from the server.
     *
     * @param provider a ContentProviderClient.
     * @param type Can be "ORD" or "AS" for Asset
     * @param ids The IDs to download
     * @throws Exception
     */
    private void insertDownloadTask(ContentProviderClient provider, String type, JSONArray ids) throws Exception {
        // A non-numeric id throws from getInt; ids already inserted before it stay.
        for (int i = 0; i < ids.length(); i++) {
            ContentValues syncDownloadValues = new ContentValues();
            // The server id and type together identify a task; the deletes in downloadAsset and
            // downloadOrder match on the same pair.
            syncDownloadValues.put("_id", ids.getInt(i));
            syncDownloadValues.put("type", type);
            syncDownloadValues.put("download_date", DataUtils.convertDateToSQLFormat(new Date()));
            provider.insert(DataProvider.SyncDownload.CONTENT_URI, syncDownloadValues);
        }
    }

    /**
     * Downloads an asset, stores it locally and removes its pending download task.
     *
     * @param provider a ContentProviderClient.
     * @param auth The credential Information.
     * @param id The asset id.
     */
    private void downloadAsset(ContentProviderClient provider, AuthCredentials auth, int id) {
        try {

            // Call the web service
            JSONObject asset = AssetService.getInstance(auth).find(id);

            insertAsset(asset, provider);

            // Runs only after insertAsset returned, so an asset that failed to download or store
            // keeps its "AS" task row.
            provider.delete(DataProvider.SyncDownload.CONTENT_URI,
                    "_id = ? and type = ?",
                    new String[]{String.valueOf(id), "AS"});

        }
        catch (APIException e) {
            Log.e("SyncAdapter", "Order data failed synchronizing: " + e.getDescription(), e);
            reportException(e.getCode(), e.getDescription(), e, auth, provider);
        }
        catch (RemoteException e) {
            Log.e("SyncAdapter", "Order data failed synchronizing with local data.", e);
            reportException(APIContract.Errors.SYNC_LOCAL_DATA.getCode(),
                    "Se produjo un error al intentar sincronizar el Incidente con los datos Locales.", e, auth, provider);
        }
        catch (JSONException e) {
            Log.e("SyncAdapter", "Order data error parsing element JSON.", e);
            reportException(APIContract.Errors.SYNC_PARSING_JSON.getCode(),
                    "Se produjo un error al intentar interpretar los datos del incidente enviados por el Servidor.", e, auth, provider);
        }
        catch (TokenExpiredException e) {
            Log.e("SyncAdapter", "Incorrect Token. Aborting Sync Proccess");
        } catch (Exception e) {
            Log.e("SyncAdapter", "Order data failed synchronizing. Unknown error", e);
            reportException(APIContract.Errors.SYNC_GENERIC.getCode(),
                    "Se produjo un error al intentar sincronizar los datos del incidente del Servidor.", e, auth, provider);
        }
    }

    private void downloadOrders(ContentProviderClient provider, AuthCredentials auth, List<Integer> ordersIds) {
        // Each id has its own try, so one failing order does not stop the rest. Unlike
        // downloadOrder, this leaves SyncDownload rows and no counter.
        for (Integer id : ordersIds) {
            try {

                // Call the web service
                JSONObject orderData = OrderService.getInstance(auth).find(id);

                insertOrder(orderData, provider, auth);
            }
            catch (APIException e) {
                Log.e("SyncAdapter", "Order data failed synchronizing: " + e.getDescription(), e);
                reportException(e.getCode(), e.getDescription(), e, auth, provider);
            }
            catch (RemoteException e) {
                Log.e("SyncAdapter", "Order data failed synchronizing with local data.", e);
                reportException(APIContract.Errors.SYNC_LOCAL_DATA.getCode(),
                        "Se produjo un error al intentar sincronizar el Incidente con los datos Locales.", e, auth, provider);
            }
            catch (JSONException e) {
                Log.e("SyncAdapter", "Order data error parsing element JSON.", e);
                reportException(APIContract.Errors.SYNC_PARSING_JSON.getCode(),
                        "Se produjo un error al intentar interpretar los datos del incidente enviados por el Servidor.", e, auth, provider);
            }
            catch (TokenExpiredException e) {
                Log.e("SyncAdapter", "Incorrect Token. Aborting Sync Proccess");
            } catch (Exception e) {
                Log.e("SyncAdapter", "Order data failed synchronizing. Unknown error", e);
                reportException(APIContract.Errors.SYNC_GENERIC.getCode(),
                        "Se produjo un error al intentar sincronizar los datos del incidente del Servidor.", e, auth, provider);
            }
        }
    }

    /**
     *
     * @param provider a ContentProviderClient.
     * @param auth The credential Information.
     * @param id The order id.
     * @param resultOrder The result to update.
     * @return the given result, updated when the order counts as updated
     */
    private OrderSyncResult downloadOrder(ContentProviderClient provider, AuthCredentials auth, int id, OrderSyncResult resultOrder) {
        try {

            // Call the web service
            final JSONObject orderData = OrderService.getInstance(auth).find(id);

            Boolean editedByUser = insertOrder(orderData, provider, auth);

            // A sync adapter runs off the main thread, and view changes must happen on the main
            // thread, so the label update is posted to the main looper. It runs later, possibly
            // after the delete and count below have finished.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.d("SyncAdapter", "ES NUL??: " + OrderListFragment.loadingOrdersText);

                        // For id 1234 and digitoVerificador 7 this shows "Cargando Incidente Nro:
                        // 1234-7".
                        String text = "Cargando Incidente Nro: " +id+"-"+orderData.getString("digitoVerificador");
                        if (OrderListFragment.loadingOrdersText != null) OrderListFragment.loadingOrdersText.setText(text);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            // The task row is removed only after insertOrder succeeded; any exception skips this,
            // so the "ORD" row is kept for a later pass.
            provider.delete(DataProvider.SyncDownload.CONTENT_URI,
                "_id = ? and type = ?",
                new String[]{String.valueOf(id), "ORD"});

            // Count the order only when it was not last edited by this user and is assigned
            if (!editedByUser && OrderStatus.isAssigned(orderData.getInt("estado"))) resultOrder.setLastOrderIdAndIncrement(id);

            Log.d("SyncAdapter", "ORDER DATA: " + orderData.getString("digitoVerificador") );

        }
        catch (APIException e) {
            Log.e("SyncAdapter", "Order data failed synchronizing: " + e.getDescription(), e);
            reportException(e.getCode(), e.getDescription(), e, auth, provider);
        }
        catch (RemoteException e) {
            Log.e("SyncAdapter", "Order data failed synchronizing with local data.", e);
            reportException(APIContract.Errors.SYNC_LOCAL_DATA.getCode(),
                    "Se produjo un error al intentar sincronizar el Incidente con los datos Locales.", e, auth, provider);
        }
        catch (JSONException e) {
            Log.e("SyncAdapter", "Order data error parsing element JSON.", e);
            reportException(APIContract.Errors.SYNC_PARSING_JSON.getCode(),
                    "Se produjo un error al intentar interpretar los datos del incidente enviados por el Servidor.", e, auth, provider);
        }
        catch (TokenExpiredException e) {
            Log.e("SyncAdapter", "Incorrect Token. Aborting Sync Proccess");
        } catch (Exception e) {
            Log.e("SyncAdapter", "Order data failed synchronizing. Unknown error", e);
            reportException(APIContract.Errors.SYNC_GENERIC.getCode(),
                    "Se produjo un error al intentar sincronizar los datos del incidente del Servidor.", e, auth, provider);
        }

        // The same object that was passed in; on any failure it comes back unchanged.
        return resultOrder;
    }

    /**
     * Writes one server order and everything nested in it, then returns true when usuarioMod
     * matches the logged-in username ignoring case. Any missing required key throws at that point,
     * and rows written before it stay in place.
     */
    private boolean insertOrder(JSONObject orderData, ContentProviderClient provider, AuthCredentials auth)
            throws Exception{
        Date syncDate = new Date();

        int orderId = orderData.getInt("id");

        // Insert Order
        ContentValues orderValues = new ContentValues();
        // These four objects are required; a missing one throws before anything for this order is
        // written.
        JSONObject companyData = orderData.getJSONObject("empresa");
        JSONObject branchData = orderData.getJSONObject("sucursal");
        JSONObject sectorData = orderData.getJSONObject("sector");
        JSONObject assetData = orderData.getJSONObject("maquina");

        // Insert Asset
        insertAsset(assetData, orderId, provider);

        // Insert Client
        insertClient(companyData, provider);

        // Insert Branch
        insertBranch(branchData, provider);

        // Insert Sector
        insertSector(sectorData, provider);

        // A missing "usuarioMod" throws and aborts the whole order.
        Boolean editedByUser = auth.getUsername().equalsIgnoreCase(orderData.getString("usuarioMod"));

        orderValues.put("_id", orderId);
        orderValues.put("asset_id", assetData.getLong("id"));
        orderValues.put("type_id", orderData.getLong("idtipoIncidente"));
        orderValues.put("client_id", companyData.getLong("id"));
        orderValues.put("branch_id", branchData.getLong("id"));
        orderValues.put("sector_id", sectorData.getLong("id"));
        orderValues.put("status_id", orderData.getLong("estado"));
        orderValues.put("requester", orderData.getString("solicitante"));
        orderValues.put("visit_to", orderData.getString("visita_a"));
        orderValues.put("backup_asset_id", orderData.getLong("idMaquinaBk"));
        orderValues.put("check_number", orderData.getLong("digitoVerificador"));
        orderValues.put("technician_id", auth.getUserId());
        orderValues.put("due_date",
                DataUtils.convertJSONDateToSQLDate(orderData.getString("fechaVto")));
        orderValues.put("date_entry",
                DataUtils.convertJSONDateToSQLDate(orderData.getString("fechaIngreso")));
        orderValues.put("last_update_date",
                DataUtils.convertJSONDateToSQLDate(orderData.getString("fechaMod")));
        // All rows written for one order share this single syncDate value.
        orderValues.put("last_sync_date", DataUtils.convertDateToSQLFormat(syncDate));
        // Orders last changed by this user are stored as read.
        orderValues.put("read", (editedByUser)? 1 : 0);

        if (orderData.has("email"))
            orderValues.put("email", orderData.getString("email"));

        provider.insert(DataProvider.Order.CONTENT_URI, orderValues);

        Log.i("SyncAdapter", "Order insert/update");

        // Order Media
        JSONArray orderMedias = orderData.getJSONArray("contenidos"); //Insert Media Attachs
        // Unlike history and spare requests, media rows are not deleted before this loop.
        for (int i = 0; i < orderMedias.length(); i++){
            JSONObject orderMedia = orderMedias.getJSONObject(i);

            ContentValues orderMediaValues = new ContentValues();
            orderMediaValues.put("server_path", orderMedia.getString("ruta"));
            // Only the first letter is kept, uppercased: "imagen" becomes "I". An empty "tipo"
            // makes substring throw, which the callers' generic catch reports.
            orderMediaValues.put("type", orderMedia.getString("tipo").substring(0, 1).toUpperCase());
            orderMediaValues.put("order_id", orderId);
            orderMediaValues.put("last_sync_date", DataUtils.convertDateToSQLFormat(syncDate));

            provider.insert(DataProvider.OrderMedia.CONTENT_URI, orderMediaValues);
        }

        Log.i("SyncAdapter", "Order Medias insert/update");

        // Insert Costs
        if (orderData.has("costo")) {
            JSONObject costData = orderData.getJSONObject("costo");
            ContentValues costValues = new ContentValues();
            costValues.put("order_id", orderId);
            costValues.put("service_cost", costData.getDouble("costoServicio"));

            // Optional distance fields are simply left out of the row when absent; "costoServicio"
            // and "fechaMod" are required.
            if (costData.has("costoKm"))
                costValues.put("distance_unit_cost", costData.getDouble("costoKm"));

            if (costData.has("cantidadKm"))
                costValues.put("distance_amount", costData.getDouble("cantidadKm"));

            costValues.put("last_update_date", DataUtils.convertJSONDateToSQLDate(costData.getString("fechaMod")));
            costValues.put("last_sync_date", DataUtils.convertDateToSQLFormat(syncDate));

            provider.insert(DataProvider.OrderCost.CONTENT_URI, costValues);
        }

        Log.i("SyncAdapter", "Order Cost insert/update");

        // Order Logs
        JSONArray orderLogs = orderData.getJSONArray("bitacora");
        for (int i = 0; i < orderLogs.length(); i++){
            JSONObject orderLog = orderLogs.getJSONObject(i);

            ContentValues orderLogValues = new ContentValues();

            // "idConsulta" is required while the other log fields use optString, which yields ""
            // when missing.
            orderLogValues.put("_id", orderLog.getLong("idConsulta"));
            orderLogValues.put("order_id", orderId);
            orderLogValues.put("details", orderLog.optString("consulta"));
            orderLogValues.put("username", orderLog.optString("usuario"));
            orderLogValues.put("date", DataUtils.convertJSONDateToSQLDate(orderLog.optString("fecha")));
            orderLogValues.put("last_sync_date", DataUtils.convertDateToSQLFormat(syncDate));

            provider.insert(DataProvider.OrderLog.CONTENT_URI, orderLogValues);
        }

        Log.i("SyncAdapter", "Order Logs insert/update");

        // Order Cause
        if (orderData.has("causa")) {
            JSONObject orderCauseData = orderData.getJSONObject("causa");

            ContentValues orderCauseValues = new ContentValues();
            orderCauseValues.put("_id", orderCauseData.getLong("id"));
            orderCauseValues.put("description",
                    orderCauseData.getString("descripcion"));
            provider.insert(DataProvider.OrderCause.CONTENT_URI, orderCauseValues);
        }

        Log.i("SyncAdapter", "Order Cause insert/update");

        // Clean Order Status History
        provider.delete(DataProvider.OrderHistory.CONTENT_URI,
                "order_id = ?",
                new String[]{String.valueOf(orderId)});

        // Order Histories (Instances)
        JSONArray orderInstances = orderData.getJSONArray("instancias");
        // History rows for this order were deleted just above, so this loop rebuilds them from the
        // server copy; an empty "instancias" array leaves the order with no history. Link rows in
        // OrderHistoryCause are not cleared by that delete.
        for (int i = 0; i < orderInstances.length(); i++){
            JSONObject orderInstance = orderInstances.getJSONObject(i);

            ContentValues orderInstanceValues = new ContentValues();
            // Kept as int for the link rows below; the history row itself stores the long value.
            int instanceId = orderInstance.getInt("id");

            orderInstanceValues.put("_id", orderInstance.getLong("id"));
            orderInstanceValues.put("order_id", orderId);
            orderInstanceValues.put("status_id", orderInstance.getLong("idEstadoInstancia"));
            orderInstanceValues.put("date",
                    DataUtils.convertJSONDateToSQLDate(orderInstance.optString("fecha")));
            orderInstanceValues.put("notes",
                    orderInstance.optString("observaciones"));
            orderInstanceValues.put("tasks", orderInstance.optString("tareas"));
            orderInstanceValues.put("asset_operative",
                    orderInstance.optString("impresoraOperativa").equalsIgnoreCase("true") ? 1 : 0);
            orderInstanceValues.put("deleted", 0);
            orderInstanceValues.put("last_sync_date", DataUtils.convertDateToSQLFormat(syncDate));
            orderInstanceValues.put("change_spare_counter",
                    orderInstance.has("cambioPlacaContador") &&
                            orderInstance.optString("cambioPlacaContador").equalsIgnoreCase("true")
                            ? 1 : 0);

            // Approval data is read from the order, not the instance, so every finished instance
            // of one order receives the same names, identifier and cause.
            if (OrderStatus.isFinishedStatus(orderInstance.getInt("idEstadoInstancia"))) {
                if (orderData.has("conformeNom"))
                    orderInstanceValues.put("appr_name", orderData.getString("conformeNom"));

                if (orderData.has("conformeApe"))
                    orderInstanceValues.put("appr_lastname", orderData.getString("conformeApe"));

                if (orderData.has("conformeLeg"))
                    orderInstanceValues.put("appr_ident", orderData.getString("conformeLeg"));

                // Same cause id that was written to OrderCause above.
                if (orderData.has("causa"))
                    orderInstanceValues.put("failure_cause_id",
                            orderData.getJSONObject("causa").getLong("id"));
            }

            provider.insert(DataProvider.OrderHistory.CONTENT_URI, orderInstanceValues);

            // STs Causes
            if (orderInstance.has("motivoST")) {
                JSONArray stCauses = orderInstance.getJSONArray("motivoST");

                for (int j = 0; j < stCauses.length(); j++) {
                    JSONObject stCause = stCauses.getJSONObject(j);
                    ContentValues orderCauseValues = new ContentValues();
                    int stCauseId = stCause.getInt("id");

                    orderCauseValues.put("_id", stCauseId);
                    orderCauseValues.put("description",
                            stCause.getString("descripcion"));

                    provider.insert(DataProvider.OrderCause.CONTENT_URI, orderCauseValues);

                    ContentValues orderHistoryCauseValues = new ContentValues();
                    orderHistoryCauseValues.put("order_id", orderId);
                    orderHistoryCauseValues.put("order_history_id", instanceId);
                    orderHistoryCauseValues.put("order_cause_id", stCauseId);

                    provider.insert(DataProvider.OrderHistoryCause.CONTENT_URI, orderHistoryCauseValues);
                }
            }
        }

        Log.i("SyncAdapter", "Order Histories insert/update");

        // Clean Order Spare Requests
        provider.delete(DataProvider.SpareRequest.CONTENT_URI, "order_id = ?",
                new String[]{String.valueOf(orderId)});

        // Order Spare Requests
        JSONArray spareRequestsData = orderData.optJSONArray("repuestos");
        // optJSONArray gives null when "repuestos" is absent or not an array; the spare requests
        // deleted above then stay deleted.
        if (spareRequestsData != null) {
            for (int i = 0; i < spareRequestsData.length(); i++){
                JSONObject spareRequest = spareRequestsData.getJSONObject(i);

                ContentValues spareRequestValues = new ContentValues();

                if (spareRequest.has("codigoBarras"))
                    spareRequestValues.put("serial_number",
                            spareRequest.getLong("codigoBarras"));

                if (spareRequest.has("idArticulo"))
                    spareRequestValues.put("article_generic_id",
                            spareRequest.getLong("idArticulo"));

                // Each element counts as one unit, so two identical parts arrive as two rows of
                // quantity 1.
                spareRequestValues.put("quantity", 1);
                spareRequestValues.put("order_id", orderId);
                spareRequestValues.put("last_sync_date",
                        DataUtils.convertDateToSQLFormat(syncDate));

                provider.insert(DataProvider.SpareRequest.CONTENT_URI, spareRequestValues);
            }
        }

        Log.i("SyncAdapter", "Order Spare Requests insert/update");

        return editedByUser;
    }
}
