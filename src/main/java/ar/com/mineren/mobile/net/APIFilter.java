package ar.com.mineren.mobile.net;

import java.util.Date;

/**
 * One query filter of the RESTful web service, sent as filtro[columnName][operator]=value.
 */
public class APIFilter {

    private String columnName;
    private String operator;
    private Object value;

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    /**
     * Dates go out in the web service format (yyyy-MM-dd HH:mm:ss).
     */
    public Object getValue() {
        if (value instanceof Date)
            return APIServiceBase.convertDateToString((Date) value);
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
