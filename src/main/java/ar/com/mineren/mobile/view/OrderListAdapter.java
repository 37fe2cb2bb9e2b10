/*
 * Shows orders in a list and filters them by a text query. Two references are kept: ordersBase,
 * the last full list passed in, and orders, what is currently displayed. searchByQuery rebuilds
 * orders from ordersBase and then replaces the adapter's own items with it, and getView reads rows
 * from orders by position. Row color, weight and background depend on whether the order is closed
 * or read.
 */
package ar.com.mineren.mobile.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ar.com.mineren.mobile.R;
import ar.com.mineren.mobile.model.Order;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OrderListAdapter extends ArrayAdapter<Order> {
	private final Activity context;
	private List<Order> orders;
	private List<Order> ordersBase;
	private Date ordersLastSyncDate;

	static class ViewHolder {
		public LinearLayout orderRow;
		public ImageView isSynchronized;
		public ImageView needCountersRecovery;
		public TextView orderIdText;
		public TextView commentText;
		public TextView clientText;
		public TextView assetText;
		public TextView assetSerialNumber;
		public TextView dateText;
		public TextView dueDateStatusView;
	}
	
	public OrderListAdapter(Activity context, List<Order> orders, Date ordersLastSyncDate) {
		// The adapter is given a copy, so its own clear and addAll calls change that copy and not
		// the caller's list.
		super(context, R.layout.order_row, new ArrayList<>(orders));
		this.context = context;
		this.orders = orders;
		this.ordersBase = orders;
		this.ordersLastSyncDate = ordersLastSyncDate;
	}

	public void setOrdersLastSyncDate(Date ordersLastSyncDate) {
		this.ordersLastSyncDate = ordersLastSyncDate;
	}

	/**
	 * Replaces both the full and the displayed list, dropping any active filter, and reloads the
	 * adapter's items.
	 */
	public void setOrders(List<Order> orders) {
		this.orders = orders;
		this.ordersBase = orders;

		this.clear();
		this.addAll(orders);

		notifyDataSetChanged();
	}

	public void searchByQuery(String query) {
		// Matching is a case-insensitive substring test on asset serial number, client name,
		// branch name and, when present, sector description; for example "lab" matches a client
		// named "LAB Sur". A null or empty query, or an empty base list, restores the full list.
		if (ordersBase.size() > 0 && query != null && !query.isEmpty()) {
			// Perform the filtering.
			ArrayList<Order> filteredOrders = new ArrayList<>();
			for (Order orderItem : ordersBase) {
				if (orderItem.getAsset().getSerialNumber().toLowerCase().contains(query.toLowerCase()) ||
					orderItem.getClient().getName().toLowerCase().contains(query.toLowerCase()) ||
					orderItem.getBranch().getName().toLowerCase().contains(query.toLowerCase()) ||
					(orderItem.getSector() != null && orderItem.getSector().getDescription().toLowerCase().contains(query.toLowerCase()))
				) {
					filteredOrders.add(orderItem);
				}
			}
			// Set the display list
			orders = filteredOrders;
		} else {
			// Reset the display list
			orders = ordersBase;
		}
		// The adapter's items are replaced as well so that its count matches the orders list that
		// getView indexes into.
		this.clear();
		this.addAll(orders);
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		View rowView = view;
		// Reuse views
		if (rowView == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			rowView = inflater.inflate(R.layout.order_row, null);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.orderRow = rowView.findViewById(R.id.orderRow);
			viewHolder.orderIdText = rowView.findViewById(R.id.orderIdText);
			viewHolder.clientText = rowView.findViewById(R.id.clientText);
			viewHolder.assetText = rowView.findViewById(R.id.assetText);
			viewHolder.assetSerialNumber = rowView.findViewById(R.id.assetSerialNumber);
			viewHolder.dueDateStatusView = rowView.findViewById(R.id.dueDateStatusView);
			viewHolder.dateText = rowView.findViewById(R.id.dateText);
			viewHolder.commentText = rowView.findViewById(R.id.comentario);
			viewHolder.isSynchronized = rowView.findViewById(R.id.issynchronized);
			viewHolder.needCountersRecovery = rowView.findViewById(R.id.needCountersRecovery);
			rowView.setTag(viewHolder);
		}

		ViewHolder holder = (ViewHolder) rowView.getTag();
		Order order = orders.get(position);

		holder.orderIdText.setText(order.getCode());
		holder.clientText.setText(order.getClient().getName() + " - " + order.getBranch().getName() + " - " + (order.getSector()!=null ? order.getSector().getDescription() : "NA"));
		holder.assetText.setText(order.getActiveAsset().getArticle()!=null?order.getActiveAsset().getArticle().getDescription():"null");
		holder.assetSerialNumber.setText(order.getActiveAsset().getSerialNumber());
		String dateFormatString = "dd/MM/yyyy kk:mm";
		CharSequence dateString = DateFormat.format(dateFormatString, order.getDateEntry());
		holder.dateText.setText(dateString);
		// The due-date dot is shown only for open orders that have a due date. Its color is set on
		// the background drawable's layer with id statusCircleShape, which the layout's background
		// must provide as a LayerDrawable holding a GradientDrawable.
		if(!order.getStatus().isClosedStatus() && order.getDueDate()!=null){
			holder.dueDateStatusView.setVisibility(TextView.VISIBLE);
			LayerDrawable statusLayerDrawable = (LayerDrawable)holder.dueDateStatusView.getBackground();
			GradientDrawable statusCircle = (GradientDrawable) statusLayerDrawable.findDrawableByLayerId(R.id.statusCircleShape);
			int dueDateStatusColor = UIHelper.getColorForOrderDueStatus(order.getDueStatus());
			statusCircle.setColor(dueDateStatusColor);
		} else {
			holder.dueDateStatusView.setVisibility(TextView.INVISIBLE);
		}
		String commentTypeAndStatus = (order.getType() != null ? order.getType().getDescription() + "-" : "") + order.getStatus().getDescription();
		// Texts longer than 26 characters are cut to their first 25 plus "...", so a 30-character
		// text becomes 28 characters, while one of exactly 26 is kept whole.
		if(commentTypeAndStatus.length()>26){
			commentTypeAndStatus = commentTypeAndStatus.substring(0,25)+"...";
		}

		holder.commentText.setText(commentTypeAndStatus);
		holder.commentText.setTypeface(null, Typeface.ITALIC);
		//Ultima Sincronizacion vs Ultima Actualizacion
		if (order.isPendingToSync()) {
			holder.isSynchronized.setImageResource(R.drawable.cloud);
		} else {
			holder.isSynchronized.setImageResource(R.drawable.cloud_checked);
		}

		// INVISIBLE, unlike GONE, keeps the icon's space, so the row layout is the same either
		// way.
		if (order.getBranch().hasAssetsForCountersRecovery()) {
			holder.needCountersRecovery.setVisibility(View.VISIBLE);
		} else {
			holder.needCountersRecovery.setVisibility(View.INVISIBLE);
		}

		// Closed orders are drawn in gray, all others in black.
		int orderRowColor = order.getStatus().isClosedStatus()?Color.GRAY:Color.BLACK;
		holder.orderIdText.setTextColor(orderRowColor);
		holder.clientText.setTextColor(orderRowColor);
		holder.assetText.setTextColor(orderRowColor);
		holder.assetSerialNumber.setTextColor(orderRowColor);
		holder.dateText.setTextColor(orderRowColor);
		holder.commentText.setTextColor(orderRowColor);

		// Unread orders are bold on a white row; read ones are normal weight on light gray (230,
		// 230, 230). The comment text gets no weight here and stays italic.
		int fontFormat = !order.isRead()? Typeface.BOLD: Typeface.NORMAL;
		holder.orderIdText.setTypeface(null, fontFormat);
		holder.clientText.setTypeface(null, fontFormat);
		holder.assetText.setTypeface(null, fontFormat);
		holder.assetSerialNumber.setTypeface(null, fontFormat);
		holder.dateText.setTypeface(null, fontFormat);
		
		if(order.isRead()){
			holder.orderRow.setBackgroundColor(Color.rgb(230, 230, 230));
		} else {
			holder.orderRow.setBackgroundColor(Color.WHITE);
		}

		return rowView;
	}



}
