/*
 * Column names for sectors, including branch_id; _ID comes from Android's BaseColumns.
 */
package ar.com.mineren.mobile.db.tables;

import android.provider.BaseColumns;

public interface SectorColumns extends BaseColumns {
    String DESCRIPTION = "description";
    String BRANCH_ID = "branch_id";
}
