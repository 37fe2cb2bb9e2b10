/*
 * Supplies TableBase with the order_cost name and nine columns.
 */
package ar.com.mineren.mobile.db.tables;

public class OrderCostTable extends TableBase implements OrderCostColumns {

    public static final String TABLE_NAME = "order_cost";
    /**
     * _ID is inherited but left out, so ORDER_ID is the list's only id column; sync and audit
     * columns follow the cost fields.
     */
    public static final String[] COLS = new String[]{
            ORDER_ID,
            SERVICE_COST,
            DISTANCE_UNIT_COST,
            DISTANCE_AMOUNT,
            EXTRA_COST,
            EXTRA_DETAIL,
            LAST_SYNC_DATE,
            LAST_UPDATE_DATE,
            LAST_UPDATE_USER_ID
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
