/*
 * Supplies TableBase with the asset_counter_class name and its three columns; the list carries no
 * _ID because the column interface declares none.
 */
package ar.com.mineren.mobile.db.tables;

public class AssetCounterClassTable extends TableBase implements AssetCounterClassColumns {
    public static final String TABLE_NAME = "asset_counter_class";
    public static final String[] COLS = new String[]{
            ASSET_ID ,
            COUNTER_CLASS_ID,
            SCALE_ID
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
