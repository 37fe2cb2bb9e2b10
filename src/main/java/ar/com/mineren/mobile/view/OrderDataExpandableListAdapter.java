/*
 * Feeds an expandable list with three fixed groups: order history entries, log entries and spare
 * requests. Their indices are the GROUP_POS constants, and their titles are added in the
 * constructor in the same order. getChildrenCount and getChild pick the backing list by group
 * index, and getChildView uses getChild to fill one shared orderhistory_row layout differently per
 * group. For history rows it also asks the DAO for the entry's causes and picks a cloud icon from
 * the update and sync dates.
 */
package ar.com.mineren.mobile.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ar.com.mineren.mobile.R;
import ar.com.mineren.mobile.db.OrderHistoryDAO;
import ar.com.mineren.mobile.model.OrderCause;
import ar.com.mineren.mobile.model.OrderHistory;
import ar.com.mineren.mobile.model.OrderLog;
import ar.com.mineren.mobile.model.SpareRequest;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OrderDataExpandableListAdapter extends BaseExpandableListAdapter {

    private Context _context;
    private List<String> _listDataHeader; // header titles
    private List<OrderHistory> _orderHistory;
    private List<OrderLog> _orderLog;
    private List<SpareRequest> _orderSpareParts;
    /**
     * Optional source of causes for history rows; when null, loadCauses returns an empty string.
     */
    private OrderHistoryDAO _orderHistoryDAO;

    /**
     * Group indices; they must match the order in which titles are added to _listDataHeader in the
     * constructor.
     */
    public final static int GROUP_POS_HISTORY = 0;
    public final static int GROUP_POS_LOG = 1;
    public final static int GROUP_POS_SPARE = 2;

    public OrderDataExpandableListAdapter(Context context, List<OrderHistory> orderHistory, List<OrderLog> orderLog, List<SpareRequest> orderSpareParts, OrderHistoryDAO orderHistoryDAO) {
        this._context = context;
        this._listDataHeader = new ArrayList<>();
        _orderHistoryDAO = orderHistoryDAO;

        _listDataHeader.add("Instancias");
        _listDataHeader.add("Bitácora");
        _listDataHeader.add("Repuestos");
        _orderHistory = orderHistory;
        _orderLog = orderLog;
        _orderSpareParts = orderSpareParts;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        Object o = null;
        switch (groupPosition) {
            case GROUP_POS_HISTORY:
                o = _orderHistory.get(childPosition);
                break;
            case GROUP_POS_LOG:
                o = _orderLog.get(childPosition);
                break;
            case GROUP_POS_SPARE:
                o = _orderSpareParts.get(childPosition);
                break;

        }
        return o;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain child positions and repeat across groups, which is consistent with
        // hasStableIds returning false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        // Every group shares the same row layout, so a recycled view may come from any group; each
        // case below sets all three widgets so nothing from an earlier row remains.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.orderhistory_row, null);
        }

        TextView orderHistoryAudit = convertView.findViewById(R.id.orderHistorySummary);
        TextView orderHistoryCauses = convertView.findViewById(R.id.causesValueText);
        ImageView isSynchronized = convertView.findViewById(R.id.issynchronized);

        switch (groupPosition) {
            case GROUP_POS_HISTORY:
                OrderHistory orderHistory = (OrderHistory) getChild(groupPosition,childPosition);
                orderHistoryCauses.setText(loadCauses(orderHistory));
                orderHistoryAudit.setText(orderHistory.toString());
                isSynchronized.setVisibility(View.VISIBLE);

                //Ultima Sincronizacion vs Ultima Actualizacion
                Date lastUpdate = orderHistory.getLastUpdateDate();
                Date lastSync = orderHistory.getLastSyncDate();
                // The row shows as pending when it was updated and either never synced or synced
                // before the last update. For example, lastUpdate 10:30 and lastSync 10:00 give
                // the plain cloud, while lastSync 11:00, or no lastUpdate at all, gives
                // cloud_checked.
                if (lastUpdate!=null&&(lastSync==null || lastSync.compareTo(lastUpdate)<0)) {
                    isSynchronized.setImageResource(R.drawable.cloud);
                } else {
                    isSynchronized.setImageResource(R.drawable.cloud_checked);
                }
            break;
            case GROUP_POS_LOG:
                OrderLog orderLog = (OrderLog) getChild(groupPosition,childPosition);
                String orderLogDate = DateFormat.format("dd-MM-yyyy", orderLog.getDate()).toString();
                String logSummary = orderLogDate + " - " + orderLog.getUsername();
                orderHistoryAudit.setText(logSummary);
                orderHistoryCauses.setText(orderLog.getDetails());
                isSynchronized.setVisibility(View.GONE);
            break;

            case GROUP_POS_SPARE:
                SpareRequest request = (SpareRequest) getChild(groupPosition,childPosition);
                // A request tied to a spare shows that spare's description, otherwise its serial
                // number, each followed by the quantity, e.g. "Filter  [Cant: 2]".
                if (request.getSpare() != null) {
                    orderHistoryAudit.setText(request.getSpare().getDescription() + "  [Cant: " + request.getQuantity() + "]");
                } else {
                    orderHistoryAudit.setText(request.getSerialNumber() + "  [Cant: " + request.getQuantity() + "]");
                }
                orderHistoryCauses.setText("");
                isSynchronized.setVisibility(View.GONE);
            break;

            default:
                orderHistoryAudit.setText((String) getChild(groupPosition, childPosition));
                orderHistoryCauses.setText("");
                isSynchronized.setVisibility(View.GONE);
            break;

        }
        // Applied after the switch so the secondary line is italic for every group.
        orderHistoryCauses.setTypeface(null, Typeface.ITALIC);


        return convertView;
    }

    /**
     * Joins the descriptions of the entry's causes with ", " between them, so causes "A" and "B"
     * give "A, B" and an empty result list gives "". A DAO lookup runs on every bind of a history
     * row.
     */
    private String loadCauses(OrderHistory orderHistory){
        if(_orderHistoryDAO!=null) {
            ArrayList<OrderCause> orderCauseList = _orderHistoryDAO.findCausesByOrderHistory(orderHistory);
            StringBuilder causesArmedText = new StringBuilder();
            for (OrderCause cause : orderCauseList) {
                if (causesArmedText.length() != 0)
                    causesArmedText.append(", ");
                causesArmedText.append(cause.getDescription());
            }
            return causesArmedText.toString();
        }
        return "";
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Unknown group indices report zero children.
        int count = 0;
        switch (groupPosition) {
            case GROUP_POS_HISTORY:
                count = _orderHistory.size();
                break;
            case GROUP_POS_LOG:
                count = _orderLog.size();
                break;
            case GROUP_POS_SPARE:
                count = _orderSpareParts.size();
                break;
        }
        return count;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this._listDataHeader.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        // Always 3, from the titles added in the constructor.
        return this._listDataHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String headerTitle = (String) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_group, null);
        }

        TextView lblListHeader = convertView
                .findViewById(R.id.listGroupHeaderText);
        lblListHeader.setTypeface(null, Typeface.BOLD);
        lblListHeader.setText(headerTitle);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
