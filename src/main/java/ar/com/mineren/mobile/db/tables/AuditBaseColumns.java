/*
 * Adds last-update date and user column names on top of BaseColumns' _ID.
 */
package ar.com.mineren.mobile.db.tables;

import android.provider.BaseColumns;

public interface AuditBaseColumns extends BaseColumns{
    String LAST_UPDATE_DATE = "last_update_date";
    String LAST_UPDATE_USER_ID = "last_update_user_id";
}
