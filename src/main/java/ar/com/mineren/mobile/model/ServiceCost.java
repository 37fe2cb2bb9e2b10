/*
 * Holds one cost table: a value per kind of service order, plus a validity date.
 * calculateServiceCost picks the value that matches an order's type id. Each value is a nullable
 * Double, so an unset value stays distinct from zero both in memory and through the parcel. The
 * object is Parcelable and writes the id, the eleven Double values in declaration order,
 * serviceCostId, and the validity date as epoch milliseconds.
 */
package ar.com.mineren.mobile.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class ServiceCost implements Parcelable {

    private int id;
    private Double corrective;
    private Double preventive;
    private Double installation;
    private Double contractInclusion;
    private Double analysis;
    private Double budget;
    private Double preCorrective;
    private Double guard;
    private Double repair;
    private Double systems;
    private Double distance;
    /**
     * An integer kept apart from id. It is written after the Double values and before the validity
     * date.
     */
    private int serviceCostId;
    private Date validityDate;

    public ServiceCost() {
    }

    /**
     * Each Double is read with readValue, which restores null as null. The read order must match
     * writeToParcel exactly.
     */
    private ServiceCost(Parcel in) {
        this.id = in.readInt();
        this.corrective = (Double) in.readValue(Double.class.getClassLoader());
        this.preventive = (Double) in.readValue(Double.class.getClassLoader());
        this.installation = (Double) in.readValue(Double.class.getClassLoader());
        this.contractInclusion = (Double) in.readValue(Double.class.getClassLoader());
        this.analysis = (Double) in.readValue(Double.class.getClassLoader());
        this.budget = (Double) in.readValue(Double.class.getClassLoader());
        this.preCorrective = (Double) in.readValue(Double.class.getClassLoader());
        this.guard = (Double) in.readValue(Double.class.getClassLoader());
        this.repair = (Double) in.readValue(Double.class.getClassLoader());
        this.systems = (Double) in.readValue(Double.class.getClassLoader());
        this.distance = (Double) in.readValue(Double.class.getClassLoader());
        this.serviceCostId = in.readInt();

        // The writer stores a missing date as 0, so 0 becomes null here. A date at exactly the
        // epoch would also come back as null.
        long date = in.readLong();
        this.validityDate = (date == 0) ? null : new Date(date);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeValue(this.corrective);
        dest.writeValue(this.preventive);
        dest.writeValue(this.installation);
        dest.writeValue(this.contractInclusion);
        dest.writeValue(this.analysis);
        dest.writeValue(this.budget);
        dest.writeValue(this.preCorrective);
        dest.writeValue(this.guard);
        dest.writeValue(this.repair);
        dest.writeValue(this.systems);
        dest.writeValue(this.distance);
        dest.writeInt(this.serviceCostId);
        // The date travels as a long rather than through writeValue, which is why the reader has
        // to map 0 back to null.
        dest.writeLong(this.validityDate == null ? 0 : this.validityDate.getTime());
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Double getPreventive() {
        return preventive;
    }

    public void setPreventive(Double preventive) {
        this.preventive = preventive;
    }

    public Double getInstallation() {
        return installation;
    }

    public void setInstallation(Double installation) {
        this.installation = installation;
    }

    public Double getContractInclusion() {
        return contractInclusion;
    }

    public void setContractInclusion(Double contractInclusion) {
        this.contractInclusion = contractInclusion;
    }

    public Double getAnalysis() {
        return analysis;
    }

    public void setAnalysis(Double analysis) {
        this.analysis = analysis;
    }

    public Double getBudget() {
        return budget;
    }

    public void setBudget(Double budget) {
        this.budget = budget;
    }

    public Double getPreCorrective() {
        return preCorrective;
    }

    public void setPreCorrective(Double preCorrective) {
        this.preCorrective = preCorrective;
    }

    public Double getGuard() {
        return guard;
    }

    public void setGuard(Double guard) {
        this.guard = guard;
    }

    public Double getRepair() {
        return repair;
    }

    public void setRepair(Double repair) {
        this.repair = repair;
    }

    public Double getSystems() {
        return systems;
    }

    public void setSystems(Double systems) {
        this.systems = systems;
    }

    public Double getDistance() {
        return distance;
    }

    public void setDistance(Double distance) {
        this.distance = distance;
    }

    public Date getValidityDate() {
        return validityDate;
    }

    public void setValidityDate(Date validityDate) {
        this.validityDate = validityDate;
    }

    public Double getCorrective() {
        return corrective;
    }

    public void setCorrective(Double corrective) {
        this.corrective = corrective;
    }

    /**
     * Chooses the value by order.getType().getId(), so both order and its type must be non-null. A
     * listed type id returns its field as stored, which is null if that value was never set. Any
     * unlisted id, such as 999, returns 0.0 instead. For example, an order whose type id is 103
     * returns getInstallation().
     */
    public Double calculateServiceCost(Order order) {

        Double cost = null;

        int orderTypeId = order.getType().getId();

        // Cost depends on the order type id
        switch (orderTypeId) {

            case 101:
                cost = getCorrective();
                break;

            case 102:
                cost = getPreventive();
                break;

            case 103:
                cost = getInstallation();
                break;

            case 104:
                cost = getContractInclusion();
                break;

            case 105:
                cost = getAnalysis();
                break;

            case 106:
                cost = getBudget();
                break;

            case 107:
                cost = getPreCorrective();
                break;

            case 108:
                cost = getGuard();
                break;

            case 150:
                cost = getRepair();
                break;

            case 201:
                cost = getSystems();
                break;

            // An unknown type yields 0.0 rather than null, unlike a listed type whose value is
            // unset.
            default:
                cost = 0.0;
                break;
        }

        return cost;
    }

    public static final Parcelable.Creator<ServiceCost> CREATOR = new Parcelable.Creator<ServiceCost>() {
        public ServiceCost createFromParcel(Parcel in) {
            return new ServiceCost(in);
        }

        public ServiceCost[] newArray(int size) {
            return new ServiceCost[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public int getServiceCostId() {
        return serviceCostId;
    }

    public void setServiceCostId(int serviceCostId) {
        this.serviceCostId = serviceCostId;
    }
}
