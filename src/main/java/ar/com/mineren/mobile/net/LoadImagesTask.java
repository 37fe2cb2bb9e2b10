/*
 * Loads a Bitmap off the main thread from the first task parameter, either a local file path or an
 * HTTP(S) URL fetched through a Firebase Performance instrumented connection.
 */
package ar.com.mineren.mobile.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class LoadImagesTask extends AsyncTask<String, Void, Bitmap> {

    private static final String LOG_TAG = "LoadImagesTask";
    /**
     * Holds any failure from doInBackground, which then returns null instead of throwing.
     */
    private Exception exception;

    @Override
    protected Bitmap doInBackground(String... params) {
        try {
            // Only the first parameter is used. Calling with none throws
            // ArrayIndexOutOfBoundsException, which is caught below and gives a null result.
            String imagePath = params[0];

            Bitmap toReturn;

            // Anything not starting with an HTTP scheme is treated as a local file path.
            if(!imagePath.startsWith("http:") && !imagePath.startsWith("https:")){
                // decodeFile returns null when the file is missing or cannot be decoded.
                toReturn = BitmapFactory.decodeFile(imagePath);
            }else {
                URL imageURL = new URL(imagePath);
                Log.d(LOG_TAG, imageURL.toString());
                URLConnection imageConnection = (URLConnection) FirebasePerfUrlConnection.instrument(imageURL.openConnection());
                InputStream in = imageConnection.getInputStream();
                // decodeStream returns null when the bytes are not a decodable image.
                toReturn = BitmapFactory.decodeStream(in);
            }

            return toReturn;
        } catch (Exception e) {
            this.exception = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap result) {
    }
}
