/*
 * Column names for sync tasks: date, type, two entity ids and a JSON column, plus BaseColumns'
 * _ID.
 */
package ar.com.mineren.mobile.db.tables;

import android.provider.BaseColumns;

public interface SyncTaskColumns extends BaseColumns {
    String DATE = "date";

    String TYPE = "type";
    String ENTITY_ID = "entity_id";
    String ENTITY_ID_2 = "entity_id_2";
    String JSON = "json";
}
