/*
 * Supplies TableBase with the city name and a two-column list of the inherited _ID and NAME.
 */
package ar.com.mineren.mobile.db.tables;

public class CityTable extends TableBase implements CityColumns {
    public static final String TABLE_NAME = "city";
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
