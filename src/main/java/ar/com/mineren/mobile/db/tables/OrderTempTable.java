/*
 * Describes the work_order_temp table for query building: its name plus a column list built from
 * OrderTempColumns constants, which TableBase expands into table-qualified, prefixed select
 * expressions.
 */
package ar.com.mineren.mobile.db.tables;

public class OrderTempTable extends TableBase implements OrderTempColumns {

    public static final String TABLE_NAME = "work_order_temp";

    /**
     * Adding a constant to OrderTempColumns does not select it; it must also be listed here.
     */
    static public final String[] COLS = new String[] {
        _ID,
        CLIENT_ID,
        BRANCH_ID,
        ASSET_ID,
        DATE_ENTRY,
        DUE_DATE,
        STATUS_ID,
        TYPE_ID,
        REQUESTER,
        VISIT_TO,
        BACKUP_ASSET_ID,
        BACKUP_SERIAL_NUMBER,
        LAST_UPDATE_DATE,
        CHECK_NUMBER,
        EMAIL,

        NOTES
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
