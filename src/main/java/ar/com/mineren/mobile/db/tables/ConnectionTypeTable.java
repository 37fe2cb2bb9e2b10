/*
 * Supplies TableBase with the connection_type name and a two-column list of the inherited _ID and
 * DESCRIPTION.
 */
package ar.com.mineren.mobile.db.tables;

public class ConnectionTypeTable extends TableBase implements ConnectionTypeColumns {
    public static final String TABLE_NAME = "connection_type";
    public static final String[] COLS = new String[]{
        _ID,
        DESCRIPTION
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
