/*
 * Maps the order_type table onto TableBase, so joins can select its _id and description columns as
 * order_type__id and order_type_description.
 */
package ar.com.mineren.mobile.db.tables;

public class OrderTypeTable
    extends TableBase
    implements OrderTypeColumns {

    public static final String TABLE_NAME = "order_type";

    static public final String[] COLS = new String[] {
        _ID,
        DESCRIPTION
    };

    @Override protected String getTableName() {
        return TABLE_NAME;
    }

    @Override protected String[] getCols() {
        return COLS;
    }
}
