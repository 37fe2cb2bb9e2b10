/*
 * Maps the sector table onto TableBase; getSelectCols returns its three columns as sector__id,
 * sector_description and sector_branch_id.
 */
package ar.com.mineren.mobile.db.tables;

public class SectorTable
    extends TableBase
    implements SectorColumns {

    public static final String TABLE_NAME = "sector";

    static public final String[] COLS = new String[] {
        _ID,
        DESCRIPTION,
        BRANCH_ID
    };

    @Override protected String getTableName() {
        return TABLE_NAME;
    }

    @Override protected String[] getCols() {
        return COLS;
    }
}
