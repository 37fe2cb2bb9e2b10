package ar.com.mineren.mobile.view;

import ar.com.mineren.mobile.model.Asset;
import ar.com.mineren.mobile.model.AssetCounter;
import ar.com.mineren.mobile.model.OrderMediaTemp;

import java.util.ArrayList;

/**
 * Interface para abstraer la clase que mantiene los datos de la acta de recuperacion
 **/
public interface IAssetCountersRecoveryDataHolder {
    /**
     * Lets the recovery record screens share a single OrderMediaTemp, counter list and asset.
     */
    public OrderMediaTemp getOrderMediaTemp();
    public void setOrderMediaTemp(OrderMediaTemp orderMediaTemp);

    public ArrayList<AssetCounter> getAssetCounters();
    public void setAssetCounters(ArrayList<AssetCounter> assetCounters);

    public Asset getAsset();
}
