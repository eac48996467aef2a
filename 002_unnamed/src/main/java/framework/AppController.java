package framework;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import unnamed.AAFlak88;

// Joins the MIDlet to its display: starts it, shows its screens and ends it.
public class AppController {

		public static AAFlak88 midlet;
		public static final AppController engine = new AppController();

		// Runs the MIDlet's one entry; checkInit() initialises once, so startApp may come again.
		public void start() {
				midlet.checkInit();
		}

		public static void show(Displayable displayable) {
				Display.getDisplay(midlet).setCurrent(displayable);
		}

		/**
		 * The exit code is not used; notifyDestroyed ends the MIDlet without calling destroyApp.
		 */
		public static void shutdown(int code) {
				midlet.notifyDestroyed();
		}
}
