/*
 * Supplies TableBase with the order_log name and six columns, ending with the sync date inherited
 * from SyncColumns.
 */
package ar.com.mineren.mobile.db.tables;

public class OrderLogTable extends TableBase implements OrderLogColumns {
    public static final String TABLE_NAME = "order_log";
    public static final String[] COLS = new String[]{
            _ID,
            ORDER_ID,
            DATE,
            USERNAME,
            DETAILS,
            LAST_SYNC_DATE
    };

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected String[] getCols() {
        return COLS;
    }
}
