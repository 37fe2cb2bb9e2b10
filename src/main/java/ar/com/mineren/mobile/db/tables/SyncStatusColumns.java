/*
 * Column names for sync status: auth_errors, plus one last-sync column each for masters, orders,
 * counters, supply requests and counters_rec, with _ID from BaseColumns.
 */
package ar.com.mineren.mobile.db.tables;

import android.provider.BaseColumns;

public interface SyncStatusColumns extends BaseColumns {
    String AUTH_ERRORS = "auth_errors";

    String MASTER_LAST_SYNC = "master_last_sync";
    String ORDERS_LAST_SYNC = "orders_last_sync";
    String COUNTERS_LAST_SYNC = "counters_last_sync";

    String SUPPLY_REQUESTS_LAST_SYNC = "supply_requests_last_sync";

    String COUNTERS_REC_LAST_SYNC = "counters_rec_last_sync";
}
