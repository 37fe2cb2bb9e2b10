/*
 * Integer result codes grouped by hundreds: OK is 10, and related failures share a hundred, such
 * as 300 to 303 and 400 to 401.
 */
package ar.com.mineren.mobile.net;

public final class WebserviceResultCodes
{
    public static final int OK = 10;
    public static final int HISTORY_DISCARD_CORRELAT = 100;
    public static final int ID_NUMBER_NOEXIST = 200;

    public static final int ASSET_CHANGE_FAILED = 300;
    public static final int ASSET_CHANGE_FAILED_SECTOR = 301;
    public static final int ASSET_CHANGE_FAILED_CONNTYPE = 302;
    public static final int ASSET_CHANGE_FAILED_ALL = 303;

    public static final int BKUP_FAILED_DIF_TECH = 400;
    public static final int BKUP_FAILED_SERIAL_INVALID = 401;
}
