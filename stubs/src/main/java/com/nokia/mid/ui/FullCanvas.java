// Stand-in for the phone's Nokia UI API (a device API that no registry serves): the full-screen
// canvas. MIDP 2.0's Canvas in full-screen mode does the work.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Commands are accepted here, unlike Nokia's FullCanvas, whose addCommand throws
 * IllegalStateException.
 */
public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
