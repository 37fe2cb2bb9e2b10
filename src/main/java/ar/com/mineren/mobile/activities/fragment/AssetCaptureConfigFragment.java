/*
 * Wizard page that captures one photo for asset counter recovery, from either the camera or the
 * gallery. A button opens a chooser dialog, and the chosen option launches an intent through one
 * shared result launcher. The static SORT_ACTIVITY records which source was launched, so the
 * callback knows where to find the resulting file. The callback resizes the image, wraps it in an
 * OrderMediaTemp handed to the parent AssetCountersRecoveryActivity, and shows it in the image
 * view. validateInput treats that view's visibility as proof a photo exists, and saveData passes
 * the same OrderMediaTemp to the data holder.
 */
package ar.com.mineren.mobile.activities.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import ar.com.mineren.mobile.R;
import ar.com.mineren.mobile.activities.AssetCountersRecoveryActivity;
import ar.com.mineren.mobile.activities.BaseInternalActivity;
import ar.com.mineren.mobile.db.DBAdapter;
import ar.com.mineren.mobile.db.OrderMediaTempDAO;
import ar.com.mineren.mobile.model.Asset;
import ar.com.mineren.mobile.model.OrderMediaTemp;
import ar.com.mineren.mobile.services.BugReporter;
import ar.com.mineren.mobile.view.IAssetCountersRecoveryDataHolder;
import ar.com.mineren.mobile.view.UIHelper;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class AssetCaptureConfigFragment extends WizardPageFragment implements IFragmentWithDB{
	
	private static final String LOG_TAG = "AssetCaptureConfigFragment";	
	public static final String ASSET_MEDIA_DIR = "asset_counter_recovery";
	
	private ImageView menuPageView;
	private Button captureButton;
	/**
	 * file: URI the camera is told to write to. It is saved and restored with instance state, so
	 * the callback can still find the file if the fragment is recreated while the camera is open.
	 */
	private Uri lastPhotoFileUri = null;
	private OrderMediaTempDAO orderMediaTempDAO = null;
	private OrderMediaTemp orderMedia = null;
	
	
	private static final String STATE_FILE_URI = "FILE_URI";
	private static final String STATE_ORDER_MEDIA = "ORDER_MEDIA";
	private static final String STATE_ORDER_MEDIA_PATH = "ORDER_MEDIA_PATH";
	private static final String STATE_SORT_ACTIVITY = "SORT_ACTIVITY";
	// Request code
    public static int SORT_ACTIVITY;
	/**
	 * These are the values SORT_ACTIVITY takes to mark the launched source. Because SORT_ACTIVITY
	 * is static, every instance of this fragment shares it.
	 */
	public static final int TAKEPICTURE_ACTIVITY = 4;
	public static final int GALLERY_ACTIVITY = 5;
	
	/**
	 * Registered in a field initializer, so registration happens before the fragment is created,
	 * which registerForActivityResult requires.
	 */
	ActivityResultLauncher<Intent> pictureLauncher = registerForActivityResult(
		    new ActivityResultContracts.StartActivityForResult(),
		    new ActivityResultCallback<ActivityResult>() {
		        @Override
		        public void onActivityResult(ActivityResult result) {
		            if (result.getResultCode() == Activity.RESULT_OK) {
		                // There are no request codes
		                Intent data = result.getData();
		                // Dispatches on the source recorded at launch; any other value, such as
		                // the default 0 when nothing was launched, does nothing.
		                switch (SORT_ACTIVITY){
		                case TAKEPICTURE_ACTIVITY:
		                	if (result.getResultCode() == Activity.RESULT_OK) {
		        	    		// The camera writes to the file given as EXTRA_OUTPUT, so the file
		        	    		// is reached through lastPhotoFileUri instead of the result
		        	    		// intent.
		        	    		File file = new File(lastPhotoFileUri.getPath());
		        	    		createOrderMedia(file);
		        	    	}
		                	break;
		                case GALLERY_ACTIVITY:
		                	if (result.getResultCode() == Activity.RESULT_OK ) {
		                	    Uri selectedImage = data.getData();                    	    
		                	    // A gallery result carries a content URI. UIHelper turns it into a
		                	    // file path, so both sources end in the same createOrderMedia
		                	    // call.
		                	    String selectedImagePath = UIHelper.getRealPathFromURI(getContext(),selectedImage);                    	    
		                	    File file = new File(selectedImagePath);
		                	    createOrderMedia(file);
		                	}
		                	break;
		                }
		            }
		        }
		    });
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		return inflater.inflate(R.layout.fragment_asset_capture_config, container, false);
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		if (savedInstanceState != null) {
			// Restoring both the URI and the source lets a result that arrives after recreation be
			// matched to the right file.
			lastPhotoFileUri = savedInstanceState.getParcelable(STATE_FILE_URI);          
			SORT_ACTIVITY = savedInstanceState.getInt(STATE_SORT_ACTIVITY);
		}
	
		menuPageView = getActivity().findViewById(R.id.menuAssetPageView);
		captureButton = getActivity().findViewById(R.id.captureButton);
		
		captureButton.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				AssetCaptureConfigFragment.this.selectImage();
			}
		});
		
		
		
	}

	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putParcelable(STATE_FILE_URI, lastPhotoFileUri);
		savedInstanceState.putInt(STATE_SORT_ACTIVITY, SORT_ACTIVITY);
		// Always call the superclass so it can save the view hierarchy state
	    super.onSaveInstanceState(savedInstanceState);
	}
	
	
	@Override
	public void saveData(IAssetCountersRecoveryDataHolder dataHolder) {

		dataHolder.setOrderMediaTemp(orderMedia);
	}

	@Override
	public void bindDBService(DBAdapter dbAdapter) {
		this.orderMediaTempDAO = dbAdapter.getOrderMediaTempDAO();
		
	}
	
	@Override
	public Boolean validateInput() {
		
		// The view becomes visible only when createOrderMedia succeeds, so INVISIBLE here means no
		// photo yet. Only INVISIBLE is checked, not GONE.
		if(menuPageView.getVisibility() == View.INVISIBLE){
			Toast.makeText(getActivity(), R.string.please_add_menu_page, Toast.LENGTH_SHORT).show();
			return false;
		}
		
		return true;
	}
	
	private void selectImage() {
		final CharSequence[] items = { 
		        getString(R.string.take_photo), 
                getString(R.string.chosse_galery),
		        getString(R.string.cancel)
	    };

	   AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	   builder.setTitle(getString(R.string.add_photo));
	   builder.setItems(items, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int item) {
	            // The tapped entry is identified by comparing its label with the same string
	            // resources that built the list.
	            if (items[item].equals(getString(R.string.take_photo))) {
	    		    AssetCaptureConfigFragment.this.openCameraIntent();
		        } else if (items[item].equals(getString(R.string.chosse_galery))) {
    		        AssetCaptureConfigFragment.this.openGalleryIntent();
            } else if (items[item].equals(getString(R.string.cancel))) {
                dialog.dismiss();
            }
        }
    });
	    builder.show();
	}
	
	private void openGalleryIntent(){
		View decorView = getActivity().findViewById(android.R.id.content);
		try{
			Intent openPhotoGalleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			pictureLauncher.launch(openPhotoGalleryIntent);
			// The source is set after launch because the callback runs only when the picker
			// returns. If launch throws, SORT_ACTIVITY keeps its previous value.
			SORT_ACTIVITY = GALLERY_ACTIVITY;
		} catch(Exception e){
			Log.w(LOG_TAG, "Could not found Activity to take the picture from Gallery");
    		Toast.makeText(decorView.getContext(), R.string.galery_cannot_open, Toast.LENGTH_SHORT).show();
		}
		
	}
	
	private void openCameraIntent(){
		View decorView = getActivity().findViewById(android.R.id.content);
		// Assumes the host is a BaseInternalActivity. Without a camera, only a toast is shown and
		// nothing is launched.
		if (((BaseInternalActivity)getActivity()).isCameraAvailable()){
    		try{
    		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    		AssetCountersRecoveryActivity parentActivity = (AssetCountersRecoveryActivity)getParentActivity();
    		Asset asset = parentActivity.getAsset();
    		File photoFile = UIHelper.createPhotoFile(getActivity(),asset);
        	// The file: URI is kept for reading the result back, while the camera receives a
        	// FileProvider URI to the same file.
        	lastPhotoFileUri = Uri.fromFile(photoFile);
    		takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, UIHelper.getUriFromFileProvider(getActivity(),photoFile));                                        
            pictureLauncher.launch(takePictureIntent);
            SORT_ACTIVITY = TAKEPICTURE_ACTIVITY;
		
    		} catch (IOException e) {
			Log.e(LOG_TAG,"Error creating the temp file for the photo",e);
			Toast.makeText(decorView.getContext(), "Error creando el archivo para la imagen.", Toast.LENGTH_SHORT).show();	
        	}
        }
		else{
    		Toast.makeText(decorView.getContext(), R.string.camera_not_available, Toast.LENGTH_SHORT).show();
    	}	
		
	}

	private void createOrderMedia(File photoFile) {
		// File.length() returns 0 for a missing file as well as an empty one, so both cases show
		// the "not taken" toast and create no record.
		if (photoFile!=null && photoFile.length() > 0) {
			Log.d(LOG_TAG, "Picture taken or image selected");
			try {
				AssetCountersRecoveryActivity parentActivity = (AssetCountersRecoveryActivity)getParentActivity();
				parentActivity.getAsset();
				//Resize photo
				UIHelper.resizePhoto(photoFile);
				orderMedia = new OrderMediaTemp();
            	orderMedia.setCaptureDate(new Date());
            	orderMedia.setFilePath(photoFile.getAbsolutePath());
            	orderMedia.setType("C");
                // The same record goes to the parent activity here and to the data holder later in
                // saveData.
                parentActivity.setOrderMediaTemp(orderMedia);
				// Show the picture in the view.
		        menuPageView.setImageBitmap(BitmapFactory.decodeFile(photoFile.getAbsolutePath()));
		        // Making the view visible is what lets validateInput pass for this page.
		        menuPageView.setVisibility(View.VISIBLE);
		    	
			} catch (Exception e) {
				Log.e(LOG_TAG, "Processing taken picture.", e);
				// Failures are logged, sent through BugReporter and shown to the user as a long
				// toast.
				BugReporter.sendReport(e, "Error processing taken picture.");
		        Toast.makeText(getActivity(), R.string.picture_process_error,Toast.LENGTH_LONG).show();

			}
		} else {
			Toast.makeText(getActivity(), R.string.picture_not_taken,
					Toast.LENGTH_SHORT).show();
		}
		
		
	}

}
