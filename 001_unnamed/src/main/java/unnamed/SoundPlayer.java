/*
 * Plays sounds on its own thread: requestSound stores an index and clears idle, and the loop
 * checks every 80 ms.
 */
package unnamed;

public class SoundPlayer implements Runnable {
	public int index;
	public boolean idle;
	private final AAFlak88 parent;

	public SoundPlayer(AAFlak88 game) {
		parent = game;
		idle = true;
		index = 0;
		Thread t = new Thread(this);
		t.start();
	}

	public void requestSound(int i) {
		index = i;
		idle = false;
	}

	public void run() {
		while (true) {
			playPending();
			try {
				Thread.sleep(80);
			} catch (Exception e) {
			}
		}
	}

	private void playPending() {
		if (!idle) {
			// Reset before playing, so a request made during playback plays next.
			idle = true;
			AAFlak88.getSounds(this.parent)[index].play(1);
		}
	}
}
