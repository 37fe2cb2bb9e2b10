/*
 * Column names for the asset table, with _ID inherited from BaseColumns; AssetTable uses them both
 * for COLS and for its CREATE TABLE statement.
 */
package ar.com.mineren.mobile.db.tables;

import android.provider.BaseColumns;

public interface AssetColumns extends BaseColumns {
    String SERIAL_NUMBER = "serial_number";
    String ARTICLE_ID = "article_id";
    String CLIENT_ID = "client_id";
    String BRANCH_ID = "branch_id";
    String SECTOR_ID = "sector_id";
    String CONNECTION_TYPE_ID = "connection_type_id";
    String REQUIRE_COUNTERS_STATUS = "require_counters_status";
}
