/*
 * Checks whether local data is waiting to be uploaded and, if so, asks the Android sync framework
 * for a manual, expedited sync, then reports the outcome in a toast. UploadPendingChanges is the
 * entry point. It asks isDataPendingToSync about four DAO flags and then calls TriggerRefresh,
 * which uses the first account of a fixed type. isNetworkAvailable probes connectivity: it needs
 * an active Wi-Fi or mobile network and a successful HTTP request made through isGoogleAvailable.
 * Its result only changes what gets logged.
 */
package ar.com.mineren.mobile.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import ar.com.mineren.mobile.R;
import ar.com.mineren.mobile.db.DBAdapter;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.net.HttpURLConnection;
import java.net.URL;

public class SyncUtils {
    private static final String LOG_TAG = "SyncUtils";
    /**
     * Result codes that TriggerRefresh returns and that UploadPendingChanges maps to toast
     * messages.
     */
    public static final int SYNC_REQUEST_OK = 1;
    public static final int NO_ACCOUNT_ERROR = 2;
    public static final int NETWORK_ERROR = 3;

    public static void UploadPendingChanges(DBAdapter dba, Context context){
        // A null context returns before the database is checked, because both the toasts and the
        // account lookup need one.
        if (context == null) return;
        //Disparo la sincronizacion de datos, si hay algun dato.
        if (SyncUtils.isDataPendingToSync(dba)){
            Log.i(LOG_TAG, "Comenzando con la Sincronización");
            // Each result code shows its own string resource as a long toast; any other code shows
            // no message.
            switch (SyncUtils.TriggerRefresh(context)) {
                case SyncUtils.SYNC_REQUEST_OK:
                    Toast.makeText(context, R.string.synchronizing, Toast.LENGTH_LONG).show();
                    Log.i(LOG_TAG, "Sincronización realizada.");
                    break;
                case SyncUtils.NO_ACCOUNT_ERROR:
                    Toast.makeText(context, R.string.no_account_error, Toast.LENGTH_LONG).show();
                    break;
                case SyncUtils.NETWORK_ERROR:
                    Toast.makeText(context, R.string.no_connection, Toast.LENGTH_LONG).show();
                    break;
            }
        }
    }

    /**
     * Requests a sync on the first account of type "ar.com.mineren.account". Lack of
     * connectivity is only logged, and the request is still made. Returns NO_ACCOUNT_ERROR when no
     * such account exists.
     */
    public static int TriggerRefresh(Context context) {
        AccountManager accountManager = AccountManager.get(context);
        boolean isOnline = isNetworkAvailable(context);

        if (!isOnline){
            Log.w(LOG_TAG, "Intento de refresh con Internet/conectividad no disponible (posible falsa alarma).");
        }

        Account[] accounts = accountManager.getAccountsByType("ar.com.mineren.account");

        if (accounts.length > 0) {
            Account account = accounts[0];

            Bundle extras = new Bundle();
            // MANUAL and EXPEDITED ask the framework to run this sync promptly, ahead of scheduled
            // syncs.
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            ContentResolver.requestSync(account, "ar.com.mineren.mobile.data", extras);
            // Switches on the device-wide auto-sync setting after the request has been made.
            ContentResolver.setMasterSyncAutomatically(true);

            return SYNC_REQUEST_OK;
        }
        else{
            return NO_ACCOUNT_ERROR;
        }
    }

    private static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Only an active network that is connected or connecting, and whose type is Wi-Fi or
        // mobile, goes on to the HTTP probe; a null active network or any other type returns false
        // without a request.
        if (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting()) {
            Log.d(LOG_TAG, "Type: " + activeNetworkInfo.getType());
            if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI || activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                Log.d(LOG_TAG, "Internet disponible: " + isGoogleAvailable());
                return isGoogleAvailable();
            }
        }
        return false;
    }

    /**
     * Checks four sources in a fixed order and returns true at the first hit, so the later DAOs
     * are not queried once one of them reports pending data.
     */
    public static Boolean isDataPendingToSync(DBAdapter dba) {

        if (dba.getSyncUploadDAO().areDataPendingToSync()){
            return true;
        }

        if (dba.getOrderMediaDAO().areDataPendingToSync()){
            return true;
        }

        if (dba.getOrderDAO().areOrdersPendingToSync()){
            return true;
        }

        if (dba.getOrderHistoryDAO().areOrderHistoryPendingToDeleteSync()){
            return true;
        }

        return false;
    }

    /**
     * Makes an HTTP GET to a fixed URL with a 1.5-second connect timeout. It returns true only for
     * status 200; any exception, such as a timeout or no route, is logged and yields false.
     */
    public static boolean isGoogleAvailable() {
        try {
            URL url = new URL("http://www.google.com");
            HttpURLConnection urlc = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            urlc.setRequestProperty("User-Agent", "Test");
            // Connection: close stops the probe from holding on to a keep-alive connection.
            urlc.setRequestProperty("Connection", "close");
            urlc.setConnectTimeout(1500);
            urlc.connect();

            return (urlc.getResponseCode() == HttpURLConnection.HTTP_OK);
        } catch (Exception e) {
            Log.d(LOG_TAG, "Couldn't check internet connection Exception is : " + e);
            return false;
        }
    }
}
