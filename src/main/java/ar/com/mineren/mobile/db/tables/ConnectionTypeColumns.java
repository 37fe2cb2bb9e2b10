/*
 * Connection type columns: BaseColumns' _ID plus a description.
 */
package ar.com.mineren.mobile.db.tables;

import android.provider.BaseColumns;

public interface ConnectionTypeColumns extends BaseColumns {
    String DESCRIPTION = "description";
}
