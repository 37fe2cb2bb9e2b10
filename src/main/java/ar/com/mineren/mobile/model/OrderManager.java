/*
 * Static helpers that decide whether an order history entry may be deleted and then delete it, all
 * through the DAOs passed in. deleteOrderHistory does not run the availability check itself; that
 * check lives in isOrderHistoryAvailableForDelete. After a delete, the order's status is reset to
 * that of the latest remaining entry.
 */
package ar.com.mineren.mobile.model;

import ar.com.mineren.mobile.db.OrderDAO;
import ar.com.mineren.mobile.db.OrderHistoryDAO;
import ar.com.mineren.mobile.db.SyncUploadDAO;

import java.util.Date;

public class OrderManager {

  public static void deleteOrderHistory(OrderHistory history, Order order, OrderHistoryDAO oh_dao, OrderDAO order_dao, SyncUploadDAO sync_dao) {
    // Pending upload records keyed by "OH", the order id and the entry id are removed first,
    // whichever delete path follows.
    sync_dao.deleteEntityRecords("OH", history.getOrderId(), history.getId());

    // An entry with no sync date is hard-deleted. A synced entry is instead soft-deleted and a
    // "DE" upload record is queued for it.
    if ( history.getLastSyncDate() == null )
      oh_dao.delete(history);
    else {
      oh_dao.softDelete(history, true);
      SyncUpload syncUpload = new SyncUpload();
      syncUpload.setActionType("DE");
      syncUpload.setEntity("OH");
      syncUpload.setEntityId(history.getOrderId());
      syncUpload.setEntityId2(history.getId());
      syncUpload.setDate(new Date());
      sync_dao.save(syncUpload);
    }

    // findLastByOrder must still find an entry here, so at least one must remain after the delete.
    order.setStatus(oh_dao.findLastByOrder(order).getStatus());
    order_dao.updateStatus(order);
  }

  public static Boolean isOrderHistoryAvailableForDelete(OrderHistory history, Order order, OrderHistoryDAO oh_dao) {
    // Closed statuses and status ids 210 and 200 block deletion before any per-entry check runs.
    if ( order.getStatus().isClosedStatus() ||
            order.getStatus().getId() == 210 ||
            order.getStatus().getId() == 200 )
      return false;
    else
      return isOrderHistoryAvailableForDelete(history, oh_dao);
  }

  public static Boolean isOrderHistoryAvailableForDelete(OrderHistory history, OrderHistoryDAO oh_dao) {
    // A synced entry is matched to the latest by id, and an unsynced one by an equal date.
    OrderHistory lastHistory = oh_dao.findLastByOrder(history.getOrderId());

    // Only the most recent history entry of the order can be deleted
    if ( history.getLastSyncDate() != null && history.getId() == lastHistory.getId() ||
            history.getLastSyncDate() == null && history.getDate().equals(lastHistory.getDate()) )
      if ( history.getStatus().getId() == 500 ) {
        // A latest entry with status 500 stays deletable even when it is the only one, unless the
        // entry before it has status 310. Any other status requires more than one entry.
        OrderHistory previousHistory = oh_dao.findPreviousByOrder(history.getOrderId());
        if ( previousHistory != null &&
                previousHistory.getStatus().getId() == 310 )
          return false;
        else
          return true;
      } else
        return oh_dao.getCountByOrder(history.getOrderId()) > 1;
    else
      return false;
  }

}
