/*
 * Declares the shared state of a status change: read-only access to the order and its history
 * entry, plus getter and setter pairs for media, cost, a spare-counter change flag, asset
 * counters, a sector change request and a pre-corrective motive. Callers read and replace these
 * values through a single implementing object.
 */
package ar.com.mineren.mobile.view;

import ar.com.mineren.mobile.model.AssetChangeRequest;
import ar.com.mineren.mobile.model.AssetCounter;
import ar.com.mineren.mobile.model.Order;
import ar.com.mineren.mobile.model.OrderCost;
import ar.com.mineren.mobile.model.OrderHistory;
import ar.com.mineren.mobile.model.OrderMedia;

import java.util.ArrayList;

/**
 * Interface para abstraer la clase que mantiene los datos del cambio de estado
 **/
public interface IStatusChangeDataHolder {
    public Order getOrder();
    public OrderHistory getOrderHistory();

    public ArrayList<OrderMedia> getOrderMedias();
    public void setOrderMedias(ArrayList<OrderMedia> orderMedias);

    public OrderCost getOrderCost();
    public void setOrderCost(OrderCost orderCost);

    /**
     * A boxed Boolean, so an implementation can return null as well as true or false.
     */
    public Boolean getChangeSpareCounter();
    public void setChangeSpareCounter(Boolean change);

    public ArrayList<AssetCounter> getAssetCounters();
    public void setAssetCounters(ArrayList<AssetCounter> assetCounters);

    public AssetChangeRequest getSectorChangeRequest();
    public void setSectorChangeRequest(AssetChangeRequest sectorChangeRequest);

    public String getPreCorrectiveMotive();
    public void setPreCorrectiveMotive(String motive);
}
