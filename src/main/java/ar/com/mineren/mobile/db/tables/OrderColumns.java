/*
 * Column names for orders; _ID and the two last-update columns come from AuditBaseColumns, while
 * the sync date is declared here.
 */
package ar.com.mineren.mobile.db.tables;

public interface OrderColumns extends AuditBaseColumns{
    String CLIENT_NUMBER = "client_number";
    String CLIENT_ID = "client_id";
    String CHECK_NUMBER = "check_number";
    String BRANCH_ID = "branch_id";
    String SECTOR_ID = "sector_id";
    String ASSET_ID = "asset_id";
    String TYPE_ID = "type_id";
    String STATUS_ID = "status_id";
    /**
     * Its value equals CAUSE_ID's, so both constants name the same cause_id column.
     */
    String ORIGIN_ID = "cause_id";
    String REQUESTER = "requester";
    String EMAIL = "email";
    String DATE_ENTRY = "date_entry";
    String DATE_DUE = "date_due";
    String DATE_CLOSE = "date_close";
    String TECHNICIAN_ID = "technician_id";
    String DATE_FUNCTION = "date_function";
    String VISIT_TO = "visit_to";
    String LAST_SYNC_DATE = "last_sync_date";
    String BACKUP_SERIAL_NUMBER = "backup_serial_number";
    String BACKUP_ASSET_ID = "backup_asset_id";
    /**
     * Not the same column as DATE_DUE: the strings are due_date and date_due.
     */
    String DUE_DATE = "due_date";
    String MAINTENANCE_ID = "maintenance_id";
    String CAUSE_ID = "cause_id";
    String READ = "read";

}
