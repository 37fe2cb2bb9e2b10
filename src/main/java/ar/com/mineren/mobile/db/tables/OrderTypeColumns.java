/*
 * Column names for order types; _ID comes from Android's BaseColumns.
 */
package ar.com.mineren.mobile.db.tables;

import android.provider.BaseColumns;

public interface OrderTypeColumns extends BaseColumns {
    String DESCRIPTION = "description";
}
