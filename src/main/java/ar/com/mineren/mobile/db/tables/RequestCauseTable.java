/*
 * Maps the request_cause table onto TableBase, so its _id and description columns are selected as
 * request_cause__id and request_cause_description.
 */
package ar.com.mineren.mobile.db.tables;

public class RequestCauseTable
    extends TableBase
    implements RequestCauseColumns {

    public static final String TABLE_NAME = "request_cause";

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
