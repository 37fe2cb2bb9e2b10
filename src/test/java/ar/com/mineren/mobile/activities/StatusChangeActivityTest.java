/*
 * Drives the status-change wizard end to end under Robolectric: each test signs a user in against
 * StandInServer, syncs, opens an order's wizard through the orders and order screens, picks a
 * status and walks the pages it brings with the menu's next item. Results are checked in three
 * places: the app's tables through row, the entries queued in sync_upload, and the order screen's
 * details after it receives the wizard's result. The fields are set by the helpers and shared
 * between them, so signIn must run before openWizard, and openWizard before choose, next, rotate
 * or takePhoto.
 */
package ar.com.mineren.mobile.activities;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonArray;

import ar.com.mineren.mobile.R;
import ar.com.mineren.mobile.TestApp;
import ar.com.mineren.mobile.activities.fragment.OrderCaptureConfigFragment;
import ar.com.mineren.mobile.db.DBHelper;
import ar.com.mineren.mobile.model.Order;

import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StandInServer;

import static ar.com.mineren.mobile.TestApp.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The status-change wizard as a user runs it: sign in, sync, tap the order on the orders screen,
 * "change status" on the order screen, fill the pages the chosen status brings, and the order
 * screen shows what was saved.
 */
@RunWith(RobolectricTestRunner.class)
public class StatusChangeActivityTest {

    private Account account;
    private MainActivity main;
    private OrderActivity orderScreen;
    /**
     * The intent the order screen started the wizard with; kept so the wizard can be rebuilt after
     * the app is killed and so the order screen can receive the result for it.
     */
    private Intent toWizard;
    private StatusChangeActivity wizard;
    /**
     * Controller of the current wizard, used to recreate it or destroy it with saved state; wizard
     * must be read from it again after either.
     */
    private ActivityController<StatusChangeActivity> wizardScreen;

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
    public void statusWithNoExtraPageSavesNotesAndTask() throws Exception {
        signIn("tecnico", "tecnico123");
        openWizard(70001);
        choose("Aceptada");
        type(R.id.statusNotesText, "Llamé al cliente");
        type(R.id.statusTaskText, "Coordinar visita");
        next();

        saved(70001, "Aceptada");
        assertEquals("210|Llamé al cliente|Coordinar visita", row("SELECT status_id, notes, tasks FROM order_history WHERE order_id = 70001 AND _id = 2"));
        // Saving queues one upload for the order: entity OH, action PO, and entity_id_2 pointing
        // at history row 2.
        assertEquals("OH|PO|2", row("SELECT entity, action_type, entity_id_2 FROM sync_upload WHERE entity_id = 70001"));
    }

    @Test
    public void diagnosisTakesTheCounters() throws Exception {
        signIn("externo", "externo123");
        openWizard(70011);
        choose("Diagnosticada");
        next();
        counters("150");
        next();

        saved(70011, "Diagnosticada");
        assertEquals("5010|1|4", row("SELECT asset_id, counter_class_id, take_type_id FROM asset_counter WHERE order_id = 70011 AND value = 150"));
        // The reading also travels inside the OH upload's JSON, as the number 150 under contador.
        assertTrue(row("SELECT json FROM sync_upload WHERE entity = 'OH'").contains("\"contador\":150"));
    }

    @Test
    public void pendingTakesTheOperationalSwitch() throws Exception {
        signIn("tecnico", "tecnico123");
        openWizard(70003);
        choose("Pendiente");
        CompoundButton operative = wizard.findViewById(R.id.statusAssetOperativeSwitch);
        // Pendiente is status 400; its switch starts off, so setChecked(true) is what makes
        // asset_operative 1 below.
        assertTrue("400 shows the switch, off", operative.isShown() && !operative.isChecked());
        operative.setChecked(true);
        next();

        saved(70003, "Pendiente");
        assertEquals("400|1", row("SELECT status_id, asset_operative FROM order_history WHERE order_id = 70003 AND _id = 4"));
    }

    @Test
    public void internalUserTypesTheBackupSerial() throws Exception {
        // The order is reassigned on the server before sign-in, so the sync that follows hands it
        // to this user.
        StandInServer.assign(70011, "tecnico");
        signIn("tecnico", "tecnico123");
        openWizard(70011);
        choose("Equipo de reemplazo instalado");
        next();
        type(R.id.backupSerialText, "PX4A000888");
        next();
        counters("70600");
        // Today, as a device's picker starts (Robolectric's clock starts in 1970).
        LocalDate today = LocalDate.now();
        ((DatePicker) wizard.findViewById(R.id.counterDatePicker)).updateDate(today.getYear(), today.getMonthValue() - 1, today.getDayOfMonth());
        next();

        saved(70011, "Equipo de reemplazo instalado");
        // An internal user types the serial; it ends up on the history row and on the order
        // itself.
        assertEquals("PX4A000888|PX4A000888", row("SELECT h.backup_serial_number, o.backup_serial_number FROM order_history h"
                + " JOIN work_order o ON o._id = h.order_id WHERE h.order_id = 70011 AND h._id = 3"));
        assertTrue(row("SELECT json FROM sync_upload WHERE entity = 'OH'").contains("\"nroSerie\":\"PX4A000888\""));
        // The counter row has asset_id 0 and carries the serial instead, as the machine is known
        // only by serial here.
        assertEquals("0|PX4A000888", row("SELECT asset_id, serial_number FROM asset_counter WHERE order_id = 70011 AND value = 70600"));

        // The next sync: the back-end takes the reading for the machine with that serial (5006).
        TestApp.sync(account);
        // An empty sync_upload means every queued entity was sent.
        assertEquals("0", row("SELECT count(*) FROM sync_upload"));
        assertEquals(460, StandInServer.order(70011).get("estado").getAsInt());
        assertEquals(5006, StandInServer.order(70011).get("idMaquinaBk").getAsInt());
        JsonArray histories = StandInServer.histories(70011);
        // The newest history on the server carries 460, the same status as the order's estado.
        assertEquals(460, histories.get(histories.size() - 1).getAsJsonObject().get("idEstadoInstancia").getAsInt());
        assertTrue(StandInServer.asset(5006).get("contadores").toString().contains("\"contador\":70600"));
    }

    @Test
    public void externalUserPicksABackupOfItsCompany() throws Exception {
        signIn("externo", "externo123");
        openWizard(70011);
        choose("Equipo de reemplazo instalado");
        next();
        ListView backups = wizard.findViewById(android.R.id.list);
        // An external user gets a list of machines instead of a serial field.
        assertEquals("the machines at branch 102, which company 20 serves", 2, backups.getCount());
        // The first of the two is tapped; the assertions below show it is machine 5005.
        shadowOf(backups).performItemClick(0);
        idle();
        counters("300");
        next();

        saved(70011, "Equipo de reemplazo instalado");
        assertEquals("5005|5005", row("SELECT h.backup_asset_id, o.backup_asset_id FROM order_history h"
                + " JOIN work_order o ON o._id = h.order_id WHERE h.order_id = 70011 AND h._id = 3"));
        assertTrue(row("SELECT json FROM sync_upload WHERE entity = 'OH'").contains("\"idMaquinaBk\":5005"));
    }

    @Test
    public void finishingTakesCauseCountersCostApprovalSectorAndPhoto() throws Exception {
        StandInServer.assign(70003, "prestador");
        signIn("prestador", "prestador123");
        openWizard(70003);
        choose("Finalizada");
        // From here the pages Finalizada brings are walked in order: counters, cost, approval,
        // sector and pre-corrective, then photo.
        next();
        counters("40500");
        next();
        type(R.id.costDistanceAmountText, "12");
        next();
        type(R.id.approvalNameText, "Laura");
        type(R.id.approvalLastNameText, "Sosa");
        type(R.id.approvalIdentText, "7788");
        next();
        type(R.id.sectorEdit, "Tesorería");
        wizard.findViewById(R.id.preCorrectiveCheckBox).performClick();
        type(R.id.preCorrectiveEdit, "Revisar la bandeja 2");
        next();
        takePhoto();
        next();

        saved(70003, "Finalizada");
        assertEquals("100|Laura|Sosa|7788", row("SELECT failure_cause_id, appr_name, appr_lastname, appr_ident FROM order_history WHERE order_id = 70003 AND _id = 4"));
        assertEquals("40500", row("SELECT value FROM asset_counter WHERE order_id = 70003 AND take_type_id = 4 AND value = 40500"));
        // The prefilled service cost 4500 and unit cost 52.5 are stored with the distance 12
        // typed; the total is not stored.
        assertEquals("4500|52.5|12", row("SELECT service_cost, distance_unit_cost, distance_amount FROM order_cost WHERE order_id = 70003"));
        assertEquals("C", row("SELECT type FROM order_media WHERE order_id = 70003 AND file_path LIKE '%/Pictures/%'"));
        // The sector typed becomes a change request for asset 5003 recording its old sector 1002.
        assertEquals("1002|Tesorería", row("SELECT old_sector_id, description FROM asset_change_request WHERE asset_id = 5003"));
        // The ticked pre-corrective box makes a temporary work order of type 107 and status 400
        // with its text.
        assertEquals("107|400|Revisar la bandeja 2", row("SELECT type_id, status_id, notes FROM work_order_temp WHERE asset_id = 5003"));
        // One upload of each of four kinds is queued; sorting first makes the group_concat order
        // fixed.
        assertEquals("ACR,OC,OH,OR", row("SELECT group_concat(entity) FROM (SELECT entity FROM sync_upload ORDER BY entity)"));
    }

    @Test
    public void pagesRefuseWhatTheyCheck() throws Exception {
        StandInServer.assign(70011, "tecnico");
        signIn("tecnico", "tecnico123");
        openWizard(70005);
        // Order 70005 is at 460, from which no status may follow, so the wizard closes at once
        // with a toast.
        assertTrue("no change is allowed from 460", wizard.isFinishing());
        assertEquals(app().getString(R.string.order_history_no_state_allowed), ShadowToast.getTextOfLatestToast());

        openWizard(70011);
        choose("Equipo de reemplazo instalado");
        next();
        type(R.id.backupSerialText, "12345");
        next();
        // A refused page keeps the pager where it is: page 2 is the backup page here.
        assertEquals(2, page());
        assertEquals(app().getString(R.string.must_enter_valid_serial), ShadowToast.getTextOfLatestToast());

        openWizard(70003);
        choose("Finalizada");
        next();
        next();
        assertEquals("an empty counter asks for a reason", 2, page());
        // The reason dialog is left unanswered; the counters are filled and next is tried again
        // instead.
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.editTextDialogUserInput));
        counters("40000");
        next();
        assertEquals("the last reading was 40112", 2, page());
        assertEquals(app().getString(R.string.ask_for_counter_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void theWizardGoesOnAfterTheDeviceTurns() throws Exception {
        signIn("tecnico", "tecnico123");
        openWizard(70003);
        // Turning before a status is chosen checks that the rebuilt wizard still lists statuses
        // and still moves to page 1.
        rotate();
        choose("Finalizada");
        assertEquals(1, page());
        type(R.id.statusNotesText, "Listo");
        next();
        counters("40500");
        next();
        assertEquals(3, page());
    }

    @Test
    public void aBasicLendersFinishGoesOnAfterTheDeviceTurnsAndTheAppIsKilled() throws Exception {
        StandInServer.assign(70003, "prestadorbasico");
        signIn("prestadorbasico", "basico123");
        openWizard(70003);
        choose("Finalizada");
        // Here the device turns after the status is chosen, and the photo step also kills the app,
        // so the pages come back from saved state twice.
        rotate();
        next();
        counters("40500");
        next();
        type(R.id.approvalNameText, "Laura");
        type(R.id.approvalLastNameText, "Sosa");
        type(R.id.approvalIdentText, "7788");
        next();
        type(R.id.sectorEdit, "Cajas");
        next();
        takePhoto(true);
        next();

        saved(70003, "Finalizada");
        // A basic lender gets no cost page, yet a cost row is saved with distance 0.
        assertEquals("4500|52.5|0", row("SELECT service_cost, distance_unit_cost, distance_amount FROM order_cost WHERE order_id = 70003"));
    }

    @Test
    public void anotherStatusChosenAfterFinishKeepsTheBackupAndTakesNoCost() throws Exception {
        StandInServer.assign(70003, "prestadorbasico");
        account = TestApp.signIn("prestadorbasico", "basico123");
        TestApp.sync(account);
        // Written after the sync so the local order already has a backup when the wizard opens.
        DBHelper.getInstance(app()).getDataBase().execSQL("UPDATE work_order SET backup_asset_id = 5007 WHERE _id = 70003"); // a backup installed
        main = TestApp.start(MainActivity.class, shadowOf(app()).getNextStartedActivity());
        openWizard(70003);
        choose("Finalizada");
        // Going back from Finalizada's pages to the status list must undo that choice: no cost row
        // and the backup kept.
        wizard.onBackPressed();
        idle();
        choose("Pendiente");
        next();

        saved(70003, "Pendiente");
        assertEquals("5007", row("SELECT backup_asset_id FROM work_order WHERE _id = 70003"));
        // order_cost is empty and OH is the only upload queued.
        assertEquals("0|OH", row("SELECT (SELECT count(*) FROM order_cost), group_concat(entity) FROM sync_upload"));
    }

    @Test
    public void theCostPageTotalsThePrefilledCostAndRefusesText() throws Exception {
        StandInServer.assign(70003, "prestador");
        signIn("prestador", "prestador123");
        openWizard(70003);
        choose("Finalizada");
        next();
        counters("40500");
        next();
        TextView amount = wizard.findViewById(R.id.costDistanceAmountText);
        // The total is recomputed when focus leaves the amount field, so focus moves to the
        // service field before the total is read.
        amount.requestFocus();
        amount.setText("12");
        wizard.findViewById(R.id.costServiceText).requestFocus();
        assertEquals("4500 + 52.5 × 12", "Total: 5130.0", ((TextView) wizard.findViewById(R.id.totalCostText)).getText().toString());

        // A comma decimal is refused: next() stays on page 3 and the field shows the error.
        amount.setText("12,5");
        next();
        assertEquals(3, page());
        assertEquals(app().getString(R.string.enter_valid_value), amount.getError().toString());
    }

    @Test
    public void anEmptyCounterAsksItsReasonAndTheOthersAreSaved() throws Exception {
        StandInServer.assign(70011, "tecnico");
        signIn("tecnico", "tecnico123");
        DBHelper.getInstance(app()).getDataBase().execSQL("INSERT INTO asset_counter_class VALUES (5010, 3, 1)"); // a colour counter too
        openWizard(70011);
        choose("Equipo de reemplazo instalado");
        next();
        type(R.id.backupSerialText, "PX4A000888");
        next();
        ((EditText) ((ViewGroup) wizard.findViewById(R.id.assetCountersLinearLayout)).getChildAt(1)).setText("70600");
        next();
        AlertDialog reason = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) reason.findViewById(R.id.editTextDialogUserInput)).setText("Visor roto");
        // Confirming the reason lets the wizard save; the filled reading is kept and the reason is
        // appended to the history notes.
        reason.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        saved(70011, "Equipo de reemplazo instalado");
        assertEquals("0|PX4A000888", row("SELECT asset_id, serial_number FROM asset_counter WHERE order_id = 70011 AND value = 70600"));
        assertTrue(row("SELECT notes FROM order_history WHERE order_id = 70011 AND _id = 3").endsWith("Motivo faltante de contador: Visor roto"));
    }

    // ------------------------------------------------------------------ what the user does

    private void signIn(String user, String password) throws Exception {
        account = TestApp.signIn(user, password);
        TestApp.sync(account);
        // Sign-in ends by starting MainActivity; its intent is taken from the shadow application
        // and the activity built from it.
        main = TestApp.start(MainActivity.class, shadowOf(app()).getNextStartedActivity());
    }

    /** Taps the order on the orders screen and "change status" on the order screen. */
    private void openWizard(int orderId) {
        ListView orders = ((ListFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame)).getListView();
        // Every listed order is checked and the matching one tapped; an id not listed taps
        // nothing.
        for (int i = 0; i < orders.getCount(); i++) {
            if (((Order) orders.getItemAtPosition(i)).getId() == orderId) shadowOf(orders).performItemClick(i);
        }
        orderScreen = TestApp.start(OrderActivity.class, shadowOf(app()).getNextStartedActivity());
        shadowOf(orderScreen).clickMenuItem(R.id.menu_changestatus);
        // The wizard is started for result, so its intent comes from that queue; Robolectric does
        // not run started activities, so it is built here.
        toWizard = shadowOf(orderScreen).getNextStartedActivityForResult().intent;
        wizardScreen = Robolectric.buildActivity(StatusChangeActivity.class, toWizard).setup();
        wizard = wizardScreen.get();
        // Runs the work posted on the main looper so lists and pages are filled before the test
        // reads them.
        idle();
    }

    /** The device turns: the wizard is made again from its saved state. */
    private void rotate() {
        wizardScreen.recreate();
        wizard = wizardScreen.get();
        idle();
    }

    private void choose(String status) {
        ListView statuses = wizard.findViewById(android.R.id.list);
        for (int i = 0; i < statuses.getCount(); i++) {
            // Statuses are matched by their toString text, so a label not listed taps nothing.
            if (statuses.getItemAtPosition(i).toString().equals(status)) shadowOf(statuses).performItemClick(i);
        }
        idle();
    }

    private void type(int id, String text) {
        ((TextView) wizard.findViewById(id)).setText(text);
    }

    private void counters(String value) {
        ViewGroup fields = wizard.findViewById(R.id.assetCountersLinearLayout);
        for (int i = 0; i < fields.getChildCount(); i++) {
            // Every EditText child gets the same value; other children of the layout are skipped.
            if (fields.getChildAt(i) instanceof EditText) ((EditText) fields.getChildAt(i)).setText(value);
        }
    }

    private void next() {
        // Followed by idle so the page change or the finish has happened before the test looks.
        shadowOf(wizard).clickMenuItem(R.id.menu_move_next);
        idle();
    }

    private int page() {
        return ((ViewPager) wizard.findViewById(R.id.status_change_pager)).getCurrentItem();
    }

    private void takePhoto() throws Exception {
        takePhoto(false);
    }

    /**
     * "Add photo" → camera; the camera app writes the picture into the file it was given. With
     * appKilled the system kills the app while the camera app is in front, and the wizard comes
     * back from its saved state in a new process.
     */
    private void takePhoto(boolean appKilled) throws Exception {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // A camera feature and an activity answering ACTION_IMAGE_CAPTURE are registered so the
        // wizard finds a camera to start.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        wizard.findViewById(R.id.captureConfigButton).performClick();
        idle();
        // The first item of the dialog the button opens is chosen, which starts the capture for
        // result.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        ShadowActivity.IntentForResult capture = shadowOf(wizard).getNextStartedActivityForResult();
        // listFiles()[0] takes the first file in the public Pictures directory; a 40×30 PNG is
        // written into it as a camera app would.
        try (FileOutputStream out = new FileOutputStream(pictures.listFiles()[0])) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        if (appKilled) {
            Bundle state = new Bundle();
            wizardScreen.pause().stop().saveInstanceState(state).destroy();
            // Static state lives on in the test JVM, so it is reset by hand.
            OrderCaptureConfigFragment.SORT_ACTIVITY = 0; // as a new process has it
            // Rebuilt from the same intent and the saved bundle, as the system would restore it.
            wizardScreen = Robolectric.buildActivity(StatusChangeActivity.class, toWizard).setup(state);
            wizard = wizardScreen.get();
            idle();
        }
        // The data intent is null: the picture exists only in the file.
        shadowOf(wizard).callOnActivityResult(capture.requestCode, Activity.RESULT_OK, null);
        idle();
    }

    /** The wizard closed with the saved order, which has the new status, and the order screen shows it. */
    private void saved(int orderId, String status) {
        assertTrue(wizard.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());
        assertEquals(status, row("SELECT s.description FROM work_order o JOIN order_status s ON s._id = o.status_id WHERE o._id = " + orderId));
        // The order screen gets the result as if the wizard returned to it; its details must then
        // show the new status.
        shadowOf(orderScreen).receiveResult(toWizard, Activity.RESULT_OK, shadowOf(wizard).getResultIntent());
        String details = ((TextView) orderScreen.findViewById(R.id.orderDetailsTextView)).getText().toString();
        assertTrue(details, details.contains("Estado: " + status));
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first row of a query on the app's database, its columns joined by "|". */
    private static String row(String sql) {
        // Each column is read as a string, so numbers come out as text such as 52.5, and a NULL
        // column appends the text null.
        try (Cursor c = DBHelper.getInstance(app()).getDataBase().rawQuery(sql, null)) {
            // No matching row gives null rather than an empty string.
            if (!c.moveToFirst()) return null;
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < c.getColumnCount(); i++) row.append(i > 0 ? "|" : "").append(c.getString(i));
            return row.toString();
        }
    }
}
