package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// The tunes, /sounds/<n>.mid, played through MIDP 2.0 media. A phone without audio stays silent.
public class SoundPlayer {

		private Player[] players = new Player[4];

		public void play(int tune) {
				// Closing first frees this tune's earlier player; the exception from a null slot
				// is caught.
				stop(tune);
				try {
						players[tune] = Manager.createPlayer(getClass().getResourceAsStream("/sounds/" + tune + ".mid"), "audio/midi");
						players[tune].start();
				}
				catch (Exception e) {
				}
		}

		public void stop(int tune) {
				try {
						players[tune].close();
				}
				catch (Exception e) {
				}
		}
}
