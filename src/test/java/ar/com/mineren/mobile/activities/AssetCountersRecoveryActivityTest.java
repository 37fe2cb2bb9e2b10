package ar.com.mineren.mobile.activities;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ar.com.mineren.mobile.R;
import ar.com.mineren.mobile.TestApp;
import ar.com.mineren.mobile.activities.fragment.AssetCaptureConfigFragment;
import ar.com.mineren.mobile.model.Order;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AssetCountersRecoveryActivityTest {

    /**
     * Signed in by firstMachinesReading and passed to every TestApp.sync call.
     */
    private Account account;
    /**
     * Controller of the machines list, left paused after the tap so the first test can resume it
     * and see the saved reading's row change.
     */
    private ActivityController<CountersRecAssetListActivity> machines;
    /**
     * The machines RecyclerView that machines(list) reads after each step.
     */
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        // The server is started before each test and stopped in tearDown.
        StandInServer.start();
        TestApp.bindServices();
    }

    @After
    public void tearDown() {
        StandInServer.stop();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void readingWithAPhotoIsKeptPendingAndSentByTheSync() throws Exception {
        // Opens the reading screen with the intent the machines list started for its first row.
        AssetCountersRecoveryActivity reading = TestApp.start(AssetCountersRecoveryActivity.class, firstMachinesReading());
        TestApp.waitFor(() -> true);
        // The layout alternates a label and its field, so child 1 is the first counter's field and
        // child 3 the second's.
        ViewGroup counters = reading.findViewById(R.id.countersLayout);
        assertEquals("Blanco y negro", ((TextView) counters.getChildAt(0)).getText().toString());
        ((EditText) counters.getChildAt(1)).setText("88000"); // the last one was 88210
        ((EditText) counters.getChildAt(3)).setText("20500");
        // 88000 is below the last reading of 88210, so moving on asks for confirmation instead of
        // going straight to the photo step.
        shadowOf(reading).clickMenuItem(R.id.menu_move_next);
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("El contador ingresado es menor que el último registrado. ¿Desea continuar?", shadowOf(ask).getMessage().toString());
        // Accepting keeps the lower value; the sync later sends 88000 unchanged.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.waitFor(() -> true);

        reading.findViewById(R.id.captureButton).performClick();
        // The capture button opens a chooser dialog whose item 0 starts the camera for a result.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // Tomar foto con la cámara
        ShadowActivity.IntentForResult camera = shadowOf(reading).getNextStartedActivityForResult();
        // The photo is written to the path the screen asked for in EXTRA_OUTPUT, under external
        // storage, as the camera app would write it.
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), photo.getPath()))) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result intent carries no data, so the screen must take the photo from the output
        // path it chose.
        shadowOf(reading).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        TestApp.waitFor(() -> true);
        shadowOf(reading).clickMenuItem(R.id.menu_move_next);
        // The second move-next saves the reading and closes the screen.
        assertTrue(reading.isFinishing());
        assertEquals("Recupero de contadores guardado", ShadowToast.getTextOfLatestToast());

        // Resuming the kept list reloads it, and the first machine now shows that its reading
        // waits to be uploaded.
        machines.resume();
        assertEquals(Arrays.asList("MX22B004567 | Pendiente de subir los cambios", "PX4A000888 | Última Toma"), machines(list));
        // A row that showed a machine waiting for its reading, bound again to the pending one, takes no tap.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        // A view-type 0 holder bound first to row 1, which waits for a reading, and then to row 0,
        // the pending one, must lose the click listener of the first bind.
        RecyclerView.ViewHolder recycled = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(recycled, 1);
        adapter.bindViewHolder(recycled, 0);
        assertFalse(recycled.itemView.hasOnClickListeners());
        // Diffing the server's order ids before and after the sync isolates the order this sync
        // created.
        List<Integer> before = StandInServer.orderIds();
        TestApp.sync(account);
        List<Integer> created = StandInServer.orderIds();
        created.removeAll(before);
        JsonObject sent = StandInServer.order(created.get(0));
        // The order names machine 5002, and its counters arrive in field order: 88000 then 20500.
        assertEquals(5002, sent.getAsJsonObject("maquina").get("id").getAsInt());
        List<Integer> readings = new ArrayList<>();
        for (JsonElement counter : sent.getAsJsonObject("maquina").getAsJsonArray("contadores")) {
            readings.add(counter.getAsJsonObject().get("contador").getAsInt());
        }
        assertEquals(Arrays.asList(88000, 20500), readings);
        // Once the sync has uploaded it, the pending machine leaves the list.
        assertEquals(Arrays.asList("PX4A000888 | Última Toma"), machines(list));

        // The photo goes with the order the server made, so it leaves on the sync after.
        TestApp.sync(account);
        // The second sync uploads exactly one file, and the order's first content path is that
        // file's name with a leading slash.
        assertEquals(1, StandInServer.receivedFiles().size());
        assertEquals("/" + StandInServer.receivedFiles().get(0),
                StandInServer.order(created.get(0)).getAsJsonArray("contenidos").get(0).getAsJsonObject().get("ruta").getAsString());
    }

    @Test
    public void aPhotoTakenWhileTheAppIsKilledIsKept() throws Exception {
        // The same intent builds both screens, so the rebuilt one gets the same extras.
        Intent open = firstMachinesReading();
        // Built with a controller rather than TestApp.start so the test can drive the lifecycle by
        // hand.
        ActivityController<AssetCountersRecoveryActivity> screen = Robolectric.buildActivity(AssetCountersRecoveryActivity.class, open).setup();
        TestApp.waitFor(() -> true);
        ViewGroup counters = screen.get().findViewById(R.id.countersLayout);
        ((EditText) counters.getChildAt(1)).setText("88300");
        ((EditText) counters.getChildAt(3)).setText("20500");
        shadowOf(screen.get()).clickMenuItem(R.id.menu_move_next);
        screen.get().findViewById(R.id.captureButton).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // Tomar foto con la cámara
        ShadowActivity.IntentForResult camera = shadowOf(screen.get()).getNextStartedActivityForResult();
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), photo.getPath()))) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        // The system kills the app while the camera app is in front; the screen comes back from its saved state.
        Bundle state = new Bundle();
        // State is saved after stop and the screen destroyed, the order a process kill in the
        // background follows.
        screen.pause().stop().saveInstanceState(state).destroy();
        AssetCaptureConfigFragment.SORT_ACTIVITY = 0; // as a new process has it
        // setup(state) hands the saved bundle to the new screen's creation.
        AssetCountersRecoveryActivity reading = Robolectric.buildActivity(AssetCountersRecoveryActivity.class, open).setup(state).get();
        TestApp.waitFor(() -> true);
        // The result is delivered with the request code of the destroyed screen, so the rebuilt
        // one must recognise a request it never made itself.
        shadowOf(reading).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, new Intent());
        TestApp.waitFor(() -> true);
        shadowOf(reading).clickMenuItem(R.id.menu_move_next);
        assertTrue(reading.isFinishing());
        assertEquals("Recupero de contadores guardado", ShadowToast.getTextOfLatestToast());
    }

    /** Signs in, opens an order at Casa Central, downloads its machines that wait for readings and taps the first. */
    private Intent firstMachinesReading() throws Exception {
        // Leaves account, machines and list set for the calling test.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // the device's date: the reading's day
        // Declaring a camera lets the capture dialog offer the camera.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        account = TestApp.signIn("tecnico", "tecnico123");
        // Signing in starts the main screen; its pending intent is taken here.
        MainActivity main = TestApp.start(MainActivity.class, shadowOf(app()).getNextStartedActivity());
        TestApp.sync(account);

        // An order at Casa Central, whose machines wait for readings.
        ListView orders = main.findViewById(android.R.id.list);
        // Walks the orders until the first whose branch id is 100 and taps it.
        int position = 0;
        while (((Order) orders.getItemAtPosition(position)).getBranch().getId() != 100) position++;
        orders.performItemClick(null, position, position);
        OrderActivity order = TestApp.start(OrderActivity.class, shadowOf(main).getNextStartedActivity());
        order.findViewById(R.id.countersRecoveryTextView).performClick();
        machines = Robolectric.buildActivity(
                CountersRecAssetListActivity.class, shadowOf(order).getNextStartedActivity()).setup();
        list = machines.get().findViewById(R.id.assetList);
        // The list is empty until the download is asked for and a sync runs it.
        assertEquals(0, list.getAdapter().getItemCount());
        shadowOf(machines.get()).clickMenuItem(R.id.counters_recovery_download);
        TestApp.sync(account);
        assertEquals(Arrays.asList("MX22B004567 | Última Toma", "PX4A000888 | Última Toma"), machines(list));

        // Tapping the first row starts the reading screen; pausing the list mirrors it going
        // behind that screen, and the returned intent is what the tap started.
        TestApp.rows(list).get(0).performClick();
        machines.pause();
        return shadowOf(machines.get()).getNextStartedActivity();
    }

    /** Serial number and reading state of each machine listed ("Última Toma" without its date). */
    private static List<String> machines(RecyclerView list) {
        List<String> machines = new ArrayList<>();
        for (View row : TestApp.rows(list)) {
            // The state is either a plain label such as "Pendiente de subir los cambios" or
            // "Última Toma: " followed by a date; dropping the date keeps the result independent
            // of the day.
            String state = ((TextView) row.findViewById(R.id.takeDateText)).getText().toString();
            machines.add(((TextView) row.findViewById(R.id.serialNumberText)).getText() + " | "
                    + (state.startsWith("Última Toma:") ? "Última Toma" : state));
        }
        return machines;
    }
}
