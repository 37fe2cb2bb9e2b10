/*
 * Supplies TableBase with the order_history name and its twenty columns.
 */
package ar.com.mineren.mobile.db.tables;

public class OrderHistoryTable extends TableBase implements OrderHistoryColumns {
    public static final String TABLE_NAME = "order_history";
    /**
     * The inherited audit, sync and DELETED columns sit between APPROVAL_DATE and
     * CHANGE_SPARE_COUNTER, with the user before the date, so code reading by position must follow
     * this order rather than the interface's.
     */
    public static final String[] COLS = new String[]{
            _ID,
            ORDER_ID,
            DATE,
            STATUS_ID,
            ASSET_OK,
            FAILURE_CAUSE_ID,
            NOTES,
            TASKS,
            BACKUP_ASSET_ID,
            BACKUP_SERIAL_NUMBER,
            APPROVAL_NAME,
            APPROVAL_LASTNAME,
            APPROVAL_IDENT,
            APPROVAL_SIGN_FILENAME,
            APPROVAL_DATE,
            LAST_UPDATE_USER_ID,
            LAST_UPDATE_DATE,
            LAST_SYNC_DATE,
            DELETED,
            CHANGE_SPARE_COUNTER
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
