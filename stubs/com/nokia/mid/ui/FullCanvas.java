/*
 * Stand-in for the Nokia UI API's FullCanvas, which the phone provides and no package
 * registry serves. Only what the game calls: a MIDP Canvas that fills the whole screen, and the
 * key codes of the left and right soft keys.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    public static final int KEY_SOFTKEY1 = -6;
    public static final int KEY_SOFTKEY2 = -7;

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
