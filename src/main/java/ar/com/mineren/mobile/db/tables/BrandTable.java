/*
 * Supplies TableBase with the brand name and a two-column list of the inherited _ID and NAME.
 */
package ar.com.mineren.mobile.db.tables;

public class BrandTable extends TableBase implements BrandColumns {
    public static final String TABLE_NAME = "brand";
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
