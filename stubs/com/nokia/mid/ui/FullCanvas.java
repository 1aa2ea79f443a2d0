/*
 * Stand-in for the Nokia UI API's FullCanvas (com.nokia.mid.ui), which no registry serves:
 * a MIDP 2.0 Canvas switched to full-screen mode.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
