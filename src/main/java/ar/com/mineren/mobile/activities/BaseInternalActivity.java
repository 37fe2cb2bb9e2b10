package ar.com.mineren.mobile.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;

import androidx.appcompat.app.AppCompatActivity;

import ar.com.mineren.mobile.db.DBAdapter;
import ar.com.mineren.mobile.security.AuthCredentials;

/**
 * Base for the screens of a signed-in user. It binds DBAdapter on every onStart and unbinds it in
 * onStop; onDBServiceBounded runs each time the binding completes.
 */
public abstract class BaseInternalActivity extends AppCompatActivity {

	protected DBAdapter dbAdapter;
	private Boolean mBound = false;

	protected abstract void onDBServiceBounded();

	@Override
	protected void onStart() {
		super.onStart();
		// Bind to DBAdapter
		Intent intent = new Intent(this, DBAdapter.class);
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mBound) {
			unbindService(mConnection);
			mBound = false;
		}
	}

	/**
	 * Credentials from the account's user data, as LoginActivity.finishLogin stores them.
	 */
	protected AuthCredentials getAuthCredentials(Account account) {
		AccountManager accountManager = AccountManager.get(this);
		AuthCredentials authCredentials = new AuthCredentials();
		authCredentials.setToken(accountManager.peekAuthToken(account, "Full access"));
		authCredentials.setUsername(accountManager.getUserData(account, "USERNAME"));
		authCredentials.setUserId(Integer.parseInt(accountManager.getUserData(account, "DATA_USERID")));
		authCredentials.setUserTypeId(Integer.parseInt(accountManager.getUserData(account, "USER_TYPE_ID")));
		authCredentials.setExternal(Boolean.parseBoolean(accountManager.getUserData(account, "IS_EXTERNAL")));
		return authCredentials;
	}

	protected Account getCurrentAccount() {
		return AccountManager.get(this).getAccountsByType("ar.com.mineren.account")[0];
	}

	public boolean isCameraAvailable() {
		return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
	}

	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Bound to DBAdapter, cast the IBinder and get the DBAdapter instance
			DBAdapter.DBLocalBinder binder = (DBAdapter.DBLocalBinder) service;
			dbAdapter = binder.getService();
			mBound = true;
			onDBServiceBounded();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mBound = false;
		}
	};
}
