/*
 * Shows each SupplyRequest in a list as one multi-line text row with Spanish labels. When getView
 * gets no recycled row, it inflates the row layout, caches the row's TextView in a ViewHolder
 * stored as the view's tag, and then fills the text from the request at that position.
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
import ar.com.mineren.mobile.model.SupplyRequest;

import java.util.List;

public class SupplyRequestListAdapter extends ArrayAdapter<SupplyRequest> {
    private final Activity context;
    /**
     * Kept so getView can look up the request for each row position.
     */
    private final List<SupplyRequest> requests;

    public SupplyRequestListAdapter(Activity context, List<SupplyRequest> requests) {
        super(context, R.layout.supply_request_row, requests);
        this.context = context;
        this.requests = requests;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        if (rowView == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            // Inflated without a parent, and the ListView attaches it; the holder is set as the
            // tag here, so the cast below works for fresh and recycled rows alike.
            rowView = inflater.inflate(R.layout.supply_request_row, null);

            ViewHolder viewHolder = new ViewHolder();
            rowView.setTag(viewHolder);

            viewHolder.supplyRequestTextView = rowView.findViewById(R.id.supplyRequestTextView);
        }

        ViewHolder holder = (ViewHolder) rowView.getTag();

        SupplyRequest orderRequest = requests.get(position);

        // Article, client, branch and date may be null and then show as empty text, or "No
        // Definido" for the date; serial number, cause and comments are used as they come.
        holder.supplyRequestTextView.setText("Serial Number: " + orderRequest.getSerialNumber()
                + "\nMotivo: " + orderRequest.getCause().getDescription()
                + "\nObservaciones: " + orderRequest.getComments()
                + "\nModelo: " + (orderRequest.getArticleGeneric() != null ? orderRequest.getArticleGeneric().getDescription() : "")
                + "\nEmpresa: " + (orderRequest.getClient() != null ? orderRequest.getClient().getName() : "")
                + " Sucursal: " + (orderRequest.getBranch() != null ? orderRequest.getBranch().getName() : "")
                + "\nFecha: " + (orderRequest.getRequestDate() != null ? DateFormat.format("dd/MM/yyyy kk:mm", orderRequest.getRequestDate()) : "No Definido"));

        // Reset on every bind so that a recycled row always ends up black and normal weight.
        holder.supplyRequestTextView.setTextColor(Color.BLACK);
        holder.supplyRequestTextView.setTypeface(null, Typeface.NORMAL);

        return rowView;
    }

    static class ViewHolder {
        public LinearLayout supplyRequestRow;
        public TextView supplyRequestTextView;
    }


}
