/*
 * Supplies TableBase with the order_history_cause name and its three columns; no _ID is listed
 * since the interface declares none.
 */
package ar.com.mineren.mobile.db.tables;

public class OrderHistoryCauseTable extends TableBase implements OrderHistoryCauseColumns {
    public static final String TABLE_NAME = "order_history_cause";
    public static final String[] COLS = new String[]{
            ORDER_ID,
            ORDER_HISTORY_ID,
            ORDER_CAUSE_ID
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
