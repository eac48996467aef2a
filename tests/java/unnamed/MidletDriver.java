package unnamed;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;

// Test helper for both editions (each compiles it against its own unnamed.AAFlak88): starts the MIDlet in
// MicroEmulator without a window, and drives it as the phone's display and keys would.
public class MidletDriver {

	static AAFlak88 midlet;
	static final Vector<Integer> statesSeen = new Vector<Integer>();

	// Starts the MIDlet and records the states it passes through until the main menu (3) is on show.
	static void start(final String jad) throws Exception {
		new Thread() {
			public void run() {
				org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
						"--propertiesjad", jad, "unnamed.AAFlak88"});
			}
		}.start();
		// Waits at most 20 s and does not fail if the menu never shows; state 3 counts only once
		// the menu List is on show.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end && (statesSeen.isEmpty() || statesSeen.lastElement() != 3
				|| !(Display.getDisplay(midlet).getCurrent() instanceof List))) {
			MIDlet running = MIDletBridge.getCurrentMIDlet();
			// Any other MIDlet, or none yet, reads as null and state -1.
			midlet = running instanceof AAFlak88 ? (AAFlak88) running : null;
			int state = midlet == null ? -1 : midlet.getState();
			// Before its first screen the MIDlet is in state -1 (0 before it initialises).
			if (state > 0 && (statesSeen.isEmpty() || statesSeen.lastElement() != state))
				statesSeen.addElement(state);
			Thread.sleep(20);
		}
	}

	// The screen on show once the display's event queue has caught up.
	static Displayable current() throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		Display.getDisplay(midlet).callSerially(new Runnable() {
			public void run() {
				done.countDown();
			}
		});
		// If the 2 s run out, the screen is read as it is.
		done.await(2, TimeUnit.SECONDS);
		return Display.getDisplay(midlet).getCurrent();
	}

	static void select(String label) throws Exception {
		List list = (List) current();
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).equals(label)) {
				list.setSelectedIndex(i, true);
				midlet.commandAction(List.SELECT_COMMAND, list);
				return;
			}
		}
		fail("no menu entry " + label);
	}

	static void command(String label) throws Exception {
		// Displayable has no public getCommands in MIDP; this relies on MicroEmulator's
		// Displayable declaring one.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		for (Object c : (Vector<?>) commands.invoke(current())) {
			if (((Command) c).getLabel().equals(label)) {
				midlet.commandAction((Command) c, current());
				return;
			}
		}
		fail("no command " + label);
	}

	static String formText() throws Exception {
		Form form = (Form) current();
		return ((StringItem) form.get(0)).getText();
	}

	static Object get(String name) throws Exception {
		Field field = AAFlak88.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(midlet);
	}

	static void set(String name, Object value) throws Exception {
		Field field = AAFlak88.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(midlet, value);
	}

	// A key on the game canvas, as the phone's keypad sends it.
	static void key(int code) throws Exception {
		Displayable canvas = current();
		canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, code);
	}

	// A key released on a timed screen, once the screen's thread waits for its timeout or a key.
	static void keyReleased(int code) throws Exception {
		Displayable canvas = current();
		// Polls up to 2 s until a thread of this class waits, so notifyAll does not come before
		// the wait.
		for (int i = 0; i < 100 && !waitingIn(canvas.getClass().getName()); i++)
			Thread.sleep(20);
		canvas.getClass().getMethod("keyReleased", int.class).invoke(canvas, code);
	}

	private static boolean waitingIn(String className) {
		// A thread waits in the class when one of its frames has a wait method directly above it
		// in the stack.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (int i = 1; i < stack.length; i++)
				if (stack[i].getClassName().equals(className) && stack[i - 1].getMethodName().startsWith("wait"))
					return true;
		return false;
	}

	// One frame of the game canvas, drawn as the display would.
	static void paint() throws Exception {
		Displayable canvas = current();
		canvas.getClass().getMethod("paint", javax.microedition.lcdui.Graphics.class).invoke(canvas,
				Image.createImage(176, 220).getGraphics());
	}

	static byte[] record(String store) throws Exception {
		// Reads record 1; openRecordStore with false throws if the store does not exist.
		RecordStore rs = RecordStore.openRecordStore(store, false);
		byte[] data = rs.getRecord(1);
		rs.closeRecordStore();
		return data;
	}
}
