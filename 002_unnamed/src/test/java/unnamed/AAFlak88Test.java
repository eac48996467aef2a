/*
 * Checks the MIDlet through MidletDriver: tests choose menu entries and commands, press keypad
 * codes, then read state numbers, screens, fields and record stores. One MIDlet serves the whole
 * class, so backToMenu puts back the state and the chance before each test. gameWithPlane freezes
 * a fresh game so that planes in the nine-slot arrays can be placed by hand.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The MIDlet as MicroEmulator runs it, without a window; the tests share it, Exit runs last.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AAFlak88Test extends MidletDriver {

	@BeforeClass
	public static void startMidlet() throws Exception {
		start("002_unnamed.jad");
	}

	// Each test starts at the main menu, with a sure shot and no planes in the sky.
	@Before
	public void backToMenu() throws Exception {
		midlet.setState(3);
		// Because random is private and static, it is opened and set with a null owner. nextInt
		// returning 0 makes roll compute abs(0 % 100) = 0, which is below any positive percent, so
		// each roll is true.
		Field chance = PercentChance.class.getDeclaredField("random");
		chance.setAccessible(true);
		chance.set(null, new Random() {
			public int nextInt() {
				return 0;
			}
		});
	}

	// A new game with its loop stopped and only one plane, at (x, y).
	static void gameWithPlane(int x, int y) throws Exception {
		select("New game");
		assertEquals(2, midlet.getState());
		// While running is false the canvas thread loops without repainting or updating, so a
		// placed plane does not move.
		AAFlak88.running = false;
		// Gives a frame already in progress time to end before the arrays are swapped.
		Thread.sleep(300);
		set("active", new boolean[9]);
		plane(0, x, y);
	}

	// Puts an active plane in the given slot at (x, y).
	static void plane(int slot, int x, int y) throws Exception {
		((boolean[]) get("active"))[slot] = true;
		((int[]) get("xs"))[slot] = x;
		((int[]) get("ys"))[slot] = y;
	}

	@Test
	public void startShowsPublisherSplashThenTitleThenMenu() throws Exception {
		assertEquals("[16, 15, 3]", statesSeen.toString());
		List menu = (List) current();
		assertEquals("Menu", menu.getTitle());
		assertEquals("Exit", menu.getString(menu.size() - 1));
	}

	@Test
	public void newGamePausesAndLeavesForMenuWithKeyMinus22SavingTheGame() throws Exception {
		select("New game");
		assertTrue(current() instanceof GameCanvas);
		assertTrue(AAFlak88.inGame);
		// Key 48 (KEY_NUM0) toggles the pause: the first press stops the loop, and the second
		// resumes it.
		key(48);
		assertTrue(midlet.paused);
		assertFalse(AAFlak88.running);
		key(48);
		assertFalse(midlet.paused);
		// Key -22 leaves the game for the menu, whose first entry is then Continue.
		key(-22);
		assertEquals(3, midlet.getState());
		assertFalse(AAFlak88.inGame);
		assertEquals("Continue", ((List) current()).getString(0));
		assertEquals(0, record("GAME")[0]);
	}

	@Test
	public void continueResumesLevelLivesAndScore() throws Exception {
		gameWithPlane(100, 90);
		midlet.score = 37;
		midlet.lives = 2;
		AAFlak88.level = 4;
		key(-22);
		// Zeroing the static level after leaving proves that Continue reads back the saved level.
		AAFlak88.level = 0;
		select("Continue");
		assertEquals(37, midlet.score);
		assertEquals(2, midlet.lives);
		assertEquals(4, AAFlak88.level);
		// Each level takes 8 from the delay, so level 4 gives 150 - 32 = 118.
		assertEquals(150 - 4 * 8, AAFlak88.frameDelay);
	}

	@Test
	public void settingsAreKeptInTheirStore() throws Exception {
		select("Settings");
		List list = (List) current();
		assertEquals("Sound", list.getString(0));
		assertEquals("Vibration", list.getString(1));
		list.setSelectedFlags(new boolean[] {false, true});
		command("Back");
		// One byte per list entry, 1 when selected, in the list's order.
		assertArrayEquals(new byte[] {0, 1}, record("SETTINGS"));
		select("Settings");
		boolean[] flags = new boolean[2];
		((List) current()).getSelectedFlags(flags);
		assertFalse(flags[0]);
		assertTrue(flags[1]);
		((List) current()).setSelectedFlags(new boolean[] {true, true});
		command("Back");
		assertArrayEquals(new byte[] {1, 1}, record("SETTINGS"));
	}

	@Test
	public void highScoreResetAsksThenNoKeepsAndYesClears() throws Exception {
		AAFlak88.highScore = 88;
		select("High score");
		assertTrue(formText().endsWith("88"));
		command("Reset");
		assertEquals("Reset the high score?", formText());
		command("No");
		assertEquals(5, midlet.getState());
		assertEquals(88, AAFlak88.highScore);
		command("Reset");
		command("Yes");
		assertEquals(5, midlet.getState());
		assertTrue(formText().endsWith(" 0"));
		byte[] game = record("GAME");
		// Bytes 1 and 2 of the GAME record are both cleared; byte 1 is where the game-over test
		// finds the high score.
		assertEquals(0, game[1] | game[2]);
		command("Back");
		assertEquals(3, midlet.getState());
	}

	@Test
	public void instructionsShowBothParagraphsAndGoBack() throws Exception {
		select("Instructions");
		assertEquals("Instructions", current().getTitle());
		assertTrue(formText().startsWith("Keys 1-9 fire"));
		// The two paragraphs are parted by a blank line.
		assertTrue(formText().contains("\n\nA hit scores"));
		command("Back");
		assertEquals(3, midlet.getState());
	}

	@Test
	public void aboutShowsTheVersionAndGoesBack() throws Exception {
		select("About");
		assertEquals("About", current().getTitle());
		assertTrue(formText().endsWith("\n1.0.0"));
		command("Back");
		assertEquals(3, midlet.getState());
	}

	@Test
	public void ruleHitScoresByRowAndDropsAParachutist() throws Exception {
		gameWithPlane(100, 90);
		midlet.score = 10;
		// Key 57 (KEY_NUM9) hits the plane at (100, 90) for 6 points, taking the score from 10 to
		// 16, and leaves a parachutist in slot 0.
		key(57);
		assertEquals(16, midlet.score);
		assertFalse(((boolean[]) get("active"))[0]);
		assertTrue(((boolean[]) get("paraActive"))[0]);
		plane(0, 100, 10);
		// Hitting a plane at row 10 with key 51 (KEY_NUM3) is worth only 2, so the score goes from
		// 16 to 18.
		key(51);
		assertEquals(18, midlet.score);
	}

	@Test
	public void ruleMissCostsOnePointAndAtZeroEndsTheGame() throws Exception {
		gameWithPlane(100, 90);
		plane(1, 110, 90);
		midlet.score = 5;
		// Key 49 (KEY_NUM1) hits neither plane at row 90, and the miss takes the score from 5 to
		// 4.
		key(49);
		assertEquals(4, midlet.score);
		// A hit at 0 scores, though an earlier slot's plane flies elsewhere.
		midlet.score = 0;
		plane(2, 100, 10);
		key(51);
		assertEquals(2, midlet.score);
		assertFalse(AAFlak88.gameOver);
		midlet.score = 0;
		key(49);
		assertTrue(AAFlak88.gameOver);
	}

	@Test
	public void ruleLostPlaneCostsALifeAndTheLastEndsTheGame() throws Exception {
		gameWithPlane(100, -17);
		// A single drawn frame takes the plane at y -17 out of the sky and leaves 2 lives.
		paint();
		assertEquals(2, midlet.lives);
		assertFalse(((boolean[]) get("active"))[0]);
		midlet.lives = 1;
		plane(0, 100, -17);
		paint();
		assertEquals(0, midlet.lives);
		assertTrue(AAFlak88.gameOver);
	}

	@Test
	public void ruleLevelRisesAfterItsPlanesAndSpeedsUp() throws Exception {
		gameWithPlane(100, 90);
		Field left = AAFlak88.class.getDeclaredField("planesUntilNextLevel");
		left.setAccessible(true);
		// With one plane to go, the hit lifts the level to 1, resets the count to 12 and takes 8
		// off the delay, from 150 to 142.
		left.set(null, 1);
		key(57);
		assertEquals(1, AAFlak88.level);
		assertEquals(12, left.get(null));
		assertEquals(142, AAFlak88.frameDelay);
	}

	@Test
	public void ruleGameOverSavesTheHighScoreThenAKeyReturnsToMenu() throws Exception {
		AAFlak88.highScore = 3;
		gameWithPlane(100, -17);
		midlet.score = 20;
		midlet.lives = 1;
		paint();
		assertTrue(AAFlak88.gameOver);
		paint();
		// Keys stay locked just after game over, so this press keeps the state at 2.
		key(49);
		assertEquals(2, midlet.getState());
		// Polls for up to 5 seconds while GameOverThread sleeps 2 seconds, saves the game and
		// unlocks the keys.
		for (int i = 0; i < 100 && (Boolean) get("keysLocked"); i++)
			Thread.sleep(50);
		assertEquals(20, AAFlak88.highScore);
		assertEquals(20, record("GAME")[1]);
		key(49);
		assertEquals(3, midlet.getState());
		assertEquals("New game", ((List) current()).getString(0));
	}

	@Test
	public void ruleKeyEndsASplashAtOnce() throws Exception {
		midlet.setState(16);
		// Releasing key 53 (KEY_NUM5) wakes the splash thread before its timeout; keyReleased
		// first waits until that thread sits in wait.
		keyReleased(53);
		// The state is 3 before the menu is on show; the next test begins once it is.
		for (int i = 0; i < 50 && !(current() instanceof List); i++)
			Thread.sleep(20);
		assertEquals(3, midlet.getState());
	}

	@Test
	public void zExitEndsTheMidlet() throws Exception {
		// Ascending name order makes this z-named test the last one; the loop gives MicroEmulator
		// up to 3 seconds to drop the MIDlet.
		select("Exit");
		for (int i = 0; i < 100 && org.microemu.MIDletBridge.getCurrentMIDlet() == midlet; i++)
			Thread.sleep(30);
		assertNotSame(midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
	}
}
