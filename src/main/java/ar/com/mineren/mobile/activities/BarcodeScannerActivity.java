package ar.com.mineren.mobile.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import ar.com.mineren.mobile.R;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

/**
 * Lee un código de barras de una foto tomada con la cámara. Devuelve RESULT_OK con el código como
 * data Uri, o RESULT_CANCELED si no se pudo leer.
 */
public class BarcodeScannerActivity extends BaseInternalActivity {

    private static final String LOG_TAG = "BarcodeScannerActivity";

    private final ActivityResultLauncher<Void> takePictureLauncher = registerForActivityResult(
            new ActivityResultContracts.TakePicturePreview(),
            new ActivityResultCallback<Bitmap>() {
                @Override
                public void onActivityResult(Bitmap bitmap) {
                    String code = (bitmap != null) ? decode(bitmap) : null;
                    if (code != null) {
                        Intent intent = new Intent();
                        intent.setData(Uri.parse(code));
                        setResult(RESULT_OK, intent);
                    } else {
                        setResult(RESULT_CANCELED);
                    }
                    finish();
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tras una recreación la cámara ya fue lanzada y su resultado llega al launcher.
        if (savedInstanceState == null) {
            if (isCameraAvailable()) {
                takePictureLauncher.launch(null);
            } else {
                Toast.makeText(this, R.string.camera_not_available, Toast.LENGTH_SHORT).show();
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    @Override
    protected void onDBServiceBounded() {
    }

    private String decode(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        try {
            Result result = new MultiFormatReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))));
            return result.getText();
        } catch (Exception e) {
            Log.d(LOG_TAG, "No barcode found in the picture.");
            return null;
        }
    }
}
