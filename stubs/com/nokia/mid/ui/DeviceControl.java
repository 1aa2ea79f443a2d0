/*
 * Stand-in for the Nokia UI API's DeviceControl (com.nokia.mid.ui), which no registry serves.
 * It controls the phone's backlight, a device this host does not have: a plain stand-in that
 * does nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    /**
     * Does nothing here, while the Nokia class sets the backlight.
     */
    public static void setLights(int num, int level) {
    }
}
