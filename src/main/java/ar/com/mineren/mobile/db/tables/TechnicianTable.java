/*
 * Maps the technician table onto TableBase with the literal columns _id and name, which are
 * aliased as technician__id and technician_name.
 */
package ar.com.mineren.mobile.db.tables;

public class TechnicianTable
    extends TableBase
    implements TechnicianColumns {

    public static final String TABLE_NAME = "technician";

    static public final String[] COLS = new String[] {
        "_id",
        "name"
    };

    @Override protected String getTableName() {
        return TABLE_NAME;
    }

    @Override protected String[] getCols() {
        return COLS;
    }
}
