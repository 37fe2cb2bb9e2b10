/*
 * Static helpers for the views: a colour per order due status, naming and creating photo files,
 * shrinking and rotating a photo in place, resolving a content URI to a file path, and wrapping a
 * file in a FileProvider URI. Photo names join an order code, a serial number, or account and
 * asset ids with a time stamp, and the public name helpers add a random number. resizePhoto drives
 * the pipeline: adjustOrientation reads the EXIF rotation, createBitmap decodes with coarse
 * sampling, reduceDimensions caps the larger side, the bitmap is rotated, and the result is
 * written back over the same file.
 */
package ar.com.mineren.mobile.view;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;

import androidx.core.content.FileProvider;

import ar.com.mineren.mobile.model.Asset;
import ar.com.mineren.mobile.model.Order;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Random;

public abstract class UIHelper {

    private static final String LOG_TAG = "UIHelper";

    /* Max dimension for photo size reduction  */
    private static final int PHOTO_MAX_DIMENSION = 1000;

    /**
     * Any status not listed here falls to the default and is shown in black.
     */
    public static int getColorForOrderDueStatus(Order.DueStatus dueStatus) {
        int color;
        switch (dueStatus) {
            case OK:        color = Color.rgb(0, 200, 0);          break;
            case WARNING:   color = Color.rgb(255, 255, 0);    break;
            case DANGER:    color = Color.rgb(255, 153, 0);   break;
            case EXPIRED: color =  Color.rgb(0xFF, 0, 0);    break;
            default:        color = Color.BLACK;
        }
        return color;
    }

    public static File createPhotoFile(Context context, Order order) throws IOException {

        // Create an image file name
        String normalizedFileName = generateNormalizedNameForPhotoFile(order);

        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        // Returns null when the public Pictures directory is missing and cannot be created;
        // createTempFile then appends its own unique digits before the suffix.
        if ((!storageDir.exists() && !storageDir.mkdirs())) {
            return null;
        } else {
            return File.createTempFile(normalizedFileName, ".png", storageDir);
        }
    }

    public static File createPhotoFile(Context context, Asset asset) throws IOException {

        // Create an image file name
        String normalizedFileName = generateNormalizedNameForPhotoFile(asset);

        String externalDirectory = Environment.getExternalStorageDirectory().toString() + "/asset_counter_recovery/" + String.valueOf(asset.getId());
        File uploadFileDir = new File(externalDirectory);
        // The directory is per asset id; the mkdirs result is not checked, so any failure surfaces
        // from createTempFile.
        uploadFileDir.mkdirs();

        return File.createTempFile(normalizedFileName, ".jpg", uploadFileDir);

    }

    private static String generateNormalizedNameForPhotoFile(Order order) {
        String timeStamp = generateTimeStampFormatForUpload();
        return order.getCode() + "-" + timeStamp ;
    }

    /**
     * Gives "accountId-assetId-timestamp", for example account 12 and asset 34 give "12-34-"
     * followed by the time stamp.
     */
    private static String generateNormalizedNameForOrderMediaTempFile(int accountId, int assetId) {
        String timeStamp = generateTimeStampFormatForUpload();
        return Integer.toString(accountId) + "-" + Integer.toString(assetId) + "-" + timeStamp ;
    }

    private static String generateNormalizedNameForPhotoFile(Asset asset) {
        String timeStamp = generateTimeStampFormatForUpload();
        return asset.getSerialNumber() + "-" + timeStamp;
    }

    public static String generateNormalizedFileNameForPhotoFile(Order order, String extension) {
        String photoFileNamePart = generateNormalizedNameForPhotoFile(order);
        return generateFullRandomFileName(photoFileNamePart, extension);
    }

    public static String generateNormalizedFileNameForPhotoFile(int accountId, int assetId, String extension) {
        String photoFileNamePart = generateNormalizedNameForOrderMediaTempFile(accountId, assetId);
        return generateFullRandomFileName(photoFileNamePart, extension);
    }

    private static String generateTimeStampFormatForUpload() {
        // Year, month, day, hour, minutes and seconds with no spaces or colons, so the result can
        // sit inside a file name.
        return DateFormat.format("yyyy-MM-dd-kkmmss", new Date()).toString();
    }

    private static String generateFullRandomFileName(String normalizedName, String extension) {
        String randomNumbers = generateRandomNumber();
        // With extension "jpg" the result is "name-random.jpg"; callers pass the extension without
        // a dot, since the dot is added here.
        return normalizedName + "-" + randomNumbers + "." + extension;
    }

    private static String generateRandomNumber() {
        Random rand = new Random();
        // Yields a value from 0 to 999999998, written with no padding, so its length varies.
        return Integer.toString(rand.nextInt(999999999));
    }

    /**
     * Resize the photo when that exceeds the maximum dimensions
     * and returns the original file with the new reduced photo
     *
     * @param tempFile temporal photo file
     * @return original file with the new reduced photo
     */
    public static File resizePhoto(File tempFile) {

        Bitmap bitmap = adjustOrientation(tempFile);

        try {
            FileOutputStream out = new FileOutputStream(tempFile);
            // Overwrites the given file with JPEG data at quality 90, whatever suffix the file
            // name has.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);

            out.flush();
            out.close();

        } catch (IOException e) {
            // On a write failure the error is only logged, and the same file is returned in
            // whatever state the write left it.
            Log.e(LOG_TAG, "Photo cannot be reduced", e);
        }

        return tempFile;
    }

    /**
     * Create a bitmap that has correct orientation
     * and reduced dimension
     *
     * @param tempFile temporal photo file
     * @return bitmap with the new reduced photo
     */
    private static Bitmap adjustOrientation(File tempFile) {
        int orientation = ExifInterface.ORIENTATION_UNDEFINED;
        int rotate = 0;
        try {
            // Orientation is read from the file before resizePhoto overwrites it, because the
            // re-encoded JPEG is written without this EXIF tag.
            ExifInterface exif = new ExifInterface(tempFile.getAbsolutePath());
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Only the three pure rotations are handled; flipped, transposed or unknown
            // orientations, or a failed EXIF read, leave rotate at 0 and the image unrotated.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
            }

        } catch (IOException e) {
            Log.e(LOG_TAG, "Error detecting image orientation. ", e);
        }

        Bitmap actualBitmap = createBitmap(tempFile);
        // Rotation is applied after shrinking, so the matrix works on the smaller bitmap.
        Bitmap geometricBitmap = reduceDimensions(actualBitmap);

        if (rotate != 0) {
            // Getting width & height of the given image.
            int w = geometricBitmap.getWidth();
            int h = geometricBitmap.getHeight();
            // Setting rotation
            Matrix mtx = new Matrix();
            mtx.postRotate(rotate);
            // Rotating Bitmap
            geometricBitmap = Bitmap.createBitmap(geometricBitmap, 0, 0, w, h, mtx, true);
        }

        return geometricBitmap;
    }

    private static Bitmap reduceDimensions(Bitmap actualBitmap) {

        if (actualBitmap.getHeight() > PHOTO_MAX_DIMENSION || actualBitmap.getWidth() > PHOTO_MAX_DIMENSION) {
            float biggerDimension = actualBitmap.getHeight() > actualBitmap.getWidth()
                    ? actualBitmap.getHeight()
                    : actualBitmap.getWidth();

            // Float division: for 4000x3000 the factor is 1000/4000 = 0.25, which gives 1000x750
            // and keeps the aspect ratio.
            float scaleFactor = PHOTO_MAX_DIMENSION / biggerDimension;
            int newHeight = Math.round(actualBitmap.getHeight() * scaleFactor);
            int newWidth = Math.round(actualBitmap.getWidth() * scaleFactor);
            return Bitmap.createScaledBitmap(actualBitmap, newWidth, newHeight, true);
        }

        return actualBitmap;
    }

    /**
     * Queries only the MediaStore DATA column and returns it from the first row; the cursor is
     * closed in finally on both the return and the exception paths.
     */
    public static String getRealPathFromURI(Context context, Uri contentUri)
    {
        Cursor cursor = null;
        try
        {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int columnIndex =
                    cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(columnIndex);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }

    private static Bitmap createBitmap(File tempFile) {
        BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
        // First pass reads only the image's width and height, without allocating pixels.
        bmpFactoryOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(tempFile.getAbsolutePath(), bmpFactoryOptions);

        int largerDimension = Math.max(bmpFactoryOptions.outHeight, bmpFactoryOptions.outWidth);
        int targetDimension = 1024; // XGA dimension resolution
        // Integer division: a 4000-pixel side gives 3, which BitmapFactory rounds down to the
        // power of two 2, giving 2000x1500 before reduceDimensions; sides under 1024 give 0, which
        // the decoder treats as 1.
        int scaleFactor = largerDimension / targetDimension;
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inSampleSize = scaleFactor;

        return BitmapFactory.decodeFile(tempFile.getAbsolutePath(), decodeOptions);
    }

    public static Uri getUriFromFileProvider(Context context, File file) {
        // The authority string must match the FileProvider declared in the app manifest, and the
        // file must lie in one of that provider's configured paths.
        return FileProvider.getUriForFile(context,
                "ar.com.mineren.mobile.provider",
                file);
    }

}
