/*
 * Maps the spare table onto TableBase with only _id and code, so getSelectCols yields "spare._id
 * AS spare__id, spare.code AS spare_code".
 */
package ar.com.mineren.mobile.db.tables;

public class SpareTable
    extends TableBase
    implements SpareColumns {

    public static final String TABLE_NAME = "spare";

    static public final String[] COLS = new String[] {
        "_id",
        CODE
    };

    @Override protected String getTableName() {
        return TABLE_NAME;
    }

    @Override protected String[] getCols() {
        return COLS;
    }
}
