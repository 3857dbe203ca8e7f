// A small working replacement for the Nokia UI class of this name, on plain MIDP: only what the
// game calls. The real class comes with Nokia phones and is served by no registry.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * A Canvas that covers the whole screen.
 */
public abstract class FullCanvas extends Canvas {
    /**
     * addCommand is not blocked here, while Nokia's FullCanvas throws IllegalStateException for
     * it.
     */
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
