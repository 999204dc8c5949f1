/*
 * Stand-in for the Nokia UI API's FullCanvas, which the phone provides and no package
 * registry serves. Only what the game calls: a MIDP Canvas that fills the whole screen.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
