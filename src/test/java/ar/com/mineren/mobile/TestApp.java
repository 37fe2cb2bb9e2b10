package ar.com.mineren.mobile;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.SyncStatusObserver;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import ar.com.mineren.mobile.activities.LoginActivity;
import ar.com.mineren.mobile.db.DBAdapter;
import ar.com.mineren.mobile.db.DBHelper;
import ar.com.mineren.mobile.db.DataProvider;
import ar.com.mineren.mobile.security.AuthCredentials;
import ar.com.mineren.mobile.security.Authenticator;
import ar.com.mineren.mobile.sync.SyncAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * What Android does around the app in the job tests: it binds the local database service, runs
 * the authenticator's sign-in screen, and runs the sync adapter on the app's own provider.
 */
public final class TestApp {

    public static final String ACCOUNT_TYPE = "ar.com.mineren.account";
    public static final String AUTHORITY = "ar.com.mineren.mobile.data";

    private TestApp() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Android starts the app's local database service for whoever binds it. */
    public static void bindServices() {
        // Each test is a new device: the database helper, FileProvider roots and sync listeners of
        // the one before go.
        ReflectionHelpers.setStaticField(DBHelper.class, "mInstance", null);
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        Robolectric.setupContentProvider(DataProvider.class, AUTHORITY);
        ShadowSyncStatus.observers.clear();
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), DBAdapter.class),
                Robolectric.setupService(DBAdapter.class).onBind(null));
        // On a device the public Pictures and Documents folders lie under the external storage
        // root, which the FileProvider's external-path entries start from.
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        // No network checks against hosts outside this machine.
        shadowOf(app().getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    /** The sign-in screen as the AccountManager opens it through the app's authenticator. */
    public static LoginActivity loginScreen() throws Exception {
        Intent login = new Authenticator(app()).addAccount(null, ACCOUNT_TYPE, "Full access", null, null)
                .getParcelable(AccountManager.KEY_INTENT);
        return Robolectric.buildActivity(LoginActivity.class, login).setup().get();
    }

    /** Types the name and password, ticks the terms and taps the button, as a user does. */
    public static void submit(LoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.acceptTerms).performClick();
        login.findViewById(R.id.login).performClick();
    }

    /** Signs in through the sign-in screen and returns the account it makes. */
    public static Account signIn(String user, String password) throws Exception {
        submit(loginScreen(), user, password);
        waitFor(() -> AccountManager.get(app()).getAccountsByType(ACCOUNT_TYPE).length > 0);
        return AccountManager.get(app()).getAccountsByType(ACCOUNT_TYPE)[0];
    }

    /** Runs the sync as the sync framework does: on a thread of its own. */
    public static SyncResult sync(Account account) throws InterruptedException {
        SyncResult result = new SyncResult();
        Thread sync = new Thread(() -> {
            try (ContentProviderClient provider = app().getContentResolver().acquireContentProviderClient(AUTHORITY)) {
                new SyncAdapter(app(), true).onPerformSync(account, new Bundle(), AUTHORITY, provider, result);
            }
        });
        sync.start();
        waitFor(() -> !sync.isAlive());
        for (SyncStatusObserver observer : new ArrayList<>(ShadowSyncStatus.observers)) {
            observer.onStatusChanged(ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    /** Runs the main looper until the condition holds: background work posts back to it. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    public static <T extends Activity> T start(Class<T> activity, Intent intent) {
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    /** The credentials the sync hands the services for a seed user: name, id and a stand-in session token. */
    public static AuthCredentials credentials(String username) {
        AuthCredentials credentials = new AuthCredentials();
        credentials.setUsername(username);
        credentials.setUserId(StandInServer.user(username).get("id").getAsInt());
        credentials.setToken(StandInServer.token(username));
        return credentials;
    }

    /** The rows of a RecyclerView list as its adapter binds them, with their click listeners. */
    @SuppressWarnings("unchecked")
    public static List<View> rows(RecyclerView list) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            rows.add(holder.itemView);
        }
        return rows;
    }
}
