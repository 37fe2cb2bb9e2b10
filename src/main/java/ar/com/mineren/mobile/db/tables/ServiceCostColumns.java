/*
 * Column-name constants used by ServiceCostTable. Besides the _ID inherited from Android's
 * BaseColumns, it declares a separate service_cost_id column, a validity_date column and eleven
 * other named columns.
 */
package ar.com.mineren.mobile.db.tables;

import android.provider.BaseColumns;

public interface ServiceCostColumns extends BaseColumns {

    String SERVICE_COST_ID = "service_cost_id";

    String CORRECTIVE = "corrective";

    String PREVENTIVE = "preventive";

    String INSTALLATION = "installation";

    String CONTRACT_INCLUSION = "contract_inclusion";

    String ANALYSIS = "analysis";

    String BUDGET = "budget";

    String PRE_CORRECTIVE = "pre_corrective";

    String GUARD = "guard";

    String REPAIR = "repair";

    String SYSTEMS = "systems";

    String DISTANCE = "distance";

    String VALIDITY_DATE = "validity_date";
}
