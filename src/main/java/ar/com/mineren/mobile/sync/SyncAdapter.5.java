package ar.com.mineren.mobile.sync;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import ar.com.mineren.mobile.R;
import ar.com.mineren.mobile.activities.MainActivity;
import ar.com.mineren.mobile.activities.OrderActivity;
import ar.com.mineren.mobile.db.DataProvider;
import ar.com.mineren.mobile.db.DataUtils;
import ar.com.mineren.mobile.db.OrderMediaDAO;
import ar.com.mineren.mobile.db.SpareRequestDAO;
import ar.com.mineren.mobile.model.Order;
import ar.com.mineren.mobile.model.OrderMedia;
import ar.com.mineren.mobile.model.SpareRequest;
import ar.com.mineren.mobile.net.WebserviceContract;
import ar.com.mineren.mobile.net.WebserviceUtils;
import ar.com.mineren.mobile.security.AuthCredentials;
import ar.com.mineren.mobile.services.BugReporter;
import ar.com.mineren.mobile.services.FileUploader;
import ar.com.mineren.mobile.services.MessageManager;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sync adapter that sends local order media, deleted order histories and spare requests to the
 * webservice. Sync errors are turned into stored messages, bug reports and notifications.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {
    private MessageManager messageManager;
    private Context context;

    private void uploadOrderFiles(ContentProviderClient contentProvider, AuthCredentials credentials, String userUUID) throws Exception {
        Cursor c = null;

        FileUploader fileUploader = new FileUploader();

        List<OrderMedia> orderMedias = new ArrayList<>();
        List<OrderMedia> allOrderMedias = new ArrayList<>();
        List<Integer> ordersUploaded = new ArrayList<>();
        JSONObject incidentData = null;

        JSONObject jsonObject = new JSONObject();
        setSecurityData(jsonObject, credentials);
        JSONArray jsonArrayFiles = new JSONArray();
        // Under Android's org.json, accumulate on a new key stores this same array instance, so
        // entries put into jsonArrayFiles later end up in the request body.
        jsonObject.accumulate("incidentes", jsonArrayFiles);

        int lastIncident = 0;
        try {
            c = contentProvider.query(DataProvider.OrderMedia.CONTENT_TO_SYNC_URI, null, null, new String[]{}, null);
            if (c.moveToFirst()) {
                do {
                    OrderMedia orderMedia = OrderMediaDAO.mapCursorToObject(c);
                    // Por cada OrderMedia guardamos en un array para despues actualizar los id de servidor
                    if (orderMedia.getUploadDate() == null)
                        orderMedias.add(orderMedia);
                    // Guardamos cada media que existe
                    allOrderMedias.add(orderMedia);
                } while (c.moveToNext());
            }

            if (allOrderMedias.size() != 0) {
                // Subimos todos los archivos al servidor
                Log.d("SyncAdapter", String.format("Uploading %d files to server...", orderMedias.size()));
                fileUploader.UploadOrderFiles(orderMedias);

                // Actualizamos todos los OrderMedia subidos con el id en el servidor
                ArrayList<OrderMedia> mediasUploaded = new ArrayList<>();
                for (OrderMedia media : orderMedias) {
                    // A media counts as uploaded only if its upload date is set after
                    // UploadOrderFiles returns. One still null stays pending for a later sync.
                    if (media.getUploadDate() != null)
                        mediasUploaded.add(media);
                }

                if (mediasUploaded.size() > 0) {
                    String selection = "_id IN (" + DataUtils.makeParameterPlaceholders(mediasUploaded.size()) + ")";
                    for (OrderMedia media : mediasUploaded) {
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("upload_date", DataUtils.convertDateToSQLFormat(media.getUploadDate()));
                        contentValues.put("server_path", media.getServerPath());
                        contentProvider.update(DataProvider.OrderMedia.CONTENT_URI, contentValues, selection, new String[]{String.valueOf(media.getId())});
                    }

                    Log.d("SyncAdapter", "idsUploaded: " + mediasUploaded.size());
                } else
                    Log.d("SyncAdapter", "No files uploaded.");

                // Enviamos la metadata de los archivos subidos al servidor
                for (OrderMedia orderMedia : allOrderMedias) {
                    // Both newly uploaded media and media uploaded on an earlier sync are included
                    // in the metadata.
                    if (orderMedia.getUploadDate() != null) {
                        // Si se subio correctamente lo agregamos a la lista para actualizar su fecha de sync
                        ordersUploaded.add(orderMedia.getId());

                        // Consecutive media of the same order share one incidente entry. Media of
                        // one order that are not adjacent in the cursor would open a second entry
                        // for that order.
                        if (lastIncident != orderMedia.getOrderId()) {
                            incidentData = new JSONObject();
                            incidentData.put("idIncidente", orderMedia.getOrderId());

                            JSONArray contentsArray = new JSONArray();
                            // This stores the empty array under contenidos, so the accumulate
                            // calls below append to it. contenidos stays a list even when it holds
                            // a single item.
                            incidentData.accumulate("contenidos", contentsArray);

                            jsonArrayFiles.put(incidentData);

                            lastIncident = orderMedia.getOrderId();
                        }

                        JSONObject contentJSON = WebserviceContract.OrderMedia.toJSON(orderMedia);
                        incidentData.accumulate("contenidos", contentJSON);
                    }
                }
            } else {
                // No hay archivos para subir
                return;
            }
        } catch (RemoteException e) {
            String message = "Error getting Order medias and uploading.";
            Log.e("SyncAdapter", message, e);

            HashMap<String, String> bugData = new HashMap<>();
            bugData.put("exception_message", e.getMessage());
            bugData.put("exception_trace", e.getStackTrace().toString());

            BugReporter.sendReport(message, bugData);
        } finally {
            if (c != null) c.close();
        }
        // Metadata is sent only when at least one media has an upload date. After a
        // RemoteException this runs with whatever was gathered before the failure.
        if (ordersUploaded.size() > 0) {
            Log.d("SyncAdapter", "Sending data:" + jsonObject.toString());

            JSONObject wsResponse = WebserviceUtils.putJSONResponseToMethod("/WebServiceMobileProductivo/webresources/webservice/putIncidenteContenido/" + String.valueOf(credentials.getUserId()), jsonObject.toString(), credentials.getToken());
            Log.d("SyncAdapter", "Upload 'OrderMedia to Sync' response:" + wsResponse.toString());
            // Any answer other than result OK (case-insensitive) leaves last_sync_date unset, so
            // these media are picked up again next sync.
            if (wsResponse.has("result") && wsResponse.getString("result").equalsIgnoreCase("OK")) {
                Log.d("SyncAdapter", "OrderFiles to upload Sync date: " + ordersUploaded.size());

                // Actualizamos en la bd la fecha de sync
                String selection = "_id IN (" + DataUtils.makeParameterPlaceholders(ordersUploaded.size()) + ")";
                ContentValues cv = new ContentValues();
                cv.put("last_sync_date", DataUtils.convertDateToSQLFormat(new Date()));

                // prepareParameters supplies one argument per placeholder built above, for example
                // three ids fill "_id IN (?,?,?)".
                contentProvider.update(DataProvider.OrderMedia.CONTENT_URI, cv, selection, DataUtils.prepareParameters(ordersUploaded));
            }
        } else {
            // No hay archivos para sincronizar
            Log.d("SyncAdapter", "No Order Media to sync.");
        }
    }

    /**
     * Sends the order histories marked for deletion. Local rows are removed only once the server
     * confirms each instance.
     */
    private void sendDeletedOrderHistories(ContentProviderClient contentProvider, AuthCredentials credentials, String userUUID) throws Exception {
        Cursor c = null;
        String[] selectionArgs = {userUUID};

        JSONObject jsonObject = new JSONObject();
        setSecurityData(jsonObject, credentials);
        JSONArray jsonArrayIncidents = new JSONArray();
        jsonObject.accumulate("instancias", jsonArrayIncidents);

        try {
            c = contentProvider.query(DataProvider.OrderHistory.CONTENT_TO_DELETE_URI, null, null, selectionArgs, null);
            // An empty cursor returns before any request; the finally block still closes it.
            if (c.getCount() == 0) return;

            if (c.moveToFirst()) {
                do {
                    JSONObject instanceJson = new JSONObject();
                    instanceJson.put("idIncidente", c.getInt(c.getColumnIndex("order_id")));
                    instanceJson.put("idInstancia", c.getInt(c.getColumnIndex("_id")));
                    jsonArrayIncidents.put(instanceJson);
                } while (c.moveToNext());
            }
        } catch (RemoteException e) {
            String message = "Error generating Order History to-delete data.";
            Log.e("SyncAdapter", message, e);
        } finally {
            if (c != null) c.close();
        }

        // After a RemoteException, instancias holds only the rows read before it, and the request
        // is still sent.
        JSONObject wsResponse = WebserviceUtils.putJSONResponseToMethod("/WebServiceMobileProductivo/webresources/webservice/delInstancia/" + String.valueOf(credentials.getUserId()), jsonObject.toString(), credentials.getToken());

        // A top-level result means no per-instance list was returned, so nothing is deleted
        // locally.
        if (wsResponse.has("result")) {
            Log.d("SyncAdapter", "Reponse result: " + wsResponse.getString("result"));
        } else {
            JSONArray returnedInstances = wsResponse.getJSONArray("instancias");

            for (int x = 0; x < returnedInstances.length(); x++) {
                JSONObject jsonObject1 = returnedInstances.getJSONObject(x);
                // Both answers mean the instance no longer exists on the server. The local row is
                // dropped so it is not sent again. Matching is exact and case-sensitive.
                if (jsonObject1.getString("result").equals("Eliminada") || jsonObject1.getString("result").equals("Error, instancia inexistente")) {
                    //Eliminar de tabla OrderHistorys
                    String orderId = String.valueOf(jsonObject1.getLong("idIncidente"));
                    String orderHistoryId = String.valueOf(jsonObject1.getLong("idInstancia"));

                    contentProvider.delete(DataProvider.OrderHistory.CONTENT_URI,
                            "order_id = ? AND _id = ?",
                            new String[]{orderId, orderHistoryId});
                } else {
                    // Any other per-instance result keeps the local row, so it is sent again on
                    // the next sync.
                    String problemDeleteInstanceMsg = "Problem deleting an OrderHistory on server. JSON: " + jsonObject1.toString();
                    Log.w("SyncAdapter", problemDeleteInstanceMsg);
                }
            }
        }
    }

    /**
     * Sends unsynced spare requests grouped by order. Only spares that went into the request get
     * last_sync_date when the server answers OK.
     */
    private void uploadSpareRequests(ContentProviderClient contentProvider, AuthCredentials credentials, String userUUID) throws Exception {
        Cursor c = null;
        String[] selectionArgs = {userUUID};

        ArrayList<Integer> spareRequestSyncedIds = new ArrayList<>();
        int lastIncidentId = 0;
        JSONObject jsonObject = new JSONObject();
        setSecurityData(jsonObject, credentials);
        JSONArray jsonArrayIncidents = new JSONArray();
        jsonObject.accumulate("incidentes", jsonArrayIncidents);
        JSONObject jsonIncident = null;

        try {
            c = contentProvider.query(DataProvider.SpareRequest.CONTENT_TO_SYNC_URI, null, null, selectionArgs, null);
            // An empty cursor returns before any request; the finally block still closes the
            // cursor.
            if (c.getCount() == 0) return;

            if (c.moveToFirst()) {
                do {
                    SpareRequest spareRequest = SpareRequestDAO.mapCursorToObject(c);
                    int order_id = spareRequest.getOrder().getId();
                    // An order id of 0 means the spare has no order. It is left out of the request
                    // and out of spareRequestSyncedIds, so its sync date stays unset.
                    if (order_id != 0) {
                        // A new incidente entry starts whenever the order id changes from the
                        // previous row. Spares of one order must be adjacent to share an entry.
                        if (lastIncidentId != order_id || jsonIncident == null) {
                            lastIncidentId = order_id;
                            jsonIncident = new JSONObject();
                            jsonIncident.put("idIncidente", lastIncidentId);
                            // creo array de repuestos
                            JSONArray jsonRepuestos = new JSONArray();
                            jsonIncident.accumulate("repuestos", jsonRepuestos);
                            jsonArrayIncidents.put(jsonIncident);
                        }

                        spareRequestSyncedIds.add(spareRequest.getId());
                        JSONObject spareJson = WebserviceContract.SpareRequest.toJSON(spareRequest);
                        jsonIncident.accumulate("repuestos", spareJson);
                    } else {
                        String spareSyncErrorMsg = "Error generating Spares sync data. Order id equals 0.";
                        Log.e("SyncAdapter", spareSyncErrorMsg);

                        String message = "Se produjo un error al intentar sincronizar el repuesto "
                                + spareRequest.getSerialNumber()
                                + " ya que no esta asignado a ning\u00fan Incidente.";

                        // This uses a specific error code, so reportException also shows a
                        // notification for it.
                        reportException(WebserviceContract.Errors.SYNC_SPARE_REQUEST.getCode(), message,
                                new Exception(spareSyncErrorMsg), credentials, contentProvider);

                    }
                } while (c.moveToNext());
            }
        } catch (RemoteException e) {
            Log.e("SyncAdapter", "Error generating Order sync data.", e);
        } finally {
            if (c != null) c.close();
        }

        JSONObject wsResponse = WebserviceUtils.putJSONResponseToMethod("/WebServiceMobileProductivo/webresources/webservice/putIncidenteRepuesto/" + String.valueOf(credentials.getUserId()), jsonObject.toString(), credentials.getToken());
        if (wsResponse.has("result") && wsResponse.getString("result").equalsIgnoreCase("OK")) {
            // The list text becomes the IN clause, for example [4, 9] gives "_id IN (4, 9)". Ids
            // are ints, so no quoting is needed.
            String selection = "_id IN " + spareRequestSyncedIds.toString().replace('[', '(').replace(']', ')');

            ContentValues cv = new ContentValues();
            cv.put("last_sync_date", DataUtils.convertDateToSQLFormat(new Date()));

            contentProvider.update(DataProvider.SpareRequest.CONTENT_URI, cv, selection, null);
        }
    }

    // region Messages CRUD

    private void addMessages(JSONArray messages, ContentProviderClient contentProvider) throws Exception {
        // idEstadoInstancia is optional and defaults to 0. The other keys are required, and a
        // missing one throws here. Messages created before it are kept.
        for (int i = 0; i < messages.length(); i++) {
            JSONObject messageJSON = messages.getJSONObject(i);
            messageManager.createMessage(
                    messageJSON.getInt("idIncidente"),
                    messageJSON.has("idEstadoInstancia") ? messageJSON.getInt("idEstadoInstancia") : 0,
                    messageJSON.getInt("codigo"),
                    messageJSON.getString("mensaje"),
                    messageJSON.getInt("prioridad")
            );
        }
        Log.i("LOG_TAG", "Messages inserted");
    }

    private void addMessage(int typeError, String message, int type, ContentProviderClient contentProvider) throws Exception {
        messageManager.createMessage(typeError, message, type);
        Log.i("LOG_TAG", "Message inserted");
    }

    private void addMessage(int orderId, int orderHistoryId, int typeError, String message, int type, ContentProviderClient contentProvider) throws Exception {
        messageManager.createMessage(orderId, orderHistoryId, typeError, message, type);
        Log.i("LOG_TAG", "Message inserted");
    }
    // endregion

    // region Notifications
    private void displayNotification(String message) {
        Intent intent = new Intent(getContext(), MainActivity.class);
        intent.putExtra("menu_to_open", 3);
        displayNotification(message, intent);
    }

    /**
     * The id "mineRen" must match the channel id passed to both builders. Creating a channel
     * that already exists does not change the importance the user has set.
     */
    private void createNotificationChannel() {
        CharSequence name = getContext().getString(R.string.channel_name);
        String description = getContext().getString(R.string.channel_description);
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel channel = new NotificationChannel("mineRen", name, importance);
        channel.setDescription(description);
        // Register the channel with the system
        NotificationManager notificationManager = getContext().getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Shows a sync message. All such messages share notification id 2, so each replaces the
     * previous one.
     */
    private void displayNotification(String message, Intent intent) {
        createNotificationChannel();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext(), "mineRen")
                .setSmallIcon(R.drawable.ic_launcher_silhouette)
                .setContentTitle(getContext().getResources().getString(R.string.app_name))
                .setContentText(message)
                .setAutoCancel(true);

        if (intent != null) {
            // Intents to the same activity match regardless of extras. With request code 0 and
            // FLAG_UPDATE_CURRENT, a newer notification replaces the extras of an earlier one
            // still on screen.
            builder.setContentIntent(PendingIntent.getActivity(getContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }

        String uri = prefs.getString("notif_audio", "");
        if (!TextUtils.isEmpty(uri)) {
            // A sound chosen in preferences wins over the default notification sound. Where a
            // notification channel is in use, Android takes sound and vibration from the channel
            // instead of these builder settings.
            builder.setSound(Uri.parse(uri));
        } else {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }
        boolean vibrate = prefs.getBoolean("notif_vibrate", true);
        if (vibrate) {
            builder.setVibrate(new long[]{500});
        }

        NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(2, builder.build());
    }

    /**
     * Announces new orders under notification id 1, kept apart from the message notification id 2,
     * so neither replaces the other.
     */
    private void displayNotification(int newOrders, Order order) {
        createNotificationChannel();
        Intent intent;
        String message;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        // Exactly one new order opens that order directly. Any other count shows the count and
        // opens the main screen.
        if (newOrders == 1) {
            intent = new Intent(getContext(), OrderActivity.class);
            intent.putExtra("ORDER", order);
            // The order screen opens as a fresh task, clearing any task the app already had.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            message = getContext().getResources().getString(R.string.notif_new_specific_order, order.getCode());
        } else {
            intent = new Intent(getContext(), MainActivity.class);
            message = getContext().getResources().getString(R.string.notif_new_orders, newOrders);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext(), "mineRen")
                .setSmallIcon(R.drawable.ic_launcher_silhouette)
                .setContentTitle(getContext().getResources().getString(R.string.app_name))
                .setContentText(message)
                .setAutoCancel(true);

        builder.setContentIntent(PendingIntent.getActivity(getContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

        String uri = prefs.getString("notif_audio", "");
        if (!TextUtils.isEmpty(uri)) {
            builder.setSound(Uri.parse(uri));
        } else {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }
        boolean vibrate = prefs.getBoolean("notif_vibrate", true);
        if (vibrate) {
            builder.setVibrate(new long[]{500});
        }

        NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(1, builder.build());
    }
    // endregion

    private void reportException(int errorCode, String message, Exception exception, AuthCredentials credentials, ContentProviderClient contentProvider) {
        // Reports a sync error three ways: a bug report, a stored message, and a notification
        // unless the error is generic. Failures inside are logged and swallowed, so reporting
        // never stops the sync.
        try {
            HashMap<String, String> bugData = new HashMap<>();
            bugData.put("account_name", credentials.getUsername());

            class ReportTask implements Runnable {
                private Exception exception;
                private String message;
                private HashMap<String, String> bugData;
                private Context context;

                public ReportTask(String message, Exception exception, HashMap<String, String> bugData, Context ctx) {
                    this.exception = exception;
                    this.message = message;
                    this.bugData = bugData;
                    this.context = ctx;
                }

                @Override
                public void run() {
                    BugReporter.sendReport(this.exception, this.message, this.bugData);
                }
            }

            // The bug report is posted to the main looper instead of running on the sync thread.
            new Handler(context.getMainLooper()).post(new ReportTask(message, exception, bugData, context));

            // Save message on DB
            addMessage(errorCode, message, 3, contentProvider);

            // Display notification
            if (WebserviceContract.Errors.SYNC_GENERIC.getCode() != errorCode) {
                displayNotification(message);
            }
        } catch (Exception rex) {
            Log.e("SyncAdapter", "Error report Exception.", rex);
        }
    }
}
