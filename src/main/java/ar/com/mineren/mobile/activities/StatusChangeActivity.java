/*
 * Runs a multi-page wizard that records a status change for the order passed in the EXTRA_ORDER
 * extra. The pager always starts with a status selection page and a status data page; once a
 * status is chosen, pages for that status id are appended. Each page's saveData receives this
 * activity as its data holder and fills the fields below, which survive recreation through the
 * instance state bundle. The DAOs exist only after onDBServiceBounded. Moving past the last page
 * writes everything in one database transaction, queues SyncUpload records and returns the updated
 * order as the activity result.
 */
package ar.com.mineren.mobile.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ar.com.mineren.mobile.R;
import ar.com.mineren.mobile.activities.fragment.AdditionalFinishStateDataFragment;
import ar.com.mineren.mobile.activities.fragment.AssetCounterFragment;
import ar.com.mineren.mobile.activities.fragment.BackupInputFragment;
import ar.com.mineren.mobile.activities.fragment.BackupSelectFragment;
import ar.com.mineren.mobile.activities.fragment.IFragmentWithDB;
import ar.com.mineren.mobile.activities.fragment.OrderApprovalFragment;
import ar.com.mineren.mobile.activities.fragment.OrderCaptureConfigFragment;
import ar.com.mineren.mobile.activities.fragment.OrderCostDataFragment;
import ar.com.mineren.mobile.activities.fragment.StatusDataFragment;
import ar.com.mineren.mobile.activities.fragment.StatusSelectFragment;
import ar.com.mineren.mobile.activities.fragment.WizardPageFragment;
import ar.com.mineren.mobile.db.AssetChangeRequestDAO;
import ar.com.mineren.mobile.db.AssetCounterDAO;
import ar.com.mineren.mobile.db.DBAdapter;
import ar.com.mineren.mobile.db.OrderCostDAO;
import ar.com.mineren.mobile.db.OrderDAO;
import ar.com.mineren.mobile.db.OrderHistoryDAO;
import ar.com.mineren.mobile.db.OrderMediaDAO;
import ar.com.mineren.mobile.db.OrderTempDAO;
import ar.com.mineren.mobile.db.ServiceCostDAO;
import ar.com.mineren.mobile.db.SyncUploadDAO;
import ar.com.mineren.mobile.model.AssetChangeRequest;
import ar.com.mineren.mobile.model.AssetCounter;
import ar.com.mineren.mobile.model.Order;
import ar.com.mineren.mobile.model.OrderCost;
import ar.com.mineren.mobile.model.OrderHistory;
import ar.com.mineren.mobile.model.OrderMedia;
import ar.com.mineren.mobile.model.OrderTemp;
import ar.com.mineren.mobile.model.ServiceCost;
import ar.com.mineren.mobile.model.SyncUpload;
import ar.com.mineren.mobile.net.APIContract;
import ar.com.mineren.mobile.security.AuthCredentials;
import ar.com.mineren.mobile.view.IStatusChangeDataHolder;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Acts as both the wizard host that pages call to move forward or back, and the holder of the data
 * those pages collect.
 */
public class StatusChangeActivity extends BaseInternalActivity implements IWizardActivity, IStatusChangeDataHolder {

    /**
     * Read by passedOrder for the incoming order, and reused as the result extra key that carries
     * the order with its new status back to the caller.
     */
    public static final String EXTRA_ORDER_KEY = "EXTRA_ORDER";

    /**
     * Bundle keys used by onSaveInstanceState; onCreate reads back each of them except the page
     * index.
     */
    private static final String STATE_ORDER_HISTORY = "ORDER_HISTORY";
    private static final String STATE_ASSET_COUNTERS = "ASSET_COUNTERS";
    private static final String STATE_ORDER_COST = "ORDER_COST";
    private static final String STATE_ORDER_MEDIAS = "ORDER_MEDIAS";
    private static final String STATE_CURRENT_PAGE_INDEX = "CURRENT_PAGE_INDEX";
    private static final String STATE_PRE_CORRECTIVE_MOTIVE = "PRE_CORRECTIVE_MOTIVE";
    private static final String STATE_SECTOR_CHANGE_REQUEST = "SECTOR_CHANGE_REQUEST";
    private static final String STATE_CHANGE_SPARE_COUNTER = "CHANGE_SPARE_COUNTER";

    /**
     * Every DAO stays null until onDBServiceBounded runs, so any code that touches them has to run
     * after the database service binds.
     */
    private AssetCounterDAO assetCounterDAO;
    private SyncUploadDAO syncUploadDAO;
    private OrderMediaDAO orderMediaDAO;
    private OrderCostDAO orderCostDAO;
    private OrderHistoryDAO orderHistoryDAO;
    private OrderDAO orderDAO;
    private AssetChangeRequestDAO sectorChangeRequestDAO;
    private OrderTempDAO orderTempDAO;
    private ServiceCostDAO serviceCostDAO;

    private ScreenSlidePagerAdapter mPagerAdapter;
    private ViewPager mPager;

    private OrderHistory orderHistory;
    /**
     * A private copy of the passed order, never the intent's own instance, because the status 500
     * pages modify it.
     */
    private Order order;
    /**
     * Null means the pages supplied nothing, and saveStatusChangeObjects then skips that part of
     * the save.
     */
    private ArrayList<AssetCounter> assetCounters = null;
    private OrderCost orderCost = null;
    private ArrayList<OrderMedia> orderMedias = null;
    private AssetChangeRequest sectorChangeRequest = null;
    private Boolean changeSpareCounter = false;
    private String preCorrectiveMotive = null;

    /**
     * Set when the save starts and reset only if it fails, so a second "next" tap cannot start a
     * second save while the activity finishes.
     */
    private Boolean isSavingData = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status_change);

        order = passedOrder();

        mPager = findViewById(R.id.status_change_pager);
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());

        mPager.setAdapter(mPagerAdapter);

        // Rebuilds the options menu on each page change, so the menu always matches the page being
        // shown.
        mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                invalidateOptionsMenu();
            }
        });

        // If there's some activity state to be restored
        if (savedInstanceState != null) {
            orderHistory = savedInstanceState.getParcelable(STATE_ORDER_HISTORY);
            orderCost = savedInstanceState.getParcelable(STATE_ORDER_COST);
            assetCounters = savedInstanceState.getParcelableArrayList(STATE_ASSET_COUNTERS);
            orderMedias = savedInstanceState.getParcelableArrayList(STATE_ORDER_MEDIAS);
            sectorChangeRequest = savedInstanceState.getParcelable(STATE_SECTOR_CHANGE_REQUEST);
            changeSpareCounter = savedInstanceState.getBoolean(STATE_CHANGE_SPARE_COUNTER);
            preCorrectiveMotive = savedInstanceState.getString(STATE_PRE_CORRECTIVE_MOTIVE);
            // Adapter pages are not kept in the saved state, so the status-specific pages are
            // rebuilt from the restored OrderHistory, once a status has been chosen.
            if (orderHistory.getStatus() != null) {
                createWizardPagesByStatus();
            }

        } else {
            // Starts without a status; the status selection page supplies it through saveData.
            orderHistory = new OrderHistory();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_wizard, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_move_next:
                // While a save is running, the tap is still consumed but does nothing.
                if (!isSavingData) {
                    moveNextPage();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Index 0 is the status selection page, so pressing Back there leaves the wizard without
        // saving.
        if (mPager.getCurrentItem() == 0) {
            // If the user is currently looking at the first step, allow the system to handle the
            // Back button. This calls finish() on this activity and pops the back stack.
            super.onBackPressed();
        } else {
            // Otherwise, select the previous step.
            movePreviousPage();
        }
    }

    @Override
    protected void onDBServiceBounded() {
        orderHistoryDAO = dbAdapter.getOrderHistoryDAO();
        orderDAO = dbAdapter.getOrderDAO();
        assetCounterDAO = dbAdapter.getAssetCounterDAO();
        orderCostDAO = dbAdapter.getOrderCostDAO();
        orderMediaDAO = dbAdapter.getOrderMediaDAO();
        sectorChangeRequestDAO = dbAdapter.getSectorChangeRequestDAO();
        syncUploadDAO = dbAdapter.getSyncUploadDAO();
        orderTempDAO = dbAdapter.getOrderTempDAO();
        serviceCostDAO = dbAdapter.getServiceCostDAO();
        // Pages added before the bind could not reach the database, so the adapter binds them now.
        mPagerAdapter.bindDBService(dbAdapter);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        outState.putParcelable(STATE_ORDER_HISTORY, orderHistory);
        outState.putParcelable(STATE_ORDER_COST, orderCost);
        outState.putParcelableArrayList(STATE_ASSET_COUNTERS, assetCounters);
        outState.putParcelableArrayList(STATE_ORDER_MEDIAS, orderMedias);
        outState.putInt(STATE_CURRENT_PAGE_INDEX, mPager.getCurrentItem());
        outState.putString(STATE_PRE_CORRECTIVE_MOTIVE, preCorrectiveMotive);
        outState.putBoolean(STATE_CHANGE_SPARE_COUNTER, changeSpareCounter);
        outState.putParcelable(STATE_SECTOR_CHANGE_REQUEST, sectorChangeRequest);

        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(outState);
    }

    @Override
    public void moveNextPage() {
        // instantiateItem returns the fragment the adapter holds for this position, which lets the
        // page's own input be validated and saved.
        Fragment pageFragment =
                (Fragment) mPagerAdapter.instantiateItem(mPager, mPager.getCurrentItem());
        boolean isWizardPage = (pageFragment instanceof WizardPageFragment);

        // Pages that are not WizardPageFragment instances advance without validation. A wizard
        // page must pass validateInput, and then its saveData writes into this holder before the
        // pages are rebuilt or the save runs.
        if (!isWizardPage || ((WizardPageFragment) pageFragment).validateInput()) {
            if (isWizardPage) {
                ((WizardPageFragment) pageFragment).saveData(this);
            }
            // If it's the first screen (status selection), then reset/update
            // wizard pages
            if (mPager.getCurrentItem() == ScreenSlidePagerAdapter.PAGE_STATUS_SELECT_IX) {
                // Throws away any pages added for an earlier choice. Going back to page 0 and
                // picking another status therefore rebuilds the list from the two base pages.
                mPagerAdapter.resetPages();
                // A status chosen before may have changed the order (500 detaches its backup
                // asset) and prefilled a cost, so the new choice starts from the passed order.
                order = passedOrder();
                orderCost = null;
                createWizardPagesByStatus();
                // Before the service binds, dbAdapter is null. The new pages are then bound later
                // by onDBServiceBounded.
                if (dbAdapter != null) {
                    mPagerAdapter.bindDBService(dbAdapter);
                }
            }

            // The page count depends on the status. With 310 there are 3 pages, so the save runs
            // on index 2. With 500 and a lender there are 7 pages (6 without the lender cost
            // page). With an id the switch does not handle, only 2 pages exist, so the status data
            // page at index 1 saves.
            if (mPager.getCurrentItem() == mPagerAdapter.getCount() - 1) {
                // Save the new OrderHistory. If the save throws, the error is shown instead and the
                // wizard stays open.
                try {
                    saveStatusChangeObjects();
                } catch (RuntimeException e) {
                    Toast.makeText(this, "No se pudo guardar el estado.", Toast.LENGTH_LONG).show();
                    return;
                }
                Toast.makeText(this, R.string.order_history_saved, Toast.LENGTH_LONG).show();
                finish();

            } else {
                // Moves to the next page.
                mPager.setCurrentItem(mPager.getCurrentItem() + 1);
            }
        }
    }

    /**
     * Appends status-specific pages after the two base pages. The choice depends on the status id
     * and on the current account's credentials; any other id adds nothing.
     */
    private void createWizardPagesByStatus() {
        AuthCredentials authCredentials = getAuthCredentials(getCurrentAccount());

        switch (orderHistory.getStatus().getId()) {
            case 310: {
                mPagerAdapter.addPage(new AssetCounterFragment());
                break;
            }
            case 460: {
                // External accounts pick a backup asset, and all other accounts type one in.
                // Either way, a counter page follows.
                if (authCredentials.isExternal()) {
                    mPagerAdapter.addPage(new BackupSelectFragment());
                } else {
                    mPagerAdapter.addPage(new BackupInputFragment());
                }
                mPagerAdapter.addPage(new AssetCounterFragment());
                break;
            }
            case 500: {

                // Detach the backup asset from the order
                if (order.getBackupAsset() != null) {
                    // Client and branch are cleared on the backup asset before it is unlinked.
                    // This changes only the copy in order, not the intent extra.
                    order.getBackupAsset().setClient(null);
                    order.getBackupAsset().setBranch(null);
                    order.setBackupAsset(null);
                }

                mPagerAdapter.addPage(new AssetCounterFragment());

                // Only lender accounts get the cost entry page; for others, orderCost can only
                // come from prepareOrderCost.
                if (authCredentials.isLender()) {
                    mPagerAdapter.addPage(new OrderCostDataFragment());
                }

                // After recreation this runs before the DB service binds; the prefilled cost then
                // comes back from the saved state.
                if (authCredentials.isBasicLender() && serviceCostDAO != null) {
                    prepareOrderCost();
                }

                mPagerAdapter.addPage(new OrderApprovalFragment());
                mPagerAdapter.addPage(new AdditionalFinishStateDataFragment());
                mPagerAdapter.addPage(new OrderCaptureConfigFragment());

                break;
            }
        }
    }

    @Override
    public void movePreviousPage() {
        mPager.setCurrentItem(mPager.getCurrentItem() - 1);
    }

    @Override
    public OrderHistory getOrderHistory() {
        return orderHistory;
    }

    @Override
    public Order getOrder() {
        return order;
    }

    /**
     * Runs every write in one transaction that is marked successful only after each step,
     * including the result intent, finishes without an exception. Any failure resets isSavingData
     * and is rethrown as a RuntimeException, which moveNextPage shows as a toast.
     */
    private void saveStatusChangeObjects() {
        isSavingData = true;
        dbAdapter.beginTransaction();

        try {
            if (assetCounters != null && assetCounters.size() > 0) {
                assetCounterDAO.saveOrUpdate(assetCounters, new Date());
            }

            if (orderCost != null) {
                // Ties the cost to the order before it is stored and serialized, so both the row
                // and the "OC" upload carry the order id.
                orderCost.setOrderId(order.getId());
                orderCostDAO.save(orderCost);

                SyncUpload orderCostTask =
                        createUploadTask(
                                APIContract.OrderCost.toJSON(orderCost).toString(),
                                "OC");
                syncUploadDAO.save(orderCostTask);
            }

            // Save the OrderMedia
            if (orderMedias != null && orderMedias.size() > 0) {
                for (OrderMedia media : orderMedias) {
                    media.setOrderId(order.getId());
                    orderMediaDAO.save(media);
                }
            }

            // Save the OrderHistory
            int orderHistoryId = orderHistoryDAO.findLastIdByOrder(order.getId()) + 1;
            orderHistory.setId(orderHistoryId);
            orderHistory.setOrderId(order.getId());
            orderHistory.setDate(new Date());
            orderHistory.setChangeSpareCounter(changeSpareCounter);
            orderHistoryDAO.save(orderHistory);

            orderDAO.updateLastUpdateDate(order);

            // Save and create upload task for AssetChangeRequest
            if (sectorChangeRequest != null) {
                // The request is stored before its upload task is built.
                // createAssetChangeRequestTask also replaces any ACR records already queued for
                // the same asset.
                sectorChangeRequestDAO.saveOrUpdate(sectorChangeRequest);
                SyncUpload acrTask = createAssetChangeRequestTask();
                syncUploadDAO.save(acrTask);
            }

            // Create and save SyncUpload
            SyncUpload orderHistoryTask =
                    createUploadTask(
                            APIContract.OrderHistory.toJSON(orderHistory, assetCounters)
                                    .toString(),
                            "OH");

            // entityId holds the order id set by createUploadTask, and entityId2 adds the history
            // id.
            orderHistoryTask.setEntityId2(orderHistory.getId());
            syncUploadDAO.save(orderHistoryTask);

            // The in-memory order takes the new status before it is stored and returned, so the
            // caller receives the updated status.
            order.setStatus(orderHistory.getStatus());
            order.setLastUpdateDate(new Date());
            orderDAO.updateStatus(order);

            // Runs inside the same transaction, so a failure here also fails the whole status
            // change.
            createPreCorrectiveOrder();

            // Return the Order with the new status as the result
            Bundle returnExtras = new Bundle();
            returnExtras.putParcelable(EXTRA_ORDER_KEY, order);

            Intent intent = new Intent();
            intent.putExtras(returnExtras);
            // Set before the commit, but it only reaches the caller if the wizard finishes. A
            // failure after this point makes moveNextPage return without calling finish.
            setResult(RESULT_OK, intent);

            dbAdapter.setTransactionSuccessful();

        } catch (Exception e) {
            isSavingData = false;
            throw new RuntimeException("Error persisting new OrderHistory", e);
        } finally {
            dbAdapter.endTransaction();
        }
    }

    @Override
    public ArrayList<AssetCounter> getAssetCounters() {
        return assetCounters;
    }

    @Override
    public void setAssetCounters(ArrayList<AssetCounter> assetCounters) {
        this.assetCounters = assetCounters;
    }

    @Override
    public OrderCost getOrderCost() {
        return orderCost;
    }

    @Override
    public void setOrderCost(OrderCost orderCost) {
        this.orderCost = orderCost;
    }

    @Override
    public ArrayList<OrderMedia> getOrderMedias() {
        return orderMedias;
    }

    @Override
    public void setOrderMedias(ArrayList<OrderMedia> orderMedias) {
        this.orderMedias = orderMedias;
    }

    @Override
    public AssetChangeRequest getSectorChangeRequest() {
        return sectorChangeRequest;
    }

    @Override
    public void setSectorChangeRequest(AssetChangeRequest sectorChangeRequest) {
        this.sectorChangeRequest = sectorChangeRequest;
    }

    @Override
    public Boolean getChangeSpareCounter() {
        return changeSpareCounter;
    }

    @Override
    public void setChangeSpareCounter(Boolean changeSpareCounter) {
        this.changeSpareCounter = changeSpareCounter;
    }

    @Override
    public String getPreCorrectiveMotive() {
        return preCorrectiveMotive;
    }

    @Override
    public void setPreCorrectiveMotive(String preCorrectiveMotive) {
        this.preCorrectiveMotive = preCorrectiveMotive;
    }

    /**
     * Builds a "PO" upload record keyed by the order id. The caller supplies the entity code ("OC"
     * or "OH") and the JSON body.
     */
    private SyncUpload createUploadTask(String json, String entityName) {
        SyncUpload task = new SyncUpload();
        task.setEntity(entityName);
        task.setActionType("PO");
        task.setEntityId(order.getId());
        task.setJson(json);

        return task;
    }

    private SyncUpload createAssetChangeRequestTask() throws Exception {
        // Removes the ACR sync records already stored for this asset id, so only the request being
        // saved stays queued for that asset.
        syncUploadDAO.deleteEntityRecords("ACR", Integer.valueOf(sectorChangeRequest.getAssetId()));

        SyncUpload acrTask = new SyncUpload();
        acrTask.setActionType("PA");
        acrTask.setJson(
                APIContract.AssetChangeRequest.toJSON(
                                sectorChangeRequest,
                                getAuthCredentials(getCurrentAccount()))
                        .toString());
        acrTask.setEntity("ACR");
        acrTask.setEntityId(sectorChangeRequest.getAssetId());

        return acrTask;
    }

    private void createPreCorrectiveOrder() throws Exception {
        // A null or empty motive creates nothing. Otherwise a new temporary order copies the
        // asset, client, branch and sector of the current order and uses the motive as its notes.
        if (preCorrectiveMotive != null && !preCorrectiveMotive.isEmpty()) {
            OrderTemp orderTemp = new OrderTemp();
            orderTemp.setAsset(order.getAsset());
            orderTemp.setClient(order.getClient());
            orderTemp.setBranch(order.getBranch());
            orderTemp.setSector(order.getSector());
            orderTemp.setDateEntry(new Date());
            orderTemp.setTypeId(107);
            orderTemp.setStatusId(400);
            orderTemp.setNotes(preCorrectiveMotive);

            // The upload task is built after the save, so it takes whatever id orderTemp holds at
            // that point.
            orderTempDAO.save(orderTemp);

            SyncUpload task = new SyncUpload();
            String username = getAuthCredentials(getCurrentAccount()).getUsername();
            task.setActionType("PO");
            task.setJson(APIContract.OrderTemp.toJSON(orderTemp, username).toString());
            task.setEntityId(orderTemp.getId());
            task.setEntity("OR");
            syncUploadDAO.save(task);
        }
    }

    /**
     * The order as the caller passed it, copied each time, since the pages of a chosen status
     * change the order they are given.
     */
    private Order passedOrder() {
        // Writing the extra into a Parcel and reading it back from position 0 builds a new Order
        // through its Parcelable creator. The parcel is recycled once the copy exists.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(getIntent().getParcelableExtra(EXTRA_ORDER_KEY), 0);
        parcel.setDataPosition(0);
        Order copy = parcel.readParcelable(Order.class.getClassLoader());
        parcel.recycle();
        return copy;
    }

    /**
     * Prefills a cost from the active service cost that the order's branch references. If none is
     * found, orderCost keeps its value, which moveNextPage has already reset to null for a new
     * status choice.
     */
    private void prepareOrderCost() {
        ServiceCost serviceCost =
                serviceCostDAO.findActiveByServiceCost(order.getBranch().getServiceCostId());

        if (serviceCost != null) {
            orderCost = new OrderCost();

            Double kilometers = serviceCost.getDistance();
            // The service cost is computed from the order, while the distance amount and extra
            // cost start at zero for the user or later steps to change.
            Double cost = serviceCost.calculateServiceCost(order);

            orderCost.setServiceCost(cost);
            orderCost.setDistanceUnitCost(kilometers);
            orderCost.setDistanceAmount(0d);
            orderCost.setExtraCost(0d);
            orderCost.setExtraDetail("");
            orderCost.setLastUpdateDate(new Date());
        }
    }

    /**
     * Pager adapter holding the wizard page fragments, in sequence.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        /**
         * The status selection page is always at position 0, followed by the status data page at
         * 1.
         */
        public static final int PAGE_STATUS_SELECT_IX = 0;
        private List<Fragment> pageFragments;

        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
            resetPages();
        }

        /**
         * notifyDataSetChanged is what makes the pager see the new count; without it, the added
         * page would not show.
         */
        public void addPage(Fragment page) {
            pageFragments.add(page);
            notifyDataSetChanged();
        }

        /**
         * Creates new base fragments every time, so data entered on the old instances is not
         * carried into the new list.
         */
        public void resetPages() {
            pageFragments = new ArrayList<>();
            pageFragments.add(new StatusSelectFragment());
            pageFragments.add(new StatusDataFragment());
            notifyDataSetChanged();
        }

        @Override
        public Fragment getItem(int position) {
            return pageFragments.get(position);
        }

        @Override
        public int getCount() {
            return pageFragments.size();
        }

        /**
         * Only fragments implementing IFragmentWithDB are bound; the others are skipped. After
         * recreation the pager shows the pages the fragment manager restored, not the instances
         * held here, so those are bound too.
         */
        public void bindDBService(DBAdapter dbAdapter) {
            // The LinkedHashSet keeps the held pages first and drops duplicates, so a fragment
            // that is both held here and in the fragment manager is bound only once.
            Set<Fragment> pages = new LinkedHashSet<>(pageFragments);
            pages.addAll(getSupportFragmentManager().getFragments());
            for (Fragment f : pages) {
                if (f instanceof IFragmentWithDB) {
                    ((IFragmentWithDB) f).bindDBService(dbAdapter);
                }
            }
        }
    }
}
