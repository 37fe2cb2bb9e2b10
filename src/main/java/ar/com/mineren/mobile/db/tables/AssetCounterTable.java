/*
 * Supplies TableBase with the asset_counter name and its thirteen columns.
 */
package ar.com.mineren.mobile.db.tables;

public class AssetCounterTable extends TableBase implements AssetCounterColumns {
    public static final String TABLE_NAME = "asset_counter";
    /**
     * Inherited audit and sync columns sit in the middle and ORDER_TEMP_ID comes last, so code
     * reading values by index must follow this order, not the interface's.
     */
    public static final String[] COLS = new String[]{
            _ID,
            ASSET_ID,
            COUNTER_CLASS_ID,
            DATE,
            VALUE,
            SCALE_ID,
            ORDER_ID,
            LAST_UPDATE_DATE,
            LAST_UPDATE_USER_ID,
            LAST_SYNC_DATE,
            SERIAL_NUMBER,
            TAKE_TYPE_ID,
            ORDER_TEMP_ID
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
