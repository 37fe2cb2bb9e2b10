/*
 * Feeds a RecyclerView with branch rows. Each row shows the client and branch name, the address,
 * the distance from a given location and a machine count, and tapping a row opens the counters
 * recovery asset list for that branch. branchesBase keeps the full list from the constructor or
 * setBranches, and branches holds what is shown, which is either that same list or a copy filtered
 * by searchByQuery. A location only arrives through setBranches, so rows bound before that show a
 * dash for distance.
 */
package ar.com.mineren.mobile.view;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ar.com.mineren.mobile.R;
import ar.com.mineren.mobile.activities.CountersRecAssetListActivity;
import ar.com.mineren.mobile.model.Branch;

import java.util.ArrayList;

public class BranchListAdapter extends RecyclerView.Adapter<BranchListAdapter.ViewHolder> {

    private static final String LOG_TAG = "BranchListAdapter";
    private ArrayList<Branch> branches;
    private ArrayList<Branch> branchesBase;
    /**
     * Null until setBranches supplies a location; a null location also turns off the distance
     * shown on every row.
     */
    private Location location = null;

    public BranchListAdapter(ArrayList<Branch> a) {
        this.branches = a;
        this.branchesBase = a;
    }

    public void setBranches(ArrayList<Branch> a, Location location){
        this.branches = a;
        this.branchesBase = a;
        this.location = location;
        notifyDataSetChanged();
    }

    public ArrayList<Branch> getBranches(){
        return branches;
    }

    public void searchByQuery(String query){
        // Filtering always starts from branchesBase and matches the query, ignoring case, as a
        // substring of the branch name or its client's name. An empty base, or a null or empty
        // query, restores the full list.
        if (branchesBase.size() > 0 &&query != null&&!query.isEmpty()) {

            ArrayList<Branch> locatedBranches = new ArrayList<Branch>();
            for (Branch b : branchesBase){

                if (b.getName().toLowerCase().contains(query.toLowerCase()) ||
                    b.getClient().getName().toLowerCase().contains(query.toLowerCase())){
                    locatedBranches.add(b);
                }
            }

            this.branches = locatedBranches;
        }
        else{
            this.branches = branchesBase;
        }

        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.branch_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        Branch b = branches.get(position);

        holder.branch = b;
        holder.branchText.setText(b.getClient().getName() + " - " + b.getName());
        holder.addressText.setText("Dirección: "+b.getFullAddress());

        if (this.location != null && b.hasLocation()) {
            Location dest = new Location("Branch");
            // Coordinates are stored as strings and parsed here. distanceTo returns meters, so
            // 2345 m becomes 2.35 after dividing and formatting to two decimals; the decimal
            // separator follows the default locale.
            dest.setLatitude(Double.parseDouble(b.getLatitude()));
            dest.setLongitude(Double.parseDouble(b.getLongitude()));
            float distanceKM = dest.distanceTo(this.location) / 1000;
            String distance =  String.format("%.2f", distanceKM);
            holder.distanceText.setText("Distancia: "+distance+" Km");
        } else {
            holder.distanceText.setText("Distancia: - Km");
        }

        String countStr = "Cantidad de Máquinas: "+b.getCountersRecQuantity();
        holder.assetForRecoveryText.setText(countStr);

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                Intent intent = new Intent(context, CountersRecAssetListActivity.class);

                // holder.branch is read at click time, so a recycled holder opens the branch it is
                // currently bound to; the client is also sent as its own extra.
                intent.putExtra("BRANCH_KEY", holder.branch);
                intent.putExtra("CLIENT_KEY", holder.branch.getClient());

                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return branches.size();
    }

    /**
     * Looks up the row's child views once per inflated row.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public Branch branch;
        public final View mView;

        public final TextView branchText;
        public final TextView addressText;
        public final TextView distanceText;
        public final TextView assetForRecoveryText;
        public final LinearLayout layout;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            branchText = view.findViewById(R.id.branchText);
            addressText = view.findViewById(R.id.addressText);
            distanceText = view.findViewById(R.id.distanceText);
            assetForRecoveryText = view.findViewById(R.id.assetForRecoveryText);
            layout = view.findViewById(R.id.assetRow);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + branchText.getText() + "'";
        }
    }
}
