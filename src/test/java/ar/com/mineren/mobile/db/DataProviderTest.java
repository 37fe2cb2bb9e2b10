package ar.com.mineren.mobile.db;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.os.Environment;

import ar.com.mineren.mobile.TestApp;
import ar.com.mineren.mobile.model.Order;
import ar.com.mineren.mobile.model.OrderMedia;
import ar.com.mineren.mobile.model.SupplyRequest;
import ar.com.mineren.mobile.security.AuthCredentials;
import ar.com.mineren.mobile.services.OrderService;
import ar.com.mineren.mobile.sync.SyncAdapter;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;

import net.lingala.zip4j.ZipFile;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StandInServer;

import static ar.com.mineren.mobile.TestApp.app;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DataProviderTest {

    private AuthCredentials auth;
    private ContentProviderClient provider;
    private DBAdapter dba;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        auth = TestApp.credentials("tecnico");
        // The client is bound to TestApp.AUTHORITY and is closed in tearDown.
        provider = app().getContentResolver().acquireContentProviderClient(TestApp.AUTHORITY);
        dba = Robolectric.setupService(DBAdapter.class);
    }

    @After
    public void tearDown() {
        provider.close();
        StandInServer.stop();
    }

    /** Stores the order as the sync does: SyncAdapter.insertOrder writes it through the provider. */
    private void store(JSONObject order) throws Exception {
        // The exact parameter types must match the private method, otherwise NoSuchMethodException
        // is thrown. setAccessible is needed because the method is private.
        Method insertOrder = SyncAdapter.class.getDeclaredMethod("insertOrder",
                JSONObject.class, ContentProviderClient.class, AuthCredentials.class);
        insertOrder.setAccessible(true);
        // invoke wraps any exception thrown by insertOrder in an InvocationTargetException.
        insertOrder.invoke(new SyncAdapter(app(), true), order, provider, auth);
    }

    /** The technician's open orders with that id, as the order list reads them. */
    private ArrayList<Order> listed(int orderId) {
        ArrayList<Order> found = new ArrayList<>();
        // Only rows with the requested id are kept, so a duplicated order shows up as a size above
        // one.
        for (Order order : dba.getOrderDAO().findByCriteria(new int[]{600}, new int[0], OrderDAO.FilterByType.All, 6, 1001)) {
            if (order.getId() == orderId) found.add(order);
        }
        return found;
    }

    @Test
    public void downloadedOrderIsListedWithItsClientBranchAssetAndStatus() throws Exception {
        store(OrderService.getInstance(auth).find(70003));

        ArrayList<Order> orders = listed(70003);
        // A single match shows the order is listed once, with its joined rows found.
        assertEquals(1, orders.size());
        Order order = orders.get(0);
        assertEquals("Banco Austral S.A.", order.getClient().getName());
        assertEquals("Sucursal Palermo", order.getBranch().getName());
        assertEquals("Ciudad Autónoma de Buenos Aires", order.getBranch().getCity().getName());
        assertEquals("Cajas", order.getSector().getDescription());
        assertEquals("PX4A000777", order.getAsset().getSerialNumber());
        assertEquals("Printex P-400", order.getAsset().getArticle().getDescription());
        assertEquals(310, order.getStatus().getId());
        assertEquals("Diagnosticada", order.getStatus().getDescription());
        assertEquals("Correctivo", order.getType().getDescription());
    }

    @Test
    public void downloadingAnOrderAgainUpdatesItsRowsInPlace() throws Exception {
        JSONObject data = OrderService.getInstance(auth).find(70003);
        store(data);
        // put returns the same JSONObject, so the calls chain. The status and requester change
        // before the second store.
        data.put("estado", 400).put("solicitante", "Pablo Ríos");
        store(data);

        ArrayList<Order> orders = listed(70003);
        assertEquals(1, orders.size());
        Order order = orders.get(0);
        assertEquals(400, order.getStatus().getId());
        assertEquals("Pablo Ríos", order.getRequester());
        // A second media row with the same server path would mean the second store appended
        // instead of updating. A count of one rules that out.
        int served = 0;
        for (OrderMedia media : dba.getOrderMediaDAO().findByOrder(order)) {
            if ("/70003-0-diagnostico.jpg".equals(media.getServerPath())) served++;
        }
        assertEquals(1, served);
        // The log and history counts are those a single store leaves.
        assertEquals(2, dba.getOrderLogDAO().findByOrder(order).size());
        assertEquals(3, dba.getOrderHistoryDAO().findByOrder(order).size());
    }

    @Test
    public void resentSupplyRequestReplacesTheStoredOne() throws Exception {
        ContentValues request = new ContentValues();
        request.put("_id", 9001);
        request.put("cause_id", 1);
        request.put("comments", "Sin tóner");
        provider.insert(DataProvider.SupplyRequest.CONTENT_URI, request);
        request.put("cause_id", 2);
        request.put("comments", "Mancha las hojas");
        // The second insert reuses _id 9001. getById then returns the second values, so the insert
        // replaced the row rather than failing or adding one.
        provider.insert(DataProvider.SupplyRequest.CONTENT_URI, request);

        SupplyRequest stored = dba.getSupplyRequestDAO().getById(9001);
        assertEquals("Mancha las hojas Cartucho defectuoso", stored.getComments() + " " + stored.getCause().getDescription());
    }

    @Test
    public void exportHoldsOnlyTheDatabaseOfThatExport() throws Exception {
        // A device has its public Downloads folder.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
        DBHelper.getInstance(app()).exportDatabase();
        // The first export leaves a file behind. This second export must not pack it, so its zip
        // holds exactly one entry.
        File exported = DBHelper.getInstance(app()).exportDatabase();
        assertEquals(1, new ZipFile(exported).getFileHeaders().size());
    }
}
