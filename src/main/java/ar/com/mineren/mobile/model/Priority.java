/*
 * Maps the priority levels to display colours: LOW is green, NORMAL is yellow, and HIGH or any
 * unknown value is red.
 */
package ar.com.mineren.mobile.model;

import android.graphics.Color;

public abstract class Priority {
    public static final int LOW = 1;
    public static final int NORMAL = 2;
    public static final int HIGH = 3;

    public static int getColor(int priority) {
        switch (priority) {
            case LOW:
                return Color.GREEN;

            case NORMAL:
                return Color.YELLOW;

            default:
                return Color.RED;
        }
    }
}
