/*
 * Holds the preference key for the battery-control flag and two integer codes.
 */
package com.melletia.toppy.util;

public class Constants {

    public static final String BACKGROUND_SERVICE_BATTERY_CONTROL = "background_service";
    public static final int PICK_CONTACT = 1;
    public static final int OPEN_STK = 3;
}
