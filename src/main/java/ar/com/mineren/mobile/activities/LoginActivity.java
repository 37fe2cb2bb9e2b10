/*
 * Collects a username and password, checks them with the server authenticator on a background
 * task, then trades the returned token for a Firebase sign-in and records the account in the
 * Android AccountManager. The sign-in button calls submit(), whose AsyncTask packs the server
 * result into an Intent. On success, loginFirebase() signs in with the custom token, adds the
 * Firebase ID token and its claims to that same Intent, and passes it to finishLogin().
 * finishLogin() then stores or updates the account, reports the result, turns on periodic sync,
 * registers a notification channel and opens MainActivity. The static fields authtokenType,
 * accountName and authToken hold values from the latest run.
 */
package ar.com.mineren.mobile.activities;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SyncRequest;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ar.com.mineren.mobile.R;
import ar.com.mineren.mobile.security.AuthCredentials;
import ar.com.mineren.mobile.security.SecurityUtil;
import ar.com.mineren.mobile.sync.SyncAdapter;

import com.auth0.android.jwt.Claim;
import com.auth0.android.jwt.JWT;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

/**
 * Activity which displays login screen to the user.
 */
public class LoginActivity extends AccountAuthenticatorActivity {

    public static final String LOG_TAG = "LoginActivity";
    public final static String ARG_ACCOUNT_TYPE = "ACCOUNT_TYPE";
    public final static String ARG_AUTH_TYPE = "AUTH_TYPE";
    public final static String ARG_ACCOUNT_NAME = "ACCOUNT_NAME";
    public final static String ARG_IS_ADDING_NEW_ACCOUNT = "IS_ADDING_ACCOUNT";
    public static final String PARAM_USER_PASS = "USER_PASS";
    /**
     * Request code checked in onActivityResult. A result with this code and RESULT_OK goes
     * straight to loginFirebase, so its Intent must carry a Firebase custom token under
     * KEY_AUTHTOKEN.
     */
    private final int REQ_SIGNUP = 1;
    private AccountManager mAccountManager;
    public static String authtokenType;
    /**
     * Set from the launching Intent in onCreate. finishLogin declares a local of the same name, so
     * it never writes this field.
     */
    public static String accountName;
    private EditText userText, passText;
    private Button signinButton;
    private CheckBox acceptTerms;
    private TextView privacyPolicy, termsService;
    private ProgressDialog prgDialog;

    public static final String ERROR_MESSAGE = "Usuario o Contreaseña Incorrectos. Verifique la información ingresada";
    public static final String KEY_ERROR_MESSAGE = "ERR_MSG";
    private FirebaseAuth mAuth;
    private FirebaseAuth.AuthStateListener mAuthListener;
    /**
     * Written in finishLogin. It ends up holding the Firebase ID token, not the server token,
     * because loginFirebase overwrites KEY_AUTHTOKEN before finishLogin reads it.
     */
    public  static String authToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Lifts StrictMode thread checks for the main thread, so disk or network calls made on it
        // are not flagged.
        StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(threadPolicy);
        userText = findViewById(R.id.username);
        passText = findViewById(R.id.password);
        signinButton = findViewById(R.id.login);
        acceptTerms = findViewById(R.id.acceptTerms);
        privacyPolicy = findViewById(R.id.privacyPolicy);
        termsService = findViewById(R.id.termsService);
        mAccountManager = AccountManager.get(getBaseContext());
        privacyPolicy.setMovementMethod(LinkMovementMethod.getInstance());
        termsService.setMovementMethod(LinkMovementMethod.getInstance());

        // [START initialize_auth]
        mAuth = FirebaseAuth.getInstance();
        // [END initialize_auth]

        // [START auth_state_listener]
        mAuthListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
                FirebaseUser user = firebaseAuth.getCurrentUser();
                if (user != null) {
                    // User is signed in
                    Log.d(LOG_TAG, "onAuthStateChanged:signed_in:" + user.getUid());
                } else {
                    // User is signed out
                    Log.d(LOG_TAG, "onAuthStateChanged:signed_out");
                }
            }
        };
        // [END auth_state_listener]

        accountName = getIntent().getStringExtra(ARG_ACCOUNT_NAME);
        // Falls back to "Full access" when the caller passed no token type. finishLogin sets the
        // same value again when adding an account.
        authtokenType = getIntent().getStringExtra(ARG_AUTH_TYPE);
        if (authtokenType == null)
            authtokenType = "Full access";

        // Pre-fills the username when re-authenticating a known account.
        if (accountName != null) {
            userText.setText(accountName);
        }

        signinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String user = userText.getText().toString();
                String password = passText.getText().toString();

                // Checks use trimmed text, so a field of only spaces, e.g. "  ", is rejected. The
                // untrimmed values are what submit() sends.
                if (user.trim().length() == 0) {
                    userText.setError(getString(R.string.field_not_empty));
                } else if (password.trim().length() == 0) {
                    passText.setError(getString(R.string.field_not_empty));
                } else {
                    // Indeterminate, non-cancelable dialog. It closes on a server error, when the
                    // Firebase sign-in completes, or in onDestroy.
                    prgDialog = ProgressDialog.show(view.getContext(), getResources().getString(R.string.ingresar), getResources().getString(R.string.loading), true, false);
                    submit();
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // [START add_auth_listener]
        mAuth.addAuthStateListener(mAuthListener);
        // [END add_auth_listener]
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent intent) {
        // A result from the signup request skips the server step and goes directly to Firebase
        // sign-in.
        if (requestCode == REQ_SIGNUP && resultCode == RESULT_OK) {
            loginFirebase(intent);
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Mirrors the registration in onStart, so the listener never outlives the visible
        // activity.
        if (mAuthListener != null) {
            mAuth.removeAuthStateListener(mAuthListener);
        }
    }

    public void submit() {
        final String userName = userText.getText().toString();
        final String userPass = passText.getText().toString();
        getIntent();
        // Read on the UI thread and captured as final, so the background task and the result
        // Intent use the value present at click time.
        final String accountType =
                getIntent().getStringExtra(ARG_ACCOUNT_TYPE);

        new AsyncTask<String, Void, Intent>() {

            @Override
            protected Intent doInBackground(final String... params) {
                Log.d(LOG_TAG, "Started authenticating");
                // The actual authentication against the server is done
                // by the server authenticator held in SecurityUtil.
                final Bundle data = new Bundle();
                // Any exception from the server call becomes a KEY_ERROR_MESSAGE extra. Because
                // the key is present even when getMessage() is null, onPostExecute still takes the
                // error branch.
                try {
                    AuthCredentials authCredentials = SecurityUtil.sServerAuthenticate.userSignIn(userName,
                            userPass, authtokenType);
                    String authtoken = authCredentials.getToken();

                    data.putString(AccountManager.KEY_ACCOUNT_NAME, userName);
                    data.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
                    data.putString(AccountManager.KEY_AUTHTOKEN, authtoken);
                    // The user id travels as a string. When a new account is added, finishLogin
                    // copies it into the account's user data.
                    data.putString("DATA_USERID", String.valueOf(authCredentials.getUserId()));
                    // The password is carried forward so finishLogin can store it on the account.
                    data.putString(PARAM_USER_PASS, userPass);
                } catch (Exception e) {
                    data.putString(KEY_ERROR_MESSAGE, e.getMessage());
                }
                final Intent res = new Intent();
                res.putExtras(data);
                return res;
            }

            @Override
            protected void onPostExecute(final Intent intent) {
                // Runs on the UI thread. The error path closes the dialog here; the success path
                // leaves it open until the Firebase sign-in completes.
                if (intent.hasExtra(KEY_ERROR_MESSAGE)) {
                    dismissProgressDialog();
                    Toast.makeText(getBaseContext(), intent.getStringExtra(KEY_ERROR_MESSAGE), Toast.LENGTH_SHORT).show();
                } else {
                    loginFirebase(intent);
                }
            }
        }.execute();
    }

    /**
     * Does nothing if no dialog was ever shown or it is already closed, so any path may call it.
     */
    private void dismissProgressDialog() {
        if (prgDialog != null && prgDialog.isShowing())
            prgDialog.dismiss();
    }

    /**
     * Expects KEY_AUTHTOKEN to hold a Firebase custom token. Both submit() and onActivityResult
     * feed it.
     */
    private void loginFirebase(final Intent intent) {
        String authtoken = intent.getStringExtra(AccountManager.KEY_AUTHTOKEN);

        mAuth.signInWithCustomToken(authtoken).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(Task<AuthResult> task) {
                Log.d(LOG_TAG, "Firebase signInWithCustomToken:onComplete:" + task.isSuccessful());
                // Closed before branching, so the dialog goes away on both success and failure.
                dismissProgressDialog();

                if (task.isSuccessful()) {
                    FirebaseUser mFirebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                    // If no current user is found, nothing further happens: no message appears and
                    // the activity stays open.
                    if (mFirebaseUser != null) {
                        AuthCredentials authCreds = new AuthCredentials();
                        // Requests the ID token without a forced refresh and reads its value
                        // immediately.
                        String jwToken = mFirebaseUser.getIdToken(false).getResult().getToken();
                        Log.d(LOG_TAG, "FIREBASE TOKEN received");
                        JWT jwt = new JWT(jwToken);
                        // Both claims are read as integers. AuthCredentials derives isExternal()
                        // from the values set here.
                        Claim jClaim = jwt.getClaim("idTipoEmpresa");
                        authCreds.setCompanyType(jClaim.asInt());
                        jClaim = jwt.getClaim("idTipoUsuario");
                        authCreds.setUserTypeId(jClaim.asInt());

                        intent.putExtra("IS_EXTERNAL", authCreds.isExternal());
                        // Replaces the server's custom token with the Firebase ID token.
                        // finishLogin stores and parses this ID token instead.
                        intent.putExtra(AccountManager.KEY_AUTHTOKEN, jwToken);
                        intent.putExtra("USER_TYPE_ID", String.valueOf(authCreds.getUserTypeId()));

                        finishLogin(intent);
                    }
                } else {
                    Log.w(LOG_TAG, "Firebase signInWithCustomToken", task.getException());
                    Toast.makeText(getBaseContext(), getResources().getString(R.string.authentication_error), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Uses the Intent built by submit() and loginFirebase(). It needs the account name, type,
     * password, token and user-data extras already set.
     */
    private void finishLogin(Intent intent) {
        Log.d(LOG_TAG, "Finish Login");
        String accountName = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        String accountPassword = intent.getStringExtra(PARAM_USER_PASS);
        authToken = intent.getStringExtra(AccountManager.KEY_AUTHTOKEN);
        final Account account = new Account(accountName, intent.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE));
        // Only when the caller asked to add an account is the account created along with its token
        // and user data. Otherwise the existing account only gets its password replaced; its token
        // and user data stay as they were.
        if (getIntent().getBooleanExtra(ARG_IS_ADDING_NEW_ACCOUNT, false)) {
            Log.d(LOG_TAG, "finishLogin > addAccountExplicitly");
            authtokenType = "Full access";

            mAccountManager.addAccountExplicitly(account, accountPassword, null);
            mAccountManager.setAuthToken(account, authtokenType, authToken);
            mAccountManager.setUserData(account, "DATA_USERID", intent.getStringExtra("DATA_USERID"));
            mAccountManager.setUserData(account, "USER_TYPE_ID", intent.getStringExtra("USER_TYPE_ID"));
            mAccountManager.setUserData(account, "IS_EXTERNAL", String.valueOf(intent.getBooleanExtra("IS_EXTERNAL", false)));
            // The company id comes from the idEmpresa claim of the Firebase ID token, read as a
            // string.
            mAccountManager.setUserData(account, "COMPANY_ID", new JWT(authToken).getClaim("idEmpresa").asString());
            mAccountManager.setUserData(account, "USERNAME", intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
            mAccountManager.setUserData(account, PARAM_USER_PASS, accountPassword);
        } else {
            Log.d(LOG_TAG, "finishLogin > setPassword");
            mAccountManager.setPassword(account, accountPassword);
        }
        // The authenticator result and the activity result must be set before finish(), so the
        // AccountManager caller and any starting activity receive the Intent's extras.
        setAccountAuthenticatorResult(intent.getExtras());
        setResult(RESULT_OK, intent);
        MainActivity.generateTokenFCM();
        activateSync(account);
        createNotificationChannel();
        finish();
        // Launched after finish(). The login screen leaves the back stack, and MainActivity opens
        // in its place.
        startActivity(new Intent(this, MainActivity.class));
    }

    public void activateSync(Account mAccount) {
        new SyncAdapter(getBaseContext(), true, true);
        ContentResolver.setMasterSyncAutomatically(true);

        long syncInterval = SyncAdapter.SYNC_INTERVAL;
        // Half the interval, e.g. an interval of 3600 s gives a flex of 1800 s. Only the older-API
        // branch uses it.
        long flexTime = syncInterval / 2;

        // On API 30 and above, the periodic sync is added through addPeriodicSync. Lower versions
        // build a periodic SyncRequest and submit it with requestSync. Both branches mark the
        // authority syncable and enable automatic sync for the account.
        if (android.os.Build.VERSION.SDK_INT > 29) { // API 30+
            ContentResolver.setIsSyncable(mAccount, "ar.com.mineren.mobile.data", 1);
            ContentResolver.setSyncAutomatically(mAccount, "ar.com.mineren.mobile.data", true);
            ContentResolver.addPeriodicSync(mAccount, "ar.com.mineren.mobile.data", Bundle.EMPTY, syncInterval);
        } else {
            SyncRequest request = new SyncRequest.Builder().
                    syncPeriodic(syncInterval, flexTime).
                    setSyncAdapter(mAccount, "ar.com.mineren.mobile.data").
                    setExtras(Bundle.EMPTY).build();
            ContentResolver.setIsSyncable(mAccount, "ar.com.mineren.mobile.data", 1);
            ContentResolver.setSyncAutomatically(mAccount, "ar.com.mineren.mobile.data", true);
            ContentResolver.requestSync(request);
        }

        Log.i(LOG_TAG, String.format("Sync activated (%s seconds)", syncInterval));
    }

    private void createNotificationChannel() {
        CharSequence name = getString(R.string.channel_name);
        String description = getString(R.string.channel_description);
        int importance = NotificationManager.IMPORTANCE_HIGH;
        // Uses the channel id "mineRen". Creating a channel with an existing id does not change
        // its importance, so repeat logins leave the first settings in place.
        NotificationChannel channel = new NotificationChannel("mineRen", name, importance);
        channel.setDescription(description);
        // Register the channel with the system; you can't change the importance
        // or other notification behaviors after this
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (prgDialog != null && prgDialog.isShowing())
            prgDialog.dismiss();
    }

    /**
     * Returns true without inflating anything, so the options menu is empty.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return true;
    }

    /**
     * Ties the sign-in button's enabled state to the terms checkbox: checked enables it, unchecked
     * disables it.
     */
    public void onCheckboxClicked(View view) {
        if (acceptTerms.isChecked())
            signinButton.setEnabled(true);
        else signinButton.setEnabled(false);
    }
}
