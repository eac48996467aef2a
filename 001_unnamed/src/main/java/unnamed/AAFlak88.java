/*
 * Runs an anti-aircraft shooting game as a MIDlet, and also drives its menus, forms and alerts
 * from packed screen tables. Navigation goes through setState, which calls leaveState for the old
 * state and enterState for the new one. enterState builds the screen with createScreen and hands
 * it to AppController, while handleAction, fed by commandAction, pushes or pops a state stack. In
 * state 2 the game advances in two places: tick releases planes in waves, and paint with its draw
 * helpers moves planes, aims the gun and ages shots and parachutists once per frame. Settings and
 * the saved game live in two record stores, and on-screen text comes from a language resource read
 * by loadTexts and getText.
 */
package unnamed;

import framework.AppController;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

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

public class AAFlak88 extends MIDlet implements CommandListener {
    /**
     * The screen last shown through setState; commandAction ignores commands from any other
     * displayable.
     */
    private Displayable currentDisplayable;
    private List list;
    private Vector listActions;
    private Form form;
    /**
     * Id of the current screen: -1 until begin first calls setState, 2 while a game is on screen.
     */
    private int state;
    public static boolean inGame = false;
    public static boolean running = false;
    private PercentChance hitChance;
    /**
     * Cleared when a shot is fired and set again after the next paint, so planes hold still for
     * the one frame drawn right after a shot.
     */
    private boolean frameDrawn;
    private Sound[] sounds;
    public static int level = 0;
    public static int highScore = 0;
    public static boolean[] settings = new boolean[3];
    public static boolean continueGame = false;
    public static boolean gameOver = false;
    /**
     * While true after a game over, key presses are swallowed instead of returning to the menu;
     * other classes change it through setKeysLocked.
     */
    private boolean keysLocked;
    public static boolean noSavedGame = true;
    /**
     * Planes that must still be removed, whether shot down or escaped, before nextLevel raises the
     * level.
     */
    private static int planesUntilNextLevel = 10;
    /**
     * Recomputed as 140 - 8 * level, so it falls from 140 at level 0 to 52 at level 11.
     */
    public static int frameDelay = 140;
    /**
     * Indexed by level; a new wave has between 1 and maxWaveSizes[level] planes. The level never
     * exceeds 11, the last index.
     */
    private static final int[] maxWaveSizes = {3, 5, 4, 4, 4, 4, 5, 5, 5, 6, 6, 6};
    /**
     * Seven plane slots; index i of planeX, planeY, planeActive and planeType describes one plane.
     */
    private int[] planeX;
    private int[] planeY;
    private boolean[] planeActive;
    private int[] planeType;
    /**
     * One sprite per plane type, shared by every plane of that type and moved to each plane's
     * position just before that plane is drawn.
     */
    private Sprite[] planeSprites;
    private boolean spawned;
    private static int activePlanes = 0;
    private static int planesToSpawn = 0;
    /**
     * Ticks left before the next plane of a wave may be released.
     */
    private static int spawnCooldown = 0;
    private static int lastPlaneX = 0;
    private static int leftSpawns = 0;
    private static int rightSpawns = 0;
    private Sprite flakSprite;
    /**
     * Cells of the 3 x 3 target grid are numbered 0 to 8 row by row, so the column is pos % 3 and
     * the row is pos / 3. aimPos is where the gun points now, targetPos where the last shot goes.
     */
    private int aimPos;
    private int targetPos;
    private int targetCol;
    private int targetRow;
    private int aimCol;
    private int aimRow;
    /**
     * Direction, -1, 0 or 1, in which updateAim moves the gun each frame on each axis.
     */
    private int stepCol;
    private int stepRow;
    /**
     * True from a shot until the gun reaches the target cell and recoils once.
     */
    private boolean aiming;
    /**
     * Smoke and explosion sprites are indexed by target row, one per row.
     */
    private Sprite[] smokeSprites;
    private Sprite[] explosionSprites;
    private int hitX;
    private int hitY;
    private int smokeOffsetX;
    private int smokeOffsetY;
    /**
     * Number of true entries in shotActive; keyPressed relies on this count to find a free slot.
     */
    private int shotCount;
    private int[] shotTargets;
    private int[] shotFrames;
    private boolean[] shotActive;
    /**
     * Parachutist sprites are indexed by the row of the hit that launched them.
     */
    private Sprite[] parachuteSprites;
    private int[] parachuteX;
    private int[] parachuteY;
    private int[] parachuteSlowFrames;
    private boolean[] parachuteActive;
    private int[] parachuteType;
    private static int nextParachute = 0;
    /**
     * True from a hit until one explosion animation finishes; while it is set, every active shot
     * is drawn as an explosion at hitX, hitY.
     */
    private boolean hitScored;
    private Sprite digitSprite;
    private int score;
    public int lives;
    /**
     * Ticks, counted down by tick, during which the gun's arrival at its target does not vibrate;
     * set to 5 when a plane escapes.
     */
    public static int vibraPause = 0;
    public boolean paused;
    public boolean resourcesLoaded;
    public boolean missCounted;
    /**
     * Makes the next saveGame write a zero high score, then clears itself.
     */
    public boolean resetHighScore;
    public SoundPlayer soundPlayer;
    public Random random;
    private Image[] images;
    private Vector listSelections;
    private Vector stateStack;
    /**
     * Definition word of the last screen built; leaveState reads it to drop the old form or list
     * and to store a list selection.
     */
    private int screenDef;
    /**
     * Both tables hold pairs of definition word and id word; screensWithContinue differs only by
     * one more list item on screen 3.
     */
    private int[] screensWithContinue;
    private int[] screens;
    private int[] activeScreens;
    /**
     * Language table loaded by loadTexts; byte 0 selects the encoding that getText uses.
     */
    public static byte[] texts;
    /**
     * Height recorded by the first splash paint; screenHeight falls back to 128 while it is 0.
     */
    public static int canvasHeight = 0;
    private boolean initialized;

    public void begin() {
        // init runs once however often begin is called; the first call then opens state 16, whose
        // paint records the canvas height.
        if (!initialized) {
            initialized = true;
            init();
        }
        if (state == -1) {
            setState(16);
        }
    }

    public void pauseApp() {}

    public void destroyApp(boolean unconditional) {
        AppController.shutdown(4);
        AppController.shutdown(4);
    }

    public void commandAction(Command command, Displayable displayable) {
        // Events from a displayable other than the current one, such as a screen opened by
        // showScreen, are dropped. A list selection maps through listActions, which holds one
        // action per appended item in order; other commands carry their action in the priority.
        // The mask keeps the 10-bit target id and the flag bits 0x400 and 0x800, and BACK-type
        // commands are treated as going back.
        try {
            if (displayable != currentDisplayable) {
                return;
            }
            if (command == List.SELECT_COMMAND) {
                handleAction(((Integer) listActions.elementAt(list.getSelectedIndex())).intValue() & 0x3fff, false);
            } else {
                handleAction(command.getPriority() & 0x3fff, command.getCommandType() == Command.BACK);
            }
        } catch (Exception e) {}
    }

    // Screen table entries are pairs: a packed definition word and a word holding the screen id and flags.
    private Displayable createScreen(int id) {
        // Every table pair whose id word matches adds one element, in table order: kind 0 makes a
        // game canvas, 1 a form, 2 a list, 3 a command, 5 a form or list item, 6 an alert. A
        // command or item therefore needs its form, list or canvas earlier in the table. Text ids
        // sit in 10-bit fields read by getText; for example a definition word 0x51 is kind 1, a
        // form titled with text 5.
        Displayable displayable = null;
        // Opening screen 2 marks the game as shown and resumes it unless it was paused.
        if (id == 2) {
            inGame = true;
            if (!paused) {
                running = true;
            }
        }
        for (int index = 0; index < activeScreens.length; index += 2) {
            int def = activeScreens[index];
            int extra = activeScreens[index + 1];
            if (id == (extra & 0x3ff)) {
                switch (def & 0xf) {
                    case 0:
                        displayable = new GameCanvas(this, def >>> 14, extra & 0x3c00 | def >> 4 & 0x3ff);
                        screenDef = def;
                        break;
                    case 1:
                        form = new Form(getText(def >> 4 & 0x3ff));
                        displayable = form;
                        displayable.setCommandListener(this);
                        screenDef = def;
                        break;
                    case 2:
                        {
                            int listType;
                            // Bits 4-7 select the list type and bits 8-17 the title text.
                            switch (def >> 4 & 0xf) {
                                case 1:
                                    listType = List.IMPLICIT;
                                    break;
                                case 2:
                                    listType = List.EXCLUSIVE;
                                    break;
                                case 3:
                                    listType = List.MULTIPLE;
                                    break;
                                default:
                                    listType = 0;
                                    break;
                            }
                            list = new List(getText(def >> 8 & 0x3ff), listType);
                            listActions = new Vector();
                            displayable = list;
                            displayable.setCommandListener(this);
                            screenDef = def;
                            break;
                        }
                    case 3:
                        // The priority packs the command's action as handleAction expects: bits
                        // 14-23 of the definition give the target id, the id word adds its 0x400
                        // and 0x800 flags, and definition bit 24 makes it a BACK command, which
                        // commandAction treats as going back.
                        displayable.addCommand(new Command(getText(def >> 4 & 0x3ff), (def >> 24 & 1) == 1 ? Command.BACK : Command.SCREEN,
                                def >>> 25 << 13 | extra & 0x3c00 | def >> 14 & 0x3ff));
                        break;
                    case 5:
                        {
                            Image image = null;
                            // The top byte indexes images, with 255 meaning no image; on a form an
                            // image replaces the text, while a list item shows both.
                            if (def >>> 24 != 255) {
                                image = images[def >>> 24];
                            }
                            if (form != null) {
                                if (image != null) {
                                    form.append(image);
                                    break;
                                }
                                form.append(getText(def >> 4 & 0x3ff));
                                break;
                            }
                            if (list != null) {
                                list.append(getText(def >> 4 & 0x3ff), image);
                                // The action is stored at the same index as its item, so
                                // commandAction can look it up by the selected index.
                                listActions.addElement(new Integer(def >> 14 & 0x3ff | extra & 0x3c00));
                            }
                            break;
                        }
                    case 6:
                        {
                            Alert alert = new Alert(getText(def >> 4 & 0x3ff));
                            // Screen 0's message also gets the MIDlet-Version property on a new
                            // line.
                            if (id == 0) {
                                alert.setString(new StringBuffer().append(getText(def >> 14 & 0x3ff)).append("\n")
                                        .append(getAppProperty("MIDlet-Version")).toString());
                            } else {
                                alert.setString(getText(def >> 14 & 0x3ff));
                            }
                            // The top byte is a timeout in 50 ms units; 0 maps to Alert.FOREVER,
                            // so the alert stays until dismissed.
                            int timeout = (def >>> 24) * 50;
                            alert.setTimeout(timeout == 0 ? Alert.FOREVER : timeout);
                            displayable = alert;
                            break;
                        }
                    default:
                        break;
                }
            }
        }
        // Only implicit lists, list type 1 in bits 4-7, restore a remembered selection; it is
        // clamped to the last item because the list can be shorter than when it was saved.
        if (displayable instanceof List && (screenDef >> 4 & 0xf) == 1) {
            int selected = getSelection(id);
            if (selected >= list.size()) {
                selected = list.size() - 1;
            }
            // An empty list yields -1 above; setSelectedIndex then throws and the catch leaves the
            // list without a selection.
            try {
                list.setSelectedIndex(selected, true);
            } catch (Exception e) {}
        }
        return displayable;
    }

    private void showScreen(int id) {
        // The screen is shown without a state change and without updating currentDisplayable.
        Display.getDisplay(this);
        AppController.show(createScreen(id));
    }

    private void loadSettings() {
        // Record 1 of SETTINGS holds one byte per flag: sound, vibration and backlight, as read by
        // playSound, the startVibra calls and setLights. On first run the store is empty, so a
        // 1-byte record is added to create record 1, which is then overwritten with all three
        // flags on.
        try {
            RecordStore store = RecordStore.openRecordStore("SETTINGS", true);
            byte[] bs = new byte[3];
            if (store.getNumRecords() < 1) {
                store.addRecord(bs, 0, 1);
                for (int i = 0; i < 3; i++) {
                    settings[i] = true;
                    bs[i] = 1;
                }
                store.setRecord(1, bs, 0, 3);
            } else {
                byte[] record = store.getRecord(1);
                for (int i = 0; i < 3; i++) {
                    settings[i] = record[i] > 0;
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {}
    }

    private void showSettings() {
        // Copies the stored flags into the check boxes of the settings list; enterState calls it
        // after createScreen, so the list already exists.
        try {
            RecordStore store = RecordStore.openRecordStore("SETTINGS", true);
            byte[] record = store.getRecord(1);
            for (int i = 0; i < 3; i++) {
                settings[i] = record[i] > 0;
            }
            store.closeRecordStore();
            list.setSelectedIndex(0, settings[0]);
            list.setSelectedIndex(1, settings[1]);
            list.setSelectedIndex(2, settings[2]);
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void saveSettings() {
        // Reads the check boxes before leaveState drops the list later in the same call; the
        // backlight choice takes effect at once.
        try {
            boolean[] flags = new boolean[3];
            list.getSelectedFlags(flags);
            RecordStore store = RecordStore.openRecordStore("SETTINGS", true);
            byte[] bs = new byte[3];
            for (int k = 0; k < 3; k++) {
                if (flags[k]) {
                    bs[k] = 1;
                }
            }
            store.setRecord(1, bs, 0, 3);
            store.closeRecordStore();
            if (flags[2]) {
                try {
                    DeviceControl.setLights(0, 100);
                } catch (Exception e) {}
            } else {
                try {
                    DeviceControl.setLights(0, 0);
                } catch (Exception e) {}
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadGame(int part) {
        // GAME is opened without creating it, so with no store the open throws and every field
        // keeps its value. The 7-byte record is: [0] no-saved-game flag, [1-2] high score and
        // [5-6] score as little-endian 16-bit values, [3] level, [4] lives. (b + 256) % 256 turns
        // a signed byte into 0-255; e.g. bytes 0x2C, 0x01 give 300. part 0 reads the flag, 1 the
        // high score, 2 the saved game.
        try {
            RecordStore store = RecordStore.openRecordStore("GAME", false);
            byte[] bs = new byte[7];
            if (store.getNumRecords() < 1) {
                store.addRecord(bs, 0, 1);
                store.setRecord(1, bs, 0, 7);
            } else {
                byte[] record = store.getRecord(1);
                switch (part) {
                    case 0:
                        noSavedGame = record[0] > 0;
                        break;
                    case 1:
                        highScore = (record[2] + 256) % 256 << 8 | (record[1] + 256) % 256;
                        break;
                    case 2:
                        level = record[3];
                        // Restores the level's frame delay as nextLevel computes it; level 3 gives
                        // 116.
                        frameDelay = 140 - level * 8;
                        lives = record[4];
                        score = (record[6] + 256) % 256 << 8 | (record[5] + 256) % 256;
                        break;
                    default:
                        break;
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {}
    }

    public void saveGame() {
        // A higher score becomes the high score only once the game is over; resetHighScore, set by
        // the reset action, then overrides it with 0. Level and lives take one byte each and the
        // scores 16 bits, so a score over 65535 comes back reduced modulo 65536.
        try {
            RecordStore store = RecordStore.openRecordStore("GAME", true);
            byte[] bs = new byte[7];
            bs[0] = noSavedGame ? (byte) 1 : (byte) 0;
            if (score > highScore && gameOver) {
                highScore = score;
            }
            if (resetHighScore) {
                highScore = 0;
                resetHighScore = false;
            }
            bs[1] = (byte) (highScore & 0xff);
            bs[2] = (byte) (highScore >>> 8 & 0xff);
            bs[3] = (byte) level;
            bs[4] = (byte) lives;
            bs[5] = (byte) (score & 0xff);
            bs[6] = (byte) (score >>> 8 & 0xff);
            // Updates record 1 when it exists and creates it otherwise.
            if (store.getNumRecords() >= 1) {
                store.setRecord(1, bs, 0, 7);
            } else {
                store.addRecord(bs, 0, 7);
            }
            store.closeRecordStore();
        } catch (Exception e) {}
    }

    public void init() {
        state = -1;
        frameDrawn = true;
        sounds = new Sound[6];
        keysLocked = true;
        // Seven plane slots; spawnPlane does nothing when all are busy. Shot and parachute arrays
        // have three slots each.
        planeX = new int[7];
        planeY = new int[7];
        planeActive = new boolean[7];
        planeType = new int[7];
        planeSprites = new Sprite[2];
        spawned = false;
        aimPos = 0;
        targetPos = 0;
        targetCol = 1;
        targetRow = 1;
        aimCol = 1;
        aimRow = 1;
        stepCol = 0;
        stepRow = 0;
        aiming = false;
        smokeSprites = new Sprite[3];
        explosionSprites = new Sprite[3];
        hitX = 0;
        hitY = 0;
        smokeOffsetX = 0;
        smokeOffsetY = 0;
        shotCount = 0;
        shotTargets = new int[3];
        shotFrames = new int[3];
        shotActive = new boolean[3];
        parachuteSprites = new Sprite[3];
        parachuteX = new int[3];
        parachuteY = new int[3];
        parachuteSlowFrames = new int[3];
        parachuteActive = new boolean[3];
        parachuteType = new int[3];
        hitScored = false;
        digitSprite = null;
        // The score starts at 10, so the player can miss ten times before a miss at 0 ends the
        // game.
        score = 10;
        lives = 3;
        paused = false;
        resourcesLoaded = false;
        missCounted = false;
        resetHighScore = false;
        soundPlayer = null;
        random = new Random();
        screensWithContinue = new int[]{454, 0, 16854, 1, 48, 4098, 497, 4, 16777251, 4, 513, 5, 278579, 1029, 50380835, 1029, 481, 17,
                -16776827, 17, 33620531, 17, 16859475, 17, 8466, 3, -16744139, 1027, -16744155, 1027, -16695035, 1027,
                -16596715, 1027, -16711435, 1027, -16777003, 2051, -16744219, 3, 8754, 11, 16777251, 11, -16580187,
                1035, -16563787, 1035, -16547435, 1035, 49152048, 1039, 32768240, 1040};
        screens = new int[]{454, 0, 16854, 1, 48, 4098, 497, 4, 16777251, 4, 513, 5, 278579, 1029, 50380835, 1029, 481, 17,
                -16776827, 17, 33620531, 17, 16859475, 17, 8466, 3, -16744155, 1027, -16695035, 1027, -16596715, 1027,
                -16711435, 1027, -16777003, 2051, -16744219, 3, 8754, 11, 16777251, 11, -16580187, 1035, -16563787,
                1035, -16547435, 1035, 49152048, 1039, 32768240, 1040};
        activeScreens = null;
        System.out.println("Compiled on 03/04/05 15:38:27");
        loadTexts("EN".toLowerCase());
        // Without a complete text table the application is shut down.
        if (texts == null) {
            destroyApp(true);
        }
        state = -1;
        setup();
        // The state stack and remembered list selections start empty; popping the empty stack
        // throws and handleAction's catch absorbs it.
        stateStack = new Vector();
        listSelections = new Vector();
    }

    private void setup() {
        try {
            // Loads settings, the saved-game flag and the high score, then picks the menu table:
            // screens when there is nothing to continue, screensWithContinue otherwise.
            inGame = true;
            lastPlaneX = randomX();
            // Its limit is set again for every shot in keyPressed.
            hitChance = new PercentChance(50);
            loadSettings();
            if (settings[2]) {
                try {
                    DeviceControl.setLights(0, 100);
                } catch (Exception e) {}
            }
            // The flag decides the menu table below, so it must be read first.
            loadGame(0);
            loadGame(1);
            if (noSavedGame) {
                activeScreens = screens;
            } else {
                activeScreens = screensWithContinue;
            }
            loadSounds();
            soundPlayer = new SoundPlayer(this);
        } catch (Exception e) {}
    }

    private void resetGame() {
        // Puts every game counter and slot array back to its start value for a new game; explosion
        // sprites are reloaded because the game-over paint sets explosionSprites to null.
        level = 0;
        lives = 3;
        score = 10;
        frameDelay = 140;
        planesUntilNextLevel = 10;
        paused = false;
        running = true;
        gameOver = false;
        keysLocked = true;
        planeX = new int[7];
        planeY = new int[7];
        planeActive = new boolean[7];
        planeType = new int[7];
        spawned = false;
        activePlanes = 0;
        planesToSpawn = 0;
        spawnCooldown = 0;
        lastPlaneX = 0;
        hitX = 0;
        hitY = 0;
        smokeOffsetX = 0;
        smokeOffsetY = 0;
        shotCount = 0;
        shotTargets = new int[3];
        shotFrames = new int[3];
        shotActive = new boolean[3];
        parachuteX = new int[3];
        parachuteY = new int[3];
        parachuteSlowFrames = new int[3];
        parachuteActive = new boolean[3];
        parachuteType = new int[3];
        nextParachute = 0;
        explosionSprites = null;
        explosionSprites = new Sprite[3];
        try {
            explosionSprites[0] = new Sprite(Image.createImage("/images/explosion_01.png"), 3);
            explosionSprites[1] = new Sprite(Image.createImage("/images/explosion_02.png"), 3);
            explosionSprites[2] = new Sprite(Image.createImage("/images/explosion_03.png"), 3);
        } catch (Exception e) {}
        System.gc();
    }

    public int getState() {
        return state;
    }

    // Remembered list selections are packed as (screen id << 8) | index.
    private int findSelection(int id) {
        // Returns the Vector position of the entry for id, or -1.
        for (int i = 0; i < listSelections.size(); i++) {
            if (((Integer) listSelections.elementAt(i)).intValue() >>> 8 == id) {
                return i;
            }
        }
        return -1;
    }

    private void storeSelection(int id, int index) {
        // Only the low 8 bits hold the index, so getSelection returns indexes 0-255; e.g. index 2
        // on screen 3 is stored as 0x302.
        int packed = index | id << 8;
        int position = findSelection(id);
        if (position == -1) {
            listSelections.addElement(new Integer(packed));
        } else {
            listSelections.setElementAt(new Integer(packed), position);
        }
    }

    private int getSelection(int id) {
        int position = findSelection(id);
        // A screen never seen before starts at its first item.
        if (position == -1) {
            return 0;
        }
        return ((Integer) listSelections.elementAt(position)).intValue() & 0xff;
    }

    public void pushState(int id) {
        stateStack.addElement(new Integer(id));
    }

    private int popState() {
        // Taking from an empty stack throws; handleAction's catch then leaves the state unchanged.
        int id = ((Integer) stateStack.lastElement()).intValue();
        stateStack.removeElementAt(stateStack.size() - 1);
        return id;
    }

    public void setState(int state) {
        // leaveState runs while state still holds the old id, so it can save the old screen's list
        // and settings before enterState builds the new one.
        leaveState();
        this.state = state;
        enterState();
    }

    private void enterState() {
        try {
            // The screen is built first so the state cases below can fill the new form or list.
            Displayable displayable = createScreen(state);
            System.gc();
            switch (state) {
                case 2:
                    // The game builds no menu screens, so the table is dropped until leaveState
                    // restores it.
                    activeScreens = null;
                    initFlak();
                    // A started game counts as saved until endGame sets the flag back.
                    noSavedGame = false;
                    loadSettings();
                    // continueGame was set by leaveState of the menu, state 3, from the chosen
                    // item.
                    if (continueGame) {
                        loadGame(2);
                        break;
                    }
                    resetGame();
                    break;
                case 4:
                    {
                        System.gc();
                        form.append(getText(8));
                        break;
                    }
                case 5:
                    {
                        // Shows the high score after text 12 on the form built for state 5.
                        form.append(new StringBuffer().append(" ").append(getText(12)).append(":\n  ").append(highScore).toString());
                        break;
                    }
                case 11:
                    showSettings();
                    break;
                case 15:
                    // Plays sound 0 when the state 15 splash opens.
                    playSound(0);
                    break;
                default:
                    break;
            }
            // If createScreen built nothing, the previous screen stays current.
            if (displayable != null) {
                currentDisplayable = displayable;
                AppController.show(displayable);
            }
        } catch (Exception e) {}
    }

    private void leaveState() {
        try {
            switch (state) {
                // Leaving the game drops the background images, saves progress and high score, and
                // restores the menu table that matches whether a game can be continued.
                case 2:
                    inGame = false;
                    running = false;
                    images = null;
                    saveGame();
                    if (noSavedGame) {
                        activeScreens = screens;
                        break;
                    }
                    activeScreens = screensWithContinue;
                    break;
                case 3:
                    // Item 0 always starts a game, meaning continue when a saved game exists; item
                    // 1 starts one only when the extra continue item is present. Sprites load once
                    // and stay loaded.
                    if ((list.getSelectedIndex() < 1 || list.getSelectedIndex() <= 1 && !noSavedGame) && !resourcesLoaded) {
                        loadResources();
                    }
                    continueGame = false;
                    if (list.getSelectedIndex() == 0 && !noSavedGame) {
                        continueGame = true;
                    }
                    // The four game images (background, ground, life icon, pause overlay) load
                    // under the same item test and only when absent, since leaving the game sets
                    // images to null.
                    if (list.getSelectedIndex() >= 1 && (list.getSelectedIndex() > 1 || noSavedGame) || images != null) {
                        break;
                    }
                    images = new Image[4];
                    for (int i = 0; i < 4; i++) {
                        try {
                            images[i] = Image.createImage(new StringBuffer().append("/images/").append(i).append(".png")
                                    .toString());
                        } catch (Exception e) {}
                    }
                    break;
                case 11:
                    saveSettings();
                    break;
                default:
                    break;
            }
            // The old screen's form or list is released after the state work above, which may
            // still read it.
            switch (screenDef & 0xf) {
                case 1:
                    form = null;
                    break;
                case 2:
                    // Only implicit lists keep their selection; it is stored under the state
                    // being left, before the list is dropped.
                    if ((screenDef >> 4 & 0xf) == 1) {
                        storeSelection(state, list.getSelectedIndex());
                    }
                    list = null;
                    listActions = null;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {}
    }

    // Bit 0x400 opens a new state, bit 0x800 shows a screen without leaving the current state.
    public void handleAction(int action, boolean back) {
        // Bits 0-9 of an action are a screen or state id.
        try {
            if ((action & 0x400) != 0) {
                // The current state is pushed so a later back action returns to it.
                pushState(state);
                setState(action & 0x3ff);
                return;
            }
            if ((action & 0x800) != 0) {
                showScreen(action & 0x3ff);
                return;
            }
            if (back || action == 0) {
                // Going back resets the remembered item to 0 and clears the list bits in
                // screenDef, so leaveState does not store the current index over that 0.
                storeSelection(state, 0);
                screenDef &= ~0xf0;
                setState(popState());
                return;
            }
            switch (action & 0x3ff) {
                case 1:
                    showScreen(1);
                    break;
                case 2:
                    destroyApp(true);
                    break;
                case 4:
                    // Action 4 zeroes the high score, saves that through resetHighScore, and
                    // reopens the high-score screen 5.
                    highScore = 0;
                    resetHighScore = true;
                    saveGame();
                    setState(5);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {}
    }

    public void tick() {
        try {
            // Only the game state has per-tick work: a plane is released whenever spawned is
            // false, after which spawning waits 12 ticks.
            switch (state) {
                case 2:
                    if (!spawned) {
                        // Type 0 or 1, each with its own sprite. spawned is false at game start,
                        // so the first plane comes on the first tick.
                        spawnPlane(Math.abs(random.nextInt() % 2));
                        spawnCooldown = 12;
                        spawned = true;
                    }
                    if (activePlanes == 0 && planesToSpawn == 0) {
                        // With no plane flying or pending, a new wave is queued; e.g. at level 0
                        // the absolute value of random % 3 is 0-2, so waves have 1-3 planes.
                        planesToSpawn = Math.abs(random.nextInt() % maxWaveSizes[level]) + 1;
                    }
                    if (planesToSpawn > 0 && spawnCooldown == 0) {
                        // Clearing spawned releases the next plane of the wave on the following
                        // tick.
                        spawned = false;
                        planesToSpawn--;
                    }
                    if (spawnCooldown > 0) {
                        spawnCooldown--;
                    }
                    if (vibraPause > 0) {
                        vibraPause--;
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {}
    }

    public void keyPressed(int key) {
        // After a game over any key returns to the menu, state 3, once the key lock is lifted.
        if (gameOver) {
            if (!keysLocked) {
                setState(3);
            }
            return;
        }
        // Key -7 leaves for the menu from any state.
        if (key == -7) {
            setState(3);
            return;
        }
        // While paused only key 0 gets past here; it reaches the default branch below, which
        // resumes the game.
        if (paused && key != Canvas.KEY_NUM0 && key != -7) {
            return;
        }
        switch (state) {
            case 2:
                {
                    // fire starts true and each non-firing branch clears it.
                    boolean fire = !gameOver;
                    missCounted = false;
                    // Keys 1-9 pick one of the nine target cells, 0 toggles pause.
                    switch (key) {
                        case Canvas.KEY_NUM1:
                            if (paused) {
                                togglePause();
                                fire = false;
                                break;
                            }
                            targetPos = 0;
                            break;
                        case Canvas.KEY_NUM2:
                            if (paused) {
                                togglePause();
                                fire = false;
                                break;
                            }
                            targetPos = 1;
                            break;
                        case Canvas.KEY_NUM3:
                            if (paused) {
                                togglePause();
                                fire = false;
                                break;
                            }
                            targetPos = 2;
                            break;
                        case Canvas.KEY_NUM4:
                            if (paused) {
                                togglePause();
                                fire = false;
                                break;
                            }
                            targetPos = 3;
                            break;
                        case Canvas.KEY_NUM5:
                            if (paused) {
                                togglePause();
                                fire = false;
                                break;
                            }
                            targetPos = 4;
                            break;
                        case Canvas.KEY_NUM6:
                            if (paused) {
                                togglePause();
                                fire = false;
                                break;
                            }
                            targetPos = 5;
                            break;
                        case Canvas.KEY_NUM7:
                            if (paused) {
                                togglePause();
                                fire = false;
                                break;
                            }
                            targetPos = 6;
                            break;
                        case Canvas.KEY_NUM8:
                            if (paused) {
                                togglePause();
                                fire = false;
                                break;
                            }
                            targetPos = 7;
                            break;
                        case Canvas.KEY_NUM9:
                            if (paused) {
                                togglePause();
                                fire = false;
                                break;
                            }
                            targetPos = 8;
                            break;
                        default:
                            fire = false;
                            if (paused) {
                                togglePause();
                                break;
                            }
                            if (!paused && key == Canvas.KEY_NUM0) {
                                togglePause();
                            }
                            break;
                    }
                    if (fire) {
                        // Example: gun at cell 0 (column 0, row 0), target 8 (column 2, row 2):
                        // both differences are 2 and become steps of 1, so updateAim moves through
                        // cell 4 to 8.
                        aimCol = aimPos % 3;
                        aimRow = aimPos / 3;
                        targetCol = targetPos % 3;
                        targetRow = targetPos / 3;
                        stepCol = targetCol - aimCol;
                        stepRow = targetRow - aimRow;
                        if (stepCol != 0) {
                            stepCol /= Math.abs(stepCol);
                        }
                        if (stepRow != 0) {
                            stepRow /= Math.abs(stepRow);
                        }
                        if (running && !gameOver) {
                            ((Canvas) currentDisplayable).repaint();
                        }
                        frameDrawn = false;
                        aiming = true;
                        // Hit odds shrink with the target row: the limit is 80 for row 0, 50 for
                        // row 1 and 20 for row 2, while hitPlane pays 2, 4 or 6 points in the same
                        // rows. A failed roll counts as a miss even with a plane in the cell.
                        hitChance.setLimit(80 - targetRow * 30);
                        if (hitChance.roll()) {
                            checkHit();
                        } else {
                            chargeMiss();
                        }
                        // Up to three shots animate at once; as shotCount equals the number of
                        // busy slots, a free slot exists whenever it is below 3. A fourth press
                        // still scores but shows no smoke.
                        if (shotCount < 3 && !gameOver) {
                            int slot = 0;
                            for (; shotActive[slot]; slot++) {}
                            shotTargets[slot] = targetPos;
                            shotActive[slot] = true;
                            shotCount++;
                        }
                    }
                    break;
                }
            default:
                break;
        }
    }

    public void keyReleased(int key) {
        switch (state) {
            default:
                return;
        }
    }

    public void paint(Graphics graphics) {
        try {
            switch (state) {
                case 2:
                    {
                        boolean over = gameOver;
                        // Drawing the scene also moves the game on by one frame, before frameDrawn
                        // is set again.
                        paintScene(graphics);
                        if (!frameDrawn) {
                            frameDrawn = true;
                        }
                        if (paused) {
                            graphics.drawImage(images[3], 57, screenHeight() / 2 - 10, Graphics.LEFT | Graphics.TOP);
                        }
                        // Once the game is over, movement stops, the game-over image is drawn over
                        // the frame and a GameOverThread is started.
                        if (over) {
                            running = false;
                            explosionSprites = null;
                            try {
                                graphics.drawImage(Image.createImage("/images/gameover.png"), 64, screenHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                            } catch (Exception e) {}
                            running = false;
                            startGameOverTimer();
                        }
                        break;
                    }
                case 15:
                    paintScene(graphics);
                    break;
                case 16:
                    {
                        ((Canvas) currentDisplayable).getWidth();
                        // The first splash records the real canvas height so later layouts use it.
                        canvasHeight = ((Canvas) currentDisplayable).getHeight();
                        paintScene(graphics);
                        break;
                    }
                default:
                    break;
            }
        } catch (Exception e) {}
    }

    public void paintScene(Graphics graphics) {
        // The screen is cleared to white at a fixed width of 128 before each state draws. In the
        // game the draw helpers also advance planes, aim and animations, and their order is the
        // layer order: parachutists go under the ground and the gun is drawn last.
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, 128, screenHeight());
        graphics.setColor(0);
        switch (state) {
            case 2:
                drawBackground(graphics);
                drawParachutes(graphics);
                drawGround(graphics);
                drawPlanes(graphics);
                drawShots(graphics);
                drawLives(graphics);
                drawScore(graphics);
                drawFlak(graphics);
                break;
            case 15:
                try {
                    graphics.drawImage(Image.createImage("/images/flak_splash.png"), 64, screenHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                    break;
                } catch (Exception e) {
                    break;
                }
            case 16:
            case 20:
                try {
                    graphics.drawImage(Image.createImage("/images/hg_splash.png"), 64, screenHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                    break;
                } catch (Exception e) {
                    break;
                }
            default:
                break;
        }
    }

    // The language file starts with its little-endian total length, the rest is the text table.
    private void loadTexts(String language) {
        // Example: header bytes 0x10, 0x02 give a total of 0x0210 = 528, so 526 bytes follow.
        // texts stays null unless one read returns the full length, and init then shuts down.
        try {
            InputStream stream = getClass()
                    .getResourceAsStream(new StringBuffer().append(language).append(".lng").toString());
            byte[] header = new byte[2];
            stream.read(header, 0, 2);
            int length = ((header[1] + 256) % 256 << 8 | (header[0] + 256) % 256) - 2;
            byte[] data = new byte[length];
            if (stream.read(data) == length) {
                texts = data;
            }
            stream.close();
        } catch (Exception e) {}
    }

    // Byte 0 gives the encoding, followed by a table of little-endian start offsets.
    public static String getText(int id) {
        // Entry id's start offset is the little-endian word at bytes 2*(id+1)+1 and 2*(id+1)+2, and
        // its end is the next entry's start; e.g. id 0 reads its start from bytes 3-4 and its end
        // from bytes 5-6 (bytes 1-2 are not read). Offsets count from byte 0 of texts, encoding
        // byte included.
        id++;
        int offset = id * 2;
        int end = (texts[offset + 4] + 256) % 256 << 8 | (texts[offset + 3] + 256) % 256;
        int start = (texts[offset + 2] + 256) % 256 << 8 | (texts[offset + 1] + 256) % 256;
        byte[] bs = new byte[end - start];
        System.arraycopy(texts, start, bs, 0, bs.length);
        // Encoding 0 uses the platform's default charset; 1 reads little-endian UTF-16 pairs, so
        // bytes 0x41, 0x00 give 'A' and an odd last byte is dropped; 2 prefixes the big-endian
        // length that readUTF expects and decodes modified UTF-8. Any other encoding, or a failed
        // decode, returns null.
        switch (texts[0]) {
            case 0:
                return new String(bs, 0, bs.length);
            case 1:
                {
                    StringBuffer buffer = new StringBuffer(bs.length / 2);
                    for (int i = 0; i < bs.length - 1; i += 2) {
                        buffer.append((char) ((bs[i + 1] + 256) % 256 << 8 | (bs[i] + 256) % 256));
                    }
                    return buffer.toString();
                }
            case 2:
                {
                    byte[] utf = new byte[bs.length + 2];
                    utf[0] = (byte) (bs.length >>> 8);
                    utf[1] = (byte) bs.length;
                    System.arraycopy(bs, 0, utf, 2, bs.length);
                    try {
                        return new DataInputStream(new ByteArrayInputStream(utf)).readUTF();
                    } catch (Exception e) {
                        break;
                    }
                }
            default:
                break;
        }
        return null;
    }

    private void spawnPlane(int type) {
        // Takes the first free slot of seven; with all busy no plane is created and activePlanes
        // is unchanged. New planes start 45 pixels above the bottom edge and climb.
        for (int i = 0; i < 7; i++) {
            if (!planeActive[i]) {
                planeActive[i] = true;
                planeType[i] = type;
                // The shared type sprite is set here but repositioned for each plane every frame
                // by movePlane.
                planeSprites[type].setFrame(3);
                planeX[i] = randomX();
                planeY[i] = screenHeight() - 45;
                planeSprites[type].setPosition(planeX[i], planeY[i]);
                planeSprites[type].setVisible(true);
                activePlanes++;
                return;
            }
        }
    }

    private void removePlane(int index) {
        // Each removal, by hit or escape, counts toward the level quota; activePlanes is kept from
        // going below 0.
        planeActive[index] = false;
        planesUntilNextLevel--;
        if (planesUntilNextLevel == 0) {
            nextLevel();
        }
        if (activePlanes > 0) {
            activePlanes--;
        }
    }

    private void drawPlanes(Graphics graphics) {
        // Planes move only while the game is not over; each one's position is set on the shared
        // sprite before it is drawn.
        for (int i = 0; i < 7; i++) {
            if (planeActive[i]) {
                if (!gameOver) {
                    updatePlaneFrame(i);
                    movePlane(i);
                }
                planeSprites[planeType[i]].draw(graphics);
            }
        }
    }

    private void updatePlaneFrame(int index) {
        // The frame follows height: above y 60 frame 3, 41-60 frame 2, 21-40 frame 1, 20 and below
        // frame 0; movePlane reads the frame to pick the speed.
        if (planeY[index] > 60) {
            planeSprites[planeType[index]].setFrame(3);
        }
        // A plane past y -15 at the top has escaped: it is removed, vibration runs for 1000 ms
        // when enabled, and a life is lost, the last one ending the game. vibraPause keeps the
        // gun's own vibration off for the next 5 ticks.
        if (planeY[index] < -15) {
            removePlane(index);
            vibraPause = 5;
            playSound(3);
            if (settings[1]) {
                try {
                    DeviceControl.startVibra(10, 1000L);
                } catch (Exception e) {}
            }
            if (lives > 1) {
                lives--;
            } else {
                lives = 0;
                endGame();
            }
            return;
        }
        if (planeY[index] <= 60 && planeY[index] > 40) {
            planeSprites[planeType[index]].setFrame(2);
        }
        if (planeY[index] <= 40 && planeY[index] > 20) {
            planeSprites[planeType[index]].setFrame(1);
        }
        if (planeY[index] <= 20) {
            planeSprites[planeType[index]].setFrame(0);
        }
    }

    private void movePlane(int index) {
        // Planes climb, y decreasing, 2 pixels per frame and 3 at frame 0 near the top. They stay
        // put while paused, after game over and for the frame right after a shot.
        int speed = 0;
        switch (planeSprites[planeType[index]].getFrame()) {
            case 0:
                speed = -3;
                break;
            case 1:
            case 2:
                if (planeType[index] == 1) {}
                speed = -2;
                break;
            case 3:
                speed = -2;
                break;
            default:
                break;
        }
        if (frameDrawn && running && !gameOver) {
            planeY[index] += speed;
        }
        planeSprites[planeType[index]].setPosition(planeX[index], planeY[index]);
    }

    // Picks a horizontal start position away from the previous one, avoiding two left-side spawns in a row.
    private int randomX() {
        // x is 0-97, the absolute value of nextInt % 98. The side tally uses this first draw; x is
        // then redrawn until it lies at least 20 from the last spawn, so after 40 any of 21 to 59
        // is redrawn. After two left tallies with no right one, x is redrawn until above 50, and
        // both tallies reset whenever the left one reaches 2.
        int x = Math.abs(random.nextInt() % 98);
        if (x < 50) {
            leftSpawns++;
        } else {
            rightSpawns++;
        }
        for (; Math.abs(lastPlaneX - x) < 20; x = Math.abs(random.nextInt() % 98)) {}
        lastPlaneX = x;
        if (leftSpawns == 2) {
            if (rightSpawns == 0) {
                for (; x <= 50; x = Math.abs(random.nextInt() % 98)) {}
                lastPlaneX = x;
            }
            rightSpawns = 0;
            leftSpawns = 0;
        }
        return x;
    }

    private void initFlak() {
        // The gun starts at frame 4, the centre cell, and the score digits at the top right.
        placeFlak(4);
        digitSprite.setPosition(120, 1);
        digitSprite.setVisible(true);
    }

    private void placeFlak(int frame) {
        flakSprite.setFrame(frame);
        // x 39 is the centre-column position that updateAim also uses.
        flakSprite.setPosition(39, screenHeight() - 48);
        flakSprite.setVisible(true);
    }

    private void updateAim() {
        // Moves the gun one cell per frame on each axis until it reaches the target, then shows
        // the frame for that cell; columns 0, 1 and 2 put the gun at x 32, 39 and 46.
        if (aimCol != targetCol) {
            aimCol += stepCol;
        }
        if (aimRow != targetRow) {
            aimRow += stepRow;
        }
        aimPos = aimCol + aimRow * 3;
        flakSprite.setFrame(aimPos);
        flakSprite.setPosition(39, screenHeight() - 48);
        if (aimPos % 3 == 0) {
            flakSprite.setPosition(32, screenHeight() - 48);
        } else if (aimPos % 3 == 2) {
            flakSprite.setPosition(46, screenHeight() - 48);
        }
        // On arrival with a shot pending, recoil runs once and a 30 ms vibration plays when
        // enabled and no escape vibration is pending.
        if (aimCol == targetCol && aimRow == targetRow && aiming) {
            recoil();
            if (vibraPause == 0 && settings[1]) {
                try {
                    DeviceControl.startVibra(30, 30L);
                } catch (Exception e) {}
            }
        }
    }

    private void drawFlak(Graphics graphics) {
        if (!gameOver) {
            updateAim();
        }
        flakSprite.draw(graphics);
    }

    private void recoil() {
        // Shifts the gun 3 pixels away from the side it aims at, +3 for column 0, 0 for column 1,
        // -3 for column 2, and 3 down. updateAim resets the position on the next frame, so the
        // kick lasts one frame.
        flakSprite.setPosition(flakSprite.getX() + (3 - aimPos % 3 * 3), flakSprite.getY() + 3);
        aiming = false;
    }

    private void drawLives(Graphics graphics) {
        // One icon per life, 13 pixels apart from the left edge.
        for (int i = 0; i < lives; i++) {
            graphics.drawImage(images[2], 13 * i, -2, Graphics.LEFT | Graphics.TOP);
        }
    }

    // Draws the score right-aligned, one digit at a time from the least significant.
    private void drawScore(Graphics graphics) {
        // Example: 305 draws 5 at x 120, 0 at x 112 and 3 at x 104. A score of 0 draws a single 0
        // at the sprite's current position.
        int rest = score;
        int digits = score;
        if (score == 0) {
            digitSprite.setFrame(0);
            digitSprite.draw(graphics);
        }
        int position = 1;
        while (digits > 0) {
            digitSprite.setPosition(128 - 8 * position, 1);
            rest /= 10;
            int digit = digits % 10;
            digitSprite.setFrame(digit);
            digitSprite.draw(graphics);
            digits = rest;
            position++;
        }
    }

    private void checkHit() {
        // Columns split at x 25 and 66 and rows at y 25 and 50. The first active plane in slot
        // order inside the target cell is shot down, at most one per shot; with no active planes
        // nothing is charged.
        boolean missed = false;
        for (int i = 0; i < 7; i++) {
            if (planeActive[i]) {
                boolean hit = false;
                switch (targetPos) {
                    case 0:
                        if (planeX[i] <= 25 && planeY[i] < 25 && planeY[i] >= -15) {
                            hit = true;
                        }
                        break;
                    case 1:
                        if (planeX[i] > 25 && planeX[i] < 66 && planeY[i] < 25 && planeY[i] >= -15) {
                            hit = true;
                        }
                        break;
                    case 2:
                        if (planeX[i] >= 66 && planeY[i] < 25 && planeY[i] >= -15) {
                            hit = true;
                        }
                        break;
                    case 3:
                        if (planeX[i] <= 25 && planeY[i] > 25 && planeY[i] < 50) {
                            hit = true;
                        }
                        break;
                    case 4:
                        if (planeX[i] > 25 && planeX[i] < 66 && planeY[i] > 25 && planeY[i] < 50) {
                            hit = true;
                        }
                        break;
                    case 5:
                        if (planeX[i] >= 66 && planeY[i] > 25 && planeY[i] < 50) {
                            hit = true;
                        }
                        break;
                    case 6:
                        if (planeX[i] <= 25 && planeY[i] >= 50) {
                            hit = true;
                        }
                        break;
                    case 7:
                        if (planeX[i] > 25 && planeX[i] < 66 && planeY[i] >= 50) {
                            hit = true;
                        }
                        break;
                    case 8:
                        if (planeX[i] >= 66 && planeY[i] >= 50) {
                            hit = true;
                        }
                        break;
                    default:
                        break;
                }
                if (hit) {
                    hitPlane(i);
                    playSound(1);
                    return;
                }
                missed = true;
            }
        }
        // A shot that hits none of the active planes is a miss.
        if (missed) {
            chargeMiss();
        }
    }

    // A miss costs a point, or ends the game when the score is 0. missCounted is cleared on each
    // key press, so one press costs at most one point.
    private void chargeMiss() {
        playSound(2);
        if (score > 0) {
            if (!missCounted) {
                score--;
                missCounted = true;
            }
        } else {
            endGame();
        }
    }

    private void hitPlane(int index) {
        // Points grow with the row: 2 for row 0, 4 for row 1, 6 for row 2. The position is read
        // after removePlane, which only clears the active flag, so the plane's coordinates are
        // still there for the explosion and parachutist.
        hitScored = true;
        if (!gameOver) {
            score += 2 + targetPos / 3 * 2;
        }
        removePlane(index);
        hitX = planeX[index];
        hitY = planeY[index];
        launchParachute();
    }

    private void drawShots(Graphics graphics) {
        // Each active shot shows frames 0 to 2, then frees its slot and lowers shotCount. Smoke is
        // drawn in the target cell, at 9 + 38 * column and 6 + 32 * row, with a jitter of -18..18
        // and -15..15 pixels chosen on frame 0.
        for (int i = 0; i < 3; i++) {
            if (shotActive[i]) {
                int row = shotTargets[i] / 3;
                if (!hitScored) {
                    if (shotFrames[i] == 0) {
                        smokeOffsetX = random.nextInt() % 19;
                        smokeOffsetY = random.nextInt() % 16;
                    }
                    smokeSprites[row].setFrame(shotFrames[i]);
                    smokeSprites[row].setVisible(true);
                    smokeSprites[row].setPosition(9 + 38 * (shotTargets[i] % 3) + smokeOffsetX, 6 + 32 * (shotTargets[i] / 3) + smokeOffsetY);
                    smokeSprites[row].draw(graphics);
                    if (running && !gameOver) {
                        shotFrames[i]++;
                    }
                    if (shotFrames[i] > 2) {
                        shotActive[i] = false;
                        shotCount--;
                        shotFrames[i] = 0;
                    }
                } else {
                    explosionSprites[row].setFrame(shotFrames[i]);
                    explosionSprites[row].setVisible(true);
                    explosionSprites[row].setPosition(hitX, hitY);
                    explosionSprites[row].draw(graphics);
                    if (running && !gameOver) {
                        shotFrames[i]++;
                    }
                    if (shotFrames[i] > 2) {
                        shotActive[i] = false;
                        shotCount--;
                        shotFrames[i] = 0;
                        hitScored = false;
                    }
                }
            }
        }
    }

    private void launchParachute() {
        // Parachute slots are used in turn, skipping those still in use; a new one overwrites the
        // slot in turn only when all three are in use.
        nextParachute %= 3;
        for (int tries = 0; tries < 3 && parachuteActive[nextParachute]; tries++) {
            nextParachute = (nextParachute + 1) % 3;
        }
        // The parachutist uses the sprite of the hit row and starts at the hit point, shifted by
        // -1 to 1 pixels.
        parachuteType[nextParachute] = targetPos / 3;
        parachuteX[nextParachute] = hitX + random.nextInt() % 2;
        parachuteY[nextParachute] = hitY;
        parachuteActive[nextParachute] = true;
        // nextParachute may reach 3 here; the modulo at the next call wraps it.
        nextParachute++;
    }

    // Parachutists fall fast at first, then open the chute and drift down slowly.
    private void drawParachutes(Graphics graphics) {
        // Above y 80 a parachutist drops 5 pixels a frame with frame 0; from 80 it drops 2 pixels
        // for three frames with frame 1, then 1 pixel with frame 2; at screenHeight() - 30, 98 on
        // a 128-pixel screen, it is removed. The slow-frame counter advances even while paused.
        for (int i = 0; i < 3; i++) {
            if (parachuteActive[i]) {
                int type = parachuteType[i];
                parachuteSprites[type].setVisible(true);
                if (parachuteY[i] < 80) {
                    parachuteSprites[type].setPosition(parachuteX[i], parachuteY[i]);
                    parachuteSprites[type].setFrame(0);
                    parachuteSprites[type].draw(graphics);
                    if (running && !gameOver) {
                        parachuteY[i] += 5;
                    }
                } else if (parachuteY[i] >= 80 && parachuteY[i] < screenHeight() - 30) {
                    if (parachuteSlowFrames[i] < 3) {
                        parachuteSprites[type].setPosition(parachuteX[i], parachuteY[i]);
                        parachuteSprites[type].setFrame(1);
                        parachuteSprites[type].setVisible(true);
                        parachuteSprites[type].draw(graphics);
                        if (running && !gameOver) {
                            parachuteY[i] += 2;
                        }
                        parachuteSlowFrames[i]++;
                    } else {
                        parachuteSprites[type].setPosition(parachuteX[i], parachuteY[i]);
                        parachuteSprites[type].setFrame(2);
                        parachuteSprites[type].setVisible(true);
                        parachuteSprites[type].draw(graphics);
                        if (running && !gameOver) {
                            parachuteY[i]++;
                        }
                    }
                } else {
                    // A landing also moves nextParachute back by one.
                    parachuteActive[i] = false;
                    parachuteSlowFrames[i] = 0;
                    if (nextParachute > 0) {
                        nextParachute--;
                    }
                }
            }
        }
    }

    private void endGame() {
        // A finished game cannot be continued, so noSavedGame is set. Sound 5 plays when the score
        // beats the high score, sound 4 otherwise; saveGame records the new high score later.
        gameOver = true;
        noSavedGame = true;
        if (score <= highScore) {
            playSound(4);
        } else {
            playSound(5);
        }
    }

    private void startGameOverTimer() {
        new GameOverThread(this).start();
    }

    public void togglePause() {
        // running and paused flip together, only in the game state, and the repaint shows or
        // removes the pause image.
        if (state == 2) {
            running = !running;
            paused = !paused;
            ((Canvas) currentDisplayable).repaint();
        }
    }

    private void nextLevel() {
        // The level stops at 11, the last index of maxWaveSizes. Example: reaching level 3 makes
        // 16 planes the quota for the next level and sets frameDelay to 116.
        if (level < 11) {
            level++;
        }
        planesUntilNextLevel = 10 + 2 * level;
        frameDelay = 140 - level * 8;
    }

    private void loadResources() {
        // Frame counts: 4 per plane, 9 for the gun (one per grid cell), 10 digits, and 3 for the
        // smoke, explosion and parachutist sprites, one set per row. resourcesLoaded is set even
        // when an image fails to load, so leaveState does not try the loads again.
        try {
            try {
                planeSprites[0] = new Sprite(Image.createImage("/images/B17.png"), 4);
                planeSprites[1] = new Sprite(Image.createImage("/images/P51.png"), 4);
                flakSprite = new Sprite(Image.createImage("/images/flak.png"), 9);
                digitSprite = new Sprite(Image.createImage("/images/numbers.png"), 10);
                smokeSprites[0] = new Sprite(Image.createImage("/images/black_explosion_01.png"), 3);
                smokeSprites[1] = new Sprite(Image.createImage("/images/black_explosion_02.png"), 3);
                smokeSprites[2] = new Sprite(Image.createImage("/images/black_explosion_03.png"), 3);
                explosionSprites[0] = new Sprite(Image.createImage("/images/explosion_01.png"), 3);
                explosionSprites[1] = new Sprite(Image.createImage("/images/explosion_02.png"), 3);
                explosionSprites[2] = new Sprite(Image.createImage("/images/explosion_03.png"), 3);
                parachuteSprites[0] = new Sprite(Image.createImage("/images/parachutist_01.png"), 3);
                parachuteSprites[1] = new Sprite(Image.createImage("/images/parachutist_02.png"), 3);
                parachuteSprites[2] = new Sprite(Image.createImage("/images/parachutist_03.png"), 3);
            } catch (Exception e) {}
            resourcesLoaded = true;
        } catch (Exception e) {}
    }

    private void drawBackground(Graphics graphics) {
        graphics.drawImage(images[0], 0, 0, Graphics.LEFT | Graphics.TOP);
    }

    private void drawGround(Graphics graphics) {
        // The ground image sits 29 pixels above the bottom edge.
        graphics.drawImage(images[1], 0, screenHeight() - 29, Graphics.LEFT | Graphics.TOP);
    }

    private void playSound(int id) {
        // Ids in use: 0 splash, 1 hit, 2 miss, 3 escaped plane, 4 game over, 5 new high score; the
        // sound setting gates all of them.
        if (settings[0]) {
            soundPlayer.requestSound(id);
        }
    }

    private void loadSounds() {
        // Reads /sounds/0.ott to 5.ott into fixed buffers, 150 bytes for the first and 100 for the
        // rest; a file that fails leaves its entry null. getSounds hands the array out.
        for (int i = 0; i < 6; i++) {
            try {
                InputStream stream = getClass()
                        .getResourceAsStream(new StringBuffer().append("/sounds/").append(i).append(".ott").toString());
                byte[] bs;
                if (i == 0) {
                    bs = new byte[150];
                } else {
                    bs = new byte[100];
                }
                stream.read(bs);
                stream.read(bs);
                stream.close();
                sounds[i] = new Sound(bs, 1);
                sounds[i].setGain(90);
            } catch (Exception e) {}
        }
    }

    public static int screenHeight() {
        if (canvasHeight == 0) {
            return 128;
        }
        return canvasHeight;
    }

    public static boolean setKeysLocked(AAFlak88 game, boolean locked) {
        // Static so other classes can lock or unlock the game-over keys; returns the value set.
        game.keysLocked = locked;
        return locked;
    }

    public static Sound[] getSounds(AAFlak88 game) {
        return game.sounds;
    }

    public void startApp() {
        AppController.engine.start();
    }

    public AAFlak88() {
        // Registers this MIDlet with AppController as soon as it is created.
        AppController.midlet = this;
    }
}
