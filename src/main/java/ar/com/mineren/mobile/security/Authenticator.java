/*
 * Android account authenticator that gives AccountManager tokens for the app's accounts and falls
 * back to LoginActivity when it cannot. addAccount and getAuthToken return either a result bundle
 * or a bundle holding a LoginActivity Intent that carries the authenticator response. getAuthToken
 * first uses a cached token, then tries a silent sign-in through SecurityUtil.sServerAuthenticate
 * with the stored password, and only then falls back to the login screen. Editing properties and
 * updating credentials throw UnsupportedOperationException.
 */
package ar.com.mineren.mobile.security;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import ar.com.mineren.mobile.activities.LoginActivity;

public class Authenticator extends AbstractAccountAuthenticator {

	private static final String LOG_TAG = "Authenticator";

	/**
	 * Used both to build LoginActivity intents and to obtain the AccountManager.
	 */
	private final Context mContext;


	public Authenticator(Context context) {
		super(context);
		this.mContext = context;
	}


	/* (non-Javadoc)
	 * @see android.accounts.AbstractAccountAuthenticator#editProperties(android.accounts.AccountAuthenticatorResponse, java.lang.String)
	 */
	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
		throw new UnsupportedOperationException();
	}


	/* (non-Javadoc)
	 * @see android.accounts.AbstractAccountAuthenticator#addAccount(android.accounts.AccountAuthenticatorResponse, java.lang.String, java.lang.String, java.lang.String[], android.os.Bundle)
	 */
	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options)
			throws NetworkErrorException {
		// No account is created here: the returned Intent lets AccountManager start LoginActivity
		// with IS_ADDING_ACCOUNT set and the requested account and token types as extras.
		final Intent intent = new Intent(mContext, LoginActivity.class);
		intent.putExtra("ACCOUNT_TYPE", accountType);
		intent.putExtra("AUTH_TYPE", authTokenType);
		intent.putExtra("IS_ADDING_ACCOUNT", true);
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		final Bundle bundle = new Bundle();
		bundle.putParcelable(AccountManager.KEY_INTENT, intent);
		return bundle;
	}


	/* (non-Javadoc)
	 * @see android.accounts.AbstractAccountAuthenticator#confirmCredentials(android.accounts.AccountAuthenticatorResponse, android.accounts.Account, android.os.Bundle)
	 */
	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) throws NetworkErrorException {
		return null;
	}


	/* (non-Javadoc)
	 * @see android.accounts.AbstractAccountAuthenticator#getAuthToken(android.accounts.AccountAuthenticatorResponse, android.accounts.Account, java.lang.String, android.os.Bundle)
	 */
	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) throws NetworkErrorException {
		Log.d(LOG_TAG, "Getting the auth token");

		// Only the two known token types are accepted; any other type gets an error bundle rather
		// than an exception. A null authTokenType throws NullPointerException at this comparison.
		if (!authTokenType.equals("Read only") && !authTokenType.equals("Full access")) {
			final Bundle result = new Bundle();
			result.putString(AccountManager.KEY_ERROR_MESSAGE, "invalid authTokenType");
			return result;
		}
		final AccountManager manager = AccountManager.get(mContext);

		// peekAuthToken reads the cached token without contacting the server and yields null when
		// none is stored.
		String authToken = manager.peekAuthToken(account, authTokenType);
		Log.d(LOG_TAG, "peekAuthToken returned - " + authToken);
		if (TextUtils.isEmpty(authToken)) {
			final String password = manager.getPassword(account);
			// Silent sign-in runs only if a password is stored with the account. A failure is
			// printed and swallowed, leaving authToken empty so the login intent is returned. On
			// success, the user id is saved as DATA_USERID user data.
			if (password != null) {
				try {
					Log.d(LOG_TAG, "re-authenticating with the existing password");
					AuthCredentials authCredentials = SecurityUtil.sServerAuthenticate.userSignIn(account.name, password, authTokenType);
					authToken = authCredentials.getToken();
					manager.setUserData(account, "DATA_USERID", String.valueOf(authCredentials.getUserId()));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// A null or empty token skips this branch and leads to the login intent, which is
		// prefilled with the account name and type.
		if (!TextUtils.isEmpty(authToken)) {
			final Bundle result = new Bundle();
			result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
			result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
			result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
			return result;
		}

		final Intent intent = new Intent(mContext, LoginActivity.class);
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		intent.putExtra("ACCOUNT_TYPE", account.type);
		intent.putExtra("AUTH_TYPE", authTokenType);
		intent.putExtra("ACCOUNT_NAME", account.name);
		final Bundle bundle = new Bundle();
		bundle.putParcelable(AccountManager.KEY_INTENT, intent);
		return bundle;
	}


	/* (non-Javadoc)
	 * @see android.accounts.AbstractAccountAuthenticator#getAuthTokenLabel(java.lang.String)
	 */
	@Override
	public String getAuthTokenLabel(String authTokenType) {
		// Unknown types still get a label: the type with " (Label)" appended, so "Custom" gives
		// "Custom (Label)".
		if ("Full access".equals(authTokenType)) {
			return "Full access to an Example account";
		} else if ("Read only".equals(authTokenType)) {
			return "Read only access to an Example account";
		} else {
			return authTokenType + " (Label)";
		}
	}


	/* (non-Javadoc)
	 * @see android.accounts.AbstractAccountAuthenticator#updateCredentials(android.accounts.AccountAuthenticatorResponse, android.accounts.Account, java.lang.String, android.os.Bundle)
	 */
	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) throws NetworkErrorException {
		throw new UnsupportedOperationException();
	}


	/* (non-Javadoc)
	 * @see android.accounts.AbstractAccountAuthenticator#hasFeatures(android.accounts.AccountAuthenticatorResponse, android.accounts.Account, java.lang.String[])
	 */
	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) throws NetworkErrorException {
		// No specific features are supported, so every query answers false.
		final Bundle result = new Bundle();
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
		return result;
	}

}
