package ar.com.mineren.mobile.activities;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import ar.com.mineren.mobile.R;
import ar.com.mineren.mobile.ShadowPdfDocument;
import ar.com.mineren.mobile.TestApp;
import ar.com.mineren.mobile.db.DBHelper;
import ar.com.mineren.mobile.db.DataProvider;
import ar.com.mineren.mobile.model.Order;
import ar.com.mineren.mobile.model.OrderMedia;
import ar.com.mineren.mobile.model.SyncUpload;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StandInServer;

import static ar.com.mineren.mobile.TestApp.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OrderActivityTest {

    /**
     * Set by signIn and used by the tests that sync.
     */
    private Account account;
    /**
     * Controller of the order screen under test, kept so tests can pause, restart and resume it.
     */
    private ActivityController<OrderActivity> screen;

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
    public void showsTheOrderWithItsGroupsAndOpensTheBranchLocation() throws Exception {
        OrderActivity order = open(70003);

        assertEquals("Banco Austral S.A.\nSucursal Palermo", text(order, R.id.clientDetailsTextView));
        assertEquals("Nro Serie: PX4A000777\nModelo: Printex P-400", text(order, R.id.assetDetailsTextView));
        assertTrue(text(order, R.id.orderDetailsTextView).contains("Estado: Diagnosticada"));
        // The list holds three groups: status changes, logs and spares; only a status row starts
        // another screen.
        ExpandableListView groups = order.findViewById(R.id.orderHistoryListView);
        assertEquals(3, groups.getExpandableListAdapter().getChildrenCount(0));
        assertEquals(2, groups.getExpandableListAdapter().getChildrenCount(1));
        assertEquals(1, groups.getExpandableListAdapter().getChildrenCount(2));
        // Opening the order marks it read in the local database.
        assertTrue(order.dbAdapter.getOrderDAO().getById(70003).isRead());
        tapChild(order, 1, 0);
        tapChild(order, 2, 0);
        // tapChild returns null for groups 1 and 2, so the check is that neither tap started
        // anything.
        assertEquals("a log or spare row opens nothing", null, shadowOf(order).getNextStartedActivity());

        order.findViewById(R.id.clientDetailsTextView).performClick();
        ClientLocationActivity location = TestApp.start(ClientLocationActivity.class, shadowOf(order).getNextStartedActivity());
        location.findViewById(R.id.locationAddressText).performClick();
        // The map link uses the branch's coordinates twice, zoom 16, and the branch name as the
        // label.
        assertEquals("geo:-34.5889,-58.4106?z=16&q=-34.5889,-58.4106(Sucursal Palermo)",
                shadowOf(location).getNextStartedActivity().getData().toString());
        location.findViewById(R.id.phoneNumberText).performClick();
        Intent dial = shadowOf(location).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:011 4831-1111", dial.getData().toString());
    }

    @Test
    public void deletesOnlyTheLastStatusChangeAndTheOrderReloads() throws Exception {
        OrderActivity order = open(70003);
        // Tapping the first status change opens the histories pager for a result.
        Intent histories = tapChild(order, 0, 0);
        OrderHistoriesActivity pages = TestApp.start(OrderHistoriesActivity.class, histories);
        ViewPager pager = pages.findViewById(R.id.order_histories_pager);
        assertEquals(3, pager.getAdapter().getCount());
        // Page 0 is the newest change and is the one shown first.
        assertEquals("Diagnosticada", pager.getAdapter().getPageTitle(pager.getCurrentItem()));

        // Only the newest change can be deleted, so page 1 is refused with a toast.
        pager.setCurrentItem(1);
        shadowOf(pages).clickMenuItem(R.id.menu_delete);
        assertEquals("No se puede eliminar este estado", ShadowToast.getTextOfLatestToast());

        pager.setCurrentItem(0);
        shadowOf(pages).clickMenuItem(R.id.menu_delete);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the deletion started by the dialog finish before the result
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The order screen reloads from the pager's result, falling back from Diagnosticada to En
        // curso with one fewer status row.
        shadowOf(order).receiveResult(histories, shadowOf(pages).getResultCode(), shadowOf(pages).getResultIntent());

        assertTrue(text(order, R.id.orderDetailsTextView).contains("Estado: En curso"));
        assertEquals(2, ((ExpandableListView) order.findViewById(R.id.orderHistoryListView)).getExpandableListAdapter().getChildrenCount(0));
        // The deletion is the newest entry in the upload queue.
        assertEquals("OH DE 70003 3", queued(order).get(0));
    }

    @Test
    public void aSectorChangeIsQueuedAndSentWhenTheOrderOpensAgain() throws Exception {
        OrderActivity order = open(70003);
        order.findViewById(R.id.assetDetailsTextView).performClick();
        AssetActivity asset = TestApp.start(AssetActivity.class, shadowOf(order).getNextStartedActivity());
        assertTrue(text(asset, R.id.assetFullDetailsTextView).startsWith("ID: 5003\nNro Serie: PX4A000777"));
        assertEquals("Cajas", text(asset, R.id.sectorTextView));

        shadowOf(asset).clickMenuItem(R.id.menu_edit);
        // The editor is started for a result, so the asset screen is given the editor's result
        // directly.
        Intent edit = shadowOf(asset).getNextStartedActivityForResult().intent;
        AssetEditActivity editor = TestApp.start(AssetEditActivity.class, edit);
        ((TextView) editor.findViewById(R.id.sectorEdit)).setText("Tesorería");
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        shadowOf(asset).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        assertEquals("Tesorería", text(asset, R.id.sectorTextView));
        // The sector change is queued for upload against asset 5003.
        assertEquals("ACR PA 5003 0", queued(order).get(0));

        // Cycling the order screen back to the front starts a sync, shown by the toast;
        // TestApp.sync then runs it and the server's asset carries the new sector.
        screen.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Sincronizando…", ShadowToast.getTextOfLatestToast());
        TestApp.sync(account);
        assertEquals("Tesorería", StandInServer.asset(5003).getAsJsonObject("sector").get("descripcion").getAsString());
    }

    @Test
    public void photosFromTheCameraAndTheGalleryBecomeTheOrdersMedia() throws Exception {
        OrderActivity order = open(70003);
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);

        Intent camera = choosePhoto(order, 0);
        // The camera app writes where the provider's "pictures" path points: the public Pictures folder.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), output.getLastPathSegment()).toPath(), jpeg());
        // The camera result carries no data; the screen reads the file it asked the camera to
        // write.
        shadowOf(order).receiveResult(camera, Activity.RESULT_OK, null);
        // Two gallery picks with different content URIs, each registered with the resolver so the
        // screen can copy its bytes.
        for (int i = 1; i <= 2; i++) {
            Uri picked = Uri.parse("content://media/external/images/media/" + i);
            shadowOf(app().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg()));
            shadowOf(order).receiveResult(choosePhoto(order, 1), Activity.RESULT_OK, new Intent().setData(picked));
        }
        assertEquals("Foto agregada", ShadowToast.getTextOfLatestToast());

        List<String> files = new ArrayList<>();
        for (OrderMedia media : order.dbAdapter.getOrderMediaDAO().findByOrder(order.dbAdapter.getOrderDAO().getById(70003))) {
            // Only media rows with a local file are counted; each must be an image with a
            // non-empty file.
            if (media.getFilePath() != null) {
                assertEquals("I", media.getType());
                assertTrue(new File(media.getFilePath()).length() > 0);
                files.add(media.getFilePath());
            }
        }
        // Three distinct paths show the second gallery pick did not overwrite the first.
        assertEquals("a second gallery photo keeps the first", 3, new HashSet<>(files).size());
        assertEquals(4, gallery(order).getAdapter().getCount());
    }

    @Test
    public void aPhotoChosenBeforeTheDatabaseIsReadyIsAdded() throws Exception {
        signIn("tecnico", "tecnico123");
        // Created and started but not resumed, so the screen is used before its database is ready.
        screen = Robolectric.buildActivity(OrderActivity.class, tap(70003)).create().start();
        OrderActivity order = screen.get();
        // The status change is offered to an internal user even at this point.
        assertTrue("an internal user's change needs no database", offered(order, R.id.menu_changestatus));
        // The gallery is chosen before resume, and its result arrives after the screen has resumed
        // and the looper has run.
        Intent gallery = choosePhoto(order, 1);
        screen.resume().visible();
        shadowOf(Looper.getMainLooper()).idle();

        Uri picked = Uri.parse("content://media/external/images/media/1");
        shadowOf(app().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg()));
        shadowOf(order).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals("Foto agregada", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anExternalUserIsOfferedTheStatusChangeOnceTheDatabaseIsReady() throws Exception {
        signIn("externo", "externo123");
        // Same early state as above, for a user whose status-change option depends on the
        // database.
        screen = Robolectric.buildActivity(OrderActivity.class, tap(70011)).create().start();
        OrderActivity order = screen.get();
        assertFalse(offered(order, R.id.menu_changestatus));
        screen.resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        // After resume and idling the looper, the option appears and starts the status change
        // screen.
        assertTrue(offered(order, R.id.menu_changestatus));
        shadowOf(order).clickMenuItem(R.id.menu_changestatus);
        assertEquals(StatusChangeActivity.class.getName(), shadowOf(order).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void aSectorChangeLeavesAMissingConnectionTypeUnset() throws Exception {
        signIn("tecnico", "tecnico123");
        // Clears the asset's connection type straight in the database before the screen loads it.
        DBHelper.getInstance(app()).getDataBase().execSQL("UPDATE asset SET connection_type_id = NULL WHERE _id = 5003");
        screen = Robolectric.buildActivity(OrderActivity.class, tap(70003)).setup();
        OrderActivity order = screen.get();
        order.findViewById(R.id.assetDetailsTextView).performClick();
        AssetActivity asset = TestApp.start(AssetActivity.class, shadowOf(order).getNextStartedActivity());
        shadowOf(asset).clickMenuItem(R.id.menu_edit);
        AssetEditActivity editor = TestApp.start(AssetEditActivity.class, shadowOf(asset).getNextStartedActivityForResult().intent);
        ((TextView) editor.findViewById(R.id.sectorEdit)).setText("Tesorería");
        shadowOf(editor).clickMenuItem(R.id.menu_save);

        String json = order.dbAdapter.getSyncUploadDAO().findAll().get(0).getJson();
        // The queued upload carries the new sector but no connection type key at all.
        assertTrue(json, json.contains("Tesorería") && !json.contains("tipoConexionId"));
    }

    @Test
    public void aRecordingCutShortByLeavingTheScreenCanBeStartedAgain() throws Exception {
        OrderActivity order = open(70003);
        shadowOf(order).clickMenuItem(R.id.menu_recordaudio);
        ActivityController<AudioRecordActivity> recorder = Robolectric.buildActivity(AudioRecordActivity.class,
                shadowOf(order).getNextStartedActivityForResult().intent).setup();
        TextView record = recorder.get().findViewById(R.id.recordButton);
        // The first click starts recording; the pause and resume that follow cut it short.
        record.performClick();
        recorder.pause().resume();
        // After the screen returns the button offers to start again, and the next two clicks start
        // and then stop a new recording.
        assertEquals("Iniciar grabación", record.getText().toString());
        record.performClick();
        assertEquals("Detener grabación", record.getText().toString());
        record.performClick();
        assertEquals("Iniciar grabación", record.getText().toString());
    }

    @Test
    public void anAudioRecordingIsSavedInTheOrdersMediaFolder() throws Exception {
        OrderActivity order = open(70003);
        shadowOf(order).clickMenuItem(R.id.menu_recordaudio);
        Intent record = shadowOf(order).getNextStartedActivityForResult().intent;
        AudioRecordActivity recorder = TestApp.start(AudioRecordActivity.class, record);
        // The first click starts recording and the second stops it, so there is a file to save.
        recorder.findViewById(R.id.recordButton).performClick();
        recorder.findViewById(R.id.recordButton).performClick();
        recorder.findViewById(R.id.saveButton).performClick();
        shadowOf(order).receiveResult(record, shadowOf(recorder).getResultCode(), shadowOf(recorder).getResultIntent());

        OrderMedia audio = null;
        // The last media row of type "A" is the saved recording.
        for (OrderMedia media : order.dbAdapter.getOrderMediaDAO().findByOrder(order.dbAdapter.getOrderDAO().getById(70003))) {
            if ("A".equals(media.getType())) audio = media;
        }
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "order_media/70003");
        // The recording is stored in the order's own folder under public Documents, which must
        // exist as a directory.
        assertEquals(folder, new File(audio.getFilePath()).getParentFile());
        assertTrue(folder.isDirectory());
        // The media gallery shows two items once the recording is added.
        assertEquals(2, gallery(order).getAdapter().getCount());
    }

    @Test
    public void aSpareRequestOffersTheAllowedSparesAndIsQueued() throws Exception {
        OrderActivity order = open(70003);
        // Nothing the app calls on the back-end fills article_spare (only the legacy master-data
        // download did): the toner of article 500 is stored as that download stored it.
        ContentValues toner = new ContentValues();
        // Generic article 52 is linked as a spare of article 500 through the content provider,
        // which writes the same tables the app reads.
        toner.put("_id", 52);
        toner.put("description", "Cartucho de tóner negro");
        app().getContentResolver().insert(DataProvider.ArticleGeneric.CONTENT_URI, toner);
        ContentValues link = new ContentValues();
        link.put("article_id", 500);
        link.put("article_generic_id", 52);
        app().getContentResolver().insert(DataProvider.ArticleSpare.CONTENT_URI, link);
        shadowOf(order).clickMenuItem(R.id.menu_sparerequest);
        SpareRequestsActivity spares = TestApp.start(SpareRequestsActivity.class, shadowOf(order).getNextStartedActivity());
        Spinner offered = spares.findViewById(R.id.spareList);
        // Only the linked spare is offered, and the request list starts with one row.
        assertEquals(1, offered.getAdapter().getCount());
        assertEquals("Cartucho de tóner negro", offered.getAdapter().getItem(0));
        assertEquals(1, ((ListView) spares.findViewById(R.id.list)).getAdapter().getCount());

        ((TextView) spares.findViewById(R.id.spareSerialNumberTextView)).setText("7790001000999");
        spares.findViewById(R.id.addButton).performClick();
        // Saving after adding the serial closes the screen and queues the request against order
        // 70003 with the request's own id.
        shadowOf(spares).clickMenuItem(R.id.menu_save);

        assertTrue(spares.isFinishing());
        assertTrue(queued(order).get(0).matches("SR PO 70003 \\d+"));
        // Cycling the order screen reloads it, and the spares group grows to two rows.
        screen.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ((ExpandableListView) order.findViewById(R.id.orderHistoryListView)).getExpandableListAdapter().getChildrenCount(2));
    }

    @Test
    @Config(shadows = ShadowPdfDocument.class)
    public void aClosedOrderOfTheAssetIsPrintedToAPdfAndShared() throws Exception {
        // Order 70001 does not offer printing, so a closed order is reached through the asset's
        // downloaded history.
        OrderActivity order = open(70001);
        assertFalse(printOffered(order));
        order.findViewById(R.id.assetDetailsTextView).performClick();
        AssetActivity asset = TestApp.start(AssetActivity.class, shadowOf(order).getNextStartedActivity());
        shadowOf(asset).clickMenuItem(R.id.menu_history_download);
        TestApp.sync(account);
        ListView assetOrders = asset.findViewById(android.R.id.list);
        int row = 0;
        // Walks the asset's orders until it finds 70007.
        while (((Order) assetOrders.getAdapter().getItem(row)).getId() != 70007) {
            row++;
        }
        shadowOf(assetOrders).performItemClick(row);
        OrderActivity closed = TestApp.start(OrderActivity.class, shadowOf(asset).getNextStartedActivity());

        // The closed order 70007 offers printing; printing writes the PDF into the order's media
        // folder and shares it.
        assertTrue(printOffered(closed));
        shadowOf(closed).clickMenuItem(R.id.menu_print);
        Intent share = shadowOf(closed).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("application/pdf", share.getType());
        File pdf = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "order_media/70007/Order 70007.pdf");
        // The file's second line reads one page.
        assertEquals("% 1 page(s)", Files.readAllLines(pdf.toPath()).get(1));
        // The shared stream is the FileProvider URI of that file under the app's provider
        // authority.
        assertEquals(FileProvider.getUriForFile(app(), "ar.com.mineren.mobile.provider", pdf), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** Signs in as the technician, syncs and opens the order from the orders screen. */
    private OrderActivity open(int orderId) throws Exception {
        signIn("tecnico", "tecnico123");
        // setup() runs the screen through resume, unlike the tests that stop at start().
        screen = Robolectric.buildActivity(OrderActivity.class, tap(orderId)).setup();
        return screen.get();
    }

    private void signIn(String user, String password) throws Exception {
        // Signing in starts the main screen, whose intent tap() then takes, so tap() must follow
        // signIn.
        account = TestApp.signIn(user, password);
        TestApp.sync(account);
    }

    /** Taps the order on the orders screen; returns what that starts. */
    private static Intent tap(int orderId) {
        // Consumes the main screen intent left by signIn and clicks every row whose order id
        // matches.
        MainActivity main = TestApp.start(MainActivity.class, shadowOf(app()).getNextStartedActivity());
        ListView orders = main.findViewById(android.R.id.list);
        for (int i = 0; i < orders.getAdapter().getCount(); i++) {
            if (((Order) orders.getAdapter().getItem(i)).getId() == orderId) {
                shadowOf(orders).performItemClick(i);
            }
        }
        return shadowOf(main).getNextStartedActivity();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps a row of a group, as the list does; returns what it started for a result, if any. */
    private static Intent tapChild(OrderActivity order, int group, int child) {
        ExpandableListView list = order.findViewById(R.id.orderHistoryListView);
        // The group is expanded first so the child has a flat list position to click.
        list.expandGroup(group);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        View row = adapter.getChildView(group, child, false, null, list);
        list.performItemClick(row, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
        // Only a status row (group 0) starts a screen for a result; other groups return null
        // without reading the queue of started screens.
        return group == 0 ? shadowOf(order).getNextStartedActivityForResult().intent : null;
    }

    /** The upload queue, newest first, as "entity action entityId entityId2". */
    private static List<String> queued(OrderActivity order) {
        List<String> rows = new ArrayList<>();
        // Each row is put at the front, reversing findAll's order; if findAll gives A then B, the
        // result is B then A.
        for (SyncUpload upload : order.dbAdapter.getSyncUploadDAO().findAll()) {
            rows.add(0, upload.getEntity() + " " + upload.getActionType() + " " + upload.getEntityId() + " " + upload.getEntityId2());
        }
        return rows;
    }

    /** Picks "camera" (0) or "gallery" (1) in the photo dialog and returns the intent it started. */
    private static Intent choosePhoto(OrderActivity order, int choice) {
        shadowOf(order).clickMenuItem(R.id.menu_takepicture);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(choice);
        return shadowOf(order).getNextStartedActivityForResult().intent;
    }

    private static GridView gallery(OrderActivity order) {
        shadowOf(order).clickMenuItem(R.id.menu_mediagallery);
        return TestApp.start(OrderMediaActivity.class, shadowOf(order).getNextStartedActivity()).findViewById(R.id.order_mediagrid);
    }

    private static boolean printOffered(OrderActivity order) {
        return offered(order, R.id.menu_print);
    }

    private static boolean offered(OrderActivity order, int item) {
        // A fresh menu is built and prepared each call, so visibility reflects the screen's state
        // at that moment.
        RoboMenu menu = new RoboMenu(order);
        order.onCreateOptionsMenu(menu);
        order.onPrepareOptionsMenu(menu);
        return menu.findItem(item).isVisible();
    }

    private static byte[] jpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 40 by 30 blank bitmap compressed to JPEG gives a small non-empty image file.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
