/*
 * Ties a counter class and its reading scale to one asset and passes them between components as a
 * Parcelable. The Parcel constructor reads assetId, counterClass and scaleId in the order
 * writeToParcel writes them, so the two must change together.
 */
package ar.com.mineren.mobile.model;

import android.os.Parcel;
import android.os.Parcelable;

public class AssetCounterClass implements Parcelable {

    /**
     * Asset ID
     */
    private int assetId;

    /**
     * Counter Class.
     */
    private CounterClass counterClass;

    /**
     * Escala de lectura del contador.
     */
    private int scaleId;

    /**
     * Leaves counterClass null and both ids at 0; writeParcelable accepts a null value and
     * readParcelable returns null for it, so an empty instance still round-trips.
     */
    public AssetCounterClass() {
    }

    private AssetCounterClass(Parcel in) {
        this.assetId = in.readInt();
        this.counterClass = in.readParcelable(CounterClass.class.getClassLoader());
        this.scaleId = in.readInt();
    }

    public static final Parcelable.Creator<AssetCounterClass> CREATOR = new Parcelable.Creator<AssetCounterClass>() {
        public AssetCounterClass createFromParcel(Parcel in) {
            return new AssetCounterClass(in);
        }
        public AssetCounterClass[] newArray(int size) {
            return new AssetCounterClass[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Passes flags through to the nested counter class, so it is written under the same context.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.assetId);
        dest.writeParcelable(this.counterClass, flags);
        dest.writeInt(this.scaleId);
    }

    public int getAssetId() {
        return assetId;
    }

    public void setAssetId(int assetId) {
        this.assetId = assetId;
    }

    public CounterClass getCounterClass() {
        return counterClass;
    }

    public void setCounterClass(CounterClass counterClass) {
        this.counterClass = counterClass;
    }

    public int getScaleId() {
        return scaleId;
    }

    public void setScaleId(int scaleId) {
        this.scaleId = scaleId;
    }
}
