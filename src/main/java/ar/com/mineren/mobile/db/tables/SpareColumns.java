/*
 * Column-name constants for spares, extending AuditBaseColumns; SpareTable implements it but lists
 * only _id and code for selection.
 */
package ar.com.mineren.mobile.db.tables;

public interface SpareColumns extends AuditBaseColumns {
    String CLIENT_ID = "client_id";
    String BRANCH_ID = "branch_id";
    String SECTOR_ID = "sector_id";
    String ARTICLE_ID = "article_id";
    String CODE = "code";
    String STATUS_ID = "status_id";
    String ASSET_ID = "asset_id";
    String ORDER_ID = "order_id";
    String PURCHASE_ID = "purchase_id";
    String DATE_USE = "date_use";
    String RECEIPT_TYPE = "recept_type";
}
