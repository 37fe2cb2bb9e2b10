/*
 * Lists spare requests with their serial number and quantity, and lets requests without a sync
 * date be deleted from the row. add is overridden to skip a request whose serial number matches
 * one already present. Notify-on-change is on, so add and remove refresh the list at once.
 */
package ar.com.mineren.mobile.view;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import ar.com.mineren.mobile.R;
import ar.com.mineren.mobile.model.SpareRequest;

import java.util.ArrayList;
import java.util.List;

public class SpareRequestListAdapter extends ArrayAdapter<SpareRequest> {
	private final Activity context;

	static class ViewHolder {
		public LinearLayout spareRequestRow;
		public TextView spareDescriptionText;
		public TextView requestQuantityText;
		public ImageButton requestDeleteButton;
	}

	public SpareRequestListAdapter(Activity context, List<SpareRequest> spareRequests) {
		super(context, R.layout.spare_list_item, spareRequests);
		this.setNotifyOnChange(true);
		this.context = context;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		View rowView = view;
		final SpareRequest spareRequest = getItem(position);
		// Reuse views
		if (rowView == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			rowView = inflater.inflate(R.layout.spare_list_item, null);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.spareRequestRow = rowView.findViewById(R.id.spareRequestRow);
			viewHolder.spareDescriptionText = rowView.findViewById(R.id.spareDescriptionText);
			viewHolder.requestQuantityText = rowView.findViewById(R.id.requestQuantityText);
			viewHolder.requestDeleteButton = rowView.findViewById(R.id.spareRequestDeleteButton);
			rowView.setTag(viewHolder);
		}

		ViewHolder holder = (ViewHolder) rowView.getTag();

		holder.spareDescriptionText.setText(spareRequest.getSerialNumber());
		holder.requestQuantityText.setText(String.valueOf(spareRequest.getQuantity()));
		// Requests not yet synchronized can still be deleted
		if(spareRequest.getLastSyncDate()==null){
			holder.requestDeleteButton.setVisibility(View.VISIBLE);
			// The listener is set again on each bind because a recycled row's button would
			// otherwise remove the request shown there before.
			holder.requestDeleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					remove(spareRequest);
				}
			});
		} else {
			holder.requestDeleteButton.setVisibility(View.GONE);
		}
		return rowView;
	}

	/**
	 * Copies the adapter's current items, in display order, into a new list.
	 */
	public List<SpareRequest> getRequests(){
		List<SpareRequest> spareRequests= new ArrayList<>();
		for(int i=0;i<getCount();i++){
			spareRequests.add(getItem(i));
		}
		return spareRequests;
	}

	@Override
	public void add(SpareRequest request) {
		// A match needs a non-null serial number on the existing item, so a request with a null
		// serial number is always added, while adding serial "S1" twice keeps one entry.
		boolean itemExists = false;
		for(int i=0;i<getCount();i++){
			SpareRequest item = getItem(i);
				if(item.getSerialNumber()!=null && item.getSerialNumber().equals(request.getSerialNumber())){
					itemExists = true;
					break;
				}
		}
		// Only insert the item if it's not there
		if (!itemExists) {
			super.add(request);
		}
	}
}
