/*
 * Wizard page where the user enters the order's cost: a service amount, a cost per distance unit
 * and a distance amount. On first creation the active ServiceCost for the order's branch is read
 * through the DAO from bindDBService and prefills the service and unit fields; after recreation
 * the ServiceCost comes from the saved state instead. Whenever one of the three fields loses
 * focus, the total shown is recomputed as service + unit × amount + extra, rounded to two places.
 * validateInput requires all three fields to parse as numbers, and saveData copies them into the
 * OrderCost passed to the status-change holder.
 */
package ar.com.mineren.mobile.activities.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import ar.com.mineren.mobile.R;
import ar.com.mineren.mobile.activities.StatusChangeActivity;
import ar.com.mineren.mobile.db.DBAdapter;
import ar.com.mineren.mobile.db.ServiceCostDAO;
import ar.com.mineren.mobile.model.Order;
import ar.com.mineren.mobile.model.OrderCost;
import ar.com.mineren.mobile.model.ServiceCost;
import ar.com.mineren.mobile.view.IStatusChangeDataHolder;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

public class OrderCostDataFragment extends WizardPageFragment implements IFragmentWithDB {
    /**
     * The single OrderCost filled by saveData and returned by getOrderCost; it holds no entered
     * values until saveData runs.
     */
    private OrderCost orderCost = new OrderCost();
    private static final String STATE_ACTIVE_SERVICE_COST = "ACTIVE_SERVICE_COST";
    private Order order;
    private ServiceCostDAO serviceCostDAO;

    // Valors calculados
    private ServiceCost activeServiceCost;

    private TextView costServiceText;
    private TextView costDistanceUnitText;
    private TextView costDistanceAmountText;
    private TextView totalCostText;

    /**
     * Start at 0 or the prefilled values and change when their field loses focus. costExtra is
     * never assigned in this class, so it stays 0.
     */
    private double costService;
    private double costDistanceUnit;
    private double costDistanceAmount;
    private double costExtra;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_order_cost, container,
                false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        order = ((StatusChangeActivity) this.getActivity()).getOrder();

        // Asigna la vista
        costServiceText = getActivity().findViewById(
                R.id.costServiceText);
        costDistanceUnitText = getActivity().findViewById(
                R.id.costDistanceUnitText);
        costDistanceAmountText = getActivity().findViewById(
                R.id.costDistanceAmountText);
        totalCostText = getActivity().findViewById(
                R.id.totalCostText);
        // Placeholder total, kept when no active ServiceCost prefills the fields.
        totalCostText.setText("Total: " + "0.0");

        if (savedInstanceState != null) {
            activeServiceCost = savedInstanceState
                    .getParcelable(STATE_ACTIVE_SERVICE_COST);
        } else {
            // Needs serviceCostDAO from bindDBService before this runs; a null result leaves the
            // fields unfilled and the total at 0.0.
            activeServiceCost = serviceCostDAO
                    .findActiveByServiceCost(order.getBranch()
                            .getServiceCostId());
            // TODO: Ver como setear cuando no hay serviceCost Activo.
            // Probablemente no tenines que estar
        }

        if (activeServiceCost != null) {
            // Calcula la distancia
            Double distanceUnits = activeServiceCost.getDistance();
            // Example: distance 10 and a computed cost of 250.0 show 10.0 in the unit field and
            // 250.0 in the service field and total, unrounded here.
            Double totalCost = activeServiceCost.calculateServiceCost(order);

            // Visualeria
            costDistanceUnitText.setText(String.valueOf(distanceUnits));
            // The totals computed when a field loses focus start from the prefilled values.
            costServiceText.setText(String.valueOf(totalCost));
            totalCostText.setText("Total: " + totalCost);
            // Seeds the values the focus listeners add up; costDistanceAmount stays 0, so until
            // that field is edited the total equals the service cost.
            costService = totalCost;
            costDistanceUnit = distanceUnits;
        }


        // Calcula valores cuando se actualizan los textos
        costServiceText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Acts only on focus loss. Unparseable text, empty included, is reset to 0, and
                // finally updates the total in both cases. Example: service 100, unit 2.5, amount
                // 12 gives 100 + 30 + 0 = 130.0.
                if (!hasFocus) {
                    try {
                        costService = Double.parseDouble(costServiceText.getText().toString());
                    } catch (NumberFormatException ex) {
                        costServiceText.setText("0");
                        costService = 0;
                    } finally {
                        totalCostText.setText("Total: " + Double.toString(round(costService + (costDistanceUnit*costDistanceAmount) + (costExtra), 2)));
                    }
                }
            }
        });

        // Same pattern for the unit cost; only the field losing focus is parsed again, the others
        // keep their last parsed values.
        costDistanceUnitText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    try {
                        costDistanceUnit = Double.parseDouble(costDistanceUnitText.getText().toString());
                    } catch (NumberFormatException ex) {
                        costDistanceUnitText.setText("0");
                        costDistanceUnit = 0;
                    } finally {
                        totalCostText.setText("Total: " + Double.toString(round(costService + (costDistanceUnit*costDistanceAmount) + (costExtra), 2)));
                    }
                }
            }
        });

        // Same for the distance amount, which has no prefill.
        costDistanceAmountText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    try {
                        costDistanceAmount = Double.parseDouble(costDistanceAmountText.getText().toString());
                    } catch (NumberFormatException ex) {
                        costDistanceAmountText.setText("0");
                        costDistanceAmount = 0;
                    } finally {
                        totalCostText.setText("Total: " + Double.toString(round(costService + (costDistanceUnit*costDistanceAmount) + (costExtra), 2)));
                    }
                }
            }
        });
        // The total only gets blank text replaced by 0; the cast in the listener needs it to be an
        // EditText.
        totalCostText.setOnFocusChangeListener(textViewForceNumberListener);
    }

    /**
     * si esta vacio coloca un numero para que no se rompa la evaluar
     */
    View.OnFocusChangeListener textViewForceNumberListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Runs both when focus is gained and when it is lost, and never recalculates the
            // total.
            EditText editText = (EditText) v;
            if (editText.getText().toString().equals("")) {
                editText.setText("0");
            }
        }
    };

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void saveData(IStatusChangeDataHolder dataContainer) {
        // parseDouble throws NumberFormatException on non-numeric text, which validateInput
        // rejects before this runs.
        orderCost.setServiceCost(Double.parseDouble(costServiceText.getText()
                .toString()));
        orderCost.setDistanceUnitCost(Double.parseDouble(costDistanceUnitText
                .getText().toString()));
        orderCost.setDistanceAmount(Double.parseDouble(costDistanceAmountText
                .getText().toString()));
        // Extra cost and detail are fixed, matching costExtra, which the shown total adds as 0.
        orderCost.setExtraCost(0.0);
        orderCost.setExtraDetail("");

        // Each call overwrites the same OrderCost with the current field values and a fresh date.
        orderCost.setLastUpdateDate(new Date());
        dataContainer.setOrderCost(orderCost);
    }

    @Override
    public void bindDBService(DBAdapter dbAdapter) {
        // Only stores the DAO; onActivityCreated uses it on first creation, so binding must happen
        // first.
        serviceCostDAO = dbAdapter.getServiceCostDAO();
    }

    public OrderCost getOrderCost() {
        return orderCost;
    }

    /**
     * Rounds half up on the exact binary value of the double. Example: 130.456 gives 130.46, but
     * 1.005 gives 1.0 because its binary value is slightly below 1.005. Negative places throw
     * IllegalArgumentException.
     */
    public double round(double value, int places) {
        if (places < 0)
            throw new IllegalArgumentException();

        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saving the ServiceCost lets a recreated page prefill without a DB lookup.
        outState.putParcelable(STATE_ACTIVE_SERVICE_COST, activeServiceCost);
        super.onSaveInstanceState(outState);
    }

    @Override
    public Boolean validateInput() {
        // Checks stop at the first blank or non-numeric field, so only that field shows an error.
        if (isNotNumber(costServiceText)) {
            costServiceText.setError(getString(R.string.enter_valid_value));
            return false;
        }

        if (isNotNumber(costDistanceUnitText)) {
            costDistanceUnitText.setError(getString(R.string.enter_valid_value));
            return false;
        }

        if (isNotNumber(costDistanceAmountText)) {
            costDistanceAmountText
                    .setError(getString(R.string.enter_valid_value));
            return false;
        }

        return true;
    }

    /**
     * Blank or whitespace-only text, or text saveData cannot parse, such as "." or "12,5".
     */
    private boolean isNotNumber(TextView field) {
        // parseDouble trims surrounding whitespace and accepts forms such as "1e3", "NaN" or
        // "Infinity", which therefore count as numbers.
        try {
            Double.parseDouble(field.getText().toString());
            return false;
        } catch (NumberFormatException e) {
            return true;
        }
    }
}
