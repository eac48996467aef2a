package unnamed;

public class GameOverThread extends Thread {
    private final AAFlak88 game;

    public GameOverThread(AAFlak88 game) {
        this.game = game;
    }

    public void run() {
        try {
            // An interrupt cuts the wait short; the save and unlock still follow.
            Thread.sleep(2000L);
        } catch (InterruptedException e) {}

        // The record is saved two seconds after game over, then the key lock is released.
        this.game.saveGame();
        AAFlak88.setKeysLocked(this.game, false);
    }
}
