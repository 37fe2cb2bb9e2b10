/*
 * Robolectric tests of signing in against StandInServer, which setUp starts before TestApp binds
 * the app's services and tearDown stops after each test. The first test signs in with good
 * credentials and checks the account the AccountManager then holds: its user data, the uid claim
 * in the stored token, automatic and periodic sync, and the fcmToken the server gets for the user
 * before MainActivity opens. The second checks that a bad password shows a toast and adds no
 * account. The third checks that the Authenticator returns the stored token, and signs in again
 * once that token is invalidated.
 */
package ar.com.mineren.mobile.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Intent;

import ar.com.mineren.mobile.R;
import ar.com.mineren.mobile.TestApp;
import ar.com.mineren.mobile.security.Authenticator;

import com.auth0.android.jwt.JWT;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StandInServer;

import static ar.com.mineren.mobile.TestApp.ACCOUNT_TYPE;
import static ar.com.mineren.mobile.TestApp.AUTHORITY;
import static ar.com.mineren.mobile.TestApp.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        TestApp.bindServices();
    }

    @After
    public void tearDown() {
        StandInServer.stop();
    }

    @Test
    public void rightPasswordMakesTheAccountAndOpensTheOrders() throws Exception {
        LoginActivity login = TestApp.loginScreen();
        assertFalse("the button waits for the terms", login.findViewById(R.id.login).isEnabled());

        Account account = TestApp.signIn("externo", "externo123");

        AccountManager am = AccountManager.get(app());
        assertEquals(ACCOUNT_TYPE, account.type);
        assertEquals("externo", account.name);
        assertEquals("1002", am.getUserData(account, "DATA_USERID"));
        assertEquals("4", am.getUserData(account, "USER_TYPE_ID"));
        assertEquals("true", am.getUserData(account, "IS_EXTERNAL"));
        assertEquals("externo", am.getUserData(account, "USERNAME"));
        // The token is a JWT, so the Auth0 library decodes it locally; its uid claim must match
        // DATA_USERID.
        assertEquals(Integer.valueOf(1002), new JWT(am.peekAuthToken(account, "Full access")).getClaim("uid").asInt());
        assertTrue(ContentResolver.getSyncAutomatically(account, AUTHORITY));
        // The period is in seconds: 15 * 60 is fifteen minutes for the first periodic sync
        // registered for the authority.
        assertEquals(15 * 60L, ContentResolver.getPeriodicSyncs(account, AUTHORITY).get(0).period);
        // The token reaches the server after sign-in returns, so the test polls with waitFor
        // instead of asserting at once.
        TestApp.waitFor(() -> StandInServer.user("externo").has("fcmToken"));

        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = TestApp.start(MainActivity.class, next);
        assertNotNull(main.findViewById(R.id.drawer_layout));
        assertNotNull(main.getSupportFragmentManager().findFragmentById(R.id.content_frame));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        LoginActivity login = TestApp.loginScreen();
        TestApp.submit(login, "tecnico", "mala");
        TestApp.waitFor(() -> ShadowToast.getLatestToast() != null);

        assertEquals("Usuario o contraseña incorrectos", ShadowToast.getTextOfLatestToast());
        // A refused sign-in must leave no account of the app's type behind.
        assertEquals(0, AccountManager.get(app()).getAccountsByType(ACCOUNT_TYPE).length);
    }

    @Test
    public void authenticatorHandsOnTheStoredTokenOrSignsInAgain() throws Exception {
        Account account = TestApp.signIn("tecnico", "tecnico123");
        AccountManager am = AccountManager.get(app());
        String stored = am.peekAuthToken(account, "Full access");
        Authenticator authenticator = new Authenticator(app());
        // While a token is cached, getAuthToken hands back that exact string.
        assertEquals(stored, authenticator.getAuthToken(null, account, "Full access", null).getString(AccountManager.KEY_AUTHTOKEN));

        // Invalidating drops the cached token, so the next call has to sign in again; only its uid
        // is compared, since the new string may differ.
        am.invalidateAuthToken(ACCOUNT_TYPE, stored);
        String again = authenticator.getAuthToken(null, account, "Full access", null).getString(AccountManager.KEY_AUTHTOKEN);
        assertEquals(Integer.valueOf(1001), new JWT(again).getClaim("uid").asInt());
    }
}
