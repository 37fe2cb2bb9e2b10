/*
 * Supplies TableBase with the counter_class name and its _ID and NAME columns, both declared in
 * CounterClassColumns.
 */
package ar.com.mineren.mobile.db.tables;

public class CounterClassTable extends TableBase implements CounterClassColumns {
    public static final String TABLE_NAME = "counter_class";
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
