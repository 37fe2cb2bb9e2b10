/*
 * Runs a two-page wizard that records a counter reading for one asset. The asset comes from the
 * launching intent, and the counter page and the capture page fill the counters list and the media
 * record through this activity's data-holder setters. The next menu item validates and saves the
 * current page before moving on. On the last page one database transaction writes a temporary
 * order, links and saves the counters, saves the media, queues an upload task and updates the
 * asset, and then a sync is requested. The DAOs are assigned only in onDBServiceBounded, and the
 * counters and media survive recreation through the saved-state bundle.
 */
package ar.com.mineren.mobile.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ar.com.mineren.mobile.R;
import ar.com.mineren.mobile.activities.fragment.AssetCaptureConfigFragment;
import ar.com.mineren.mobile.activities.fragment.AssetCountersRecoveryFragment;
import ar.com.mineren.mobile.activities.fragment.IFragmentWithDB;
import ar.com.mineren.mobile.activities.fragment.WizardPageFragment;
import ar.com.mineren.mobile.db.AssetCounterDAO;
import ar.com.mineren.mobile.db.AssetDAO;
import ar.com.mineren.mobile.db.DBAdapter;
import ar.com.mineren.mobile.db.OrderMediaTempDAO;
import ar.com.mineren.mobile.db.OrderTempDAO;
import ar.com.mineren.mobile.db.SyncUploadDAO;
import ar.com.mineren.mobile.model.Asset;
import ar.com.mineren.mobile.model.AssetCounter;
import ar.com.mineren.mobile.model.OrderMediaTemp;
import ar.com.mineren.mobile.model.OrderTemp;
import ar.com.mineren.mobile.model.SyncUpload;
import ar.com.mineren.mobile.net.APIContract;
import ar.com.mineren.mobile.sync.SyncUtils;
import ar.com.mineren.mobile.view.IAssetCountersRecoveryDataHolder;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Actividad usada para registrar la recuperación de contadores de un activo.
 * */
public class AssetCountersRecoveryActivity extends BaseInternalActivity implements IWizardActivity, IAssetCountersRecoveryDataHolder {
    /**
     * Constant for Asset extra.
     */
    public static final String EXTRA_ASSET_KEY = "EXTRA_ASSET";

    /**
     * Bundle keys used by onSaveInstanceState; onCreate reads the counters and media back from the
     * first two when the activity is recreated.
     */
    private static final String STATE_ASSET_COUNTERS = "ASSET_COUNTERS";
    private static final String STATE_ORDER_MEDIA = "ORDER_MEDIA";
    private static final String STATE_CURRENT_PAGE_INDEX = "CURRENT_PAGE_INDEX";


    private Asset asset = null;
    private ArrayList<AssetCounter> assetCounters = null;
    private OrderMediaTemp orderMedia = null;
    /**
     * Set true when a save starts and reset only if the save throws. While it is true the next
     * menu item does nothing, so a second tap cannot write a second order.
     */
    private Boolean isSavingData = false;
    private ViewPager mPager;
    private ScreenSlidePagerAdapter mPagerAdapter;
    private OrderTempDAO orderTempDAO;
    private AssetCounterDAO assetCounterDAO;
    private OrderMediaTempDAO orderMediaTempDAO;
    private SyncUploadDAO syncUploadDAO;
    private AssetDAO assetDAO;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_asset_counters_recovery);
        // The launching intent must carry the asset under EXTRA_ASSET_KEY, because its serial
        // number is read right away for the title.
        asset = getIntent().getParcelableExtra(EXTRA_ASSET_KEY);
        setTitle(getTitle() + " " + asset.getSerialNumber());

        mPager = findViewById(R.id.counters_recovery_pager);
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        // Rebuilds the options menu on every page change so the menu matches the page now shown.
        mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                invalidateOptionsMenu();
            }
        });

        // On recreation, restores what the pages had stored through the setters; on a first start
        // both stay null until a page sets them.
        if (savedInstanceState != null) {
            this.assetCounters = savedInstanceState.getParcelableArrayList(STATE_ASSET_COUNTERS);
            this.orderMedia = savedInstanceState.getParcelable(STATE_ORDER_MEDIA);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_wizard, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_move_next:
                // While a save is running the tap is consumed but ignored.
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
        // Check if Counters Recovery Fragment is current fragment
        if (mPager.getCurrentItem() == 0) {
            super.onBackPressed();
        } else {
            movePreviousPage();
        }
    }

    @Override
    protected  void onDBServiceBounded(){
        orderTempDAO = dbAdapter.getOrderTempDAO();
        assetCounterDAO = dbAdapter.getAssetCounterDAO();
        orderMediaTempDAO = dbAdapter.getOrderMediaTempDAO();
        syncUploadDAO = dbAdapter.getSyncUploadDAO();
        assetDAO = dbAdapter.getAssetDAO();
        mPagerAdapter.bindDBService(dbAdapter);
    }



    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Writes the counters and media so that onCreate can restore them.
        savedInstanceState.putParcelableArrayList(STATE_ASSET_COUNTERS, this.assetCounters);
        savedInstanceState.putParcelable(STATE_ORDER_MEDIA, this.orderMedia);
        savedInstanceState.putInt(STATE_CURRENT_PAGE_INDEX, mPager.getCurrentItem());
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * A simple pager adapter that holds the counters recovery page and the capture
     * page, in sequence.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

        /**
         * The order of this list is the wizard order, and getItem and getCount read straight from
         * it.
         */
        private List<Fragment> pageFragments;

        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
            resetPages();
        }

        public void addPage(Fragment page){
            pageFragments.add(page);
            notifyDataSetChanged();
        }

        /**
         * Builds fresh page instances: the counter page at index 0 and the capture page at index
         * 1.
         */
        public void resetPages(){
            pageFragments = new ArrayList<Fragment>();
            pageFragments.add(new AssetCountersRecoveryFragment());
            pageFragments.add(new AssetCaptureConfigFragment());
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

        public void bindDBService(DBAdapter dbAdapter){

            // Pass this DBAdapter to Fragments. After recreation the pager shows the pages the
            // fragment manager restored, not the instances held here, so those are bound too.
            Set<Fragment> pages = new LinkedHashSet<>(pageFragments);
            // The set keeps insertion order and drops a fragment that is in both sources, so each
            // page is bound once.
            pages.addAll(getSupportFragmentManager().getFragments());
            for (Fragment fragment : pages) {
                if (fragment instanceof IFragmentWithDB) {
                    ((IFragmentWithDB) fragment).bindDBService(dbAdapter);
                }
            }
        }
    }

    @Override
    public void moveNextPage() {
        // Asks the adapter for the fragment at the current position, which is the instance the
        // pager already holds when one exists, not necessarily the one in pageFragments.
        Fragment currentPage = (Fragment) mPagerAdapter.instantiateItem(mPager, mPager.getCurrentItem());

        // If Wizard Page
        if(!(currentPage instanceof WizardPageFragment) || ((WizardPageFragment)currentPage).validateInput()) {
            // Save Current Page Data
            if(currentPage instanceof WizardPageFragment) {
                ((WizardPageFragment)currentPage).saveData(this);
            }

            // Check if all data was entered
            if (mPager.getCurrentItem() == mPagerAdapter.getCount()-1) {
                // On the last page (index getCount()-1, which is 1 with two pages) the save runs
                // before the toast and finish(). If the save throws, the error is shown instead
                // and the screen stays open.
                try {
                    // The save finishes or throws before the success toast and finish() run.
                    saveCounterRecoveryObjects();
                } catch (RuntimeException e) {
                    Toast.makeText(this, "No se pudo guardar el recupero de contadores.", Toast.LENGTH_LONG).show();
                    return;
                }
                Toast.makeText(this, R.string.save_counters_recovert_success, Toast.LENGTH_LONG).show();
                finish();
            } else {
                // Not on the last page yet, so the wizard advances by one page.
                mPager.setCurrentItem(mPager.getCurrentItem() + 1);
            }
        }
    }

    @Override
    public void movePreviousPage() {
        mPager.setCurrentItem(mPager.getCurrentItem() - 1);
    }

    private void saveCounterRecoveryObjects() {
        // The flag is raised before anything is written, so taps made during the save are ignored.
        isSavingData = true;
        dbAdapter.beginTransaction();

        try {
            // Crear Orden
            OrderTemp order = new OrderTemp();
            order.setAsset(asset);
            order.setClient(asset.getClient());
            order.setBranch(asset.getBranch());
            order.setSector(asset.getSector());
            order.setDateEntry(new Date());
            order.setTypeId(203);
            order.setStatusId(600);
            // The later steps read order.getId() after this save to tie the counters, the media
            // and the upload task to this order.
            orderTempDAO.save(order);

            // Vincular Contadores con la Ordenes
            for (AssetCounter counter : assetCounters) {
                // The pages must have set the counters and media first: a null list or media
                // throws here or below, and the error then ends up as the failure toast in
                // moveNextPage.
                counter.setOrderTempId(order.getId());
            }

            // Guardar Contadores
            assetCounterDAO.saveOrUpdate(assetCounters, new Date());

            // Archivo Multimedia
            orderMedia.setOrderTempId(order.getId());
            orderMediaTempDAO.save(orderMedia);

            // The upload task is written inside the same transaction as the order it describes.
            createUploadTask(order, assetCounters);

            asset.setRequireCountersStatus("P");
            assetDAO.update(asset);

            // The transaction is marked successful only after every write above has returned.
            dbAdapter.setTransactionSuccessful();
            SyncUtils.TriggerRefresh(this);
        } catch (Exception e) {
            // Lowering the flag lets the user tap next again and retry; the cause is kept in the
            // wrapping exception.
            isSavingData = false;
            throw  new RuntimeException("Error persisting Asset Counters Recovery Take", e);
        } finally {
            dbAdapter.endTransaction();
        }
    }

    /**
     * Builds a "PO" upload record for entity "OR" keyed by the order id. Its JSON comes from the
     * order, the counters and the current account's username. Any failure propagates to the save's
     * catch block.
     */
    private void createUploadTask(OrderTemp order, ArrayList<AssetCounter> assetCounters) throws Exception {
        SyncUpload task = new SyncUpload();
        String username = getAuthCredentials(getCurrentAccount()).getUsername();

        task.setActionType("PO");
        task.setJson(APIContract.OrderTemp.toJSON(order, assetCounters, username).toString());
        task.setEntityId(order.getId());
        task.setEntity("OR");

        syncUploadDAO.save(task);
    }

    @Override
    public Asset getAsset() {
        return asset;
    }

    @Override
    public ArrayList<AssetCounter> getAssetCounters() {
        // Null until a page sets it or the saved state restores it.
        return assetCounters;
    }

    @Override
    public void setAssetCounters(ArrayList<AssetCounter> assetCounters) {
        this.assetCounters = assetCounters;
    }

    @Override
    public OrderMediaTemp getOrderMediaTemp() {
        return orderMedia;
    }

    @Override
    public void setOrderMediaTemp(OrderMediaTemp orderMedia) {
        this.orderMedia = orderMedia;
    }
}
