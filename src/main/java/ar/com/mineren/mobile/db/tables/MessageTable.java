/*
 * Supplies TableBase with the message name and all eight declared columns in declaration order;
 * _ID here resolves to MessageColumns' own constant, which hides the BaseColumns one.
 */
package ar.com.mineren.mobile.db.tables;

public class MessageTable extends TableBase implements MessageColumns {
    public static final String TABLE_NAME = "message";
    public static final String[] COLS = new String[]{
        _ID,
        ORDER_ID,
        ORDER_STATUS_ID,
        CODE,
        CONTENT,
        DATE,
        PRIORITY,
        READ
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
