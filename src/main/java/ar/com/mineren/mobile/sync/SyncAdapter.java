/*
 * Runs one background sync pass that pushes local field work to the server and pulls orders,
 * supply requests and branch counts into the app's ContentProvider. onPerformSync fetches an auth
 * token, builds AuthCredentials from the account's user data and reads the last-sync timestamps
 * from the SyncStatus row. It then calls a fixed series of steps: location, service costs, file
 * and queued-change uploads, unassigned-order cleanup, task and order downloads, supply requests,
 * counter-recovery counts, assigned-order check and finally a database integrity check. Most steps
 * catch their own exceptions and hand them to reportException, which files a bug report, stores a
 * local message through the shared messageManager and may post a notification. Downloads are
 * two-phase: ids are queued in SyncDownload by insertDownloadTask, and processSyncDownloadTasks
 * fetches each queued row and deletes it only after it is stored.
 */
package ar.com.mineren.mobile.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import ar.com.mineren.mobile.R;
import ar.com.mineren.mobile.activities.MainActivity;
import ar.com.mineren.mobile.activities.OrderActivity;
import ar.com.mineren.mobile.activities.fragment.OrderListFragment;
import ar.com.mineren.mobile.db.AssetChangeRequestDAO;
import ar.com.mineren.mobile.db.AssetCounterDAO;
import ar.com.mineren.mobile.db.AssetDAO;
import ar.com.mineren.mobile.db.DBHelper;
import ar.com.mineren.mobile.db.DataProvider;
import ar.com.mineren.mobile.db.DataUtils;
import ar.com.mineren.mobile.db.IntegrityProblem;
import ar.com.mineren.mobile.db.OrderCostDAO;
import ar.com.mineren.mobile.db.OrderDAO;
import ar.com.mineren.mobile.db.OrderHistoryDAO;
import ar.com.mineren.mobile.db.OrderMediaDAO;
import ar.com.mineren.mobile.db.OrderMediaTempDAO;
import ar.com.mineren.mobile.db.SpareRequestDAO;
import ar.com.mineren.mobile.db.SupplyRequestDAO;
import ar.com.mineren.mobile.db.SyncDownloadDAO;
import ar.com.mineren.mobile.db.SyncTaskDAO;
import ar.com.mineren.mobile.db.SyncUploadDAO;
import ar.com.mineren.mobile.db.tables.OrderTable;
import ar.com.mineren.mobile.model.Asset;
import ar.com.mineren.mobile.model.AssetChangeRequest;
import ar.com.mineren.mobile.model.Order;
import ar.com.mineren.mobile.model.OrderHistory;
import ar.com.mineren.mobile.model.OrderMedia;
import ar.com.mineren.mobile.model.OrderMediaTemp;
import ar.com.mineren.mobile.model.OrderStatus;
import ar.com.mineren.mobile.model.Sector;
import ar.com.mineren.mobile.model.SpareRequest;
import ar.com.mineren.mobile.model.SupplyRequest;
import ar.com.mineren.mobile.model.SyncDownload;
import ar.com.mineren.mobile.model.SyncTask;
import ar.com.mineren.mobile.model.SyncUpload;
import ar.com.mineren.mobile.net.APIContract;
import ar.com.mineren.mobile.net.APIException;
import ar.com.mineren.mobile.net.APIUtils;
import ar.com.mineren.mobile.net.WebserviceContract;
import ar.com.mineren.mobile.net.WebserviceResultCodes;
import ar.com.mineren.mobile.net.WebserviceUtils;
import ar.com.mineren.mobile.security.AuthCredentials;
import ar.com.mineren.mobile.security.TokenExpiredException;
import ar.com.mineren.mobile.services.AssetChangeRequestService;
import ar.com.mineren.mobile.services.AssetService;
import ar.com.mineren.mobile.services.BranchService;
import ar.com.mineren.mobile.services.BugReporter;
import ar.com.mineren.mobile.services.FileUploader;
import ar.com.mineren.mobile.services.IUploadService;
import ar.com.mineren.mobile.services.LocationService;
import ar.com.mineren.mobile.services.MessageManager;
import ar.com.mineren.mobile.services.OrderCostService;
import ar.com.mineren.mobile.services.OrderHistoryService;
import ar.com.mineren.mobile.services.OrderMediaService;
import ar.com.mineren.mobile.services.OrderService;
import ar.com.mineren.mobile.services.ServiceCostService;
import ar.com.mineren.mobile.services.SpareRequestService;
import ar.com.mineren.mobile.services.SupplyRequestService;
import ar.com.mineren.mobile.view.UIHelper;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.apache.commons.io.FilenameUtils;
import org.apache.http.auth.AuthenticationException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Define a sync adapter for the app.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {

    /**
     * Tag for the log lines of the constructors, onPerformSync and a few helpers; many other
     * methods pass the literal "SyncAdapter" instead, so changing this value does not move those
     * lines.
     */
    public static final String LOG_TAG = "SyncAdapter";
    /**
     * Obtained once per adapter from the constructor's context; used for the blocking token fetch,
     * the user data read by getAuthCredentials and the account removal after too many token
     * failures.
     */
    private final AccountManager mAccountManager;

    // Minutes between each synchronization process
    public static final long SYNC_INTERVAL_IN_MINUTES = 15L;
    public static final long SECONDS_PER_MINUTE = 60L;
    public static final long MILLISECONDS_PER_SECOND = 1000L;
    /**
     * Interval in seconds, not milliseconds: 15 * 60 = 900. MILLISECONDS_PER_SECOND is not applied
     * to it, so a caller needing milliseconds has to multiply by 1000 itself.
     */
    public static final long SYNC_INTERVAL =
            SYNC_INTERVAL_IN_MINUTES * SECONDS_PER_MINUTE;

    /**
     * Threshold used by handleTokenExpiredException: once the stored auth_errors count is 5 or
     * more, the account is removed instead of another failure being counted.
     */
    private final int AUTH_ERRORS_MAX_TRIES = 5;

    /**
     * Look-back for lastOrdersSync when the SyncStatus row exists but orders_last_sync is null:
     * the date used is 15 days before the moment the pass starts.
     */
    private final int DEFAULT_LAST_SYNC_ORDERS_DAYS_PREV = 15;
    private final int DEFAULT_LAST_SYNC_SUPPLY_DAYS_PREV = 15;
    /**
     * Look-back in hours for lastCountersRecSync when counters_rec_last_sync is null. It equals
     * the 12-hour gate in checkCountersRecoveryStatus, so a first pass computes a gap of at least
     * 12 whole hours and fetches the branch counts at once.
     */
    private final int DEFAULT_LAST_SYNC_COUNTERS_REC_HOURS_PREV = 12;

    /**
     * Recreated at the start of every onPerformSync around that pass's provider client;
     * reportException and every message helper write through it, so none of them may run before
     * onPerformSync has set it.
     */
    private MessageManager messageManager = null;
    /**
     * Kept from the constructor; reportException takes its main looper, onPerformSync gets
     * DBHelper through it and removeAccount sends its broadcast with it, while the notification
     * code goes through getContext().
     */
    private Context context = null;

    /**
     * Set up the sync adapter
     * @param context the context to access resources
     * @param autoInitialize allows the framework to automatically sync with the remote
     */
    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);

        Log.i(LOG_TAG, "SyncAdapter created");

        this.context = context;

        mAccountManager = AccountManager.get(context);
    }

    /**
     * Set up the sync adapter, also allowing parallel syncs to be configured.
     */
    public SyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
        Log.i(LOG_TAG, "SyncAdapter created (second constructor)");

        this.context = context;

        mAccountManager = AccountManager.get(context);

    }

    /**
     * Called by the Android system in response to a request to run the sync adapter.
     *
     * <p>Reads the last sync dates from the local sync status, uploads the local changes,
     * downloads tasks, supply requests and counter recovery statuses, and finally validates
     * the database integrity, downloading again the orders that have problems.
     *
     * <p>The syncResult argument allows you to pass information back to the method that triggered
     * the sync.
     */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult) {

        Log.i(LOG_TAG, "Starting synchronization");

        // One MessageManager per pass, bound to the provider client the framework hands to this
        // call; it must exist before the first reportException below can store a message.
        messageManager = new MessageManager(provider);

        // Contains the token to be used to access the server
        String authToken;

        // These three dates stay null unless the SyncStatus row is found, and they are passed on
        // as they are to downloadTasks, downloadSupplyRequests and checkCountersRecoveryStatus.
        Date lastOrdersSync = null;
        Date lastSuppliesSync = null;
        Date lastCountersRecSync = null;

        try {
            // Blocks this sync thread until the authenticator returns a token for the "Full
            // access" type; with notifyAuthFailure set to true the AccountManager posts its own
            // notification when the user must sign in again. Any failure is counted as an auth
            // exception and ends the pass before anything is sent.
            authToken = mAccountManager.blockingGetAuthToken(account, "Full access", true);
        } catch (Exception e) {
            //The call to blockingGetAuthToken failed, update syncResult and return
            syncResult.stats.numAuthExceptions++;
            Log.e(LOG_TAG, "Error getting the Account token.", e);
            return;
        }

        // Set to true only when orders_last_sync is null; downloadTasks passes it to
        // getOrdersToDownload as its fullReload flag, which asks the server for the whole assigned
        // list instead of the changes since a date.
        Boolean isTotalMasterDataSync = false;

        // Built once and shared by every step: user id and external flag from the account's user
        // data, token from the call above, username from the account name.
        AuthCredentials authCredentials = getAuthCredentials(authToken, account);

        Cursor c = null;

        try {
            Date lastMasterDataSync;
            // SyncStatus is read through its lookup URI with no selection, and only the first row
            // of the result is used.
            c = provider.query(DataProvider.SyncStatus.LOOKUP_CONTENT_URI, null, null, null, null);

            // Without a first row every date stays null and the full-reload flag stays false; the
            // steps below still run.
            if (c.moveToFirst()){
                lastMasterDataSync = Calendar.getInstance().getTime();
                Calendar ca = Calendar.getInstance();
                ca.set(Calendar.YEAR, 2005);
                ca.set(Calendar.MONTH, 0);
                ca.set(Calendar.DAY_OF_MONTH, 1);
                lastMasterDataSync = ca.getTime();

                // Default for the order window: the current time moved back
                // DEFAULT_LAST_SYNC_ORDERS_DAYS_PREV days, replaced below when orders_last_sync
                // holds a value.
                lastOrdersSync = Calendar.getInstance().getTime();
                ca = Calendar.getInstance();
                ca.add(Calendar.DAY_OF_MONTH, -DEFAULT_LAST_SYNC_ORDERS_DAYS_PREV);
                lastOrdersSync = ca.getTime();

                lastSuppliesSync = Calendar.getInstance().getTime();
                ca = Calendar.getInstance();
                ca.set(Calendar.YEAR, 2005);
                ca.set(Calendar.MONTH, 0);
                ca.set(Calendar.DAY_OF_MONTH, 1);
                lastSuppliesSync = Calendar.getInstance().getTime();
                lastSuppliesSync = ca.getTime();

                lastCountersRecSync = Calendar.getInstance().getTime();
                ca = Calendar.getInstance();
                ca.add(Calendar.DAY_OF_MONTH, -15);
                lastSuppliesSync = ca.getTime();

                // Every *_last_sync column is read back with parseDateFromSQLFormat, the
                // counterpart of the "yyyy-MM-dd kk:mm:ss" text this class writes; a value that
                // fails to parse raises ParseException, which ends the whole pass.
                if (!c.isNull(c.getColumnIndex("master_last_sync"))) {
                    lastMasterDataSync = DataUtils.parseDateFromSQLFormat(c.getString(c
                            .getColumnIndex("master_last_sync")));
                }

                // A null orders_last_sync means no order id download has stored its timestamp yet,
                // since getOrdersToDownload and syncOrders are where it is written; the dated
                // default stays in lastOrdersSync and the full-reload flag is raised.
                if (!c.isNull(c.getColumnIndex("orders_last_sync"))) {
                    lastOrdersSync = DataUtils.parseDateFromSQLFormat(c.getString(c
                            .getColumnIndex("orders_last_sync")));
                } else {
                    isTotalMasterDataSync = true;
                }

                // Obtenemos la fecha de la última sincronización de contadores
                if (!c.isNull(c.getColumnIndex("counters_last_sync"))) {
                    DataUtils.parseDateFromSQLFormat(c.getString(c
                            .getColumnIndex("counters_last_sync")));
                }

                //Get last Supply Sync date; if not found, default set to 15 days back.
                if (!c.isNull(c.getColumnIndex("supply_requests_last_sync"))) {
                    lastSuppliesSync = DataUtils.parseDateFromSQLFormat(c.getString(c
                            .getColumnIndex("supply_requests_last_sync")));
                }

                //Get last Counters Reception Sync date; if not found, default set to 12 hours back.
                if (!c.isNull(c.getColumnIndex("counters_rec_last_sync"))) {
                    lastCountersRecSync = DataUtils.parseDateFromSQLFormat(c.getString(c
                            .getColumnIndex("counters_rec_last_sync")));
                } else {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(new Date());
                    // Example: a pass at 18:00 with no stored value gets 06:00 of the same day, so
                    // checkCountersRecoveryStatus sees a gap of at least 12 hours and runs.
                    cal.add(Calendar.HOUR_OF_DAY, -DEFAULT_LAST_SYNC_COUNTERS_REC_HOURS_PREV);
                    lastCountersRecSync = cal.getTime();
                }

            }
        } catch (RemoteException e) {
            // Unlike the ParseException and SQLiteException handlers this one does not return, so
            // the pass continues with whatever dates had been set before the failure, which may
            // still be null.
            syncResult.stats.numIoExceptions++;
            Log.e(LOG_TAG, "Error reading Sync status information.", e);
            reportException(APIContract.Errors.SYNC_LOCAL_DATA.getCode(), "Se produjo un error al intentar leer la información del Status de la Sincronización.", e, authCredentials, provider);
        } catch (ParseException e) {
            Log.e(LOG_TAG, "Error reading Sync status dates.", e);
            reportException(APIContract.Errors.SYNC_PARSING_DATE.getCode(), "Se produjo un error al intentar interpretar las Fechas del Status de la Sincronización.", e, authCredentials, provider);
            // A stored date that cannot be parsed stops the pass here, before any upload or
            // download is attempted.
            return;
        } catch (SQLiteException e) {
            syncResult.stats.numIoExceptions++;
            Log.e(LOG_TAG, "Error reading Sync status from database.", e);
            reportException(APIContract.Errors.SYNC_GENERIC.getCode(), "Se produjo un error al intentando leer la información del Status de la Sincronización.", e, authCredentials, provider);
            return;
        } finally {
            // The cursor is closed in every outcome, including the early returns of the two
            // handlers above.
            if (c != null) {
                c.close();
            }
        }

        // Uploads run before any download: insertOrder deletes and rewrites an order's local
        // histories and spare requests, so local work is sent first; each step handles its own
        // failures, so the later steps still run when one of them fails.
        getUserLastLocation(provider, authCredentials, context);
        getServiceCost(provider, authCredentials);
        // Must run before uploadChanges: for each file it uploads it queues an "OM" row in
        // SyncUpload, which uploadChanges then sends in this same pass.
        uploadFiles(provider, authCredentials);
        uploadChanges(provider, authCredentials);
        // Handles only the "OM" rows still in the queue, such as those uploadChanges left behind
        // after a failure other than a 409 conflict, giving them a second try in this pass.
        uploadPendingOrderMedias(provider, authCredentials);
        // Removes the local orders the server reports as unassigned before new ids are queued, so
        // a removed order is not mixed into the download results below.
        getOrdersUnassigned(provider, authCredentials);

        // The full-reload flag travels here under the parameter name onlyCloseBranches and reaches
        // getOrdersToDownload as fullReload.
        downloadTasks(provider, authCredentials, lastOrdersSync, isTotalMasterDataSync);
        downloadSupplyRequests(provider, authCredentials, lastSuppliesSync);
        // Receives lastCountersRecSync, which decides whether at least 12 hours have passed since
        // the branch counts were last fetched.
        checkCountersRecoveryStatus(provider, authCredentials, lastCountersRecSync);
        // Runs after downloadTasks, so orders already downloaded in this pass are in the local
        // list and only ids still missing locally are queued and fetched.
        checkAssignedOrders(provider, authCredentials);

        Log.i(LOG_TAG, "Validating DB integrity");
        DBHelper dbHelper = DBHelper.getInstance(context);
        List<IntegrityProblem> integrityProblems = dbHelper.validateDatabaseIntegrity();
        if (integrityProblems.size() > 0) {
            // Only problems carrying a non-zero order id are re-downloaded; those with order id 0
            // are left for the message step below.
            List<Integer> integrityProbOrderIds = new ArrayList<Integer>();
            for (IntegrityProblem ip : integrityProblems) {
                if (ip.getOrderId() != 0) {
                    integrityProbOrderIds.add(ip.getOrderId());
                }
            }
            // Fetches each affected order again through OrderService.find and insertOrder, which
            // deletes and rewrites its histories and spare requests, so rows the check flagged can
            // be replaced.
            downloadOrders(provider, authCredentials, integrityProbOrderIds);

            //Reset auth error and validate integrity again...
            resetSyncAuthError(provider);
            // A second validation after the re-download; anything still wrong is turned into local
            // messages and one notification.
            integrityProblems = dbHelper.validateDatabaseIntegrity();
            if (integrityProblems.size() > 0) {
                try {
                    // The try covers the whole loop, so a failure on one problem stops the rest of
                    // the messages, but the notification below is still shown.
                    for (IntegrityProblem ip : integrityProblems) {
                        messageManager.createMessage(400, ip.getMessage(), 3);
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Error trying to create messages for the integrity problems.");
                }
                // This overload opens MainActivity with the menu_to_open extra set to 3 when the
                // notification is tapped.
                displayNotification(context.getString(R.string.new_messages));
            }
        }

        Log.i(LOG_TAG, "Synchronization finished");

    }

    /**
     * Keeps a count of token failures in SyncStatus.auth_errors. Below AUTH_ERRORS_MAX_TRIES it
     * records an I/O error and adds one; at 5 or more it records an auth error, removes the
     * account and tells the user that authentication is needed, with no tap action. Example: a
     * stored 4 is below 5 and becomes 5; the next failure reads 5 and removes the account.
     */
    private void handleTokenExpiredException(TokenExpiredException e, ContentProviderClient provider, SyncResult syncResult){
        Log.d(LOG_TAG, String.format("AuthErrors: %d", getSyncAuthErrors(provider)));
        if (getSyncAuthErrors(provider) >= AUTH_ERRORS_MAX_TRIES){
            Log.e(LOG_TAG, "Synchronization aborted by Authentication problem. Too many tries.");
            syncResult.stats.numAuthExceptions++;
            removeAccount();
            displayNotification(getContext().getResources().getString(R.string.authentication_failed_n_required), null);
        } else {
            syncResult.stats.numIoExceptions++;
            Log.w(LOG_TAG, "Synchronization aborted by Authentication problem.");
            addSyncAuthError(provider, 1);
        }

    }

    /**
     * Pulls the master data changed since lastMasterDataSync, optionally limited to some article
     * ids, in one GET and writes it in this order: cities, generic articles, clients, branches,
     * sectors, brands, articles, article spares, assets, pending asset changes, service cost,
     * causes and types. Referenced rows such as cities, clients and brands are written before rows
     * that point at them. master_last_sync moves to now only when every step succeeds; a failure
     * is reported and the stored date stays, so the next call asks for the same window.
     * TokenExpiredException is rethrown to the caller.
     */
    private void syncMasterData(AuthCredentials authCredentials, ContentProviderClient provider, Date lastMasterDataSync, List<Integer> articlesIDs) throws TokenExpiredException {
        //Synchronize Master Data
        Log.i(LOG_TAG, "Master data started synchronizing");
        try {
            //Invoca al web service para realizar la sincronización
            String lastSync = DateFormat.format("dd-MM-yyyy kk:mm:ss", lastMasterDataSync).toString();

            String uri = "/WebServiceMobileProductivo/webresources/webservice/getDatosMaestros/" + String.valueOf(authCredentials.getUserId()) + "/" + lastSync;

            // Article ids are appended as one comma-joined path segment, e.g. the ids 12 and 40
            // give ".../userId/date/12,40"; a null or empty list leaves the path without it.
            if (articlesIDs != null && articlesIDs.isEmpty() == false) {
                uri = uri + "/" + (TextUtils.join(",", articlesIDs));
                Log.d(LOG_TAG, "Master Data URL: " + uri);
            }

            // One response holds every master-data section; each process method below looks for
            // its own node and only logs an error when that node is missing, so the other sections
            // are still written.
            final JSONObject json = WebserviceUtils.getJSONResponseFromMethod(uri);

            //Insert or update provinces and cities
            processCities(provider, json);

            //Insert or update Generic Articles
            processArticleGeneric(provider, json);

            //Insert or update clients
            processClients(provider, json);

            //Insert or update branches
            processBranches(provider, json);

            //Insert or update sectors
            processSectors(provider, json);

            //Insert or update brands
            processBrands(provider, json);

            //Insert or update articles
            processArticles(provider, json);

            //Insert or update article spare
            processArticleSpare(provider, json);

            //Insert or update assets
            processAssets(provider, json);
            // Runs after processAssets, so a connection_type_id returned for a pending change
            // updates the asset row just written instead of being overwritten by it; any exception
            // here skips the remaining sections and the master_last_sync update.
            uploadAssets(provider, authCredentials);

            //Insert or update ServiceCost
            processServiceCost(provider, json);

            //Insert or update OrderCause
            processOrderCauses(provider, json);

            //Insert or update OrderTypes
            processOrderTypes(provider, json);

            ContentValues values = new ContentValues();

            // Written in the yyyy-MM-dd kk:mm:ss text that onPerformSync reads back with
            // parseDateFromSQLFormat.
            values.put("master_last_sync", DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString());

            // No selection, so the update applies to every row the provider matches for the
            // SyncStatus lookup URI.
            provider.update(DataProvider.SyncStatus.LOOKUP_CONTENT_URI, values, null, null);

            Log.i(LOG_TAG, "Master data synchronized");

        } catch (RemoteException e) {
            Log.e(LOG_TAG, "Master data failed synchronizing with local data.", e);
            reportException(WebserviceContract.Errors.SYNC_LOCAL_DATA.getCode(), "Se produjo un error al intentar sincronizar los datos maestros del Servidor con los datos Locales.", e, authCredentials, provider);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Master data error parsing element JSON.", e);
            reportException(WebserviceContract.Errors.SYNC_PARSING_JSON.getCode(), "Se produjo un error al intentar interpretar los datos maestros enviados por el Servidor.", e, authCredentials, provider);
        } catch (TokenExpiredException e) {
            Log.e(LOG_TAG, "Token Incorrecto. Aborting Sync Proccess");
            throw e;
        } catch (Exception e) {
            Log.e(LOG_TAG, "Master data failed synchronizing. Unknown error", e);
            reportException(WebserviceContract.Errors.SYNC_GENERIC.getCode(), "Se produjo un error al intentar sincronizar los datos maestros del Servidor..", e, authCredentials, provider);
        }
    }

    /**
     * Writes each "maquinas" entry as an Asset row keyed by idMaquina and each of its optional
     * claseContador entries as an AssetCounterClass row. insert is the only write for new and
     * known ids alike, matching the "inserted/updated" log text, and the logged number is the
     * count of entries received.
     */
    private void processAssets(ContentProviderClient provider, JSONObject result)
            throws RemoteException, JSONException {
        ContentValues values;
        if (result.has("maquinas")) {
            JSONArray items = result.getJSONArray("maquinas");
            JSONObject item;
            long assetID;
            for (int i = 0; i < items.length(); i++) {
                item = items.getJSONObject(i);
                values = new ContentValues();
                assetID = item.getLong("idMaquina");
                values.put("_id", assetID);
                values.put("serial_number", item.getString("nroSerie"));
                values.put("client_id", item.getInt("idEmpresa"));
                values.put("branch_id", item.getInt("idSucursal"));
                values.put("sector_id", item.getInt("idSector"));
                values.put("article_id", item.getString("idArticulo"));
                values.put("connection_type_id", item.getString("tipoConexionId"));


                provider.insert(DataProvider.Asset.CONTENT_URI, values);

                ContentValues cvs;

                // Counter classes are optional per asset; a missing claseContador node leaves that
                // asset without new class rows and is not logged.
                if (item.has("claseContador")) {
                    JSONArray counterClassArray = item.getJSONArray("claseContador");
                    JSONObject counterClassObj;
                    for (int j = 0; j < counterClassArray.length(); j++) {
                        counterClassObj = counterClassArray.getJSONObject(j);
                        cvs = new ContentValues();
                        cvs.put("asset_id", item.getLong("idMaquina"));
                        cvs.put("counter_class_id", counterClassObj.getLong("idClaseContador"));
                        cvs.put("scale_id", counterClassObj.getLong("idEscala"));

                        provider.insert(DataProvider.AssetCounterClass.CONTENT_URI, cvs);
                    }
                }
            }
            Log.d(LOG_TAG, String.format("(%s) assets inserted/updated.", items.length()));
        } else {
            Log.e(LOG_TAG, "No standard result from web method. Missing 'maquinas' node.");
        }
    }



    /**
     * Sends pending asset change requests in two ways. A request with both an old sector and a new
     * sector description goes out at once through the REST API: a sector is created, the asset is
     * fetched, given that sector and put back, and the local asset takes the new sector id. Every
     * other request joins a batch sent to putMaquinas, whose per-asset replies set the local
     * connection type on success or create a message on failure. Exceptions other than
     * RemoteException during collection reach the caller.
     */
    private void uploadAssets(ContentProviderClient provider, AuthCredentials credentials) throws Exception {
        JSONObject data = new JSONObject();
        setSecurityData(data, credentials);
        // Starting "maquinas" as an empty array makes each later accumulate append to that array;
        // without it, the first accumulate would store a single object instead of an array.
        data.accumulate("maquinas", new JSONArray());

        Cursor cursor = null;
        try {
            cursor = provider.query(DataProvider.AssetChangeRequest.CONTENT_TO_SYNC_URI, null, null, null, null);

            // No pending request returns before any request is made; the finally block still
            // closes the cursor.
            if (cursor.getCount() != 0) {
                if (cursor.moveToFirst()) {
                    do {
                        AssetChangeRequest request = AssetChangeRequestDAO.mapCursorToObject(cursor);

                        Asset asset = request.getAsset();

                        if (request.getOldSector() != null && request.getNewSectorDescription() != null) {
                            // The asset is fetched fresh from the server so the PUT below sends
                            // the server's current copy with only the sector, modifying user and
                            // modification date changed.
                            JSONObject jAsset = APIUtils.get("maquinas/" + request.getAsset().getId());

                            String assetId = jAsset.getString("idMaquina");

                            Sector sector = new Sector();
                            sector.setDescription(request.getNewSectorDescription());

                            // Send new sector request

                            JSONObject sectorResponse = APIUtils.post("sectores",
                                    WebserviceContract.Sector.toJSON(sector, asset.getBranch(), asset.getClient(), credentials.getUsername()).toString());

                            // The object returned by the sector POST, including its new idSector,
                            // replaces the asset's sector before the PUT.
                            jAsset.put("sector", sectorResponse);
                            jAsset.put("usuarioMod", credentials.getUsername());
                            jAsset.put("fechaMod", DataUtils.convertDateToJSONFormat(new Date()));

                            Log.e("SyncAdapter", "ASSET INFO UPDATE: " + jAsset.toString());

                            APIUtils.put("maquinas/" + assetId, jAsset.toString());

                            // Update sector id
                            ContentValues cv = new ContentValues();
                            cv.put("sector_id", sectorResponse.getInt("idSector"));
                            // The local asset is matched by the id from the fetched server copy,
                            // and its sector_id takes the id the server assigned to the new
                            // sector.
                            provider.update(DataProvider.Asset.CONTENT_URI, cv, BaseColumns._ID + " = ? ", new String[]{assetId});

                            // The change request row is removed here only when its connection type
                            // is not -1; otherwise it stays pending after its sector change has
                            // been sent.
                            if (request.getConnectionTypeId() != -1)
                                // Delete asset change request
                                provider.delete(DataProvider.AssetChangeRequest.CONTENT_URI, "asset_id = ? ", new String[]{assetId});
                        } else {
                            data.accumulate("maquinas", WebserviceContract.AssetChangeRequest.toJSON(request));
                        }
                    } while (cursor.moveToNext());
                }
            } else {
                // Nothing pending to sync
                return;
            }
        } catch (RemoteException e) {
            Log.e("SyncAdapter", "Error generating Asset sync data.", e);
        } finally {
            if (cursor != null)
                cursor.close();

        }

        // data always holds the "token" and "maquinas" keys at this point, so the batch goes out
        // whenever the cursor had rows or its query failed, even when every request took the REST
        // path above and the array is empty.
        if (data.length() > 0) {

            JSONObject jResult = WebserviceUtils.putJSONResponseToMethod(
                    "/WebServiceMobileProductivo/webresources/webservice/putMaquinas/" + String.valueOf(credentials.getUserId()),
                    data.toString(),
                    credentials.getToken()
            );

            // Without a "maquinas" node in the reply nothing is deleted, so the batched requests
            // stay pending for a later call.
            if (jResult.has("maquinas")) {
                JSONArray jCreatedAssets = jResult.getJSONArray("maquinas");

                for (int i = 0; i < jCreatedAssets.length(); i++) {
                    JSONObject jAsset = jCreatedAssets.getJSONObject(i);
                    int resultCode = jAsset.getInt("codigo");
                    String assetId;

                    if (resultCode == WebserviceResultCodes.OK) {

                        // On success the connection type is updated only when the reply carries
                        // tipoConexionId; other local asset fields are left as they are.
                        assetId = jAsset.getString("idMaquina").toString();

                        if (jAsset.has("tipoConexionId")) {

                            ContentValues cv = new ContentValues();
                            cv.put("connection_type_id", jAsset.getInt("tipoConexionId"));

                            provider.update(DataProvider.Asset.CONTENT_URI, cv, BaseColumns._ID + " = ? ", new String[]{assetId});

                        }

                    } else {
                        // A rejected change becomes a local message with the server's text; the
                        // log line after it records the code.
                        messageManager.createMessage(WebserviceResultCodes.ASSET_CHANGE_FAILED, jAsset.getString("mensaje"), 2);
                        Log.w("SyncAdapter", "Result code: " + String.valueOf(jAsset.getInt("codigo")));
                        assetId = jAsset.getString("idMaquina").toString();
                    }
                    // Deleted on success and failure alike, so a rejected change is not sent
                    // again; the message created above is its only trace.
                    provider.delete(DataProvider.AssetChangeRequest.CONTENT_URI, "asset_id = ? ", new String[]{assetId});
                }

            } else {
                Log.e("SyncAdapter", "No standard result from web method. Missing 'maquinas' node.");
            }
        }
    }

    /**
     * Stores each "ArtGen_Articulo" entry as an ArticleSpare row pairing IdArticulo with idArtGen;
     * there is no _id, so each entry goes through insert as given.
     */
    private void processArticleSpare(ContentProviderClient provider, JSONObject jResult) throws RemoteException, JSONException {
        if (jResult.has("ArtGen_Articulo")) {
            JSONArray articles = jResult.getJSONArray("ArtGen_Articulo");

            for (int i = 0; i < articles.length(); i++) {
                JSONObject jArt = articles.getJSONObject(i);

                ContentValues cv = new ContentValues();
                cv.put("article_id", jArt.getLong("IdArticulo"));
                cv.put("article_generic_id", jArt.getString("idArtGen"));

                provider.insert(DataProvider.ArticleSpare.CONTENT_URI, cv);
            }
            Log.d("SyncAdapter", String.format("(%s) article_spare inserted/updated.", articles.length()));
        } else {
            Log.e("SyncAdapter", "No standard result from web method. Missing 'ArtGen_Articulo' node.");
        }
    }

    /**
     * Stores each "empresas" entry as a Client row keyed by idEmpresa with denComercial as its
     * name.
     */
    private void processClients(ContentProviderClient provider, JSONObject jResult) throws RemoteException, JSONException {
        if (jResult.has("empresas")) {
            JSONArray clients = jResult.getJSONArray("empresas");

            for (int i = 0; i < clients.length(); i++) {
                JSONObject jClient = clients.getJSONObject(i);

                ContentValues cv = new ContentValues();
                cv.put(BaseColumns._ID, jClient.getLong("idEmpresa"));
                cv.put("name", jClient.getString("denComercial"));

                provider.insert(DataProvider.Client.CONTENT_URI, cv);
            }
            Log.d("SyncAdapter", String.format("(%s) clients inserted/updated.", clients.length()));
        } else {
            Log.e("SyncAdapter", "No standard result from web method. Missing 'empresas' node.");
        }
    }

    /**
     * Stores each "sucursales" entry as a Branch row; all fields but idPrestador are required, and
     * a missing one throws JSONException, which stops the master-data run.
     */
    private void processBranches(ContentProviderClient provider, JSONObject jResult) throws RemoteException, JSONException {
        if (jResult.has("sucursales")) {
            JSONArray branches = jResult.getJSONArray("sucursales");

            for (int i = 0; i < branches.length(); i++) {
                JSONObject jBranch = branches.getJSONObject(i);

                ContentValues cv = new ContentValues();
                cv.put(BaseColumns._ID, jBranch.getLong("idSucursal"));
                cv.put("name", jBranch.getString("descripcion"));
                cv.put("address", jBranch.getString("domicilio"));
                cv.put("city_id", jBranch.getString("idCiudad"));
                cv.put("phone_number", jBranch.getString("telefono"));
                cv.put("client_id", jBranch.getString("idEmpresa"));
                cv.put("latitude", jBranch.getString("latitud"));
                cv.put("longitude", jBranch.getString("longitud"));

                // provider_id is only set when idPrestador is present, so an update of an existing
                // branch without it keeps or clears the old value depending on how the insert
                // replaces rows.
                if (jBranch.has("idPrestador"))
                    cv.put("provider_id", jBranch.getString("idPrestador"));

                provider.insert(DataProvider.Branch.CONTENT_URI, cv);
            }

            Log.d("SyncAdapter", String.format("(%s) branches inserted/updated.", branches.length()));
        } else {
            Log.e("SyncAdapter", "No standard result from web method. Missing 'sucursales' node.");
        }
    }

    /**
     * Stores each "sectores" entry as a Sector row with id and description; no branch link is
     * taken from this node.
     */
    private void processSectors(ContentProviderClient provider, JSONObject jResult) throws RemoteException, JSONException {
        if (jResult.has("sectores")) {

            JSONArray sectors = jResult.getJSONArray("sectores");

            for (int i = 0; i < sectors.length(); i++) {

                JSONObject jSector = sectors.getJSONObject(i);

                ContentValues cv = new ContentValues();
                cv.put(BaseColumns._ID, jSector.getLong("idSector"));
                cv.put("description", jSector.getString("descripcion"));

                provider.insert(DataProvider.Sector.CONTENT_URI, cv);
            }
            Log.d("SyncAdapter", String.format("(%s) sectors inserted/updated.", sectors.length()));
        } else {
            Log.e("SyncAdapter", "No standard result from web method. Missing 'sectores' node.");
        }
    }

    /**
     * Stores each "marcas" entry as a Brand row keyed by idMarca.
     */
    private void processBrands(ContentProviderClient provider, JSONObject jResult) throws RemoteException, JSONException {
        if (jResult.has("marcas")) {
            JSONArray brands = jResult.getJSONArray("marcas");

            for (int i = 0; i < brands.length(); i++) {
                JSONObject jBrand = brands.getJSONObject(i);

                ContentValues cv = new ContentValues();
                cv.put(BaseColumns._ID, jBrand.getLong("idMarca"));
                cv.put("name", jBrand.getString("descripcion"));

                provider.insert(DataProvider.Brand.CONTENT_URI, cv);
            }
            Log.d("SyncAdapter", String.format("(%s) brands inserted/updated.", brands.length()));
        } else {
            Log.e("SyncAdapter", "No standard result from web method. Missing 'marcas' node.");
        }
    }


    /**
     * Stores each "ciudades" entry as a City row keyed by idCiudad.
     */
    private void processCities(ContentProviderClient provider, JSONObject jResult) throws RemoteException, JSONException {
        if (jResult.has("ciudades")) {
            JSONArray cities = jResult.getJSONArray("ciudades");

            for (int i = 0; i < cities.length(); i++) {
                JSONObject jCity = cities.getJSONObject(i);

                ContentValues cv = new ContentValues();
                cv.put(BaseColumns._ID, jCity.getLong("idCiudad"));
                cv.put("name", jCity.getString("descripcion"));

                provider.insert(DataProvider.City.CONTENT_URI, cv);
            }
            Log.d("SyncAdapter", String.format("(%s) cities inserted/updated.", cities.length()));
        } else {
            Log.e("SyncAdapter", "No standard result from web method. Missing 'ciudades' node.");
        }
    }

    /**
     * Stores each "articulosGenericos" entry as an ArticleGeneric row; idTecnologia is required
     * and read as an int.
     */
    private void processArticleGeneric(ContentProviderClient provider, JSONObject jResult) throws RemoteException, JSONException {
        if (jResult.has("articulosGenericos")) {
            JSONArray articles = jResult.getJSONArray("articulosGenericos");

            for (int i = 0; i < articles.length(); i++) {
                JSONObject jArticle = articles.getJSONObject(i);

                ContentValues cv = new ContentValues();

                cv.put(BaseColumns._ID, jArticle.getLong("idArtGen"));
                cv.put("code", jArticle.getString("codArtGen"));
                cv.put("description", jArticle.getString("descripcion"));
                cv.put("technology_id", jArticle.getInt("idTecnologia"));

                provider.insert(DataProvider.ArticleGeneric.CONTENT_URI, cv);
            }

            Log.d("SyncAdapter", String.format("(%s) article generics inserted/updated.", articles.length()));
        } else {
            Log.e("SyncAdapter", "No standard result from web method. Missing 'articulosGenericos' node.");
        }
    }

    /**
     * Stores each "MotivoST" entry as an OrderCause row keyed by its id.
     */
    private void processOrderCauses(ContentProviderClient provider, JSONObject jResult) throws RemoteException, JSONException {
        if (jResult.has("MotivoST")) {
            JSONArray causes = jResult.getJSONArray("MotivoST");

            for (int i = 0; i < causes.length(); i++) {
                JSONObject jCause = causes.getJSONObject(i);
                ContentValues cv = new ContentValues();

                cv.put(BaseColumns._ID, jCause.getLong("id"));
                cv.put("description", jCause.getString("descripcion"));

                provider.insert(DataProvider.OrderCause.CONTENT_URI, cv);
            }
            Log.d("SyncAdapter", String.format("(%s) order causes inserted/updated.", causes.length()));
        } else {
            Log.e("SyncAdapter", "No standard result from web method. Missing 'MotivoST' node.");
        }
    }

    /**
     * Stores each "articulos" entry as an Article row linked to its generic article and brand,
     * both written earlier in syncMasterData.
     */
    private void processArticles(ContentProviderClient provider, JSONObject jResult) throws RemoteException, JSONException {
        if (jResult.has("articulos")) {
            JSONArray articles = jResult.getJSONArray("articulos");

            for (int i = 0; i < articles.length(); i++) {
                JSONObject jArticle = articles.getJSONObject(i);
                ContentValues cv = new ContentValues();

                cv.put(BaseColumns._ID, jArticle.getLong("idArticulo"));
                cv.put("description", jArticle.getString("descripcion"));
                cv.put("article_generic_id", jArticle.getString("idArtGen"));
                cv.put("brand_id", jArticle.getString("idMarca"));

                provider.insert(DataProvider.Article.CONTENT_URI, cv);
            }
            Log.d("SyncAdapter", String.format("(%s) articles inserted/updated.", articles.length()));
        } else {
            Log.e("SyncAdapter", "No standard result from web method. Missing 'articulos' node.");
        }
    }

    /**
     * "CostoServicio" is a single object rather than an array; an object without "id" is not
     * stored, and every other field is then required.
     */
    private void processServiceCost(ContentProviderClient provider, JSONObject jResult) throws RemoteException, JSONException {
        if (jResult.has("CostoServicio")) {
            JSONObject jCost = jResult.getJSONObject("CostoServicio");

            if (jCost != null && jCost.has("id")) {
                ContentValues cv = new ContentValues();

                cv.put(BaseColumns._ID, jCost.getLong("id"));
                cv.put("corrective", jCost.getDouble("correctivo"));
                cv.put("preventive", jCost.getDouble("preventivo"));
                cv.put("installation", jCost.getDouble("instalacion"));
                cv.put("contract_inclusion", jCost.getDouble("inclusion_a_contrato"));
                cv.put("analysis", jCost.getDouble("relevamiento"));
                cv.put("budget", jCost.getDouble("presupuesto"));
                cv.put("pre_corrective", jCost.getDouble("precorrectivo"));
                cv.put("guard", jCost.getDouble("guardia"));
                cv.put("repair", jCost.getDouble("taller"));
                cv.put("systems", jCost.getDouble("sistemas"));
                cv.put("distance", jCost.getDouble("costoKm"));
                cv.put("validity_date", jCost.getString("fechaVigencia"));

                provider.insert(DataProvider.ServiceCost.CONTENT_URI, cv);
            }
            // The number logged is the count of keys in the cost object, not a count of rows.
            Log.d("SyncAdapter", String.format("(%s) service cost inserted/updated.", jCost.length()));
        } else {
            Log.e("SyncAdapter", "No standard result from web method. Missing 'CostoServicio' node.");
        }
    }

    /**
     * Stores each "TipoIncidente" entry as an OrderType row keyed by its id.
     */
    private void processOrderTypes(ContentProviderClient provider, JSONObject jResult) throws RemoteException, JSONException {
        if (jResult.has("TipoIncidente")) {
            JSONArray types = jResult.getJSONArray("TipoIncidente");

            for (int i = 0; i < types.length(); i++) {
                JSONObject jType = types.getJSONObject(i);
                ContentValues cv = new ContentValues();

                cv.put(BaseColumns._ID, jType.getLong("id"));
                cv.put("description", jType.getString("descripcion"));

                provider.insert(DataProvider.OrderType.CONTENT_URI, cv);
            }
            Log.d("SyncAdapter", String.format("(%s) order types inserted/updated.", types.length()));
        } else {
            Log.e("SyncAdapter", "No standard result from web method. Missing 'TipoIncidente' node.");
        }
    }

    /**
     * Runs one order round trip for syncDate in this order: unassigned orders are removed, deleted
     * histories sent, pending orders and their files uploaded, the unassigned check repeated,
     * spare requests uploaded, and the orders changed since syncDate downloaded. orders_last_sync
     * is set to now only when all of these finish; otherwise the failure is reported, the stored
     * date stays and null is returned. TokenExpiredException is passed on to the caller.
     */
    private OrderSyncResult syncOrders(AuthCredentials authCredentials, ContentProviderClient providerClient, Date syncDate) throws TokenExpiredException{
        Log.i("SyncAdapter", "Orders started synchronizing");
        OrderSyncResult syncResult = null;
        try {

            // The date goes to the server in the day-first form and to the local queries in the
            // same string.
            String syncDateString = DateFormat.format("dd-MM-yyyy kk:mm:ss", syncDate).toString();

            // Assigned to nobody
            downloadOrdersUnassigned(providerClient, authCredentials, syncDateString);

            // Deleted histories
            sendDeletedOrderHistories(providerClient, authCredentials, syncDateString);

            // Upload orders
            uploadOrders(providerClient, authCredentials, syncDateString);

            // Upload files
            uploadOrderFiles(providerClient, authCredentials, syncDateString);

            // Assigned to nobody
            downloadOrdersUnassigned(providerClient, authCredentials, syncDateString);

            // Upload spares
            uploadSpareRequests(providerClient, authCredentials, syncDateString);

            // Download orders
            syncResult = downloadOrders(providerClient, authCredentials, syncDateString);

            // Update last sync info
            ContentValues cvinfo = new ContentValues();

            // The new mark is taken after the download finished and written in the form
            // onPerformSync parses.
            String newSyncDateString = DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString();

            cvinfo.put("orders_last_sync", newSyncDateString);
            providerClient.update(DataProvider.SyncStatus.LOOKUP_CONTENT_URI, cvinfo, null, null);
            Log.i("SyncAdapter", String.format("%s orders synchronized", syncResult.getUpdatedOrders()));
        } catch (RemoteException e) {
            Log.e("SyncAdapter", "Orders failed synchronizing with local data.", e);
            reportException(WebserviceContract.Errors.SYNC_LOCAL_DATA.getCode(), "Se produjo un error al intentar sincronizar los incidentes del Servidor con el trabajo Local.", e, authCredentials, providerClient);
        } catch (JSONException e) {
            Log.e("SyncAdapter", "Error parsing Order JSON.", e);
            reportException(WebserviceContract.Errors.SYNC_PARSING_JSON.getCode(), "Se produjo un error al intentar interpretar los Incidentes enviados por el Servidor.", e, authCredentials, providerClient);
        } catch (TokenExpiredException e) {
            Log.e("SyncAdapter", "Token Incorrecto. Aborting Sync Proccess");
            throw e;
        } catch (final Exception e) {
            Log.e("SyncAdapter", "Orders failed synchronizing. Unknown error", e);
            reportException(WebserviceContract.Errors.SYNC_GENERIC.getCode(), "Se produjo un error al intentar sincronizar los Incidentes del Servidor.", e, authCredentials, providerClient);
        }
        return syncResult;
    }

	


	

	/**
	 * Downloads every order the server reports for this user since serverDate and rewrites its
	 * local copy: order row, history instances with their cause links, spare requests and media,
	 * then log entries. An order whose local history was saved after this call began keeps its
	 * local data and gets a message instead, but its log entries are still written. Orders changed
	 * by another user and in an assigned status are counted, and the last one is reloaded for the
	 * notification. When an order has a backup asset and the user is not external, master data and
	 * counters from the last ten minutes are fetched as well.
	 */
	private OrderSyncResult downloadOrders(ContentProviderClient provider,
			AuthCredentials credentials, String serverDate) throws Exception {
		
		final OrderSyncResult ret = new OrderSyncResult();
		// Taken before the request: a local history saved after this moment cannot be in the
		// server's reply, which is the test below, and it is also the last_sync_date stamped on
		// every row written.
		final Date currentSyncDate = new Date();
		
		final JSONObject jsonResponse = WebserviceUtils
				.getJSONResponseFromMethod("/WebServiceMobileProductivo/webresources/webservice/getIncidentes/" 
				+ String.valueOf(credentials.getUserId())	+ "/" + serverDate);

		// A reply without "incidentes" throws JSONException, and nothing is written.
		final JSONArray incidentes = jsonResponse.getJSONArray("incidentes");

		Boolean haveBackupAsset = false;

		JSONObject incidente;
		Boolean updateFromCurrentUser;
		for (int idx = 0; idx < incidentes.length(); idx++) {

			incidente = incidentes.getJSONObject(idx);
			
			// Case-insensitive match of the account name with usuarioMod; an order last changed by
			// this user is stored as read and is not counted as new.
			updateFromCurrentUser = credentials.getUsername()
					.equalsIgnoreCase(incidente.getString("usuarioMod"));

			final ContentValues orderValues = new ContentValues();


			final long orderID = incidente.getLong("idIncidente");
			
			// If an instance of the order was saved locally while this sync was running, the order data
			// is not overwritten on this run.
			Date lastUpdateDate = getLastInstanceUpdateDate(provider, orderID);
			// compareTo above 0 means the local history is strictly later than the start of this
			// call; e.g. with the call started at 10:00:00, a history saved at 10:00:05 keeps the
			// order as it is, while one saved at 09:59:00 is overwritten.
			if (lastUpdateDate != null && lastUpdateDate.compareTo(currentSyncDate) > 0) {
				Log.w("SyncAdapter", "El usuario actualizó una instancia del incidente mientras se sincronizaba");
				
				// Create a local message
				messageManager.createMessage((int)orderID, incidente.getInt("idEstadoIncidente"), 10, 
						String.format("El usuario actualizó una instancia del incidente mientras se sincronizaba. Última actualización: %1$tF %1$tT - Tiempo actual: %2$tF %2$tT", lastUpdateDate, currentSyncDate), 
						10);
			} else {
				orderValues.put("_id", orderID);
				orderValues.put("status_id",
						incidente.getLong("idEstadoIncidente"));
				orderValues.put("type_id", incidente.getLong("idTipoIncidente"));
				orderValues.put("asset_id",
						incidente.getLong("idMaquina"));
				orderValues.put("client_id",
						incidente.getLong("idEmpresa"));
				orderValues.put("branch_id",
						incidente.getLong("idSucursal"));
				orderValues.put("sector_id",
						incidente.getLong("idSector"));
				orderValues.put("date_entry", DataUtils
						.convertJSONDateToSQLDate(incidente
								.getString("fechaIngreso")));
				orderValues.put("due_date",
						DataUtils.convertJSONDateToSQLDate(incidente
								.getString("fechaVto")));
				orderValues.put("requester",
						incidente.getString("solicitante"));
				orderValues.put("visit_to",
						incidente.getString("visita_a"));
				orderValues.put("check_number",
						incidente.getString("digitoVerificador"));
				// read is 1 when the current user made the last change, so only other users'
				// changes show as unread.
				orderValues.put("read",
						updateFromCurrentUser ? 1 : 0);
				orderValues.put("technician_id",
						incidente.getLong("idTecnico"));
				orderValues.put("backup_asset_id",
						incidente.getLong("idMaquinaBk"));

				if (incidente.has("email"))
					orderValues.put("email",
							incidente.getString("email"));

				provider.insert(DataProvider.Order.CONTENT_URI, orderValues);

				// Once set it stays true for the rest of the loop; any non-zero idMaquinaBk sets
				// it.
				if (!haveBackupAsset)
					haveBackupAsset = incidente.getLong("idMaquinaBk") != 0;

				// All local history rows of the order are deleted before the server's instances
				// are inserted, so the local history becomes exactly the server's list.
				provider.delete(DataProvider.OrderHistory.CONTENT_URI,
						"order_id = ?",
						new String[] { String.valueOf(incidente
								.getLong("idIncidente")) });

				// history
				final JSONArray instancias = incidente.getJSONArray("instancias");

				for (int i = 0; i < instancias.length(); i++) {
					JSONObject instancia = instancias.getJSONObject(i);
					final ContentValues historyValues = new ContentValues();
					historyValues.put("_id",
							instancia.getLong("idInstancia"));
					historyValues.put("order_id",
							incidente.getLong("idIncidente"));
					historyValues.put("status_id",
							instancia.getLong("idEstadoInstancia"));

					// optString gives an empty string for a missing field instead of throwing,
					// unlike the getString calls used for required fields.
					historyValues.put("date", DataUtils
							.convertJSONDateToSQLDate(instancia.optString("fecha")));
					historyValues.put("notes",
							instancia.optString("observaciones"));
					historyValues.put("tasks",
							instancia.optString("tareas"));
					// The value is compared as text, so a JSON true and the string "true" in any
					// case both give 1; anything else, including a missing field, gives 0.
					historyValues.put("asset_operative",
							instancia.optString("impresoraOperativa")
									.equalsIgnoreCase("true") ? 1 : 0);
					historyValues.put("deleted", 0);
					historyValues.put("last_sync_date", DataUtils.convertDateToSQLFormat(currentSyncDate));

					// Approval names, ident and failure cause come from the order, not the
					// instance, and are copied only onto instances whose status counts as
					// finished.
					if (OrderStatus.isFinishedStatus(instancia
							.getInt("idEstadoInstancia"))) {

						if (incidente.has("conformeNom"))
							historyValues.put(
									"appr_name",
									incidente.getString("conformeNom"));
						if (incidente.has("conformeApe"))
							historyValues.put(
									"appr_lastname",
									incidente.getString("conformeApe"));
						if (incidente.has("conformeLeg"))
							historyValues.put(
									"appr_ident",
									incidente.getString("conformeLeg"));

						if (incidente.has("idCausa"))
							historyValues.put(
									"failure_cause_id",
									incidente.getInt("idCausa"));
					}

					provider.insert(DataProvider.OrderHistory.CONTENT_URI,
							historyValues);

					// Each motivoST entry links this instance to a cause by id; the cause rows
					// themselves come from master data.
					if (instancia.has("motivoST")) {
						final JSONArray causes = instancia
								.getJSONArray("motivoST");
						for (int j = 0; j < causes.length(); j++) {
							final JSONObject cause = causes.getJSONObject(j);
							final ContentValues causeValues = new ContentValues();
							causeValues.put(
									"order_id",
									incidente.getLong("idIncidente"));
							causeValues.put(
									"order_history_id",
									instancia.getLong("idInstancia"));
							causeValues.put(
									"order_cause_id",
									cause.getLong("id"));

							provider.insert(
									DataProvider.OrderHistoryCause.CONTENT_URI,
									causeValues);
						}
					}
				}
				
				// spares
				provider.delete(DataProvider.SpareRequest.CONTENT_URI,
						"order_id = ?",
						new String[] { String.valueOf(incidente
								.getLong("idIncidente")) });

				// optJSONArray gives null when "repuestos" is missing, and then no spare rows are
				// written; the delete above has already cleared the old ones.
				JSONArray spares = incidente.optJSONArray("repuestos");

				if (spares != null)
					for (int i = 0; i < spares.length(); i++) {
						final JSONObject spare = spares.getJSONObject(i);
						final ContentValues spareValues = new ContentValues();

						if (spare.has("codigoBarras"))
							spareValues.put("serial_number",
									spare.getLong("codigoBarras"));

						if (spare.has("idArticulo"))
							spareValues.put("article_generic_id",
									spare.getLong("idArticulo"));

						// Every downloaded spare row has quantity 1, and serial number and generic
						// article are set only when present in the entry.
						spareValues.put("quantity", 1);
						spareValues.put("order_id",
								incidente.getLong("idIncidente"));
						spareValues.put("last_sync_date", DataUtils.convertDateToSQLFormat(currentSyncDate));

						provider.insert(DataProvider.SpareRequest.CONTENT_URI, spareValues);
					}
				
				// media
				if (incidente.has("contenidos")) {

					final JSONArray files = incidente.getJSONArray("contenidos");

					for (int i = 0; i < files.length(); i++) {
						final JSONObject file = files.getJSONObject(i);

						final ContentValues fileValues = new ContentValues();
						// Media rows are only inserted, without an earlier delete, so a repeated
						// download relies on the provider's insert for any existing row.
						fileValues.put("server_path",
								file.getString("ruta"));
						// Only the first letter of tipo is kept, upper-cased; e.g. a tipo starting
						// with "p" is stored as "P". An empty tipo throws
						// StringIndexOutOfBoundsException and ends the download.
						fileValues.put(
								"type",
								file.getString("tipo").substring(0, 1)
										.toUpperCase());
						fileValues.put("order_id",
								incidente.getLong("idIncidente"));
						fileValues.put("last_sync_date", DataUtils.convertDateToSQLFormat(currentSyncDate));

						provider.insert(DataProvider.OrderMedia.CONTENT_URI, fileValues);
					}
				}
			}

			// Outside the if/else, so log entries are written even for orders kept as they were
			// above; a missing "bitacora" node throws and ends the download.
			final JSONArray bitacora = incidente.getJSONArray("bitacora");
			for (int i = 0; i < bitacora.length(); i++) {
				final JSONObject bitacoraItem = bitacora.getJSONObject(i);

				final ContentValues logValues = new ContentValues();
				logValues.put("_id",
						bitacoraItem.getLong("idConsulta"));
				logValues.put("order_id",
						incidente.getLong("idIncidente"));
				logValues.put("details",
						bitacoraItem.optString("consulta"));
				logValues.put("username",
						bitacoraItem.optString("usuario"));
				logValues.put("date", DataUtils
						.convertJSONDateToSQLDate(bitacoraItem
								.optString("fecha")));
				logValues.put("last_sync_date", DataUtils.convertDateToSQLFormat(currentSyncDate));

				provider.insert(DataProvider.OrderLog.CONTENT_URI, logValues);
			}

			// Only orders last changed by another user and in an assigned status count toward the
			// notification.
			if (!updateFromCurrentUser
					&& OrderStatus.isAssigned(incidente
							.getInt("idEstadoIncidente"))) {
				// The Order built from JSON holds the id of the last counted order; it is replaced
				// below by the local record read back by that id.
				ret.setLastUpdatedOrder(WebserviceContract.Order
						.fromJSON(incidente));
				ret.incrementUpdatedOrders();
			}

		}

		if (ret.getUpdatedOrders() > 0) {

			// Only the last counted order is read back, because the notification names at most one
			// order.
			final Uri orderRecordURI = Uri.withAppendedPath(
					DataProvider.Order.LOOKUP_CONTENT_URI,
					String.valueOf(ret.getLastUpdatedOrder()
							.getId()));

			final Cursor oCursor = provider.query(orderRecordURI, null,
					null, null, null);

			if (oCursor.moveToFirst()) {
				final Order order = OrderDAO.mapCursorToObject(
						oCursor, true);
				ret.setLastUpdatedOrder(order);

			} else {
				Log.w("SyncAdapter",
						"Sync Updated order not found by ID.");
								
				HashMap< String, String > extraParams = new HashMap< String, String >();
				extraParams.put("order_id", String.valueOf(ret.getLastUpdatedOrder().getId()));
				
				BugReporter.sendReport("Sync Updated order not found by ID.", extraParams);
			}

			oCursor.close();
		}

		if (ret.getUpdatedOrders() > 0)
			displayNotification(ret.getUpdatedOrders(),
					ret.getLastUpdatedOrder());
		
		// Sync the backup asset if we have one.
		if (haveBackupAsset) {
			// Don't sync the backup asset if the user is external
			if (!credentials.isExternal()) {
				// External users never trigger the master-data and counter requests below,
				// whatever idMaquinaBk holds.
				Log.w("SyncAdapter", "Get the backup asset object");

				// Use a reference date ten minutes in the past for the master data and counters sync
				Calendar cal = Calendar.getInstance(); cal.add(Calendar.MINUTE, -10);
				Date referenceDate = cal.getTime();
				
				// Sync the backup asset
				syncMasterData(credentials, provider, referenceDate, null);
				syncCounters(credentials, provider, referenceDate);					
			}
		}

		return ret;
	}
	
	/**
	 * Reads the first column of the single row that CONTENT_TO_GET_LAST_UPDATE_DATE returns for
	 * the order and parses it from SQL format. No row, a provider failure or an unparseable date
	 * all give null, which downloadOrders treats as no local change.
	 */
	private Date getLastInstanceUpdateDate(
			ContentProviderClient contentProviderClient, long idIncidente) {
		final String[] getLastUpdatedOrderInstanceParams = { Long
				.toString(idIncidente) };

		Cursor cursor = null;
		try {
			cursor = contentProviderClient.query(
					DataProvider.Order.CONTENT_TO_GET_LAST_UPDATE_DATE, null, null,
					getLastUpdatedOrderInstanceParams, null);
			
			if (cursor.moveToFirst()) {
				return DataUtils.parseDateFromSQLFormat(cursor.getString(0));
			}
		} catch (RemoteException e) {
			// Do nothing
		} catch (ParseException e) {
			// Do nothing
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return null;
	}

	/**
	 * Sends the IDs of the local orders to check and deletes locally the
	 * orders that the server reports as unassigned from the current user.
	 * 
	 * @param provider
	 * @param credentials
	 * @param syncDate
	 * @throws Exception
	 */
	private void downloadOrdersUnassigned(ContentProviderClient provider,
			AuthCredentials credentials, String syncDate) throws Exception {
		// setSecurityData adds the numeric token; a token that is not an integer throws
		// NumberFormatException to the caller.
		final JSONObject postObject = new JSONObject();
		
		setSecurityData(postObject, credentials);

		// Same empty-array start as in uploadAssets, so every accumulated id lands in one array.
		postObject.accumulate("incidentes", new JSONArray());

		Cursor cursor = null;
		try {
			cursor = provider.query(
					DataProvider.Order.CONTENT_TO_CHECKASSIGN_URI, null,
					null, null, null);

			// If there are no orders to check, don't do the request
			if (cursor.getCount() == 0)
				return;

			if (cursor.moveToFirst()) {
				do {
					// Each local id is appended to "incidentes"; a provider failure stops
					// collecting, but the request below is still sent with what was gathered.
					postObject.accumulate("incidentes", cursor.getInt(cursor
							.getColumnIndex("_id")));
				} while (cursor.moveToNext());
			}

		} catch (RemoteException re) {
			Log.e("SyncAdapter",
					"Error generating Order to-check data.", re);
		} finally {
			if (cursor != null)
				cursor.close();
		}

		final JSONObject jsonResponse = WebserviceUtils.putJSONResponseToMethod(
				"/WebServiceMobileProductivo/webresources/webservice/getIncidentesDesasignados/" 
				+ String.valueOf(credentials.getUserId()),
				postObject.toString(), credentials.getToken());

		// A reply with a "result" key is only logged and nothing is deleted; otherwise its
		// "incidentes" array lists the orders to remove locally.
		if (jsonResponse.has("result")) {
			Log.d("SyncAdapter",
					"Reponse result: " + jsonResponse.getString("result"));
		} else {
			final JSONArray incidentes = jsonResponse
					.getJSONArray("incidentes");

			for (int idx = 0; idx < incidentes.length(); idx++) {

				// Media, history and cost rows of the order are deleted before the order row
				// itself; spare requests and log entries are not touched here.
				final String orderId = String.valueOf(incidentes.getInt(idx));

				// Delete existing order dependencies
				provider.delete(DataProvider.OrderMedia.CONTENT_URI,
						"order_id = ?",
						new String[] { orderId });
				provider.delete(DataProvider.OrderHistory.CONTENT_URI,
						"order_id = ?",
						new String[] { orderId });
				provider.delete(DataProvider.OrderCost.CONTENT_URI,
						"order_id = ?",
						new String[] { orderId });

				// Delete existing order
				provider.delete(DataProvider.Order.CONTENT_URI,
						"_id = ?", new String[] { orderId });
			}

			Log.d("SyncAdapter", String.format("(%s) orders re-assigned",
					incidentes.length()));
		}

	}


    /**
     * Sends every pending order matching syncDate, with its unsynced history, cost and counters,
     * in one request, then marks what the server returns as synced.
     */
    private void uploadOrders(ContentProviderClient client, AuthCredentials credentials, String syncDate) throws Exception {
        try {
            Cursor c = null;
            Cursor h = null;
            String query;

            Order o;

            // Filled with the id of every history entry sent in this batch.
            ArrayList<Integer> sortedHistoryIds = new ArrayList<Integer>();

            JSONObject jsObject = new JSONObject();
            setSecurityData(jsObject, credentials);

            JSONArray orderArray = new JSONArray();
            jsObject.accumulate("incidentes", orderArray);

            try {
                // The pending orders are selected with syncDate as the only selection argument.
                c = client.query(DataProvider.Order.CONTENT_TO_SYNC_URI, null, null, new String[]{syncDate}, null);
                // Nothing pending: nothing is sent.
                if (c.getCount() == 0) {
                    // Returning here still runs the finally block below, so the cursor is closed.
                    return;
                }
                if (c.moveToFirst()) {
                    do {
                        o = OrderDAO.mapCursorToObject(c, false);

                        // An order without a usable last-update date is only reported to
                        // BugReporter; it is still sent.
                        if (o.getLastUpdateDate() == null || DataUtils.convertDateToJSONFormat(o.getLastUpdateDate()) == null) {
                            HashMap<String, String> params = new HashMap<String, String>();
                            params.put("order_id", String.valueOf(o.getId()));
                            BugReporter.sendReport("Order LastUpdateDate is null.", params);
                        }

                        OrderTable table = new OrderTable();
                        // The column holding the backup asset id is looked up by the name
                        // OrderTable gives for backup_asset_id in this joined cursor.
                        query = table.fullC("backup_asset_id");
                        int backupAssetId = c.getInt(c.getColumnIndex(query));

                        // A backup asset id of 0 skips the lookup; otherwise every row returned
                        // for that id is mapped, and the last one read stays on the order.
                        if (backupAssetId != 0) {
                            Cursor aux = client.query(DataProvider.Asset.CONTENT_URI, null, null, new String[]{Integer.toString(c.getInt(c.getColumnIndex(query)))}, null);
                            if (aux.getCount() != 0  && aux.moveToFirst()) {
                                do {
                                    o.setBackupAsset(AssetDAO.mapCursorToObject(aux));
                                } while (aux.moveToNext());
                            }
                            aux.close();
                        }

                        JSONObject orderSync = WebserviceContract.Order.toJSON(o);
                        // "instancias" starts as an empty array so each history appends to it.
                        orderSync.accumulate("instancias", new JSONArray());
                        // In org.json, put with a null value removes the key, so these two lines
                        // only clear costo and contadores; their defaults are set further down.
                        orderSync.put("costo", null);
                        orderSync.put("contadores", null);

                        //Order history data.
                        if (h != null) h.close();
                        h = client.query(DataProvider.OrderHistory.CONTENT_TO_SYNC_URI, null, null,
                                new String[]{String.valueOf(o.getId())}, null);
                        if (h.moveToFirst()) {
                            do {
                                OrderHistory historyEntry = OrderHistoryDAO.mapCursorToObject(h);

                                orderSync.accumulate("instancias", WebserviceContract.OrderHistory.toJSON(historyEntry));

                                sortedHistoryIds.add(historyEntry.getId());

                                // Approval and failure cause are set on the order, not on the
                                // instance; if several histories carry them, the last one read
                                // wins.
                                if (historyEntry.hasApproval()) {
                                    orderSync.put("conformeNom", historyEntry.getApprovalName());
                                    orderSync.put("conformeApe", historyEntry.getApprovalLastName());
                                    orderSync.put("conformeLeg", historyEntry.getApprovalIdent());
                                }

                                if (historyEntry.getFailureCause() != null) {
                                    orderSync.put("idCausa", historyEntry.getFailureCause().getId());
                                }
                            } while (h.moveToNext());
                        }

                        //Order cost data.
                        Cursor entries = null;
                        // Default kept when there is no cost row, so "costo" is always an object. A
                        // failed query leaves the order out of this upload, as for the counters below.
                        orderSync.put("costo", new JSONObject());
                        try {
                            entries = client.query(DataProvider.OrderCost.CONTENT_URI, null, null, new String[]{String.valueOf(o.getId())}, null);
                            if (entries.moveToFirst()) {
                                // Only the first cost row of the order is sent.
                                orderSync.put("costo", WebserviceContract.OrderCost.toJSON(OrderCostDAO.mapCursorToObject(entries)));
                            }
                        } catch (RemoteException e) {
                            Log.e("SyncAdapter", "Error generating OrderCost data.", e);
                            continue;
                        } finally {
                            if (entries != null) {
                                entries.close();
                            }
                        }

                        // Asset counter.
                        entries = null;
                        orderSync.put("contadores", new JSONArray());
                        try {
                            entries = client.query(DataProvider.AssetCounter.CONTENT_TO_SYNC_URI, null, null, new String[]{String.valueOf(o.getId())}, null);
                            if (entries.moveToFirst()) {
                                do {
                                    JSONObject entry = WebserviceContract.AssetCounter.toJSON(AssetCounterDAO.mapCursorToObject(entries));
                                    // Each counter of the order that still needs syncing is
                                    // appended to "contadores".
                                    orderSync.accumulate("contadores", entry);
                                    Log.d("SyncAdapter", entry.toString());
                                } while (entries.moveToNext());
                            }
                        } catch (RemoteException e) {
                            Log.e("SyncAdapter", "Error generating AssetCounter data.", e);
                            // Left out of this upload, so its counters are not marked synced below.
                            continue;
                        } finally {
                            if (entries != null) {
                                entries.close();
                            }
                        }

                        jsObject.accumulate("incidentes", orderSync);

                    } while (c.moveToNext());
                }
            } catch (RemoteException e) {
                // A failure of the outer query stops collecting, but the orders gathered so far
                // are still sent below.
                Log.e("SyncAdapter", "Error generating Order sync data.", e);
            } finally {
                if (c != null)
                    c.close();
                if (h != null)
                    h.close();
            }


            Log.d("SyncAdapter", "Sending data:" + jsObject.opt("incidentes"));

            // All collected orders go out in one request; a throw here reaches the caller, and
            // nothing is marked synced.
            JSONObject response = WebserviceUtils.putJSONResponseToMethod("/WebServiceMobileProductivo/webresources/webservice/putAltaInstancia/" + String.valueOf(credentials.getUserId()), jsObject.toString(), credentials.getToken());
            // A reply with a "result" key is only logged; otherwise each returned incidente is
            // marked synced locally.
            if (response.has("result")) {
                Log.d("SyncAdapter", "Reponse result: " + response.getString("result"));
            } else {

                JSONArray incidentes = response.getJSONArray("incidentes");

                for (int i = 0; i < incidentes.length(); i++) {
                    JSONObject incidente = incidentes.getJSONObject(i);
                    String whereOrder = "order_id = ?";

                    ContentValues values = new ContentValues();
                    values.put("last_sync_date", DataUtils.convertDateToSQLFormat(new Date()));
                    // Cost, history and counters of each order in the reply are stamped with the
                    // current time; an order the server leaves out of its reply keeps its rows
                    // pending.
                    client.update(DataProvider.OrderCost.CONTENT_URI, values, whereOrder, new String[]{String.valueOf(incidente.getLong("idIncidente"))});

                    // History rows of the order whose _id is null are deleted before the remaining
                    // ones are stamped.
                    whereOrder = "order_id = ? AND _id IS NULL";
                    client.delete(DataProvider.OrderHistory.CONTENT_URI, whereOrder, new String[]{String.valueOf(incidente.getLong("idIncidente"))});

                    whereOrder = "order_id = ?";
                    values = new ContentValues();
                    values.put("last_sync_date", DataUtils.convertDateToSQLFormat(new Date()));
                    client.update(DataProvider.OrderHistory.CONTENT_URI, values, whereOrder, new String[]{String.valueOf(incidente.getLong("idIncidente"))});

                    whereOrder = "order_id = ?";
                    values = new ContentValues();
                    values.put("last_sync_date", DataUtils.convertDateToSQLFormat(new Date()));
                    client.update(DataProvider.AssetCounter.CONTENT_URI, values, whereOrder, new String[]{String.valueOf(incidente.getLong("idIncidente"))});

                    // The order's status is taken from LAST_STATUS for that order, or 0 when no
                    // row comes back; e.g. a last history row with status 5 gives the order status
                    // 5.
                    Cursor aux = client.query(DataProvider.OrderHistory.LAST_STATUS, null, null, new String[]{String.valueOf(incidente.getLong("idIncidente"))}, null);
                    int statusId = 0;
                    if (aux.moveToFirst()) {
                        statusId = aux.getInt(aux.getColumnIndex("status_id"));
                    }
                    aux.close();

                    values = new ContentValues();
                    values.put("status_id", statusId);
                    // The backup serial number is cleared on every order the server confirmed.
                    values.put("backup_serial_number", "");
                    whereOrder = "_id = ?";
                    client.update(DataProvider.Order.CONTENT_URI, values, whereOrder, new String[]{String.valueOf(incidente.getLong("idIncidente"))});
                }

                // getJSONArray throws when "mensajes" is missing, after every local update above
                // has already been made.
                JSONArray messages = response.getJSONArray("mensajes");
                if (messages.length() > 0) {
                    addMessages(messages, client);
                }
            }
        } catch (Throwable thrown) {
            throw thrown;
        }

    }


    /**
     * Uploads media files that have no upload date with FileUploader, which sets an upload date on
     * each file it uploads. Those files get upload_date and server_path stored; then the metadata
     * of every media with an upload date is sent, grouped by order, to putIncidenteContenido. Only
     * an "OK" reply stamps last_sync_date on those media, so anything else leaves them to be sent
     * again.
     */
    private void uploadOrderFiles(ContentProviderClient contentProvider, AuthCredentials credentials, String syncDate) throws Exception {
        Cursor c = null;

        FileUploader fileUploader = new FileUploader();

        List<OrderMedia> orderMedias = new ArrayList<>();
        List<OrderMedia> allOrderMedias = new ArrayList<>();
        ArrayList<Integer> ordersUploaded = new ArrayList<>();
        JSONObject incidentData = null;

        JSONObject jsonObject = new JSONObject();
        setSecurityData(jsonObject, credentials);
        JSONArray jsonArrayFiles = new JSONArray();
        jsonObject.accumulate("incidentes", jsonArrayFiles);

        // A new incidente entry is started only when the order id differs from the previous media,
        // so the media of one order must come out of the query one after another to form a single
        // group.
        int lastIncident = 0;
        try {
            c = contentProvider.query(DataProvider.OrderMedia.CONTENT_TO_SYNC_URI, null, null, new String[]{}, null);
            if (c.moveToFirst()) {
                do {
                    OrderMedia orderMedia = OrderMediaDAO.mapCursorToObject(c);
                    // Por cada OrderMedia guardamos en un array para despues actualizar los id de servidor
                    if (orderMedia.getUploadDate() == null)
                        orderMedias.add(orderMedia);
                    // Guardamos cada media que existe
                    allOrderMedias.add(orderMedia);
                } while (c.moveToNext());
            }

            // allOrderMedias also holds media uploaded in an earlier call but not yet synced, so
            // their metadata is sent again even when no new file needs uploading.
            if (allOrderMedias.size() != 0) {
                // Subimos todos los archivos al servidor
                Log.d("SyncAdapter", String.format("Uploading %d files to server...", orderMedias.size()));
                // Only media without an upload date are passed; afterwards their getUploadDate
                // tells which ones the uploader managed to send.
                fileUploader.UploadOrderFiles(orderMedias);

                // Actualizamos todos los OrderMedia subidos con el id en el servidor
                ArrayList<OrderMedia> mediasUploaded = new ArrayList<>();
                for (OrderMedia media : orderMedias) {
                    if (media.getUploadDate() != null)
                        mediasUploaded.add(media);
                }

                if (mediasUploaded.size() > 0) {
                    String selection = "_id = ?";
                    for (OrderMedia media : mediasUploaded) {
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("upload_date", DataUtils.convertDateToSQLFormat(media.getUploadDate()));
                        contentValues.put("server_path", media.getServerPath());
                        contentProvider.update(DataProvider.OrderMedia.CONTENT_URI, contentValues, selection, new String[]{String.valueOf(media.getId())});
                    }

                    Log.d("SyncAdapter", "idsUploaded: " + mediasUploaded.size());
                } else
                    Log.d("SyncAdapter", "No files uploaded.");

                // Enviamos la metadata de los archivos subidos al servidor
                for (OrderMedia orderMedia : allOrderMedias) {
                    // Media uploaded now and media uploaded earlier both qualify; a media still
                    // without an upload date sends no metadata and is not stamped.
                    if (orderMedia.getUploadDate() != null) {
                        // Si se subio correctamente lo agregamos a la lista para actualizar su fecha de sync
                        ordersUploaded.add(orderMedia.getId());

                        if (lastIncident != orderMedia.getOrderId()) {
                            incidentData = new JSONObject();
                            incidentData.put("idIncidente", orderMedia.getOrderId());

                            JSONArray contentsArray = new JSONArray();
                            incidentData.accumulate("contenidos", contentsArray);

                            jsonArrayFiles.put(incidentData);

                            lastIncident = orderMedia.getOrderId();
                        }

                        JSONObject contentJSON = WebserviceContract.OrderMedia.toJSON(orderMedia);
                        incidentData.accumulate("contenidos", contentJSON);
                    }
                }
            } else {
                // No hay archivos para subir
                return;
            }
        } catch (RemoteException e) {
            String message = "Error getting Order medias and uploading.";
            Log.e("SyncAdapter", message, e);

            HashMap<String, String> bugData = new HashMap<>();
            bugData.put("exception_message", e.getMessage());
            bugData.put("exception_trace", e.getStackTrace().toString());

            BugReporter.sendReport(message, bugData);
        } finally {
            if (c != null) c.close();
        }
        if (ordersUploaded.size() > 0) {
            Log.d("SyncAdapter", "Sending data:" + jsonObject.opt("incidentes"));

            JSONObject wsResponse = WebserviceUtils.putJSONResponseToMethod("/WebServiceMobileProductivo/webresources/webservice/putIncidenteContenido/" + String.valueOf(credentials.getUserId()), jsonObject.toString(), credentials.getToken());
            Log.d("SyncAdapter", "Upload 'OrderMedia to Sync' response:" + wsResponse.toString());
            // The result must be "OK" in any case; any other reply leaves last_sync_date unset.
            if (wsResponse.has("result") && wsResponse.getString("result").equalsIgnoreCase("OK")) {
                Log.d("SyncAdapter", "OrderFiles to upload Sync date: " + ordersUploaded.size());

                // Actualizamos en la bd la fecha de sync
                String selection = "_id IN (" + DataUtils.makeParameterPlaceholders(ordersUploaded.size()) + ")";
                ContentValues cv = new ContentValues();
                cv.put("last_sync_date", DataUtils.convertDateToSQLFormat(new Date()));

                contentProvider.update(DataProvider.OrderMedia.CONTENT_URI, cv, selection, DataUtils.prepareParameters(ordersUploaded));
            }
        } else {
            // No hay archivos para sincronizar
            Log.d("SyncAdapter", "No Order Media to sync.");
        }
    }

    /**
     * Sends each history row that CONTENT_TO_DELETE_URI returns for syncDate as an
     * idIncidente/idInstancia pair to delInstancia, and deletes the local row once the server
     * reports it removed or missing. Any other per-instance result is only logged, so that row
     * stays and is sent again next time.
     */
    private void sendDeletedOrderHistories(ContentProviderClient contentProvider, AuthCredentials credentials, String syncDate) throws Exception {
        Cursor c = null;
        String[] selectionArgs = {syncDate};

        JSONObject jsonObject = new JSONObject();
        setSecurityData(jsonObject, credentials);
        JSONArray jsonArrayIncidents = new JSONArray();
        jsonObject.accumulate("instancias", jsonArrayIncidents);

        try {
            c = contentProvider.query(DataProvider.OrderHistory.CONTENT_TO_DELETE_URI, null, null, selectionArgs, null);
            // No rows to delete means no request; the finally block still closes the cursor.
            if (c.getCount() == 0) return;

            if (c.moveToFirst()) {
                do {
                    JSONObject instanceJson = new JSONObject();
                    instanceJson.put("idIncidente", c.getInt(c.getColumnIndex("order_id")));
                    instanceJson.put("idInstancia", c.getInt(c.getColumnIndex("_id")));
                    jsonArrayIncidents.put(instanceJson);
                } while (c.moveToNext());
            }
        } catch (RemoteException e) {
            String message = "Error generating Order History to-delete data.";
            Log.e("SyncAdapter", message, e);
        } finally {
            if (c != null) c.close();
        }

        // Sent even when a provider failure left the list empty.
        JSONObject wsResponse = WebserviceUtils.putJSONResponseToMethod("/WebServiceMobileProductivo/webresources/webservice/delInstancia/" + String.valueOf(credentials.getUserId()), jsonObject.toString(), credentials.getToken());

        if (wsResponse.has("result")) {
            Log.d("SyncAdapter", "Reponse result: " + wsResponse.getString("result"));
        } else {
            JSONArray returnedInstances = wsResponse.getJSONArray("instancias");

            for (int x = 0; x < returnedInstances.length(); x++) {
                JSONObject instanceResult = returnedInstances.getJSONObject(x);
                // Both the removed reply and the not-found reply end with the local delete, so a
                // row already gone on the server is not sent again.
                if (instanceResult.getString("result").equals("Eliminada") || instanceResult.getString("result").equals("Error, instancia inexistente")) {
                    //Eliminar de tabla OrderHistorys
                    String orderId = String.valueOf(instanceResult.getLong("idIncidente"));
                    String orderHistoryId = String.valueOf(instanceResult.getLong("idInstancia"));

                    contentProvider.delete(DataProvider.OrderHistory.CONTENT_URI,
                            "order_id = ? AND _id = ?",
                            new String[]{orderId, orderHistoryId});
                } else {
                    String problemDeleteInstanceMsg = "Problem deleting an OrderHistory on server. JSON: " + instanceResult.toString();
                    Log.w("SyncAdapter", problemDeleteInstanceMsg);
                }
            }
        }
    }

    /**
     * Groups unsynced spare requests by order into incidentes entries, each with a repuestos
     * array, and sends them in one request to putIncidenteRepuesto. A spare with order id 0 is
     * reported and left out. Only an "OK" reply stamps last_sync_date on the ids that were sent.
     */
    private void uploadSpareRequests(ContentProviderClient contentProvider, AuthCredentials credentials, String syncDate) throws Exception {
        Cursor c = null;
        String[] selectionArgs = {syncDate};

        ArrayList<Integer> spareRequestSyncedIds = new ArrayList<>();
        int lastIncidentId = 0;
        JSONObject jsonObject = new JSONObject();
        setSecurityData(jsonObject, credentials);
        JSONArray jsonArrayIncidents = new JSONArray();
        jsonObject.accumulate("incidentes", jsonArrayIncidents);
        JSONObject jsonIncident = null;

        try {
            c = contentProvider.query(DataProvider.SpareRequest.CONTENT_TO_SYNC_URI, null, null, selectionArgs, null);
            if (c.getCount() == 0) return;

            if (c.moveToFirst()) {
                do {
                    SpareRequest spareRequest = SpareRequestDAO.mapCursorToObject(c);
                    int order_id = spareRequest.getOrder().getId();
                    if (order_id != 0) {
                        // A new incidente starts when the order id changes or on the first spare,
                        // so spares of one order must come out of the query together to share one
                        // entry.
                        if (lastIncidentId != order_id || jsonIncident == null) {
                            lastIncidentId = order_id;
                            jsonIncident = new JSONObject();
                            jsonIncident.put("idIncidente", lastIncidentId);
                            // creo array de repuestos
                            JSONArray jsonRepuestos = new JSONArray();
                            jsonIncident.accumulate("repuestos", jsonRepuestos);
                            jsonArrayIncidents.put(jsonIncident);
                        }

                        // Collected only for spares that joined the request, so the stamp below
                        // never touches the ones left out.
                        spareRequestSyncedIds.add(spareRequest.getId());
                        JSONObject spareJson = WebserviceContract.SpareRequest.toJSON(spareRequest);
                        jsonIncident.accumulate("repuestos", spareJson);
                    } else {
                        String spareSyncErrorMsg = "Error generating Spares sync data. Order id equals 0.";
                        Log.e("SyncAdapter", spareSyncErrorMsg);

                        String message = "Se produjo un error al intentar sincronizar el repuesto "
                                + spareRequest.getSerialNumber()
                                + " ya que no esta asignado a ning\u00fan Incidente.";

                        reportException(WebserviceContract.Errors.SYNC_SPARE_REQUEST.getCode(), message,
                                new Exception(spareSyncErrorMsg), credentials, contentProvider);

                    }
                } while (c.moveToNext());
            }
        } catch (RemoteException e) {
            Log.e("SyncAdapter", "Error generating Order sync data.", e);
        } finally {
            if (c != null) c.close();
        }

        JSONObject wsResponse = WebserviceUtils.putJSONResponseToMethod("/WebServiceMobileProductivo/webresources/webservice/putIncidenteRepuesto/" + String.valueOf(credentials.getUserId()), jsonObject.toString(), credentials.getToken());
        if (wsResponse.has("result") && wsResponse.getString("result").equalsIgnoreCase("OK")) {
            // The list becomes SQL by swapping the brackets of ArrayList.toString, e.g. [4, 9]
            // gives "_id IN (4, 9)".
            String selection = "_id IN " + spareRequestSyncedIds.toString().replace('[', '(').replace(']', ')');

            ContentValues cv = new ContentValues();
            cv.put("last_sync_date", DataUtils.convertDateToSQLFormat(new Date()));

            contentProvider.update(DataProvider.SpareRequest.CONTENT_URI, cv, selection, null);
        }
    }

    // region Messages CRUD

    private void addMessages(JSONArray messages, ContentProviderClient contentProvider) throws Exception {
        // idIncidente, codigo, mensaje and prioridad are required and a missing one throws,
        // stopping the rest; idEstadoInstancia defaults to 0.
        for (int i = 0; i < messages.length(); i++) {
            JSONObject messageJSON = messages.getJSONObject(i);
            messageManager.createMessage(
                    messageJSON.getInt("idIncidente"),
                    messageJSON.has("idEstadoInstancia") ? messageJSON.getInt("idEstadoInstancia") : 0,
                    messageJSON.getInt("codigo"),
                    messageJSON.getString("mensaje"),
                    messageJSON.getInt("prioridad")
            );
        }
        Log.i("LOG_TAG", "Messages inserted");
    }

    private void addMessage(int typeError, String message, int type, ContentProviderClient contentProvider) throws Exception {
        messageManager.createMessage(typeError, message, type);
        Log.i("LOG_TAG", "Message inserted");
    }

    private void addMessage(int orderId, int orderHistoryId, int typeError, String message, int type, ContentProviderClient contentProvider) throws Exception {
        messageManager.createMessage(orderId, orderHistoryId, typeError, message, type);
        Log.i("LOG_TAG", "Message inserted");
    }
    // endregion

    // region Notifications
    private void displayNotification(String message) {
        // Tapping opens MainActivity with the menu_to_open extra set to 3.
        Intent intent = new Intent(getContext(), MainActivity.class);
        intent.putExtra("menu_to_open", 3);
        displayNotification(message, intent);
    }

    /**
     * The id "mineRen" must match the channel id passed to both builders. Creating a channel
     * that already exists does not change the importance the user has set.
     */
    private void createNotificationChannel() {
        CharSequence name = getContext().getString(R.string.channel_name);
        String description = getContext().getString(R.string.channel_description);
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel channel = new NotificationChannel("mineRen", name, importance);
        channel.setDescription(description);
        // Register the channel with the system
        NotificationManager notificationManager = getContext().getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Always posts under id 2, so each general notice replaces the previous one, while order
     * notices use id 1 and stay separate. A null intent leaves the notice without a tap action.
     * The notif_audio preference picks the sound, with the default notification tone when it is
     * empty, and notif_vibrate, default true, sets a vibration pattern.
     */
    private void displayNotification(String message, Intent intent) {
        createNotificationChannel();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext(), "mineRen")
                .setSmallIcon(R.drawable.ic_launcher_silhouette)
                .setContentTitle(getContext().getResources().getString(R.string.app_name))
                .setContentText(message)
                .setAutoCancel(true);

        if (intent != null) {
            // Request code 0 is used by both overloads; with FLAG_UPDATE_CURRENT a newer pending
            // intent for the same activity replaces the extras of the earlier one.
            builder.setContentIntent(PendingIntent.getActivity(getContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }

        String uri = prefs.getString("notif_audio", "");
        if (!TextUtils.isEmpty(uri)) {
            builder.setSound(Uri.parse(uri));
        } else {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }
        boolean vibrate = prefs.getBoolean("notif_vibrate", true);
        if (vibrate) {
            builder.setVibrate(new long[]{500});
        }

        NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(2, builder.build());
    }

    /**
     * Exactly one new order opens that order in OrderActivity in a fresh task and names it by its
     * code; any other count opens MainActivity with the number. Posted under id 1, so a later
     * order notice replaces the earlier one.
     */
    private void displayNotification(int newOrders, Order order) {
        createNotificationChannel();
        Intent intent;
        String message;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        if (newOrders == 1) {
            intent = new Intent(getContext(), OrderActivity.class);
            intent.putExtra("ORDER", order);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            message = getContext().getResources().getString(R.string.notif_new_specific_order, order.getCode());
        } else {
            intent = new Intent(getContext(), MainActivity.class);
            message = getContext().getResources().getString(R.string.notif_new_orders, newOrders);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext(), "mineRen")
                .setSmallIcon(R.drawable.ic_launcher_silhouette)
                .setContentTitle(getContext().getResources().getString(R.string.app_name))
                .setContentText(message)
                .setAutoCancel(true);

        builder.setContentIntent(PendingIntent.getActivity(getContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

        String uri = prefs.getString("notif_audio", "");
        if (!TextUtils.isEmpty(uri)) {
            builder.setSound(Uri.parse(uri));
        } else {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }
        boolean vibrate = prefs.getBoolean("notif_vibrate", true);
        if (vibrate) {
            builder.setVibrate(new long[]{500});
        }

        NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(1, builder.build());
    }
    // endregion

    private void reportException(int errorCode, String message, Exception exception, AuthCredentials credentials, ContentProviderClient contentProvider) {
        try {
            HashMap<String, String> bugData = new HashMap<>();
            bugData.put("account_name", credentials.getUsername());

            // Local Runnable that carries the message, exception and extra data to the main
            // thread.
            class ReportTask implements Runnable {
                private Exception exception;
                private String message;
                private HashMap<String, String> bugData;
                private Context context;

                public ReportTask(String message, Exception exception, HashMap<String, String> bugData, Context ctx) {
                    this.exception = exception;
                    this.message = message;
                    this.bugData = bugData;
                    this.context = ctx;
                }

                @Override
                public void run() {
                    BugReporter.sendReport(this.exception, this.message, this.bugData);
                }
            }

            // Posted to the main looper, so BugReporter.sendReport runs on the UI thread; the sync
            // thread does not wait for it.
            new Handler(context.getMainLooper()).post(new ReportTask(message, exception, bugData, context));

            // Save message on DB
            addMessage(errorCode, message, 3, contentProvider);

            // Display notification
            if (WebserviceContract.Errors.SYNC_GENERIC.getCode() != errorCode) {
                displayNotification(message);
            }
        } catch (Exception rex) {
            Log.e("SyncAdapter", "Error report Exception.", rex);
        }
    }


    /**
     * Integer.parseInt throws when DATA_USERID is missing or not numeric; Boolean.parseBoolean
     * gives true only for "true" in any case and false for anything else, null included.
     */
    private AuthCredentials getAuthCredentials(String token, Account account){
        AuthCredentials authCredentials = new AuthCredentials();
        String userId = this.mAccountManager.getUserData(account, "DATA_USERID");
        String isExternal = this.mAccountManager.getUserData(account, "IS_EXTERNAL");
        authCredentials.setUserId(Integer.parseInt(userId));
        authCredentials.setToken(token);
        authCredentials.setUsername(account.name);
        authCredentials.setExternal(Boolean.parseBoolean(isExternal));
        return authCredentials;
    }

    /**
     * Adds the token as an int under "token"; a token that is not numeric throws
     * NumberFormatException, which is not caught here and goes to the caller. The same object is
     * returned, so callers that assign the result keep the same instance.
     */
    private JSONObject setSecurityData(JSONObject jsonObject, AuthCredentials authCredentials)
            throws OperationCanceledException, AuthenticatorException, IOException{

        try {
            int tokenId = Integer.parseInt(authCredentials.getToken());
            jsonObject.put("token",tokenId);

        } catch (JSONException e) {
            Log.e("SyncAdapter", "Couldn't set security info to the JSON message.",e);
        }
        return jsonObject;
    }

    /**
     * Asks getContadores for counters since the given date, with a body holding only the token,
     * and inserts them; counters_last_sync moves to now only after all are stored.
     * TokenExpiredException and AuthenticationException go to the caller; other failures are
     * reported here and leave the date unchanged.
     */
    private void syncCounters(AuthCredentials authCredentials, ContentProviderClient provider, Date since) throws TokenExpiredException,AuthenticationException{
        Log.i("SyncAdapter", "Counters started synchronizing");
        try {
            String sinceStr = DateFormat.format("dd-MM-yyyy kk:mm:ss", since).toString();
            JSONObject jsonObject = new JSONObject();
            jsonObject = setSecurityData(jsonObject,authCredentials);
            JSONObject jsonResponse = WebserviceUtils.putJSONResponseToMethod("/WebServiceMobileProductivo/webresources/webservice/getContadores/" + String.valueOf(authCredentials.getUserId())+ "/" + sinceStr,jsonObject.toString(),authCredentials.getToken());
            processCounters(provider,jsonResponse);

            // Updates the last sync date
            ContentValues contentValues = new ContentValues();
            String newSyncDateStr = DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString();
            contentValues.put("counters_last_sync", newSyncDateStr);
            provider.update(DataProvider.SyncStatus.LOOKUP_CONTENT_URI, contentValues, null, null);
            Log.i("SyncAdapter", "Counters synchronized");
        }
        catch (RemoteException re) {
            Log.e("SyncAdapter", "Counters failed synchronizing with local data.", re);
            reportException(WebserviceContract.Errors.SYNC_LOCAL_DATA.getCode(), "Se produjo un error al intentar sincronizar los contadores del Servidor con los contadores Locales.",re,authCredentials,provider);
        }
        catch (JSONException je) {
            Log.e("SyncAdapter", "Counters error parsing element JSON.",je);
            reportException(WebserviceContract.Errors.SYNC_PARSING_JSON.getCode(),"Se produjo un error al intentar interpretar los contadores enviados por el Servidor.",je,authCredentials,provider);
        }
        catch (TokenExpiredException tee){
            Log.e("SyncAdapter","Token Incorrecto. Aborting Sync Proccess");
            throw tee;
        }
        catch (AuthenticationException e) {
            throw e;
        }
        catch(Exception e)
        {
            Log.e("SyncAdapter", "Counters failed synchronizing. Unknown error",e);
            reportException(WebserviceContract.Errors.SYNC_GENERIC.getCode(),"Se produjo un error al intentar sincronizar los contadores del Servidor.",e,authCredentials,provider);
        }
    }

    /**
     * A missing "contadores" node throws JSONException, unlike the master-data methods that only
     * log. These rows carry no order_id, unlike the counters written by insertAsset.
     */
    private void processCounters(ContentProviderClient provider,JSONObject jsonObject) throws RemoteException,JSONException{
        JSONArray jsonArray = jsonObject.getJSONArray("contadores");
        for(int i = 0; i < jsonArray.length(); i++){
            JSONObject jsonCounter = jsonArray.getJSONObject(i);
            ContentValues values = new ContentValues();
            values.put("counter_class_id", jsonCounter.getString("idClaseContador"));
            values.put("value", jsonCounter.getString("contador"));
            values.put("date", jsonCounter.getString("fechaTomaContador"));
            values.put("asset_id", jsonCounter.getString("idMaquina"));

            provider.insert(DataProvider.AssetCounter.CONTENT_URI, values);
        }
        Log.d("SyncAdapter",String.format("(%s) counters inserted/updated.",jsonArray.length()));
    }

    /**
     * Fetches the server's supply requests first, then uploads local ones changed since `since`,
     * and only then writes the fetched list, so the upload's local changes come before the
     * server's copy is stored. supply_requests_last_sync moves to now only when all three finish.
     */
    private void syncSupplyRequests(AuthCredentials authCredentials,ContentProviderClient provider, Date since) throws TokenExpiredException{
        Log.i("SyncAdapter", "Supply Requests started synchronizing");
        try {
            String sinceStr = DateFormat.format("dd-MM-yyyy kk:mm:ss", since).toString();
            JSONObject jsonObject = new JSONObject();
            jsonObject = setSecurityData(jsonObject,authCredentials);
            JSONObject jsonResponse = WebserviceUtils.getJSONResponseFromMethod( "/WebServiceMobileProductivo/webresources/webservice/getReclamoCartuchos/"  + String.valueOf(authCredentials.getUserId() + "/" + sinceStr));
            // since is handed over in SQL format, the form used as the selection argument of the
            // pending-request query.
            uploadSupplyRequests(provider,authCredentials,DataUtils.convertDateToSQLFormat(since));
            processSupplyRequests(provider,jsonResponse);

            // Updates the last sync date
            ContentValues contentValues = new ContentValues();
            String newSyncDateStr = DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString();
            contentValues.put("supply_requests_last_sync", newSyncDateStr);
            provider.update(DataProvider.SyncStatus.LOOKUP_CONTENT_URI, contentValues, null, null);
            Log.i("SyncAdapter", "Supply Requests synchronized");
        }
        catch (RemoteException re) {
            Log.e("SyncAdapter", "Supply Requests failed synchronizing with local data.", re);
            reportException(WebserviceContract.Errors.SYNC_LOCAL_DATA.getCode(), "Se produjo un error al intentar sincronizar los pedidos de repuestos del Servidor con los pedidos Locales.",re, authCredentials, provider);
        }
        catch (JSONException je) {
            Log.e("SyncAdapter", "Supply Requests error parsing element JSON.",je);
            reportException(WebserviceContract.Errors.SYNC_PARSING_JSON.getCode(),"Se produjo un error al intentar interpretar los pedidos de repuestos enviados por el Servidor.",je,authCredentials,provider);
        }
        catch (TokenExpiredException tee){
            Log.e("SyncAdapter","Token Incorrecto. Aborting Sync Proccess");
            throw tee;
        }
        catch(Exception e)
        {
            Log.e("SyncAdapter", "Supply Requests failed synchronizing. Unknown error", e);
            reportException(WebserviceContract.Errors.SYNC_GENERIC.getCode(), "Se produjo un error al intentar sincronizar los pedidos de repuestos del Servidor.",e,authCredentials,provider);
        }
    }

    /**
     * Every field is required and read as text; each row is stamped with the current time as it is
     * written.
     */
    private void processSupplyRequests(ContentProviderClient provider,JSONObject jsonObject) throws RemoteException,JSONException{
        JSONArray jsonArray = jsonObject.getJSONArray("reclamoCartuchos");
        for(int i = 0; i < jsonArray.length(); i++){
            JSONObject jsonSupplyRequest = jsonArray.getJSONObject(i);
            ContentValues values = new ContentValues();
            values.put("serial_number", jsonSupplyRequest.getString("nroIdentificacion"));
            values.put("cause_id", jsonSupplyRequest.getString("idMotivo"));
            values.put("comments", jsonSupplyRequest.getString("observaciones"));
            values.put("request_date", jsonSupplyRequest.getString("fechaReclamo"));
            values.put("quantity", jsonSupplyRequest.getString("cantidad"));
            values.put("client_id", jsonSupplyRequest.getString("idEmpresa"));
            values.put("branch_id", jsonSupplyRequest.getString("idSucursal"));
            values.put("article_generic_id", jsonSupplyRequest.getString("idArtGen"));
            String newSyncDateStr = DataUtils.convertDateToSQLFormat(new Date());
            values.put("last_sync_date", newSyncDateStr);
            provider.insert(DataProvider.SupplyRequest.CONTENT_URI, values);
        }
        Log.d("SyncAdapter", String.format("(%s) supplyRequests inserted/updated.", jsonArray.length()));
    }

    /**
     * Sends unsynced supply requests to putReclamoCartuchos. For each reply item, codigo 0 creates
     * a message and deletes the local row with that decoded_number; any other code stores the
     * server's client, branch and generic article on that row and stamps last_sync_date.
     */
    private void uploadSupplyRequests(ContentProviderClient client,AuthCredentials authCredentials, String lastSyncDate) throws Exception{

        Cursor cur = null;
        String[] selectionArgs = { lastSyncDate };
        ArrayList<Integer> supplyRequestIds = new ArrayList<>();

        JSONObject jSupplyRequestsInfo = new JSONObject();
        jSupplyRequestsInfo = setSecurityData(jSupplyRequestsInfo,authCredentials);
        jSupplyRequestsInfo.accumulate("reclamoCartuchos", new JSONArray());

        try{
            cur = client.query(DataProvider.SupplyRequest.CONTENT_TO_SYNC_URI, null, null, selectionArgs, null);

            // No pending requests means no request; the finally block still closes the cursor.
            if(cur.getCount() == 0) return;

            if (cur.moveToFirst()) {
                do {
                    SupplyRequest supplyRequest = SupplyRequestDAO.mapCursorToObject(cur);
                    supplyRequestIds.add(supplyRequest.getId());
                    JSONObject jSupplyRequestInfo = WebserviceContract.SupplyRequest.toJSON(supplyRequest);
                    jSupplyRequestsInfo.accumulate("reclamoCartuchos", jSupplyRequestInfo);
                }while(cur.moveToNext());
            }
        }catch (RemoteException re) {
            // Only logged; the data collected so far is still sent
            Log.e("SyncAdapter", "Error generating Supply Requests sync data.", re);
        }finally{
            if (cur != null )
                cur.close();
        }

        Log.d("SyncAdapter", "Sending data:" +  jSupplyRequestsInfo.opt("reclamoCartuchos"));
        JSONObject jsonObjectResponse = WebserviceUtils.putJSONResponseToMethod("/WebServiceMobileProductivo/webresources/webservice/putReclamoCartuchos/" + String.valueOf(authCredentials.getUserId()), jSupplyRequestsInfo.toString(),authCredentials.getToken());
        // Reply items are read only when "result" is present, and it must then be an array.
        if(jsonObjectResponse.has("result")){
            JSONArray jsonArray = jsonObjectResponse.getJSONArray("result");
            for(int i = 0; i < jsonArray.length(); i++)
            {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                int code = jsonObject.getInt("codigo");
                if(code == 0)
                {
                    messageManager.createMessage(200,jsonObject.getString("mensaje"),2);
                    String decodedNumber = jsonObject.getString("nroIdentificacion").toString();
                    String selectionId = "decoded_number = ? ";
                    String[] selectionArgsId = {decodedNumber};
                    client.delete(DataProvider.SupplyRequest.CONTENT_URI, selectionId, selectionArgsId);
                    continue;
                }
                String decodedNumber = String.valueOf(jsonObject.getLong("nroIdentificacion"));
                ContentValues values = new ContentValues();
                values.put("last_sync_date", DataUtils.convertDateToSQLFormat(new Date()));
                values.put("client_id", jsonObject.getString("idEmpresa"));
                values.put("branch_id", jsonObject.getString("idSucursal"));
                values.put("article_generic_id", jsonObject.getString("idArtGen"));
                client.update(DataProvider.SupplyRequest.CONTENT_URI, values, "decoded_number = ?", new String[]{decodedNumber});
            }
            Log.d("SyncAdapter", "Reponse result: " + jsonObjectResponse.getString("result"));
        }
    }

    /**
     * Returns 0 when there is no status row, the column is null or the query fails.
     */
    private int getSyncAuthErrors(ContentProviderClient provider){
        Cursor cur = null;
        int authErrors = 0;
        try {
            cur = provider.query(DataProvider.SyncStatus.LOOKUP_CONTENT_URI, null, null, null, null);
            if (cur.moveToFirst()) {
                if(!cur.isNull(cur.getColumnIndex("auth_errors"))) {
                    authErrors =  cur.getInt(cur.getColumnIndex("auth_errors"));
                }
            }
            cur.close();
        }catch (RemoteException re) {
            Log.e("SyncAdapter", "Error saving the Auth errors count.", re);
        }finally {
            if (cur != null )
                cur.close();
        }
        return authErrors;
    }

    /**
     * Reads the count, adds authErrorCount and writes it back, e.g. a stored 2 plus 1 writes 3; a
     * failed read counts as 0, so the write then stores just authErrorCount.
     */
    private void addSyncAuthError(ContentProviderClient provider, int authErrorCount){
        try {
            int authErrors = getSyncAuthErrors(provider);
            authErrors += authErrorCount;
            ContentValues values = new ContentValues();
            values.put("auth_errors", authErrors);
            provider.update(DataProvider.SyncStatus.LOOKUP_CONTENT_URI, values, null, null);
        }catch (RemoteException re) {
            Log.e("SyncAdapter", "Error saving the Auth errors count.", re);
        }
    }

    /**
     * Sets auth_errors back to 0, so handleTokenExpiredException counts from zero again.
     */
    private void resetSyncAuthError(ContentProviderClient provider) {
        try {
            ContentValues values = new ContentValues();
            values.put("auth_errors", 0);
            provider.update(DataProvider.SyncStatus.LOOKUP_CONTENT_URI, values, null, null);
        }catch (RemoteException re) {
            Log.e("SyncAdapter", "Error saving the Auth errors count.", re);
        }
    }

    /**
     * Removes the first account of the app's account type found, with a callback that does
     * nothing, then broadcasts "finish_app" limited to this app's package, so only its own
     * receivers get it.
     */
    private void removeAccount(){
        Account[] accounts = mAccountManager.getAccountsByType("ar.com.mineren.account");
        if (accounts.length > 0) {
            Account account = accounts[0];
            mAccountManager.removeAccount(account, new AccountManagerCallback<Boolean>() {
                @Override
                public void run(AccountManagerFuture<Boolean> future) {

                }
            }, null);
        }
        Intent destroyIntent = new Intent("finish_app");
        destroyIntent.setPackage("ar.com.mineren.mobile");
        this.context.sendBroadcast(destroyIntent);
    }

    /**
     * Three phases in order: turn queued SyncTasks into download ids, queue the assigned order ids
     * changed since `since`, then download everything queued. The last phase also picks up ids
     * left from earlier passes, because a queue row is deleted only after its download succeeds.
     */
    private void downloadTasks(ContentProviderClient provider, AuthCredentials authCredentials,Date since, Boolean onlyCloseBranches){
        processSyncTasks(provider,authCredentials);
        getOrdersToDownload(provider,authCredentials,since,onlyCloseBranches);
        processSyncDownloadTasks(provider, authCredentials);
    }

    /**
     * Walks the whole SyncDownload queue and dispatches by type: ORD to downloadOrder, AS to
     * downloadAsset, BRA to downloadBranch. Each handler catches its own errors and deletes its
     * queue row only on success, so a failed row is tried again later. Orders counted by
     * downloadOrder are then notified, with the last one reloaded by id.
     */
    private void processSyncDownloadTasks(ContentProviderClient provider,AuthCredentials authCredentials) {
        OrderSyncResult syncResult = new OrderSyncResult();

        try{
            Cursor cur = provider.query(DataProvider.SyncDownload.CONTENT_URI, null, null, null, null);
            if (cur.getCount() > 0) {
                if (cur.moveToFirst()) {
                    do {
                        SyncDownload syncDownload = SyncDownloadDAO.mapCursorToObject(cur);

                        if (syncDownload != null) {
                            switch (syncDownload.getType()) {
                                case "ORD":
                                    // The same result object is threaded through every ORD row, so
                                    // the count covers the whole queue and the id is that of the
                                    // last counted order.
                                    syncResult = downloadOrder(provider, authCredentials, syncDownload.getId(), syncResult);
                                    break;
                                case "AS":
                                    downloadAsset(provider, authCredentials, syncDownload.getId());
                                    break;
                                case "BRA":
                                    downloadBranch(provider, authCredentials, syncDownload.getId());
                                    break;
                                default:
                                    Log.d("SyncAdapter", "Sync Download Type Unknown.");
                                    break;
                            }
                        }
                    } while (cur.moveToNext());
                }
            }
            cur.close();

            // The last counted order is read back by id so the notification can carry the full
            // local Order.
            if (syncResult.getUpdatedOrders()>0) {
                Uri uri = Uri.withAppendedPath(
                        DataProvider.Order.LOOKUP_CONTENT_URI, String.valueOf(syncResult.getLastUpdatedOrderId()));

                Cursor cursor = provider.query(uri, null, null, null, null);

                if (cursor.moveToFirst()) {
                    syncResult.setLastUpdatedOrder(OrderDAO.mapCursorToObject(cursor, true));
                }else{
                    Log.w("SyncAdapter", "Sync Updated order not found by ID.");
                    BugReporter.sendReport("Sync Updated order not found by ID.", new HashMap<String, String>());
                }

                cursor.close();
            }

            if(syncResult.getUpdatedOrders() > 0){
                displayNotification(syncResult.getUpdatedOrders(),syncResult.getLastUpdatedOrder());
            }
        }catch(Exception e){
            Log.e("SyncAdapter", "Download Task failed synchronizing. Unknown error", e);
            reportException(APIContract.Errors.SYNC_GENERIC.getCode(), "Se produjo un error al intentar sincronizar las Tareas del Servidor." + "1" +e,e,authCredentials,provider);
        }
    }

    /**
     * Each task type asks the server for ids and queues them for download: CBR queues branches, AH
     * queues orders for an asset, and ACR queues assets for a branch. Unknown types are logged and
     * skipped. Each task then leaves the queue.
     */
    private void processSyncTasks(ContentProviderClient provider,AuthCredentials authCredentials){
        try {
            Cursor cur = provider.query(DataProvider.SyncTask.CONTENT_URI, null, null, null, null);
            if (cur.getCount() > 0) {
                if (cur.moveToFirst()) {
                    do {
                        SyncTask syncTask = SyncTaskDAO.mapCursorToObject(cur);
                        switch(syncTask.getType()){
                            case "CBR":
                                JSONArray cluster = BranchService.getInstance(authCredentials).findCloseBranches(syncTask.getJson());
                                insertDownloadTask(provider,"BRA",cluster);
                                break;
                            case "AH":
                                JSONArray orders = OrderService.getInstance(authCredentials).findByAssetId(syncTask.getEntityId());
                                insertDownloadTask(provider, "ORD", orders);
                                break;
                            case "ACR":
                                JSONArray assets = AssetService.getInstance(authCredentials).findForCountersRecoveryByBranchId(syncTask.getEntityId());
                                insertDownloadTask(provider,"AS",assets);
                                break;
                            default:
                                Log.d("SyncAdapter", "Sync Task Type Unknown.");
                        }
                        provider.delete(DataProvider.SyncTask.CONTENT_URI, "_id = ?", new String[]{String.valueOf(syncTask.getId())});

                    } while (cur.moveToNext());
                }
            }
            cur.close();
        }  catch (JSONException je) {
            Log.e("SyncAdapter", "Task data error parsing element JSON.",je);
            reportException(APIContract.Errors.SYNC_PARSING_JSON.getCode(),"Se produjo un error al intentar interpretar los datos de la Tarea enviados por el Servidor.",je,authCredentials,provider);
        } catch (TokenExpiredException e) {
            // A token failure here is only logged, and the rest of the pass goes on.
            Log.e("SyncAdapter","Incorrect Token. Aborting Sync Proccess");
        } catch(Exception e)
        {
            Log.e("SyncAdapter", "Tasks failed synchronizing. Unknown error", e);
            reportException(APIContract.Errors.SYNC_GENERIC.getCode(),"Se produjo un error al intentar sincronizar las Tareas del Servidor." + "2" + e,e,authCredentials,provider);
        }
    }

/**
 * Handle the transfer of data between a server and an
 * app, using the Android sync framework.
 *
 */

    /**
     * Get the Orders Ids of incidents assigned to this technician.
     *
     * @param provider a ContentProviderClient.
     * @param auth The credential Information.
     * @param lastUpdateDate The last update date.
     * @param fullReload A flag to download and replace all data, otherwise is a partial load.
     */
    private void getOrdersToDownload(ContentProviderClient provider, AuthCredentials auth, Date lastUpdateDate, Boolean fullReload) {
        try {
            // Taken before the request, so server changes made while it runs still fall inside the
            // next window.
            Date syncDate = new Date();

            // Call the web service
            JSONArray orderIds = OrderService.getInstance(auth).findAssignedList(lastUpdateDate, fullReload);

            insertDownloadTask(provider, "ORD", orderIds);
            Log.i("SyncAdapter", "Orders Ids Download");

            // Update Sync Status
            ContentValues syncStatusValues = new ContentValues();
            // Stored in the form onPerformSync parses; written only after the ids are queued.
            syncStatusValues.put("orders_last_sync", DateFormat.format("yyyy-MM-dd kk:mm:ss", syncDate).toString());

            provider.update(DataProvider.SyncStatus.LOOKUP_CONTENT_URI, syncStatusValues, null, null);
        }
        catch (RemoteException e) {
            Log.e("SyncAdapter", "Orders Ids failed synchronizing with local data.", e);
            reportException(APIContract.Errors.SYNC_LOCAL_DATA.getCode(),
                    "Se produjo un error al intentar sincronizar los Ids de Incidentes con los datos Locales.", e, auth, provider);
        }
        catch (JSONException e) {
            Log.e("SyncAdapter", "Order data error parsing element JSON.", e);
            reportException(APIContract.Errors.SYNC_PARSING_JSON.getCode(),
                    "Se produjo un error al intentar interpretar los Ids de Incidentes enviados por el Servidor.", e, auth, provider);
        }
        catch (TokenExpiredException e) {
            Log.e("SyncAdapter", "Incorrect Token. Aborting Sync Proccess");
        } catch (Exception e) {
            Log.e("SyncAdapter", "Orders Ids failed synchronizing. Unknown error", e);
            reportException(APIContract.Errors.SYNC_GENERIC.getCode(),
                    "Se produjo un error al intentar sincronizar los Ids de Incidentes del Servidor.", e, auth, provider);
        }
    }

    /**
     * Downloads the supply requests changed since the last sync date and stores them locally.
     * @param provider a ContentProviderClient.
     * @param auth The credential Information.
     * @param lastSyncDate The last update date
     */
    private void downloadSupplyRequests(ContentProviderClient provider, AuthCredentials auth, Date lastSyncDate){
        try {
            // The same fields as processSupplyRequests are written, each row stamped with the
            // current time.
            JSONArray supplyRequestsDownloaded = SupplyRequestService.getInstance(auth).findList(lastSyncDate);

            for (int i = 0; i < supplyRequestsDownloaded.length(); i++) {
                JSONObject requestData =  supplyRequestsDownloaded.getJSONObject(i);

                ContentValues supplyRequestValues = new ContentValues();
                supplyRequestValues.put("serial_number", requestData.getString("nroIdentificacion"));
                supplyRequestValues.put("cause_id", requestData.getString("idMotivo"));
                supplyRequestValues.put("comments", requestData.getString("observaciones"));
                supplyRequestValues.put("request_date", requestData.getString("fechaReclamo"));
                supplyRequestValues.put("quantity", requestData.getString("cantidad"));
                supplyRequestValues.put("client_id", requestData.getString("idEmpresa"));
                supplyRequestValues.put("branch_id", requestData.getString("idSucursal"));
                supplyRequestValues.put("article_generic_id", requestData.getString("idArtGen"));
                supplyRequestValues.put("last_sync_date", DataUtils.convertDateToSQLFormat(new Date()));

                provider.insert(DataProvider.SupplyRequest.CONTENT_URI, supplyRequestValues);
            }

            Log.d("SyncAdapter", String.format("(%s) supplyRequests inserted/updated.", supplyRequestsDownloaded.length()));

            // Update Sync Status
            String dateWithSpecFormat = DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString();
            ContentValues syncStatusValues = new ContentValues();
            syncStatusValues.put("supply_requests_last_sync", dateWithSpecFormat);

            provider.update(DataProvider.SyncStatus.LOOKUP_CONTENT_URI, syncStatusValues, null, null);
        }
        catch (RemoteException e) {
            Log.e("SyncAdapter", "Supply Requests failed synchronizing with local data.", e);
            reportException(APIContract.Errors.SYNC_LOCAL_DATA.getCode(),
                    "Se produjo un error al intentar sincronizar los Pedidos de Cartuchos con los datos Locales.", e, auth, provider);
        }
        catch (JSONException e) {
            Log.e("SyncAdapter", "Supply Request data error parsing element JSON.", e);
            reportException(APIContract.Errors.SYNC_PARSING_JSON.getCode(),
                    "Se produjo un error al intentar interpretar los Pedidos de Cartuchos enviados por el Servidor.", e, auth, provider);
        }
        catch (TokenExpiredException e) {
            Log.e("SyncAdapter", "Incorrect Token. Aborting Sync Proccess");
        } catch (Exception e) {
            Log.e("SyncAdapter", "Supply Requests failed synchronizing. Unknown error", e);
            reportException(APIContract.Errors.SYNC_GENERIC.getCode(),
                    "Se produjo un error al intentar sincronizar los Pedidos de Cartuchos del Servidor.", e, auth, provider);
        }
    }

    /**
     * Insert in Downloads table the IDs to download from the server.
     *
     * @param provider a ContentProviderClient.
     * @param type Can be "ORD" or "AS" for Asset
     * @param ids The IDs to download
     * @throws Exception
     */
    private void insertDownloadTask(ContentProviderClient provider, String type, JSONArray ids) throws Exception {
        // _id is the entity id itself, so an order and an asset with the same number differ only
        // by type, which is why every delete of a queue row matches on both. A non-numeric id
        // throws JSONException.
        for (int i = 0; i < ids.length(); i++) {
            ContentValues syncDownloadValues = new ContentValues();
            syncDownloadValues.put("_id", ids.getInt(i));
            syncDownloadValues.put("type", type);
            syncDownloadValues.put("download_date", DataUtils.convertDateToSQLFormat(new Date()));
            provider.insert(DataProvider.SyncDownload.CONTENT_URI, syncDownloadValues);
        }
    }

    /**
     * Downloads an asset, stores it locally and removes its pending download task.
     *
     * @param provider a ContentProviderClient.
     * @param auth The credential Information.
     * @param id The asset id.
     */
    private void downloadAsset(ContentProviderClient provider, AuthCredentials auth, int id) {
        try {

            // Call the web service
            JSONObject asset = AssetService.getInstance(auth).find(id);

            // Stored with no order, so require_counters_status becomes "Y" and only the asset's
            // counters with no order are replaced.
            insertAsset(asset, provider);

            // Removed from the queue only after insertAsset succeeded; any exception leaves the
            // row for the next pass.
            provider.delete(DataProvider.SyncDownload.CONTENT_URI,
                    "_id = ? and type = ?",
                    new String[]{String.valueOf(id), "AS"});

        }
        catch (APIException e) {
            Log.e("SyncAdapter", "Order data failed synchronizing: " + e.getDescription(), e);
            reportException(e.getCode(), e.getDescription(), e, auth, provider);
        }
        catch (RemoteException e) {
            Log.e("SyncAdapter", "Order data failed synchronizing with local data.", e);
            reportException(APIContract.Errors.SYNC_LOCAL_DATA.getCode(),
                    "Se produjo un error al intentar sincronizar el Incidente con los datos Locales.", e, auth, provider);
        }
        catch (JSONException e) {
            Log.e("SyncAdapter", "Order data error parsing element JSON.", e);
            reportException(APIContract.Errors.SYNC_PARSING_JSON.getCode(),
                    "Se produjo un error al intentar interpretar los datos del incidente enviados por el Servidor.", e, auth, provider);
        }
        catch (TokenExpiredException e) {
            Log.e("SyncAdapter", "Incorrect Token. Aborting Sync Proccess");
        } catch (Exception e) {
            Log.e("SyncAdapter", "Order data failed synchronizing. Unknown error", e);
            reportException(APIContract.Errors.SYNC_GENERIC.getCode(),
                    "Se produjo un error al intentar sincronizar los datos del incidente del Servidor.", e, auth, provider);
        }
    }

    /**
     * Each id is fetched and stored on its own, so one failure does not stop the others; unlike
     * downloadOrder, nothing is counted or notified and no queue row is touched.
     */
    private void downloadOrders(ContentProviderClient provider, AuthCredentials auth, List<Integer> ordersIds) {
        for (Integer id : ordersIds) {
            try {

                // Call the web service
                JSONObject orderData = OrderService.getInstance(auth).find(id);

                insertOrder(orderData, provider, auth);
            }
            catch (APIException e) {
                Log.e("SyncAdapter", "Order data failed synchronizing: " + e.getDescription(), e);
                reportException(e.getCode(), e.getDescription(), e, auth, provider);
            }
            catch (RemoteException e) {
                Log.e("SyncAdapter", "Order data failed synchronizing with local data.", e);
                reportException(APIContract.Errors.SYNC_LOCAL_DATA.getCode(),
                        "Se produjo un error al intentar sincronizar el Incidente con los datos Locales.", e, auth, provider);
            }
            catch (JSONException e) {
                Log.e("SyncAdapter", "Order data error parsing element JSON.", e);
                reportException(APIContract.Errors.SYNC_PARSING_JSON.getCode(),
                        "Se produjo un error al intentar interpretar los datos del incidente enviados por el Servidor.", e, auth, provider);
            }
            catch (TokenExpiredException e) {
                Log.e("SyncAdapter", "Incorrect Token. Aborting Sync Proccess");
            } catch (Exception e) {
                Log.e("SyncAdapter", "Order data failed synchronizing. Unknown error", e);
                reportException(APIContract.Errors.SYNC_GENERIC.getCode(),
                        "Se produjo un error al intentar sincronizar los datos del incidente del Servidor.", e, auth, provider);
            }
        }
    }

    /**
     *
     * @param provider a ContentProviderClient.
     * @param auth The credential Information.
     * @param id The order id.
     * @param resultOrder The result to update.
     * @return the given result, updated when the order counts as updated
     */
    private OrderSyncResult downloadOrder(ContentProviderClient provider, AuthCredentials auth, int id, OrderSyncResult resultOrder) {
        try {

            // Call the web service
            final JSONObject orderData = OrderService.getInstance(auth).find(id);

            Boolean editedByUser = insertOrder(orderData, provider, auth);

            // Posted to the main looper because OrderListFragment.loadingOrdersText is a view that
            // may only be changed on the UI thread; it is checked for null first.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.d("SyncAdapter", "ES NUL??: " + OrderListFragment.loadingOrdersText);

                        String text = "Cargando Incidente Nro: " +id+"-"+orderData.getString("digitoVerificador");
                        if (OrderListFragment.loadingOrdersText != null) OrderListFragment.loadingOrdersText.setText(text);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            // Removed from the queue only after insertOrder succeeded; on any exception the row
            // stays for a later pass.
            provider.delete(DataProvider.SyncDownload.CONTENT_URI,
                "_id = ? and type = ?",
                new String[]{String.valueOf(id), "ORD"});

            // Count the order only when it was not last edited by this user and is assigned
            if (!editedByUser && OrderStatus.isAssigned(orderData.getInt("estado"))) resultOrder.setLastOrderIdAndIncrement(id);

            Log.d("SyncAdapter", "ORDER DATA: " + orderData.getString("digitoVerificador") );

        }
        catch (APIException e) {
            Log.e("SyncAdapter", "Order data failed synchronizing: " + e.getDescription(), e);
            reportException(e.getCode(), e.getDescription(), e, auth, provider);
        }
        catch (RemoteException e) {
            Log.e("SyncAdapter", "Order data failed synchronizing with local data.", e);
            reportException(APIContract.Errors.SYNC_LOCAL_DATA.getCode(),
                    "Se produjo un error al intentar sincronizar el Incidente con los datos Locales.", e, auth, provider);
        }
        catch (JSONException e) {
            Log.e("SyncAdapter", "Order data error parsing element JSON.", e);
            reportException(APIContract.Errors.SYNC_PARSING_JSON.getCode(),
                    "Se produjo un error al intentar interpretar los datos del incidente enviados por el Servidor.", e, auth, provider);
        }
        catch (TokenExpiredException e) {
            Log.e("SyncAdapter", "Incorrect Token. Aborting Sync Proccess");
        } catch (Exception e) {
            Log.e("SyncAdapter", "Order data failed synchronizing. Unknown error", e);
            reportException(APIContract.Errors.SYNC_GENERIC.getCode(),
                    "Se produjo un error al intentar sincronizar los datos del incidente del Servidor.", e, auth, provider);
        }

        return resultOrder;
    }

    /**
     * Writes one order from the REST shape and everything under it: asset, client, branch, sector,
     * order row, media, cost, log entries, cause, histories with their ST causes, and spare
     * requests. Histories and spare requests are deleted first and rewritten from the reply;
     * media, log and cost rows are only inserted. Returns whether usuarioMod matches this
     * account's name ignoring case, which also sets the read flag.
     */
    private boolean insertOrder(JSONObject orderData, ContentProviderClient provider, AuthCredentials auth)
            throws Exception{
        // One timestamp per call, stamped as last_sync_date on every row written for this order.
        Date syncDate = new Date();

        int orderId = orderData.getInt("id");

        // Insert Order
        ContentValues orderValues = new ContentValues();
        // empresa, sucursal, sector and maquina are required objects; a missing one throws before
        // anything is written.
        JSONObject companyData = orderData.getJSONObject("empresa");
        JSONObject branchData = orderData.getJSONObject("sucursal");
        JSONObject sectorData = orderData.getJSONObject("sector");
        JSONObject assetData = orderData.getJSONObject("maquina");

        // Insert Asset
        insertAsset(assetData, orderId, provider);

        // Insert Client
        insertClient(companyData, provider);

        // Insert Branch
        insertBranch(branchData, provider);

        // Insert Sector
        insertSector(sectorData, provider);

        Boolean editedByUser = auth.getUsername().equalsIgnoreCase(orderData.getString("usuarioMod"));

        orderValues.put("_id", orderId);
        orderValues.put("asset_id", assetData.getLong("id"));
        orderValues.put("type_id", orderData.getLong("idtipoIncidente"));
        orderValues.put("client_id", companyData.getLong("id"));
        orderValues.put("branch_id", branchData.getLong("id"));
        orderValues.put("sector_id", sectorData.getLong("id"));
        orderValues.put("status_id", orderData.getLong("estado"));
        orderValues.put("requester", orderData.getString("solicitante"));
        orderValues.put("visit_to", orderData.getString("visita_a"));
        orderValues.put("backup_asset_id", orderData.getLong("idMaquinaBk"));
        // digitoVerificador is read as a number here, so a non-numeric value throws JSONException.
        orderValues.put("check_number", orderData.getLong("digitoVerificador"));
        // The technician is the signed-in user, not a value from the reply.
        orderValues.put("technician_id", auth.getUserId());
        orderValues.put("due_date",
                DataUtils.convertJSONDateToSQLDate(orderData.getString("fechaVto")));
        orderValues.put("date_entry",
                DataUtils.convertJSONDateToSQLDate(orderData.getString("fechaIngreso")));
        orderValues.put("last_update_date",
                DataUtils.convertJSONDateToSQLDate(orderData.getString("fechaMod")));
        orderValues.put("last_sync_date", DataUtils.convertDateToSQLFormat(syncDate));
        orderValues.put("read", (editedByUser)? 1 : 0);

        if (orderData.has("email"))
            orderValues.put("email", orderData.getString("email"));

        provider.insert(DataProvider.Order.CONTENT_URI, orderValues);

        Log.i("SyncAdapter", "Order insert/update");

        // Order Media
        JSONArray orderMedias = orderData.getJSONArray("contenidos"); //Insert Media Attachs
        for (int i = 0; i < orderMedias.length(); i++){
            JSONObject orderMedia = orderMedias.getJSONObject(i);

            ContentValues orderMediaValues = new ContentValues();
            orderMediaValues.put("server_path", orderMedia.getString("ruta"));
            // Same rule as in downloadOrders: only the upper-cased first letter of tipo is kept,
            // and an empty tipo throws.
            orderMediaValues.put("type", orderMedia.getString("tipo").substring(0, 1).toUpperCase());
            orderMediaValues.put("order_id", orderId);
            orderMediaValues.put("last_sync_date", DataUtils.convertDateToSQLFormat(syncDate));

            provider.insert(DataProvider.OrderMedia.CONTENT_URI, orderMediaValues);
        }

        Log.i("SyncAdapter", "Order Medias insert/update");

        // Insert Costs
        if (orderData.has("costo")) {
            // costoServicio and fechaMod are required; costoKm and cantidadKm are set only when
            // present.
            JSONObject costData = orderData.getJSONObject("costo");
            ContentValues costValues = new ContentValues();
            costValues.put("order_id", orderId);
            costValues.put("service_cost", costData.getDouble("costoServicio"));

            if (costData.has("costoKm"))
                costValues.put("distance_unit_cost", costData.getDouble("costoKm"));

            if (costData.has("cantidadKm"))
                costValues.put("distance_amount", costData.getDouble("cantidadKm"));

            costValues.put("last_update_date", DataUtils.convertJSONDateToSQLDate(costData.getString("fechaMod")));
            costValues.put("last_sync_date", DataUtils.convertDateToSQLFormat(syncDate));

            provider.insert(DataProvider.OrderCost.CONTENT_URI, costValues);
        }

        Log.i("SyncAdapter", "Order Cost insert/update");

        // Order Logs
        JSONArray orderLogs = orderData.getJSONArray("bitacora");
        for (int i = 0; i < orderLogs.length(); i++){
            JSONObject orderLog = orderLogs.getJSONObject(i);

            ContentValues orderLogValues = new ContentValues();

            orderLogValues.put("_id", orderLog.getLong("idConsulta"));
            orderLogValues.put("order_id", orderId);
            orderLogValues.put("details", orderLog.optString("consulta"));
            orderLogValues.put("username", orderLog.optString("usuario"));
            orderLogValues.put("date", DataUtils.convertJSONDateToSQLDate(orderLog.optString("fecha")));
            orderLogValues.put("last_sync_date", DataUtils.convertDateToSQLFormat(syncDate));

            provider.insert(DataProvider.OrderLog.CONTENT_URI, orderLogValues);
        }

        Log.i("SyncAdapter", "Order Logs insert/update");

        // Order Cause
        if (orderData.has("causa")) {
            // The order's failure cause is also stored as an OrderCause row, so histories below
            // can point to it by id.
            JSONObject orderCauseData = orderData.getJSONObject("causa");

            ContentValues orderCauseValues = new ContentValues();
            orderCauseValues.put("_id", orderCauseData.getLong("id"));
            orderCauseValues.put("description",
                    orderCauseData.getString("descripcion"));
            provider.insert(DataProvider.OrderCause.CONTENT_URI, orderCauseValues);
        }

        Log.i("SyncAdapter", "Order Cause insert/update");

        // Clean Order Status History
        provider.delete(DataProvider.OrderHistory.CONTENT_URI,
                "order_id = ?",
                new String[]{String.valueOf(orderId)});

        // Order Histories (Instances)
        JSONArray orderInstances = orderData.getJSONArray("instancias");
        // The loop runs after all local histories of the order were deleted, so the rows below are
        // its complete history.
        for (int i = 0; i < orderInstances.length(); i++){
            JSONObject orderInstance = orderInstances.getJSONObject(i);

            ContentValues orderInstanceValues = new ContentValues();
            int instanceId = orderInstance.getInt("id");

            orderInstanceValues.put("_id", orderInstance.getLong("id"));
            orderInstanceValues.put("order_id", orderId);
            orderInstanceValues.put("status_id", orderInstance.getLong("idEstadoInstancia"));
            orderInstanceValues.put("date",
                    DataUtils.convertJSONDateToSQLDate(orderInstance.optString("fecha")));
            orderInstanceValues.put("notes",
                    orderInstance.optString("observaciones"));
            orderInstanceValues.put("tasks", orderInstance.optString("tareas"));
            orderInstanceValues.put("asset_operative",
                    orderInstance.optString("impresoraOperativa").equalsIgnoreCase("true") ? 1 : 0);
            orderInstanceValues.put("deleted", 0);
            orderInstanceValues.put("last_sync_date", DataUtils.convertDateToSQLFormat(syncDate));
            // 1 only when cambioPlacaContador is present and reads "true" in any case; otherwise
            // 0.
            orderInstanceValues.put("change_spare_counter",
                    orderInstance.has("cambioPlacaContador") &&
                            orderInstance.optString("cambioPlacaContador").equalsIgnoreCase("true")
                            ? 1 : 0);

            // Approval fields and the failure cause come from the order and are copied only onto
            // finished-status instances.
            if (OrderStatus.isFinishedStatus(orderInstance.getInt("idEstadoInstancia"))) {
                if (orderData.has("conformeNom"))
                    orderInstanceValues.put("appr_name", orderData.getString("conformeNom"));

                if (orderData.has("conformeApe"))
                    orderInstanceValues.put("appr_lastname", orderData.getString("conformeApe"));

                if (orderData.has("conformeLeg"))
                    orderInstanceValues.put("appr_ident", orderData.getString("conformeLeg"));

                if (orderData.has("causa"))
                    orderInstanceValues.put("failure_cause_id",
                            orderData.getJSONObject("causa").getLong("id"));
            }

            provider.insert(DataProvider.OrderHistory.CONTENT_URI, orderInstanceValues);

            // STs Causes
            if (orderInstance.has("motivoST")) {
                JSONArray stCauses = orderInstance.getJSONArray("motivoST");

                for (int j = 0; j < stCauses.length(); j++) {
                    JSONObject stCause = stCauses.getJSONObject(j);
                    ContentValues orderCauseValues = new ContentValues();
                    int stCauseId = stCause.getInt("id");

                    // Each ST cause is written to OrderCause before the OrderHistoryCause link, so
                    // the link always points at a stored cause.
                    orderCauseValues.put("_id", stCauseId);
                    orderCauseValues.put("description",
                            stCause.getString("descripcion"));

                    provider.insert(DataProvider.OrderCause.CONTENT_URI, orderCauseValues);

                    ContentValues orderHistoryCauseValues = new ContentValues();
                    orderHistoryCauseValues.put("order_id", orderId);
                    orderHistoryCauseValues.put("order_history_id", instanceId);
                    orderHistoryCauseValues.put("order_cause_id", stCauseId);

                    provider.insert(DataProvider.OrderHistoryCause.CONTENT_URI, orderHistoryCauseValues);
                }
            }
        }

        Log.i("SyncAdapter", "Order Histories insert/update");

        // Clean Order Spare Requests
        provider.delete(DataProvider.SpareRequest.CONTENT_URI, "order_id = ?",
                new String[]{String.valueOf(orderId)});

        // Order Spare Requests
        JSONArray spareRequestsData = orderData.optJSONArray("repuestos");
        // "repuestos" is optional; without it the delete above leaves the order with no spare
        // rows.
        if (spareRequestsData != null) {
            for (int i = 0; i < spareRequestsData.length(); i++){
                JSONObject spareRequest = spareRequestsData.getJSONObject(i);

                ContentValues spareRequestValues = new ContentValues();

                if (spareRequest.has("codigoBarras"))
                    spareRequestValues.put("serial_number",
                            spareRequest.getLong("codigoBarras"));

                if (spareRequest.has("idArticulo"))
                    spareRequestValues.put("article_generic_id",
                            spareRequest.getLong("idArticulo"));

                spareRequestValues.put("quantity", 1);
                spareRequestValues.put("order_id", orderId);
                spareRequestValues.put("last_sync_date",
                        DataUtils.convertDateToSQLFormat(syncDate));

                provider.insert(DataProvider.SpareRequest.CONTENT_URI, spareRequestValues);
            }
        }

        Log.i("SyncAdapter", "Order Spare Requests insert/update");

        return editedByUser;
    }


	/**
	 * Fetches one branch, stores it with insertBranch and removes its BRA queue row; every failure
	 * is reported, except token failures, which are only logged, and in all of these cases the
	 * queue row stays.
	 */
	private void downloadBranch(ContentProviderClient client, AuthCredentials credentials, int branchId) {
		try {
			JSONObject branch = BranchService.getInstance(credentials).find(branchId);
			insertBranch(branch, client);
			client.delete(DataProvider.SyncDownload.CONTENT_URI, "_id = ? and type = ?",
                    new String[] {String.valueOf(branchId), "BRA"});
		} catch (APIException apiException) {
			Log.e("SyncAdapter", "Branch data failed synchronizing: " + apiException.getDescription(), apiException);
			reportException(apiException.getCode(), apiException.getDescription(), apiException, credentials, client);
		} catch (RemoteException re) {
			Log.e("SyncAdapter", "Branch data failed synchronizing with local data.", re);
			reportException(APIContract.Errors.SYNC_LOCAL_DATA.getCode(), "Se produjo un error al intentar sincronizar la Sucursal con los datos Locales.", re, credentials, client);
		} catch (JSONException je) {
			Log.e("SyncAdapter", "Branch data error parsing element JSON.", je);
			reportException(APIContract.Errors.SYNC_PARSING_JSON.getCode(), "Se produjo un error al intentar interpretar los datos de la Sucursal enviados por el Servidor.", je, credentials, client);
		} catch (TokenExpiredException te) {
			Log.e("SyncAdapter", "Incorrect Token. Aborting Sync Proccess");
		} catch (Exception e) {
			Log.e("SyncAdapter", "Branch data failed synchronizing. Unknown error", e);
			reportException(APIContract.Errors.SYNC_GENERIC.getCode(), "Se produjo un error al intentar sincronizar los datos de la Sucursal del Servidor.", e, credentials, client);
		}
	}

    /**
     * Asset with no order: require_counters_status becomes "Y" and only counters stored with no
     * order are replaced.
     */
    private void insertAsset(JSONObject jsonAsset, ContentProviderClient provider) throws JSONException, RemoteException {
        insertAsset(jsonAsset, null, provider);
    }

	/**
	 * Writes an asset from the REST shape plus its client, branch, sector, counter classes,
	 * counters, article, brand and generic article. orderId decides two things:
	 * require_counters_status is "N" with an order and "Y" without, and which stored counters are
	 * cleared before the new ones go in.
	 */
	private void insertAsset(JSONObject jsonAsset, Integer orderId, ContentProviderClient provider) throws JSONException, RemoteException {
		ContentValues values = new ContentValues();
		ContentValues arti = new ContentValues();
		ContentValues marca = new ContentValues();
		ContentValues artgen = new ContentValues();
		JSONObject jsonArticulo = jsonAsset.getJSONObject("articulo");
		JSONObject jsonArtGen = jsonAsset.getJSONObject("artGen");
		JSONObject jsonEmpresa = jsonAsset.getJSONObject("empresa");
		JSONObject jsonSucursal = jsonAsset.getJSONObject("sucursal");
		JSONObject jsonSector = jsonAsset.getJSONObject("sector");
		int assetId = jsonAsset.getInt("id");
		// Client, branch and sector are written before the asset row that refers to them.
		insertClient(jsonEmpresa, provider);
		insertBranch(jsonSucursal, provider);
		insertSector(jsonSector, provider);
		values.put("_id", assetId);
		values.put("sector_id", jsonSector.getLong("id"));
		values.put("article_id", jsonArticulo.getLong("id"));
		values.put("branch_id", jsonSucursal.getLong("id"));
		values.put("client_id", jsonEmpresa.getLong("id"));
		values.put("connection_type_id", jsonAsset.getLong("tipoConexionId"));
		values.put("serial_number", jsonAsset.getString("nroSerie"));
        values.put("require_counters_status", orderId != null? "N" : "Y");
		provider.insert(DataProvider.Asset.CONTENT_URI, values);
		Log.i("SyncAdapter", "Asset insert/update");

		JSONArray jsonAssetCounterClassArray = jsonAsset.getJSONArray("claseContador");
		for (int i = 0; i < jsonAssetCounterClassArray.length(); i++) {
			ContentValues assetCounterClassValues = new ContentValues();
			JSONObject jsonAssetCounterClassArrayObject = jsonAssetCounterClassArray.getJSONObject(i);
			assetCounterClassValues.put("asset_id", assetId);
			assetCounterClassValues.put("counter_class_id", jsonAssetCounterClassArrayObject.getLong("idClaseContador"));
			assetCounterClassValues.put("scale_id", jsonAssetCounterClassArrayObject.getLong("idEscala"));
			provider.insert(DataProvider.AssetCounterClass.CONTENT_URI, assetCounterClassValues);
		}
		Log.i("SyncAdapter", "Asset Counter Classes insert/update");

        JSONArray jsonCountersArray = jsonAsset.getJSONArray("contadores");
        // Clears this asset's downloaded counters for the given order (or with no order) before the
        // server's list is inserted, so a repeated download replaces its counters instead of adding
        // to them.
        provider.delete(DataProvider.AssetCounter.CONTENT_URI, "asset_id = ? AND order_id IS ? AND order_temp_id IS NULL",
                new String[]{String.valueOf(assetId), orderId != null ? String.valueOf(orderId) : null});
        for (int i = 0; i < jsonCountersArray.length(); i++) {
            ContentValues counterValues = new ContentValues();
            JSONObject jsonCounter = jsonCountersArray.getJSONObject(i);
            counterValues.put("counter_class_id", jsonCounter.getString("idClaseContador"));
            counterValues.put("value", jsonCounter.getString("contador"));
            counterValues.put("date", jsonCounter.getString("fechaTomaContador"));
            counterValues.put("asset_id", assetId);
            counterValues.put("order_id", orderId != null? orderId : null);
            // idTipoToma is required on every counter here, unlike the counters written by
            // processCounters.
            counterValues.put("take_type_id", jsonCounter.getInt("idTipoToma"));
            provider.insert(DataProvider.AssetCounter.CONTENT_URI, counterValues);
        }
        Log.i("SyncAdapter", "Asset Counters insert/update");

		arti.put("_id", jsonArticulo.getLong("id"));
		arti.put("article_generic_id", jsonArticulo.getLong("idArtGen"));
		arti.put("brand_id", jsonArticulo.getLong("idMarca"));
		arti.put("description", jsonArticulo.getString("descripcion"));
		provider.insert(DataProvider.Article.CONTENT_URI, arti);
		Log.i("SyncAdapter", "Article insert/update");
		
		// The brand id and name come from the article object, not from a separate brand node.
		marca.put("_id", jsonArticulo.getLong("idMarca"));
		marca.put("name", jsonArticulo.getString("marca"));
		provider.insert(DataProvider.Brand.CONTENT_URI, marca);
		Log.i("SyncAdapter", "Brand insert/update");
		
		artgen.put("_id", jsonArtGen.getLong("id"));
		artgen.put("code", jsonArtGen.getString("codArtGen"));
		artgen.put("description", jsonArtGen.getString("descripcion"));
		artgen.put("technology_id", jsonArtGen.getLong("idTecnologia"));
		provider.insert(DataProvider.ArticleGeneric.CONTENT_URI, artgen);
		Log.i("SyncAdapter", "Article Generic insert/update");
	}
	
	
	/**
	 * Stores the client's id and denComercial name; both are required.
	 */
	private void insertClient(JSONObject jsonClient, ContentProviderClient provider) throws JSONException, RemoteException {
		ContentValues values = new ContentValues();
		values.put("_id", jsonClient.getLong("id"));
		values.put("name", jsonClient.getString("denComercial"));
		provider.insert(DataProvider.Client.CONTENT_URI, values);
		Log.i("SyncAdapter", "Client insert/update");
	}
	
	/**
	 * Writes the branch, then its city from the nested ciudad object, then the nested client when
	 * there is one. recupero is required and becomes counters_rec_quantity; service_cost_id and
	 * provider_id are set only when their keys are present.
	 */
	private void insertBranch(JSONObject jsonBranch, ContentProviderClient provider) throws JSONException, RemoteException {
		JSONObject jsonBranchCity = jsonBranch.getJSONObject("ciudad");
		ContentValues branch = new ContentValues();
		ContentValues branchCity = new ContentValues();
		branch.put("_id", jsonBranch.getLong("id"));
		branch.put("address", jsonBranch.getString("domicilio"));
		branch.put("city_id", jsonBranchCity.getLong("id"));
		branch.put("latitude", jsonBranch.getString("latitud"));
		branch.put("longitude", jsonBranch.getString("longitud"));
		branch.put("phone_number", jsonBranch.getString("telefono"));
		branch.put("name", jsonBranch.getString("descripcion"));
        branch.put("counters_rec_quantity", jsonBranch.getInt("recupero"));
		//La empresa puede venir como id ("idEmpresa") o como objeto ("empresa").
		JSONObject jsonBranchClient = null;
		if (jsonBranch.has("idEmpresa")) {
			branch.put("client_id", jsonBranch.getLong("idEmpresa"));
		} else {
			jsonBranchClient = jsonBranch.getJSONObject("empresa");
			branch.put("client_id", jsonBranchClient.getLong("id"));
		}
		if (jsonBranch.has("costo_servicio_id")) {
			branch.put("service_cost_id", jsonBranch.getLong("costo_servicio_id"));
		}
		if (jsonBranch.has("idPrestador")) {
			branch.put("provider_id", jsonBranch.getLong("idPrestador"));
		}
		provider.insert(DataProvider.Branch.CONTENT_URI, branch);
		Log.i("SyncAdapter", "Branch insert/update");

		branchCity.put("_id", jsonBranchCity.getLong("id"));
		branchCity.put("name", jsonBranchCity.getString("descripcion"));
		provider.insert(DataProvider.City.CONTENT_URI, branchCity);
		Log.i("SyncAdapter", "City insert/update");

		// Only written when the client came as a nested object; with idEmpresa the client row is
		// left to other writers.
		if (jsonBranchClient != null) {
			insertClient(jsonBranchClient, provider);
		}
	}
	
	/**
	 * Stores the sector with its branch link from idSucursal; all three fields are required.
	 */
	private void insertSector(JSONObject jsonSector, ContentProviderClient provider) throws JSONException, RemoteException {
		ContentValues values = new ContentValues();
		values.put("_id", jsonSector.getLong("id"));
		values.put("branch_id", jsonSector.getLong("idSucursal"));
		values.put("description", jsonSector.getString("descripcion"));
		provider.insert(DataProvider.Sector.CONTENT_URI, values);
		Log.i("SyncAdapter", "Sector insert/update");

    }

    /**
     * Sends each SyncUpload row to the service chosen by its entity code (OH, OC, OM, SR, SUR, ACR
     * or OR); unknown codes are logged and left in the queue. After a successful upload the
     * related local row is stamped or deleted by entity, and the queue row is removed last. A 409
     * APIException drops the row, other failures leave it for the next pass, and each failure is
     * reported without stopping the loop.
     */
    private void uploadChanges(final ContentProviderClient provider, final AuthCredentials credentials) {

		IUploadService service = null;
		String where;
		ContentValues values;
		JSONObject res = null;
        SyncUpload obj = null;
		Cursor cursor = null;

        try {
            cursor = provider.query(DataProvider.SyncUpload.CONTENT_URI, null, null, null, null);
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        obj = SyncUploadDAO.mapCursorToObject(cursor);
                        switch (obj.getEntity()) {
                            case "OH":
                                service = OrderHistoryService.getInstance(credentials);
                                break;
                            case "OC":
                                service = OrderCostService.getInstance(credentials);
                                break;
                            case "OM":
                                service = OrderMediaService.getInstance(credentials);
                                break;
                            case "SR":
                                service = SpareRequestService.getInstance(credentials);
                                break;
                            case "SUR":
                                service = SupplyRequestService.getInstance(credentials);
                                break;
                            case "ACR":
                                service = AssetChangeRequestService.getInstance(credentials);
                                break;
                            case "OR":
                                service = OrderService.getInstance(credentials);
                                break;
                            default:
                                Log.d("SyncAdapter", "Sync Upload Type Unknown.");
                                service = null;
                                break;
                        }
                        if (service != null) {
                            try {
                                res = service.upload(obj);
                                // For SR the local spare row id is entityId2, placed into the
                                // where clause as text.
                                if (obj.getEntity().equals("SR")) {
                                    where = "_id = " + obj.getEntityId2();
                                    values = new ContentValues();
                                    values.put("last_sync_date", DataUtils.convertDateToSQLFormat(new Date()));
                                    provider.update(DataProvider.SpareRequest.CONTENT_URI, values, where, null);
                                }
                                if (obj.getEntity().equals("OM")) {
                                    where = "_id = " + obj.getEntityId2();
                                    values = new ContentValues();
                                    values.put("last_sync_date", DataUtils.convertDateToSQLFormat(new Date()));
                                    provider.update(DataProvider.OrderMedia.CONTENT_URI, values, where, null);
                                }
                                // Order history is stamped only for action "PO". The match is on
                                // both the row id and its order.
                                if (obj.getEntity().equals("OH") && obj.getActionType().equals("PO")) {
                                    where = "_id = " + obj.getEntityId2() + " AND order_id = " + obj.getEntityId();
                                    values = new ContentValues();
                                    values.put("last_sync_date", DataUtils.convertDateToSQLFormat(new Date()));
                                    provider.update(DataProvider.OrderHistory.CONTENT_URI, values, where, null);
                                }
                                // For SUR the local row id is entityId, not entityId2.
                                if (obj.getEntity().equals("SUR")) {
                                    where = "_id = " + obj.getEntityId();
                                    values = new ContentValues();
                                    values.put("last_sync_date", DataUtils.convertDateToSQLFormat(new Date()));
                                    provider.update(DataProvider.SupplyRequest.CONTENT_URI, values, where, null);
                                }
                                // An accepted asset change request is deleted by the asset id held
                                // in entityId.
                                if (obj.getEntity().equals("ACR")) {
                                    provider.delete(DataProvider.AssetChangeRequest.CONTENT_URI, "asset_id = ? ",
                                            new String[]{String.valueOf(obj.getEntityId())});
                                }
                                // The server's reply for a new order ("PO") carries the created
                                // order under "data". It replaces the temporary order kept under
                                // getEntityId(). The server has already created it, so its row
                                // leaves the queue first and a local failure does not send it again.
                                if (obj.getEntity().equals("OR") && obj.getActionType().equals("PO")) {
                                    provider.delete(DataProvider.SyncUpload.CONTENT_URI, "_id = ?",
                                            new String[]{String.valueOf(obj.getId())});
                                    // saveNewOrder needs a "data" object in the reply; without it
                                    // JSONException is thrown after the queue row is already gone.
                                    saveNewOrder(res.getJSONObject("data"), obj.getEntityId(), provider, credentials);
                                }
                                // Last step, so that if any other local update above throws, the
                                // queue row survives and the whole upload is sent again on the next
                                // sync.
                                provider.delete(DataProvider.SyncUpload.CONTENT_URI, "_id = ?",
                                        new String[]{String.valueOf(obj.getId())});
                            } catch (APIException apiException) {
                                Log.e("SyncAdapter", "Upload Task failed synchronizing: " + apiException.getDescription());
                                if (apiException.getCode() == 409) { // Conflicto: se descarta para no reintentarlo.
                                    provider.delete(DataProvider.SyncUpload.CONTENT_URI, "_id = ?",
                                            new String[]{String.valueOf(obj.getId())});
                                }
                                reportException(apiException.getCode(), apiException.getDescription(), apiException, credentials, provider);
                            } catch (Exception e) {
                                Log.e("SyncAdapter", "Upload Task failed synchronizing. Unknown error", e);
                                reportException(APIContract.Errors.SYNC_GENERIC.getCode(), "Se produjo un error al intentar subir el cambio al servidor.", e, credentials, provider);
                            }
                        }
                    }
                    while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            Log.e("SyncAdapter", "Upload Changes failed synchronizing. Unknown error", e);
            reportException(APIContract.Errors.SYNC_GENERIC.getCode(), "Se produjo un error al intentar subir los cambios al servidor.", e, credentials, provider);
        }
    }

    /**
     * A narrower copy of uploadChanges for the rows CONTENT_ENTITY_URI returns for "OM": on
     * success the media row is stamped and the queue row removed, a 409 drops the row, and other
     * failures keep it queued.
     */
    private void uploadPendingOrderMedias(final ContentProviderClient provider, final AuthCredentials credentials) {
        IUploadService service = null;
        String where;
        ContentValues values;
        Cursor cursor = null;

        try {
            cursor = provider.query(DataProvider.SyncUpload.CONTENT_ENTITY_URI, null, null, new String[]{"OM"}, null);
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        SyncUpload obj = SyncUploadDAO.mapCursorToObject(cursor);
                        switch (obj.getEntity()) {
                            case "OM":
                                service = OrderMediaService.getInstance(credentials);
                                break;
                            default:
                                Log.d("SyncAdapter", "Sync Upload Type Unknown.");
                                service = null;
                                break;
                        }
                        if (service != null) {
                            try {
                                service.upload(obj);
                                if (obj.getEntity().equals("OM")) {
                                    where = "_id = " + obj.getEntityId2();
                                    values = new ContentValues();
                                    values.put("last_sync_date", DataUtils.convertDateToSQLFormat(new Date()));
                                    provider.update(DataProvider.OrderMedia.CONTENT_URI, values, where, null);
                                }
                                provider.delete(DataProvider.SyncUpload.CONTENT_URI, "_id = ?",
                                        new String[]{String.valueOf(obj.getId())});
                            } catch (APIException apiException) {
                                Log.e("SyncAdapter", "Upload Media Task failed synchronizing: " + apiException.getDescription());
                                if (apiException.getCode() == 409) { // Conflicto: se descarta para no reintentarlo.
                                    provider.delete(DataProvider.SyncUpload.CONTENT_URI, "_id = ?",
                                            new String[]{String.valueOf(obj.getId())});
                                }
                                reportException(apiException.getCode(), apiException.getDescription(), apiException, credentials, provider);
                            } catch (Exception e) {
                                Log.e("SyncAdapter", "Upload Media Task failed synchronizing. Unknown error", e);
                                reportException(APIContract.Errors.SYNC_GENERIC.getCode(), "Se produjo un error al intentar subir el cambio al servidor.", e, credentials, provider);
                            }
                        }
                    }
                    while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            Log.e("SyncAdapter", "Upload Media Changes failed synchronizing. Unknown error", e);
            reportException(APIContract.Errors.SYNC_GENERIC.getCode(), "Se produjo un error al intentar subir los cambios al servidor.", e, credentials, provider);
        }
    }

    /**
     * Turns a temporary order into the server's order: deletes the counters and the OrderTemp row
     * kept under orderTempId, stores the server copy through insertOrder, then moves each
     * OrderMediaTemp row of that temporary order into OrderMedia under the new order id with a
     * normalized file name.
     */
    private void saveNewOrder(JSONObject jsonObject, int orderTempId, ContentProviderClient provider, AuthCredentials credentials) throws Exception {
        Cursor cursor;

        //Borro los contadores y la orden temporal
        provider.delete(DataProvider.AssetCounter.CONTENT_URI, "order_temp_id = ?",
                new String[]{String.valueOf(orderTempId)});
        provider.delete(DataProvider.OrderTemp.CONTENT_URI, "_id = ?",
                new String[]{String.valueOf(orderTempId)});

        insertOrder(jsonObject, provider, credentials);

        //Traigo las medias temporales y las convierto en Orden Multimedias definitivas
        cursor = provider.query(DataProvider.OrderMediaTemp.CONTENT_URI, null, null, new String[]{String.valueOf(orderTempId)}, null);
        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                int orderId = jsonObject.getInt("id");
                int verifierNumber = jsonObject.getInt("digitoVerificador");
                do {
                    OrderMediaTemp obj = OrderMediaTempDAO.mapCursorToObject(cursor);
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("capture_date", DataUtils.convertDateToSQLFormat(obj.getCaptureDate()));
                    // The name is built from the new order id, its digitoVerificador and the
                    // extension of the stored file path.
                    contentValues.put("normalized_name", UIHelper.generateNormalizedFileNameForPhotoFile(orderId, verifierNumber, FilenameUtils.getExtension(obj.getFilePath())));
                    contentValues.put("file_path", obj.getFilePath());
                    contentValues.put("type", obj.getType());
                    contentValues.put("order_id", orderId);
                    // Each temporary media row is deleted right after its OrderMedia copy is
                    // inserted, so a failure in the loop leaves only the media not yet moved.
                    provider.insert(DataProvider.OrderMedia.CONTENT_URI, contentValues);
                    provider.delete(DataProvider.OrderMediaTemp.CONTENT_URI, "_id = ?",
                            new String[]{String.valueOf(obj.getId())});
                } while (cursor.moveToNext());
            }
        }
    }

    /**
     * Collects what the order notification needs: updatedOrders counts orders that qualify,
     * lastUpdatedOrder holds the Order the notice opens, and lastUpdatedOrderId is set by the
     * queue path, which knows only ids until it reloads the order.
     */
    private class OrderSyncResult {
        public int updatedOrders = 0;
        public Order lastUpdatedOrder;
        public int lastUpdatedOrderId;

        public int getUpdatedOrders() {
            return updatedOrders;
        }

        public void setUpdatedOrders(int updatedOrders) {
            this.updatedOrders = updatedOrders;
        }

        public void incrementUpdatedOrders() {
            this.updatedOrders = this.updatedOrders + 1;
        }

        public Order getLastUpdatedOrder() {
            return lastUpdatedOrder;
        }

        public void setLastUpdatedOrder(Order lastUpdatedOrder) {
            this.lastUpdatedOrder = lastUpdatedOrder;
        }

        public int getLastUpdatedOrderId() {
            return lastUpdatedOrderId;
        }

        public void setLastUpdatedOrderId(int lastUpdatedOrderId) {
            this.lastUpdatedOrderId = lastUpdatedOrderId;
        }

        /**
         * Used by downloadOrder: e.g. after ids 7 and then 12 qualify, the count is 2 and the id
         * is 12.
         */
        public void setLastOrderIdAndIncrement(int orderId) {
            this.setLastUpdatedOrderId(orderId);
            this.incrementUpdatedOrders();
        }

        public OrderSyncResult() {}
    }

    /**
     * Sends the local ids from CONTENT_TO_CHECKASSIGN_URI to OrderService.findUnassignedList and
     * deletes each returned order with its media, history and cost rows; with no local ids no
     * request is made.
     */
    private void getOrdersUnassigned(ContentProviderClient provider, AuthCredentials auth) {

        ArrayList<Integer> orders = getAssignedOrdersId(provider);

        if (orders.size() > 0) {
            try {
                JSONArray ordersArray = OrderService.getInstance(auth).findUnassignedList(orders);
                Log.i("SyncAdapter", "Orders Unassigned: " + ordersArray.toString());

                for (int i = 0; i < ordersArray.length(); i ++) {
                    int orderId = ordersArray.getInt(i);
                    String orderIdToSql = String.valueOf(orderId);
                    provider.delete(DataProvider.OrderMedia.CONTENT_URI, "order_id = ?",
                            new String[] {orderIdToSql});
                    provider.delete(DataProvider.OrderHistory.CONTENT_URI, "order_id = ?",
                            new String[] {orderIdToSql});
                    provider.delete(DataProvider.OrderCost.CONTENT_URI, "order_id = ?",
                            new String[] {orderIdToSql});
                    provider.delete(DataProvider.Order.CONTENT_URI, "_id = ?",
                            new String[] {orderIdToSql});
                }

                Log.d("SyncAdapter", String.format("(%s) orders re-assigned", ordersArray.length()));
            } catch (RemoteException e) {
                Log.e("SyncAdapter", "Unassigned Orders failed synchronizing with local data.", e);
                reportException(APIContract.Errors.SYNC_LOCAL_DATA.getCode(),
                        "Se produjo un error al intentar sincronizar los Ids de Incidentes Re-Asignados con los datos Locales.", e, auth, provider);
            } catch (JSONException e){
                Log.e("SyncAdapter", "Unassigned Order data error parsing element JSON.", e);
                reportException(APIContract.Errors.SYNC_PARSING_JSON.getCode(),
                        "Se produjo un error al intentar interpretar los Ids de Incidentes Re-Asignados enviados por el Servidor.", e, auth, provider);
            } catch (TokenExpiredException t) {
                Log.e("SyncAdapter", "Incorrect Token. Aborting Sync Proccess");
            } catch (Exception e) {
                Log.e("SyncAdapter", "Unassigned Orders failed synchronizing. Unknown error", e);
                reportException(APIContract.Errors.SYNC_GENERIC.getCode(),
                        "Se produjo un error al intentar sincronizar los Ids de Incidentes Re-Asignados del Servidor.", e, auth, provider);
            }
        }
    }

    /**
     * Uploads media with no upload date; for each one the uploader gave an upload date it stores
     * upload_date and server_path and queues an "OM" POST in SyncUpload keyed by order id and
     * media id, for uploadChanges to send. Media already uploaded but not yet synced only count
     * toward the check that something is pending.
     */
    private void uploadFiles(ContentProviderClient provider, AuthCredentials auth) {
        Log.d("SyncAdapter","ENTRA ACA TBN EN LA SINCRO INICIAL FTP");
        FileUploader ftpUploader = new FileUploader();
        List<OrderMedia> files = new ArrayList<>();
        List<OrderMedia> allFilesOrder = new ArrayList<>();
        ArrayList<OrderMedia> uploadedFiles = new ArrayList<>();
        Cursor cur = null;

        try {
            cur = provider.query(DataProvider.OrderMedia.CONTENT_TO_SYNC_URI, null, null, new String[] {}, null);

            if (cur.moveToFirst()) {
                do {
                    OrderMedia mediaFile = OrderMediaDAO.mapCursorToObject(cur);
                    if (mediaFile.getUploadDate() == null) {
                        files.add(mediaFile);
                    }
                    allFilesOrder.add(mediaFile);
                } while (cur.moveToNext());
            }
            if (allFilesOrder.size() != 0) {
                Log.d("SyncAdapter", String.format("Uploading %d files to server...", files.size()));
                // The uploader marks each file it sends by setting its upload date, which the loop
                // below reads.
                ftpUploader.UploadOrderFiles(files);

                for (OrderMedia media : files) {
                    if (media.getUploadDate() != null) {
                        uploadedFiles.add(media);
                    }
                }

                if (uploadedFiles.size() > 0) {
                    String where = "_id = ?";

                    for (OrderMedia media : uploadedFiles) {

                        // Each file's update and queue insert has its own try, so one failure is
                        // reported and the remaining files are still handled.
                        try {
                            ContentValues values = new ContentValues();
                            values.put("upload_date", DataUtils.convertDateToSQLFormat(media.getUploadDate()));
                            values.put("server_path", media.getServerPath());
                            provider.update(DataProvider.OrderMedia.CONTENT_URI, values, where,
                                    new String[]{String.valueOf(media.getId())});

                            ContentValues syncUpload = new ContentValues();
                            syncUpload.put("entity", "OM");
                            syncUpload.put("action_type", "PO");
                            syncUpload.put("entity_id", media.getOrderId());
                            syncUpload.put("entity_id_2", media.getId());
                            syncUpload.put("json", APIContract.OrderMedia.toJSON(media).toString());
                            // The queue row's date is the media's capture date, not the upload
                            // time.
                            syncUpload.put("date", DataUtils.convertDateToSQLFormat(media.getCaptureDate()));
                            provider.insert(DataProvider.SyncUpload.CONTENT_URI, syncUpload);
                            Log.i("SyncAdapter", "Order Media Upload Task inserted.");
                        } catch (JSONException e){
                            Log.e("SyncAdapter", "Order Media data error parsing element JSON.", e);
                            reportException(APIContract.Errors.SYNC_PARSING_JSON.getCode(),
                                    "Se produjo un error al intentar trasnformar la informacion de el Archivo adjunto del Incidente para enviar al Servidor.", e, auth, provider);
                        } catch (Exception e) {
                            Log.e("SyncAdapter", "Order Media fail to  generetate/update task. Unknown error", e);
                            reportException(APIContract.Errors.SYNC_GENERIC.getCode(),
                                    "Se produjo un error al intentar actualizar/generar el Archivo adjunto del Incidente.", e, auth, provider);
                        }
                    }

                    Log.d("SyncAdapter", "idsUploaded: " + uploadedFiles.size());
                } else {
                    Log.d("SyncAdapter", "No files uploaded.");
                }
            }
        } catch (RemoteException e) {
            Log.e("SyncAdapter", "Error getting Order medias and uploading.", e);
            // The report lists the files of this call that got no upload date, as built by
            // getFileNamesNotUploaded.
            reportException(APIContract.Errors.UPLOAD_FILE.getCode(),
                    "Se produjo un error al subir los siguientes archivos adjuntos al FTP: " + getFileNamesNotUploaded(uploadedFiles, files), e, auth, provider);
        } catch (IOException e) {
            Log.e("SyncAdapter", "Order Medias fail to upload to FTP.", e);
            reportException(APIContract.Errors.FTP_CONNECTION.getCode(),
                    "Se produjo un error al intentar subir los siguientes archivos adjuntos de los Incidentes al FTP: " + getFileNamesNotUploaded(uploadedFiles, files), e, auth, provider);
        } catch (Exception e) {
            Log.e("SyncAdapter", "Order Medias fail to  generetate/update tasks. Unknown error", e);
            reportException(APIContract.Errors.SYNC_GENERIC.getCode(),
                    "Se produjo un error al intentar actualizar/generar los siguientes archivos adjuntos de los Incidentes: " + getFileNamesNotUploaded(uploadedFiles, files), e, auth, provider);
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
    }

    /**
     *
     * @param uploadedFiles  media files already uploaded
     * @param filesToSend  media files that were meant to be uploaded
     * @return comma-separated names of the files in filesToSend that are not in uploadedFiles.
     */
    private String getFileNamesNotUploaded(ArrayList<OrderMedia> uploadedFiles, List<OrderMedia> filesToSend) {
        List<String> filesNotUploaded = new ArrayList<>();

        // Files are matched by id; e.g. with files a, b and c sent and only b uploaded, the result
        // is "a, c".
        for (OrderMedia file : filesToSend) {
            Boolean isUploaded = false;

            for (OrderMedia f : uploadedFiles) {
                if (f.getId() == file.getId()) {
                    isUploaded = true;
                    break;
                }
            }

            if (!isUploaded) {
                filesNotUploaded.add(file.getFileName());
            }
        }

        String reporta = "";
        for (int i = 0; i < filesNotUploaded.size(); i++) {
            if (i == 0) {
                reporta += filesNotUploaded.get(i);
            } else {
                reporta += ", " + filesNotUploaded.get(i);
            }
        }

        return reporta;
    }

    /**
     * Asks LocationService to register the user's location with the server; failures are reported
     * and the pass goes on.
     */
    private void getUserLastLocation(ContentProviderClient provider, AuthCredentials auth, Context context) {
        try {
            LocationService locationService = LocationService.getInstance(auth, context);
            locationService.registerUserLocation();
        } catch (JSONException e){
            Log.e("SyncAdapter", "User location data error parsing element JSON.", e);
            reportException(APIContract.Errors.SYNC_PARSING_JSON.getCode(),
                    "Se produjo un error al intentar interpretar los datos de la última ubicación registrada enviados por el Servidor.", e, auth, provider);
        } catch (TokenExpiredException t) {
            Log.e("SyncAdapter", "Incorrect Token. Aborting Sync Proccess");
        } catch (Exception e) {
            Log.e("SyncAdapter", "User location data failed synchronizing. Unknown error", e);
            reportException(APIContract.Errors.SYNC_GENERIC.getCode(),
                    "Se produjo un error al intentar sincronizar la última ubicación registrada con el Servidor.", e, auth, provider);
        }
    }

    /**
     * Runs only for external users: each service cost from the server is stored by id, together
     * with the same costo_servicio_id key that insertBranch stores on branches as service_cost_id.
     */
    private void getServiceCost(ContentProviderClient provider, AuthCredentials auth) {

        if (auth.isExternal()) {
            try {
                JSONArray serviceCostArray = ServiceCostService.getInstance(auth).find();

                for (int i = 0; i < serviceCostArray.length(); i++) {
                    ContentValues serviceCostData = new ContentValues();
                    JSONObject serviceCostJson = serviceCostArray.getJSONObject(i);

                    serviceCostData.put("_id", serviceCostJson.getLong("id"));
                    serviceCostData.put("corrective", serviceCostJson.getDouble("correctivo"));
                    serviceCostData.put("preventive", serviceCostJson.getDouble("preventivo"));
                    serviceCostData.put("installation", serviceCostJson.getDouble("instalacion"));
                    serviceCostData.put("contract_inclusion", serviceCostJson.getDouble("inclusion_a_contrato"));
                    serviceCostData.put("analysis", serviceCostJson.getDouble("relevamiento"));
                    serviceCostData.put("budget", serviceCostJson.getDouble("presupuesto"));
                    serviceCostData.put("pre_corrective", serviceCostJson.getDouble("precorrectivo"));
                    serviceCostData.put("guard", serviceCostJson.getDouble("guardia"));
                    serviceCostData.put("repair", serviceCostJson.getDouble("taller"));
                    serviceCostData.put("systems", serviceCostJson.getDouble("sistemas"));
                    serviceCostData.put("distance", serviceCostJson.getDouble("costoKm"));
                    serviceCostData.put("validity_date", serviceCostJson.getString("fechaVigencia"));
                    serviceCostData.put("service_cost_id", serviceCostJson.getLong("costo_servicio_id"));

                    provider.insert(DataProvider.ServiceCost.CONTENT_URI, serviceCostData);
                }

                Log.d("SyncAdapter", "Service Cost inserted/updated.");

            } catch (APIException e) {
                Log.e("SyncAdapter", "Service Cost data failed synchronizing: " + e.getDescription(), e);
                reportException(e.getCode(), e.getDescription(), e, auth, provider);
            } catch (RemoteException e) {
                Log.e("SyncAdapter", "Service Cost data failed synchronizing with local data.", e);
                reportException(APIContract.Errors.SYNC_LOCAL_DATA.getCode(),
                        "Se produjo un error al intentar sincronizar los Costos de Servicio con los datos Locales.", e, auth, provider);
            } catch (JSONException e){
                Log.e("SyncAdapter", "Service Cost data error parsing element JSON.", e);
                reportException(APIContract.Errors.SYNC_PARSING_JSON.getCode(),
                        "Se produjo un error al intentar interpretar los datos del Costos de Servicio enviados por el Servidor.", e, auth, provider);
            } catch (TokenExpiredException t) {
                Log.e("SyncAdapter", "Incorrect Token. Aborting Sync Proccess");
            } catch (Exception e) {
                Log.e("SyncAdapter", "Service Cost data failed synchronizing. Unknown error", e);
                reportException(APIContract.Errors.SYNC_GENERIC.getCode(),
                        "Se produjo un error al intentar sincronizar los datos del Costo de Servicio del Servidor.", e, auth, provider);
            }
        }

    }

    /**
     * Runs at most once per 12 hours: when fewer than 12 whole hours have passed since lastSync it
     * returns at once. Otherwise, for each branch id CONTENT_TO_GET_BRANCHS_ID_URI lists, it asks
     * the server how many assets need counter recovery and stores that in counters_rec_quantity;
     * counters_rec_last_sync then takes the start time even when some branches failed.
     */
    private void checkCountersRecoveryStatus(ContentProviderClient provider, AuthCredentials auth,
                                             Date lastSync) {
        Date current = new Date();
        long diff = Math.abs(current.getTime() - lastSync.getTime());
        // toHours truncates: 11 h 59 min gives 11 and returns, 12 h 1 min gives 12 and continues.
        // Math.abs also lets a lastSync in the future through once it is 12 hours away.
        if (TimeUnit.MILLISECONDS.toHours(diff) < 12) {
            return;
        }

        try {
            Cursor cur = provider.query(DataProvider.Order.CONTENT_TO_GET_BRANCHS_ID_URI, null,
                    null, null, null);

            if (cur.getCount() > 0) {
                if (cur.moveToFirst()) {
                    do {
                        // API and JSON failures are caught per branch, so one branch's failure
                        // does not stop the others.
                        try {
                            int branchId = cur.getInt(0);

                            int machines =
                                    AssetService.getInstance(auth).countForCounterRecoverByBranchId(branchId);

                            ContentValues countMachines = new ContentValues();
                            String whereStr = "_id = " + String.valueOf(branchId);

                            countMachines.put("counters_rec_quantity", machines);
                            provider.update(DataProvider.Branch.CONTENT_URI, countMachines, whereStr, null);
                        } catch (APIException e) {
                            Log.e("SyncAdapter", "Number of assets to retrieve counters by Branch data failed synchronizing: " + e.getDescription(), e);
                            reportException(e.getCode(), e.getDescription(), e, auth, provider);
                        } catch (JSONException e){
                            Log.e("SyncAdapter", "Number of assets to retrieve counters by Branch data error parsing element JSON.", e);
                            reportException(APIContract.Errors.SYNC_PARSING_JSON.getCode(),
                                    "Se produjo un error al intentar interpretar la cantidad de Máquinas para Recupero de Contadores por Sucursal enviados por el Servidor.", e, auth, provider);
                        }
                    } while (cur.moveToNext());
                }

                // Written only when at least one branch was listed; with none, the check runs
                // again on the next pass.
                ContentValues syncStatusValues = new ContentValues();
                syncStatusValues.put("counters_rec_last_sync",
                        DateFormat.format("yyyy-MM-dd kk:mm:ss", current).toString());
                provider.update(DataProvider.SyncStatus.LOOKUP_CONTENT_URI, syncStatusValues, null, null);
            }
        } catch (RemoteException e) {
            Log.e("SyncAdapter", "Number of assets to retrieve counters by Branch data failed synchronizing with local data.", e);
            reportException(APIContract.Errors.SYNC_LOCAL_DATA.getCode(),
                    "Se produjo un error al intentar sincronizar la cantidad de Máquinas para Recupero de Contadores por Sucursal con los datos Locales.", e, auth, provider);
        } catch (TokenExpiredException t) {
            Log.e("SyncAdapter", "Incorrect Token. Aborting Sync Proccess");
        } catch (Exception e) {
            Log.e("SyncAdapter", "Number of assets to retrieve counters by Branch data failed synchronizing. Unknown error", e);
            reportException(APIContract.Errors.SYNC_GENERIC.getCode(),
                    "Se produjo un error al intentar sincronizar la cantidad de Máquinas para Recupero de Contadores del Servidor.", e, auth, provider);
        }
    }

    /**
     * Applies a Check Assigned Orders by comparing received IDs from server with local DB
     * Orders and makes a download task for the Orders that doesn't exist locally.
     *
     * @param provider ContentProviderClient instance.
     * @param auth     AuthCredentials instance.
     */
    private void checkAssignedOrders(ContentProviderClient provider, AuthCredentials auth) {
        try {
            final JSONArray idsArray = OrderService.getInstance(auth).findAllAssignedList();
            Log.d("SyncAdapter", "IDS:"+ idsArray);
            if (idsArray.length() > 0) {

                ArrayList<Integer> serverIds = new ArrayList<>();
                for (int i = 0; i < idsArray.length(); i++) {
                    serverIds.add(idsArray.getInt(i));
                }
                Collections.sort(serverIds);
                Log.d("SyncAdapter", "ACA" + serverIds);

                ArrayList<Integer> localIds = getAssignedOrdersId(provider);
                // When no local orders are found nothing is queued, even if the server lists some;
                // only a log line is written.
                if (localIds.size() > 0) {
                    Collections.sort(localIds);
                    // removeAll leaves the server ids with no local order, e.g. server [3, 5, 8]
                    // and local [3, 8] leave [5].
                    serverIds.removeAll(localIds);

                    if (serverIds.size() > 0) {
                        // The missing ids are queued as ORD and downloaded at once through the
                        // same queue path as downloadTasks.
                        insertDownloadTask(provider, "ORD", new JSONArray(serverIds));
                        processSyncDownloadTasks(provider, auth);
                    }
                } else {
                    Log.e("SyncAdapter", "Local Orders not found.");
                }
            }
        } catch (JSONException e) {
            Log.e("SyncAdapter", "Order data error parsing element JSON.", e);
            reportException(APIContract.Errors.SYNC_PARSING_JSON.getCode(),
                    "Se produjo un error al intentar interpretar y verificar los Ids de Incidentes asignados enviados por el Servidor.", e, auth, provider);
        } catch (TokenExpiredException t) {
            Log.e("SyncAdapter", "Incorrect Token. Aborting Sync Proccess");
        } catch (Exception e) {
            Log.e("SyncAdapter", "Check orders Ids failed synchronizing. Unknown error", e);
            reportException(APIContract.Errors.SYNC_GENERIC.getCode(),
                    "Se produjo un error al intentar verificar los Ids de los Incidentes asignados del Servidor.", e, auth, provider);
        }
    }

    /**
     * Returns Orders Ids for checking Assigned Orders.
     *
     * @param provider ContentProviderClient instance.
     *
     * @return An array with Orders Ids to check with server for assigned Orders.
     */
    private ArrayList<Integer> getAssignedOrdersId(ContentProviderClient provider) {
        // Returns an empty list when the query has no rows or fails.
        ArrayList<Integer> orders = new ArrayList<>();
        Cursor cursor = null;

        try {
            cursor = provider.query(DataProvider.Order.CONTENT_TO_CHECKASSIGN_URI, null, null, null, null);

            if (cursor.getCount() != 0) {
                if (cursor.moveToFirst()) {
                    do {
                        orders.add(cursor.getInt(cursor.getColumnIndex("_id")));
                    } while (cursor.moveToNext());
                }
            } else {
                return orders;
            }
        } catch (RemoteException e) {
            Log.e("SyncAdapter", "Error generating Order to-check data.", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        Log.d("SyncAdapter", "ORDERS: " + orders);

        return orders;
    }

}
