package ar.com.mineren.mobile.sync;

import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.RemoteException;
import android.util.Log;
import ar.com.mineren.mobile.db.AssetCounterDAO;
import ar.com.mineren.mobile.db.AssetDAO;
import ar.com.mineren.mobile.db.DataProvider;
import ar.com.mineren.mobile.db.DataUtils;
import ar.com.mineren.mobile.db.OrderCostDAO;
import ar.com.mineren.mobile.db.OrderDAO;
import ar.com.mineren.mobile.db.OrderHistoryDAO;
import ar.com.mineren.mobile.db.tables.OrderTable;
import ar.com.mineren.mobile.model.Order;
import ar.com.mineren.mobile.model.OrderHistory;
import ar.com.mineren.mobile.net.WebserviceContract;
import ar.com.mineren.mobile.net.WebserviceUtils;
import ar.com.mineren.mobile.security.AuthCredentials;
import ar.com.mineren.mobile.services.BugReporter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import org.json.JSONArray;
import org.json.JSONObject;

public class SyncAdapter extends AbstractThreadedSyncAdapter {

    /**
     * Sends every pending order matching conformity, with its unsynced history, cost and counters,
     * in one request, then marks what the server returns as synced.
     */
    private void uploadOrders(ContentProviderClient client, AuthCredentials credentials, String conformity) throws Exception {
        try {
            Cursor c = null;
            Cursor h = null;
            String query;

            Order o;

            ArrayList<Integer> sortedHistoryIds = new ArrayList<Integer>();

            JSONObject jsObject = new JSONObject();
            setSecurityData(jsObject, credentials);

            JSONArray orderArray = new JSONArray();
            // accumulate() on an existing JSONArray appends to it, so seeding an empty array keeps
            // "incidentes" an array even when only one order is sent.
            jsObject.accumulate("incidentes", orderArray);

            try {
                c = client.query(DataProvider.Order.CONTENT_TO_SYNC_URI, null, null, new String[]{conformity}, null);
                // Nothing pending: nothing is sent.
                if (c.getCount() == 0) {
                    // The finally block below still closes c.
                    return;
                }
                if (c.moveToFirst()) {
                    do {
                        o = OrderDAO.mapCursorToObject(c, false);

                        // Only reported; the order is still sent.
                        if (o.getLastUpdateDate() == null || DataUtils.convertDateToJSONFormat(o.getLastUpdateDate()) == null) {
                            HashMap<String, String> params = new HashMap<String, String>();
                            params.put("order_id", String.valueOf(o.getId()));
                            BugReporter.sendReport("Order LastUpdateDate is null.", params);
                        }

                        OrderTable table = new OrderTable();
                        query = table.fullC("backup_asset_id");
                        // getInt gives 0 for a null column, so 0 means no backup asset.
                        int backupAssetId = c.getInt(c.getColumnIndex(query));

                        if (backupAssetId != 0) {
                            Cursor aux = client.query(DataProvider.Asset.CONTENT_URI, null, null, new String[]{Integer.toString(c.getInt(c.getColumnIndex(query)))}, null);
                            if (aux.getCount() != 0  && aux.moveToFirst()) {
                                do {
                                    // If several rows match, the last one is kept.
                                    o.setBackupAsset(AssetDAO.mapCursorToObject(aux));
                                } while (aux.moveToNext());
                            }
                            aux.close();
                        }

                        JSONObject orderSync = WebserviceContract.Order.toJSON(o);
                        // Seeded empty for the same reason as "incidentes": with a single history
                        // entry it still serializes as an array.
                        orderSync.accumulate("instancias", new JSONArray());
                        // In org.json, put with null removes the key, dropping any "costo" or
                        // "contadores" that toJSON set; they are rebuilt below.
                        orderSync.put("costo", null);
                        orderSync.put("contadores", null);

                        //Order history data.
                        h = client.query(DataProvider.OrderHistory.CONTENT_TO_SYNC_URI, null, null,
                                new String[]{String.valueOf(o.getId())}, null);
                        if (h.moveToFirst()) {
                            do {
                                OrderHistory historyEntry = OrderHistoryDAO.mapCursorToObject(h);

                                orderSync.accumulate("instancias", WebserviceContract.OrderHistory.toJSON(historyEntry));

                                sortedHistoryIds.add(historyEntry.getId());

                                // Later entries overwrite earlier ones, so the last entry with
                                // approval, or with a failure cause, wins.
                                if (historyEntry.hasApproval()) {
                                    orderSync.put("conformeNom", historyEntry.getApprovalName());
                                    orderSync.put("conformeApe", historyEntry.getApprovalLastName());
                                    orderSync.put("conformeLeg", historyEntry.getApprovalIdent());
                                }

                                if (historyEntry.getFailureCause() != null) {
                                    orderSync.put("idCausa", historyEntry.getFailureCause().getId());
                                }
                            } while (h.moveToNext());
                        }

                        //Order cost data.
                        Cursor entries = null;
                        // Default kept when there is no cost row or the query fails, so "costo" is
                        // always an object.
                        orderSync.put("costo", new JSONObject());
                        try {
                            entries = client.query(DataProvider.OrderCost.CONTENT_URI, null, null, new String[]{String.valueOf(o.getId())}, null);
                            if (entries.moveToFirst()) {
                                orderSync.put("costo", WebserviceContract.OrderCost.toJSON(OrderCostDAO.mapCursorToObject(entries)));
                            }
                        } catch (RemoteException e) {
                            Log.e("SyncAdapter", "Error generating OrderCost data.", e);
                        } finally {
                            if (entries != null) {
                                entries.close();
                            }
                        }

                        // Asset counter.
                        entries = null;
                        // Empty array so accumulate() appends, and "contadores" stays an array
                        // with zero or one counter.
                        orderSync.put("contadores", new JSONArray());
                        try {
                            entries = client.query(DataProvider.AssetCounter.CONTENT_TO_SYNC_URI, null, null, new String[]{String.valueOf(o.getId())}, null);
                            if (entries.moveToFirst()) {
                                do {
                                    JSONObject entry = WebserviceContract.AssetCounter.toJSON(AssetCounterDAO.mapCursorToObject(entries));
                                    orderSync.accumulate("contadores", entry);
                                    Log.d("SyncAdapter", entry.toString());
                                } while (entries.moveToNext());
                            }
                        } catch (RemoteException e) {
                            Log.e("SyncAdapter", "Error generating AssetCounter data.", e);
                        } finally {
                            if (entries != null) {
                                entries.close();
                            }
                        }

                        jsObject.accumulate("incidentes", orderSync);

                    } while (c.moveToNext());
                }
            } catch (RemoteException e) {
                // The payload built so far is still sent after this error.
                Log.e("SyncAdapter", "Error generating Order sync data.", e);
            } finally {
                if (c != null)
                    c.close();
                if (h != null)
                    h.close();
            }


            Log.d("SyncAdapter", "Sending data:" + jsObject.toString());

            JSONObject response = WebserviceUtils.putJSONResponseToMethod("/WebServiceMobileProductivo/webresources/webservice/putAltaInstancia/" + String.valueOf(credentials.getUserId()), jsObject.toString(), credentials.getToken());
            // A "result" reply applies no local updates, so nothing is marked synced.
            if (response.has("result")) {
                Log.d("SyncAdapter", "Reponse result: " + response.getString("result"));
            } else {

                // idIncidente is used both as order_id in the child tables and as the order _id.
                JSONArray incidentes = response.getJSONArray("incidentes");

                for (int i = 0; i < incidentes.length(); i++) {
                    JSONObject incidente = incidentes.getJSONObject(i);
                    String whereOrder = "order_id = ?";

                    ContentValues values = new ContentValues();
                    // Each table gets its own new Date(), so stamps can differ by a few
                    // milliseconds.
                    values.put("last_sync_date", DataUtils.convertDateToSQLFormat(new Date()));
                    client.update(DataProvider.OrderCost.CONTENT_URI, values, whereOrder, new String[]{String.valueOf(incidente.getLong("idIncidente"))});

                    whereOrder = "order_id = ? AND _id IS NULL";
                    // History rows with a null _id are deleted; the remaining ones for the order
                    // are stamped below.
                    client.delete(DataProvider.OrderHistory.CONTENT_URI, whereOrder, new String[]{String.valueOf(incidente.getLong("idIncidente"))});

                    whereOrder = "order_id = ?";
                    values = new ContentValues();
                    values.put("last_sync_date", DataUtils.convertDateToSQLFormat(new Date()));
                    client.update(DataProvider.OrderHistory.CONTENT_URI, values, whereOrder, new String[]{String.valueOf(incidente.getLong("idIncidente"))});

                    whereOrder = "order_id = ?";
                    values = new ContentValues();
                    values.put("last_sync_date", DataUtils.convertDateToSQLFormat(new Date()));
                    client.update(DataProvider.AssetCounter.CONTENT_URI, values, whereOrder, new String[]{String.valueOf(incidente.getLong("idIncidente"))});

                    Cursor aux = client.query(DataProvider.OrderHistory.LAST_STATUS, null, null, new String[]{String.valueOf(incidente.getLong("idIncidente"))}, null);
                    // Stays 0 when the order has no history status.
                    int statusId = 0;
                    if (aux.moveToFirst()) {
                        statusId = aux.getInt(aux.getColumnIndex("status_id"));
                    }
                    aux.close();

                    values = new ContentValues();
                    values.put("status_id", statusId);
                    // The backup serial is cleared on every order the server returns.
                    values.put("backup_serial_number", "");
                    whereOrder = "_id = ?";
                    client.update(DataProvider.Order.CONTENT_URI, values, whereOrder, new String[]{String.valueOf(incidente.getLong("idIncidente"))});
                }

                // getJSONArray throws if "mensajes" is absent, after the local updates above have
                // already been written.
                JSONArray messages = response.getJSONArray("mensajes");
                if (messages.length() > 0) {
                    addMessages(messages, client);
                }
            }
        } catch (Throwable thrown) {
            // Every failure leaves through here, including JSON errors from a reply that lacks an
            // expected key.
            throw rethrow$(thrown);
        }

    }

}
