/*
 * Loads messages together with the work order and order status they refer to, newest first, and
 * maps each joined row to a Message. The select built by getFullSelectSQL is the shape
 * mapCursorToObject expects, so the two must change together when columns are added. Order status
 * mapping is delegated to OrderStatusDAO.
 */
package ar.com.mineren.mobile.db;

import android.database.Cursor;
import android.util.Log;

import ar.com.mineren.mobile.db.tables.MessageTable;
import ar.com.mineren.mobile.db.tables.OrderStatusTable;
import ar.com.mineren.mobile.db.tables.OrderTable;
import ar.com.mineren.mobile.model.Message;

import java.text.ParseException;
import java.util.ArrayList;

public class MessageDAO extends DAOBase<MessageTable>{

    private static final String LOG_TAG = "MessageLogDAO";

    private OrderTable orderTable;
    private OrderStatusTable orderStatusTable;

    public MessageDAO(DBAdapter dbAdapter){
        super(dbAdapter);
        mainTable = new MessageTable();
        orderTable = new OrderTable();
        orderStatusTable = new OrderStatusTable();
    }

    public ArrayList<Message> findAll() {
        ArrayList<Message> result = new ArrayList<Message>();
        // Newest messages come first, ordered on the stored date column.
        String sql = getFullSelectSQL()+ " ORDER BY "+ mainTable.full("date") + " DESC";
        Cursor cursor = getDB().rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            do {
                result.add(mapCursorToObject(cursor));
            } while (cursor.moveToNext());
        } // if
        cursor.close();
        return result;
    }

    /**
     * Left joins keep messages that have no matching order or status; the joined columns then come
     * back null, which mapCursorToObject checks before mapping the status.
     */
    public String getFullSelectSQL(){
        return "SELECT " + mainTable.getSelectCols() + ", " + orderTable.getSelectCols() + ", "+orderStatusTable.getSelectCols()
                + " FROM message"
                + " LEFT JOIN work_order ON " + orderTable.fullC("_id") + "=" + mainTable.fullC("order_id")
                + " LEFT JOIN order_status ON " + orderStatusTable.fullC("_id") + "=" + mainTable.fullC("order_status_id");
    }


    /**
     * Static so other code can map a row from any cursor that has the columns of getFullSelectSQL.
     */
    public static Message mapCursorToObject(Cursor cursor) {

        MessageTable messageTable = new MessageTable();
        OrderStatusTable orderStatusTable = new OrderStatusTable();
        Message result = new Message();
        result.setId(cursor.getInt(cursor.getColumnIndex(messageTable.fullC("_id"))));
        result.setOrderId(cursor.getInt(cursor.getColumnIndex(messageTable.fullC("order_id"))));
        result.setCode(cursor.getInt(cursor.getColumnIndex(messageTable.fullC("code"))));
        result.setContent(cursor.getString(cursor.getColumnIndex(messageTable.fullC("content"))));
        result.setPriority(cursor.getInt(cursor.getColumnIndex(messageTable.fullC("priority"))));

        String parsingdateString = cursor.getString(cursor.getColumnIndex(messageTable.fullC("date")));
        // A date that fails both parse layouts is logged and stored as null, so one bad date does
        // not drop the whole message.
        try{
            result.setDate(DataUtils.parseDateFromSQLFormat(
                    parsingdateString));

        }catch (ParseException ex){
            Log.d(LOG_TAG,"Parse Date error. \n"+ ex.getMessage());
            result.setDate(null);
        }

        // Only the value 1 marks a message as read; 0 or any other number reads as unread.
        result.setRead(cursor.getInt(cursor.getColumnIndex(messageTable.fullC("read")))==1);

        // The status _id is null when the left join found no order_status row, so the status stays
        // unset instead of being built from empty columns.
        if (!cursor.isNull(cursor.getColumnIndex(orderStatusTable.fullC("_id")))) {
            result.setOrderStatus(OrderStatusDAO.mapCursorToObject(cursor));
        }

        return result;
    }

}
