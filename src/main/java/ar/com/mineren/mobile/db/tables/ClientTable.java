/*
 * Supplies TableBase with the client name and only _ID and NAME, leaving the inherited last-update
 * columns out of COLS.
 */
package ar.com.mineren.mobile.db.tables;

public class ClientTable extends TableBase implements ClientColumns {
    public static final String TABLE_NAME = "client";
    public static final String[] COLS = new String[]{
        _ID,
        NAME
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
