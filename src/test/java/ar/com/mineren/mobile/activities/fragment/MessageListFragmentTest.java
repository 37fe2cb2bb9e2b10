package ar.com.mineren.mobile.activities.fragment;

import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import ar.com.mineren.mobile.R;
import ar.com.mineren.mobile.TestApp;
import ar.com.mineren.mobile.activities.MainActivity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StandInServer;

import static ar.com.mineren.mobile.TestApp.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessageListFragmentTest {

    @Before
    public void setUp() throws Exception {
        // The back office has put order 70001 (tecnico's) in a status the device does not know.
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        // The first entry of "incidentes" is taken to be order 70001, and its "estado" becomes
        // 700.
        seed.getAsJsonArray("incidentes").get(0).getAsJsonObject().addProperty("estado", 700);
        Path file = Files.createTempFile("seed", ".json");
        Files.write(file, seed.toString().getBytes(StandardCharsets.UTF_8));
        // The property is set before StandInServer.start() runs. tearDown clears it so the changed
        // seed does not carry over to other tests in the same JVM.
        System.setProperty("mineren.ws.seed", file.toString());
        StandInServer.start();
        TestApp.bindServices();
    }

    @After
    public void tearDown() {
        StandInServer.stop();
        System.clearProperty("mineren.ws.seed");
    }

    @Test
    public void integrityProblemIsListedAndTheNotificationOpensTheMessages() throws Exception {
        TestApp.sync(TestApp.signIn("tecnico", "tecnico123"));

        // Id 2 is the notification id under which the sync posts the new-messages notice.
        Notification notification = shadowOf(app().getSystemService(NotificationManager.class)).getNotification(2);
        assertEquals("Tiene mensajes nuevos", shadowOf(notification).getContentText());
        // getSavedIntent unwraps the PendingIntent, so the test starts the same activity a tap on
        // the notification would open.
        MainActivity main = TestApp.start(MainActivity.class, shadowOf(notification.contentIntent).getSavedIntent());
        assertEquals("Mensajes", main.getTitle());

        ListView rows = ((MessageListFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame)).getListView();
        // A ListView creates no child rows until it is measured and laid out. A height of 4000 px
        // leaves room for every row.
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 4000);
        View row = null;
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            texts.add(text(rows.getChildAt(i), R.id.contentText));
            // All texts are collected while looking for the row, so a failure message can show
            // them.
            if (texts.get(i).equals("No existe el estado 700 de la orden 70001")) row = rows.getChildAt(i);
        }
        assertNotNull(texts.toString(), row);
        // The sync-error message must be absent, because the order whose status is unknown still
        // downloads.
        assertFalse("the flagged order downloads again", texts.contains("Se produjo un error al intentar sincronizar los datos del incidente del Servidor."));
        assertEquals("400", text(row, R.id.codeText));
        // Only the day and the trailing space are compared, since the time depends on when the
        // sync ran.
        assertTrue(text(row, R.id.dateText).startsWith(DateFormat.format("dd/MM/yyyy ", new Date()).toString()));
        assertEquals(View.GONE, row.findViewById(R.id.orderIdText).getVisibility());
        // The priority view's background is a ColorDrawable, and its colour is red for this
        // message.
        assertEquals(Color.RED, ((ColorDrawable) row.findViewById(R.id.priority).getBackground()).getColor());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
