/*
 * Records a supply request for a scanned serial number. Creating the screen opens the barcode
 * scanner at once, and its result fills the serial field. Once the database service binds, the
 * DAOs are set up and the cause spinner is filled. Accepting checks the serial, then stores a
 * SupplyRequest and queues a matching "SUR" SyncUpload. Cancelling just closes the screen.
 */
package ar.com.mineren.mobile.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import ar.com.mineren.mobile.R;
import ar.com.mineren.mobile.db.RequestCauseDAO;
import ar.com.mineren.mobile.db.SupplyRequestDAO;
import ar.com.mineren.mobile.db.SyncUploadDAO;
import ar.com.mineren.mobile.model.BarcodeDecoder;
import ar.com.mineren.mobile.model.RequestCause;
import ar.com.mineren.mobile.model.SupplyRequest;
import ar.com.mineren.mobile.model.SyncUpload;
import ar.com.mineren.mobile.net.APIContract;

import java.util.ArrayList;
import java.util.Date;

public class SupplyRequestActivity extends BaseInternalActivity {

    /**
     * Request code that onActivityResult matches to recognise the scanner's answer.
     */
    private static final int SCANNER_ACTIVITY = 50;
    public static final String LOG_TAG = "SupplyRequestActivity";
    public static final String EXTRA_SERIAL_NUMBER = "serial_number";
    public static final String EXTRA_REQUEST_CAUSE = "request_cause";
    public static final String EXTRA_REQUEST_COMMENTS = "request_comments";

    private SupplyRequestDAO supplyRequestDAO = null;
    private SyncUploadDAO syncUploadDAO = null;
    private RequestCauseDAO requestCauseDAO;

    private TextView supplySerialNumberTextView;
    private Spinner requestCauseSpinner;
    private TextView requestCommentsTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_supply_request);

        supplySerialNumberTextView = findViewById(R.id.supplySerialNumberTextView);
        requestCauseSpinner = findViewById(R.id.requestCauseSpinner);
        requestCommentsTextView = findViewById(R.id.requestCommentsTextView);

        // Starts on every onCreate, including recreation, so the user lands in the scanner before
        // seeing the form.
        Intent intent = new Intent(this, BarcodeScannerActivity.class);
        intent.putExtra("BARCODE_TYPE", 5);
        startActivityForResult(intent, SCANNER_ACTIVITY);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.supply_request, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_request_accept:

                // An invalid serial keeps the screen open and moves focus to the serial field so
                // it can be corrected.
                if (!isFormValid()) {
                    Toast.makeText(this, R.string.must_enter_valid_serial, Toast.LENGTH_SHORT).show();
                    supplySerialNumberTextView.setFocusable(true);
                    supplySerialNumberTextView.requestFocus();
                    return true;
                }

                Log.v(LOG_TAG, "Request accepted");

                // A failed save, also one before the DB service is bound, is shown and the screen
                // stays open so the user can accept again.
                try {
                    SupplyRequest supplyRequest = new SupplyRequest();
                    // The decoded identification number and the raw scanned text are both stored
                    // on the request.
                    supplyRequest.setNroIdentificacion(
                            new BarcodeDecoder()
                                    .decodificar(supplySerialNumberTextView.getText().toString()));
                    supplyRequest.setSerialNumber(supplySerialNumberTextView.getText().toString());
                    // Takes whatever cause is selected; the spinner has items only after
                    // loadRequestSpinnerData has run.
                    supplyRequest.setCause((RequestCause) requestCauseSpinner.getSelectedItem());
                    supplyRequest.setComments(requestCommentsTextView.getText().toString());
                    supplyRequest.setRequestDate(new Date());
                    supplyRequest.setQuantity(1);
                    supplyRequest.setClient(null);
                    supplyRequest.setBranch(null);
                    supplyRequest.setArticleGeneric(null);

                    // The request is saved first, so that prepareTask reads the id the request
                    // holds after the save.
                    supplyRequestDAO.save(supplyRequest, new Date());
                    syncUploadDAO.save(prepareTask(supplyRequest));

                } catch (Exception e) {
                    Log.e(LOG_TAG, "Error creating new Request", e);
                    Toast.makeText(this, "No se pudo guardar el reclamo.", Toast.LENGTH_SHORT).show();
                    return true;
                }

                finish();
                return true;

            case R.id.menu_request_cancel:
                Log.v(LOG_TAG, "Request cancelled");
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Builds a "PO" upload of entity "SUR" keyed by the request id, with the request serialized as
     * JSON.
     */
    private SyncUpload prepareTask(SupplyRequest req) throws Exception {
        SyncUpload task = new SyncUpload();
        task.setActionType("PO");
        task.setEntity("SUR");
        task.setEntityId(req.getId());
        task.setJson(APIContract.SupplyRequest.toJSON(req).toString());

        return task;
    }

    /**
     * A serial is valid when it has at least 6 characters and decodes to a non-empty
     * identification number. For example, "12345" is rejected by the length check before any
     * decoding.
     */
    private Boolean isFormValid() {
        if (supplySerialNumberTextView.getText().length() < 6) return false;
        String nroIdentificacion =
                new BarcodeDecoder()
                        .decodificar(supplySerialNumberTextView.getText().toString());
        if ((supplySerialNumberTextView.getText().length() < 6) || nroIdentificacion.equals(""))
            return false;
        return true;
    }

    /**
     * Needs requestCauseDAO, so it is only called from onDBServiceBounded. ArrayAdapter shows each
     * RequestCause through its toString.
     */
    private void loadRequestSpinnerData() {
        ArrayList<RequestCause> requestCauses = requestCauseDAO.findAll();
        ArrayAdapter<RequestCause> adapter = new ArrayAdapter<RequestCause>(
                this,
                android.R.layout.simple_spinner_item,
                requestCauses);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        requestCauseSpinner.setAdapter(adapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SCANNER_ACTIVITY && resultCode == RESULT_OK) {
            // A result without data leaves the field empty, which then fails the 6-character check
            // on accept. A cancelled scan is ignored.
            String barcodeData = (data.getData() != null) ? data.getData().toString() : "";
            supplySerialNumberTextView.setText(barcodeData);
        }
    }

    @Override
    protected void onDBServiceBounded() {
        // Gives the accept action its DAOs and fills the cause spinner once the database is
        // reachable.
        supplyRequestDAO = dbAdapter.getSupplyRequestDAO();
        requestCauseDAO = dbAdapter.getRequestCauseDAO();
        syncUploadDAO = dbAdapter.getSyncUploadDAO();
        loadRequestSpinnerData();
    }
}
