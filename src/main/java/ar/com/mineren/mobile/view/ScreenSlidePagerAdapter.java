/*
 * Holds the fragments of a pager whose first two pages are a StatusSelectFragment at index
 * PAGE_STATUS_SELECT_IX and a StatusDataFragment after it, with more pages appended by addPage.
 * Each change to the list is followed by notifyDataSetChanged so the pager picks up the new count.
 */
package ar.com.mineren.mobile.view;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import ar.com.mineren.mobile.activities.fragment.IFragmentWithDB;
import ar.com.mineren.mobile.activities.fragment.StatusDataFragment;
import ar.com.mineren.mobile.activities.fragment.StatusSelectFragment;
import ar.com.mineren.mobile.db.DBAdapter;

import java.util.ArrayList;
import java.util.List;

public class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
    private List<Fragment> pageFragments;

    private FragmentManager fragmentMgr;
    public final static int PAGE_STATUS_SELECT_IX = 0;


    public ScreenSlidePagerAdapter(FragmentManager fm) {
        super(fm);
        fragmentMgr = fm;

        resetPages();
    }

    //Show a fragment
    public void addPage(Fragment fragment) {
        pageFragments.add(fragment);
        notifyDataSetChanged();
    }

    /**
     * Replaces the list with a new one holding only the two starting pages; these new fragments
     * are not bound to a database until bindDBService runs again.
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

    public void bindDBService(DBAdapter adapter) {
        for (Fragment fragment : pageFragments) {
            if (fragment instanceof IFragmentWithDB) {
                ((IFragmentWithDB) fragment).bindDBService(adapter);
            }
        }
    }
}
