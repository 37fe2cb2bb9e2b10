/*
 * Describes the asset table to TableBase and also carries SQL_CREATE, which builds the table with
 * the same eight columns in COLS order.
 */
package ar.com.mineren.mobile.db.tables;

public class AssetTable extends TableBase implements AssetColumns {
    public static final String TABLE_NAME = "asset";
    public static final String[] COLS = new String[]{
            _ID,
            SERIAL_NUMBER,
            ARTICLE_ID,
            CLIENT_ID,
            BRANCH_ID,
            SECTOR_ID,
            CONNECTION_TYPE_ID,
            REQUIRE_COUNTERS_STATUS};
    /**
     * IF NOT EXISTS lets this run repeatedly; an insert that omits require_counters_status stores
     * 'N', since that column is NOT NULL with that default.
     */
    public static final String SQL_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + _ID +
            " INTEGER PRIMARY KEY AUTOINCREMENT, " + SERIAL_NUMBER + " TEXT, " + ARTICLE_ID +
            " INTEGER, " + CLIENT_ID + " INTEGER, " + BRANCH_ID + " INTEGER, " + SECTOR_ID + " INTEGER, " +
            CONNECTION_TYPE_ID + " INTEGER, " + REQUIRE_COUNTERS_STATUS + " TEXT NOT NULL DEFAULT 'N'" + " );";

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected String[] getCols() {
        return COLS;
    }
}
