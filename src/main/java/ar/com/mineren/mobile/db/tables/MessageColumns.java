/*
 * Message columns; _ID repeats the "_id" value BaseColumns already supplies, so both resolve to
 * one column name.
 */
package ar.com.mineren.mobile.db.tables;

import android.provider.BaseColumns;

public interface MessageColumns extends BaseColumns{
    String _ID = "_id";
    String ORDER_ID = "order_id";
    String ORDER_STATUS_ID = "order_status_id";
    String CODE = "code";
    String CONTENT = "content";
    String DATE = "date";
    String PRIORITY = "priority";
    String READ = "read";

}
