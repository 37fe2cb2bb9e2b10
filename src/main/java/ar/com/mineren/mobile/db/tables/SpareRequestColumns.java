/*
 * Column names for spare requests that combine BaseColumns' _ID, AuditBaseColumns and SyncColumns;
 * SPARE_ID holds the string article_generic_id.
 */
package ar.com.mineren.mobile.db.tables;

import android.provider.BaseColumns;

public interface SpareRequestColumns
        extends BaseColumns, AuditBaseColumns, SyncColumns {
    String ORDER_ID = "order_id";
    String SPARE_ID = "article_generic_id";
    String SERIAL_NUMBER = "serial_number";

    String QUANTITY = "quantity";
    String REQUEST_DATE = "request_date";
}
