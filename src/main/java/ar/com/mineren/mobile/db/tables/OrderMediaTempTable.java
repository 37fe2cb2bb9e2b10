/*
 * Supplies TableBase with the order_media_temp name and its six columns, all declared in
 * OrderMediaTempColumns, which extends nothing.
 */
package ar.com.mineren.mobile.db.tables;

public class OrderMediaTempTable extends TableBase implements OrderMediaTempColumns {
    public static final String TABLE_NAME = "order_media_temp";
    public static final String[] COLS = new String[]{
            _ID,
            ORDER_TEMP_ID,
            FILE_PATH,
            CAPTURE_DATE,
            TYPE,
            NORMALIZED_NAME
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
