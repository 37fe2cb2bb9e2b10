/*
 * Supplies TableBase with the asset_change_request name and its four columns in declaration order;
 * no _ID is listed, since the column interface defines none.
 */
package ar.com.mineren.mobile.db.tables;

public class AssetChangeRequestTable extends TableBase implements AssetChangeRequestColumns {
    public static final String TABLE_NAME = "asset_change_request";
    public static final String[] COLS = new String[]{
            ASSET_ID,
            OLD_SECTOR_ID,
            DESCRIPTION,
            CONNECTION_TYPE_ID };

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected String[] getCols() {
        return COLS;
    }
}
