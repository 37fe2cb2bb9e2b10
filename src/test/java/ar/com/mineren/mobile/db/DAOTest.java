package ar.com.mineren.mobile.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import ar.com.mineren.mobile.TestApp;
import ar.com.mineren.mobile.db.tables.AssetTable;
import ar.com.mineren.mobile.model.Article;
import ar.com.mineren.mobile.model.Asset;
import ar.com.mineren.mobile.model.Branch;
import ar.com.mineren.mobile.model.Order;
import ar.com.mineren.mobile.model.OrderHistory;
import ar.com.mineren.mobile.model.OrderTemp;
import ar.com.mineren.mobile.model.SpareRequest;
import ar.com.mineren.mobile.model.SupplyRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The DAOs on the rows that the sync of the technician's account stores, or that the screens save. */
@RunWith(RobolectricTestRunner.class)
public class DAOTest {

    /**
     * All DAOs in a test are built on this one adapter, so they read and write the same database.
     */
    private DBAdapter db;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        TestApp.bindServices();
        db = Robolectric.setupService(DBAdapter.class);
        // The lookups below expect the rows this sync stores.
        TestApp.sync(TestApp.signIn("tecnico", "tecnico123"));
    }

    @After
    public void tearDown() {
        StandInServer.stop();
    }

    @Test
    public void lookupsMapTheRowTheyFind() {
        Branch branch = new BranchDAO(db).getById(100);
        assertEquals("Casa Central", branch.getName());
        assertEquals("Banco Austral S.A.", branch.getClient().getName());
        assertEquals("Ciudad Autónoma de Buenos Aires", new CityDAO(db).getById(1).getName());
        assertEquals("Banco Austral S.A.", new ClientDAO(db).getById(10).getName());
        assertEquals("Printex", new BrandDAO(db).getById(1).getName());
        assertEquals("Gerencia", new SectorDAO(db).getById(1000).getDescription());
        assertEquals("Toner", db.getFailureCauseDAO().getById(300).getDescription());
        assertEquals("Correctivo", new OrderTypeDAO(db).getById(101).getDescription());
        assertEquals("Cartucho defectuoso", db.getRequestCauseDAO().getById(2).getDescription());
        assertEquals("Impresora láser monocromática", new ArticleGenericDAO(db).getById(50).getDescription());
        // Two generic articles and three articles are all the synced data holds.
        assertEquals(2, new ArticleGenericDAO(db).findAll().size());
        Article article = new ArticleDAO(db).getById(500);
        // One assertion covers the article description, its generic's id and its brand's name,
        // checking two joins at once.
        assertEquals("Printex P-400 50 Printex",
                article.getDescription() + " " + article.getGeneric().getId() + " " + article.getBrand().getName());
        assertEquals(3, new ArticleDAO(db).findAll().size());
        Asset asset = db.getAssetDAO().getBySerialNumber("PX4A000123");
        assertEquals("5001 Printex P-400 Gerencia",
                asset.getId() + " " + asset.getArticle().getDescription() + " " + asset.getSector().getDescription());

        // findAll returning 1 after this insert shows the sync stores no technician, so a row is
        // written directly through getDB.
        ContentValues technician = new ContentValues();
        technician.put("_id", 1001);
        technician.put("name", "Juan Pérez");
        db.getDB().insert("technician", null, technician);
        assertEquals("Juan Pérez", new TechnicianDAO(db).getById(1001).getName());
        assertEquals(1, new TechnicianDAO(db).findAll().size());
    }

    @Test
    public void requestsAreFoundByTheirId() {
        // Each listed request is fetched again by id and compared on comments, cause and branch.
        // If findAll returns nothing, the loop asserts nothing.
        for (SupplyRequest listed : db.getSupplyRequestDAO().findAll()) {
            SupplyRequest found = db.getSupplyRequestDAO().getById(listed.getId());
            assertEquals(listed.getComments() + " " + listed.getCause().getDescription() + " " + listed.getBranch().getName(),
                    found.getComments() + " " + found.getCause().getDescription() + " " + found.getBranch().getName());
        }
        // findByOrder is given a bare Order carrying only id 70003.
        Order order = new Order();
        order.setId(70003);
        // get(0) needs at least one spare request for 70003 and throws if the list is empty.
        SpareRequest spare = db.getSpareRequestDAO().getById(db.getSpareRequestDAO().findByOrder(order).get(0).getId());
        assertEquals("70003 Printex P-400", spare.getOrder().getId() + " " + spare.getSpare().getDescription());
    }

    @Test
    public void savedTemporaryOrderIsReadBack() {
        // As the counter recovery saves it, for a machine from its list.
        Asset asset = db.getAssetDAO().getBySerialNumber("MX22B004567");
        OrderTemp order = new OrderTemp();
        order.setAsset(asset);
        order.setClient(asset.getClient());
        order.setBranch(asset.getBranch());
        order.setSector(asset.getSector());
        order.setDateEntry(new Date());
        order.setTypeId(203);
        order.setStatusId(600);
        // save assigns the id that getById uses next.
        db.getOrderTempDAO().save(order);

        OrderTemp found = db.getOrderTempDAO().getById(order.getId());
        assertEquals("MX22B004567 Casa Central 600",
                found.getAsset().getSerialNumber() + " " + found.getBranch().getName() + " " + found.getStatusId());
    }

    @Test
    public void unsyncedHistoriesAreToldApartByTheirDate() throws Exception {
        Order order = db.getOrderDAO().getById(70001);
        // The first history is dated 60000 ms, one minute, earlier. Neither history has an id, so
        // their dates are what differs.
        OrderHistory first = unsynced(order, "Primera visita", new Date(System.currentTimeMillis() - 60000));
        OrderHistory second = unsynced(order, "Segunda visita", new Date());
        OrderHistoryDAO histories = db.getOrderHistoryDAO();
        histories.save(first);
        histories.save(second);
        // findLastByOrder returns the later-dated history, the second one.
        assertEquals("Segunda visita", histories.findLastByOrder(order).getNotes());

        second.setNotes("Segunda visita, rodillos limpios");
        // The second history still has no id, yet only its notes change, as the next assertion
        // shows.
        histories.update(second);
        // findByOrder lists newest first: the updated second history, then the first. subList(0,
        // 2) leaves out any older synced histories.
        assertEquals(Arrays.asList("Segunda visita, rodillos limpios", "Primera visita"), notes(histories.findByOrder(order)).subList(0, 2));
        // After a soft delete with true, findByOrder no longer returns the first history.
        histories.softDelete(first, true);
        assertFalse(notes(histories.findByOrder(order)).contains("Primera visita"));
    }

    @Test
    public void assetTableStatementCreatesEveryColumn() {
        // create(null) gives an empty in-memory database, so only SQL_CREATE defines the table.
        SQLiteDatabase fresh = SQLiteDatabase.create(null);
        fresh.execSQL(AssetTable.SQL_CREATE);
        // rawQuery throws if any column in getSelectCols is missing from the created table. The
        // cursor is closed right away because only that check matters.
        fresh.rawQuery("SELECT " + new AssetTable().getSelectCols() + " FROM asset", null).close();
        fresh.close();
    }

    /** A history written on the device, not yet sent: it has no id. */
    private OrderHistory unsynced(Order order, String notes, Date date) {
        OrderHistory history = new OrderHistory();
        history.setOrderId(order.getId());
        history.setStatus(db.getOrderStatusDAO().getById(300));
        history.setNotes(notes);
        history.setDate(date);
        return history;
    }

    private List<String> notes(List<OrderHistory> histories) {
        List<String> notes = new ArrayList<>();
        histories.forEach(h -> notes.add(h.getNotes()));
        return notes;
    }
}
