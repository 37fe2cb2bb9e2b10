package ar.com.mineren.mobile.db.tables;

/**
 * Order cost columns; _ID and last-update columns come from AuditBaseColumns and the sync date
 * from SyncColumns.
 */
public interface OrderCostColumns extends AuditBaseColumns, SyncColumns {
    String ORDER_ID = "order_id";
    String SERVICE_COST = "service_cost";
    String DISTANCE_UNIT_COST = "distance_unit_cost";
    String DISTANCE_AMOUNT = "distance_amount";
    String EXTRA_COST = "extra_cost";
    String EXTRA_DETAIL = "extra_detail";
}
