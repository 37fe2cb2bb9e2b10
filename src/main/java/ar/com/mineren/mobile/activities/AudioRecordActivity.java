package ar.com.mineren.mobile.activities;

import android.content.Intent;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import ar.com.mineren.mobile.R;
import ar.com.mineren.mobile.model.Order;
import ar.com.mineren.mobile.view.MediaAdapter;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Activity that represents the UI that allows the user record an audio file for an order.
 * */
public class AudioRecordActivity extends BaseInternalActivity {
	
	public static final String EXTRA_ORDER_KEY = "ORDER";
	public static final String RESULT_FILE_PATH_KEY = "SERVER_PATH";
	
	private static final String LOG_TAG = "AudioRecordActivity";
	private String recordFilePath = null;
	private Order order = null;

	boolean isRecording = false;
	private Button recordButton = null;
	private Button saveButton = null;
	private ImageView audioRecordImageView = null;
		
	private MediaRecorder mediaRecorder = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		
		setContentView(R.layout.activity_audio_record);
		
		// Get Order 
    	order = getIntent().getParcelableExtra(EXTRA_ORDER_KEY);
        // The path is a "yyyyMMdd_HHmmss" timestamp and ".3gp" inside the order's media directory.
        // It is fixed at creation, so every recording in this session writes to the same file.
        recordFilePath = MediaAdapter.getOrderMediaDirectory(AudioRecordActivity.this, order.getId()) + "/"; 
        new File(recordFilePath).mkdirs();
        recordFilePath += DateFormat.format("yyyyMMdd_HHmmss", new Date()).toString() + ".3gp";        
        
        audioRecordImageView = findViewById(R.id.audioRecordImageView);

        // Set Record Button Functionality
        recordButton = findViewById(R.id.recordButton);
        recordButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The flag flips before onRecord, and the label and red background then follow the
				// new state.
				isRecording = !isRecording;
				onRecord(isRecording);
		        if (isRecording) {
		            recordButton.setText(R.string.stop_recording);
		            audioRecordImageView.setBackgroundColor(Color.RED);
		        } 
		        else 
		        {
		            recordButton.setText(R.string.start_recording);
		            audioRecordImageView.setBackgroundColor(Color.TRANSPARENT);
		        }
			}
        });
        
        // Set Save Button Functionality
        saveButton = findViewById(R.id.saveButton);
        // Returns the path under RESULT_FILE_PATH_KEY whatever the recording state is.
        saveButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {

				Log.d(LOG_TAG, "Saved path: " + recordFilePath);
				Bundle extras = new Bundle();
				extras.putString(RESULT_FILE_PATH_KEY, recordFilePath);
				Intent resultIntent = new Intent();
				resultIntent.putExtras(extras);
				setResult(RESULT_OK, resultIntent);
				finish(); 			
				
			}
        });
                
	}
	

    @Override
    public void onPause() {
        super.onPause();
        // Releases the recorder when the screen is left so the microphone is not held. The
        // recording has ended then, so the button offers to start a new one.
        if (mediaRecorder != null) {
        	mediaRecorder.release();
        	mediaRecorder = null;
        	isRecording = false;
        	recordButton.setText(R.string.start_recording);
        	audioRecordImageView.setBackgroundColor(Color.TRANSPARENT);
        }
    }
    
	private void onRecord(boolean start) {
        if (start) {
            startRecording();
        } else {
            stopRecording();
        }
    }

    private void startRecording() {
    	// The audio source must be set before the output format, and the encoder only after the
    	// format.
    	mediaRecorder = new MediaRecorder();
    	mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
    	mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
    	mediaRecorder.setOutputFile(recordFilePath);
    	mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        try {
        	mediaRecorder.prepare();
        } catch (IOException e) {
            // Not recording: the button keeps offering to start.
            Log.e(LOG_TAG, "prepare() failed");
            mediaRecorder.release();
            mediaRecorder = null;
            isRecording = false;
            return;
        }

        mediaRecorder.start();
    }

    private void stopRecording() {
    	// Requires a recorder created by startRecording. It is reached only when the toggle
    	// switches from recording to stopped.
    	mediaRecorder.stop();
    	mediaRecorder.release();
    	mediaRecorder = null;	
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	protected void onDBServiceBounded() {
		// Nothing to do

	}
}
