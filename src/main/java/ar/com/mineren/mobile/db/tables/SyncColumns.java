/*
 * Shared name of the last_sync_date column, listed by the spare and supply request tables.
 */
package ar.com.mineren.mobile.db.tables;

public interface SyncColumns {
    String LAST_SYNC_DATE = "last_sync_date";
}
