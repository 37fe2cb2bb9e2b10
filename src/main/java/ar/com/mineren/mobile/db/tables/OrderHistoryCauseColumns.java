/*
 * Three id column names for order_history_cause, with no _ID.
 */
package ar.com.mineren.mobile.db.tables;

public interface OrderHistoryCauseColumns {
    String ORDER_ID = "order_id";
    String ORDER_HISTORY_ID = "order_history_id";
    String ORDER_CAUSE_ID = "order_cause_id";
}
