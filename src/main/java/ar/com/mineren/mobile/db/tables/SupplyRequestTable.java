/*
 * Maps the supply_request table onto TableBase; getSelectCols turns each listed column into
 * supply_request.<col> AS supply_request_<col>.
 */
package ar.com.mineren.mobile.db.tables;

public class SupplyRequestTable
    extends TableBase
    implements SupplyRequestColumns {

    public static final String TABLE_NAME = "supply_request";

    /**
     * Only the names in this array are selected, so a constant declared in SupplyRequestColumns
     * but absent here is not read through getSelectCols.
     */
    static public final String[] COLS = new String[] {

        "_id",
        SERIAL_NUMBER,
        DECODED_NUMBER,
        CAUSE_ID,
        COMMENTS,

        CLIENT_ID,
        BRANCH_ID,
        ARTICLE_GENERIC_ID,

        REQUEST_DATE,

        "last_update_date",
        "last_update_user_id",
        LAST_SYNC_DATE
    };

    @Override protected String getTableName() {
        return TABLE_NAME;
    }

    @Override protected String[] getCols() {
        return COLS;
    }
}
