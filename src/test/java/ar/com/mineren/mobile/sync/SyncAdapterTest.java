/*
 * Runs the whole sync, as the framework does for a signed-in account, against StandInServer, then
 * checks both sides: the local SQLite tables (counted with rows) and what the server holds. Local
 * changes are set up through the DAOs and queued with helpers that build SyncUpload and SyncTask
 * rows. The tests cover the download to the orders screen, the upload and emptying of the queue,
 * orders reassigned on the server, service costs for an external user, download tasks, a 409
 * conflict and a lost connection. Every test starts the server and binds the app's services before
 * opening DBAdapter, and most begin with a first sync so that the downloaded orders exist locally.
 */
package ar.com.mineren.mobile.sync;

import android.accounts.Account;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.widget.ListView;

import ar.com.mineren.mobile.TestApp;
import ar.com.mineren.mobile.activities.MainActivity;
import ar.com.mineren.mobile.activities.OrderActivity;
import ar.com.mineren.mobile.db.DBAdapter;
import ar.com.mineren.mobile.db.DBHelper;
import ar.com.mineren.mobile.model.AssetChangeRequest;
import ar.com.mineren.mobile.model.AssetCounter;
import ar.com.mineren.mobile.model.Message;
import ar.com.mineren.mobile.model.Order;
import ar.com.mineren.mobile.model.OrderCost;
import ar.com.mineren.mobile.model.OrderHistory;
import ar.com.mineren.mobile.model.OrderMedia;
import ar.com.mineren.mobile.model.OrderMediaTemp;
import ar.com.mineren.mobile.model.OrderStatus;
import ar.com.mineren.mobile.model.OrderTemp;
import ar.com.mineren.mobile.model.SpareRequest;
import ar.com.mineren.mobile.model.SupplyRequest;
import ar.com.mineren.mobile.model.SyncTask;
import ar.com.mineren.mobile.model.SyncUpload;
import ar.com.mineren.mobile.net.APIContract;
import ar.com.mineren.mobile.security.AuthCredentials;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StandInServer;

import static ar.com.mineren.mobile.TestApp.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sync as the framework runs it for the signed-in account, against the back-end stand-in.
 * Local changes are queued the way the screens queue them (DAOs and APIContract bodies).
 */
@RunWith(RobolectricTestRunner.class)
public class SyncAdapterTest {

    /**
     * Database service opened in setUp, and the source of every DAO these tests use.
     */
    private DBAdapter db;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        // The services are bound before the first sync or activity needs them.
        TestApp.bindServices();
        db = Robolectric.setupService(DBAdapter.class);
    }

    @After
    public void tearDown() {
        StandInServer.stop();
    }

    @Test
    public void downBringsTheAssignedOrdersToTheOrdersScreen() throws Exception {
        // A sync right after sign-in has nothing queued, so it only downloads.
        TestApp.sync(TestApp.signIn("tecnico", "tecnico123"));

        Order order = db.getOrderDAO().getById(70003);
        assertEquals("Banco Austral S.A.", order.getClient().getName());
        assertEquals("Sucursal Palermo", order.getBranch().getName());
        assertEquals("Cajas", order.getSector().getDescription());
        assertEquals("PX4A000777", order.getAsset().getSerialNumber());
        // The value under 1 in the asset's counters is expected to be 40112.
        assertEquals(40112, db.getAssetCounterDAO().getAssetCounters(order.getAsset()).get(1));
        assertEquals(3, db.getOrderHistoryDAO().findByOrder(order).size());
        assertEquals(2, db.getOrderLogDAO().findByOrder(order).size());
        assertEquals(1, db.getOrderMediaDAO().findByOrder(order).size());
        assertEquals(1, rows("spare_request WHERE order_id = 70003"));
        // Supply requests of the last 15 days only; machines to read at each branch; no service costs
        // for an internal technician.
        assertEquals(1, rows("supply_request WHERE serial_number = '4501234'"));
        assertEquals(1, rows("supply_request"));
        assertEquals(1, rows("branch WHERE _id = 100 AND counters_rec_quantity = 2"));
        assertEquals(0, rows("service_cost"));
        // After the download, no rows are left in sync_download.
        assertEquals(0, rows("sync_download"));
        // Several new orders: the notification opens the main screen.
        Intent open = shadowOf(notification(1).contentIntent).getSavedIntent();
        assertEquals("Tiene 2 órdenes nuevas", text(notification(1)));
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());

        // The orders screen with its default filter: assigned, all but preventive.
        MainActivity main = TestApp.start(MainActivity.class,
                app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
        ListView list = main.findViewById(android.R.id.list);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) shown.add(((Order) list.getAdapter().getItem(i)).getCode());
        // The codes are sorted because the list's order is not what is being checked.
        Collections.sort(shown);
        // Codes are the order id, a dash and a check digit.
        assertEquals(Arrays.asList("70001-8", "70003-0", "70005-2"), shown);
    }

    @Test
    public void upSendsEachQueuedChangeAndEmptiesTheQueue() throws Exception {
        Account account = TestApp.signIn("tecnico", "tecnico123");
        // The first sync downloads order 70002 and the request causes used below.
        TestApp.sync(account);
        Order order = db.getOrderDAO().getById(70002);

        // StatusChangeActivity: the order is finished, with its cost and a photo.
        statusChange(order, 500, "Preventivo realizado");
        OrderCost cost = new OrderCost();
        cost.setOrderId(70002);
        cost.setServiceCost(3200);
        db.getOrderCostDAO().save(cost);
        queue("OC", "PO", 70002, null, APIContract.OrderCost.toJSON(cost).toString());
        OrderMedia media = new OrderMedia();
        media.setOrderId(70002);
        media.setType("I");
        // The photo is saved with an empty upload date but is not queued; the sync is expected to
        // send it from order_media itself.
        media.setFilePath(file("foto.jpg"));
        media.setNormalizedName("70002-9-foto.jpg");
        media.setCaptureDate(new Date());
        db.getOrderMediaDAO().save(media);

        // SpareRequestsActivity
        SpareRequest spare = new SpareRequest();
        spare.setOrder(order);
        spare.setSerialNumber("7790001000456");
        spare.setQuantity(1);
        db.getSpareRequestDAO().save(spare);
        // The spare request is saved first so that its id can go in the queued row as the second
        // id.
        queue("SR", "PO", 70002, spare.getId(), APIContract.SpareRequest.toJSON(spare).toString());

        // SupplyRequestActivity
        SupplyRequest supply = new SupplyRequest();
        supply.setSerialNumber("45012990001");
        supply.setNroIdentificacion("4501299");
        supply.setCause(db.getRequestCauseDAO().findAll().get(0));
        supply.setComments("Sin tóner");
        supply.setRequestDate(new Date());
        db.getSupplyRequestDAO().save(supply, new Date());
        // The queued entity id is the local id that the save gave the supply request.
        queue("SUR", "PO", supply.getId(), null, APIContract.SupplyRequest.toJSON(supply).toString());

        // AssetEditActivity
        AssetChangeRequest change = new AssetChangeRequest();
        change.setAssetId(5002);
        change.setAsset(order.getAsset());
        change.setOldSector(order.getSector());
        change.setNewSectorDescription("Depósito");
        change.setConnectionTypeId(3);
        db.getSectorChangeRequestDAO().saveOrUpdate(change);
        // The change body only needs a username from the credentials.
        AuthCredentials credentials = new AuthCredentials();
        credentials.setUsername("tecnico");
        queue("ACR", "PA", 5002, null, APIContract.AssetChangeRequest.toJSON(change, credentials).toString());

        // AssetCountersRecoveryActivity: a new order with a counter reading and its photo.
        Order other = db.getOrderDAO().getById(70003);
        OrderTemp temp = new OrderTemp();
        temp.setAsset(other.getAsset());
        temp.setClient(other.getClient());
        temp.setBranch(other.getBranch());
        temp.setSector(other.getSector());
        temp.setDateEntry(new Date());
        temp.setTypeId(203);
        temp.setStatusId(600);
        // The temporary order is saved first so that the counter and the photo can refer to its
        // id.
        db.getOrderTempDAO().save(temp);
        AssetCounter counter = new AssetCounter();
        counter.setAssetId(5003);
        counter.setCounterClassId(1);
        counter.setValue(41000);
        counter.setScaleId(1);
        counter.setTakeTypeId(4);
        counter.setDate(new Date());
        counter.setOrderTempId(temp.getId());
        ArrayList<AssetCounter> counters = new ArrayList<>(Collections.singletonList(counter));
        db.getAssetCounterDAO().saveOrUpdate(counters, new Date());
        OrderMediaTemp counterPhoto = new OrderMediaTemp();
        counterPhoto.setOrderTempId(temp.getId());
        counterPhoto.setFilePath(file("contador.jpg"));
        counterPhoto.setType("C");
        counterPhoto.setCaptureDate(new Date());
        db.getOrderMediaTempDAO().save(counterPhoto);
        // The whole new order, counters included, goes as one queued row.
        queue("OR", "PO", temp.getId(), null, APIContract.OrderTemp.toJSON(temp, counters, "tecnico").toString());

        // One sync is expected to send every queued row and the order photo.
        TestApp.sync(account);

        JsonObject sent = StandInServer.order(70002);
        JsonArray histories = sent.getAsJsonArray("instancias");
        assertEquals(500, sent.get("estado").getAsInt());
        assertEquals("Preventivo realizado", histories.get(histories.size() - 1).getAsJsonObject().get("observaciones").getAsString());
        assertEquals(3200, sent.getAsJsonObject("costo").get("costoServicio").getAsDouble(), 0);
        assertEquals("/70002-9-foto.jpg", sent.getAsJsonArray("contenidos").get(0).getAsJsonObject().get("ruta").getAsString());
        assertEquals("7790001000456", sent.getAsJsonArray("repuestos").get(0).getAsJsonObject().get("codigoBarras").getAsString());
        assertTrue(StandInServer.supplyRequests().stream().anyMatch(r -> r.get("nroIdentificacion").getAsString().equals("4501299")));
        assertEquals("Depósito", StandInServer.asset(5002).getAsJsonObject("sector").get("descripcion").getAsString());
        assertEquals(3, StandInServer.asset(5002).get("tipoConexionId").getAsInt());
        // The created order is expected to get id 70014 on the server.
        JsonObject created = StandInServer.order(70014);
        assertEquals(5003, created.getAsJsonObject("maquina").get("id").getAsInt());
        assertEquals(41000, StandInServer.asset(5003).getAsJsonArray("contadores").get(0).getAsJsonObject().get("contador").getAsInt());
        // Only the photo from order_media goes on this sync; the counter photo of the new order is
        // not yet sent.
        assertEquals(Collections.singletonList("70002-9-foto.jpg"), StandInServer.receivedFiles());
        assertEquals(0, rows("sync_upload"));
        // Both the upload queue and the temporary order table are empty once the upload succeeds.
        assertEquals(0, rows("work_order_temp"));
        // A finished order is not downloaded again: the upload itself marks its history as synced.
        OrderHistory finished = db.getOrderHistoryDAO().findLastByOrder(70002);
        assertEquals(500, finished.getStatus().getId());
        assertNotNull(finished.getLastSyncDate());

        // The new order's counter photo goes by FTP on the next sync.
        TestApp.sync(account);
        // The second sync sends the counter photo, which makes two received files in all.
        assertEquals(2, StandInServer.receivedFiles().size());
        // The counter photo, stored with type C, is recorded on the server as config.
        assertEquals("config", StandInServer.order(70014).getAsJsonArray("contenidos").get(0).getAsJsonObject().get("tipo").getAsString());
        assertEquals(0, rows("sync_upload"));
    }

    @Test
    public void reassignedOrdersLeaveOrReachTheDevice() throws Exception {
        Account account = TestApp.signIn("tecnico", "tecnico123");
        TestApp.sync(account);
        // Order 70003 is taken away from the technician, and order 70010 is given to them.
        StandInServer.assign(70003, null);
        StandInServer.assign(70010, "tecnico");

        TestApp.sync(account);

        // Removing an order on the device also removes its histories and media.
        assertEquals(0, rows("work_order WHERE _id = 70003"));
        assertEquals(0, rows("order_history WHERE order_id = 70003"));
        assertEquals(0, rows("order_media WHERE order_id = 70003"));
        assertEquals(1, rows("work_order WHERE _id = 70010"));
        // One new order: its notification opens that order.
        Intent open = shadowOf(notification(1).contentIntent).getSavedIntent();
        assertEquals(OrderActivity.class.getName(), open.getComponent().getClassName());
        // The intent carries the order itself as a parcelable under ORDER.
        assertEquals(70010, ((Order) open.getParcelableExtra("ORDER")).getId());

        // Back again: it arrives whole, over what the device kept of it.
        StandInServer.assign(70003, "tecnico");
        TestApp.sync(account);
        // The three histories from the first download are there again without duplicates, so the
        // new download replaces what the device had kept.
        assertEquals(3, db.getOrderHistoryDAO().findByOrder(db.getOrderDAO().getById(70003)).size());
        assertEquals(0, rows("sync_download"));
    }

    @Test
    public void externalUserGetsTheServiceCosts() throws Exception {
        TestApp.sync(TestApp.signIn("externo", "externo123"));

        // The external user gets three service cost rows, whereas the internal technician got
        // none.
        assertEquals(3, rows("service_cost"));
        assertEquals(4500, db.getServiceCostDAO().findActiveByServiceCost(1).getCorrective(), 0);
    }

    @Test
    public void tasksDownloadWhatTheyAskForAndLeaveTheQueue() throws Exception {
        Account account = TestApp.signIn("tecnico", "tecnico123");
        TestApp.sync(account);
        // Three tasks are queued by type and entity id: ACR for branch 100, AH for asset 5001, and
        // CBR with a JSON body that carries a position and a distance.
        task("ACR", 100, null);
        task("AH", 5001, null);
        task("CBR", 0, "{\"latitud\": -31.4201, \"longitud\": -64.1888, \"distancia\": 2.0}");

        TestApp.sync(account);

        // Every task leaves the task queue once the sync has handled it.
        assertEquals(0, rows("sync_task"));
        assertEquals(0, rows("sync_download"));
        List<Integer> waiting = new ArrayList<>();
        // The assets waiting for a counter reading at client 10 and branch 100 are expected to be
        // 5002 and 5006.
        db.getAssetDAO().findForCountersRecovery(10, 100).forEach(a -> waiting.add(a.getId()));
        Collections.sort(waiting);
        assertEquals(Arrays.asList(5002, 5006), waiting);
        assertEquals(2, rows("work_order WHERE _id IN (70007, 70008)"));
        assertEquals(1, rows("branch WHERE _id = 103"));

        // The same branch asked again: the machines' readings are replaced, not added twice.
        task("ACR", 100, null);
        TestApp.sync(account);
        // Asking for the same branch again leaves two readings for asset 5002 instead of doubling
        // them.
        assertEquals(2, rows("asset_counter WHERE asset_id = 5002 AND order_id IS NULL"));
    }

    @Test
    public void conflictDropsTheRowAndLeavesAMessage() throws Exception {
        Account account = TestApp.signIn("tecnico", "tecnico123");
        TestApp.sync(account);
        // The same status change queued twice, as when a sync broke off after sending it.
        SyncUpload task = statusChange(db.getOrderDAO().getById(70001), 300, "En sitio");
        // statusChange has already queued the row once, so saving the returned row again queues
        // the same change a second time.
        db.getSyncUploadDAO().save(task);

        TestApp.sync(account);

        assertEquals(0, rows("sync_upload"));
        // The server keeps only one new history; the second post is answered with a 409 conflict
        // and its row is dropped.
        assertEquals(2, StandInServer.histories(70001).size());
        String description = "La instancia ya fue registrada en el incidente 70001";
        // Notification id 2 carries the server's conflict description.
        assertEquals(description, text(notification(2)));
        Intent open = shadowOf(notification(2).contentIntent).getSavedIntent();
        // The extra menu_to_open with value 3 makes the main screen open the messages list, which
        // is then checked for the stored message.
        assertEquals(3, open.getIntExtra("menu_to_open", 0));
        MainActivity main = TestApp.start(MainActivity.class, open);
        ListView list = main.findViewById(android.R.id.list);
        // The adapter may not be set yet when the activity starts, so the loop waits for it.
        TestApp.waitFor(() -> list.getAdapter() != null);
        boolean listed = false;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Message message = (Message) list.getAdapter().getItem(i);
            // The conflict is stored as a message with code 409 and the server's text.
            listed |= message.getCode() == 409 && message.getContent().equals(description);
        }
        assertTrue(listed);
    }

    @Test
    public void failedConnectionKeepsTheQueueForTheNextSync() throws Exception {
        Account account = TestApp.signIn("tecnico", "tecnico123");
        TestApp.sync(account);
        statusChange(db.getOrderDAO().getById(70001), 300, "En sitio");
        OrderMedia media = new OrderMedia();
        media.setOrderId(70001);
        media.setType("I");
        media.setFilePath(file("equipo.jpg"));
        media.setNormalizedName("70001-8-equipo.jpg");
        media.setCaptureDate(new Date());
        db.getOrderMediaDAO().save(media);
        // Stopping the server before the sync makes every call fail.
        StandInServer.stop();

        TestApp.sync(account);

        // The status change stays queued for the next sync.
        assertEquals(1, rows("sync_upload"));
        // The photo stays without an upload date, so it will be sent again later.
        assertEquals(1, rows("order_media WHERE order_id = 70001 AND upload_date IS NULL"));
        // The failed file transfer leaves a message with code 505 that names the file.
        assertEquals(1, rows("message WHERE code = 505 AND content LIKE '%70001-8-equipo.jpg'"));
        assertEquals(3, shadowOf(notification(2).contentIntent).getSavedIntent().getIntExtra("menu_to_open", 0));

        // With the server back, the same sync sends the queued row and the photo.
        StandInServer.start();
        TestApp.sync(account);

        assertEquals(0, rows("sync_upload"));
        assertEquals(300, StandInServer.order(70001).get("estado").getAsInt());
        assertEquals(Collections.singletonList("70001-8-equipo.jpg"), StandInServer.receivedFiles());
    }

    /** A status change as StatusChangeActivity stores and queues it. */
    private SyncUpload statusChange(Order order, int statusId, String notes) throws Exception {
        OrderHistory history = new OrderHistory();
        // Looks up the status by id among the stored statuses; if no id matches, the history has
        // no status.
        for (OrderStatus status : db.getOrderStatusDAO().findAll()) {
            if (status.getId() == statusId) history.setStatus(status);
        }
        history.setNotes(notes);
        // The new history id is one more than the last id the order has, so a later queued row can
        // refer to it as the second id.
        history.setId(db.getOrderHistoryDAO().findLastIdByOrder(order.getId()) + 1);
        history.setOrderId(order.getId());
        history.setDate(new Date());
        history.setChangeSpareCounter(false);
        db.getOrderHistoryDAO().save(history);
        order.setStatus(history.getStatus());
        // The order's own status changes locally before anything is sent.
        db.getOrderDAO().updateStatus(order);
        // The row is returned so that the conflict test can save it a second time.
        return queue("OH", "PO", order.getId(), history.getId(), APIContract.OrderHistory.toJSON(history, null).toString());
    }

    /**
     * Builds and saves one upload row with the given entity, action, ids and JSON text, and
     * returns it.
     */
    private SyncUpload queue(String entity, String action, int entityId, Integer entityId2, String json) {
        SyncUpload task = new SyncUpload();
        task.setEntity(entity);
        task.setActionType(action);
        task.setEntityId(entityId);
        task.setEntityId2(entityId2);
        task.setJson(json);
        db.getSyncUploadDAO().save(task);
        return task;
    }

    /**
     * Saves a download task with the current date; the JSON text is null for tasks that need no
     * parameters.
     */
    private void task(String type, int entityId, String json) {
        SyncTask task = new SyncTask();
        task.setType(type);
        task.setEntityId(entityId);
        task.setJson(json);
        task.setDate(new Date());
        db.getSyncTaskDAO().save(task);
    }

    /**
     * Writes a small file named after the argument, with the name as its content, into the app
     * cache, and returns its path for a media record.
     */
    private static String file(String name) throws Exception {
        File file = new File(app().getCacheDir(), name);
        Files.write(file.toPath(), name.getBytes());
        return file.getPath();
    }

    /**
     * The argument is put straight after FROM, so it must be a table name, optionally followed by
     * a WHERE clause.
     */
    private static long rows(String tableAndWhere) {
        return DatabaseUtils.longForQuery(DBHelper.getInstance(app()).getReadableDatabase(),
                "SELECT COUNT(*) FROM " + tableAndWhere, null);
    }

    /**
     * Reads the notification's text extra as a string.
     */
    private static String text(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /**
     * Reads the notification posted with this id from the notification manager's shadow.
     */
    private static Notification notification(int id) {
        return shadowOf(app().getSystemService(NotificationManager.class)).getNotification(id);
    }
}
