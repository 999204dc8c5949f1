/*
 * Stand-in for the Nokia UI API's DeviceControl, which the phone provides and no package
 * registry serves. The emulator has no backlight to switch, so setLights does nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    public static void setLights(int num, int level) {
    }
}
