/*
 * Pages through one OrderHistoryFragment per OrderHistory, created eagerly when the adapter is
 * built. Fragments are stored in a list parallel to the history list and looked up by position.
 * The page count and page titles come from the history list itself, and each title is the entry's
 * status description. bindDBService passes a database adapter to each stored fragment that
 * implements IFragmentWithDB, so it reaches only fragments already added.
 */
package ar.com.mineren.mobile.view;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import ar.com.mineren.mobile.activities.fragment.IFragmentWithDB;
import ar.com.mineren.mobile.activities.fragment.OrderHistoryFragment;
import ar.com.mineren.mobile.db.DBAdapter;
import ar.com.mineren.mobile.model.OrderHistory;

import java.util.ArrayList;
import java.util.List;

public class OrderHistoryPagerAdapter extends FragmentStatePagerAdapter {
    private FragmentManager fragmentMgr;
    public final static int PAGE_STATUS_SELECT_IX = 0;
    private List<OrderHistoryFragment> orderHistoriesFragment = new ArrayList<>();
    private List<OrderHistory> orderHistories;



    public OrderHistoryPagerAdapter(FragmentManager fm, List<OrderHistory> orderHistories) {
        super(fm);
        fragmentMgr = fm;
        this.orderHistories = orderHistories;

        // Each loadPages call appends one fragment per history to the existing fragment list.
        loadPages();
    }




    public void addPage(OrderHistoryFragment fragment) {
        orderHistoriesFragment.add(fragment);
    }

    public void loadPages() {
        for (OrderHistory orderHistory: orderHistories) {
            addPage(OrderHistoryFragment.newInstance(orderHistory));
        }
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        return orderHistoriesFragment.get(position);
    }

    @Override
    public int getCount() {
        // Counts histories, not fragments, so getItem relies on the fragment list holding at least
        // this many entries in the same order.
        return orderHistories.size();
    }

    public void bindDBService(DBAdapter adapter) {
        for (Fragment fragment : orderHistoriesFragment) {
            if (fragment instanceof IFragmentWithDB) {
                ((IFragmentWithDB) fragment).bindDBService(adapter);
            }
        }
    }
    @Override
    public CharSequence getPageTitle(int position) {
         return orderHistories.get(position).getStatus().getDescription();
    }

}
