package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas implements Runnable {

	private AAFlak88 parent;
	private int timeout;
	private int flags;

	public GameCanvas(AAFlak88 game, int timeouthigh, int initflag) {
		try {
			parent = game;
			timeout = timeouthigh;
			flags = initflag;
			
			Thread t = new Thread(this);
			t.start();
		} catch (Exception e) {
		}
	}

	public void paint(Graphics g) {
		parent.paint(g);
	}

	public void keyPressed(int code) {
		// Bit 0x1000 of the init flag selects interactive mode; otherwise this canvas is a timed
		// screen.
		if ((flags & 0x1000) != 0) // interactive mode: keys go to the parent
			parent.keyPressed(code);
	}

	public void keyRepeated(int i) {
	}

	public void keyReleased(int code) {
		if ((flags & 0x1000) != 0) // interactive mode: keys go to the parent
			parent.keyReleased(code);
		else { // timed screen: any key ends the wait
			// Marks the wait as ended by a key; the flag reaches the parent as 0x400 | 3.
			flags = 3;
			synchronized (this) { this.notifyAll(); }
		}
	}

	public void run() {
		try {

			if ((flags & 0x1000) != 0) { // interactive mode: repaint and tick until the loop ends
				// The loop runs only while the in-game flag stays true; clearing it ends this thread.
				while (AAFlak88.inGame) {
					if (AAFlak88.running) {
						repaint();
						parent.tick();
					}

					try {
						Thread.sleep(AAFlak88.frameDelay);
					} catch (Exception e) {
					}
				}
				return;
			}
			// timed screen: wait for the timeout or a key, then report
			synchronized (this) {
				try {
					// Returns after timeout milliseconds or when a key release notifies, whichever
					// comes first.
					this.wait(timeout);
				} catch (Exception e) {
				}
			}
			parent.handleAction(0x400 | flags, false);
		} catch (Exception e) {
		}
	}

	public void showNotify() {
		// In state 2, a paused game gets one repaint instead of resuming animation.
		if (parent.getState() == 2) {
			if (!parent.paused)
				AAFlak88.running = true;
			else
				repaint();
		}
	}

	public void hideNotify() {
		if (parent.getState() == 2 && !parent.paused)
			AAFlak88.running = false;
	}
}
