/*
 * Order history columns; _ID and last-update columns come from AuditBaseColumns, and the sync date
 * and DELETED used by OrderHistoryTable come from the other two parents.
 */
package ar.com.mineren.mobile.db.tables;

public interface OrderHistoryColumns extends  AuditBaseColumns, SyncColumns, SoftDeleteColumns{
    String ORDER_ID = "order_id";
    String DATE = "date";
    String STATUS_ID = "status_id";
    /**
     * The constant is ASSET_OK but the column is asset_operative.
     */
    String ASSET_OK = "asset_operative";
    String FAILURE_CAUSE_ID = "failure_cause_id";
    String NOTES = "notes";
    String TASKS = "tasks";
    String BACKUP_ASSET_ID = "backup_asset_id";
    String BACKUP_SERIAL_NUMBER = "backup_serial_number";
    String APPROVAL_NAME = "appr_name";
    String APPROVAL_LASTNAME = "appr_lastname";
    String APPROVAL_IDENT = "appr_ident";
    String APPROVAL_SIGN_FILENAME = "appr_filename";
    String APPROVAL_DATE = "appr_date";
    String CHANGE_SPARE_COUNTER = "change_spare_counter";
}
