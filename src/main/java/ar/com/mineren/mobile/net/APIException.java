package ar.com.mineren.mobile.net;

import org.json.JSONObject;

/**
 * Error answered by the RESTful web service: any status other than 200/201 whose body is a JSON
 * object with "code" and "description".
 */
public class APIException extends Exception {

    private static final String CODE = "code";
    private static final String DESCRIPTION = "description";

    private final int code;
    private final String description;

    public APIException(JSONObject errorBody) {
        super(errorBody.optString(DESCRIPTION));
        this.code = errorBody.optInt(CODE);
        this.description = errorBody.optString(DESCRIPTION);
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
