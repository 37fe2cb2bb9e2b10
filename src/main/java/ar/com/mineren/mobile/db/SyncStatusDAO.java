/*
 * Loads the sync-status record, which holds the last sync time of master data, orders, counters,
 * supply requests and the counters_rec column. getSyncStatus reads at most one row and passes it
 * to mapCursorToObject. That method parses each stored time separately. The class only reads;
 * nothing here writes to the table.
 */
package ar.com.mineren.mobile.db;

import android.database.Cursor;
import android.util.Log;

import ar.com.mineren.mobile.db.tables.SyncStatusTable;
import ar.com.mineren.mobile.model.SyncStatus;

import java.text.ParseException;

public class SyncStatusDAO extends DAOBase<SyncStatusTable> {
    private final static String LOG_TAG = "SyncStatusDAO";

    public SyncStatusDAO(DBAdapter adapter) {
        super(adapter);
        mainTable = new SyncStatusTable();
    }

    public SyncStatus getSyncStatus() {
        // Because of LIMIT 1, only the first row returned is used and any other rows are ignored.
        Cursor cursor = getDB().rawQuery("SELECT " + mainTable.getSelectCols() +
                " FROM sync_status LIMIT 1", null);
        // This stays null when the table has no row, so callers must check for null.
        SyncStatus syncStatus = null;
        if (cursor.moveToFirst()) {
            syncStatus = mapCursorToObject(cursor);
        }

        cursor.close();
        return syncStatus;
    }

    protected static SyncStatus mapCursorToObject(Cursor cursor) {
        SyncStatus syncStatus = new SyncStatus();
        // A new table object supplies the column names because this method is static and cannot
        // reach mainTable.
        SyncStatusTable table = new SyncStatusTable();

        syncStatus.setId(cursor.getInt(cursor.getColumnIndex(table.fullC("_id"))));

        // All five times are read as text first and converted to dates in the blocks below.
        String _masterLastSync = cursor.getString(cursor.getColumnIndex(table.fullC("master_last_sync")));
        String _ordersLastSync = cursor.getString(cursor.getColumnIndex(table.fullC("orders_last_sync")));
        String _countersLastSync = cursor.getString(cursor.getColumnIndex(table.fullC("counters_last_sync")));
        String _supplyRequestsLastSync = cursor.getString(cursor.getColumnIndex(table.fullC("supply_requests_last_sync")));
        String _countersRecLastSync = cursor.getString(cursor.getColumnIndex(table.fullC("counters_rec_last_sync")));

        // Each time is parsed in its own try block. One unparsable value only nulls its own field,
        // and the others still load.
        try {
            syncStatus.setMasterLastSync(DataUtils.parseDateFromSQLFormat(_masterLastSync));
        } catch (ParseException e) {
            Log.d(LOG_TAG, "Parse DateEntry error. \n" + e.getMessage());
            syncStatus.setMasterLastSync(null);
        }

        try {
            syncStatus.setCountersLastSync(DataUtils.parseDateFromSQLFormat(_countersLastSync));
        } catch (ParseException e) {
            Log.d(LOG_TAG, "Parse DateEntry error. \n" + e.getMessage());
            syncStatus.setCountersLastSync(null);
        }

        try {
            syncStatus.setOrdersLastSync(DataUtils.parseDateFromSQLFormat(_ordersLastSync));
        } catch (ParseException e) {
            Log.d(LOG_TAG, "Parse DateEntry error. \n" + e.getMessage());
            syncStatus.setOrdersLastSync(null);
        }

        try {
            syncStatus.setSupplyRequestsLastSync(DataUtils.parseDateFromSQLFormat(_supplyRequestsLastSync));
        } catch (ParseException e) {
            Log.d(LOG_TAG, "Parse DateEntry error. \n" + e.getMessage());
            syncStatus.setSupplyRequestsLastSync(null);
        }

        try {
            syncStatus.setCountersRecLastSync(DataUtils.parseDateFromSQLFormat(_countersRecLastSync));
        } catch (ParseException e) {
            Log.d(LOG_TAG, "Parse DateEntry error. \n" + e.getMessage());
            syncStatus.setCountersRecLastSync(null);
        }

        return syncStatus;
    }
}
