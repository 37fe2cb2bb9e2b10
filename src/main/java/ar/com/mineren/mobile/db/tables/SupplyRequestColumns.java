/*
 * Column-name constants for supply requests that also inherit AuditBaseColumns and SyncColumns;
 * SupplyRequestTable implements this interface so it can use the names unqualified.
 */
package ar.com.mineren.mobile.db.tables;

public interface SupplyRequestColumns extends AuditBaseColumns, SyncColumns {

    String SERIAL_NUMBER = "serial_number";
    String DECODED_NUMBER = "decoded_number";
    String CAUSE_ID = "cause_id";
    String COMMENTS = "comments";
    String CLIENT_ID = "client_id";
    String BRANCH_ID = "branch_id";
    String ARTICLE_GENERIC_ID = "article_generic_id";
    String REQUEST_DATE = "request_date";
    String QUANTITY = "quantity";
}
