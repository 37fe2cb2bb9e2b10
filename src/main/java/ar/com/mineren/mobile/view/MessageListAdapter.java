/*
 * Binds each Message to a message_row view for a list, reusing inflated rows through a ViewHolder
 * stored as the row's tag. getView fills the code, formatted date, content, order id and order
 * status. It resets colors and typefaces on every call so a recycled row keeps nothing from its
 * previous message, hides the order id and status lines when they carry no value, and paints the
 * priority strip from the message's priority. Items are read by position from the list given to
 * the constructor.
 */
package ar.com.mineren.mobile.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import ar.com.mineren.mobile.R;
import ar.com.mineren.mobile.model.Message;
import ar.com.mineren.mobile.model.Priority;

import java.util.List;

public class MessageListAdapter extends ArrayAdapter<Message> {
	private final Activity context;
	private final List<Message> messages;
	
	/**
	 * Holds the row's child views so findViewById runs only once per inflated row; it is attached
	 * with setTag and read back on every bind.
	 */
	static class ViewHolder {
		public LinearLayout messageRow;
		public TextView codeText;
		public TextView orderIdText;
		public TextView orderStatusText;
		public TextView dateText;
		public TextView contentText;
		public TextView priority;
	}

	public MessageListAdapter(Activity context, List<Message> messages) {
		super(context, R.layout.message_row, messages);
		this.context = context;
		this.messages = messages;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		View rowView = view;
		// Reuse views
		if (rowView == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			rowView = inflater.inflate(R.layout.message_row, null);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.messageRow = rowView.findViewById(R.id.messageRow);
			viewHolder.priority = rowView.findViewById(R.id.priority);
			
			viewHolder.codeText = rowView.findViewById(R.id.codeText);
			viewHolder.dateText = rowView.findViewById(R.id.dateText);
			viewHolder.contentText = rowView.findViewById(R.id.contentText);
			viewHolder.orderIdText = rowView.findViewById(R.id.orderIdText);
			viewHolder.orderStatusText = rowView.findViewById(R.id.orderStatusText);
		
			rowView.setTag(viewHolder);
		}

		ViewHolder holder = (ViewHolder) rowView.getTag();
		Message message = messages.get(position);

		holder.codeText.setText(Integer.toString(message.getCode()));
		String dateFormatString = "dd/MM/yyyy kk:mm";
		CharSequence dateString = DateFormat.format(dateFormatString, message.getDate());
		holder.dateText.setText(dateString);
		holder.contentText.setText(message.getContent());
		// The order id is printed even when it is zero, but that case is hidden further down.
		holder.orderIdText.setText("Nro Incidente: " + Integer.toString(message.getOrderId()));
		String orderStatusDescription = (message.getOrderStatus() != null ? message.getOrderStatus().getDescription() : "");
		holder.orderStatusText.setText("Instancia: " + orderStatusDescription);

		// Default color
		holder.codeText.setTextColor(Color.BLACK);
		holder.dateText.setTextColor(Color.BLACK);
		holder.contentText.setTextColor(Color.BLACK);
		
		if(message.getOrderId()!=0){
			holder.orderIdText.setTextColor(Color.BLACK);
		}
		if(message.getOrderStatus()!=null){
			holder.orderStatusText.setTextColor(Color.BLACK);
		}
		
		holder.codeText.setTypeface(null, Typeface.NORMAL);
		holder.dateText.setTypeface(null, Typeface.NORMAL);
		holder.contentText.setTypeface(null, Typeface.NORMAL);
		holder.orderIdText.setTypeface(null, Typeface.NORMAL);
		holder.orderStatusText.setTypeface(null, Typeface.NORMAL);
		
		// Visibility is set in both branches because a recycled row may have been hidden or shown
		// for an earlier message.
		if(message.getOrderId()==0){
			holder.orderIdText.setVisibility(View.GONE);
		} else {
			holder.orderIdText.setVisibility(View.VISIBLE);
		}
		
		// A status counts as absent when it is null or its id is 0; either way the line is hidden.
		if(message.getOrderStatus()==null||message.getOrderStatus().getId()==0){
			holder.orderStatusText.setVisibility(View.GONE);
		} else {
			holder.orderStatusText.setVisibility(View.VISIBLE);
		}

		holder.priority.setBackgroundColor(Priority.getColor(message.getPriority()));

		return rowView;
	}


}
