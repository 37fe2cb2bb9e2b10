/*
 * Supplies TableBase with the failure_cause name and three columns: _ID, the description and the
 * short description.
 */
package ar.com.mineren.mobile.db.tables;

public class FailureCauseTable extends TableBase implements FailureCauseColumns {
    public static final String TABLE_NAME = "failure_cause";
    public static final String[] COLS = new String[]{
            _ID,
            DESCRIPTION,
            SHORT_DESCRIPTION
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
