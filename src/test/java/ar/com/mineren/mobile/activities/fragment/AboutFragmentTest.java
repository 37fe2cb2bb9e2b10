package ar.com.mineren.mobile.activities.fragment;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import ar.com.mineren.mobile.R;
import ar.com.mineren.mobile.TestApp;
import ar.com.mineren.mobile.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StandInServer;

import static ar.com.mineren.mobile.TestApp.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutFragmentTest {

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
    public void drawerOpensAboutWithTheVersionAndTexts() throws Exception {
        TestApp.signIn("tecnico", "tecnico123");
        MainActivity main = TestApp.start(MainActivity.class, new Intent(app(), MainActivity.class));

        // Drawer position 4 is the About entry, as the fragment check below shows. Clicking it
        // through the shadow lets the drawer's listener swap the fragment shown in content_frame.
        shadowOf((ListView) main.findViewById(R.id.left_drawer)).performItemClick(4);

        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof AboutFragment);
        assertEquals("Acerca de", main.getTitle());
        assertEquals("1.0", text(main, R.id.appVersionText));
        // The pattern fixes the date part to a choice of two days. The time must be three
        // two-digit fields separated by colons.
        assertTrue(text(main, R.id.appBuildDateText).matches("2024-11-2[01] \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("Política de privacidad", text(main, R.id.privacyPolicyText));
        assertEquals("Términos del servicio", text(main, R.id.termsServiceText));
    }

    /**
     * Throws a ClassCastException if the view is not a TextView, and a NullPointerException if the
     * id is not in the current layout.
     */
    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
