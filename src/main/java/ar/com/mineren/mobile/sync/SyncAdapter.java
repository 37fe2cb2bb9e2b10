package ar.com.mineren.mobile.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;

import ar.com.mineren.mobile.R;
import ar.com.mineren.mobile.db.DBHelper;
import ar.com.mineren.mobile.db.DataProvider;
import ar.com.mineren.mobile.db.DataUtils;
import ar.com.mineren.mobile.db.IntegrityProblem;
import ar.com.mineren.mobile.net.APIContract;
import ar.com.mineren.mobile.net.WebserviceContract;
import ar.com.mineren.mobile.net.WebserviceUtils;
import ar.com.mineren.mobile.security.AuthCredentials;
import ar.com.mineren.mobile.security.TokenExpiredException;
import ar.com.mineren.mobile.services.MessageManager;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Define a sync adapter for the app.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {

    public static final String LOG_TAG = "SyncAdapter";
    private final AccountManager mAccountManager;

    // Minutes between each synchronization process
    public static final long SYNC_INTERVAL_IN_MINUTES = 15L;
    public static final long SECONDS_PER_MINUTE = 60L;
    public static final long MILLISECONDS_PER_SECOND = 1000L;
    /**
     * Expressed in seconds, not milliseconds: 15 × 60 = 900 seconds.
     */
    public static final long SYNC_INTERVAL =
            SYNC_INTERVAL_IN_MINUTES * SECONDS_PER_MINUTE;

    private final int AUTH_ERRORS_MAX_TRIES = 5;

    private final int DEFAULT_LAST_SYNC_ORDERS_DAYS_PREV = 15;
    private final int DEFAULT_LAST_SYNC_SUPPLY_DAYS_PREV = 15;
    private final int DEFAULT_LAST_SYNC_COUNTERS_REC_HOURS_PREV = 12;

    private MessageManager messageManager = null;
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

        final ContentProviderClient provider1 = provider;
        messageManager = new MessageManager(provider);

        // Contains the token to be used to access the server
        String authToken;

        Date lastOrdersSync = null;
        Date lastSuppliesSync = null;
        Date lastCountersRecSync = null;

        try {
            // Blocks until the token is available, which is allowed because the framework calls
            // onPerformSync on a background thread. Passing true lets the account framework notify
            // the user when credentials are needed. Any failure ends the sync before anything else
            // runs.
            authToken = mAccountManager.blockingGetAuthToken(account, "Full access", true);
        } catch (Exception e) {
            //The call to blockingGetAuthToken failed, update syncResult and return
            syncResult.stats.numAuthExceptions++;
            Log.e(LOG_TAG, "Error getting the Account token.", e);
            return;
        }

        Boolean isTotalMasterDataSync = false;

        // Credentials are built before the status is read so that the error reports below can
        // include them.
        AuthCredentials authCredentials = getAuthCredentials(authToken, account);

        Cursor c = null;

        try {
            Date lastMasterDataSync;
            c = provider.query(DataProvider.SyncStatus.LOOKUP_CONTENT_URI, null, null, null, null);

            // Only the first row of the sync status is read. If the cursor is empty, every date
            // keeps its null value.
            if (c.moveToFirst()){
                lastMasterDataSync = Calendar.getInstance().getTime();
                Calendar ca = Calendar.getInstance();
                ca.set(Calendar.YEAR, 2005);
                ca.set(Calendar.MONTH, 0);
                ca.set(Calendar.DAY_OF_MONTH, 1);
                lastMasterDataSync = ca.getTime();

                lastOrdersSync = Calendar.getInstance().getTime();
                ca = Calendar.getInstance();
                ca.add(Calendar.DAY_OF_MONTH, -15);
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

                if (!c.isNull(c.getColumnIndex("master_last_sync"))) {
                    lastMasterDataSync = DataUtils.parseDateFromSQLFormat(c.getString(c
                            .getColumnIndex("master_last_sync")));
                }

                if (!c.isNull(c.getColumnIndex("orders_last_sync"))) {
                    lastOrdersSync = DataUtils.parseDateFromSQLFormat(c.getString(c
                            .getColumnIndex("orders_last_sync")));
                } else {
                    // A missing orders date marks this run as a full download, and that flag is
                    // passed to downloadTasks.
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
                    // Defaults to 12 hours before now. A sync at 14:00 starts from 02:00 the same
                    // day.
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(new Date());
                    cal.add(Calendar.HOUR_OF_DAY, -DEFAULT_LAST_SYNC_COUNTERS_REC_HOURS_PREV);
                    lastCountersRecSync = cal.getTime();
                }

            }
        } catch (RemoteException e) {
            // Unlike the two cases below, this one does not return, so the steps below still run
            // with whatever dates were set before the failure.
            syncResult.stats.numIoExceptions++;
            Log.e(LOG_TAG, "Error reading Sync status information.", e);
            reportException(APIContract.Errors.SYNC_LOCAL_DATA.getCode(), "Se produjo un error al intentar leer la información del Status de la Sincronización.", e, authCredentials, provider);
        } catch (ParseException e) {
            Log.e(LOG_TAG, "Error reading Sync status dates.", e);
            reportException(APIContract.Errors.SYNC_PARSING_DATE.getCode(), "Se produjo un error al intentar interpretar las Fechas del Status de la Sincronización.", e, authCredentials, provider);
            // A date that cannot be parsed stops the sync without counting anything in syncResult.
            return;
        } catch (SQLiteException e) {
            syncResult.stats.numIoExceptions++;
            Log.e(LOG_TAG, "Error reading Sync status from database.", e);
            reportException(APIContract.Errors.SYNC_GENERIC.getCode(), "Se produjo un error al intentando leer la información del Status de la Sincronización.", e, authCredentials, provider);
            return;
        } finally {
            // Runs on every path, including the early returns above.
            if (c != null) {
                c.close();
            }
        }

        // Uploads run before the downloads. Each call is a plain statement, so a failure in one
        // does not stop the ones after it.
        getUserLastLocation(provider, authCredentials, context);
        getServiceCost(provider, authCredentials);
        uploadFiles(provider, authCredentials);
        uploadChanges(provider, authCredentials);
        uploadPendingOrderMedias(provider, authCredentials);
        getOrdersUnassigned(provider, authCredentials);

        downloadTasks(provider, authCredentials, lastOrdersSync, isTotalMasterDataSync);
        downloadSupplyRequests(provider, authCredentials, lastSuppliesSync);
        checkCountersRecoveryStatus(provider, authCredentials, lastCountersRecSync);
        checkAssignedOrders(provider, authCredentials);

        Log.i(LOG_TAG, "Validating DB integrity");
        DBHelper mdbh = DBHelper.getInstance(context);
        List<IntegrityProblem> integrityProblems = mdbh.validateDatabaseIntegrity();
        if (integrityProblems.size() > 0) {
            List<Integer> integrityProbOrderIds = new ArrayList<Integer>();
            for (IntegrityProblem ip : integrityProblems) {
                // An order id of 0 means the problem is not tied to an order, so it is left out of
                // the re-download. An order with several problems is added once per problem.
                if (ip.getOrderId() != 0) {
                    integrityProbOrderIds.add(ip.getOrderId());
                }
            }
            downloadOrders(provider1, authCredentials, integrityProbOrderIds);

            //Reset auth error and validate integrity again...
            resetSyncAuthError(provider1);
            // Problems that remain after the re-download are shown to the user as messages instead
            // of being retried again.
            integrityProblems = mdbh.validateDatabaseIntegrity();
            if (integrityProblems.size() > 0) {
                try {
                    for (IntegrityProblem ip : integrityProblems) {
                        messageManager.createMessage(400, ip.getMessage(), 3);
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Error trying to create messages for the integrity problems.");
                }
                displayNotification(context.getString(R.string.new_messages));
            }
        }

        Log.i(LOG_TAG, "Synchronization finished");

    }

    private void handleTokenExpiredException(TokenExpiredException e, ContentProviderClient provider, SyncResult syncResult){
        Log.d(LOG_TAG, String.format("AuthErrors: %d", getSyncAuthErrors(provider)));
        // The counter is only reset by resetSyncAuthError. With 4 stored errors this call stores a
        // fifth, and the next expired token removes the account.
        if (getSyncAuthErrors(provider) >= AUTH_ERRORS_MAX_TRIES){
            Log.e(LOG_TAG, "Synchronization aborted by Authentication problem. Too many tries.");
            // The sync framework treats an auth exception as a hard error, so no retry is
            // scheduled.
            syncResult.stats.numAuthExceptions++;
            removeAccount();
            displayNotification(getContext().getResources().getString(R.string.authentication_failed_n_required), null);
        } else {
            // An IO exception counts as a soft error, so the framework reschedules the sync until
            // the retry limit is reached.
            syncResult.stats.numIoExceptions++;
            Log.w(LOG_TAG, "Synchronization aborted by Authentication problem.");
            addSyncAuthError(provider, 1);
        }

    }

    private void syncMasterData(AuthCredentials authCredentials, ContentProviderClient provider, Date lastMasterDataSync, List<Integer> articlesIDs) throws TokenExpiredException {
        //Synchronize Master Data
        Log.i(LOG_TAG, "Master data started synchronizing");
        try {
            //Invoca al web service para realizar la sincronización
            String lastSync = DateFormat.format("dd-MM-yyyy kk:mm:ss", lastMasterDataSync).toString();

            String uri = "/WebServiceMobileProductivo/webresources/webservice/getDatosMaestros/" + String.valueOf(authCredentials.getUserId()) + "/" + lastSync;

            // Only a non-empty list narrows the request. For ids [12, 34] the path ends in
            // "/12,34".
            if (articlesIDs != null && articlesIDs.isEmpty() == false) {
                uri = uri + "/" + (TextUtils.join(",", articlesIDs));
                Log.d(LOG_TAG, "Master Data URL: " + uri);
            }

            // The sections below keep this order. Assets, which carry client, branch, sector and
            // article ids, are written after the tables those ids point to.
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
            // Runs right after the server assets are written locally.
            uploadAssets(provider, authCredentials);

            //Insert or update ServiceCost
            processServiceCost(provider, json);

            //Insert or update OrderCause
            processOrderCauses(provider, json);

            //Insert or update OrderTypes
            processOrderTypes(provider, json);

            ContentValues values = new ContentValues();

            // Stamped only after every section succeeded. Any exception above skips it, so the
            // next run asks again from the previous date. This stored format differs from the
            // dd-MM-yyyy format sent in the URL.
            values.put("master_last_sync", DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString());

            // A null selection updates every row of the sync status.
            provider.update(DataProvider.SyncStatus.LOOKUP_CONTENT_URI, values, null, null);

            Log.i(LOG_TAG, "Master data synchronized");

        } catch (RemoteException e) {
            Log.e(LOG_TAG, "Master data failed synchronizing with local data.", e);
            reportException(WebserviceContract.Errors.SYNC_LOCAL_DATA.getCode(), "Se produjo un error al intentar sincronizar los datos maestros del Servidor con los datos Locales.", e, authCredentials, provider);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Master data error parsing element JSON.", e);
            reportException(WebserviceContract.Errors.SYNC_PARSING_JSON.getCode(), "Se produjo un error al intentar interpretar los datos maestros enviados por el Servidor.", e, authCredentials, provider);
        } catch (TokenExpiredException e) {
            // Rethrown so the caller can count the auth error. This catch must stay before catch
            // (Exception), which reports and swallows everything else.
            Log.e(LOG_TAG, "Token Incorrecto. Aborting Sync Proccess");
            throw e;
        } catch (Exception e) {
            Log.e(LOG_TAG, "Master data failed synchronizing. Unknown error", e);
            reportException(WebserviceContract.Errors.SYNC_GENERIC.getCode(), "Se produjo un error al intentar sincronizar los datos maestros del Servidor..", e, authCredentials, provider);
        }
    }

    private void processAssets(ContentProviderClient provider, JSONObject result)
            throws RemoteException, JSONException {
        ContentValues values;
        // A response without the node is logged and nothing is written. This is not an error for
        // the caller.
        if (result.has("maquinas")) {
            JSONArray items = result.getJSONArray("maquinas");
            JSONObject item;
            long assetID;
            for (int i = 0; i < items.length(); i++) {
                item = items.getJSONObject(i);
                values = new ContentValues();
                // The server id is stored as _id, so the same asset arrives with the same key on
                // every sync.
                assetID = item.getLong("idMaquina");
                values.put("_id", assetID);
                values.put("serial_number", item.getString("nroSerie"));
                values.put("client_id", item.getInt("idEmpresa"));
                values.put("branch_id", item.getInt("idSucursal"));
                values.put("sector_id", item.getInt("idSector"));
                // getString also accepts numeric JSON values and stores them as text.
                values.put("article_id", item.getString("idArticulo"));
                values.put("connection_type_id", item.getString("tipoConexionId"));


                // A missing field in any element throws JSONException and stops the loop. Rows
                // already inserted for earlier elements stay.
                provider.insert(DataProvider.Asset.CONTENT_URI, values);

                ContentValues cvs;

                if (item.has("claseContador")) {
                    JSONArray counterClassArray = item.getJSONArray("claseContador");
                    JSONObject counterClassObj;
                    for (int j = 0; j < counterClassArray.length(); j++) {
                        counterClassObj = counterClassArray.getJSONObject(j);
                        cvs = new ContentValues();
                        // This is the same value as assetID. It ties each counter class to the
                        // asset row inserted just above.
                        cvs.put("asset_id", item.getLong("idMaquina"));
                        cvs.put("counter_class_id", counterClassObj.getLong("idClaseContador"));
                        cvs.put("scale_id", counterClassObj.getLong("idEscala"));

                        provider.insert(DataProvider.AssetCounterClass.CONTENT_URI, cvs);
                    }
                }
            }
            // This counts the elements received, not the rows the provider changed.
            Log.d(LOG_TAG, String.format("(%s) assets inserted/updated.", items.length()));
        } else {
            Log.e(LOG_TAG, "No standard result from web method. Missing 'maquinas' node.");
        }
    }

}
