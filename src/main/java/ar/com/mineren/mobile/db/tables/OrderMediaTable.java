/*
 * Supplies TableBase with the order_media name and nine columns: _ID first, then the interface's
 * columns in declaration order.
 */
package ar.com.mineren.mobile.db.tables;

public class OrderMediaTable extends TableBase implements OrderMediaColumns {
    public static final String TABLE_NAME = "order_media";
    /**
     * Shares names with order_media_temp but adds server_path, last_sync_date and upload_date.
     */
    public static final String[] COLS = new String[]{
            _ID,
            ORDER_ID,
            FILE_PATH,
            SERVER_PATH,
            CAPTURE_DATE,
            TYPE,
            LAST_SYNC_DATE,
            UPLOAD_DATE,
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
