/*
 * Shows one work order received in the launching Intent and lets the user act on it: change its
 * status, attach photos or audio, open the media gallery and spare requests, and build and share a
 * PDF. Display happens in two phases: onCreate fills the client, asset and order text from the
 * Intent's order, while history, due status and known media paths wait for onDBServiceBounded to
 * supply the DAOs. A photo or audio record created before the DAOs exist is held in the orderMedia
 * field and saved once they arrive. Child activities report back through onActivityResult, matched
 * by request code, which either replaces the order and redraws it or creates OrderMedia records.
 * The camera file Uri and the loaded media paths are kept across recreation through the saved
 * instance state.
 */
package ar.com.mineren.mobile.activities;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import ar.com.mineren.mobile.R;
import ar.com.mineren.mobile.db.OrderDAO;
import ar.com.mineren.mobile.db.OrderHistoryDAO;
import ar.com.mineren.mobile.db.OrderLogDAO;
import ar.com.mineren.mobile.db.OrderMediaDAO;
import ar.com.mineren.mobile.db.ServiceCostDAO;
import ar.com.mineren.mobile.db.SpareRequestDAO;
import ar.com.mineren.mobile.model.Asset;
import ar.com.mineren.mobile.model.Order;
import ar.com.mineren.mobile.model.OrderHistory;
import ar.com.mineren.mobile.model.OrderLog;
import ar.com.mineren.mobile.model.OrderMedia;
import ar.com.mineren.mobile.model.Sector;
import ar.com.mineren.mobile.model.SpareRequest;
import ar.com.mineren.mobile.security.AuthCredentials;
import ar.com.mineren.mobile.services.BugReporter;
import ar.com.mineren.mobile.services.PdfService;
import ar.com.mineren.mobile.sync.SyncUtils;
import ar.com.mineren.mobile.view.OrderDataExpandableListAdapter;
import ar.com.mineren.mobile.view.UIHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.io.FilenameUtils;

/**
 * The DAO fields double as a "DB service bound" flag: each is null until onDBServiceBounded runs,
 * and methods that need the database check for null first.
 */
public class OrderActivity extends BaseInternalActivity {
    /**
     * Intent extra keys read in onCreate; the order extra must be present because onCreate
     * dereferences the order right away.
     */
    public static final String EXTRA_ORDER_KEY = "ORDER";
    public static final String EXTRA_READONLY_KEY = "READ_ONLY";
    /**
     * Request codes for startActivityForResult; onActivityResult switches on them, so the codes it
     * handles must differ from each other.
     */
    public static final int SIGNATURE_ACTIVITY = 1;
    public static final int SHOWAPPROVAL_ACTIVITY = 2;
    public static final int CHANGESTATUS_ACTIVITY = 6;
    public static final int HISTORY_ACTIVITY = 7;

    public static final int TAKEPICTURE_ACTIVITY = 4;
    public static final int RECORDAUDIO_ACTIVITY = 5;
    public static final int GALLERY_ACTIVITY = 8;
    /**
     * Bundle keys used to carry the camera Uri and the media path list across activity recreation.
     */
    private static final String STATE_LAST_FILE_URI = "LAST_FILE_URI";
    private static final String STATE_ORDER_MEDIA_PATHS = "ORDER_MEDIA_PATHS";
    private static final String LOG_TAG = "OrderActivity";

    private TextView clientDetailsTextView;
    private TextView assetDetailsTextView;
    private TextView orderDetailsTextView;
    private TextView dueStatusTextView;
    private ExpandableListView orderHistoryListView;
    private TextView countersRecoveryTextView;

    /**
     * Replaced whenever the status change or history screens return RESULT_OK, so listeners read
     * this field at click time rather than capturing a copy.
     */
    private Order order = null;
    /**
     * When true, the change status menu item is hidden in onPrepareOptionsMenu.
     */
    private Boolean isReadOnly = false;

    /**
     * Pending media record; non-null only between its creation and its save, which happens
     * immediately if orderMediaDAO exists or else in onDBServiceBounded.
     */
    private OrderMedia orderMedia = null;

    /**
     * Null means "not loaded yet"; loadOrderMediaPaths fills it once and it is then reused for
     * duplicate checks, including after recreation.
     */
    private ArrayList<String> orderMediaPaths = null;
    /**
     * After a camera request it is the file Uri of the output file; after a gallery pick it is the
     * content Uri of the chosen image.
     */
    private Uri lastPhotoFileUri = null;

    private OrderHistoryDAO orderHistoryDAO = null;
    private OrderDAO orderDAO = null;
    private OrderMediaDAO orderMediaDAO = null;
    private OrderLogDAO orderLogDAO = null;

    private SpareRequestDAO spareRequestDAO = null;

    private ServiceCostDAO serviceCostDAO = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);

        // Restores the camera Uri so a result delivered after the activity was recreated can still
        // find the photo file.
        if (savedInstanceState != null) {
            //La Uri del último archivo temporal de imágen tomado.
            lastPhotoFileUri = savedInstanceState.getParcelable(STATE_LAST_FILE_URI);
            orderMediaPaths = savedInstanceState.getStringArrayList(STATE_ORDER_MEDIA_PATHS);
        }

        clientDetailsTextView = findViewById(R.id.clientDetailsTextView);
        assetDetailsTextView = findViewById(R.id.assetDetailsTextView);
        orderDetailsTextView = findViewById(R.id.orderDetailsTextView);
        dueStatusTextView = findViewById(R.id.dueStatusTextView);
        orderHistoryListView = findViewById(R.id.orderHistoryListView);
        countersRecoveryTextView = findViewById(R.id.countersRecoveryTextView);

        //Obtiene la Orden desde el Intent
        order = getIntent().getParcelableExtra(EXTRA_ORDER_KEY);
        isReadOnly = getIntent().getBooleanExtra(EXTRA_READONLY_KEY, false);

        // Appends the order code to the activity title.
        setTitle(getTitle() + " " + order.getCode());

        // loadOrderData dereferences the client, so an order without one shows a message and
        // closes instead.
        if (order.getClient() == null) {
            Toast.makeText(OrderActivity.this, R.string.order_has_no_client, Toast.LENGTH_LONG).show();
            finish();
        } else {
            loadOrderData();
        }
        // Recomputes menu visibility now that the order and read-only flag are known.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_order, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Walks every inflated item and decides its visibility from the current order, read-only
        // flag and account.
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            // Print is shown only for a finished or closed status, and hidden while the order or
            // its status is missing.
            if (item.getItemId() == R.id.menu_print) {
                if (order != null && order.getStatus() != null) {
                    item.setVisible(order.getStatus().isFinishedOrClosedStatus());
                } else {
                    item.setVisible(false);
                }
            } else if (item.getItemId() == R.id.menu_changestatus) {
                // Change status is hidden in read-only mode, and for external users until the DB
                // service is bound, since their check reads the service cost. Otherwise it keeps
                // whatever visibility the menu resource gave it.
                item.setVisible((!isReadOnly && item.isVisible()
                        && (serviceCostDAO != null || !getAuthCredentials(getCurrentAccount()).isExternal())));
            } else {
                // Other items keep their current visibility.
                item.setVisible(item.isVisible());
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        AuthCredentials credentials;

        Intent intent;
        intent = null;
        switch (item.getItemId()) {
            case R.id.menu_changestatus:
                // External accounts may change status only if the branch's service cost has an
                // active record; other accounts skip the lookup. serviceCostDAO is non-null here
                // for external accounts because the item stays hidden for them until it is set.
                credentials = getAuthCredentials(getCurrentAccount());
                Boolean isActive = true;
                if (credentials.isExternal()) {
                    isActive = serviceCostDAO.findActiveByServiceCost(order.getBranch().getServiceCostId()) != null;
                }
                if (isActive) {
                    intent = new Intent(this, StatusChangeActivity.class);
                    intent.putExtra("EXTRA_ORDER", order);
                    startActivityForResult(intent, CHANGESTATUS_ACTIVITY);
                } else {
                    Toast.makeText(this, R.string.cost_service_no_active, Toast.LENGTH_SHORT).show();
                }
                return true;
            // Opens the camera or gallery chooser dialog; the result arrives as
            // TAKEPICTURE_ACTIVITY or GALLERY_ACTIVITY.
            case R.id.menu_takepicture:
                selectImage();
                return true;
            case R.id.menu_recordaudio:
                intent = new Intent(this, AudioRecordActivity.class);
                intent.putExtra("ORDER", order);
                startActivityForResult(intent, RECORDAUDIO_ACTIVITY);
                return true;
            case R.id.menu_mediagallery:
                intent = new Intent(this, OrderMediaActivity.class);
                intent.putExtra("ORDER", order);
                startActivity(intent);
                return true;
            case R.id.menu_sparerequest:
                intent = new Intent(this, SpareRequestsActivity.class);
                intent.putExtra("ORDER", order);
                startActivity(intent);
                return true;
            case R.id.menu_print:

                // Generates the order PDF, then hands it to another app either as an email or as a
                // plain share.
                PdfService pdfService = new PdfService(this);
                try {
                    File file = pdfService.generatePdf(order, dbAdapter);
                    // Makes sure the parent directory and the file exist before a content Uri is
                    // built for it.
                    file.getParentFile().mkdirs();
                    file.createNewFile();
                    Intent shareIntent = new Intent();
                    // With an email on the order, a mailto intent is built; the field may hold
                    // several addresses separated by ';', so two addresses become a two-element
                    // EXTRA_EMAIL array.
                    if (order.getEmail() != null) {
                        shareIntent.setAction(Intent.ACTION_SENDTO);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_EMAIL, order.getEmail().split(";"));
                        shareIntent.setData(Uri.parse("mailto:" + order.getEmail()));
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, String.format("Aviso por Incidente. Ticket %s", order.getCode()));
                        String incidentDetails = "<p>Se finalizó el Incidente nro: " + order.getCode() + "<br/>Solicitado por: " + order.getRequester() + "<br/>Por el equipo: " + order.getAsset().getSerialNumber() + "</p>";
                        String incidentLink = "<a href=\"http://www.portal.example/webclientes/incidents/view/" + order.getCode() + "\"> Ver detalle del incidente</a>";
                        // The body is HTML rendered to styled text, with paragraphs separated by
                        // line breaks.
                        shareIntent.putExtra(Intent.EXTRA_TEXT,
                                Html.fromHtml(
                                        "<p>Asunto:</p>" + incidentDetails + incidentLink +
                                                "<p>Desde ya, muchas gracias</p><p>Servicio Técnico Ejemplo</p>", Html.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH)
                        );
                    } else {
                        // Without an email the PDF is offered to any app that accepts
                        // application/pdf.
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.setType("application/pdf");
                    }

                    // The file is exposed through FileProvider with the authority built from the
                    // package name plus ".provider"; the ClipData carries the same Uri so the
                    // grant flags below apply to it.
                    Uri uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file);
                    ClipData clipData = ClipData.newRawUri("", uri);
                    shareIntent.setClipData(clipData);
                    // setFlags replaces any earlier flags; the later addFlags calls then add to
                    // that set.
                    shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    shareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    startActivity(shareIntent);

                } catch (Exception e) {
                    Log.e("OrderActivity", " PDF Error generating and sending PDF.", e);
                    Toast.makeText(this, R.string.error_generating_pdf, Toast.LENGTH_SHORT).show();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case HISTORY_ACTIVITY:
                if (resultCode == RESULT_OK) {
                    // Both result paths below call getExtras on data, so an OK result must come
                    // with an Intent.
                    Bundle extras = data.getExtras();
                    // The order is replaced on every OK result. History and details are reloaded
                    // only when EXTRA_ACTION is ACTION_RELOAD.
                    order = extras.getParcelable("EXTRA_ORDER");
                    // Other EXTRA_ACTION values keep the new order without redrawing the screen.
                    switch (extras.getInt("EXTRA_ACTION")) {
                        case OrderHistoriesActivity.ACTION_RELOAD:
                            //Hubo cambios. Se vuelve a cargar la Orden y su historia.
                            loadOrderData();
                            loadHistory();
                            break;
                    }
                }
                break;
            case CHANGESTATUS_ACTIVITY:
                // A status change replaces the order and redraws its details; history is not
                // reloaded here.
                if (resultCode == RESULT_OK) {
                    Bundle extras = data.getExtras();
                    order = extras.getParcelable("EXTRA_ORDER");
                    loadOrderData();
                }
                break;
            case TAKEPICTURE_ACTIVITY:
                //La foto fue tomada en la cámara y se generó el temp file
                if (resultCode == RESULT_OK) {
                    // The camera wrote into the file behind lastPhotoFileUri, a file Uri, so
                    // getPath gives its filesystem path.
                    Log.d("OrderActivity", "Picture taken");
                    File f = new File(lastPhotoFileUri.getPath());
                    // true marks a camera photo, so no normalized name is set on the record.
                    createOrderMedia(f, true);
                }
                break;
            case RECORDAUDIO_ACTIVITY:
                // Audio records store the path reported by the recorder under SERVER_PATH and use
                // type "A", while images use "I".
                if (resultCode == RESULT_OK) {
                    Bundle extras = data.getExtras();
                    orderMedia = new OrderMedia();
                    orderMedia.setOrderId(order.getId());
                    orderMedia.setCaptureDate(new Date());
                    orderMedia.setFilePath(extras.getString("SERVER_PATH"));
                    orderMedia.setType("A");
                    //Si ya hay una conexión al servicio de la BD, guardo los cambios. Sino, me queda "en pausa" para que lo guarde onDBServiceBounded
                    if (orderMediaDAO != null) {
                        orderMediaDAO.save(orderMedia);
                        orderMedia = null;
                    }
                }
                break;
            case GALLERY_ACTIVITY:
                if (resultCode == RESULT_OK) {
                    // The picked image is decoded and written back as a JPEG at quality 100 into a
                    // new cache file, so a later pick does not overwrite it.
                    lastPhotoFileUri = data.getData();
                    // Decoding and writing run inside one try, so any failure is only logged and
                    // no record is created.
                    try {
                        Bitmap selectedImage = MediaStore.Images.Media.getBitmap(this.getContentResolver(), lastPhotoFileUri);
                        // createTempFile adds a unique part to the name, so each pick lands in its
                        // own cache file.
                        File selectedImageFile = File.createTempFile("selected-image", ".jpg", this.getCacheDir());
                        OutputStream os = new FileOutputStream(selectedImageFile);
                        selectedImage.compress(Bitmap.CompressFormat.JPEG, 100, os);
                        os.flush();
                        createOrderMedia(selectedImageFile, false);
                    } catch (Exception ex) {
                        Log.e("OrderActivity", "Error opening Bitmap", ex);
                    }
                }
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        //Guardo la Uri del temp file
        savedInstanceState.putParcelable(STATE_LAST_FILE_URI, lastPhotoFileUri);
        // Keeps the loaded path list so duplicate checks still work after recreation without a
        // reload.
        savedInstanceState.putStringArrayList(STATE_ORDER_MEDIA_PATHS, orderMediaPaths);

        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onDBServiceBounded() {
        // All DAOs come from the bound adapter; from here on the null checks elsewhere pass.
        orderHistoryDAO = dbAdapter.getOrderHistoryDAO();
        orderDAO = dbAdapter.getOrderDAO();
        orderMediaDAO = dbAdapter.getOrderMediaDAO();
        orderLogDAO = dbAdapter.getOrderLogDAO();
        spareRequestDAO = dbAdapter.getSpareRequestDAO();
        serviceCostDAO = dbAdapter.getServiceCostDAO();
        // Change status may have been hidden until now.
        invalidateOptionsMenu();
        // The photo dialog may have been opened before the service was bound.
        loadOrderMediaPaths();
        loadHistory();
        // Marks the order as read both in memory and in the database each time the service binds.
        order.setRead(true);
        orderDAO.setRead(order);
        //Guarda la OrderMedia pendiente creada antes de conectarse al servicio de la BD.
        if (orderMedia != null) {
            orderMediaDAO.save(orderMedia);
            orderMedia = null;
        }
        // Starts uploading pending local changes, including any media saved just above.
        SyncUtils.UploadPendingChanges(dbAdapter, this);
    }

    /**
     * Crea el archivo temp para las imagenes
     */
    private File createPhotoFile() throws IOException {
        // Delegates to the same helper openCameraIntent uses, keyed by the current order.
        return UIHelper.createPhotoFile(this, order);
    }

    /**
     * Carga los datos de la Orden para mostrarlos en el activty.
     */
    private void loadOrderData() {

        // Requires the order to have a client, a branch, an active asset, a type and a status;
        // onCreate checks only the client.
        clientDetailsTextView.setText(order.getClient().getName()
                + "\n" + order.getBranch().getName());
        // The listener reads the order field when clicked, so it opens the order as it is at that
        // moment.
        clientDetailsTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(view.getContext(), ClientLocationActivity.class);
                intent.putExtra("EXTRA_ORDER", order);
                startActivity(intent);
            }
        });
        assetDetailsTextView.setText("Nro Serie: "
                + order.getActiveAsset().getSerialNumber()
                + "\nModelo: "
                + ((order.getActiveAsset().getArticle() != null) ? order.getActiveAsset().getArticle().getDescription() : "null"));


        //Si ya fue enviado y está registrado el equipo, no permito que se cambie
        if (order.getBackupSerialNumber() != null && !order.getBackupSerialNumber().isEmpty() && order.getBackupAsset() == null
                || order.getActiveAsset().getArticle() == null) {
            assetDetailsTextView.setClickable(false);
        } else {
            assetDetailsTextView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Asset activeAsset = order.getActiveAsset();
                    Sector sector = order.getSector();
                    Intent intent = new Intent(view.getContext(), AssetActivity.class);
                    intent.putExtra("ASSET", activeAsset);
                    intent.putExtra("ORDER", order);
                    intent.putExtra("SECTOR", sector);
                    startActivity(intent);
                }
            });
        }

        // kk formats the hour as 1 to 24, so midnight shows as 24.
        orderDetailsTextView.setText("Tipo: "
                + order.getType().getDescription()
                + "\nEstado: "
                + order.getStatus().getDescription()
                + "\nIngreso: "
                + DateFormat.format("dd/MM/yyyy kk:mm", order.getDateEntry())
                + "\nSolicitante: "
                + order.getRequester()
                + "\nVisita a: "
                + order.getVisitTo());

        // The counters recovery link is only ever made visible here, never hidden again by this
        // method.
        if (order.getBranch().hasAssetsForCountersRecovery()) {
            countersRecoveryTextView.setVisibility(View.VISIBLE);

            countersRecoveryTextView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Intent intent = new Intent(view.getContext(), CountersRecAssetListActivity.class);
                    intent.putExtra("CLIENT_KEY", order.getClient());
                    intent.putExtra("BRANCH_KEY", order.getBranch());
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Carga el historial de la Orden para mostrarlo en el activity.
     */
    private void loadHistory() {
        // orderHistoryDAO being non-null implies the other DAOs are too, since onDBServiceBounded
        // assigns them together; before binding this only logs.
        if (orderHistoryDAO != null) {
            ArrayList<OrderHistory> orderHistories = orderHistoryDAO.findByOrder(order);
            ArrayList<OrderLog> orderLogs = orderLogDAO.findByOrder(order);
            ArrayList<SpareRequest> spareRequests = spareRequestDAO.findByOrder(order);
            // Builds a new adapter on each call, so reloading after a history change replaces the
            // whole list.
            OrderDataExpandableListAdapter orderDataAdapter = new OrderDataExpandableListAdapter(this, orderHistories, orderLogs, spareRequests, orderHistoryDAO);
            orderHistoryListView.setAdapter(orderDataAdapter);

            orderHistoryListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
                    // Only children of the first group open the history screen, and the child
                    // position is passed as the history index to show.
                    if (groupPosition != 0) {
                        return false;
                    }
                    Intent intent = new Intent(view.getContext(), OrderHistoriesActivity.class);
                    intent.putExtra("EXTRA_ORDER_HISTORY", childPosition);
                    intent.putExtra("EXTRA_ORDER", order);
                    // The result returns as HISTORY_ACTIVITY and may ask for a reload.
                    startActivityForResult(intent, HISTORY_ACTIVITY);

                    return true;
                }
            });

            // Due status needs the histories, so it is set only together with the history list.
            setDueStatusInfo(order, orderHistories);
        } else {
            Log.d(LOG_TAG, "The DAOs are not loaded. Cannot 'loadHistory()'.");
        }
    }

    private void setDueStatusInfo(Order order, ArrayList<OrderHistory> orderHistories) {
        //Si la orden está cerrada, no tiene vencimiento o el equipo ya está operativo, se oculta
        if (order.getStatus().isClosedStatus() || order.getDueDate() == null || order.isAssetOperationalNow(orderHistories)) {
            dueStatusTextView.setVisibility(View.INVISIBLE);
        } else {
            dueStatusTextView.setVisibility(View.VISIBLE);
            // The due hours fill the format placeholder in the order_due_time string, and the
            // color follows the order's due status.
            dueStatusTextView.setText(String.format(getResources().getString(R.string.order_due_time), order.getDueHours()));
            dueStatusTextView.setTextColor(UIHelper.getColorForOrderDueStatus(order.getDueStatus()));
        }
    }


    private void selectImage() {
        // Loads the existing media paths before a photo is added so createOrderMedia can reject
        // duplicates.
        loadOrderMediaPaths();
        final CharSequence[] items = {getString(R.string.take_photo), getString(R.string.chosse_galery), getString(R.string.cancel)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.add_photo));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // The tapped entry is identified by comparing its label with the same string
                // resources used to build the list.
                if (items[item].equals(getString(R.string.take_photo))) {
                    openCameraIntent();
                } else if (items[item].equals(getString(R.string.chosse_galery))) {
                    openGalleryIntent();
                } else if (items[item].equals(getString(R.string.cancel))) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    private void openGalleryIntent() {

        try {
            // Opens a picker over the shared images collection; if no app handles it, a toast is
            // shown instead.
            Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, GALLERY_ACTIVITY);
        } catch (Exception e) {
            Log.w("OrderActivity", "Could not found Activity to take the picture from Gallery");
            Toast.makeText(this, R.string.galery_cannot_open, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Genera una Intent de una app de cámara para tomar una foto.
     */
    private void openCameraIntent() {
        View view = findViewById(android.R.id.content);
        if (isCameraAvailable()) {
            try {
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The file Uri is kept to read the path back later, while the camera app receives
                // a FileProvider content Uri for the same file.
                File tempFile = UIHelper.createPhotoFile(this, order);
                lastPhotoFileUri = Uri.fromFile(tempFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", tempFile));
                startActivityForResult(takePictureIntent, TAKEPICTURE_ACTIVITY);
            } catch (IOException e) {
                Log.e("OrderActivity", "Error creating the temp file for the photo", e);
                Toast.makeText(view.getContext(), "Error creando el archivo para la imagen.", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(view.getContext(), R.string.camera_not_available, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Carga la lista de los OrderMedia para la Order que ya se guardaron
     * cuando se conectó al servicio de BD.
     */
    private void loadOrderMediaPaths() {
        // Loads only once and only after binding; getWithLocalFile takes no order, so the list
        // holds the paths of all media records it returns.
        if (orderMediaDAO != null && orderMediaPaths == null) {
            orderMediaPaths = new ArrayList<String>();
            ArrayList<OrderMedia> existingOrderMedias = orderMediaDAO.getWithLocalFile();

            for (OrderMedia oMedia : existingOrderMedias) {
                orderMediaPaths.add(oMedia.getFilePath());
            }
        }
    }

    /**
     * Consulta si ya existe OrderMedia para un archivo, según la ruta
     *
     * @param photoFile Imagen a consultar.
     * @return true si ya existe una OrderMedia con esa ruta.
     */
    private boolean orderMediaExists(File photoFile) {
        boolean found = false;
        // Compares absolute paths as exact strings, so the same file reached through a different
        // path spelling counts as new.
        if (orderMediaPaths.size() > 0) {
            for (String filePath : orderMediaPaths) {
                if (filePath.equals(photoFile.getAbsolutePath())) {
                    found = true;
                    break;
                }
            }
        }

        return found;
    }

    /**
     * Crea un OrderMedia
     *
     * @param photoFile Imagen a guardar
     * @param fromPhoto true si la imagen viene de la cámara, false si viene de la galería
     */
    private void createOrderMedia(File photoFile, Boolean fromPhoto) {
        // A null or zero-length file means nothing was captured and only a message is shown.
        if (photoFile != null && photoFile.length() > 0) {
            // A path already recorded shows picture_exists and creates no record.
            if (orderMediaExists(photoFile)) {
                Toast.makeText(this, R.string.picture_exists, Toast.LENGTH_LONG).show();
            } else {
                Log.d("OrderActivity", "Picture taken or image selected");

                try {
                    // The photo is shrunk in place before the record points to it.
                    UIHelper.resizePhoto(photoFile);   //Le disminuyo el tamaño.
                    orderMedia = new OrderMedia();
                    orderMedia.setOrderId(order.getId());
                    orderMedia.setCaptureDate(new Date());
                    orderMedia.setFilePath(photoFile.getAbsolutePath());
                    orderMedia.setType("I");
                    // Gallery images get a normalized name built from the order and the file
                    // extension, which is "jpg" for the cache copies made in onActivityResult.
                    if (!fromPhoto) {
                        String normalizedFileName = UIHelper.generateNormalizedFileNameForPhotoFile(order, FilenameUtils.getExtension(photoFile.getAbsolutePath()));
                        orderMedia.setNormalizedName(normalizedFileName);
                    }
                    //Si ya hay una conexión al servicio de la BD, guardo los cambios. Sino, me queda "en pausa" para que lo guarde onDBServiceBounded
                    if (orderMediaDAO != null) {
                        orderMediaDAO.save(orderMedia);
                        orderMedia = null;
                    }

                    Toast.makeText(this, R.string.picture_added, Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Log.e("OrderActivity", "Processing taken picture.", e);
                    BugReporter.sendReport(e, "Error processing taken picture.");
                    Toast.makeText(this, R.string.picture_process_error, Toast.LENGTH_LONG).show();
                }
            }

        } else {
            Toast.makeText(this, R.string.picture_not_taken, Toast.LENGTH_SHORT).show();
        }
    }
}
