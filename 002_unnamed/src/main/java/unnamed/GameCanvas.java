package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// The canvas. With bit 0x1000 of the flags it is the game screen: keys go to the MIDlet and its
// thread runs the game loop. Without it, a timed screen that reports when it ends.
public class GameCanvas extends Canvas implements Runnable {

		private AAFlak88 parent;
		private int timeout;
		private int flags;

		public GameCanvas(AAFlak88 parent, int timeout, int flags) {
				this.parent = parent;
				this.timeout = timeout;
				this.flags = flags;
				setFullScreenMode(true);
				// The thread starts in the constructor, so the fields must be set before it.
				new Thread(this).start();
		}

		public void paint(Graphics g) {
				parent.drawFrame(g);
		}

		public void keyPressed(int key) {
				if ((flags & 0x1000) != 0) {
						parent.handleKey(key);
				}
		}

		public void keyReleased(int key) {
				if ((flags & 0x1000) != 0) {
						parent.handleRelease(key);
				}
				else {
						// A key ends the wait; the flags reach the MIDlet as 0x400 | 3.
						flags = 3;
						synchronized (this) {
								notifyAll();
						}
				}
		}

		public void run() {
				if ((flags & 0x1000) != 0) {
						// The loop ends when leaving the game clears inGame.
						while (AAFlak88.inGame) {
								if (AAFlak88.running) {
										repaint();
										parent.updateGame();
								}
								try {
										// Sleeps even while paused, so inGame is still checked.
										Thread.sleep(AAFlak88.frameDelay);
								}
								catch (Exception e) {
								}
						}
						return;
				}
				synchronized (this) {
						try {
								// Ends at the timeout or at the notifyAll from keyReleased; a
								// timeout of 0 waits for a key.
								wait(timeout);
						}
						catch (Exception e) {
						}
				}
				// A timeout passes the constructor's flags; a key passes 3.
				parent.handleCommand(0x400 | flags, false);
		}
}
