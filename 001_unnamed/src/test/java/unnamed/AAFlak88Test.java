/*
 * Checks the MIDlet through MidletDriver: tests pick menu entries and commands, press keypad
 * codes, then read state numbers, screens, private fields and record stores. One MIDlet serves the
 * whole class, so backToMenu resets the state and the chance before each test. gameWithPlane
 * freezes a new game so that planes can be placed by hand.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.lcdui.Alert;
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
		start("001_unnamed.jad");
	}

	// Each test starts at the main menu, with a sure shot and no planes in the sky.
	@Before
	public void backToMenu() throws Exception {
		midlet.setState(3);
		// The field is private and static, so it is opened and then set with a null owner. With
		// nextInt always 0, roll computes abs(0 % 100) = 0, which is below any positive percent,
		// so every roll comes true.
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
		// With running false the canvas thread keeps looping but neither repaints nor updates, so
		// a placed plane stays where the test puts it.
		AAFlak88.running = false;
		// Lets a frame already under way finish before the plane arrays are replaced.
		Thread.sleep(300);
		set("planeActive", new boolean[7]);
		plane(0, x, y);
	}

	// Puts an active plane in the given slot at (x, y).
	static void plane(int slot, int x, int y) throws Exception {
		((boolean[]) get("planeActive"))[slot] = true;
		((int[]) get("planeX"))[slot] = x;
		((int[]) get("planeY"))[slot] = y;
	}

	@Test
	public void startShowsPublisherSplashThenTitleThenMenu() throws Exception {
		assertEquals("[16, 15, 3]", statesSeen.toString());
		List menu = (List) current();
		assertEquals("Menu", menu.getTitle());
		assertEquals("Exit", menu.getString(menu.size() - 1));
	}

	@Test
	public void newGamePausesAndLeavesForMenuSavingTheGame() throws Exception {
		select("New game");
		assertTrue(current() instanceof GameCanvas);
		assertTrue(AAFlak88.inGame);
		// Key 48 is Canvas.KEY_NUM0; pressed once it pauses and stops the loop, and pressed again
		// it resumes.
		key(48);
		assertTrue(midlet.paused);
		assertFalse(AAFlak88.running);
		key(48);
		assertFalse(midlet.paused);
		key(-7);
		assertEquals(3, midlet.getState());
		assertFalse(AAFlak88.inGame);
		assertEquals("Continue", ((List) current()).getString(0));
		assertEquals(0, record("GAME")[0]);
	}

	@Test
	public void continueResumesLevelLivesAndScore() throws Exception {
		gameWithPlane(70, 60);
		set("score", 37);
		midlet.lives = 2;
		AAFlak88.level = 4;
		key(-7);
		// Clearing the static level after leaving shows that Continue restores the saved level
		// rather than keeping the one in memory.
		AAFlak88.level = 0;
		select("Continue");
		assertEquals(37, get("score"));
		assertEquals(2, midlet.lives);
		assertEquals(4, AAFlak88.level);
		// The frame delay falls by 8 per level, so level 4 gives 140 - 32 = 108.
		assertEquals(140 - 4 * 8, AAFlak88.frameDelay);
	}

	@Test
	public void settingsAreKeptInTheirStore() throws Exception {
		select("Settings");
		List list = (List) current();
		assertEquals("Sound", list.getString(0));
		assertEquals("Backlight", list.getString(2));
		list.setSelectedFlags(new boolean[] {false, true, false});
		command("Back");
		assertArrayEquals(new byte[] {0, 1, 0}, record("SETTINGS"));
		select("Settings");
		boolean[] flags = new boolean[3];
		((List) current()).getSelectedFlags(flags);
		assertFalse(flags[0]);
		assertTrue(flags[1]);
		((List) current()).setSelectedFlags(new boolean[] {true, true, true});
		command("Back");
		assertArrayEquals(new byte[] {1, 1, 1}, record("SETTINGS"));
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
		// Bytes 1 and 2 of the GAME record must both be zero; the game-over test finds the saved
		// high score at byte 1.
		assertEquals(0, game[1] | game[2]);
		command("Back");
		assertEquals(3, midlet.getState());
	}

	@Test
	public void instructionsShowAndGoBack() throws Exception {
		select("Instructions");
		assertEquals("Instructions", current().getTitle());
		assertTrue(formText().startsWith("Keys 1-9 fire"));
		command("Back");
		assertEquals(3, midlet.getState());
	}

	@Test
	public void aboutShowsTheVersion() throws Exception {
		select("About");
		assertTrue(((Alert) current()).getString().endsWith("\n1.0.0"));
		assertEquals(3, midlet.getState());
	}

	@Test
	public void ruleHitScoresByRowAndDropsAParachutist() throws Exception {
		gameWithPlane(70, 60);
		set("score", 10);
		// Key 57 (KEY_NUM9) hits the plane at (70, 60) for 6 points, taking the score from 10 to
		// 16, and its slot then holds a parachutist.
		key(57);
		assertEquals(16, get("score"));
		assertFalse(((boolean[]) get("planeActive"))[0]);
		assertTrue(((boolean[]) get("parachuteActive"))[0]);
		plane(0, 70, 10);
		// A plane at row 10 hit with key 51 (KEY_NUM3) adds only 2, from 16 to 18.
		key(51);
		assertEquals(18, get("score"));
	}

	@Test
	public void ruleMissCostsOnePointAndAtZeroEndsTheGame() throws Exception {
		gameWithPlane(70, 60);
		plane(1, 80, 60);
		set("score", 5);
		// Key 49 (KEY_NUM1) hits neither plane at row 60, and the miss takes the score from 5 to
		// 4.
		key(49);
		assertEquals(4, get("score"));
		set("score", 0);
		key(49);
		assertTrue(AAFlak88.gameOver);
	}

	@Test
	public void ruleLostPlaneCostsALifeAndTheLastEndsTheGame() throws Exception {
		gameWithPlane(70, -16);
		// One drawn frame handles the plane at y -16: it leaves the sky and the game has 2 lives
		// left.
		paint();
		assertEquals(2, midlet.lives);
		assertFalse(((boolean[]) get("planeActive"))[0]);
		midlet.lives = 1;
		plane(0, 70, -16);
		paint();
		assertEquals(0, midlet.lives);
		assertTrue(AAFlak88.gameOver);
	}

	@Test
	public void ruleLevelRisesAfterItsPlanesAndSpeedsUp() throws Exception {
		gameWithPlane(70, 60);
		Field left = AAFlak88.class.getDeclaredField("planesUntilNextLevel");
		left.setAccessible(true);
		// With one plane left before the next level, this hit raises the level to 1, resets the
		// count to 12 and cuts the delay by 8, from 140 to 132.
		left.set(null, 1);
		key(57);
		assertEquals(1, AAFlak88.level);
		assertEquals(12, left.get(null));
		assertEquals(132, AAFlak88.frameDelay);
	}

	@Test
	public void ruleGameOverSavesTheHighScoreThenAKeyReturnsToMenu() throws Exception {
		AAFlak88.highScore = 3;
		gameWithPlane(70, -16);
		set("score", 20);
		midlet.lives = 1;
		paint();
		assertTrue(AAFlak88.gameOver);
		paint();
		// Right after game over the keys stay locked, so this key leaves the state at 2.
		key(49);
		assertEquals(2, midlet.getState());
		// Waits up to 5 seconds for GameOverThread, which sleeps 2 seconds, saves the game and
		// then unlocks the keys.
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
		// Key 53 (KEY_NUM5) released on the timed splash wakes its thread before the timeout;
		// keyReleased first waits until that thread is inside wait.
		keyReleased(53);
		// The state is 3 before the menu is on show; the next test begins once it is.
		for (int i = 0; i < 50 && !(current() instanceof List); i++)
			Thread.sleep(20);
		assertEquals(3, midlet.getState());
	}

	@Test
	public void zExitEndsTheMidlet() throws Exception {
		select("Exit");
		// Names run in ascending order, so this test, beginning with z, comes last; it waits up to
		// 3 seconds for MicroEmulator to drop the MIDlet.
		for (int i = 0; i < 100 && org.microemu.MIDletBridge.getCurrentMIDlet() == midlet; i++)
			Thread.sleep(30);
		assertNotSame(midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
	}
}
