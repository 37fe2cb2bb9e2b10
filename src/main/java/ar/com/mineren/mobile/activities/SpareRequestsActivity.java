package ar.com.mineren.mobile.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import ar.com.mineren.mobile.R;
import ar.com.mineren.mobile.db.SpareRequestDAO;
import ar.com.mineren.mobile.db.SyncUploadDAO;
import ar.com.mineren.mobile.model.Article;
import ar.com.mineren.mobile.model.ArticleGeneric;
import ar.com.mineren.mobile.model.Order;
import ar.com.mineren.mobile.model.SpareRequest;
import ar.com.mineren.mobile.model.SyncUpload;
import ar.com.mineren.mobile.net.APIContract;
import ar.com.mineren.mobile.view.SpareRequestListAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

/**
 * Pedidos de repuestos de una Orden: se elige uno de los repuestos permitidos para el equipo, se
 * ingresa su código y se agrega a la lista. Al guardar, los pedidos nuevos se guardan y quedan
 * para subir ("SR"), y los pedidos sin sincronizar que se quitaron de la lista se eliminan.
 */
public class SpareRequestsActivity extends BaseInternalActivity {

    public static final String EXTRA_ORDER_KEY = "ORDER";
    private static final String LOG_TAG = "SpareRequestsActivity";

    private Spinner spareSpinner;
    private TextView spareSerialNumberTextView;
    private ListView spareRequestListView;

    private Order order;
    private ArrayList<ArticleGeneric> allowedSpares;
    private ArrayList<SpareRequest> savedRequests;
    private SpareRequestListAdapter spareRequestListAdapter = null;

    private SpareRequestDAO spareRequestDAO;
    private SyncUploadDAO syncUploadDAO;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spare_requests);

        order = getIntent().getParcelableExtra(EXTRA_ORDER_KEY);

        spareSpinner = findViewById(R.id.spareList);
        spareSerialNumberTextView = findViewById(R.id.spareSerialNumberTextView);
        spareRequestListView = findViewById(R.id.list);

        findViewById(R.id.addButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addSpareRequest();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.spare_requests, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_save:
                saveSpareRequests();
                Toast.makeText(this, R.string.spare_requests_saved, Toast.LENGTH_SHORT).show();
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The lists are loaded with the first binding only, so a later binding keeps what the user
     * added.
     */
    @Override
    protected void onDBServiceBounded() {
        spareRequestDAO = dbAdapter.getSpareRequestDAO();
        syncUploadDAO = dbAdapter.getSyncUploadDAO();

        if (spareRequestListAdapter == null) {
            allowedSpares = dbAdapter.getSpareDAO().findAllowedForAsset(order.getAsset());
            List<String> spareNames = new ArrayList<String>();
            for (ArticleGeneric spare : allowedSpares) {
                spareNames.add(spare.getDescription());
            }
            ArrayAdapter<String> spareAdapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, spareNames);
            spareAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spareSpinner.setAdapter(spareAdapter);

            savedRequests = spareRequestDAO.findByOrder(order);
            // The adapter gets a copy, so savedRequests still holds what is stored.
            spareRequestListAdapter = new SpareRequestListAdapter(this, new ArrayList<SpareRequest>(savedRequests));
            spareRequestListView.setAdapter(spareRequestListAdapter);
        }
    }

    private void addSpareRequest() {
        String serialNumber = spareSerialNumberTextView.getText().toString().trim();
        if (serialNumber.isEmpty()) {
            Toast.makeText(this, R.string.field_not_empty, Toast.LENGTH_SHORT).show();
            return;
        }

        SpareRequest request = new SpareRequest();
        request.setOrder(order);
        request.setSerialNumber(serialNumber);
        request.setQuantity(1);
        request.setRequestDate(new Date());

        int position = spareSpinner.getSelectedItemPosition();
        if (position != Spinner.INVALID_POSITION) {
            // SpareRequestDAO stores getSpare().getId() as article_generic_id.
            ArticleGeneric generic = allowedSpares.get(position);
            Article spare = new Article();
            spare.setId(generic.getId());
            spare.setDescription(generic.getDescription());
            spare.setGeneric(generic);
            request.setSpare(spare);
        }

        spareRequestListAdapter.add(request);
        spareSerialNumberTextView.setText("");
    }

    private void saveSpareRequests() {
        List<SpareRequest> requests = spareRequestListAdapter.getRequests();

        // Stored requests the user removed from the list (only unsynced ones can be removed).
        for (SpareRequest request : savedRequests) {
            if (!requests.contains(request)) {
                spareRequestDAO.delete(request);
                syncUploadDAO.deleteEntityRecords("SR", order.getId(), request.getId());
            }
        }

        for (SpareRequest request : requests) {
            if (request.getId() == 0) {
                spareRequestDAO.save(request);
                try {
                    SyncUpload task = new SyncUpload();
                    task.setEntity("SR");
                    task.setActionType("PO");
                    task.setEntityId(order.getId());
                    task.setEntityId2(request.getId());
                    task.setJson(APIContract.SpareRequest.toJSON(request).toString());
                    syncUploadDAO.save(task);
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "Error to Parse JSON", e);
                }
            }
        }
    }
}
