package unnamed;

public class StartupDelay extends Thread {
    private final AAFlak88 game;

    public StartupDelay(AAFlak88 game) {
        this.game = game;
    }

    public void run() {
        try {
            Thread.sleep(2000L);
        } catch (InterruptedException e) {}

        // The record is saved two seconds after start, then sound effects are turned off.
        this.game.saveGameRecord();
        AAFlak88.setSfxEnabled(this.game, false);
    }
}
