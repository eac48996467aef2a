package a;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import unnamed.AAFlak88;

// Joins the MIDlet to its display: starts it, shows its screens and ends it.
public class g {

		public static AAFlak88 a_4;
		public static final g a_8 = new g();

		// Runs the MIDlet's one entry; checkInit() initialises once, so startApp may come again.
		public void d() {
				a_4.checkInit();
		}

		public static void a(Displayable displayable) {
				Display.getDisplay(a_4).setCurrent(displayable);
		}

		public static void b(int code) {
				a_4.notifyDestroyed();
		}
}
