/*
 * Describes the work_order table for query building by giving TableBase its name and column list,
 * so callers can select every listed column under a work_order_ alias prefix.
 */
package ar.com.mineren.mobile.db.tables;

public class OrderTable extends TableBase implements OrderColumns {

    public static final String TABLE_NAME = "work_order";

    /**
     * The order of this array sets the order of expressions in the getSelectCols output; a column
     * left out here is not selected through it.
     */
    static public final String[] COLS = new String[] {
        "_id",
        "client_id",
        "branch_id",
        "asset_id",
        "date_entry",
        "due_date",
        "status_id",
        "type_id",
        "requester",
        "visit_to",
        "read",
        "backup_asset_id",
        "backup_serial_number",
        "last_update_user_id",
        "last_update_date",
        "check_number",
        "technician_id",
        "email",
        "last_sync_date"
    };

    @Override protected String getTableName() {
        return TABLE_NAME;
    }

    @Override protected String[] getCols() {
        return COLS;
    }
}
