package ar.com.mineren.mobile.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.format.DateFormat;
import android.util.Log;
import ar.com.mineren.mobile.db.DataProvider;
import ar.com.mineren.mobile.db.DataUtils;
import ar.com.mineren.mobile.db.OrderDAO;
import ar.com.mineren.mobile.db.SupplyRequestDAO;
import ar.com.mineren.mobile.db.SyncDownloadDAO;
import ar.com.mineren.mobile.db.SyncTaskDAO;
import ar.com.mineren.mobile.model.SupplyRequest;
import ar.com.mineren.mobile.model.SyncDownload;
import ar.com.mineren.mobile.model.SyncTask;
import ar.com.mineren.mobile.net.APIContract;
import ar.com.mineren.mobile.net.WebserviceContract;
import ar.com.mineren.mobile.net.WebserviceUtils;
import ar.com.mineren.mobile.security.AuthCredentials;
import ar.com.mineren.mobile.security.TokenExpiredException;
import ar.com.mineren.mobile.services.AssetService;
import ar.com.mineren.mobile.services.BranchService;
import ar.com.mineren.mobile.services.BugReporter;
import ar.com.mineren.mobile.services.MessageManager;
import ar.com.mineren.mobile.services.OrderService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import org.apache.http.auth.AuthenticationException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the sync against the web service. Each step catches and reports its own failures so later
 * steps still run. Only token and authentication errors thrown from the counters and supply
 * request steps leave a step.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {
    private final AccountManager mAccountManager;
    private Context context;
    private MessageManager messageManager;

    /**
     * Builds credentials from the account's stored user data. A missing or non-numeric DATA_USERID
     * throws NumberFormatException. IS_EXTERNAL becomes true only for the text "true" in any case;
     * null or any other value gives false.
     */
    private AuthCredentials getAuthCredentials(String token, Account account){
        AuthCredentials authCredentials = new AuthCredentials();
        String userId = this.mAccountManager.getUserData(account, "DATA_USERID");
        String isExternal = this.mAccountManager.getUserData(account, "IS_EXTERNAL");
        authCredentials.setUserId(Integer.parseInt(userId));
        authCredentials.setToken(token);
        authCredentials.setUsername(account.name);
        authCredentials.setExernal(Boolean.parseBoolean(isExternal));
        return authCredentials;
    }

    /**
     * The token must be a decimal integer within int range. It is sent as a JSON number, not as
     * text. A NumberFormatException is not caught here and reaches the caller. Only a
     * JSONException is swallowed, in which case the object is returned without "token".
     */
    private JSONObject setSecurityData(JSONObject jsonObjectU, AuthCredentials authCredentials)
            throws OperationCanceledException, AuthenticatorException, IOException{

        try {
            int tokenId = Integer.parseInt(authCredentials.getToken());
            jsonObjectU.put("token",tokenId);

        } catch (JSONException e) {
            Log.e("SyncAdapter", "Couldn't set security info to the JSON message.",e);
        }
        return jsonObjectU;
    }

    /**
     * Downloads counters changed since the given date and stores them. TokenExpiredException and
     * AuthenticationException are rethrown so the caller can abort. Every other failure is
     * reported and swallowed.
     */
    private void syncCounters(AuthCredentials authCredentials, ContentProviderClient provider, Date since) throws TokenExpiredException,AuthenticationException{
        Log.i("SyncAdapter", "Counters started synchronizing");
        try {
            // The URL takes day-first dates, while the stored sync date below is year-first; the
            // two formats are not interchangeable.
            String sinceStr = DateFormat.format("dd-MM-yyyy kk:mm:ss", since).toString();
            JSONObject jsonObject = new JSONObject();
            jsonObject = setSecurityData(jsonObject,authCredentials);
            JSONObject jsonResponse = WebserviceUtils.putJSONResponseToMethod("/WebServiceMobileProductivo/webresources/webservice/getContadores/" + String.valueOf(authCredentials.getUserId())+ "/" + sinceStr,jsonObject.toString(),authCredentials.getToken());
            proccessCounters(provider,jsonResponse);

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
     * Each element needs all four keys, or getString throws and stops the loop. Rows inserted
     * before that stay inserted. An empty array inserts nothing, and the sync date is still
     * advanced by the caller.
     */
    private void proccessCounters(ContentProviderClient provider,JSONObject jsonObject) throws RemoteException,JSONException{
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
     * The order is: fetch the server list, upload local requests, then store the server list. The
     * server response is therefore read before this device's pending requests are sent.
     */
    private void syncSupplyRequests(AuthCredentials authCredentials,ContentProviderClient provider, Date since) throws TokenExpiredException{
        Log.i("SyncAdapter", "Supply Requests started synchronizing");
        try {
            String sinceStr = DateFormat.format("dd-MM-yyyy kk:mm:ss", since).toString();
            JSONObject jsonObject = new JSONObject();
            jsonObject = setSecurityData(jsonObject,authCredentials);
            JSONObject jsonResponse = WebserviceUtils.getJSONResponseFromMethod( "/WebServiceMobileProductivo/webresources/webservice/getReclamoCartuchos/"  + String.valueOf(authCredentials.getUserId() + "/" + sinceStr));
            uploadSupplyRequests(provider,authCredentials,DataUtils.convertDateToSQLFormat(since));
            proccessSupplyRequests(provider,jsonResponse);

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
     * Every stored row gets the current time as last_sync_date, whatever its request_date is.
     */
    private void proccessSupplyRequests(ContentProviderClient provider,JSONObject jsonObject) throws RemoteException,JSONException{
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
     * Sends local supply requests selected against lastSyncDate and applies the server's answer
     * per request. Returns with no network call when nothing is pending.
     */
    private void uploadSupplyRequests(ContentProviderClient client,AuthCredentials authCredentials, String lastSyncDate) throws Exception{

        Cursor cur = null;
        String[] selectionArgs = { lastSyncDate };
        ArrayList<Integer> supplyRequestIds = new ArrayList<>();

        JSONObject jSupplyRequestsInfo = new JSONObject();
        jSupplyRequestsInfo = setSecurityData(jSupplyRequestsInfo,authCredentials);
        // Seeding the key with an empty array makes each accumulate append to it. With a single
        // pending request the body is still {"reclamoCartuchos":[{...}]} rather than a bare
        // object.
        jSupplyRequestsInfo.accumulate("reclamoCartuchos", new JSONArray());

        try{
            cur = client.query(DataProvider.SupplyRequest.CONTENT_TO_SYNC_URI, null, null, selectionArgs, null);

            // The early return still closes the cursor in the finally block.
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

        Log.d("SyncAdapter", "Sending data:" +  jSupplyRequestsInfo.toString());
        JSONObject jsonObjectResponse = WebserviceUtils.putJSONResponseToMethod("/WebServiceMobileProductivo/webresources/webservice/putReclamoCartuchos/" + String.valueOf(authCredentials.getUserId()), jSupplyRequestsInfo.toString(),authCredentials.getToken());
        if(jsonObjectResponse.has("result")){
            JSONArray jsonArray = jsonObjectResponse.getJSONArray("result");
            for(int i = 0; i < jsonArray.length(); i++)
            {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                int code = jsonObject.getInt("codigo");
                // Code 0 means the server accepted the request. The local row is then deleted,
                // matched by decoded_number against nroIdentificacion.
                if(code == 0)
                {
                    messageManager.createMessage(200,jsonObject.getString("mensaje"),2);
                    String decodedNumber = jsonObject.getString("nroIdentificacion").toString();
                    String selectionId = "decoded_number = ? ";
                    String[] selectionArgsId = {decodedNumber};
                    client.delete(DataProvider.SupplyRequest.CONTENT_URI, selectionId, selectionArgsId);
                    continue;
                }
                // For any other code the row is kept and updated with a fresh last_sync_date and
                // the server's client, branch and article ids. Here nroIdentificacion must be
                // numeric, or getLong throws.
                String decodedNumber = String.valueOf(jsonObject.getLong("nroIdentificacion"));
                ContentValues values = new ContentValues();
                String tempSyncDate = DataUtils.convertDateToSQLFormat(new Date());
                values.put("last_sync_date", tempSyncDate);
                values.put("client_id", jsonObject.getString("idEmpresa"));
                values.put("branch_id", jsonObject.getString("idSucursal"));
                values.put("article_generic_id", jsonObject.getString("idArtGen"));
                client.update(DataProvider.SupplyRequest.CONTENT_URI, values, "decoded_number = ?", new String[]{decodedNumber});
            }
            Log.d("SyncAdapter", "Reponse result: " + jsonObjectResponse.getString("result"));
        }
    }

    /**
     * Returns 0 when there is no status row, the column is null, or the query fails.
     */
    private int getSyncAuthErrors(ContentProviderClient mProvider){
        Cursor cur = null;
        int authErrors = 0;
        try {
            cur = mProvider.query(DataProvider.SyncStatus.LOOKUP_CONTENT_URI, null, null, null, null);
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
     * Reads the current count and then writes the sum, in two separate provider calls. The result
     * holds only if nothing else writes auth_errors in between. A failed read counts as 0, so the
     * stored value becomes just authErrorCount.
     */
    private void addSyncAuthError(ContentProviderClient mProvider, int authErrorCount){
        try {
            int authErrors = getSyncAuthErrors(mProvider);
            authErrors += authErrorCount;
            ContentValues values = new ContentValues();
            values.put("auth_errors", authErrors);
            mProvider.update(DataProvider.SyncStatus.LOOKUP_CONTENT_URI, values, null, null);
        }catch (RemoteException re) {
            Log.e("SyncAdapter", "Error saving the Auth errors count.", re);
        }
    }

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
     * Only the first account of the type is removed. Removal finishes asynchronously and its
     * result is ignored. The finish broadcast is sent even when no account exists.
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
        // Limits delivery to receivers in this app's package.
        destroyIntent.setPackage("ar.com.mineren.mobile");
        this.context.sendBroadcast(destroyIntent);
    }

    /**
     * Order matters. Tasks queue entries in the download table and orders are gathered next, so
     * the final step downloads everything queued in this same run.
     */
    private void downloadTasks(ContentProviderClient provider, AuthCredentials authCredentials,Date since, Boolean onlyCloseBranches){
        processSyncTasks(provider,authCredentials);
        getOrdersToDownload(provider,authCredentials,since,onlyCloseBranches);
        processSyncDownloadTasks(provider, authCredentials);
    }

    /**
     * Walks the download queue by type. downloadOrder returns the running result, which counts
     * updated orders and keeps the last updated id. One notification is shown for the whole batch,
     * not one per order.
     */
    private void processSyncDownloadTasks(ContentProviderClient provider,AuthCredentials authCredentials) {
        OrderSyncResult syncResult = new OrderSyncResult();

        try{
            Cursor cur = provider.query(DataProvider.SyncDownload.CONTENT_URI, null, null, null, null);
            if (cur.getCount() > 0) {
                if (cur.moveToFirst()) {
                    do {
                        SyncDownload syncDownload = SyncDownloadDAO.mapCursorToObject(cur);

                        // Rows the DAO cannot map are skipped without logging.
                        if (syncDownload != null) {
                            switch (syncDownload.getType()) {
                                case "ORD":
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

            // The last updated order is reloaded by id so the notification can show its details.
            // If it is missing, the bug report is sent and the notification is still shown without
            // it.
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
            // The "1" here and the "2" in processSyncTasks tell apart two otherwise identical
            // generic reports.
            reportException(APIContract.Errors.SYNC_GENERIC.getCode(), "Se produjo un error al intentar sincronizar las Tareas del Servidor." + "1" +e,e,authCredentials,provider);
        }
    }

    /**
     * Each task type asks the server for ids and queues them for download: CBR queues branches, AH
     * queues orders for an asset, and ACR queues assets for a branch. Unknown types are logged and
     * skipped.
     */
    private void processSyncTasks(ContentProviderClient provider,AuthCredentials authCredentials){
        try {
            Cursor cur = provider.query(DataProvider.SyncTask.CONTENT_URI, null, null, null, null);
            // An exception from any task ends the loop, so the tasks after it are not processed in
            // this run.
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

                    } while (cur.moveToNext());
                }
            }
            cur.close();
        }  catch (JSONException je) {
            Log.e("SyncAdapter", "Task data error parsing element JSON.",je);
            reportException(APIContract.Errors.SYNC_PARSING_JSON.getCode(),"Se produjo un error al intentar interpretar los datos de la Tarea enviados por el Servidor.",je,authCredentials,provider);
        } catch (TokenExpiredException e) {
            Log.e("SyncAdapter","Incorrect Token. Aborting Sync Proccess");
        } catch(Exception e)
        {
            Log.e("SyncAdapter", "Tasks failed synchronizing. Unknown error", e);
            reportException(APIContract.Errors.SYNC_GENERIC.getCode(),"Se produjo un error al intentar sincronizar las Tareas del Servidor." + "2" + e,e,authCredentials,provider);
        }
    }
}
