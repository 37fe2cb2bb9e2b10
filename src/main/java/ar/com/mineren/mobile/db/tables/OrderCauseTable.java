/*
 * Supplies TableBase with the order_cause name and a two-column list of _ID and DESCRIPTION.
 */
package ar.com.mineren.mobile.db.tables;

public class OrderCauseTable extends TableBase implements OrderCauseColumns {
    public static final String TABLE_NAME = "order_cause";
    public static final String[] COLS = new String[]{
            _ID,
            DESCRIPTION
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
