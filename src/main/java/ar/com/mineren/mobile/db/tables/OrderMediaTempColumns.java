/*
 * Columns for order_media_temp, which holds ORDER_TEMP_ID rather than ORDER_ID; _ID is declared
 * here.
 */
package ar.com.mineren.mobile.db.tables;

public interface OrderMediaTempColumns{
    String _ID = "_id";
    String ORDER_TEMP_ID = "order_temp_id";
    String FILE_PATH = "file_path";
    String CAPTURE_DATE = "capture_date";
    String TYPE = "type";
    String NORMALIZED_NAME = "normalized_name";

}
