/*
 * Order log columns; _ID is declared here, and the sync date comes from SyncColumns.
 */
package ar.com.mineren.mobile.db.tables;

public interface OrderLogColumns extends SyncColumns{
    String _ID = "_id";
    String ORDER_ID = "order_id";
    String DATE = "date";
    String USERNAME = "username";
    String DETAILS = "details";
}
