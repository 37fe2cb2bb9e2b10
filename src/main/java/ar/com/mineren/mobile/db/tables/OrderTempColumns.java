/*
 * Column-name constants that OrderTempTable implements, so it can use the names unqualified;
 * because the strings go straight into SQL, they must match the work_order_temp table's real
 * column names.
 */
package ar.com.mineren.mobile.db.tables;

public interface OrderTempColumns {
    String _ID = "_id";

    String CLIENT_ID = "client_id";
    String BRANCH_ID = "branch_id";
    String SECTOR_ID = "sector_id";
    String ASSET_ID = "asset_id";

    String DATE_ENTRY = "date_entry";
    String DUE_DATE = "due_date";
    String STATUS_ID = "status_id";
    String TYPE_ID = "type_id";
    String REQUESTER = "requester";

    String VISIT_TO = "visit_to";
    String BACKUP_ASSET_ID = "backup_asset_id";
    String BACKUP_SERIAL_NUMBER = "backup_serial_number";
    String LAST_UPDATE_DATE = "last_update_date";
    String CHECK_NUMBER = "check_number";

    String EMAIL = "email";

    String NOTES = "notes";
}
