/*
 * Adapts a list of order media to an AdapterView of cells, each with a 128-pixel square thumbnail
 * and a capture-date caption. Images load through Glide with a placeholder, other media get a
 * scaled microphone drawable, and a missing capture date shows a string resource instead. The
 * adapter works on the caller's list directly, so its remove methods change that list. It also
 * builds the per-order storage path under the public Documents directory.
 */
package ar.com.mineren.mobile.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ar.com.mineren.mobile.R;
import ar.com.mineren.mobile.model.OrderMedia;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

public class MediaAdapter extends BaseAdapter {

    public static final String LOG_TAG = "MediaAdapter";

    private Context mcontext;
    public static final String ORDER_MEDIA_DIR = "order_media";
    private ArrayList<OrderMedia> orderMediaFiles = null;
    private LayoutInflater inflater;

    public MediaAdapter(Context c, ArrayList<OrderMedia> files) {
        this.mcontext = c;
        this.inflater = LayoutInflater.from(c);
        this.orderMediaFiles = files;
    }
    @Override
    public int getCount() {
        return orderMediaFiles.size();
    }

    @Override
    public Object getItem(int position) {
        return orderMediaFiles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ImageView imageView;
        TextView quoteView;

        if (view == null) {
            view = inflater.inflate(R.layout.mediacell_view, parent, false);
            // Child views are stored as tags keyed by their own ids, so recycled cells skip
            // findViewById.
            view.setTag(R.id.madiacell_image, view.findViewById(R.id.madiacell_image));
            view.setTag(R.id.mediacell_text, view.findViewById(R.id.mediacell_text));
        }
        imageView = (ImageView) view.getTag(R.id.madiacell_image);
        quoteView = (TextView) view.getTag(R.id.mediacell_text);

        OrderMedia m = orderMediaFiles.get(position);
        if (m.isImageFormat()) {
            Glide.with(mcontext).load(m.getDisplayablePath()).asBitmap()
                    .override(128, 128)
                    .placeholder(R.drawable.image_placeholder).into(imageView);
        }
        else{
            //-- Recupero el thumbnail de un audio
            Bitmap thumbImage = ThumbnailUtils.extractThumbnail(
                    BitmapFactory.decodeResource(mcontext.getResources(), R.drawable.microphone), 128, 128);
            imageView.setImageBitmap(thumbImage);
        }
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        if (m.getCaptureDate()!=null) {
            quoteView.setText(DateFormat.format("yyyy-MM-dd kk:mm", m.getCaptureDate()).toString());
        } else {
            quoteView.setText(R.string.capture_other_user);
        }

        return view;
    }

    /**
     * Builds <Documents>/order_media/<orderId>; for example, order 42 gives .../order_media/42.
     * The directory is not created here.
     */
    public static String getOrderMediaDirectory(Context context, int orderId){
        File mydir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        return mydir.toString()+"/"+ORDER_MEDIA_DIR+"/"+String.valueOf(orderId);
    }

    /**
     * Neither remove method notifies the adapter, so callers must call notifyDataSetChanged for
     * the view to update; remove(int) removes by index and this one by equality.
     */
    public void remove(OrderMedia m){
        this.orderMediaFiles.remove(m);
    }

    public void remove(int position){
        this.orderMediaFiles.remove(position);
    }
}
