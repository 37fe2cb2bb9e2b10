/*
 * Drives the orders screen after the technician's sync. mainScreen opens MainActivity and waits
 * for the OrderListFragment adapter. ids reads order ids from that adapter in display order. rows
 * lays the ListView out so its child views exist. One test changes the status filter and the sort
 * through their dialogs, then checks that both persist into a fresh activity and combine with
 * search. The other marks an order read from the long-press menu and opens it for editing.
 */
package ar.com.mineren.mobile.activities.fragment;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.RadioGroup;

import androidx.appcompat.widget.SearchView;

import ar.com.mineren.mobile.R;
import ar.com.mineren.mobile.TestApp;
import ar.com.mineren.mobile.activities.MainActivity;
import ar.com.mineren.mobile.activities.OrderActivity;
import ar.com.mineren.mobile.model.Order;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StandInServer;

import static ar.com.mineren.mobile.TestApp.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The orders screen after the technician's sync: tecnico has 70001 (assigned), 70002 (preventive),
 * 70003, 70004 (delayed) and 70005, the first two in Casa Central, 70003 and 70005 in Sucursal Palermo.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderListFragmentTest {

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        TestApp.bindServices();
        TestApp.sync(TestApp.signIn("tecnico", "tecnico123"));
    }

    @After
    public void tearDown() {
        StandInServer.stop();
    }

    @Test
    public void listFollowsTheStoredFilterSortAndSearch() throws Exception {
        MainActivity main = mainScreen();
        // The defaults: assigned (no delayed, finished, closed or void order) and all but preventive.
        assertEquals(Arrays.asList(70005, 70003, 70001), ids(main));
        SearchView search = main.findViewById(R.id.search);
        search.setQuery("Cajas", false);
        // Clearing the query after a search must bring back the full list.
        search.setQuery("", false);
        assertEquals("clearing the search shows the list again", Arrays.asList(70005, 70003, 70001), ids(main));

        shadowOf(main).clickMenuItem(R.id.menu_status_filter);
        // Idling the main looper lets the dialog fragment be shown before getLatestDialog reads
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog filter = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioGroup) filter.findViewById(R.id.order_status_filter_group)).getChildAt(OrderFilterDialogFragment.FILTER_STATUS_ALL).performClick();
        filter.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With every status allowed, 70006 and the delayed 70004 appear. 70002 stays out because
        // the type filter still excludes preventive orders.
        assertEquals(Arrays.asList(70006, 70005, 70004, 70003, 70001), ids(main));

        shadowOf(main).clickMenuItem(R.id.menu_sort);
        shadowOf(Looper.getMainLooper()).idle();
        // Clicking the item at index SORT_BRANCH applies the sort by branch.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(SortDialogFragment.SORT_BRANCH);
        // Palermo's 70005 and 70003 end the list, after the Casa Central order 70001.
        List<Integer> byBranch = Arrays.asList(70006, 70004, 70001, 70005, 70003);
        assertEquals(byBranch, ids(main));
        // A new MainActivity reads the stored filter and sort, so it shows the same order.
        assertEquals("the choices are stored", byBranch, ids(mainScreen()));

        // A machine serial leaves only 70004. The sector text "Cajas" then keeps 70005 and 70003
        // in branch order.
        search.setQuery("px4a000888", false);
        assertEquals(Arrays.asList(70004), ids(main));
        search.setQuery("Cajas", false);
        assertEquals(Arrays.asList(70005, 70003), ids(main));
    }

    @Test
    public void longPressMarksReadAndTapOpensTheOrder() throws Exception {
        MainActivity main = mainScreen();
        ListView rows = rows(main);
        // Under the default filter the list is 70005, 70003, 70001, so position 2 is 70001.
        assertEquals(70001, order(main, 2).getId());
        assertFalse("changed by the help desk, so unread", order(main, 2).isRead());

        // rows(main) laid out the list, so child 2 exists. Item 0 of the long-press dialog marks
        // the order read.
        rows.getChildAt(2).performLongClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        // Reading through a freshly opened screen shows that the read flag was stored, not only
        // changed in memory.
        assertTrue(order(mainScreen(), 2).isRead());

        rows.performItemClick(rows.getChildAt(2), 2, 0);
        Intent open = shadowOf(main).getNextStartedActivity();
        // The default is true, so a false result proves the extra was set to false and the order
        // opens editable.
        assertFalse(open.getBooleanExtra(OrderActivity.EXTRA_READONLY_KEY, true));
        OrderActivity screen = TestApp.start(OrderActivity.class, open);
        assertTrue(screen.getTitle().toString().endsWith(" 70001-8"));
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.menu_changestatus).isVisible());
    }

    private static MainActivity mainScreen() throws Exception {
        MainActivity main = TestApp.start(MainActivity.class, new Intent(app(), MainActivity.class));
        // The adapter is set once loading finishes, and waitFor polls until then.
        TestApp.waitFor(() -> list(main).getListAdapter() != null);
        return main;
    }

    private static OrderListFragment list(MainActivity main) {
        return (OrderListFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static Order order(MainActivity main, int position) {
        return (Order) list(main).getListAdapter().getItem(position);
    }

    private static List<Integer> ids(MainActivity main) {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < list(main).getListAdapter().getCount(); i++) {
            ids.add(order(main, i).getId());
        }
        return ids;
    }

    /** The list's rows as laid out on the screen. */
    private static ListView rows(MainActivity main) {
        ListView rows = list(main).getListView();
        rows.measure(0, 0);
        // Lays the list out 480 px wide and 2000 px tall, which is enough for its rows to be
        // created as child views.
        rows.layout(0, 0, 480, 2000);
        return rows;
    }
}
