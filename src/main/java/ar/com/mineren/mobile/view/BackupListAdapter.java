/*
 * Shows assets in an ArrayAdapter row, with the article description in bold and the serial number
 * below it. Rows are reused: a newly inflated row gets a ViewHolder stored as its tag, and a
 * recycled row gets its holder back from the tag before the texts are set again.
 */
package ar.com.mineren.mobile.view;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ar.com.mineren.mobile.R;
import ar.com.mineren.mobile.model.Asset;

import java.util.List;

public class BackupListAdapter extends ArrayAdapter<Asset> {
    static class ViewHolder {
        public TextView backupAssetSerialNumberText;
        public TextView backupAssetNameText;
    }

    private final Activity context;
    /**
     * The same list that is handed to ArrayAdapter, so getView reads positions directly from it.
     */
    private final List<Asset> backups;

    public BackupListAdapter(Activity context, List<Asset> backups) {
        super(context, R.layout.backup_row, backups);
        this.context = context;
        this.backups = backups;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder viewHolder;
        if (view == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            //Inflar el modelo de la fila
            view = inflater.inflate(R.layout.backup_row, null);
            viewHolder = new ViewHolder();
            view.setTag(viewHolder);

            viewHolder.backupAssetNameText = view.findViewById(R.id.backupAssetNameText);
            viewHolder.backupAssetSerialNumberText = view.findViewById(R.id.backupAssetSerialNumberText);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        Asset asset = backups.get(position);

        // An asset with no article shows an empty name, which overwrites any text left from a
        // recycled row.
        viewHolder.backupAssetNameText.setText(asset.getArticle() != null ? asset.getArticle().getDescription() : "");
        viewHolder.backupAssetSerialNumberText.setText("SN: " +asset.getSerialNumber());
        viewHolder.backupAssetNameText.setTypeface(null, Typeface.BOLD);

        return view;
    }
}
