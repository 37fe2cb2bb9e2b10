package ar.com.mineren.mobile.services;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.os.RemoteException;

import ar.com.mineren.mobile.db.DataProvider;
import ar.com.mineren.mobile.db.DataUtils;

import java.util.Date;

/**
 * Stores the messages shown to the user in the messages screen.
 */
public class MessageManager {

    private ContentProviderClient provider;

    public MessageManager(ContentProviderClient provider) {
        this.provider = provider;
    }

    /**
     * Stores a message not related to an order.
     */
    public void createMessage(int code, String content, int priority) throws RemoteException {
        createMessage(0, 0, code, content, priority);
    }

    /**
     * Stores a message of an order, dated now and unread.
     */
    public void createMessage(int orderId, int orderStatusId, int code, String content, int priority) throws RemoteException {
        ContentValues values = new ContentValues();
        values.put("order_id", orderId);
        values.put("order_status_id", orderStatusId);
        values.put("code", code);
        values.put("content", content);
        values.put("date", DataUtils.convertDateToSQLFormat(new Date()));
        values.put("priority", priority);
        values.put("read", 0);
        provider.insert(DataProvider.Message.CONTENT_URI, values);
    }
}
