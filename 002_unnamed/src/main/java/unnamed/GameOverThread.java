package unnamed;

// Two seconds after game over the record is saved, then keys may return to the menu.
public class GameOverThread extends Thread {

		private final AAFlak88 game;

		public GameOverThread(AAFlak88 game) {
				this.game = game;
		}

		public void run() {
				try {
						// An interrupt cuts the wait short; the save and unlock still follow.
						Thread.sleep(2000L);
				}
				catch (InterruptedException e) {
				}
				game.saveGame();
				AAFlak88.setKeysLocked(game, false);
		}
}
