/*
 * Brand columns: the inherited BaseColumns _ID plus a name.
 */
package ar.com.mineren.mobile.db.tables;

import android.provider.BaseColumns;

public interface BrandColumns extends BaseColumns {
    String NAME = "name";
}
