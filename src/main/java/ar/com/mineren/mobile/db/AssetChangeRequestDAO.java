/*
 * Reads and writes per-asset change requests in asset_change_request, each joined by LEFT JOIN to
 * the sector it names as the old sector. findAll and findByAsset build the same join and pass each
 * row to the static mapCursorToObject, which uses the sector key to decide whether an old sector
 * exists. saveOrUpdate tries an insert first and falls back to an update keyed on asset_id when
 * the insert hits a constraint.
 */
package ar.com.mineren.mobile.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;

import ar.com.mineren.mobile.db.tables.AssetChangeRequestTable;
import ar.com.mineren.mobile.db.tables.AssetTable;
import ar.com.mineren.mobile.db.tables.SectorTable;
import ar.com.mineren.mobile.model.Asset;
import ar.com.mineren.mobile.model.AssetChangeRequest;

import java.util.ArrayList;
import java.util.List;

public class AssetChangeRequestDAO extends DAOBase<AssetChangeRequestTable> {

    /**
     * Constructor
     *
     * @param adapter
     */
    public AssetChangeRequestDAO(final DBAdapter adapter) {
        super(adapter);
        // mainTable must be set here, because every query below builds its column list and
        // qualified names from it.
        mainTable = new AssetChangeRequestTable();
    }

    public List<AssetChangeRequest> findAll() {
        // The LEFT JOIN keeps requests whose old_sector_id matches no sector; their sector columns
        // come back NULL, and the mapper turns that into a null old sector.
        String query = "SELECT " + mainTable.getSelectCols() + ", " + new SectorTable().getSelectCols()
            + " FROM asset_change_request"
            + " LEFT JOIN sector ON " + mainTable.fullC("old_sector_id") + " = " + new SectorTable().fullC("_id");

        Cursor cursor            = getDB().rawQuery(query, null);
        List<AssetChangeRequest> objectList = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                objectList.add(mapCursorToObject(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();

        return objectList;
    }

    public AssetChangeRequest findByAsset(final Asset asset) {
        String query = "SELECT " + mainTable.getSelectCols() + ", " + new SectorTable().getSelectCols()
            + " FROM asset_change_request"
            + " LEFT JOIN sector ON " + mainTable.fullC("old_sector_id") + " = " + new SectorTable().fullC("_id")
            + " WHERE " + mainTable.fullC("asset_id") + " = " + asset.getId()
            + " LIMIT 1";
        Cursor cursor = getDB().rawQuery(query, null);

        // Stays null when the asset has no request, so callers get null rather than an empty
        // object; LIMIT 1 means only the first matching row is mapped.
        AssetChangeRequest request = null;

        if (cursor.moveToFirst()) {
            request = mapCursorToObject(cursor);
        }

        cursor.close();

        return request;
    }

    public void saveOrUpdate(final AssetChangeRequest request) {
        ContentValues values = new ContentValues();
        values.put("asset_id", request.getAssetId());

        // The sector change fields are written only as a pair; if either is missing, neither
        // column is put, so an update keeps the stored old sector and description.
        if (request.getOldSector() != null && request.getNewSectorDescription() != null) {
            values.put("old_sector_id", request.getOldSector().getId());
            values.put("description", request.getNewSectorDescription());
        }

        if (request.hasConnectionType()) {
            values.put("connection_type_id", request.getConnectionTypeId());
        }

        try {
            // Insert first; a constraint violation, such as a second row for the same asset_id,
            // falls into the update, which rewrites only the columns put in values.
            getDB().insertOrThrow("asset_change_request", null, values);
        } catch (SQLiteConstraintException e) {
            // Can only have one change request per asset, update if already exists
            getDB().update("asset_change_request", values, "asset_id = ?", new String[]{String.valueOf(request.getAssetId())});
        }
    }

    public static AssetChangeRequest mapCursorToObject(Cursor cursor) {
        AssetChangeRequest request      = new AssetChangeRequest();
        AssetChangeRequestTable t       = new AssetChangeRequestTable();
        SectorTable sectorTable = new SectorTable();
        AssetTable assetTable   = new AssetTable();

        request.setAssetId(cursor.getInt(cursor.getColumnIndex(t.fullC("asset_id"))));
        request.setNewSectorDescription(cursor.getString(cursor.getColumnIndex(t.fullC("description"))));
        request.setConnectionTypeId(cursor.getInt(cursor.getColumnIndex(t.fullC("connection_type_id"))));

        // A NULL sector _id means the LEFT JOIN found no sector, so the old sector is set to null
        // instead of being mapped from empty columns.
        if (!cursor.isNull(cursor.getColumnIndex(sectorTable.fullC("_id")))) {
            request.setOldSector(SectorDAO.mapCursorToObject(cursor));
        } else {
            request.setOldSector(null);
        }

        if (!cursor.isNull(cursor.getColumnIndex(assetTable.fullC("_id")))) {
            request.setAsset(AssetDAO.mapCursorToObject(cursor));
        }

        return request;
    }

}
