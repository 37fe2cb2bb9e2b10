/*
 * Reads and writes asset counters, which are readings stored per asset and counter class in
 * asset_counter and described by counter_class and asset_counter_class. The queries bind the asset
 * id as an argument, walk the cursor row by row and build model objects, either by hand or through
 * the static mapCursorToObject, which also maps audit and sync columns through DataUtils.
 * saveOrUpdate stamps each counter with one shared update time and inserts it, falling back to an
 * update by _id on a constraint violation, so a counter read here and saved back replaces its own
 * row.
 */
package ar.com.mineren.mobile.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.util.Log;
import android.util.SparseIntArray;

import ar.com.mineren.mobile.db.tables.AssetCounterClassTable;
import ar.com.mineren.mobile.db.tables.AssetCounterTable;
import ar.com.mineren.mobile.db.tables.CounterClassTable;
import ar.com.mineren.mobile.model.Asset;
import ar.com.mineren.mobile.model.AssetCounter;
import ar.com.mineren.mobile.model.AssetCounterClass;
import ar.com.mineren.mobile.model.CounterClass;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Get and save data related to asset counters
 */
public class AssetCounterDAO extends DAOBase<AssetCounterTable> {

    /**
     * Tag for the debug and error logs written when stored dates fail to parse.
     */
    private final static String LOG_TAG = "AssetCounterDAO";

    /**
     * Constructor
     * @param adapter
     */
    public AssetCounterDAO(final DBAdapter adapter) {
        super(adapter);
        mainTable = new AssetCounterTable();
    }

    /**
     *  Get asset counter class list which has the given asset id
     * @param asset assets of the counters
     * @return ArrayList
     */
    public ArrayList<AssetCounterClass> findAvailableClassesForAsset(final Asset asset) {

        ArrayList<AssetCounterClass> assetCounterClassesList = new ArrayList<>();

        AssetCounterClassTable assetCounterClassTable = new AssetCounterClassTable();
        CounterClassTable counterClassTable           = new CounterClassTable();

        // Returns the counter classes set up for the asset, each with its scale. The INNER JOIN
        // drops asset_counter_class rows whose counter_class_id matches no counter class, and the
        // list is empty when the asset has none.
        String query = "SELECT " + assetCounterClassTable.getSelectCols() + ", " + counterClassTable.getSelectCols() +
                " FROM asset_counter_class  INNER JOIN counter_class" +
                " ON " + counterClassTable.full("_id") + " = " + assetCounterClassTable.full("counter_class_id") +
                " WHERE asset_counter_class.asset_id = ?";
        String[] args = new String[]{String.valueOf(asset.getId())};

        Cursor cursor = getDB().rawQuery(query, args);

        if (cursor.moveToFirst()) {
            do {
                AssetCounterClass assetCounterClass = new AssetCounterClass();
                // Each row is built by hand rather than through a mapper, so only scale_id,
                // asset_id and the class id and name are read.
                assetCounterClass.setScaleId(cursor.getInt(cursor.getColumnIndex(assetCounterClassTable.fullC("scale_id"))));

                assetCounterClass.setAssetId(cursor.getInt(cursor.getColumnIndex(assetCounterClassTable.fullC("asset_id"))));

                CounterClass counterClass = new CounterClass();
                counterClass.setId(cursor.getInt(cursor.getColumnIndex(counterClassTable.fullC("_id"))));
                counterClass.setName(cursor.getString(cursor.getColumnIndex(counterClassTable.fullC("name"))));
                assetCounterClass.setCounterClass(counterClass);

                assetCounterClassesList.add(assetCounterClass);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return assetCounterClassesList;
    }

    /**
     *  Get the counter values of the given Asset, keyed by counter class id
     * @param asset Asset of the counters
     * @return SparseIntArray
     */
    public SparseIntArray getAssetCounters(Asset asset) {

        SparseIntArray assetCounterMap = new SparseIntArray();
        String query = "SELECT counter_class_id, value FROM asset_counter WHERE asset_id = ?";
        Cursor cursor = getDB().rawQuery(query, new String[]{String.valueOf(asset.getId())});

        if (cursor.moveToFirst()) {
            do {
                // If several rows share a counter class, each put overwrites the one before, so
                // the map keeps the value from the last such row the cursor returns, and the query
                // sets no order for them.
                assetCounterMap.put(cursor.getInt(cursor.getColumnIndex("counter_class_id")),
                        cursor.getInt(cursor.getColumnIndex("value")));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return assetCounterMap;
    }


    /**
     * Sets the date of the oldest counter take on the given Asset
     * @param asset Asset of the counters
     * @return Asset
     */
    public Asset setOldestTakeCounterDateForAsset(Asset asset) {

        String query = "SELECT date FROM asset_counter WHERE asset_id = ?" + "ORDER BY date ASC LIMIT 1";
        Cursor cursor = getDB().rawQuery(query, new String[]{String.valueOf(asset.getId())});
        // Ascending date with LIMIT 1 leaves at most one row, the earliest. If the asset has no
        // counters, the loop never runs and the asset's oldest take date is left as it was; a date
        // that fails to parse sets it to null.
        if (cursor.moveToFirst()) {
            do {
                try {
                    asset.setOldestTakeDate(DataUtils.parseDateFromSQLFormat(cursor.getString(cursor.getColumnIndex("date"))));
                } catch (ParseException e) {
                    Log.d(LOG_TAG, "Parse DateEntry error. \n" + e.getMessage());
                    asset.setOldestTakeDate(null);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return asset;
    }


    /**
     * Get the latest asset counter of each counter class for the given Asset, with its class
     * @param asset Asset Object
     * @return ArrayList
     */
    public ArrayList<AssetCounter> getAssetCountersWithClass(final Asset asset) {

        ArrayList<AssetCounter> countersArrayList = new ArrayList<>();
        AssetCounterTable t           = new AssetCounterTable();
        CounterClassTable classTable  = new CounterClassTable();

        // For each counter class, the correlated subquery picks the _id of this asset's
        // asset_counter row with the latest last_update_date, and the outer WHERE keeps only that
        // row. The result therefore has at most one counter per class, all of this asset, because
        // the asset filter sits in the subquery. Example: rows 5 and 9 of class 2, with row 9
        // updated later, yield only row 9.
        String query =
            "SELECT " + t.getSelectCols() + ", " + classTable.getSelectCols() +
                " FROM asset_counter" +
                " INNER JOIN counter_class" +
                " ON " + t.full("counter_class_id") + " = " + classTable.full("_id") +
                " WHERE " + t.full("_id") +
                " IN ( SELECT " + " asset_count_table._id FROM asset_counter as asset_count_table " +
                " WHERE " + " asset_count_table.asset_id = " + "?" + " AND " + " asset_count_table.counter_class_id = " +
                    classTable.full("_id") + " ORDER BY " + " asset_count_table.last_update_date DESC LIMIT 1 ) GROUP BY " +
                    t.full("_id") + ", " + t.full("counter_class_id") + ", " + classTable.full("name");

        String[] args = new String[]{String.valueOf(asset.getId())};

        Cursor cursor = getDB().rawQuery(query, args);
        if (cursor.moveToFirst()) {
            do {
                // Mapped with the class, since the join put the counter_class columns in each row.
                countersArrayList.add(mapCursorToObject(cursor, true));
            } while (cursor.moveToNext());
        }

        cursor.close();
        return countersArrayList;
    }

    /**
     * Upsert the asset counter list for asset
     * @param counterList List of counters
     * @param time Last update date to set on the counters
     */
    public void saveOrUpdate(final List<AssetCounter> counterList, final Date time) {

        for (AssetCounter counter : counterList) {
            // The passed counters are changed in place: each gets time as its last update date,
            // which is also written to last_update_date.
            counter.setLastUpdateDate(time);
            ContentValues values = new ContentValues();

            // An id of 0 marks a counter not yet stored; leaving _id out lets SQLite assign the
            // row id, which insertOrThrow returns and which is written back to the counter.
            if (counter.getId() != 0) {
                values.put("_id", counter.getId());
            }
            values.put("asset_id",          counter.getAssetId());
            values.put("counter_class_id",  counter.getCounterClassId());
            values.put("value",             counter.getValue());
            values.put("scale_id",          counter.getScaleId());
            values.put("date",              convertDateToSQLFormat(counter.getDate()));
            values.put("order_id",          counter.getOrderId());
            values.put("last_update_date",  convertDateToSQLFormat(time));
            values.put("last_sync_date",    convertDateToSQLFormat(counter.getLastSyncDate()));
            values.put("serial_number",     counter.getSerialNumber());
            values.put("take_type_id",      counter.getTakeTypeId());
            values.put("order_temp_id",     counter.getOrderTempId());

            try {
                // The long row id is cast to int. On a constraint error the counter keeps its
                // existing id, and that row is rewritten with all the columns above.
                counter.setId((int) getDB().insertOrThrow("asset_counter", null, values));
            } catch (SQLiteConstraintException e) {
                // We hit a constraint error (most probably the primary key), so this item exists, lets update it!
                getDB().update("asset_counter", values, "_id = ?", new String[]{String.valueOf(counter.getId())});
            }
        }
    }

    /**
     * Transform cursor item to AssetCounter object
     * @param cursor Cursor data
     * @return AssetCounter
     */
    public static AssetCounter mapCursorToObject(final Cursor cursor) {
        // Without the class, only counter_class_id is read, so the cursor need not contain
        // counter_class columns.
        return mapCursorToObject(cursor, false);
    }

    /**
     * Transform cursor item to AssetCounter object
     * @param cursor Cursor data
     * @param withClass Whether the counter class is mapped from the cursor too, otherwise only its id is set
     * @return AssetCounter
     */
    public static AssetCounter mapCursorToObject(final Cursor cursor, boolean withClass) {
        AssetCounter assetCounter = new AssetCounter();
        AssetCounterTable t       = new AssetCounterTable();

        assetCounter.setId(cursor.getInt(cursor.getColumnIndex(t.fullC("_id"))));
        assetCounter.setValue(cursor.getInt(cursor.getColumnIndex(t.fullC("value"))));
        assetCounter.setTakeTypeId(cursor.getInt(cursor.getColumnIndex(t.fullC("take_type_id"))));

        // A date that fails to parse becomes null with a debug log, so the rest of the row is
        // still mapped.
        String date = cursor.getString(cursor.getColumnIndex(t.fullC("date")));
        try {
            assetCounter.setDate(DataUtils.parseDateFromSQLFormat(date));
        } catch (ParseException e) {
            Log.d(LOG_TAG, "Parse DateEntry error. \n" + e.getMessage());
            assetCounter.setDate(null);
        }

        // The audit and sync fields share one try: a parse failure in the audit mapping skips the
        // sync mapping, and the error is only logged.
        try {
            DataUtils.mapAuditFields(t, assetCounter, cursor);
            DataUtils.mapSyncFields(t, assetCounter, cursor);
        } catch (ParseException e) {
            Log.e(LOG_TAG, "Could not parse audit/sync fields", e);
        }

        assetCounter.setOrderId(cursor.getInt(cursor.getColumnIndex(t.fullC("order_id"))));
        assetCounter.setAssetId(cursor.getInt(cursor.getColumnIndex(t.fullC("asset_id"))));
        assetCounter.setScaleId(cursor.getInt(cursor.getColumnIndex(t.fullC("scale_id"))));
        assetCounter.setOrderTempId(cursor.getInt(cursor.getColumnIndex(t.fullC("order_temp_id"))));

        if (withClass) {
            assetCounter.setCounterClass(CounterClassDAO.mapCursorToObject(cursor));
        } else {
            assetCounter.setCounterClassId(cursor.getInt(cursor.getColumnIndex(t.fullC("counter_class_id"))));
        }

        assetCounter.setSerialNumber(cursor.getString(cursor.getColumnIndex(t.fullC("serial_number"))));

        return assetCounter;
    }

}
