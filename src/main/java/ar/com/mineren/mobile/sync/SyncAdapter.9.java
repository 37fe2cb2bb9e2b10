package ar.com.mineren.mobile.sync;

import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.RemoteException;
import android.text.format.DateFormat;
import android.util.Log;
import ar.com.mineren.mobile.db.DataProvider;
import ar.com.mineren.mobile.db.DataUtils;
import ar.com.mineren.mobile.db.OrderMediaDAO;
import ar.com.mineren.mobile.model.Order;
import ar.com.mineren.mobile.model.OrderMedia;
import ar.com.mineren.mobile.net.APIContract;
import ar.com.mineren.mobile.net.APIException;
import ar.com.mineren.mobile.security.AuthCredentials;
import ar.com.mineren.mobile.security.TokenExpiredException;
import ar.com.mineren.mobile.services.AssetService;
import ar.com.mineren.mobile.services.FileUploader;
import ar.com.mineren.mobile.services.LocationService;
import ar.com.mineren.mobile.services.OrderService;
import ar.com.mineren.mobile.services.ServiceCostService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncAdapter extends AbstractThreadedSyncAdapter {
    /**
     * Counters collected while orders are synced: how many orders were updated, plus the last
     * order and its id.
     */
    private class OrderSyncResult {
        public int updatedOrders = 0;
        public Order lastUpdatedOrder;
        public int lastUpdatedOrderId;

        public int getUpdatedOrders() {
            return updatedOrders;
        }

        public void setUpdatedOrders(int updatedOrders) {
            this.updatedOrders = updatedOrders;
        }

        public void incrementUpdatedOrders() {
            this.updatedOrders = this.updatedOrders + 1;
        }

        public Order getLastUpdatedOrder() {
            return lastUpdatedOrder;
        }

        public void setLastUpdatedOrder(Order lastUpdatedOrder) {
            this.lastUpdatedOrder = lastUpdatedOrder;
        }

        public int getLastUpdatedOrderId() {
            return lastUpdatedOrderId;
        }

        public void setLastUpdatedOrderId(int lastUpdatedOrderId) {
            this.lastUpdatedOrderId = lastUpdatedOrderId;
        }

        /**
         * Records the id and bumps the count together, so the two values always refer to the same
         * update.
         */
        public void setLastOrderIdAndIncrement(int orderId) {
            this.setLastUpdatedOrderId(orderId);
            this.incrementUpdatedOrders();
        }

        public OrderSyncResult() {}
    }

    /**
     * Removes every local trace of orders the server no longer assigns to this device. Each step's
     * errors are reported and do not stop the other sync steps.
     */
    private void getOrdersUnassigned(ContentProviderClient provider, AuthCredentials auth) {

        ArrayList<Integer> orders = getAssignedOrdersId(provider);

        // With no local assigned orders there is nothing to check, so the server is not called.
        if (orders.size() > 0) {
            try {
                JSONArray ordersArray = OrderService.getInstance(auth).findUnassignedList(orders);
                Log.i("SyncAdapter", "Orders Unassigned: " + ordersArray.toString());

                // The server answers with the subset of the ids sent that are now unassigned. An
                // empty array deletes nothing.
                for (int i = 0; i < ordersArray.length(); i ++) {
                    int orderId = ordersArray.getInt(i);
                    String orderIdToSql = String.valueOf(orderId);
                    // Dependent rows (media, history, cost) are removed by order_id before the
                    // order row itself is removed by _id. If a delete throws midway, the remaining
                    // ids are left untouched.
                    provider.delete(DataProvider.OrderMedia.CONTENT_URI, "order_id = ?",
                            new String[] {orderIdToSql});
                    provider.delete(DataProvider.OrderHistory.CONTENT_URI, "order_id = ?",
                            new String[] {orderIdToSql});
                    provider.delete(DataProvider.OrderCost.CONTENT_URI, "order_id = ?",
                            new String[] {orderIdToSql});
                    provider.delete(DataProvider.Order.CONTENT_URI, "_id = ?",
                            new String[] {orderIdToSql});
                }

                Log.d("SyncAdapter", String.format("(%s) orders re-assigned", ordersArray.length()));
            } catch (RemoteException e) {
                Log.e("SyncAdapter", "Unassigned Orders failed synchronizing with local data.", e);
                reportException(APIContract.Errors.SYNC_LOCAL_DATA.getCode(),
                        "Se produjo un error al intentar sincronizar los Ids de Incidentes Re-Asignados con los datos Locales.", e, auth, provider);
            } catch (JSONException e){
                Log.e("SyncAdapter", "Unassigned Order data error parsing element JSON.", e);
                reportException(APIContract.Errors.SYNC_PARSING_JSON.getCode(),
                        "Se produjo un error al intentar interpretar los Ids de Incidentes Re-Asignados enviados por el Servidor.", e, auth, provider);
            } catch (TokenExpiredException t) {
                Log.e("SyncAdapter", "Incorrect Token. Aborting Sync Proccess");
            } catch (Exception e) {
                Log.e("SyncAdapter", "Unassigned Orders failed synchronizing. Unknown error", e);
                reportException(APIContract.Errors.SYNC_GENERIC.getCode(),
                        "Se produjo un error al intentar sincronizar los Ids de Incidentes Re-Asignados del Servidor.", e, auth, provider);
            }
        }
    }

    /**
     * Uploads media rows that have no upload date, then for each file the uploader marks as
     * uploaded, stores its server path and queues an "OM"/"PO" sync-upload task.
     */
    private void uploadFiles(ContentProviderClient provider, AuthCredentials auth) {
        Log.d("SyncAdapter","ENTRA ACA TBN EN LA SINCRO INICIAL FTP");
        FileUploader ftpUploader = new FileUploader();
        List<OrderMedia> files = new ArrayList<>();
        List<OrderMedia> allFilesOrder = new ArrayList<>();
        ArrayList<OrderMedia> uploadedFiles = new ArrayList<>();
        Cursor cur = null;

        try {
            cur = provider.query(DataProvider.OrderMedia.CONTENT_TO_SYNC_URI, null, null, new String[] {}, null);

            if (cur.moveToFirst()) {
                do {
                    OrderMedia mediaFile = OrderMediaDAO.mapCursorToObject(cur);
                    // Only rows without an upload date are sent. allFilesOrder counts every row
                    // the query returns, so the upload runs whenever the query yields any row,
                    // even if all were already uploaded.
                    if (mediaFile.getUploadDate() == null) {
                        files.add(mediaFile);
                    }
                    allFilesOrder.add(mediaFile);
                } while (cur.moveToNext());
            }
            // If allFilesOrder has rows but files is empty, the uploader is still called with an
            // empty list.
            if (allFilesOrder.size() != 0) {
                Log.d("SyncAdapter", String.format("Uploading %d files to server...", files.size()));
                ftpUploader.UploadOrderFiles(files);

                // A file counts as uploaded only if UploadOrderFiles set its upload date. Files
                // still without a date are left for a later sync.
                for (OrderMedia media : files) {
                    if (media.getUploadDate() != null) {
                        uploadedFiles.add(media);
                    }
                }

                if (uploadedFiles.size() > 0) {
                    String where = "_id IN ("
                            + DataUtils.makeParameterPlaceholders(uploadedFiles.size())
                            + ")";

                    for (OrderMedia media : uploadedFiles) {

                        try {
                            ContentValues values = new ContentValues();
                            values.put("upload_date", DataUtils.convertDateToSQLFormat(media.getUploadDate()));
                            values.put("server_path", media.getServerPath());
                            provider.update(DataProvider.OrderMedia.CONTENT_URI, values, where,
                                    new String[]{String.valueOf(media.getId())});

                            // The task carries the order id and media id plus the media JSON,
                            // dated with the capture date rather than the upload date.
                            ContentValues syncUpload = new ContentValues();
                            syncUpload.put("entity", "OM");
                            syncUpload.put("action_type", "PO");
                            syncUpload.put("entity_id", media.getOrderId());
                            syncUpload.put("entity_id_2", media.getId());
                            syncUpload.put("json", APIContract.OrderMedia.toJSON(media).toString());
                            syncUpload.put("date", DataUtils.convertDateToSQLFormat(media.getCaptureDate()));
                            provider.insert(DataProvider.SyncUpload.CONTENT_URI, syncUpload);
                            Log.i("SyncAdapter", "Order Media Upload Task inserted.");
                        } catch (JSONException e){
                            Log.e("SyncAdapter", "Order Media data error parsing element JSON.", e);
                            reportException(APIContract.Errors.SYNC_PARSING_JSON.getCode(),
                                    "Se produjo un error al intentar trasnformar la informacion de el Archivo adjunto del Incidente para enviar al Servidor.", e, auth, provider);
                        } catch (Exception e) {
                            Log.e("SyncAdapter", "Order Media fail to  generetate/update task. Unknown error", e);
                            reportException(APIContract.Errors.SYNC_GENERIC.getCode(),
                                    "Se produjo un error al intentar actualizar/generar el Archivo adjunto del Incidente.", e, auth, provider);
                        }
                    }

                    Log.d("SyncAdapter", "idsUploaded: " + uploadedFiles.size());
                } else {
                    Log.d("SyncAdapter", "No files uploaded.");
                }
            }
        } catch (RemoteException e) {
            Log.e("SyncAdapter", "Error getting Order medias and uploading.", e);
            reportException(APIContract.Errors.UPLOAD_FILE.getCode(),
                    "Se produjo un error al subir los siguientes archivos adjuntos al FTP: " + getFileNamesNotUploaded(uploadedFiles, files), e, auth, provider);
        } catch (IOException e) {
            Log.e("SyncAdapter", "Order Medias fail to upload to FTP.", e);
            reportException(APIContract.Errors.FTP_CONNECTION.getCode(),
                    "Se produjo un error al intentar subir los siguientes archivos adjuntos de los Incidentes al FTP: " + getFileNamesNotUploaded(uploadedFiles, files), e, auth, provider);
        } catch (Exception e) {
            Log.e("SyncAdapter", "Order Medias fail to  generetate/update tasks. Unknown error", e);
            reportException(APIContract.Errors.SYNC_GENERIC.getCode(),
                    "Se produjo un error al intentar actualizar/generar los siguientes archivos adjuntos de los Incidentes: " + getFileNamesNotUploaded(uploadedFiles, files), e, auth, provider);
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
    }

    /**
     *
     * @param files  media files already uploaded
     * @param filesActualToSend  media files that were meant to be uploaded
     * @return comma-separated names of the files in filesActualToSend that are not in files.
     */
    private String getFileNamesNotUploaded(ArrayList<OrderMedia> files, List<OrderMedia> filesActualToSend) {
        List<String> filesNotUploaded = new ArrayList<>();

        for (OrderMedia file : filesActualToSend) {
            Boolean isUploaded = false;

            for (OrderMedia f : files) {
                if (f.getId() == file.getId()) {
                    isUploaded = true;
                    break;
                }
            }

            if (!isUploaded) {
                filesNotUploaded.add(file.getFileName());
            }
        }

        // Joins the names with ", " and no trailing separator.
        String reporta = "";
        for (int i = 0; i < filesNotUploaded.size(); i++) {
            if (i == 0) {
                reporta += filesNotUploaded.get(i);
            } else {
                reporta += ", " + filesNotUploaded.get(i);
            }
        }

        return reporta;
    }

    /**
     * The provider is used only to report errors. The location itself is handled by
     * LocationService.
     */
    private void getUserLastLocation(ContentProviderClient provider, AuthCredentials auth, Context context) {
        try {
            LocationService locationService = LocationService.getInstance(auth, context);
            locationService.registerUserLocation();
        } catch (JSONException e){
            Log.e("SyncAdapter", "User location data error parsing element JSON.", e);
            reportException(APIContract.Errors.SYNC_PARSING_JSON.getCode(),
                    "Se produjo un error al intentar interpretar los datos de la última ubicación registrada enviados por el Servidor.", e, auth, provider);
        } catch (TokenExpiredException t) {
            Log.e("SyncAdapter", "Incorrect Token. Aborting Sync Proccess");
        } catch (Exception e) {
            Log.e("SyncAdapter", "User location data failed synchronizing. Unknown error", e);
            reportException(APIContract.Errors.SYNC_GENERIC.getCode(),
                    "Se produjo un error al intentar sincronizar la última ubicación registrada con el Servidor.", e, auth, provider);
        }
    }

    /**
     * Service costs are fetched only for external credentials. Otherwise the method does nothing.
     */
    private void getServiceCost(ContentProviderClient provider, AuthCredentials auth) {

        if (auth.isExernal()) {
            try {
                JSONArray serviceCostArray = ServiceCostService.getInstance(auth).find();

                for (int i = 0; i < serviceCostArray.length(); i++) {
                    ContentValues serviceCostData = new ContentValues();
                    JSONObject serviceCjson = serviceCostArray.getJSONObject(i);

                    // The server "id" becomes the local _id. The Spanish JSON keys map one-to-one
                    // onto the English column names.
                    serviceCostData.put("_id", serviceCjson.getLong("id"));
                    serviceCostData.put("corrective", serviceCjson.getDouble("correctivo"));
                    serviceCostData.put("preventive", serviceCjson.getDouble("preventivo"));
                    serviceCostData.put("installation", serviceCjson.getDouble("instalacion"));
                    serviceCostData.put("contract_inclusion", serviceCjson.getDouble("inclusion_a_contrato"));
                    serviceCostData.put("analysis", serviceCjson.getDouble("relevamiento"));
                    serviceCostData.put("budget", serviceCjson.getDouble("presupuesto"));
                    serviceCostData.put("pre_corrective", serviceCjson.getDouble("precorrectivo"));
                    serviceCostData.put("guard", serviceCjson.getDouble("guardia"));
                    serviceCostData.put("repair", serviceCjson.getDouble("taller"));
                    serviceCostData.put("systems", serviceCjson.getDouble("sistemas"));
                    serviceCostData.put("distance", serviceCjson.getDouble("costoKm"));
                    serviceCostData.put("validity_date", serviceCjson.getString("fechaVigencia"));
                    serviceCostData.put("service_cost_id", serviceCjson.getLong("costo_servicio_id"));

                    // A missing key or bad value raises JSONException, which ends the loop.
                    // Entries inserted before it stay in place.
                    provider.insert(DataProvider.ServiceCost.CONTENT_URI, serviceCostData);
                }

                Log.d("SyncAdapter", "Service Cost inserted/updated.");

            } catch (APIException e) {
                Log.e("SyncAdapter", "Service Cost data failed synchronizing: " + e.getDescription(), e);
                reportException(e.getCode(), e.getDescription(), e, auth, provider);
            } catch (RemoteException e) {
                Log.e("SyncAdapter", "Service Cost data failed synchronizing with local data.", e);
                reportException(APIContract.Errors.SYNC_LOCAL_DATA.getCode(),
                        "Se produjo un error al intentar sincronizar los Costos de Servicio con los datos Locales.", e, auth, provider);
            } catch (JSONException e){
                Log.e("SyncAdapter", "Service Cost data error parsing element JSON.", e);
                reportException(APIContract.Errors.SYNC_PARSING_JSON.getCode(),
                        "Se produjo un error al intentar interpretar los datos del Costos de Servicio enviados por el Servidor.", e, auth, provider);
            } catch (TokenExpiredException t) {
                Log.e("SyncAdapter", "Incorrect Token. Aborting Sync Proccess");
            } catch (Exception e) {
                Log.e("SyncAdapter", "Service Cost data failed synchronizing. Unknown error", e);
                reportException(APIContract.Errors.SYNC_GENERIC.getCode(),
                        "Se produjo un error al intentar sincronizar los datos del Costo de Servicio del Servidor.", e, auth, provider);
            }
        }

    }

    /**
     * Refreshes each branch's counters-recovery machine count at most once every 12 hours.
     * lastSync must not be null.
     */
    private void checkCountersRecoveryStatus(ContentProviderClient provider, AuthCredentials auth,
                                             Date lastSync) {
        Date current = new Date();
        // Math.abs makes a lastSync in the future count by its distance too. toHours truncates:
        // 11h59m gives 11, so the method returns; 12h00m gives 12 and it proceeds.
        long diff = Math.abs(current.getTime() - lastSync.getTime());
        if (TimeUnit.MILLISECONDS.toHours(diff) < 12) {
            return;
        }

        try {
            Cursor cur = provider.query(DataProvider.Order.CONTENT_TO_GET_BRANCHS_ID_URI, null,
                    null, null, null);

            if (cur.getCount() > 0) {
                if (cur.moveToFirst()) {
                    do {
                        // API and JSON errors are caught per branch, so one failing branch does
                        // not stop the others. Its count is simply not updated.
                        try {
                            int branchId = cur.getInt(0);

                            int machines =
                                    AssetService.getInstance(auth).countForCounterRecoverByBranchId(branchId);

                            ContentValues countMachines = new ContentValues();
                            String whereStr = "_id = " + String.valueOf(branchId);

                            countMachines.put("counters_rec_quantity", machines);
                            provider.update(DataProvider.Branch.CONTENT_URI, countMachines, whereStr, null);
                        } catch (APIException e) {
                            Log.e("SyncAdapter", "Number of assets to retrieve counters by Branch data failed synchronizing: " + e.getDescription(), e);
                            reportException(e.getCode(), e.getDescription(), e, auth, provider);
                        } catch (JSONException e){
                            Log.e("SyncAdapter", "Number of assets to retrieve counters by Branch data error parsing element JSON.", e);
                            reportException(APIContract.Errors.SYNC_PARSING_JSON.getCode(),
                                    "Se produjo un error al intentar interpretar la cantidad de Máquinas para Recupero de Contadores por Sucursal enviados por el Servidor.", e, auth, provider);
                        }
                    } while (cur.moveToNext());
                }

                // The timestamp is written only when the query returned branches, so with none the
                // check runs again on the next sync. It uses the time captured at the start, not
                // the time the loop ended.
                ContentValues sstatus = new ContentValues();
                sstatus.put("counters_rec_last_sync",
                        DateFormat.format("yyyy-MM-dd kk:mm:ss", current).toString());
                provider.update(DataProvider.SyncStatus.LOOKUP_CONTENT_URI, sstatus, null, null);
            }
        } catch (RemoteException e) {
            Log.e("SyncAdapter", "Number of assets to retrieve counters by Branch data failed synchronizing with local data.", e);
            reportException(APIContract.Errors.SYNC_LOCAL_DATA.getCode(),
                    "Se produjo un error al intentar sincronizar la cantidad de Máquinas para Recupero de Contadores por Sucursal con los datos Locales.", e, auth, provider);
        } catch (TokenExpiredException t) {
            Log.e("SyncAdapter", "Incorrect Token. Aborting Sync Proccess");
        } catch (Exception e) {
            Log.e("SyncAdapter", "Number of assets to retrieve counters by Branch data failed synchronizing. Unknown error", e);
            reportException(APIContract.Errors.SYNC_GENERIC.getCode(),
                    "Se produjo un error al intentar sincronizar la cantidad de Máquinas para Recupero de Contadores del Servidor.", e, auth, provider);
        }
    }

    /**
     * Applies a Check Assigned Orders by comparing received IDs from server with local DB
     * Orders and makes a download task for the Orders that doesn't exist locally.
     *
     * @param provider ContentProviderClient instance.
     * @param auth     AuthCredentials instance.
     */
    private void checkAssignedOrders(ContentProviderClient provider, AuthCredentials auth) {
        try {
            final JSONArray idsArray = OrderService.getInstance(auth).findAllAssignedList();
            Log.d("SyncAdapter", "IDS:"+ idsArray);
            // An empty server list ends the check without touching local data.
            if (idsArray.length() > 0) {

                ArrayList<Integer> serverIds = new ArrayList<>();
                for (int i = 0; i < idsArray.length(); i++) {
                    serverIds.add(idsArray.getInt(i));
                }
                Collections.sort(serverIds);
                Log.d("SyncAdapter", "ACA" + serverIds);

                ArrayList<Integer> localIds = getAssignedOrdersId(provider);
                // With no local assigned orders, nothing is queued. Only the error is logged.
                if (localIds.size() > 0) {
                    Collections.sort(localIds);
                    // Leaves the ids the server assigns that are missing locally. For example,
                    // server [3, 5, 9] minus local [3, 9] gives [5].
                    serverIds.removeAll(localIds);

                    if (serverIds.size() > 0) {
                        insertDownloadTask(provider, "ORD", new JSONArray(serverIds));
                        // The "ORD" download task is processed right away instead of waiting for a
                        // later sync.
                        processSyncDownloadTasks(provider, auth);
                    }
                } else {
                    Log.e("SyncAdapter", "Local Orders not found.");
                }
            }
        } catch (JSONException e) {
            Log.e("SyncAdapter", "Order data error parsing element JSON.", e);
            reportException(APIContract.Errors.SYNC_PARSING_JSON.getCode(),
                    "Se produjo un error al intentar interpretar y verificar los Ids de Incidentes asignados enviados por el Servidor.", e, auth, provider);
        } catch (TokenExpiredException t) {
            Log.e("SyncAdapter", "Incorrect Token. Aborting Sync Proccess");
        } catch (Exception e) {
            Log.e("SyncAdapter", "Check orders Ids failed synchronizing. Unknown error", e);
            reportException(APIContract.Errors.SYNC_GENERIC.getCode(),
                    "Se produjo un error al intentar verificar los Ids de los Incidentes asignados del Servidor.", e, auth, provider);
        }
    }

    /**
     * Returns Orders Ids for checking Assigned Orders.
     *
     * @param provider ContentProviderClient instance.
     *
     * @return An array with Orders Ids to check with server for assigned Orders.
     */
    private ArrayList<Integer> getAssignedOrdersId(ContentProviderClient provider) {
        // The result is never null. Callers get an empty list when there are no rows.
        ArrayList<Integer> orders = new ArrayList<>();
        Cursor cursor = null;

        try {
            cursor = provider.query(DataProvider.Order.CONTENT_TO_CHECKASSIGN_URI, null, null, null, null);

            // An empty cursor returns early. The cursor is still closed by the finally block.
            if (cursor.getCount() != 0) {
                if (cursor.moveToFirst()) {
                    do {
                        orders.add(cursor.getInt(cursor.getColumnIndex("_id")));
                    } while (cursor.moveToNext());
                }
            } else {
                return orders;
            }
        } catch (RemoteException e) {
            // On a provider failure the ids read so far are returned, which may be none. Callers
            // cannot tell this apart from having no orders.
            Log.e("SyncAdapter", "Error generating Order to-check data.", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        Log.d("SyncAdapter", "ORDERS: " + orders);

        return orders;
    }

}
