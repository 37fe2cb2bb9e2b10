/*
 * Supplies TableBase with the branch name and its eleven columns, in the same order the interface
 * declares them.
 */
package ar.com.mineren.mobile.db.tables;

public class BranchTable extends TableBase implements BranchColumns {
    public static final String TABLE_NAME = "branch";
    /**
     * Every entry is declared in BranchColumns, which extends no other interface.
     */
    public static final String[] COLS = new String[]{
            _ID,
            NAME,
            CLIENT_ID,
            ADDRESS,
            CITY_ID,
            PHONE_NUMBER,
            GEO_LATITUDE,
            GEO_LONGITUDE,
            PROVIDER_ID,
            COUNTERS_REC_QUANTITY,
            SERVICE_COST_ID};

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected String[] getCols() {
        return COLS;
    }
}
