/*
 * Collects pictures for the selected order, either shot with the camera or picked from the
 * gallery, and hands them to the status-change flow as OrderMedia items. The button opens
 * selectImage's dialog, which starts one of two intents through the shared pictureLauncher. The
 * launcher callback passes the returned file to createOrderMedia, which refuses files already
 * known and appends the rest to orderMedias, the list shown by the grid's MediaAdapter. Known
 * files are the paths loaded once through OrderMediaDAO, which needs bindDBService, plus the
 * pictures already in the list. validateInput requires at least one picture and saveData passes
 * the list on. The list, the pending photo Uri, the loaded paths and the request kind are kept
 * across recreation through the saved state.
 */
package ar.com.mineren.mobile.activities.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import ar.com.mineren.mobile.R;
import ar.com.mineren.mobile.activities.BaseInternalActivity;
import ar.com.mineren.mobile.activities.StatusChangeActivity;
import ar.com.mineren.mobile.db.DBAdapter;
import ar.com.mineren.mobile.db.OrderMediaDAO;
import ar.com.mineren.mobile.model.Order;
import ar.com.mineren.mobile.model.OrderMedia;
import ar.com.mineren.mobile.services.BugReporter;
import ar.com.mineren.mobile.view.IStatusChangeDataHolder;
import ar.com.mineren.mobile.view.MediaAdapter;
import ar.com.mineren.mobile.view.UIHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.io.FilenameUtils;

public class OrderCaptureConfigFragment extends WizardPageFragment implements IFragmentWithDB {

    /**
     * Kind of the last launched request, TAKEPICTURE_ACTIVITY or GALLERY_ACTIVITY. The shared
     * launcher carries no request code, so the result callback reads this to know which picker
     * returned. It is static, so it is shared by every instance; it is kept in the saved state for
     * a result delivered after the process was killed.
     */
    public static int SORT_ACTIVITY;

    /**
     * Values stored in SORT_ACTIVITY; the result callback matches only these two, so any other
     * value adds nothing.
     */
    public static final int TAKEPICTURE_ACTIVITY = 4;
    public static final int GALLERY_ACTIVITY = 5;

    private static final String LOG_TAG = "OrderCaptureConfigFrag";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onActivityCreated.
     */
    private static final String STATE_LAST_FILE_URI = "LAST_FILE_URI";
    private static final String STATE_ORDER_MEDIAS = "ORDER_MEDIAS_CONFIG";
    private static final String STATE_ORDER_MEDIA_PATHS = "ORDER_MEDIA_PATHS";
    private static final String STATE_SORT_ACTIVITY = "SORT_ACTIVITY";

    private Uri lastPhotoFileUri = null;

    // Visual elements
    private GridView mediaGridView;
    private Button captureConfigButton;

    // Selected Order
    private Order order;

    // medias set by the user.
    private ArrayList<OrderMedia> orderMedias = new ArrayList<>();
    // Paths of medias added in previous sessions.
    private ArrayList<String> orderMediaPaths = null;

    /**
     * Null until bindDBService runs; loadOrderMediaPaths does nothing while it is null.
     */
    private OrderMediaDAO orderMediaDAO = null;

    /**
     * One launcher serves both pickers, registered as a field initializer because
     * registerForActivityResult must be called before the fragment is created. Any result other
     * than RESULT_OK, such as a cancelled picker, is dropped and no media is added.
     */
    ActivityResultLauncher<Intent> pictureLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        // There are no request codes
                        Intent data = result.getData();

                        // Branch chosen by the kind recorded when the picker was launched.
                        switch (SORT_ACTIVITY) {
                            case TAKEPICTURE_ACTIVITY: {
                                if (result.getResultCode() == Activity.RESULT_OK) {
                                    // The camera wrote into the file reserved before launch, so
                                    // the result intent is not read; true makes createOrderMedia
                                    // skip the normalized name.
                                    createOrderMedia(new File(lastPhotoFileUri.getPath()), true);
                                }
                            }
                            break;

                            case GALLERY_ACTIVITY: {
                                if (result.getResultCode() == Activity.RESULT_OK) {
                                    // Get the Uri of the selected file
                                    Uri uri = data.getData();
                                    // The gallery answers with a content Uri; UIHelper turns it
                                    // into a path string that is wrapped in a File so it can be
                                    // checked, resized and stored by path.
                                    String path = UIHelper.getRealPathFromURI(getContext(), uri);
                                    createOrderMedia(new File(path), false);
                                }
                            }
                        }
                    }
                }
            });

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_order_capture_config,
                container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The host must be a StatusChangeActivity or the cast throws; the order is needed for
        // photo file names and normalized names.
        order = ((StatusChangeActivity) this.getActivity()).getOrder();

        // On recreation the saved list replaces the empty initial one, so pictures added before
        // stay in the grid.
        if (savedInstanceState != null) {
            lastPhotoFileUri = savedInstanceState.getParcelable(STATE_LAST_FILE_URI);
            orderMedias = savedInstanceState.getParcelableArrayList(STATE_ORDER_MEDIAS);
            orderMediaPaths = savedInstanceState.getStringArrayList(STATE_ORDER_MEDIA_PATHS);
            SORT_ACTIVITY = savedInstanceState.getInt(STATE_SORT_ACTIVITY);
        }

        // Views are looked up through the activity, so the first view with this id anywhere in the
        // activity's hierarchy is used.
        mediaGridView = getActivity().findViewById(R.id.order_mediagrid);
        // A long press on a grid item opens the menu built in onCreateContextMenu; the choice is
        // handled in onContextItemSelected.
        registerForContextMenu(mediaGridView);
        MediaAdapter adapter = new MediaAdapter(getActivity(), orderMedias);
        mediaGridView.setAdapter(adapter);
        captureConfigButton = getActivity().findViewById(R.id.captureConfigButton);

        captureConfigButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectImage();
            }
        });

        // Only load paths if they were not loaded yet.
        if (orderMediaPaths == null) {
            // Loads only if bindDBService already ran; otherwise bindDBService loads them.
            loadOrderMediaPaths();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Only the grid gets the media item menu; other views get just what the superclass adds.
        if (v instanceof GridView) {
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.order_media_item, menu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu info carries the adapter position of the long-pressed item.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int itemId = item.getItemId();
        // Both actions drop the item from the list; only delete also removes its file from
        // storage. Example: remove on a gallery pick leaves the picture in the gallery, delete
        // erases it.
        if (itemId == R.id.action_delete || itemId == R.id.action_remove) {
            // The item is read before removal, because after remove the same position points at
            // the next item.
            OrderMedia mediaItem = (OrderMedia) getMediaAdapter().getItem(info.position);
            orderMedias.remove(info.position);

            if (item.getItemId() == R.id.action_delete) {
                File toDelete = new File(mediaItem.getFilePath());
                toDelete.delete();
            }

            getMediaAdapter().notifyDataSetChanged();
            Toast.makeText(getActivity(), R.string.media_item_deleted, Toast.LENGTH_SHORT).show();
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // orderMediaPaths is null if the DB was never bound; it then comes back as null and is
        // loaded again once the DAO is available.
        state.putParcelable(STATE_LAST_FILE_URI, lastPhotoFileUri);
        state.putParcelableArrayList(STATE_ORDER_MEDIAS, orderMedias);
        state.putStringArrayList(STATE_ORDER_MEDIA_PATHS, orderMediaPaths);
        state.putInt(STATE_SORT_ACTIVITY, SORT_ACTIVITY);
        super.onSaveInstanceState(state);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public Boolean validateInput() {
        // Returns false until at least one picture is in the list.
        if(orderMedias.size() == 0) {
            return false;
        }
        return true;
    }

    @Override
    public void saveData(IStatusChangeDataHolder dataContainer) {
        dataContainer.setOrderMedias(orderMedias);
    }

    @Override
    public void bindDBService(DBAdapter adapter) {
        // Covers a DB bound after onActivityCreated; the null check inside loadOrderMediaPaths
        // keeps the two call sites from loading twice.
        orderMediaDAO = adapter.getOrderMediaDAO();
        loadOrderMediaPaths();
    }

    // --------------------------------------------------------------------------------------------------------------
    private MediaAdapter getMediaAdapter() {
        // The adapter set in onActivityCreated; before that mediaGridView is null.
        return (MediaAdapter) mediaGridView.getAdapter();
    }

    private void selectImage() {
        // The tapped index is mapped back by comparing label text, so the order of this array does
        // not matter; Cancel only dismisses the dialog.
        final CharSequence[] items = {getString(R.string.take_photo), getString(R.string.chosse_galery),
                getString(R.string.cancel)};

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.add_photo));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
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

    /**
     * Start the gallery app to pick an existing picture.
     */
    private void openGalleryIntent() {
        // Root content view, used only as the context for the toasts below.
        View contextView = getActivity().findViewById(android.R.id.content);
        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Launches only when some app can handle the pick; otherwise a toast is shown and
        // SORT_ACTIVITY is left unchanged.
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            pictureLauncher.launch(intent);
            // The result arrives later through the callback, which reads this value to choose the
            // gallery branch.
            SORT_ACTIVITY = GALLERY_ACTIVITY;
        } else {
            Log.w(LOG_TAG, "Could not found Activity to take the picture from Gallery");
            Toast.makeText(contextView.getContext(), R.string.galery_cannot_open, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Start App's camera app to take a new picture.
     */
    private void openCameraIntent() {
        View contextView = getActivity().findViewById(android.R.id.content);
        // The host must extend BaseInternalActivity, which reports whether a camera is present.
        if (((BaseInternalActivity) getActivity()).isCameraAvailable()) {
            File photo;
            try {
                Intent takePhotoIntent;
                takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (takePhotoIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    // The file is created before launch so the camera has somewhere to write; an
                    // IOException here skips the launch and shows the error toast.
                    photo = UIHelper.createPhotoFile(getActivity(), order);
                    lastPhotoFileUri = Uri.fromFile(photo);
                    takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, UIHelper.getUriFromFileProvider(getActivity(), photo));
                    pictureLauncher.launch(takePhotoIntent);
                    SORT_ACTIVITY = TAKEPICTURE_ACTIVITY;
                } else {
                    Log.w(LOG_TAG, "Could not found Activity to take the picture");
                    Toast.makeText(contextView.getContext(), R.string.camera_cannot_open, Toast.LENGTH_SHORT).show();
                }
            } catch (IOException e) {
                Log.e(LOG_TAG, "Error creating the temp file for the photo", e);
                Toast.makeText(contextView.getContext(),
                        "Error creando el archivo para la imagen.",
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(contextView.getContext(),
                    R.string.camera_not_available,
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void loadOrderMediaPaths() {
        // Loads at most once: after the first load the list is non-null, even when empty, and is
        // never refreshed.
        if (orderMediaDAO != null && orderMediaPaths == null) {
            orderMediaPaths = new ArrayList<>();
            // Only media with a local file contribute, their paths used for duplicate checks.
            for (OrderMedia orderMedia : orderMediaDAO.getWithLocalFile()) {
                orderMediaPaths.add(orderMedia.getFilePath());
            }
        }
    }

    private boolean orderMediaExists(File file) {
        // Paths are compared as exact strings against the absolute path. Example: a gallery pick
        // of a picture saved in an earlier session matches its stored path and is refused.
        if (orderMediaPaths.size() > 0) {
            for (String mediaPath : orderMediaPaths) {
                if (mediaPath.equals(file.getAbsolutePath())) {
                    return true;
                }
            }
        }

        // Also checks pictures added in this session, so picking the same gallery image twice is
        // refused.
        for (OrderMedia orderMedia : orderMedias) {
            if (file.getAbsolutePath().equals(orderMedia.getFilePath())) {
                return true;
            }
        }

        return false;
    }

    private void createOrderMedia(File photoFile, Boolean fromCamera) {
        // A missing or empty file, such as when the camera returned without writing, length 0, is
        // reported as a picture not taken.
        if (photoFile != null && photoFile.length() > 0) {

            if (orderMediaExists(photoFile)) {
                Toast.makeText(getActivity(), R.string.picture_exists, Toast.LENGTH_LONG).show();
                return;
            }

            Log.d(LOG_TAG, "Picture taken or image selected");
            try {
                // Resize it.
                UIHelper.resizePhoto(photoFile);

                // Create a OrderMedia
                OrderMedia orderMedia = new OrderMedia();
                orderMedia.setCaptureDate(new Date());
                orderMedia.setFilePath(photoFile.getAbsolutePath());
                orderMedia.setType("C");
                // If file comes from gallery, create a normalized name.
                if(!fromCamera) {
                    // The picked file's extension, for example jpg for a path ending in .jpg, goes
                    // into the generated normalized name.
                    String ext = FilenameUtils.getExtension(photoFile.getAbsolutePath());
                    orderMedia.setNormalizedName(UIHelper.generateNormalizedFileNameForPhotoFile(order, ext));
                }
                // Added only after resizing succeeds; any exception leaves the list unchanged, is
                // sent to BugReporter and shows an error toast.
                orderMedias.add(orderMedia);
                getMediaAdapter().notifyDataSetChanged();
            } catch (Exception e) {
                Log.e(LOG_TAG, "Processing taken picture.", e);
                BugReporter.sendReport(e, "Error processing taken picture.");
                Toast.makeText(getActivity(),
                        R.string.picture_process_error,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(getActivity(), R.string.picture_not_taken, Toast.LENGTH_SHORT).show();
        }
    }
}
