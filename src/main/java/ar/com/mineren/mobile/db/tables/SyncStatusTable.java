/*
 * Maps the sync_status table onto TableBase, so getSelectCols selects _id and five last-sync
 * columns, each aliased with the sync_status_ prefix, for example sync_status_orders_last_sync.
 */
package ar.com.mineren.mobile.db.tables;

public class SyncStatusTable extends TableBase implements SyncStatusColumns {

    public static final String TABLE_NAME = "sync_status";

    static public final String[] COLS = new String[] {
        _ID,

        MASTER_LAST_SYNC,
        ORDERS_LAST_SYNC,
        COUNTERS_LAST_SYNC,

        SUPPLY_REQUESTS_LAST_SYNC,
        COUNTERS_REC_LAST_SYNC
    };

    @Override protected String getTableName() {
        return TABLE_NAME;
    }

    @Override protected String[] getCols() {
        return COLS;
    }
}
