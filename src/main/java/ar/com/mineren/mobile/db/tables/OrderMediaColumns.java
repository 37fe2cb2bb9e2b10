/*
 * Order media columns with file and server paths; _ID comes from BaseColumns and the sync date is
 * declared here.
 */
package ar.com.mineren.mobile.db.tables;

import android.provider.BaseColumns;

public interface OrderMediaColumns extends BaseColumns {
    String ORDER_ID = "order_id";
    String FILE_PATH = "file_path";
    String SERVER_PATH = "server_path";
    String CAPTURE_DATE = "capture_date";
    String TYPE = "type";
    String LAST_SYNC_DATE = "last_sync_date";
    String UPLOAD_DATE = "upload_date";
    String NORMALIZED_NAME = "normalized_name";
}
