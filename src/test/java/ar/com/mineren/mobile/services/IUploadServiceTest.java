/*
 * Checks each upload service on its own: a SyncUpload row is built, saved to the local queue, read
 * back and passed to the service's upload method, and then the test inspects what StandInServer
 * holds. The helper upload covers the queue round trip, and history finds one posted history of an
 * order. The tests cover order histories (post, patch and delete), order cost, media and spare
 * requests under an order, an asset change request, a supply request, and a new order created
 * together with its counter readings. Every test starts the server before it runs and stops it
 * afterwards.
 */
package ar.com.mineren.mobile.services;

import ar.com.mineren.mobile.TestApp;
import ar.com.mineren.mobile.db.DBAdapter;
import ar.com.mineren.mobile.db.SyncUploadDAO;
import ar.com.mineren.mobile.model.ArticleGeneric;
import ar.com.mineren.mobile.model.Asset;
import ar.com.mineren.mobile.model.AssetChangeRequest;
import ar.com.mineren.mobile.model.AssetCounter;
import ar.com.mineren.mobile.model.Branch;
import ar.com.mineren.mobile.model.Client;
import ar.com.mineren.mobile.model.OrderCost;
import ar.com.mineren.mobile.model.OrderHistory;
import ar.com.mineren.mobile.model.OrderMedia;
import ar.com.mineren.mobile.model.OrderStatus;
import ar.com.mineren.mobile.model.OrderTemp;
import ar.com.mineren.mobile.model.RequestCause;
import ar.com.mineren.mobile.model.Sector;
import ar.com.mineren.mobile.model.SpareRequest;
import ar.com.mineren.mobile.model.SupplyRequest;
import ar.com.mineren.mobile.model.SyncUpload;
import ar.com.mineren.mobile.net.APIContract;
import ar.com.mineren.mobile.security.AuthCredentials;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StandInServer;

import static org.junit.Assert.assertEquals;

/** Each upload service sends one row of the upload queue; the stand-in shows what arrived. */
@RunWith(RobolectricTestRunner.class)
public class IUploadServiceTest {

    /**
     * Credentials of the technician user, passed to every service getInstance call.
     */
    private AuthCredentials auth;
    /**
     * Upload queue DAO taken from the DBAdapter service, used only by the upload helper.
     */
    private SyncUploadDAO queue;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        auth = TestApp.credentials("tecnico");
        // Robolectric creates and starts the DBAdapter service, so its DAOs are ready to use here.
        queue = Robolectric.setupService(DBAdapter.class).getSyncUploadDAO();
    }

    @After
    public void tearDown() {
        StandInServer.stop();
    }

    /** Queues the row as the screens do, reads it back and sends it as SyncAdapter.uploadChanges does. */
    private JSONObject upload(IUploadService service, String entity, String action, int entityId, Integer entityId2,
                              JSONObject json) throws Exception {
        SyncUpload row = new SyncUpload();
        row.setEntity(entity);
        row.setActionType(action);
        row.setEntityId(entityId);
        row.setEntityId2(entityId2);
        // A null body stays null, which is how the delete action is queued.
        row.setJson(json == null ? null : json.toString());
        queue.save(row);
        ArrayList<SyncUpload> queued = queue.findByEntity(entity);
        // The newest row for this entity is taken to be the last one findByEntity returns, so an
        // earlier row of the same entity does not get sent in its place.
        SyncUpload saved = queued.get(queued.size() - 1);
        // The row is removed from the queue before it is sent, so the queue does not keep it after
        // the test.
        queue.delete(saved);
        return service.upload(saved);
    }

    private static JsonObject history(int orderId, int historyId) {
        // Scans the server's histories of the order one by one; if no history has the id, the
        // method returns null, which the delete test relies on.
        for (int i = 0; i < StandInServer.histories(orderId).size(); i++) {
            JsonObject history = StandInServer.histories(orderId).get(i).getAsJsonObject();
            if (history.get("id").getAsInt() == historyId) return history;
        }
        return null;
    }

    @Test
    public void orderHistoryIsPostedPatchedAndDeleted() throws Exception {
        OrderStatus started = new OrderStatus();
        started.setId(300);
        OrderHistory history = new OrderHistory();
        history.setStatus(started);
        history.setDate(new Date());
        history.setLastUpdateDate(new Date());
        history.setNotes("En sitio");
        history.setAssetOperative(false);

        // The action is PO, the entity id is the order 70001 and the second id is history id 2, so
        // the later PA and DE actions must use the same pair to reach the same history.
        upload(OrderHistoryService.getInstance(auth), "OH", "PO", 70001, 2, APIContract.OrderHistory.toJSON(history));
        assertEquals(300, history(70001, 2).get("idEstadoInstancia").getAsInt());
        assertEquals("En sitio", history(70001, 2).get("observaciones").getAsString());
        // Posting a history with status 300 also moves the order itself to status 300.
        assertEquals(300, StandInServer.order(70001).get("estado").getAsInt());

        history.setNotes("Se limpió el rodillo");
        // The update body comes from toJSONForUpdate rather than toJSON.
        upload(OrderHistoryService.getInstance(auth), "OH", "PA", 70001, 2, APIContract.OrderHistory.toJSONForUpdate(history));
        assertEquals("Se limpió el rodillo", history(70001, 2).get("observaciones").getAsString());

        // Delete sends no body, so only the two ids name the history.
        upload(OrderHistoryService.getInstance(auth), "OH", "DE", 70001, 2, null);
        assertEquals(null, history(70001, 2));
        // After the history is deleted, the order's status is expected to be 200 again.
        assertEquals(200, StandInServer.order(70001).get("estado").getAsInt());
    }

    @Test
    public void costMediaAndSpareRequestGoUnderTheirOrder() throws Exception {
        OrderCost cost = new OrderCost();
        cost.setServiceCost(4500);
        cost.setDistanceUnitCost(52.5);
        cost.setDistanceAmount(12);
        cost.setLastUpdateDate(new Date());
        // No second id is sent, because a cost belongs to the order as a whole.
        upload(OrderCostService.getInstance(auth), "OC", "PO", 70003, null, APIContract.OrderCost.toJSON(cost));
        JsonObject storedCost = StandInServer.order(70003).getAsJsonObject("costo");
        assertEquals(4500, storedCost.get("costoServicio").getAsDouble(), 0);
        assertEquals(12, storedCost.get("cantidadKm").getAsDouble(), 0);

        OrderMedia media = new OrderMedia();
        media.setType("I");
        media.setNormalizedName("70003-0-foto.jpg");
        upload(OrderMediaService.getInstance(auth), "OM", "PO", 70003, 7, APIContract.OrderMedia.toJSON(media));
        JsonArray medias = StandInServer.order(70003).getAsJsonArray("contenidos");
        assertEquals("/70003-0-foto.jpg", medias.get(1).getAsJsonObject().get("ruta").getAsString());
        assertEquals("imagen", medias.get(1).getAsJsonObject().get("tipo").getAsString());

        SpareRequest spare = new SpareRequest();
        spare.setSerialNumber("7790001000456");
        spare.setLastUpdateDate(new Date());
        upload(SpareRequestService.getInstance(auth), "SR", "PO", 70003, 3, APIContract.SpareRequest.toJSON(spare));
        JsonArray spares = StandInServer.order(70003).getAsJsonArray("repuestos");
        // The serial number set as text is expected back as the numeric field codigoBarras, at
        // index 1 after the spare request the order already has.
        assertEquals(7790001000456L, spares.get(1).getAsJsonObject().get("codigoBarras").getAsLong());
    }

    @Test
    public void assetChangeAndSupplyRequestAreSent() throws Exception {
        Client client = new Client();
        client.setId(10);
        Branch branch = new Branch();
        branch.setId(100);
        Sector sector = new Sector();
        sector.setId(1000);
        sector.setBranch(branch);
        Asset asset = new Asset();
        asset.setId(5001);
        asset.setClient(client);
        AssetChangeRequest change = new AssetChangeRequest();
        change.setAssetId(5001);
        change.setAsset(asset);
        change.setOldSector(sector);
        change.setNewSectorDescription("Depósito");
        change.setConnectionTypeId(3);
        // The change is sent as a patch keyed by asset id 5001, and toJSON also receives the
        // credentials.
        upload(AssetChangeRequestService.getInstance(auth), "ACR", "PA", 5001, null,
                APIContract.AssetChangeRequest.toJSON(change, auth));
        // The server keeps the new sector description under the asset's sector object.
        assertEquals("Depósito", StandInServer.asset(5001).getAsJsonObject("sector").get("descripcion").getAsString());
        assertEquals(3, StandInServer.asset(5001).get("tipoConexionId").getAsInt());

        RequestCause cause = new RequestCause();
        cause.setId(2);
        ArticleGeneric toner = new ArticleGeneric();
        toner.setId(52);
        SupplyRequest request = new SupplyRequest();
        request.setNroIdentificacion("4509999");
        request.setCause(cause);
        request.setComments("Mancha las hojas");
        request.setClient(client);
        request.setBranch(branch);
        request.setArticleGeneric(toner);
        request.setQuantity(3);
        request.setLastUpdateDate(new Date());
        upload(SupplyRequestService.getInstance(auth), "SUR", "PO", 1, null, APIContract.SupplyRequest.toJSON(request));
        // Index 3 is expected to be the request just posted.
        JsonObject sent = StandInServer.supplyRequests().get(3);
        assertEquals("4509999", sent.get("nroIdentificacion").getAsString());
        // The request itself never sets a user, yet the test expects 1001 for the technician's
        // credentials.
        assertEquals(1001, sent.get("usuario").getAsInt());
        assertEquals(2, sent.get("idMotivo").getAsInt());
        assertEquals(3, sent.get("cantidad").getAsInt());
        // The branch id 100 and the generic article id 52 arrive as idSucursal and idArtGen.
        assertEquals(100, sent.get("idSucursal").getAsInt());
        assertEquals(52, sent.get("idArtGen").getAsInt());
    }

    @Test
    public void newOrderIsCreatedWithItsCounters() throws Exception {
        Asset asset = new Asset();
        asset.setId(5002);
        OrderTemp order = new OrderTemp();
        order.setAsset(asset);
        order.setDateEntry(new Date());
        order.setLastUpdateDate(new Date());
        order.setTypeId(203);
        order.setStatusId(600);
        AssetCounter counter = new AssetCounter();
        counter.setAssetId(5002);
        counter.setCounterClassId(2);
        counter.setScaleId(1);
        counter.setTakeTypeId(4);
        counter.setValue(90000);
        counter.setDate(new Date());
        counter.setLastUpdateDate(new Date());

        // The service's answer carries the new order under data, including its id and
        // digitoVerificador, and the id is the only way to find the order on the server.
        JSONObject created = upload(OrderService.getInstance(auth), "OR", "PO", 1, null,
                APIContract.OrderTemp.toJSON(order, new ArrayList<>(Collections.singletonList(counter)), "tecnico"))
                .getJSONObject("data");

        JsonObject stored = StandInServer.order(created.getInt("id"));
        assertEquals(created.getInt("digitoVerificador"), stored.get("digitoVerificador").getAsInt());
        assertEquals(203, stored.get("idtipoIncidente").getAsInt());
        assertEquals(600, stored.get("estado").getAsInt());
        assertEquals(5002, stored.getAsJsonObject("maquina").get("id").getAsInt());
        // Counter readings sent with the order end up stored on asset 5002, not on the order.
        JsonArray counters = StandInServer.asset(5002).getAsJsonArray("contadores");
        assertEquals(90000, counters.get(0).getAsJsonObject().get("contador").getAsInt());
    }
}
