/*
 * Order cause columns: BaseColumns' _ID plus a description.
 */
package ar.com.mineren.mobile.db.tables;

import android.provider.BaseColumns;

public interface OrderCauseColumns extends BaseColumns{
    String DESCRIPTION = "description";
}
