/*
 * Checks, against the server that StandInServer starts, that a service built on the API base turns
 * a successful answer into parsed JSON and a refused one into an APIException. Each test starts
 * the server first and stops it afterwards, and the same service is called once with valid
 * credentials and once with a token the server does not recognise.
 */
package ar.com.mineren.mobile.net;

import ar.com.mineren.mobile.TestApp;
import ar.com.mineren.mobile.security.AuthCredentials;
import ar.com.mineren.mobile.services.SupplyRequestService;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class APIServiceBaseTest {

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
    }

    @After
    public void tearDown() {
        StandInServer.stop();
    }

    @Test
    public void okAnswerIsParsedAndErrorAnswerBecomesAPIExceptionWithItsCode() throws Exception {
        // This cutoff is passed to findList, so only requests changed after this point should come
        // back.
        Date weekAgo = new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(7));

        JSONArray requests = SupplyRequestService.getInstance(TestApp.credentials("tecnico")).findList(weekAgo);
        assertEquals("only the request changed within the week", 1, requests.length());
        assertEquals("4501234", requests.getJSONObject(0).getString("nroIdentificacion"));
        assertEquals(1, requests.getJSONObject(0).getInt("cantidad"));

        AuthCredentials expired = TestApp.credentials("tecnico");
        // Only the token changes, so the user is the same and the refusal must come from the
        // token.
        expired.setToken("vencido");
        try {
            SupplyRequestService.getInstance(expired).findList(weekAgo);
            fail("the stand-in refuses an unknown token");
        } catch (APIException e) {
            // The HTTP status and the server's error text both have to be carried on the exception
            // for callers to read.
            assertEquals(401, e.getCode());
            assertEquals("Token de sesión inválido", e.getDescription());
        }
    }
}
