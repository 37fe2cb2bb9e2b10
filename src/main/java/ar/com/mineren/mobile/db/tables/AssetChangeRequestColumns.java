/*
 * Column names for asset_change_request; it has no _ID, as BaseColumns is not extended.
 */
package ar.com.mineren.mobile.db.tables;

public interface AssetChangeRequestColumns {
    String ASSET_ID = "asset_id";
    String OLD_SECTOR_ID = "old_sector_id";
    String DESCRIPTION = "description";
    String CONNECTION_TYPE_ID = "connection_type_id";
}
