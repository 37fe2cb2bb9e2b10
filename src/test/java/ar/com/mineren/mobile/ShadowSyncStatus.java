package ar.com.mineren.mobile;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.SyncStatusObserver;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The parts of the sync framework's status that Robolectric's ContentResolver lacks: the screens
 * register their listeners here, and TestApp.sync tells them when a sync ends, as Android does.
 */
@Implements(ContentResolver.class)
public class ShadowSyncStatus extends ShadowContentResolver {

    static final List<SyncStatusObserver> observers = new ArrayList<>();

    @Implementation
    protected static Object addStatusChangeListener(int mask, SyncStatusObserver callback) {
        observers.add(callback);
        return callback;
    }

    @Implementation
    protected static void removeStatusChangeListener(Object handle) {
        observers.remove(handle);
    }

    /** TestApp.sync runs a requested sync at once, so none waits. */
    @Implementation
    protected static boolean isSyncPending(Account account, String authority) {
        return false;
    }

    /** Nor is one still running when the screens ask (Robolectric's own stays active after any request). */
    @Implementation
    protected static boolean isSyncActive(Account account, String authority) {
        return false;
    }
}
