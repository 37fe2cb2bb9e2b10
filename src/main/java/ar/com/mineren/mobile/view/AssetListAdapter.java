/*
 * Feeds a RecyclerView with asset rows and lets a text query narrow the list. Two references are
 * kept: assetsBase holds the full list from the constructor or setAssets, and assets holds what is
 * displayed, which is either that same list or a filtered copy built by searchByQuery. Each bound
 * row shows sector, model and serial number. It then shows either the age of the oldest take,
 * measured from the adapter's creation time, with a click that opens the counters recovery screen,
 * or a pending-upload notice with no click action.
 */
package ar.com.mineren.mobile.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ar.com.mineren.mobile.R;
import ar.com.mineren.mobile.activities.AssetCountersRecoveryActivity;
import ar.com.mineren.mobile.model.Asset;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class AssetListAdapter extends RecyclerView.Adapter<AssetListAdapter.ViewHolder> {

    private ArrayList<Asset> assets;
    /**
     * Unfiltered list; searchByQuery always filters from it, so successive queries do not narrow
     * each other.
     */
    private ArrayList<Asset> assetsBase;

    /**
     * Reference time for the day counts, fixed at construction; setAssets does not reset it.
     */
    private Date createDate;

    /**
     * Both fields point to the same list object that was passed in, not to a copy.
     */
    public AssetListAdapter(ArrayList<Asset> a) {
        this.assets = a;
        this.assetsBase = a;
        createDate = new Date();
    }

    public void setAssets(ArrayList<Asset> a){
        this.assets = a;
        this.assetsBase = a;
        notifyDataSetChanged();
    }

    public ArrayList<Asset> getAssets(){
        return assets;
    }

    public void searchByQuery(String query){
        // An empty base list, or a null or empty query, restores the full list. Otherwise the
        // match is a case-insensitive substring test on serial number, model or sector; for
        // example, the query "ab" matches the serial "XAB12".
        if (assetsBase.size() > 0 &&query != null&&!query.isEmpty()) {

            ArrayList<Asset> locatedAssets = new ArrayList<Asset>();
            for (Asset a : assetsBase){

                if (a.getSerialNumber()     .toLowerCase().contains(query.toLowerCase()) ||
                    a.getModelDescription() .toLowerCase().contains(query.toLowerCase()) ||
                    a.getSectorDescription().toLowerCase().contains(query.toLowerCase())){
                    locatedAssets.add(a);
                }
            }

            // While a query is active, getAssets returns this filtered list rather than the full
            // one.
            this.assets = locatedAssets;
        }
        else{
            this.assets = assetsBase;
        }

        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.asset_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        Asset a = assets.get(position);
        holder.asset = a;
        holder.sectorText.setText("Sector: "+a.getSectorDescription());
        holder.modelText.setText(a.getModelDescription());
        holder.serialNumberText.setText(a.getSerialNumber());

        if (!a.isPendingToUpdateCountersRecovery()) {
            String strDate = "";

            if (a.getOldestTakeDate() != null) {
                Date olderTkDate = a.getOldestTakeDate();
                long diff = createDate.getTime() - olderTkDate.getTime();
                String tkDate = DateFormat.format("dd/MM/yyyy ", olderTkDate).toString();
                // TimeUnit conversion truncates to whole days, so a take 47 hours before creation
                // shows as 1 día.
                long diffDays = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);

                strDate = "Última Toma: " + tkDate + " (" + diffDays + " días)";
            } else {
                strDate = "Última Toma: (nunca)";
            }

            holder.takeDateText.setText(strDate);
            holder.takeDateText.setTextColor(Color.rgb(255, 128, 0));

            // The listener reads holder.asset at click time, so a recycled holder opens the asset
            // it is bound to at that moment.
            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = v.getContext();
                    Intent intent = new Intent(context, AssetCountersRecoveryActivity.class);
                    intent.putExtra("EXTRA_ASSET", holder.asset);
                    context.startActivity(intent);
                }
            });
        } else {
            holder.takeDateText.setText("Pendiente de subir los cambios");
            holder.takeDateText.setTextColor(Color.rgb(51, 102, 0));
            // Clearing the listener is needed because holders are recycled; otherwise a pending
            // row could keep the listener from an earlier non-pending asset.
            holder.mView.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        return assets.size();
    }

    /**
     * Looks up the row's child views once per inflated row; asset is reassigned on every bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public Asset asset;
        public final View mView;

        public final TextView sectorText;
        public final TextView modelText;
        public final TextView serialNumberText;
        public final TextView takeDateText;
        public final LinearLayout layout;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            sectorText = view.findViewById(R.id.sectorText);
            modelText = view.findViewById(R.id.modelText);
            serialNumberText = view.findViewById(R.id.serialNumberText);
            takeDateText = view.findViewById(R.id.takeDateText);
            layout = view.findViewById(R.id.assetRow);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + serialNumberText.getText() + "'";
        }
    }
}
