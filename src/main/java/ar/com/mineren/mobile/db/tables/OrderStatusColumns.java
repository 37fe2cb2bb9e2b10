/*
 * Order status columns: two descriptions, status and asset_operational, on top of _ID and the
 * audit columns.
 */
package ar.com.mineren.mobile.db.tables;

public interface OrderStatusColumns extends AuditBaseColumns {
    String DESCRIPTION = "description";
    String SHORT_DESCRIPTION = "short_description";
    String STATUS = "status";
    String ASSET_OPERATIONAL = "asset_operational";
}
