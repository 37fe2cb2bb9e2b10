/*
 * Column names for sync uploads: entity, action type, two entity ids, JSON and date, plus
 * BaseColumns' _ID.
 */
package ar.com.mineren.mobile.db.tables;

import android.provider.BaseColumns;

public interface SyncUploadColumns extends BaseColumns {
    String ENTITY = "entity";
    String ACTION_TYPE = "action_type";
    String ENTITY_ID = "entity_id";
    String ENTITY_ID_2 = "entity_id_2";
    String JSON = "json";
    String DATE = "date";
}
