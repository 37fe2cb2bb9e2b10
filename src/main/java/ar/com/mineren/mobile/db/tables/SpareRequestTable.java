/*
 * Maps the spare_request table onto TableBase, so each listed column is selected as
 * spare_request_<column>, for example spare_request_article_generic_id for SPARE_ID.
 */
package ar.com.mineren.mobile.db.tables;

public class SpareRequestTable
    extends TableBase
    implements SpareRequestColumns {

    public static final String TABLE_NAME = "spare_request";

    /**
     * The two audit columns are string literals, so their spelling must match the table's real
     * columns, because they go straight into SQL.
     */
    static public final String[] COLS = new String[] {
        _ID,
        ORDER_ID,
        SPARE_ID,
        SERIAL_NUMBER,
        QUANTITY,
        REQUEST_DATE,
        "last_update_date",
        "last_update_user_id",
        LAST_SYNC_DATE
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
