package ar.com.mineren.mobile.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import ar.com.mineren.mobile.R;
import ar.com.mineren.mobile.activities.fragment.AboutFragment;
import ar.com.mineren.mobile.activities.fragment.BaseListFragment;
import ar.com.mineren.mobile.activities.fragment.BranchListFragment;
import ar.com.mineren.mobile.activities.fragment.IFragmentWithDB;
import ar.com.mineren.mobile.activities.fragment.MessageListFragment;
import ar.com.mineren.mobile.activities.fragment.OrderFilterDialogFragment;
import ar.com.mineren.mobile.activities.fragment.OrderListFragment;
import ar.com.mineren.mobile.activities.fragment.SupplyRequestListFragment;
import ar.com.mineren.mobile.model.SyncStatus;
import ar.com.mineren.mobile.net.APIServiceBase;
import ar.com.mineren.mobile.net.WebserviceContract;
import ar.com.mineren.mobile.security.AuthCredentials;
import ar.com.mineren.mobile.view.FilterNoticeDialogListener;
import ar.com.mineren.mobile.view.SortNoticeDialogListener;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;

/**
 * Pantalla principal: un menu lateral (drawer_menu_array) elige el fragmento que se muestra en
 * content_frame. Sin cuenta en el dispositivo pide al AccountManager que agregue una, lo que abre
 * LoginActivity a traves del Authenticator.
 */
public class MainActivity extends BaseInternalActivity implements FilterNoticeDialogListener, SortNoticeDialogListener {

	private static final String LOG_TAG = "MainActivity";

	public static final String EXTRA_MENU_TO_OPEN = "menu_to_open";

	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	private String[] mMenuTitles;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AccountManager accountManager = AccountManager.get(this);
		if (accountManager.getAccountsByType("ar.com.mineren.account").length == 0) {
			accountManager.addAccount("ar.com.mineren.account", "Full access", null, null, this, new AccountManagerCallback<Bundle>() {
				@Override
				public void run(AccountManagerFuture<Bundle> future) {
					try {
						Log.d(LOG_TAG, "Account added: " + future.getResult().getString(AccountManager.KEY_ACCOUNT_NAME));
					} catch (Exception e) {
						Log.w(LOG_TAG, "No account was added", e);
					}
					// LoginActivity.finishLogin opens a new MainActivity once the account exists,
					// so this one only closes.
					finish();
				}
			}, null);
			return;
		}

		setContentView(R.layout.activity_main);

		mMenuTitles = getResources().getStringArray(R.array.drawer_menu_array);
		mDrawerLayout = findViewById(R.id.drawer_layout);
		mDrawerList = findViewById(R.id.left_drawer);

		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
		mDrawerList.setAdapter(new ArrayAdapter<String>(this, R.layout.drawer_list_item, mMenuTitles));
		mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectItem(position);
			}
		});

		// The action bar home button opens and closes the drawer.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close);
		mDrawerLayout.addDrawerListener(mDrawerToggle);

		// On recreation the FragmentManager restores the fragment that was shown.
		if (savedInstanceState == null) {
			selectItem(getIntent().getIntExtra(EXTRA_MENU_TO_OPEN, 0));
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (mDrawerToggle != null) {
			mDrawerToggle.syncState();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Shows the fragment of the drawer entry at the given position.
	 */
	private void selectItem(int position) {
		Fragment fragment;
		switch (position) {
		case 0:
			fragment = new OrderListFragment();
			Bundle args = new Bundle();
			args.putInt(OrderListFragment.ARG_USER_ID, getAuthCredentials(getCurrentAccount()).getUserId());
			fragment.setArguments(args);
			break;
		case 1:
			fragment = new BranchListFragment();
			break;
		case 2:
			fragment = new SupplyRequestListFragment();
			break;
		case 3:
			fragment = new MessageListFragment();
			break;
		default:
			fragment = new AboutFragment();
			break;
		}

		// commitNow attaches the fragment at once, so it can take the DB adapter right away.
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commitNow();
		if (dbAdapter != null) {
			onDBServiceBounded();
		}

		mDrawerList.setItemChecked(position, true);
		setTitle(mMenuTitles[position]);
		mDrawerLayout.closeDrawer(mDrawerList);
	}

	/**
	 * Hands the DB adapter to the fragment shown in content_frame.
	 */
	@Override
	protected void onDBServiceBounded() {
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);

		if (fragment instanceof IFragmentWithDB) {
			((IFragmentWithDB) fragment).bindDBService(dbAdapter);
		} else if (fragment instanceof BaseListFragment) {
			((BaseListFragment) fragment).bindDBService(dbAdapter);
		}

		// SupplyRequestListFragment loads its list only in onResume and refreshData, and the
		// binding completes after onResume.
		if (fragment instanceof SupplyRequestListFragment) {
			((SupplyRequestListFragment) fragment).refreshData();
		}

		setSubtitle();
	}

	/**
	 * Shows the date of the last orders sync as the action bar subtitle.
	 */
	public void setSubtitle() {
		if (dbAdapter != null) {
			SyncStatus syncStatus = dbAdapter.getSyncStatusDAO().getSyncStatus();
			if (syncStatus != null && syncStatus.getOrdersLastSync() != null) {
				getSupportActionBar().setSubtitle("Última sincronización: "
						+ DateFormat.format("dd/MM/yyyy kk:mm", syncStatus.getOrdersLastSync()));
			}
		}
	}

	/**
	 * OrderFilterDialogFragment passes its TAG, the status filter and the type filter, in that order.
	 */
	@Override
	public void onFilterSelected(String tag, int statusFilter, int typeFilter) {
		SharedPreferences mainPreferences = getSharedPreferences(getString(R.string.environment_file_key), Context.MODE_PRIVATE);

		loadOrders(statusFilter, typeFilter, mainPreferences.getInt(getString(R.string.last_order_sort), 0));
	}

	@Override
	public void onSortingSelected(String tag, int sortIndex) {
		SharedPreferences mainPreferences = getSharedPreferences(getString(R.string.environment_file_key), Context.MODE_PRIVATE);

		loadOrders(mainPreferences.getInt(getString(R.string.last_order_filter_status), OrderFilterDialogFragment.FILTER_STATUS_ASSIGNED),
				mainPreferences.getInt(getString(R.string.last_order_filter_type), OrderFilterDialogFragment.FILTER_TYPE_ALL_BUT_PREVENTIVE),
				sortIndex);
	}

	private void loadOrders(int statusFilter, int typeFilter, int sortIndex) {
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
		if (fragment instanceof OrderListFragment) {
			((OrderListFragment) fragment).loadOrders(statusFilter, typeFilter, sortIndex);
		}
	}

	/**
	 * Gets the device's FCM token and sends it to the back-end with the user's token, off the
	 * main thread. Errors are only logged.
	 */
	public static void generateTokenFCM() {
		FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
			@Override
			public void onComplete(Task<String> task) {
				if (!task.isSuccessful()) {
					Log.w(LOG_TAG, "Fetching FCM registration token failed", task.getException());
					return;
				}

				final String fcmToken = task.getResult();
				Log.d(LOG_TAG, GlobalApplication.getAppContext().getString(R.string.msg_token_fmt, fcmToken));

				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							FCMTokenService.update(fcmToken);
						} catch (Exception e) {
							Log.e(LOG_TAG, "Couldn't send the FCM token", e);
						}
					}
				}).start();
			}
		});
	}

	/**
	 * POST v1/usuario-fcm-token through the REST API, carrying the token of the device account.
	 */
	private static class FCMTokenService extends APIServiceBase {

		static JSONObject update(String fcmToken) throws Exception {
			AccountManager accountManager = AccountManager.get(GlobalApplication.getAppContext());
			Account[] accounts = accountManager.getAccountsByType("ar.com.mineren.account");
			if (accounts.length == 0) {
				Log.w(LOG_TAG, "No account to send the FCM token for");
				return null;
			}

			AuthCredentials credentials = new AuthCredentials();
			credentials.setToken(accountManager.peekAuthToken(accounts[0], "Full access"));
			setCredentials(credentials);

			JSONObject body = new JSONObject();
			body.put(WebserviceContract.Security.FCM_TOKEN, fcmToken);
			return post("usuario-fcm-token", body.toString());
		}
	}
}
