/*
 * Runs a keypad anti-aircraft game inside a table-driven menu system. createScreen builds forms,
 * lists, alerts, commands and the game canvas from int pairs in table, and handleCommand turns the
 * packed command codes into state changes, with a history stack for going back. setState always
 * runs leaveState for the old state before enterState for the new one, and these two save and load
 * the "SETTINGS" and "GAME" record stores. In state 2, drawFrame, updateGame and handleKey run the
 * game: planes rise through nine slots, a key aims the flak at one cell of a 3x3 grid, and a
 * random roll decides whether the shot is tested against the planes. Hits add score, drop
 * parachutists and count toward the next level, and text() reads UI strings from the static
 * strings array that loadStrings fills.
 */
package unnamed;

import framework.AppController;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Also serves as the command listener for every form and list it builds, so all menu input passes
 * through commandAction.
 */
public class AAFlak88 extends MIDlet implements CommandListener {

		/**
		 * Set in enterState, and commandAction ignores commands from any other displayable.
		 */
		private Displayable currentDisplayable;
		private List menuList;
		/**
		 * Runs parallel to the items of menuList: entry i holds the packed command code for item
		 * i, so a selected index can be turned into a command.
		 */
		private Vector menuCommandIds;
		private Form form;
		/**
		 * Stays -1 from initGame until checkInit moves it to 16.
		 */
		private int state;

		public Image buffer;
		public Graphics bufferGraphics;

		public static boolean inGame = false;
		public static boolean running = false;

		private PercentChance hitChance;
		private boolean drawn;
		public static SoundPlayer sound;
		public static int level = 0;
		public static int highScore = 0;
		/**
		 * Index 0 turns sound on or off (playSound, saveSettings) and index 1 turns vibration on
		 * or off (updatePlaneFrame); both are stored as bytes 0 and 1 of SETTINGS record 1.
		 */
		public static boolean[] settings = new boolean[2];
		public static boolean continueGame = false;
		public static boolean gameOver = false;
		/**
		 * While true, handleKey ignores keys after game over; other classes clear it through
		 * setKeysLocked.
		 */
		private boolean keysLocked;
		/**
		 * False means the GAME record holds a game that can be resumed; it picks between screens
		 * and screensWithContinue.
		 */
		public static boolean noSavedGame = true;
		/**
		 * Counted down by planeDown; at zero levelUp raises the level and sets it to 10 plus 2 per
		 * level.
		 */
		private static int planesUntilNextLevel = 10;
		public static int frameDelay = 150;
		/**
		 * Has one entry for each level from 0 to 11, and levelUp never goes past 11. updateGame
		 * sets the size of a wave to a random value from 1 up to the entry, so at level 0 a wave
		 * has 1 to 3 planes.
		 */
		private static final int[] RANGE_BY_LEVEL = {3, 5, 5, 4, 4, 5, 6, 7, 7, 6, 8, 8};
		/**
		 * Nine plane slots share these arrays by index: position, in-use flag and type, where the
		 * type picks planes[0] or planes[1].
		 */
		private int[] xs;
		private int[] ys;
		private boolean[] active;
		private int[] types;
		/**
		 * One sprite per type, shared by every slot of that type and moved to each slot's position
		 * just before it is drawn.
		 */
		private Sprite[] planes;
		/**
		 * False asks updateGame to spawn a plane on its next call.
		 */
		private boolean spawned;
		private static int planesOut = 0;
		private static int spawnCounter = 0;
		private static int spawnTimer = 0;
		/**
		 * Used by randomColumn to keep new planes spaced apart and to stop a run of left-side
		 * spawns.
		 */
		private static int lastX = 0;
		private static int leftCount = 0;
		private static int rightCount = 0;
		private Sprite flak;
		/**
		 * cell is where the flak points now and targetCell is where the last key aimed it, both 0
		 * to 8 in row-major order; curX/curY and targetX/targetY are the matching column and row,
		 * and stepX/stepY are -1, 0 or 1.
		 */
		private int cell;
		private int targetCell;
		private int targetX;
		private int targetY;
		private int curX;
		private int curY;
		private int stepX;
		private int stepY;
		private boolean moving;
		/**
		 * Three sprites each, picked by the row of the shot; the black ones are shell bursts and
		 * the others are drawn at the last hit.
		 */
		private Sprite[] blackExplosions;
		private Sprite[] explosions;
		private int explX;
		private int explY;
		private int jitterX;
		private int jitterY;
		/**
		 * Counts the active entries of shotActive, so it is never more than 5.
		 */
		private int explosionCount;
		/**
		 * Five shot slots; each shows a three-frame burst at its target cell.
		 */
		private int[] shotCells;
		private int[] shotFrames;
		private boolean[] shotActive;
		/**
		 * Three falling parachutists, one per slot, with position, landing phase and the row of
		 * the shot that made them (paraLane, which picks the sprite).
		 */
		private Sprite[] parachutists;
		private int[] paraX;
		private int[] paraY;
		private int[] paraPhase;
		private boolean[] paraActive;
		private int[] paraLane;
		private static int paraSlot = 0;
		/**
		 * Set by hitPlane so drawExplosions shows the hit explosion at explX/explY instead of the
		 * black bursts, until one slot finishes.
		 */
		private boolean explosionMode;
		private Sprite numbers;
		public int score;
		public int lives;
		/**
		 * Set to 5 when a plane escapes and counted down once per updateGame call.
		 */
		public static int hitTimer = 0;
		public boolean paused;
		public boolean assetsLoaded;
		/**
		 * Cleared on every key press in the game and set by chargeMiss, so a press costs at most
		 * one point.
		 */
		public boolean costPaid;
		/**
		 * Makes the next saveGame write a high score of 0.
		 */
		public boolean resetScore;
		public Random random;

		private Image[] images;

		private Vector selections;
		private Vector history;

		private int currentCode;

		/**
		 * Two menu tables of (code, info) pairs that differ only in one pair; table points at one
		 * of them, or is null while the game runs.
		 */
		private int[] screensWithContinue;
		private int[] screens;
		private int[] table;

		public static byte[] strings;
		private boolean initialized;

		/**
		 * Runs initGame once on the first call, then leaves state -1 for state 16, which drawScene
		 * shows as a splash image.
		 */
		public void checkInit() {
				if (! initialized) {
						initialized = true;
						initGame();
				}

				if (state == -1) {
						setState(16);
				}
		}

		public void startApp() {
				AppController.engine.start();
		}

		public void pauseApp() {
		}

		public void destroyApp(boolean unconditional) {
				AppController.shutdown(4);
				AppController.shutdown(4);
		}

		/**
		 * The low 14 bits of a command's priority hold its packed code. The list's select command,
		 * or a command whose code is 500, uses the code stored for the selected item instead.
		 */
		public void commandAction(Command command, Displayable displayable) {
				try {

						if (displayable != currentDisplayable) {
								return;
						}

						int code;
						code = command.getPriority() & 0x3FFF;
						if (command == List.SELECT_COMMAND || code == 500) {
								handleCommand(
								(
											((Integer)menuCommandIds.elementAt(
																										menuList.getSelectedIndex()
											)).intValue() & 0x3FFF
								),
								false
								);
						}
						else {
								// A BACK type command is passed on as a back request, which
								// handleCommand answers by popping the history.
								handleCommand(
								(command.getPriority() & 0x3FFF),
								(command.getCommandType() == Command.BACK)
								);
						}
				}
				catch (Exception e) {
				}
		}

		/**
		 * Walks every pair in table whose info low 10 bits equal id and adds that row to the
		 * screen being built, so rows must list a container (canvas, form, list or alert) before
		 * the commands and items added to it. The low 4 bits of code pick the row kind, and the
		 * remaining bits give text indexes and target codes. Info bits 10 to 13 are copied into
		 * command and item codes as the 0x400 and 0x800 flags that handleCommand tests.
		 */
		private Displayable createScreen(int id) {
				Displayable displayable = null;

				// Asking for screen 2 marks the game as entered; it starts running unless it was
				// left paused.
				if (id == 2) {
						inGame = true;
						if (! paused) {
								running = true;
						}
				}

				// the table holds pairs of (entry code, screen info)
				for (int idx = 0; idx < table.length; idx += 2) {
						int code = table[idx];
						int info = table[idx + 1];

						if (id != (info & 0x3FF)) {
								continue;
						}

						switch (code & 0x0F) {
								case 0:
										displayable = new GameCanvas(this, code >>> 14, (info & 0x3C00) | ((code >> 4) & 0x3FF));
										currentCode = code;
										break;

								case 1:
										form = new Form(text((code >> 4) & 0x3FF));
										displayable = form;
										displayable.setCommandListener(this);
										currentCode = code;
										break;

								case 2:
										int style;
										// Bits 4 to 7 of a list row give the list style, and bits
										// 8 to 17 give its title's text index.
										switch ((code >> 4) & 0x0F) {
												case 1:
														style = List.IMPLICIT;
														break;
												case 2:
														style = List.EXCLUSIVE;
														break;
												case 3:
														style = List.MULTIPLE;
														break;
												default:
														style = 0;
														break;
										}
										menuList = new List(text((code >> 8) & 0x3FF), style);
										menuCommandIds = new Vector();
										displayable = menuList;
										displayable.setCommandListener(this);
										currentCode = code;
										break;

								case 3:
										// Adds the command to the displayable built by an earlier
										// row. Bit 24 makes it a BACK command, and the priority
										// packs the bits above 24 of code at bit 13, the info
										// flags, and the target code from bits 14 to 23.
										displayable.addCommand(
										new Command(
										text((code >> 4) & 0x3FF),
										(((code >> 24) & 0x01) == 1 ? Command.BACK : Command.SCREEN),
										((code >>> 25) << 13) | (info & 0x3C00) | ((code >> 14) & 0x3FF)
										)
										);
										break;

								case 5:
										Image image = null;

										// A top byte of 255 means no image; any other value
										// indexes images.
										if ((code >>> 24) != 255) {
												image = images[code >>> 24];
										}

										// An item row goes to the form if one is open, otherwise
										// to the list, where its packed target code is saved in
										// menuCommandIds at the same index as the item.
										if (form != null) {
												if (image != null) {
														form.append(image);
												}
												else {
														form.append(text((code >> 4) & 0x3FF));
												}
										}
										else if (menuList != null) {
												menuList.append(
												text((code >> 4) & 0x3FF),
												image
												);
												menuCommandIds.addElement(
												new Integer(
											((code >> 14) & 0x3FF) | (info & 0x3C00)
												)
												);
										}
										break;

								case 6:
										Alert alert = new Alert(text((code >> 4) & 0x3FF));
										// Screen 0's alert also shows the MIDlet-Version property
										// after its text.
										if (id == 0) {
												alert.setString(
												text((code >> 14) & 0x3FF)
												+ "\n"
												+ getAppProperty("MIDlet-Version")
												);
										}
										else {
												alert.setString(text((code >> 14) & 0x3FF));
										}
										// The top byte times 50 gives the timeout in milliseconds.
										// For example, 40 gives 2000 ms. Zero means Alert.FOREVER.
										int timeout = (code >>> 24) * 50;
										alert.setTimeout((timeout == 0) ? Alert.FOREVER : timeout);
										displayable = alert;
										break;
						}
				}

				// For implicit lists (style 1) the selection saved by leaveState is restored and
				// clamped to the last item; for example, a saved 5 in a 3-item list becomes 2. An
				// empty list gives -1, whose exception is ignored.
				if ((displayable instanceof List) && (((currentCode >> 4) & 0x0F) == 1)) {
						int selection = getSelection(id);
						if (selection >= menuList.size()) {
								selection = menuList.size() - 1;
						}
						try {
								menuList.setSelectedIndex(selection, true);
						}
						catch (Exception e) {
						}
				}

				return displayable;
		}

		/**
		 * Shows a screen without leaving the current state or touching history, as used for the
		 * 0x800 flag and command 1.
		 */
		private void showScreen(int id) {
				Display.getDisplay(this);
				AppController.show(
				createScreen(id)
				);
		}

		/**
		 * On first run this creates record 1 with both settings on; otherwise it reads them back.
		 * If the store can't be opened, settings keeps its current values.
		 */
		private void loadSettings() {
				try {
						RecordStore store = RecordStore.openRecordStore("SETTINGS", true);
						byte[] data = new byte[2];
						byte[] record;

						// addRecord makes record 1 with a single byte, and setRecord then widens
						// it to both bytes.
						if (store.getNumRecords() < 1) {
								store.addRecord(data, 0, 1);
								for (int i = 0; i < 2; i++) {
										settings[i] = true;
										data[i] = 1;
								}
								store.setRecord(1, data, 0, 2);
						}
						else {
								record = store.getRecord(1);
								for (int i = 0; i < 2; i++) {
										settings[i] = record[i] > 0;
								}
						}
						store.closeRecordStore();
				}
				catch (Exception e) {
				}
		}

		/**
		 * Used on entering state 11: it marks list items 0 and 1 from the stored settings, so the
		 * list must already exist.
		 */
		private void applySettings() {

				try {
						RecordStore rs = RecordStore.openRecordStore("SETTINGS", true);
						byte[] b = rs.getRecord(1);
						for (int i = 0; i < 2; i++) {
								settings[i] = (b[i] > 0);
						}
						rs.closeRecordStore();

						menuList.setSelectedIndex(0, settings[0]);
						menuList.setSelectedIndex(1, settings[1]);

				}
				catch (Exception e) {
						e.printStackTrace();
				}

		}

		/**
		 * Writes the list's checked items back as 1/0 bytes in record 1 and reloads nothing, so
		 * settings changes only at the next loadSettings or applySettings. Turning item 0 off also
		 * calls sound.stop(0).
		 */
		private void saveSettings() {
				try {
						boolean flags[] = new boolean[2];

						menuList.getSelectedFlags(flags);

						RecordStore rs = RecordStore.openRecordStore("SETTINGS", true);
						byte[] data = new byte[2];
						for (int i = 0; i < 2; i++) {
								if (flags[i]) {
										data[i] = 1;
								}
						}
						rs.setRecord(1, data, 0, 2);
						rs.closeRecordStore();

						if (! flags[0]) {
								sound.stop(0);
						}
				}
				catch (Exception ex) {
						ex.printStackTrace();
				}
		}

		/**
		 * field 0 reads the resume flag, field 1 the high score, and field 2 the level, frame
		 * delay, lives and score. The store is opened without creating it, so if it is missing the
		 * exception is ignored and every field keeps its value.
		 */
		public void loadGame(int field) {
				try {
						RecordStore rs = RecordStore.openRecordStore("GAME", false);
						byte[] data = new byte[7];

						if (rs.getNumRecords() < 1) {
								rs.addRecord(data, 0, 1);
								rs.setRecord(1, data, 0, 7);
						}
						else {
								byte[] b = rs.getRecord(1);
								switch (field) {
										case 0:
												noSavedGame = true;
												// Byte 0 holds 1 when there is no game to resume, so
												// only a byte of 0 or less allows one.
												if (b[0] <= 0) {
														noSavedGame = false;
												}
												break;
										case 1:
												// Two bytes hold a 16-bit value, low byte first;
												// adding 256 and taking %256 makes each signed byte
												// unsigned. For example, b[1] = -24 and b[2] = 3
												// give (3 << 8) | 232 = 1000.
												highScore = (b[2] + 256) % 256;
												highScore = highScore << 8;
												highScore |= (b[1] + 256) % 256;
												break;
										case 2:
												level = b[3];
												// The frame delay goes down by 8 per level. At the
												// highest level, 11, it is 62.
												frameDelay = 150 - (level * 8);
												lives = b[4];
												score = (b[6] + 256) % 256;
												score = score << 8;
												score |= ((b[5] + 256) % 256);
												break;
								}
						}
						rs.closeRecordStore();
				}
				catch (Exception e) {
				}
		}

		/**
		 * Record 1 holds 7 bytes: the resume flag, the high score low and high bytes, level,
		 * lives, and the score low and high bytes. Only the low 16 bits of each score are kept.
		 */
		public void saveGame() {
				try {
						RecordStore rs = RecordStore.openRecordStore("GAME", true);

						byte[] data = new byte[7];

						data[0] = (byte)(noSavedGame ? 1 : 0);
						// The high score changes only at game over, so saving a game in progress
						// can't raise it.
						if ((score > highScore)
							&& gameOver) {
								highScore = score;
						}
						if (resetScore) {
								highScore = 0;
								resetScore = false;
						}
						data[1] = (byte)(highScore & 0xFF);
						data[2] = (byte)((highScore >>> 8) & 0xFF);
						data[3] = (byte)level;
						data[4] = (byte)lives;
						data[5] = (byte)(score & 0xFF);
						data[6] = (byte)((score >>> 8) & 0xFF);

						if (rs.getNumRecords() >= 1) {
								rs.setRecord(1, data, 0, 7);
						}
						else {
								rs.addRecord(data, 0, 7);
						}
						rs.closeRecordStore();
				}
				catch (Exception ex) {
				}

		}

		/**
		 * Sets every game field, loads the strings, settings, saved data and menu images, and
		 * leaves state at -1 for checkInit to move on from.
		 */
		public void initGame() {

				state = -1;
				drawn = true;
				keysLocked = true;
				xs = new int[9];
				ys = new int[9];
				active = new boolean[9];
				types = new int[9];
				planes = new Sprite[2];
				spawned = false;
				cell = 0;
				targetCell = 0;
				targetX = 1;
				targetY = 1;
				curX = 1;
				curY = 1;
				stepX = 0;
				stepY = 0;
				moving = false;
				blackExplosions = new Sprite[3];
				explosions = new Sprite[3];
				explX = 0;
				explY = 0;
				jitterX = 0;
				jitterY = 0;
				explosionCount = 0;
				shotCells = new int[5];
				shotFrames = new int[5];
				shotActive = new boolean[5];
				parachutists = new Sprite[3];
				paraX = new int[3];
				paraY = new int[3];
				paraPhase = new int[3];
				paraActive = new boolean[3];
				paraLane = new int[3];
				explosionMode = false;
				numbers = null;
				score = 10;
				lives = 3;
				paused = false;
				assetsLoaded = false;
				costPaid = false;
				resetScore = false;
				random = new Random();

				screensWithContinue = new int[]{497, 0, 16777251, 0, 16902, 1, 48, 4098, 545, 4, 16777251, 4, 561, 5, 278579, 1029, 50380835, 1029, 529, 17, -16776795, 17, 33620579, 17, 16859507, 17, 9234, 3, -16744107, 1027, -16744123, 1027, -16695003, 1027, -16596683, 1027, -16711403, 1027, -16776971, 1027, -16744187, 3, 114755, 3, 8192435, 3, 9522, 11, 16777251, 11, -16580139, 1035, -16563739, 1035, 49152048, 1039, 32768240, 1040};
				screens = new int[]{497, 0, 16777251, 0, 16902, 1, 48, 4098, 545, 4, 16777251, 4, 561, 5, 278579, 1029, 50380835, 1029, 529, 17, -16776795, 17, 33620579, 17, 16859507, 17, 9234, 3, -16744123, 1027, -16695003, 1027, -16596683, 1027, -16711403, 1027, -16776971, 1027, -16744187, 3, 114755, 3, 8192435, 3, 9522, 11, 16777251, 11, -16580139, 1035, -16563739, 1035, 49152048, 1039, 32768240, 1040};
				table = null;

				System.out.println("Compiled on 04/15/05 13:36:59");

				sound = new SoundPlayer();

				// Reads the resource "en.lng". If it can't be read, strings stays null and the app
				// is shut down, since text() needs it for every screen.
				loadStrings("EN".toLowerCase());

				if (strings == null) {
						destroyApp(true);
				}

				state = -1;

				loadRecords();

				history = new Vector();
				selections = new Vector();

				// images 0 to 3 are later drawn as the background, ground, life icon and pause
				// overlay; one that fails to load stays null.
				images = new Image[4];
				for (int i = 0; i < 4; i++) {
						try {
								images[i] = Image.createImage(
								new StringBuffer().append("/images/").append(i).append(".png").toString()
								);
						}
						catch (Exception e) {
						}
				}

		}

		/**
		 * Runs the startup reads in order: settings, then the resume flag (field 0) and the high
		 * score (field 1), and then the resume flag picks which menu table is used.
		 */
		private void loadRecords() {
				try {
						inGame = true;
						lastX = randomColumn();
						hitChance = new PercentChance(50);
						loadSettings();
						loadGame(0);
						loadGame(1);
						if (noSavedGame) {
								table = screens;
						}
						else {
								table = screensWithContinue;
						}
				}
				catch (Exception e) {
				}
		}

		/**
		 * Puts a new game in place of a resumed one, setting level, lives, score, speed and every
		 * slot array back to their starting values. Sprites are kept.
		 */
		private void resetGame() {
				level = 0;
				lives = 3;
				score = 10;
				frameDelay = 150;
				planesUntilNextLevel = 10;
				paused = false;
				running = true;
				gameOver = false;
				keysLocked = true;
				xs = new int[9];
				ys = new int[9];
				active = new boolean[9];
				types = new int[9];
				spawned = false;
				planesOut = 0;
				spawnCounter = 0;
				spawnTimer = 0;
				lastX = 0;
				explX = 0;
				explY = 0;
				jitterX = 0;
				jitterY = 0;
				explosionCount = 0;
				shotCells = new int[5];
				shotFrames = new int[5];
				shotActive = new boolean[5];
				paraX = new int[3];
				paraY = new int[3];
				paraPhase = new int[3];
				paraActive = new boolean[3];
				paraLane = new int[3];
				paraSlot = 0;
				System.gc();

		}

		public int getState() {
				return state;
		}

		/**
		 * Each entry packs a state id above bit 8 and a list index in the low 8 bits; for example,
		 * id 3 with index 2 is 0x302. Indexes must stay below 256 to fit.
		 */
		private int findSelection(int id) {
				for (int idx = 0; idx < selections.size(); idx++) {
						if (((Integer)selections.elementAt(idx)).intValue() >>> 8 == id) {
								return idx;
						}
				}
				return -1;
		}

		private void setSelection(int id, int index) {
				int value = index | (id << 8);
				int pos = findSelection(id);
				if (pos == -1) {
						selections.addElement(new Integer(value));
				}
				else {
						selections.setElementAt(new Integer(value), pos);
				}
		}

		/**
		 * Returns 0 for a state with no saved selection.
		 */
		private int getSelection(int id) {
				int pos = findSelection(id);
				if (pos == -1) {
						return 0;
				}
				else {
						return ((Integer)selections.elementAt(pos)).intValue() & 0xFF;
				}
		}

		public void pushHistory(int id) {
				history.addElement(new Integer(id));
		}

		/**
		 * On an empty history lastElement throws; handleCommand catches it and stays in the same
		 * state.
		 */
		private int popHistory() {
				int value = ((Integer)history.lastElement()).intValue();
				history.removeElementAt(history.size() - 1);
				return value;
		}

		/**
		 * leaveState must run before state changes, because it reads the old state and currentCode
		 * to save data and drop the old form or list.
		 */
		public void setState(int state) {
				leaveState();
				this.state = state;
				enterState();
		}

		private void enterState() {
				try {
						// The screen is built first so that the appends below find form set for
						// this state.
						Displayable displayable = createScreen(state);
						System.gc();
						switch (state) {
								case 0:
										form.append(text(0) + "\n" + getAppProperty("MIDlet-Version"));
										break;

								// Entering the game drops the menu table. leaveState(2) restores
								// it, picking screens or screensWithContinue by noSavedGame.
								case 2:
										table = null;
										prepareNumbers();
										AAFlak88.noSavedGame = false;
										loadSettings();
										if (continueGame) {
												loadGame(2);
										}
										else {
												resetGame();
										}
										break;

								// State 4's form gets strings 9 and 22, and state 5's form gets
								// string 14 and the high score.
								case 4:
										form.append(text(9) + "\n\n" + text(22));
										break;

								case 5:
										form.append(" " + text(14) + ":\n  " + highScore);
										break;

								case 11:
										applySettings();
										break;

								// Entering state 15 plays tune 0 if sound is on.
								case 15:
										playSound(0);
										break;
						}
						if (displayable != null) {
								currentDisplayable = displayable;
								AppController.show(displayable);
						}
				}
				catch (Exception e) {
				}
		}

		private void leaveState() {
				try {
						switch (state) {
								case 2:
										inGame = false;
										running = false;
										saveGame();
										if (noSavedGame) {
												table = screens;
										}
										else {
												table = screensWithContinue;
										}
										break;

								// Index 0 is the resume item only when the table with the resume
								// row is in use, so continueGame is set only in that case.
								case 3:
										// Images are loaded only once, the first time the game is
										// chosen from menu state 3. Which rows count depends on
										// noSavedGame, because the two tables differ in their row
										// entries.
										if (((menuList.getSelectedIndex() < 1)
											|| ((menuList.getSelectedIndex() <= 1) && (! noSavedGame)))
											&& (! assetsLoaded)) {
												loadImages();
										}
										continueGame = false;
										if ((menuList.getSelectedIndex() == 0) && (! noSavedGame)) {
												continueGame = true;
										}
										break;

								case 11:
										saveSettings();
										break;
						}

						// Drops whatever the old screen built. Implicit lists first save their
						// selection, so createScreen can restore it on return.
						switch (currentCode & 0x0F) {
								case 1:
										form = null;
										break;

								case 2:
										if (((currentCode >> 4) & 0x0F) == 1) {
												setSelection(state, menuList.getSelectedIndex());
										}
										menuList = null;
										menuCommandIds = null;
										break;
						}
				}
				catch (Exception e) {
				}
		}

		/**
		 * 0x400 pushes the current state and moves to the target state, 0x800 shows a screen on
		 * top, and back or code 0 returns to the last state in history. Any other code runs one of
		 * the fixed actions below.
		 */
		public void handleCommand(int code, boolean back) {
				try {

						if ((code & 0x0400) != 0) {
								pushHistory(state);
								setState(code & 0x03FF);
								return;
						}

						if ((code & 0x0800) != 0) {
								showScreen(code & 0x03FF);
								return;
						}

						if (back || (code == 0)) {
								// Resets the saved selection and clears the list-style bits of
								// currentCode, so leaveState won't store the current index over
								// the 0 just saved.
								setSelection(state, 0);
								currentCode &= ~(0x0F << 4);
								setState(popHistory());
								return;
						}

						switch (code & 0x03FF) {
								case 1:
										showScreen(1);
										break;
								case 2:
										destroyApp(true);
										break;
								// Code 4 clears the high score on disk through resetScore, then
								// shows state 5 with the new value.
								case 4:
										highScore = 0;
										resetScore = true;
										saveGame();
										setState(5);
										break;
						}

				}
				catch (Exception e) {
				}
		}

		/**
		 * Drives spawning in the game. When no plane is out and no wave is pending, a wave of 1 to
		 * RANGE_BY_LEVEL[level] planes is chosen. Each plane is spawned on the call after
		 * spawnTimer reaches 0, and spawning resets the timer to 12, so planes in a wave come at
		 * least 12 calls apart.
		 */
		public void updateGame() {
				try {
						switch (state) {
								case 2:
										if (! spawned) {
												spawnPlane(Math.abs(random.nextInt() % 2));
												spawned = true;
												spawnTimer = 12;
										}
										if ((planesOut == 0) && (spawnCounter == 0)) {
												spawnCounter = Math.abs(random.nextInt() % RANGE_BY_LEVEL[level]) + 1;
										}
										if ((spawnCounter > 0) && (spawnTimer == 0)) {
												spawned = false;
												spawnCounter--;
										}
										if (spawnTimer > 0) {
												spawnTimer--;
										}
										if (hitTimer > 0) {
												hitTimer--;
										}
										break;
						}
				}
				catch (Exception e) {
				}
		}

		/**
		 * After game over any key returns to state 3 once keysLocked is cleared, and key -22
		 * leaves the game for state 3 at any time. While paused, only key 0 gets through, and it
		 * unpauses.
		 */
		public void handleKey(int key) {
				if (gameOver) {
						if (! keysLocked) {
								setState(3);
						}
						return;
				}
				if (key == -22) {
						setState(3);
						return;
				}
				if (paused && ((key != Canvas.KEY_NUM0) && (key != -22))) {
						return;
				}

				switch (state) {

						case 2:

								boolean newEvent = ! gameOver;

								costPaid = false;

								switch (key) {

										case Canvas.KEY_NUM1:
												if (paused) {
														togglePause();
														newEvent = false;
														break;
												}
												targetCell = 0;
												break;
										case Canvas.KEY_NUM2:
												if (paused) {
														togglePause();
														newEvent = false;
														break;
												}
												targetCell = 1;
												break;
										case Canvas.KEY_NUM3:
												if (paused) {
														togglePause();
														newEvent = false;
														break;
												}
												targetCell = 2;
												break;
										case Canvas.KEY_NUM4:
												if (paused) {
														togglePause();
														newEvent = false;
														break;
												}
												targetCell = 3;
												break;
										case Canvas.KEY_NUM5:
												if (paused) {
														togglePause();
														newEvent = false;
														break;
												}
												targetCell = 4;
												break;
										case Canvas.KEY_NUM6:
												if (paused) {
														togglePause();
														newEvent = false;
														break;
												}
												targetCell = 5;
												break;
										case Canvas.KEY_NUM7:
												if (paused) {
														togglePause();
														newEvent = false;
														break;
												}
												targetCell = 6;
												break;
										case Canvas.KEY_NUM8:
												if (paused) {
														togglePause();
														newEvent = false;
														break;
												}
												targetCell = 7;
												break;
										case Canvas.KEY_NUM9:
												if (paused) {
														togglePause();
														newEvent = false;
														break;
												}
												targetCell = 8;
												break;

										// Keys that aim nowhere never fire; key 0 pauses the game.
										default:
												newEvent = false;
												if (paused) {
														togglePause();
														break;
												}
												if (! paused && (key == Canvas.KEY_NUM0)) {
														togglePause();
												}
												break;
								}

								if (newEvent) {
										// Turns both cells into column and row and keeps only the
										// sign of each difference, so updateFlak moves one column
										// and one row per frame. For example, cell 0 to cell 8
										// gives step (1, 1) and takes two frames.
										curX = cell % 3;
										curY = cell / 3;

										targetX = targetCell % 3;
										targetY = targetCell / 3;

										stepX = targetX - curX;
										stepY = targetY - curY;

										if (stepX != 0) {
												stepX = stepX / Math.abs(stepX);
										}

										if (stepY != 0) {
												stepY = stepY / Math.abs(stepY);
										}

										if (running && ! gameOver) {
												((Canvas)currentDisplayable).repaint();
										}

										drawn = false;
										moving = true;

										// The hit chance depends on the row (80, 50 or 20 percent).
										// Shots are checked only when the roll succeeds. Otherwise a
										// point is charged once per key press, guarded by costPaid.
										hitChance.setLimit(80 - (targetY * 30));
										if (hitChance.roll()) {
												checkShots();
										}
										else {
												chargeMiss();
										}
										// Starts a burst at the target in the first free shot
										// slot; because explosionCount counts the active slots,
										// the search always finds one when it is below 5.
										if ((explosionCount < 5) && ! gameOver) {
												int slot = 0;
												while (shotActive[slot]) {
														slot++;
												}
												shotCells[slot] = targetCell;
												shotActive[slot] = true;
												explosionCount++;
										}

								}
								break;

				}
		}

		public void handleRelease(int key) {
				switch (state) {
				}
		}

		/**
		 * State 2 draws into a 176x204 buffer made once and then copies it to the screen, with the
		 * pause image on top. mustDraw is read before drawing, so a game over set while drawing
		 * shows its image on the next frame.
		 */
		public void drawFrame(Graphics g) {

				((Canvas)currentDisplayable).setFullScreenMode(true);

				try {
						switch (state) {

								case 15:
										drawScene(g);
										break;

								case 2:
										boolean mustDraw = gameOver;
										if (buffer == null) {
												buffer = Image.createImage(176, 204);
												bufferGraphics = buffer.getGraphics();
										}

										drawScene(bufferGraphics);

										g.drawImage(buffer, 0, 0, Graphics.LEFT | Graphics.TOP);

										// Setting drawn lets movePlane move planes again after a
										// key press cleared it.
										if (! drawn) {
												drawn = true;
										}
										if (paused) {
												g.drawImage(images[3], 82, 80, Graphics.LEFT | Graphics.TOP);
										}
										if (mustDraw) {
												running = false;
												try {
														g.drawImage(Image.createImage("/images/gameover.png"), 88, 89, Graphics.HCENTER | Graphics.VCENTER);
												}
												catch (Exception ex) {
												}
												running = false;
												startGameOverTimer();
										}
										break;

								case 16:
										drawScene(g);
										break;
						}
				}
				catch (Exception e) {
				}
		}

		/**
		 * Clears the 176x204 area to white. In the game, layers are drawn back to front: the
		 * parachutists behind the ground, then the planes, bursts, lives, score and the flak last.
		 */
		public void drawScene(Graphics g) {
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, 176, 204);

				g.setColor(0x000000);

				switch (state) {

						case 2:
								drawBackground(g);
								drawParachutes(g);
								drawGround(g);
								drawPlanes(g);
								drawExplosions(g);
								drawLives(g);
								drawScore(g);
								drawFlak(g);
								break;

						case 15:
								try {
										g.drawImage(Image.createImage("/images/flak_splash.png"), 0, 0, Graphics.LEFT | Graphics.TOP);
								}
								catch (Exception e) {
								}
								break;

						case 16:
						case 20:
								try {
										g.drawImage(Image.createImage("/images/hg_splash.png"), 88, 89, Graphics.HCENTER | Graphics.VCENTER);
								}
								catch (Exception e) {
								}
								break;

				}
		}

		/**
		 * The first two bytes hold the resource length, low byte first, counting these two bytes;
		 * for example, 0x34, 0x12 gives 4660, so 4658 bytes are read. strings is set only if one
		 * read returns all of them, and its offsets count from after the length.
		 */
		private void loadStrings(String prefix) {
				try {
						InputStream is = getClass().getResourceAsStream(
						new StringBuffer()
						.append(prefix)
						.append(".lng")
						.toString()
						);
						byte[] size_buffer = new byte[2];
						is.read(size_buffer, 0, 2);
						int string_buffer_size = (((size_buffer[1] + 256) % 256) << 8) | ((size_buffer[0] + 256) % 256);
						byte[] string_buffer = new byte[string_buffer_size - 2];
						if (is.read(string_buffer) == string_buffer_size - 2) {
								strings = string_buffer;
						}
						is.close();
				}
				catch (Exception e) {
				}
		}

		/**
		 * Entry i uses the offsets at slots i+1 and i+2 of a 16-bit little-endian offset table
		 * stored right after the format byte strings[0]. The string runs from start up to end.
		 * Format 0 is platform-default bytes, 1 is UTF-16LE, and 2 is modified UTF-8 read with a
		 * big-endian length prefix added.
		 */
		public static String text(int index) {
				// For index 0 the start offset is read from bytes 3 and 4 and the end offset from
				// bytes 5 and 6.
				index++;
				int end = ((strings[index * 2 + 4] + 256) % 256) << 8 | ((strings[index * 2 + 3] + 256) % 256);
				int start = ((strings[index * 2 + 2] + 256) % 256) << 8 | ((strings[index * 2 + 1] + 256) % 256);
				byte[] s = new byte[end - start];
				System.arraycopy(strings, start, s, 0, s.length);

				switch (strings[0]) {
						case 0:
								return new String(s, 0, s.length);

						case 1:
								StringBuffer chars = new StringBuffer(s.length / 2);
								// An odd trailing byte is dropped. An unknown format, or format 2
								// bytes that fail to decode, returns null.
								for (int k = 0; k < s.length - 1; k += 2) {
										chars.append((char)((((s[k + 1] + 256) % 256) << 8) | ((s[k] + 256) % 256)));
								}
								return chars.toString();

						case 2:
								byte[] buffer = new byte[s.length + 2];
								buffer[0] = (byte)(s.length >>> 8);
								buffer[1] = (byte)s.length;
								System.arraycopy(s, 0, buffer, 2, s.length);
								try {
										return new DataInputStream(
										new ByteArrayInputStream(buffer)
										).readUTF();
								}
								catch (Exception e) {
								}
				}
				return null;
		}

		/**
		 * Uses the first free slot, placing the plane at a random x and at y 136 in frame 3. If
		 * all nine slots are busy nothing spawns and planesOut doesn't change.
		 */
		private void spawnPlane(int type) {
				for (int idx = 0; idx < 9; idx++) {
						if (! active[idx]) {
								types[idx] = type;
								planes[type].setFrame(3);
								xs[idx] = randomColumn();
								ys[idx] = 136;
								planes[type].setPosition(xs[idx], ys[idx]);
								planes[type].setVisible(true);
								planesOut++;
								active[idx] = true;
								break;
						}
				}
		}

		/**
		 * Frees the slot and counts it toward the level whether the plane was shot down or
		 * escaped.
		 */
		private void planeDown(int index) {
				active[index] = false;
				planesUntilNextLevel--;
				if (planesUntilNextLevel == 0) {
						levelUp();
				}
				if (planesOut > 0) {
						planesOut--;
				}
		}

		/**
		 * Planes stop moving and changing frame once the game is over but are still drawn.
		 */
		private void drawPlanes(Graphics g) {
				for (int i = 0; i < 9; i++) {
						if (active[i]) {
								if (! gameOver) {
										updatePlaneFrame(i);
										movePlane(i);
								}
								planes[types[i]].draw(g);
						}
				}
		}

		/**
		 * Picks the frame by height band: above 102 is frame 3, 69 to 102 frame 2, 35 to 68 frame
		 * 1, and 34 or less frame 0. A plane past -16 escapes: it costs a life, sets hitTimer, and
		 * vibrates for 500 ms if setting 1 is on. Losing the last life ends the game.
		 */
		private void updatePlaneFrame(int i) {
				if (ys[i] > 102) {
						planes[types[i]].setFrame(3);
				}
				if (ys[i] < -16) {
						planeDown(i);
						hitTimer = 5;
						if (settings[1])
								Display.getDisplay(this).vibrate(500);
						if (lives > 1) {
								lives--;
						}
						else {
								lives = 0;
								endGame();
						}
						return;
				}
				if ((ys[i] <= 102) && (ys[i] > 68)) {
						planes[types[i]].setFrame(2);
				}
				if ((ys[i] <= 68) && (ys[i] > 34)) {
						planes[types[i]].setFrame(1);
				}
				if (ys[i] <= 34) {
						planes[types[i]].setFrame(0);
				}
		}

		/**
		 * Frame 0 climbs 4 pixels per frame and the other frames climb 3. Movement waits until a
		 * frame has been drawn after the last key press and stops while paused or over.
		 */
		private void movePlane(int i) {
				int dy = 0;
				switch (planes[types[i]].getFrame()) {
						case 0:
								dy = -4;
								break;
						case 1:
						case 2:
								if (types[i] == 1) {
								}
								dy = -3;
								break;
						case 3:
								dy = -3;
								break;
				}
				if (drawn && running && ! gameOver) {
						ys[i] += dy;
				}
				planes[types[i]].setPosition(xs[i], ys[i]);
		}

		/**
		 * Returns an x from 0 to 125 at least 20 pixels from the last one. If two left-side picks
		 * (below 60) come with no right-side pick between them, the column is drawn again until it
		 * is above 60, and both counts then start over.
		 */
		private int randomColumn() {
				int column = Math.abs(random.nextInt() % 126);
				if (column < 60) {
						leftCount++;
				}
				else {
						rightCount++;
				}
				while (Math.abs(lastX - column) < 20) {
						column = Math.abs(random.nextInt() % 126);
				}
				lastX = column;
				if (leftCount == 2) {
						if (rightCount == 0) {
								while (column <= 60) {
										column = Math.abs(random.nextInt() % 126);
								}
								lastX = column;
						}
						rightCount = 0;
						leftCount = 0;
				}
				return column;
		}

		/**
		 * Points the flak at cell 4 and puts the score sprite at the top right; this needs the
		 * sprites made by loadImages.
		 */
		private void prepareNumbers() {
				setFlakFrame(4);
				numbers.setPosition(168, 1);
				numbers.setVisible(true);
		}

		private void setFlakFrame(int frame) {
				flak.setFrame(frame);
				flak.setPosition(64, 156);
				flak.setVisible(true);
		}

		/**
		 * Moves the flak one step toward its target each drawn frame and shows the frame of the
		 * cell it reaches. The x is 57, 64 or 71 for columns 0, 1 and 2.
		 */
		private void updateFlak() {
				if (curX != targetX) {
						curX += stepX;
				}
				if (curY != targetY) {
						curY += stepY;
				}
				cell = curX + curY * 3;

				flak.setFrame(cell);
				flak.setPosition(64, 156);
				if (cell % 3 == 0) {
						flak.setPosition(57, 156);
				}
				else if (cell % 3 == 2) {
						flak.setPosition(71, 156);
				}

				if ((curX == targetX) && (curY == targetY) && (moving)) {
						snapFlak();
				}

		}

		private void drawFlak(Graphics g) {
				if (! gameOver) {
						updateFlak();
				}
				flak.draw(g);
		}

		/**
		 * On the frame of arrival, it shifts the flak 3 pixels toward the centre and 4 pixels
		 * down: column 0 goes to x 60, column 1 stays at 64 and column 2 goes to 68, all at y 160.
		 * The next updateFlak puts it back at its base position.
		 */
		private void snapFlak() {
				flak.setPosition(flak.getX() + (3 - (cell % 3) * 3), flak.getY() + 4);
				moving = false;
		}

		/**
		 * Life icons sit 13 pixels apart from the top-left corner.
		 */
		private void drawLives(Graphics g) {
				for (int i = 0; i < lives; i++) {
						g.drawImage(images[2], i * 13, -2, Graphics.LEFT | Graphics.TOP);
				}
		}

		/**
		 * Draws digits from right to left, 8 pixels apart, starting at x 168; for example, 305
		 * puts 5 at 168, 0 at 160 and 3 at 152. A score of 0 draws one 0 at the sprite's current
		 * position.
		 */
		private void drawScore(Graphics g) {
				int digits = score;
				int rest = score;
				if (score == 0) {
						numbers.setFrame(0);
						numbers.draw(g);
				}
				int counter = 1;
				while (digits > 0) {
						numbers.setPosition(176 - (8 * counter), 1);
						rest /= 10;
						digits %= 10;
						numbers.setFrame(digits);
						numbers.draw(g);
						digits = rest;
						counter++;
				}
		}

		/**
		 * Tests the active planes against the aimed cell. Columns split at x 36 and 90. Row 0
		 * takes y from -16 up to but not including 45, row 1 takes y above 45 and below 85, and
		 * row 2 takes y of 85 and up. The top row of keys therefore covers the top of the screen.
		 */
		private void checkShots() {
				boolean hit;
				boolean missed = false;
				for (int i = 0; i < 9; i++) {
						if (active[i]) {
								hit = false;
								switch (targetCell) {
										case 0:
												if ((xs[i] <= 36)
												 && (ys[i] < 45)
												 && (ys[i] >= -16)) {
														hit = true;
												}
												break;
										case 1:
												if ((xs[i] > 36)
												 && (xs[i] < 90)
												 && (ys[i] < 45)
												 && (ys[i] >= -16)) {
														hit = true;
												}
												break;
										case 2:
												if ((xs[i] >= 90)
												 && (ys[i] < 45)
												 && (ys[i] >= -16)) {
														hit = true;
												}
												break;
										case 3:
												if ((xs[i] <= 36)
												 && (ys[i] > 45)
												 && (ys[i] < 85)) {
														hit = true;
												}
												break;
										case 4:
												if ((xs[i] > 36)
												 && (xs[i] < 90)
												 && (ys[i] > 45)
												 && (ys[i] < 85)) {
														hit = true;
												}
												break;
										case 5:
												if ((xs[i] >= 90)
												 && (ys[i] > 45)
												 && (ys[i] < 85)) {
														hit = true;
												}
												break;
										case 6:
												if ((xs[i] <= 36)
												 && (ys[i] >= 85)) {
														hit = true;
												}
												break;
										case 7:
												if ((xs[i] > 36)
												 && (xs[i] < 90)
												 && (ys[i] >= 85)) {
														hit = true;
												}
												break;
										case 8:
												if ((xs[i] >= 90)
												 && (ys[i] >= 85)) {
														hit = true;
												}
												break;
								}
								// A hit ends the scan at once, so one shot downs at most one
								// plane. Only a shot that hits no active plane charges the cost,
								// and costPaid limits the cost to one point per press.
								if (hit) {
										hitPlane(i);
										return;
								}
								else {
										missed = true;
								}
						}

				}
				if (missed) {
						chargeMiss();
				}
		}

		// A miss costs a point, or ends the game when the score is 0; costPaid limits the cost to
		// one point per press.
		private void chargeMiss() {
				if (score > 0) {
						if (! costPaid) {
								score--;
								costPaid = true;
						}
				}
				else {
						endGame();
				}
		}

		/**
		 * Scores 2, 4 or 6 for rows 0, 1 and 2, frees the slot, and puts both the explosion and a
		 * new parachutist at the plane's position.
		 */
		private void hitPlane(int i) {
				explosionMode = true;
				if (! gameOver) {
						score += 2 + (targetCell / 3) * 2;
				}
				planeDown(i);
				explX = xs[i];
				explY = ys[i];
				addParachute();
		}

		/**
		 * Each active shot slot shows three frames, using the sprite for its row, and frees itself
		 * after the third. A burst lands at 14 + column*44 and 21 + row*52 plus a jitter; for
		 * example, cell 4 gives 58, 73. The jitter can be negative, up to 21 and 25 pixels either
		 * way, and is picked again whenever any slot starts.
		 */
		private void drawExplosions(Graphics g) {
				for (int i = 0; i < 5; i++) {
						if (shotActive[i]) {
								int kind = shotCells[i] / 3;
								if (! explosionMode) {
										if (shotFrames[i] == 0) {
												jitterX = random.nextInt() % 22;
												jitterY = random.nextInt() % 26;
										}
										blackExplosions[kind].setFrame(shotFrames[i]);
										blackExplosions[kind].setVisible(true);
										blackExplosions[kind].setPosition(14 + (shotCells[i] % 3) * 44 + jitterX, 21 + (shotCells[i] / 3) * 52 + jitterY);
										blackExplosions[kind].draw(g);
										if (running && ! gameOver) {
												shotFrames[i]++;
										}
										if (shotFrames[i] > 2) {
												shotActive[i] = false;
												explosionCount--;
												shotFrames[i] = 0;
										}
								}
								else {
										explosions[kind].setFrame(shotFrames[i]);
										explosions[kind].setVisible(true);
										explosions[kind].setPosition(explX, explY);
										explosions[kind].draw(g);
										if (running && ! gameOver) {
												shotFrames[i]++;
										}
										if (shotFrames[i] > 2) {
												shotActive[i] = false;
												explosionCount--;
												shotFrames[i] = 0;
												explosionMode = false;
										}
								}
						}
				}
		}

		private void addParachute() {
				// Three slots are reused round-robin, skipping those still in use, so a fourth
				// parachutist replaces the one in turn.
				paraSlot = paraSlot % 3;
				for (int tries = 0; (tries < 3) && paraActive[paraSlot]; tries++) {
						paraSlot = (paraSlot + 1) % 3;
				}
				paraLane[paraSlot] = targetCell / 3;
				// x is the hit position plus -2 to 2.
				paraX[paraSlot] = explX + (random.nextInt() % 3);
				paraY[paraSlot] = explY;
				paraActive[paraSlot] = true;
				paraSlot++;
		}

		/**
		 * A parachutist falls 6 pixels per frame in frame 0 until y 119, then 3 pixels per frame
		 * for three frames in frame 1, then 1 pixel per frame in frame 2 until y 164, when its
		 * slot is freed. Movement stops while paused or after game over, but the landing phase
		 * still counts frames.
		 */
		private void drawParachutes(Graphics g) {
				for (int i = 0; i < 3; i++) {
						if (paraActive[i]) {
								int lane = paraLane[i];
								parachutists[lane].setVisible(true);
								if (paraY[i] < 119) {
										parachutists[lane].setPosition(paraX[i], paraY[i]);
										parachutists[lane].setFrame(0);
										parachutists[lane].draw(g);
										if (running && ! gameOver) {
												paraY[i] += 6;
										}
								}
								else {
										if ((paraY[i] >= 119)
										 && (paraY[i] < 164)) {
												if (paraPhase[i] < 3) {
														parachutists[lane].setPosition(paraX[i], paraY[i]);
														parachutists[lane].setFrame(1);
														parachutists[lane].setVisible(true);
														parachutists[lane].draw(g);
														if (running && ! gameOver) {
																paraY[i] += 3;
														}
														paraPhase[i]++;
												}
												else {
														parachutists[lane].setPosition(paraX[i], paraY[i]);
														parachutists[lane].setFrame(2);
														parachutists[lane].setVisible(true);
														parachutists[lane].draw(g);
														if (running && ! gameOver) {
																paraY[i] += 1;
														}
												}
										}
										else {
												paraActive[i] = false;
												paraPhase[i] = 0;
												if (paraSlot > 0) {
														paraSlot--;
												}
										}
								}
						}
				}
		}

		/**
		 * Runs only once per game. Marking the game as not resumable makes the next saveGame store
		 * that, and the tune shows whether the score beat the stored high score.
		 */
		private void endGame() {
				if (gameOver) {
						return;
				}
				gameOver = true;
				noSavedGame = true;
				if (score <= highScore) {
						playSound(1);
				}
				else {
						playSound(2);
				}
		}

		private void startGameOverTimer() {
				new GameOverThread(this).start();
		}

		/**
		 * Outside the game this does nothing. running and paused always flip together here.
		 */
		public void togglePause() {
				if (state == 2) {
						running = ! running;
						paused = ! paused;
						((Canvas)currentDisplayable).repaint();
				}
		}

		/**
		 * The level stops at 11 to stay inside RANGE_BY_LEVEL. For example, reaching level 1 gives
		 * 12 planes to the next level and a delay of 142.
		 */
		private void levelUp() {
				if (level < 11) {
						level++;
				}
				planesUntilNextLevel = 10 + (level * 2);
				frameDelay = 150 - (level * 8);
		}

		/**
		 * Runs once, from leaving menu state 3. The frame counts match what the game uses: 4 plane
		 * frames, 9 flak cells, 10 digits and 3-frame animations. If one image fails, those after
		 * it stay unset, but assetsLoaded is still set so no retry happens.
		 */
		private void loadImages() {
				try {
						try {
								planes[0] = new Sprite(Image.createImage("/images/B17.png"), 4);
								planes[1] = new Sprite(Image.createImage("/images/P51.png"), 4);
								flak = new Sprite(Image.createImage("/images/flak.png"), 9);
								numbers = new Sprite(Image.createImage("/images/numbers.png"), 10);
								blackExplosions[0] = new Sprite(Image.createImage("/images/black_explosion_01.png"), 3);
								blackExplosions[1] = new Sprite(Image.createImage("/images/black_explosion_02.png"), 3);
								blackExplosions[2] = new Sprite(Image.createImage("/images/black_explosion_03.png"), 3);
								explosions[0] = new Sprite(Image.createImage("/images/explosion_01.png"), 3);
								explosions[1] = new Sprite(Image.createImage("/images/explosion_02.png"), 3);
								explosions[2] = new Sprite(Image.createImage("/images/explosion_03.png"), 3);
								parachutists[0] = new Sprite(Image.createImage("/images/parachutist_01.png"), 3);
								parachutists[1] = new Sprite(Image.createImage("/images/parachutist_02.png"), 3);
								parachutists[2] = new Sprite(Image.createImage("/images/parachutist_03.png"), 3);
						}
						catch (Exception e) {
						}
						assetsLoaded = true;
				}
				catch (Exception e) {
				}
		}

		private void drawBackground(Graphics g) {
				g.drawImage(images[0], 0, 0, Graphics.LEFT | Graphics.TOP);
		}

		/**
		 * The ground image is aligned to the bottom of the 204-pixel area.
		 */
		private void drawGround(Graphics g) {
				g.drawImage(images[1], 0, 204 - images[1].getHeight(), Graphics.LEFT | Graphics.TOP);
		}

		private void playSound(int tune) {
				if (settings[0]) {
						// Tunes above 3 are ignored. Sound plays only when setting 0 is on.
						if (tune > 3) {
								return;
						}
						sound.play(tune);
				}
		}

		// lets other classes set the private keysLocked flag
		public static boolean setKeysLocked(AAFlak88 game, boolean locked) {
				game.keysLocked = locked;
				return locked;
		}

		/**
		 * Registers the MIDlet with AppController before any lifecycle method runs.
		 */
		public AAFlak88() {
				AppController.midlet = this;
		}
}
