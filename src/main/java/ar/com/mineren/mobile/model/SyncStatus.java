/*
 * Holds when each group of data was last synchronised: master data, orders, counters, supply
 * requests and a second counters group. These are nullable dates stored alongside an id. Unlike
 * the other model classes here, it is a plain holder and does not implement Parcelable.
 */
package ar.com.mineren.mobile.model;

import java.util.Date;

public class SyncStatus {

    private int id;

    /**
     * Field names mix underscores and camel case, but every accessor uses camel case, as in
     * getMasterLastSync for master_last_sync.
     */
    private Date master_last_sync;
    private Date orders_last_sync;
    private Date counters_last_sync;
    private Date supply_requests_last_sync;
    private Date countersRecLastSync;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Date getMasterLastSync() {
        return master_last_sync;
    }

    public void setMasterLastSync(Date master_last_sync) {
        this.master_last_sync = master_last_sync;
    }

    public Date getOrdersLastSync() {
        return orders_last_sync;
    }

    public void setOrdersLastSync(Date orders_last_sync) {
        this.orders_last_sync = orders_last_sync;
    }

    public Date getCountersLastSync() {
        return counters_last_sync;
    }

    public void setCountersLastSync(Date counters_last_sync) {
        this.counters_last_sync = counters_last_sync;
    }

    public Date getSupplyRequestsLastSync() {
        return supply_requests_last_sync;
    }

    public void setSupplyRequestsLastSync(Date supply_requests_last_sync) {
        this.supply_requests_last_sync = supply_requests_last_sync;
    }

    public Date getCountersRecLastSync() {
        return countersRecLastSync;
    }

    public void setCountersRecLastSync(Date countersRecLastSync) {
        this.countersRecLastSync = countersRecLastSync;
    }

}
