package ar.com.mineren.mobile.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import ar.com.mineren.mobile.R;
import ar.com.mineren.mobile.db.OrderDAO;
import ar.com.mineren.mobile.db.OrderHistoryDAO;
import ar.com.mineren.mobile.db.SyncUploadDAO;
import ar.com.mineren.mobile.model.Order;
import ar.com.mineren.mobile.model.OrderHistory;
import ar.com.mineren.mobile.model.OrderManager;
import ar.com.mineren.mobile.view.OrderHistoryPagerAdapter;

import java.util.ArrayList;

/**
 * Muestra las entradas del historial de una Orden, una por pagina, empezando por la elegida.
 * Permite eliminar el cambio de estado mostrado; en ese caso devuelve la Orden con EXTRA_ACTION 1.
 */
public class OrderHistoriesActivity extends BaseInternalActivity {

    public static final String EXTRA_ORDER_HISTORY_KEY = "EXTRA_ORDER_HISTORY";
    public static final String EXTRA_ORDER_KEY = "EXTRA_ORDER";
    public static final String EXTRA_ACTION_KEY = "EXTRA_ACTION";
    public static final int ACTION_RELOAD = 1;

    private ViewPager mPager;
    private OrderHistoryPagerAdapter mPagerAdapter = null;
    private ArrayList<OrderHistory> orderHistories;

    private Order order;
    private int orderHistoryIndex;

    private OrderHistoryDAO orderHistoryDAO;
    private OrderDAO orderDAO;
    private SyncUploadDAO syncUploadDAO;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_histories);

        order = getIntent().getParcelableExtra(EXTRA_ORDER_KEY);
        orderHistoryIndex = getIntent().getIntExtra(EXTRA_ORDER_HISTORY_KEY, 0);

        mPager = findViewById(R.id.order_histories_pager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.order_histories_wizard, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_delete:
                deleteCurrentOrderHistory();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The pages are built once, with the first binding; later bindings only hand the adapter to
     * the pages again.
     */
    @Override
    protected void onDBServiceBounded() {
        orderHistoryDAO = dbAdapter.getOrderHistoryDAO();
        orderDAO = dbAdapter.getOrderDAO();
        syncUploadDAO = dbAdapter.getSyncUploadDAO();

        if (mPagerAdapter == null) {
            // Same list and order as OrderActivity's history group, so the index points at the
            // entry the user tapped.
            orderHistories = orderHistoryDAO.findByOrder(order);
            mPagerAdapter = new OrderHistoryPagerAdapter(getSupportFragmentManager(), orderHistories);
            mPager.setAdapter(mPagerAdapter);
            mPager.setCurrentItem(orderHistoryIndex);
        }
        mPagerAdapter.bindDBService(dbAdapter);
    }

    private void deleteCurrentOrderHistory() {
        final OrderHistory orderHistory = orderHistories.get(mPager.getCurrentItem());

        if (!OrderManager.isOrderHistoryAvailableForDelete(orderHistory, order, orderHistoryDAO)) {
            Toast.makeText(this, R.string.order_history_delete_no_allowed, Toast.LENGTH_LONG).show();
            return;
        }

        new AlertDialog.Builder(this)
                .setMessage(R.string.delete_history_question)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        OrderManager.deleteOrderHistory(orderHistory, order, orderHistoryDAO, orderDAO, syncUploadDAO);
                        Toast.makeText(OrderHistoriesActivity.this, R.string.order_history_deleted, Toast.LENGTH_LONG).show();

                        // La Orden vuelve con su nuevo estado y OrderActivity recarga sus datos.
                        Intent intent = new Intent();
                        intent.putExtra(EXTRA_ORDER_KEY, order);
                        intent.putExtra(EXTRA_ACTION_KEY, ACTION_RELOAD);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }
}
