/*
 * Holds the connection settings for the web service and the FTP server. Host, port and protocol
 * are read once from JVM system properties when the class loads, falling back to the built-in
 * defaults.
 */
package ar.com.mineren.mobile.net;

public final class WebserviceContractEnv
{
    public static final String LOG_TAG = "WebserviceContractEnv";
    public static final String PROTOCOL = System.getProperty("mineren.ws.protocol", "https");
    public static final String HOST = System.getProperty("mineren.ws.host", "wsm.service.example");
    /**
     * Integer.getInteger returns the default when the property is missing or is not a number, so
     * "abc" gives 22010.
     */
    public static final int PORT = Integer.getInteger("mineren.ws.port", 22010);

    public static final String FTP_HOST = System.getProperty("mineren.ftp.host", "ftpm.service.example");
    public static final int FTP_PORT = Integer.getInteger("mineren.ftp.port", 21);
    public static final String FTP_USER = "FTP_USER_PLACEHOLDER";
    public static final String FTP_PASS = "FTP_PASSWORD_PLACEHOLDER";

    /**
     * Define the directory where the web service is published.
     */
    public static final String PATH_PREFIX = "/WebServiceMobileProductivo/webresources/webservice/";

    /**
     * Define the directory where the restful web service is published.
     * */
    public static final String PATH_PREFIX_RESTFUL = "/WebServiceMobileProductivoV1/webresources/webservice/v1/";
}
