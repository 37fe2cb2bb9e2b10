/*
 * Maps the sync_task table onto TableBase; the order of this array, which puts date last, decides
 * the order of the expressions getSelectCols returns.
 */
package ar.com.mineren.mobile.db.tables;

public class SyncTaskTable extends TableBase implements SyncTaskColumns {

    public static final String TABLE_NAME = "sync_task";

    static public final String[] COLS = new String[] {
            _ID,
            TYPE,
            ENTITY_ID,
            ENTITY_ID_2,
            JSON,
            DATE
    };

    @Override protected String getTableName() {
        return TABLE_NAME;
    }

    @Override protected String[] getCols() {
        return COLS;
    }
}
