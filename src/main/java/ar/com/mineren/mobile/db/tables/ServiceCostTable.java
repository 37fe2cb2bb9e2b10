/*
 * Maps the service_cost table onto TableBase, listing all fourteen column names (_ID plus the
 * thirteen from ServiceCostColumns) so each is selected as service_cost_<column>.
 */
package ar.com.mineren.mobile.db.tables;

public class ServiceCostTable
    extends TableBase
    implements ServiceCostColumns {

    public static final String TABLE_NAME = "service_cost";

    /**
     * SERVICE_COST_ID is listed last, so it is the final select expression; its alias,
     * service_cost_service_cost_id, stays distinct from service_cost__id.
     */
    static public final String[] COLS = new String[] {
        _ID,
        CORRECTIVE,
        PREVENTIVE,
        INSTALLATION,
        CONTRACT_INCLUSION,
        ANALYSIS,
        BUDGET,
        PRE_CORRECTIVE,
        GUARD,
        REPAIR,
        SYSTEMS,
        DISTANCE,
        VALIDITY_DATE,
        SERVICE_COST_ID
    };

    @Override protected String getTableName() {
        return TABLE_NAME;
    }

    @Override protected String[] getCols() {
        return COLS;
    }
}
