/*
 * Describes the order_status table for query building: its name and five column names, which
 * TableBase expands into table-qualified, aliased select lists.
 */
package ar.com.mineren.mobile.db.tables;

public class OrderStatusTable extends TableBase implements OrderStatusColumns {

    public static final String TABLE_NAME = "order_status";

    static public final String[] COLS = new String[] {
            "_id",
            "description",
            "short_description",
            "asset_operational",
            "status"
    };

    @Override protected String getTableName() {
        return TABLE_NAME;
    }

    @Override protected String[] getCols() {
        return COLS;
    }

}
