/*
 * Column names for asset_counter; _ID and the two last-update columns come from AuditBaseColumns,
 * and the sync date used by AssetCounterTable comes from SyncColumns.
 */
package ar.com.mineren.mobile.db.tables;

public interface AssetCounterColumns extends AuditBaseColumns, SyncColumns {
    String ASSET_ID = "asset_id";
    String COUNTER_CLASS_ID = "counter_class_id";
    String DATE = "date";
    String VALUE = "value";
    String SCALE_ID = "scale_id";
    String ORDER_ID = "order_id";
    String ORDER_TEMP_ID = "order_temp_id";
    String SERIAL_NUMBER = "serial_number";
    String TAKE_TYPE_ID = "take_type_id";
}
