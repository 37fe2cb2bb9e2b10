/*
 * Tests the supply request screen: a request made from a scanned cartridge code is saved, listed
 * on MainActivity's requests page and sent on the next sync; a short or unfitting serial is
 * refused; and an accept tapped before the activity has started is refused with a toast, then
 * succeeds once it has. The scan is driven through the shadows: the request screen starts
 * BarcodeScannerActivity for result, which starts a camera, and the test answers with a bitmap of
 * the code that barcode draws with ZXing.
 */
package ar.com.mineren.mobile.activities;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import ar.com.mineren.mobile.R;
import ar.com.mineren.mobile.TestApp;

import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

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
import org.robolectric.shadows.ShadowToast;

import stubs.server.StandInServer;

import static ar.com.mineren.mobile.TestApp.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SupplyRequestActivityTest {

    /** The code on the cartridge: identification number 4508321 with its check digits. */
    private static final String CODE = "8760362444";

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
    public void scannedRequestIsSavedListedAndSent() throws Exception {
        // A camera feature is declared before any screen is built, as the scan below starts a
        // camera.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        Account account = TestApp.signIn("tecnico", "tecnico123");
        TestApp.sync(account);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, shadowOf(app()).getNextStartedActivity()).setup();
        ((ListView) main.get().findViewById(R.id.left_drawer)).performItemClick(null, 2, 2);
        TestApp.waitFor(() -> true);
        ListView list = main.get().findViewById(android.R.id.list);
        assertEquals(Arrays.asList("Serial Number: 4501234|Motivo: Cartucho agotado"), requests(list));

        shadowOf(main.get()).clickMenuItem(R.id.menu_new_supply_request);
        // MainActivity is paused while the request screen is in front and resumed after, which is
        // when the list must show the new request.
        main.pause();
        SupplyRequestActivity request = TestApp.start(SupplyRequestActivity.class, shadowOf(main.get()).getNextStartedActivity());
        ShadowActivity.IntentForResult scan = shadowOf(request).getNextStartedActivityForResult();
        BarcodeScannerActivity scanner = TestApp.start(BarcodeScannerActivity.class, scan.intent);
        ShadowActivity.IntentForResult camera = shadowOf(scanner).getNextStartedActivityForResult();
        // The camera answers with the picture in the data extra; the scanner decodes it and
        // finishes with the code.
        shadowOf(scanner).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", barcode(CODE)));
        TestApp.waitFor(scanner::isFinishing);
        // The scanner's result code and intent are handed back to the request screen as the system
        // would.
        shadowOf(request).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals(CODE, ((TextView) request.findViewById(R.id.supplySerialNumberTextView)).getText().toString());

        ((Spinner) request.findViewById(R.id.requestCauseSpinner)).setSelection(1);
        ((TextView) request.findViewById(R.id.requestCommentsTextView)).setText("Sin tóner en Cajas");
        shadowOf(request).clickMenuItem(R.id.menu_request_accept);
        assertTrue(request.isFinishing());
        main.resume();
        assertEquals(Arrays.asList("Serial Number: 4501234|Motivo: Cartucho agotado",
                "Serial Number: " + CODE + "|Motivo: Cartucho defectuoso"), requests(list));

        TestApp.sync(account);
        // The last request the server holds is the one just sent.
        JsonObject sent = StandInServer.supplyRequests().get(StandInServer.supplyRequests().size() - 1);
        assertEquals(1001, sent.get("usuario").getAsInt());
        // The server gets the identification number, not the scanned code with its check digits.
        assertEquals("4508321", sent.get("nroIdentificacion").getAsString());
        assertEquals(2, sent.get("idMotivo").getAsInt());
        assertEquals("Sin tóner en Cajas", sent.get("observaciones").getAsString());
    }

    @Test
    public void shortOrUndecodableSerialIsRefused() throws Exception {
        SupplyRequestActivity request = TestApp.start(SupplyRequestActivity.class, new Intent(app(), SupplyRequestActivity.class));
        TextView serial = request.findViewById(R.id.supplySerialNumberTextView);
        for (String typed : new String[]{"12", "8760362445"}) { // too short; check digits that don't fit
            serial.setText(typed);
            // Reset each round so the assertion sees this attempt's toast, not the one before.
            ShadowToast.reset();
            shadowOf(request).clickMenuItem(R.id.menu_request_accept);
            assertEquals(typed, "Ingrese un número de serie válido (al menos 6 caracteres)", ShadowToast.getTextOfLatestToast());
            assertFalse(typed, request.isFinishing());
        }
    }

    @Test
    public void aRequestAcceptedBeforeTheDatabaseIsReadyIsNotLost() throws Exception {
        ActivityController<SupplyRequestActivity> screen = Robolectric.buildActivity(SupplyRequestActivity.class,
                new Intent(app(), SupplyRequestActivity.class)).create();
        SupplyRequestActivity request = screen.get();
        ((TextView) request.findViewById(R.id.supplySerialNumberTextView)).setText(CODE);
        shadowOf(request).clickMenuItem(R.id.menu_request_accept);
        assertEquals("No se pudo guardar el reclamo.", ShadowToast.getTextOfLatestToast());
        assertFalse(request.isFinishing());

        // After start and resume the same tap saves, and the request is read back through the
        // screen's DAO.
        screen.start().resume();
        TestApp.waitFor(() -> true);
        shadowOf(request).clickMenuItem(R.id.menu_request_accept);
        assertTrue(request.isFinishing());
        assertEquals(CODE, request.dbAdapter.getSupplyRequestDAO().findAll().get(0).getSerialNumber());
    }

    /** The picture the camera takes of the code. */
    private static Bitmap barcode(String code) throws Exception {
        // CODE_128 at 300×80; each set module becomes an opaque black pixel and the rest opaque
        // white.
        BitMatrix matrix = new MultiFormatWriter().encode(code, BarcodeFormat.CODE_128, 300, 80);
        int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                // Pixels are stored row by row: index y * width + x.
                pixels[y * matrix.getWidth() + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        return Bitmap.createBitmap(pixels, matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
    }

    /** The first two lines of each request listed: serial number and cause. */
    private static List<String> requests(ListView list) {
        List<String> requests = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A fresh row view is built for each position; each listed row must have at least two
            // lines of text.
            String[] lines = ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.supplyRequestTextView))
                    .getText().toString().split("\n");
            requests.add(lines[0] + "|" + lines[1]);
        }
        return requests;
    }
}
