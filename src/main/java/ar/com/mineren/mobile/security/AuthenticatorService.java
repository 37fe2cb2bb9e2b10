package ar.com.mineren.mobile.security;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Bound by the framework to reach the account authenticator.
 */
public class AuthenticatorService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return new Authenticator(this).getIBinder();
	}
}
