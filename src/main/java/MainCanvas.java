/*
 * Runs a mobile game on a single canvas that is both the game loop and the screen. The constructor
 * loads sounds, title images, the saved stage and the high-score table. It then starts a thread
 * that repaints every 100 ms. Each paint call dispatches on the state byte, advances the logic for
 * that state and draws into an offscreen image that is then copied to the screen. Stage objects
 * are built from level data into a Vector, and the player moves between the rotating objects it
 * lands on. Menus, forms, high scores and a threaded HTTP score upload all go through one command
 * listener keyed on screen identity.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Runnable drives the repaint loop, and CommandListener receives commands from every list and form
 * created here as well as from the canvas itself.
 */
public class MainCanvas extends Canvas implements Runnable, GameResources, CommandListener {

    // Key constants
    static final int KEY_UP = -1;
    static final int KEY_DOWN = -2;
    static final int KEY_LEFT = -3;
    static final int KEY_RIGHT = -4;
    static final int KEY_FIRE = -5;
    /**
     * The two soft-key codes are also what commandAction forwards into keyPressed when the
     * canvas's menu or pause command fires, so soft keys and commands share one path.
     */
    static final int KEY_LEFT_SOFT = -6;
    static final int KEY_RIGHT_SOFT = -7;

    // Game state byte constants
    static final byte STATE_TURN_BYTE = 34;
    static final byte STATE_TITLE_BYTE = 1;
    static final byte STATE_LOADING_BYTE = 3;
    static final byte STATE_PREP_BYTE = 9;
    static final byte STATE_STEP_BYTE = 10;
    /**
     * Redraws the frozen play field, without updating anything, under a small "Pause" box; only
     * the right soft key returns to play.
     */
    static final byte STATE_PAUSED_BYTE = 11;
    /**
     * The main in-game state: paint checks for a lost life and otherwise runs drawGame, and keys
     * go to handleGameKey.
     */
    static final byte STATE_PLAY_BYTE = 33;
    static final byte STATE_LIFE_LOST_BYTE = 12;
    static final byte STATE_BONUS_BYTE = 13;
    static final byte STATE_END_BYTE = 14;
    static final byte STATE_LOOP_BYTE = 15;
    /**
     * Draws a full-screen "Pause" page with a "Resume" label; keyPressed has no case for it, so
     * keys do nothing in this state.
     */
    static final byte STATE_PAUSE_BYTE = -75;

    Random random;
    /**
     * Cleared when a new game starts from the main menu and set when a key is pressed on the end
     * screen.
     */
    boolean finished;
    boolean commandsAdded;
    /**
     * Holds the entered name only while saveScore runs; it is nulled again right after.
     */
    String playerName;
    boolean unusedFlag;

    // Graphics fields
    Image bufferImage;
    /**
     * All drawing goes through this Graphics into bufferImage; paint then copies the whole image
     * in one drawImage call.
     */
    Graphics bufferGraphics;

    // UI component fields
    Alert alert;
    List mainMenu;
    List helpMenu;
    List settingMenu;
    /**
     * Rebuilt each time the left soft key opens it during play, and nulled when the player leaves
     * it by resuming or going to the main menu.
     */
    List inGameMenu;
    List loadMenu;
    List scoreMenu;
    List submitMenu;
    Form nameForm;
    Form uploadForm;
    TextField usernameField;
    TextField passwordField;
    Command sendCommand;
    TextField nameField;
    Form overviewForm;
    Form instructionForm;
    Form controlsForm;
    Form extraForm;
    Form aboutForm;
    /**
     * Both commands use type BACK, so the listener tells them apart by object identity, not by
     * type.
     */
    Command backCommand;
    Command okCommand;

    // Game state fields
    boolean fromInGameMenu;
    private SabrinaMIDlet midlet;
    Thread thread;
    Font font;
    int lineHeight;
    /**
     * The current state byte, switched on by both paint and keyPressed; the value -100 set on the
     * end screen matches no case in either, so the canvas then ignores keys and repaints.
     */
    byte state;
    /**
     * When above 1, drawGame draws bridgeFlag at flashX/flashY and counts down by one per frame;
     * when it reaches exactly 1, the next paint in play state takes a life.
     */
    int flashTicks;
    int flashX;
    int flashY;

    // Game object fields
    Vector objects;
    Player2 player;
    /**
     * Zero-based stage number; labels and the load list show it plus one.
     */
    int stageIndex;
    /**
     * Highest stage unlocked, read from SaveManager at startup; the load list shows stages 0 to
     * maxStage inclusive.
     */
    int maxStage;
    /**
     * World-to-screen mapping used in drawing and in the off-screen test: screen x is world x
     * minus cameraX, while screen y is world y plus cameraY.
     */
    int cameraX;
    int cameraY;
    /**
     * True while the "Stage N" banner shows; drawGame counts timer frames and clears it at frame
     * 15, or handleGameKey clears it early once timer reaches 4.
     */
    boolean introPlaying;
    /**
     * Set when the banner ends; while it is true, drawGame paints the player's intro frame and
     * updates only objects firstVisible to visibleEnd.
     */
    boolean slidingIn;
    /**
     * firstVisible and visibleEnd form a half-open index range of objects near the player;
     * visibleEnd comes from findVisibleEnd.
     */
    int firstVisible;
    int visibleEnd;
    /**
     * Index of the RotatingSprite the player is attached to; loadStage sets it to -1, which
     * drawStageView and drawGame clamp and drawGame's launch-marker code tests.
     */
    int selectedIndex;
    /**
     * Four slots of object indices filled by setChain, with -1 for empty; calcMidX/calcMidY read
     * chain[0] and then chain[1] to chain[chainLength].
     */
    int[] chain;
    /**
     * Index of the last filled chain slot rather than a count, as set by setChain.
     */
    int chainLength;
    int unusedFirst;
    int unusedSecond;
    int unusedThird;
    int unusedFourth;
    /**
     * Stage time budget in ticks, reset to 60 by loadStage; remaining ticks are worth 5 points
     * each at stage clear.
     */
    int timeLimit;
    /**
     * Advances once every ten play frames; reaching timeLimit costs a life.
     */
    int elapsedTicks;
    int frameCounter;
    /**
     * Each coin is worth 10 points in the stage-clear bonus.
     */
    int coinCount;
    /**
     * Top-left corner of a 16x16 square centred on the screen, from which drawFade grows its
     * square.
     */
    int centerX;
    int centerY;
    /**
     * Number of fade steps needed to cover the screen: the larger of centerX and centerY, divided
     * by 8, plus 2. For 176x208, centerY 96 gives 96/8+2 = 14 steps, or 28 drawFade calls at two
     * calls per step.
     */
    int introSteps;
    /**
     * Incremented on every drawFade call; fade size uses fadeStep/2. loadStage resets it to 0.
     */
    int fadeStep;
    /**
     * Frame counter for the stage-clear slide and the life-lost countdown; keyPressed in the
     * life-lost state waits until it passes 16.
     */
    int endCounter;
    SaveManager saveManager;

    // Sound fields
    private boolean soundOn;
    /**
     * Five MIDI players, a0 to a4, created in loadSounds; an entry stays null if its resource
     * failed to load. Index 0 plays at banner frame 3 and index 3 when a life is lost.
     */
    private Player[] players;
    InputStream[] soundStreams;
    /**
     * Screen size captured once in the constructor; the offscreen buffer and all layout use these
     * values.
     */
    int canvasWidth;
    int canvasHeight;
    /**
     * Shared counter with a different meaning per state: start time in milliseconds on the title,
     * batch number while loading, and banner frame count in play. Each state change that reuses it
     * resets it to 0.
     */
    long timer;
    int unusedCounter;
    int score;
    /**
     * Counts every paint call; drawJumpScreen uses it modulo 6 to alternate two images.
     */
    int paintCount;

    // Image fields
    Image spriteSheet;
    Image spriteSheetSmall;
    Image itemSheet;
    Image logoImage;
    Image jumpBackground;
    Image hudImage;
    Image characterImage;
    Image characterImage2;
    Image characterImage3;
    Image characterImage4;
    /**
     * Eight frames drawn by sprite indices 40 to 47 during the life-lost countdown.
     */
    Image[] digitImages;
    Image unusedImage;
    Image jumpImage2;
    Image jumpImage;
    Image stageClearImage;
    /**
     * Drawn near flashX/flashY while flashTicks is above 1.
     */
    Image bridgeFlag;
    long unusedLong;

    /**
     * Returns to the in-game menu or the main menu depending on which one last handled a command.
     */
    public void showMenu() {
        if (fromInGameMenu) {
            midlet.display.setCurrent(inGameMenu);
        } else {
            midlet.display.setCurrent(mainMenu);
        }
    }

    /**
     * Rebuilds the score list from the static name and score arrays in table order, one "rank.name
     * score" line each, e.g. "1.ABCD  1200". It first empties the list because the same List
     * object persists between visits.
     */
    public void fillScoreList() {
        while (scoreMenu.size() != 0) {
            scoreMenu.delete(0);
        }
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < GameResources.textBuffer.length; i++) {
            buffer.append(i + 1);
            buffer.append(".");
            buffer.append(GameResources.textBuffer[i]);
            buffer.append(new StringBuffer().append("  ").append(GameResources.counterBuffer[i]).toString());
            scoreMenu.append(buffer.toString(), null);
            // The buffer is reused for the next row, so it must be emptied after each append.
            buffer.delete(0, buffer.length());
        }
        buffer = null;
    }

    /**
     * Lists one entry per unlocked stage; with maxStage 2 it shows "Stage 1" to "Stage 3". The
     * position of an entry in the list is the stageIndex that the load handler starts.
     */
    public void fillLoadList() {
        while (loadMenu.size() != 0) {
            loadMenu.delete(0);
        }
        for (int i = 0; i <= maxStage; i++) {
            loadMenu.append(new StringBuffer().append("Stage ").append(i + 1).toString(), null);
        }
    }

    /**
     * Only builds the alert; callers display it with setCurrent(alert, next) so the next screen
     * appears when it is dismissed.
     */
    void showInfo(String text) {
        if (alert != null) {
            alert = null;
        }
        alert = new Alert("Information", text, null, AlertType.INFO);
    }

    /**
     * Runs once, when the loading state finishes. It builds the persistent lists and the name
     * form; the in-game, submit, upload and help-topic screens are built on demand instead.
     */
    public void createMenus() {
        backCommand = new Command("Back", Command.BACK, 3);
        okCommand = new Command("OK", Command.BACK, 3);

        mainMenu = new List("Main Menu", List.IMPLICIT);
        for (int i = 0; i < GameResources.mainMenuItems.length; i++) {
            mainMenu.append(GameResources.mainMenuItems[i], null);
        }
        mainMenu.setCommandListener(this);

        nameForm = new Form(null);
        // Maximum size 4 limits names to four characters; shorter names are padded when OK is
        // pressed.
        nameField = new TextField("Please Enter Name:", null, 4, TextField.EMAILADDR);
        nameForm.append(nameField);
        nameForm.addCommand(okCommand);
        nameForm.setCommandListener(this);

        scoreMenu = new List("High Score", List.IMPLICIT);
        scoreMenu.addCommand(backCommand);
        scoreMenu.setCommandListener(this);

        loadMenu = new List("Load Game", List.IMPLICIT);
        loadMenu.addCommand(backCommand);
        loadMenu.setCommandListener(this);

        helpMenu = new List("Help", List.IMPLICIT);
        for (int i = 0; i < GameResources.helpTopics.length; i++) {
            helpMenu.append(GameResources.helpTopics[i], null);
        }
        helpMenu.addCommand(backCommand);
        helpMenu.setCommandListener(this);

        settingMenu = new List("Setting", List.IMPLICIT);
        settingMenu.append("Sound    On", null);
        settingMenu.append("Sound    Off", null);
        settingMenu.addCommand(backCommand);
        settingMenu.setCommandListener(this);
    }

    /**
     * Appends one sprite per level-data row, choosing the class by the row's first value (0 to 3);
     * rows with other values are skipped. Because it only appends, callers empty objects first. It
     * then places the player relative to the first object and resets all per-stage counters.
     */
    public void loadStage(int stage) {
        for (int index = 0; index < GameResources.levelData[stage].length; index++) {
            if (GameResources.levelData[stage][index][0] == 0) {
                RotatingSprite rotating = new RotatingSprite(this, GameResources.levelData[stage][index]);
                objects.addElement(rotating);
                rotating = null;
            } else if (GameResources.levelData[stage][index][0] == 1) {
                SwingingSprite swinging = new SwingingSprite(this, GameResources.levelData[stage][index]);
                objects.addElement(swinging);
                swinging = null;
            } else if (GameResources.levelData[stage][index][0] == 2) {
                PatrolSprite patrol = new PatrolSprite(this, GameResources.levelData[stage][index]);
                objects.addElement(patrol);
                patrol = null;
            } else if (GameResources.levelData[stage][index][0] == 3) {
                FlutteringSprite fluttering = new FlutteringSprite(this, GameResources.levelData[stage][index]);
                objects.addElement(fluttering);
                fluttering = null;
            }
        }
        player.x = 0;
        // Puts the player 95 px (15+10+70) above the first object; cameraY = 20 - player.y then
        // shows the player at screen y 20. Example: first object at y 150 gives player.y 55 and
        // cameraY -35.
        player.y = ((RotatingSprite) objects.elementAt(0)).y - 15 - 10 - 70;
        cameraY = 20 - player.y;
        // Clamping keeps the camera from shifting the scene down: first object at y 80 gives
        // player.y -15 and cameraY 35, which becomes 0.
        if (cameraY > 0) {
            cameraY = 0;
        }
        player.startX = 64;
        player.startY = 64;
        timeLimit = 60;
        elapsedTicks = 0;
        frameCounter = 0;
        coinCount = 0;
        flashTicks = 0;
        cameraX = 0;
        firstVisible = 0;
        selectedIndex = -1;
        endCounter = 0;
        fadeStep = 0;
        introPlaying = true;
        // Computed last because it depends on player.x and firstVisible, which were reset just
        // above.
        visibleEnd = findVisibleEnd();
        System.gc();
    }

    /**
     * Turns the selected sprite's frame into a launch velocity, going clockwise from up-left
     * (frame 0: -2,-2) through up, right and down to left (frame 7: -3,0). Diagonals use 2 on each
     * axis and straight directions use 3; any other frame leaves dx/dy as they were.
     */
    public void aimPlayer() {
        switch (((RotatingSprite) objects.elementAt(selectedIndex)).frame) {
            case 0:
                player.dx = -2;
                player.dy = -2;
                break;
            case 1:
                player.dy = -3;
                player.dx = 0;
                break;
            case 2:
                player.dx = 2;
                player.dy = -2;
                break;
            case 3:
                player.dx = 3;
                player.dy = 0;
                break;
            case 4:
                player.dx = 2;
                player.dy = 2;
                break;
            case 5:
                player.dx = 0;
                player.dy = 3;
                break;
            case 6:
                player.dx = -2;
                player.dy = 2;
                break;
            case 7:
                player.dx = -3;
                player.dy = 0;
                break;
        }
    }

    /**
     * Returns the first index after selectedIndex whose kind is 0, or objects.size() when there is
     * none.
     */
    public int findNextFreeIndex() {
        int index = selectedIndex + 1;
        while (index < objects.size() && ((Sprite) objects.elementAt(index)).kind != 0) {
            index++;
        }
        return index;
    }

    /**
     * Predicts a moving object's x from its step count. Modes 1, 3 and 20 add |dx|*(2-stepCount),
     * whatever the sign of dx, and modes 4, 17 and 19 subtract the same amount. For example, mode
     * 1 with dx -3 and stepCount 0 gives x+6. Other modes return x unchanged. useAlt selects
     * moveMode instead of movePattern.
     */
    public int getTargetX(RotatingSprite obj, boolean useAlt) {
        int factor = 0;
        byte mode = 0;
        if (useAlt) {
            mode = obj.moveMode;
        } else {
            mode = obj.movePattern;
        }
        if (mode == 1 || mode == 3 || mode == 20) {
            if (obj.dx > 0) {
                factor = 2 - obj.stepCount;
            } else {
                factor = obj.stepCount - 2;
            }
        } else if (mode == 4 || mode == 17 || mode == 19) {
            if (obj.dx > 0) {
                factor = obj.stepCount - 2;
            } else {
                factor = 2 - obj.stepCount;
            }
        }
        return obj.x + obj.dx * factor;
    }

    /**
     * The vertical counterpart: modes 2, 3 and 4 subtract |dy|*(2-stepCount), and modes 18, 19 and
     * 20 add it. For example, mode 2 with dy 2 and stepCount 0 gives y-4. Modes 3, 4, 19 and 20
     * appear in both methods and so shift on both axes.
     */
    public int getTargetY(RotatingSprite obj, boolean useAlt) {
        int factor = 0;
        byte mode = 0;
        if (useAlt) {
            mode = obj.moveMode;
        } else {
            mode = obj.movePattern;
        }
        if (mode == 2 || mode == 3 || mode == 4) {
            if (obj.dy < 0) {
                factor = 2 - obj.stepCount;
            } else {
                factor = obj.stepCount - 2;
            }
        } else if (mode == 18 || mode == 19 || mode == 20) {
            if (obj.dy < 0) {
                factor = obj.stepCount - 2;
            } else {
                factor = 2 - obj.stepCount;
            }
        }
        return obj.y + obj.dy * factor;
    }

    /**
     * Returns the x the player should aim at: the midpoint between the start object chain[0] and
     * the chain member with the largest x. Example: start x 40 with pattern 0 and farthest member
     * x 100 gives 70. With pattern 5 and dx 3, the start is pushed to 40+12, giving 76. Patterns
     * outside the three groups give 0.
     */
    public int calcMidX() {
        Object first = null;
        Object second = null;
        int result = 0;
        first = objects.elementAt(chain[0]);
        byte pattern = ((RotatingSprite) first).movePattern;
        int x1 = ((RotatingSprite) first).x;
        if ((pattern >= 1 && pattern <= 4) || (pattern >= 17 && pattern <= 20)) {
            x1 = getTargetX((RotatingSprite) first, false);
        }
        int index = 0;
        // With chainLength 0, index stays 0, so the second point is the start object itself. In
        // comparisons, ties keep the lower slot.
        if (chainLength == 1) {
            index = 1;
        } else if (chainLength == 2) {
            index = ((RotatingSprite) objects.elementAt(chain[1])).x >= ((RotatingSprite) objects.elementAt(chain[2])).x ? 1 : 2;
        } else if (chainLength == 3) {
            index = ((RotatingSprite) objects.elementAt(chain[1])).x >= ((RotatingSprite) objects.elementAt(chain[2])).x ? 1 : 2;
            index = ((RotatingSprite) objects.elementAt(chain[3])).x >= ((RotatingSprite) objects.elementAt(chain[index])).x ? 3 : index;
        }
        second = objects.elementAt(chain[index]);
        int x2 = ((RotatingSprite) second).x;
        if ((((RotatingSprite) second).moveMode >= 1 && ((RotatingSprite) second).moveMode <= 4) || ((RotatingSprite) second).moveMode >= 17 && ((RotatingSprite) second).moveMode <= 20) {
            x2 = getTargetX((RotatingSprite) second, true);
        }
        // The start object's pattern decides how its point is projected: as it is, advanced by
        // four dx steps, or through getTargetX.
        byte p1 = ((RotatingSprite) objects.elementAt(chain[0])).movePattern;
        if (p1 == 0) {
            result = (x1 + x2) / 2;
        } else if ((p1 >= 5 && p1 <= 8) || (p1 >= 13 && p1 <= 16)) {
            result = (x1 + ((RotatingSprite) first).dx * 4 + x2) / 2;
        } else if ((p1 >= 1 && p1 <= 4) || (p1 >= 17 && p1 <= 20)) {
            result = (x1 + x2) / 2;
        }
        first = null;
        second = null;
        return result;
    }

    /**
     * Returns the y to aim at, chosen as the midpoint between the start object and the chain
     * member farthest from it vertically by absolute difference, so a member 50 px above beats one
     * 30 px below. Its pattern groups and the zero fallback match calcMidX.
     */
    public int calcMidY() {
        Object first = null;
        Object second = null;
        int result = 0;
        first = objects.elementAt(chain[0]);
        byte pattern = ((RotatingSprite) first).movePattern;
        int y1 = ((RotatingSprite) first).y;
        if ((pattern >= 1 && pattern <= 4) || (pattern >= 17 && pattern <= 20)) {
            y1 = getTargetY((RotatingSprite) first, false);
        }
        int index = 0;
        if (chainLength == 1) {
            index = 1;
        } else if (chainLength == 2) {
            int diff1 = ((RotatingSprite) objects.elementAt(chain[1])).y - ((RotatingSprite) objects.elementAt(chain[0])).y;
            int diff2 = ((RotatingSprite) objects.elementAt(chain[2])).y - ((RotatingSprite) objects.elementAt(chain[0])).y;
            index = Math.abs(diff1) >= Math.abs(diff2) ? 1 : 2;
        } else if (chainLength == 3) {
            int diff1 = ((RotatingSprite) objects.elementAt(chain[1])).y - ((RotatingSprite) objects.elementAt(chain[0])).y;
            int diff2 = ((RotatingSprite) objects.elementAt(chain[2])).y - ((RotatingSprite) objects.elementAt(chain[0])).y;
            int diff3 = ((RotatingSprite) objects.elementAt(chain[3])).y - ((RotatingSprite) objects.elementAt(chain[0])).y;
            index = Math.abs(diff1) >= Math.abs(diff2) ? 1 : 2;
            // Carries forward the larger of the first two distances so the third member is
            // compared against it.
            int diff = Math.abs(diff2) >= Math.abs(diff1) ? diff2 : diff1;
            index = Math.abs(diff3) >= Math.abs(diff) ? 3 : index;
        }
        second = objects.elementAt(chain[index]);
        int y2 = ((RotatingSprite) second).y;
        if ((((RotatingSprite) second).moveMode >= 1 && ((RotatingSprite) second).moveMode <= 4) || ((RotatingSprite) second).moveMode >= 17 && ((RotatingSprite) second).moveMode <= 20) {
            y2 = getTargetY((RotatingSprite) second, true);
        }
        byte p1 = ((RotatingSprite) objects.elementAt(chain[0])).movePattern;
        if (p1 == 0) {
            return (y1 + y2) / 2;
        } else if ((p1 >= 5 && p1 <= 8) || (p1 >= 13 && p1 <= 16)) {
            return (y1 + ((RotatingSprite) first).dy * 4 + y2) / 2;
        } else if ((p1 >= 1 && p1 <= 4) || (p1 >= 17 && p1 <= 20)) {
            return (y1 + y2) / 2;
        }
        return 0;
    }

    /**
     * Scans forward from firstVisible+1 while each object lies within 100 px of player.x and
     * returns the first index that does not, or objects.size(). Example: xs 0, 60, 120 with
     * player.x 0 return 2, which is used as an exclusive end.
     */
    public int findVisibleEnd() {
        int index = firstVisible + 1;
        for (; index < objects.size() && Math.abs(((Sprite) objects.elementAt(index)).x - player.x) <= 100; index++);
        return index;
    }

    /**
     * Fills chain with the free objects reachable from startIndex. The reference point is the
     * start object projected by its pattern, the same way calcMidX/calcMidY project it. Objects
     * are then walked in order until one lies more than 128 px away on either axis. Moving free
     * objects are tested at their predicted positions.
     */
    public void setChain(int startIndex) {
        int i = startIndex;
        int targetX = 0;
        int targetY = 0;
        int px = 0;
        int py = 0;
        byte pattern = ((RotatingSprite) objects.elementAt(startIndex)).movePattern;
        if (pattern == 0) {
            targetX = ((Sprite) objects.elementAt(startIndex)).x;
            targetY = ((Sprite) objects.elementAt(startIndex)).y;
        } else if ((pattern >= 5 && pattern <= 8) || (pattern >= 13 && pattern <= 16)) {
            targetX = ((Sprite) objects.elementAt(startIndex)).x + ((Sprite) objects.elementAt(startIndex)).dx * 4;
            targetY = ((Sprite) objects.elementAt(startIndex)).y + ((Sprite) objects.elementAt(startIndex)).dy * 4;
        } else if ((pattern >= 1 && pattern <= 4) || (pattern >= 17 && pattern <= 20)) {
            targetX = getTargetX((RotatingSprite) objects.elementAt(startIndex), false);
            targetY = getTargetY((RotatingSprite) objects.elementAt(startIndex), false);
        }
        // Clearing all four slots lets calcMid skip stale indices left by a longer earlier chain.
        chainLength = 0;
        for (int k = 0; k < chain.length; k++) {
            chain[k] = -1;
        }
        Sprite spr = null;
        // Collects the free objects that lie within 128 pixels of the start object
        while (i < objects.size()) {
            spr = (Sprite) objects.elementAt(i);
            if (((spr.moveMode >= 1 && spr.moveMode <= 4) || (spr.moveMode >= 17 && spr.moveMode <= 20)) && spr.kind == 0) {
                px = getTargetX((RotatingSprite) spr, true);
                py = getTargetY((RotatingSprite) spr, true);
            } else {
                px = spr.x;
                py = spr.y;
            }
            if (Math.abs(px - targetX) <= 128 && Math.abs(py - targetY) <= 128) {
                if (spr.kind == 0) {
                    chain[chainLength] = i;
                    // The last object in the list is stored without advancing, so after the loop
                    // runs off the end chainLength is still the index of the last filled slot.
                    if (i != objects.size() - 1) {
                        chainLength++;
                    }
                }
                spr = null;
            } else {
                // Converts the count into the index of the last filled slot. Example: start and
                // one neighbour recorded gives count 2, and the out-of-range object makes it 1, so
                // calcMid reads chain[0] and chain[1].
                chainLength--;
                return;
            }
            i++;
        }
    }

    /**
     * Order matters: the sound arrays must exist before loadSounds, the canvas size before the
     * buffer is created, and SaveManager before maxStage and the score table. The thread starts
     * last, so the first paint sees every field set. The game begins in the title state.
     */
    public MainCanvas(SabrinaMIDlet parent) {
        unusedLong = 0L;
        fromInGameMenu = false;
        finished = false;
        commandsAdded = false;
        state = STATE_TITLE_BYTE;
        flashTicks = 0;
        objects = new Vector();
        stageIndex = 0;
        maxStage = 0;
        cameraX = 0;
        cameraY = 0;
        chain = new int[]{-1, -1, -1, -1};
        chainLength = 0;
        paintCount = 0;
        digitImages = new Image[8];
        random = new Random();
        midlet = parent;
        soundOn = true;
        players = new Player[5];
        soundStreams = new InputStream[5];
        canvasWidth = getWidth();
        canvasHeight = getHeight();
        loadSounds();
        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        lineHeight = font.getHeight() + 2;
        loadTitleImages();
        saveManager = new SaveManager();
        saveManager.loadLevel();
        maxStage = saveManager.level;
        loadScores();
        player = new Player2(this);
        centerX = (canvasWidth / 2) - 8;
        centerY = (canvasHeight / 2) - 8;
        endCounter = 0;
        fadeStep = 0;
        bufferImage = Image.createImage(canvasWidth, canvasHeight);
        bufferGraphics = bufferImage.getGraphics();
        // Example: on 176x208, centerX 80 and centerY 96; width is not at least height, so 96 is
        // used and introSteps becomes 96/8+2 = 14.
        introSteps = canvasWidth >= canvasHeight ? centerX : centerY;
        introSteps = introSteps / 8 + 2;
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Repaints about ten times a second and exits only once thread is null. All game timing, such
     * as the banner length and the time ticks, is counted in these repaints.
     */
    public void run() {
        while (true) {
            if (thread == null) {
                return;
            }
            repaint();
            try {
                Thread.sleep(100L);
            } catch (Exception ignored) {
            }
        }
    }

    public void drawBuffer(Graphics g) {
        g.drawImage(bufferImage, 0, 0, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Each call advances the current state by one frame and draws it into the buffer; states that
     * return without calling drawBuffer leave the screen unchanged.
     */
    public void paint(Graphics g) {
        paintCount++;
        switch (state) {
            case STATE_TITLE_BYTE:
                // The first paint in this state records the start time and draws the title once.
                // After 3 s it drops the title image and resets timer to 0 so the loading state
                // starts at batch 0.
                if (timer == 0L) {
                    timer = System.currentTimeMillis();
                    bufferGraphics.setColor(16777215);
                    bufferGraphics.fillRect(0, 0, canvasWidth, canvasHeight);
                    bufferGraphics.drawImage(spriteSheet, canvasWidth >> 1, canvasHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                    drawBuffer(g);
                }
                if (System.currentTimeMillis() - timer >= 3000L) {
                    timer = 0L;
                    spriteSheet = null;
                    state = STATE_LOADING_BYTE;
                    System.gc();
                }
                return;
            case STATE_PAUSED_BYTE:
                bufferGraphics.setColor(4511714);
                bufferGraphics.fillRect(0, 0, canvasWidth, 16);
                bufferGraphics.setColor(4640455);
                bufferGraphics.fillRect(0, 16, canvasWidth, 16);
                bufferGraphics.setColor(4768425);
                bufferGraphics.fillRect(0, 32, canvasWidth, 16);
                bufferGraphics.setColor(4830083);
                bufferGraphics.fillRect(0, 48, canvasWidth, 16);
                bufferGraphics.setColor(5023585);
                bufferGraphics.fillRect(0, 64, canvasWidth, 16);
                bufferGraphics.setColor(5151039);
                bufferGraphics.fillRect(0, 80, canvasWidth, 16);
                bufferGraphics.setColor(5279521);
                bufferGraphics.fillRect(0, 96, canvasWidth, 16);
                bufferGraphics.setColor(5342471);
                bufferGraphics.fillRect(0, 112, canvasWidth, 16);
                // Objects and the player are painted but not updated, so the scene stays frozen
                // under the box.
                player.paint(bufferGraphics);
                for (int index = 0; index < objects.size(); index++) {
                    ((Sprite) objects.elementAt(index)).paint(bufferGraphics);
                }
                drawHud(bufferGraphics);
                bufferGraphics.setColor(16777215);
                bufferGraphics.fillRect((canvasWidth / 2) - 24, (canvasHeight / 2) - 12, 48, 24);
                bufferGraphics.setColor(255);
                bufferGraphics.drawRect((canvasWidth / 2) - 24, (canvasHeight / 2) - 12, 47, 23);
                bufferGraphics.setFont(font);
                bufferGraphics.drawString("Pause", canvasWidth / 2, (canvasHeight / 2) - 6, Graphics.HCENTER | Graphics.TOP);
                drawBuffer(g);
                return;
            case STATE_TURN_BYTE:
                // Each frame turns the selected sprite one step in player.turnDirection, wrapping
                // 7 to 0 and 0 to 7, until it reaches targetFrame. Then it aims the player, works
                // out the next landing point and the per-step movement, and returns to play.
                RotatingSprite selected = (RotatingSprite) objects.elementAt(selectedIndex);
                if (selected.frame == selected.targetFrame) {
                    player.turnDirection = 0;
                    selected.reset();
                    aimPlayer();
                    int nextFree = findNextFreeIndex();
                    int distX = ((RotatingSprite) objects.elementAt(nextFree)).x - ((RotatingSprite) objects.elementAt(selectedIndex)).x;
                    int distY = ((RotatingSprite) objects.elementAt(nextFree)).y - ((RotatingSprite) objects.elementAt(selectedIndex)).y;
                    int steps = 0;
                    int stride = 0;
                    // Steps come from the distance to the next free object divided by seven moves
                    // of velocity, plus one. Example: dx 3 and distX 60 give stride 21 and 60/21+1
                    // = 3 steps. Vertical launches use dy and distY.
                    if (player.dx == 0) {
                        stride = (player.dy * 7);
                        steps = (distY / stride) + 1;
                    } else {
                        stride = (player.dx * 7);
                        steps = (distX / stride) + 1;
                    }
                    setChain(nextFree);
                    // Moving selected objects override this: patterns 5-8 and 13-16 use 4 steps
                    // and patterns 1-4 use 2, and the chain is rebuilt around the selected object
                    // instead of the next free one.
                    if ((selected.movePattern >= 5 && selected.movePattern <= 8) || (selected.movePattern >= 13 && selected.movePattern <= 16)) {
                        steps = 4;
                        setChain(selectedIndex);
                    } else if (selected.movePattern >= 1 && selected.movePattern <= 4) {
                        steps = 2;
                        setChain(selectedIndex);
                    }
                    player.startX = player.endX;
                    player.startY = player.endY;
                    player.endX = calcMidX();
                    player.endY = calcMidY();
                    player.stepX = (player.endX - player.startX) / steps;
                    // stepY is start minus end, the opposite order from stepX, so a positive stepY
                    // means the target lies above the start.
                    player.stepY = (player.startY - player.endY) / steps;
                    // Requests the launch marker that drawGame draws once and then clears.
                    if (selected.direction == 1) {
                        player.showLaunch = 1;
                    }
                    state = STATE_PLAY_BYTE;
                } else {
                    selected.frame += player.turnDirection;
                    if (selected.frame > 7) {
                        selected.frame = 0;
                    } else if (selected.frame < 0) {
                        selected.frame = 7;
                    }
                }
                bufferGraphics.setColor(4511714);
                bufferGraphics.fillRect(0, 0, canvasWidth, 16);
                bufferGraphics.setColor(4640455);
                bufferGraphics.fillRect(0, 16, canvasWidth, 16);
                bufferGraphics.setColor(4768425);
                bufferGraphics.fillRect(0, 32, canvasWidth, 16);
                bufferGraphics.setColor(4830083);
                bufferGraphics.fillRect(0, 48, canvasWidth, 16);
                bufferGraphics.setColor(5023585);
                bufferGraphics.fillRect(0, 64, canvasWidth, 16);
                bufferGraphics.setColor(5151039);
                bufferGraphics.fillRect(0, 80, canvasWidth, 16);
                bufferGraphics.setColor(5279521);
                bufferGraphics.fillRect(0, 96, canvasWidth, 16);
                bufferGraphics.setColor(5342471);
                bufferGraphics.fillRect(0, 112, canvasWidth, 16);
                for (int index = 0; index < objects.size(); index++) {
                    ((Sprite) objects.elementAt(index)).paint(bufferGraphics);
                }
                drawHud(bufferGraphics);
                drawBuffer(g);
                return;
            case STATE_LIFE_LOST_BYTE:
                drawCountdown(bufferGraphics);
                drawBuffer(g);
                return;
            case STATE_BONUS_BYTE:
                drawStageClear(bufferGraphics);
                drawBuffer(g);
                return;
            case STATE_END_BYTE:
                drawJumpScreen(bufferGraphics);
                drawBuffer(g);
                return;
            case STATE_PLAY_BYTE:
                // The player is lost when more than 64 px past the left or top edge, or past the
                // right or bottom edge. Example: with width 176 and cameraX 0, x -64 and x 176
                // stay in play, while x -65 and x 177 cost a life.
                if (player.x - cameraX < -64 || player.x - cameraX > canvasWidth || player.y + cameraY < -64 || player.y + cameraY > canvasHeight) {
                    player.lives--;
                    // Objects are cleared because a retry calls loadStage, which only appends.
                    objects.removeAllElements();
                    state = STATE_LIFE_LOST_BYTE;
                    playSound(3);
                    System.gc();
                    return;
                }
                // flashTicks reaches 1 only through drawGame's countdown, so the flag finishing
                // also costs a life.
                if (flashTicks == 1) {
                    player.lives--;
                    objects.removeAllElements();
                    state = STATE_LIFE_LOST_BYTE;
                    System.gc();
                    playSound(3);
                    return;
                }
                drawGame(bufferGraphics);
                drawBuffer(g);
                return;
            case STATE_LOADING_BYTE:
                // Loads one image batch per repaint, chosen by timer 0 to 3, then advances timer.
                // The repaint that raises timer to 4 builds the menus and shows the main menu.
                loadStageImages();
                timer++;
                int stripH = canvasHeight / 4;
                // The logo draw is guarded because loading it may have failed, and it is nulled
                // when loading completes.
                if (logoImage != null) {
                    bufferGraphics.setColor(4075376);
                    bufferGraphics.fillRect(0, 0, canvasWidth, stripH);
                    bufferGraphics.setColor(5984913);
                    bufferGraphics.fillRect(0, stripH, canvasWidth, stripH);
                    bufferGraphics.setColor(8816579);
                    bufferGraphics.fillRect(0, stripH * 2, canvasWidth, stripH);
                    bufferGraphics.setColor(10199515);
                    bufferGraphics.fillRect(0, stripH * 3, canvasWidth, canvasHeight - stripH * 3);
                    bufferGraphics.drawImage(logoImage, canvasWidth / 2, canvasHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                    drawBuffer(g);
                }
                if (timer >= 4L) {
                    logoImage = null;
                    createMenus();
                    midlet.display.setCurrent(mainMenu);
                    return;
                }
                break;
            case STATE_PAUSE_BYTE:
                bufferGraphics.setFont(font);
                bufferGraphics.setColor(97534);
                bufferGraphics.fillRect(0, 0, canvasWidth, canvasHeight);
                bufferGraphics.setColor(16777215);
                bufferGraphics.drawString("Pause", canvasWidth / 2, (canvasHeight / 2) - 8, Graphics.HCENTER | Graphics.TOP);
                int menuW = font.stringWidth("Resume");
                bufferGraphics.drawString("Resume", canvasWidth - menuW - 3, canvasHeight - lineHeight - 1, Graphics.LEFT | Graphics.TOP);
                drawBuffer(g);
                return;
        }
    }

    /**
     * Accepts a username of 5 to 10 ASCII letters, digits or underscores and a password of 6 to 8
     * ASCII digits. Example: "abc_12"/"123456" passes, and "abc_12"/"12a456" fails. Each loop
     * stops at the first bad character, so the index equals the length only when every character
     * passed. passwordIndex starts at -1 and stays there when the username fails.
     */
    public boolean isValidLogin(String username, String password) {
        boolean valid = false;
        int passwordIndex = -1;
        if (username == null || password == null) {
            return valid;
        }
        if (username.length() >= 5 && username.length() <= 10) {
            if (password.length() >= 6 && password.length() <= 8) {
                int i;
                for (i = 0; i < username.length(); i++) {
                    char ch = username.charAt(i);
                    if ((ch < '0' || ch > '9') && ((ch < 'a' || ch > 'z') && (ch < 'A' || ch > 'Z') && ch != '_')) {
                        break;
                    }
                }
                if (i == username.length()) {
                    for (passwordIndex = 0; passwordIndex < password.length(); passwordIndex++) {
                        char ch = password.charAt(passwordIndex);
                        if (ch < '0' || ch > '9') {
                            break;
                        }
                    }
                }
                if (passwordIndex == password.length() && i == username.length()) {
                    valid = true;
                }
                return valid;
            }
        }
        return valid;
    }

    /**
     * Drops the upload screen and its fields; choosing "Upload Score" again builds new ones.
     */
    public void clearForms() {
        usernameField = null;
        passwordField = null;
        uploadForm = null;
        System.gc();
    }

    /**
     * Runs on a worker thread. It reads the whole body, with readFully when the server sends a
     * length and byte by byte to end of stream when getLength is not positive. Both stream and
     * connection are closed in finally before the reply or the error is handled.
     */
    private void httpGet(String url) {
        HttpConnection connection = null;
        InputStream inputStream = null;
        String response = null;
        String errorMsg = null;
        boolean errorOccurred = false;
        try {
            connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
            connection.setRequestMethod("GET");
            inputStream = connection.openInputStream();
            long responseLength = connection.getLength();
            byte[] data = null;
            if (responseLength <= 0L) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                int b;
                while ((b = inputStream.read()) != -1) {
                    buffer.write(b);
                }
                data = buffer.toByteArray();
            } else {
                data = new byte[(int) responseLength];
                new DataInputStream(inputStream).readFully(data);
            }
            response = new String(data);
        } catch (Exception exc) {
            errorOccurred = true;
            errorMsg = exc.getMessage();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ie) {
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (IOException ie) {
                }
            }
        }
        if (errorOccurred) {
            showConnectionError(errorMsg);
        } else {
            handleReply(response);
        }
    }

    public void hideNotify() {
    }

    public void showNotify() {
    }

    /**
     * The reply is line-based: the first line is a status. Status "0" needs a second line and
     * treats the rest as a message to show, e.g. "0\n17\nScore saved" shows "Score saved" and
     * returns to the main menu. Status "2" clears both fields for another try. A reply with no
     * newline counts as a connection error.
     */
    public void handleReply(String response) {
        int firstIndex = response.indexOf("\n");
        if (firstIndex < 0) {
            showConnectionError(response);
            return;
        }
        String statusCode = response.substring(0, firstIndex);
        if (statusCode.equals("0")) {
            int secondIndex = response.indexOf("\n", firstIndex + 1);
            if (secondIndex < 0) {
                showConnectionError(response);
                return;
            }
            String recordId = response.substring(firstIndex + 1, secondIndex);
            String statusMessage = response.substring(secondIndex + 1);
            showInfo(statusMessage);
            clearForms();
            midlet.display.setCurrent(alert, mainMenu);
        } else if (statusCode.equals("2")) {
            showInfo("wrong format or user already exist");
            usernameField.setString("");
            passwordField.setString("");
            midlet.display.setCurrent(alert, uploadForm);
        } else if (statusCode.equals("-1")) {
            showInfo("Connection error");
            midlet.display.setCurrent(alert, uploadForm);
        }
        // Re-opens the upload form for sending and for its Back command; running stays false only
        // while a request is in flight.
        midlet.running = true;
    }

    /**
     * Shows a generic alert over the upload form and allows sending again.
     */
    public void showConnectionError(String message) {
        midlet.running = true;
        showInfo("Connection Error!");
        midlet.display.setCurrent(alert, uploadForm);
    }

    /**
     * Each branch matches one screen by identity and returns, so a command is handled by exactly
     * one branch.
     */
    public void commandAction(Command cmd, Displayable screen) {
        int selected;
        if (screen == mainMenu) {
            if (cmd == List.SELECT_COMMAND) {
                selected = mainMenu.getSelectedIndex();
                fromInGameMenu = false;
                // Starts a fresh game at stage 0 with 3 lives and score 0. The canvas gets its
                // menu and pause commands only the first time, guarded by commandsAdded.
                if (selected == 0) {
                    finished = false;
                    stageIndex = 0;
                    objects.removeAllElements();
                    player.reset();
                    player.lives = 3;
                    score = 0;
                    loadStage(stageIndex);
                    midlet.display.setCurrent(this);
                    if (!commandsAdded) {
                        addCommand(midlet.menuCommand);
                        addCommand(midlet.pauseCommand);
                        setCommandListener(this);
                        commandsAdded = true;
                    }
                    state = STATE_PLAY_BYTE;
                    return;
                } else if (selected == 1) {
                    fillLoadList();
                    fromInGameMenu = false;
                    midlet.display.setCurrent(loadMenu);
                    return;
                } else if (selected == 2) {
                    midlet.display.setCurrent(settingMenu);
                    return;
                } else if (selected == 3) {
                    midlet.display.setCurrent(helpMenu);
                    return;
                } else if (selected == 4) {
                    fillScoreList();
                    midlet.display.setCurrent(scoreMenu);
                    return;
                } else if (selected == 5) {
                    aboutForm = new Form("About");
                    aboutForm.append("(C) Acme Studio 2004\n\nSupport & Information \nwww.acmestudio.example");
                    aboutForm.addCommand(backCommand);
                    aboutForm.setCommandListener(this);
                    midlet.display.setCurrent(aboutForm);
                    return;
                } else if (selected == 6) {
                    // Exits the application through the MIDlet's own shutdown and then notifies
                    // the system.
                    midlet.destroyApp(false);
                    midlet.notifyDestroyed();
                    return;
                }
            }
            return;
        }
        if (screen == aboutForm) {
            if (cmd == backCommand) {
                aboutForm = null;
                midlet.display.setCurrent(mainMenu);
                System.gc();
            }
            return;
        }
        // Any command on this list, including Back, returns to the menu that opened it; only a
        // selection changes sound, with index 0 meaning on and anything else off.
        if (screen == settingMenu) {
            if (cmd == List.SELECT_COMMAND) {
                if (settingMenu.getSelectedIndex() == 0) {
                    soundOn = true;
                } else {
                    soundOn = false;
                }
            }
            showMenu();
            return;
        }
        // An empty name leaves the form on screen. A shorter name gets two spaces per missing
        // character, so "AB" runs the loop for i 2 and 3 and becomes "AB" plus four spaces. The
        // name is then stored in the table and saved before the submit menu appears.
        if (screen == nameForm) {
            if (cmd == okCommand) {
                String text = nameField.getString();
                int textLen = text.length();
                if (textLen >= 1) {
                    for (int i = textLen; i < 4; i++) {
                        text = new StringBuffer().append(text).append("  ").toString();
                    }
                    playerName = text;
                    saveScore();
                    playerName = null;
                    nameField.setString("");
                    submitMenu = new List("Submit Score", List.IMPLICIT);
                    submitMenu.append("Upload Score", null);
                    submitMenu.append("To Main Menu", null);
                    submitMenu.setCommandListener(this);
                    midlet.display.setCurrent(submitMenu);
                }
            }
            return;
        }
        if (screen == helpMenu) {
            if (cmd == List.SELECT_COMMAND) {
                selected = helpMenu.getSelectedIndex();
                // Only the first three topics open a form; any other selection does nothing.
                switch (selected) {
                    case 0:
                        overviewForm = new Form("Overview");
                        overviewForm.append(GameResources.storyText);
                        overviewForm.addCommand(backCommand);
                        overviewForm.setCommandListener(this);
                        midlet.display.setCurrent(overviewForm);
                        break;
                    case 1:
                        instructionForm = new Form("Instruction");
                        instructionForm.append(GameResources.rulesText);
                        instructionForm.addCommand(backCommand);
                        instructionForm.setCommandListener(this);
                        midlet.display.setCurrent(instructionForm);
                        break;
                    case 2:
                        controlsForm = new Form("Controls");
                        controlsForm.append(GameResources.controlsText);
                        controlsForm.addCommand(backCommand);
                        controlsForm.setCommandListener(this);
                        midlet.display.setCurrent(controlsForm);
                        break;
                }
            } else if (cmd == backCommand) {
                showMenu();
            }
            return;
        }
        if (screen == overviewForm) {
            if (cmd == backCommand) {
                overviewForm = null;
                midlet.display.setCurrent(helpMenu);
            }
            return;
        }
        if (screen == uploadForm) {
            // Back works only while no request is running, so the form cannot be discarded while
            // httpGet may still use its fields.
            if (cmd == backCommand && midlet.running) {
                clearForms();
                midlet.display.setCurrent(mainMenu);
            } else if (cmd == sendCommand) {
                String user = usernameField.getString();
                String pass = passwordField.getString();
                // A second Send while a request runs does nothing; running is cleared before the
                // thread starts, so only one upload runs at a time.
                if (isValidLogin(user, pass)) {
                    if (midlet.running) {
                        midlet.running = false;
                        // Username, password and score go into the query string unencoded, which
                        // isValidLogin allows by limiting them to letters, digits and underscores.
                        final String url = new StringBuffer().append("http://m.acmestudio.example/hs/add.php?u=").append(user).append("&p=").append(pass).append("&l=en&g=YOUR_GAME_ID&s=").append(score).append("&n=0").toString();
                        // The request runs on its own thread because blocking network I/O in a
                        // command callback would freeze the interface.
                        new Thread() {
                            public void run() {
                                httpGet(url);
                            }
                        }.start();
                    }
                } else {
                    showInfo("use only alphanumeric for username,password should be 6~8 digit long");
                    usernameField.setString("");
                    passwordField.setString("");
                    // The alert returns to whatever screen is current, which here is the upload
                    // form.
                    midlet.display.setCurrent(alert, midlet.display.getCurrent());
                }
            }
            System.gc();
            return;
        }
        if (screen == submitMenu) {
            if (cmd == List.SELECT_COMMAND) {
                selected = submitMenu.getSelectedIndex();
                if (selected == 0) {
                    // The upload form and its Send command are created fresh each time and
                    // released again by clearForms.
                    uploadForm = new Form("Upload");
                    usernameField = new TextField("Username (Use alphanumeric)", null, 10, TextField.EMAILADDR);
                    passwordField = new TextField("Password (password should be 6~8 digits long)", null, 8, TextField.PASSWORD);
                    sendCommand = new Command("Send", Command.OK, 1);
                    uploadForm.append(usernameField);
                    uploadForm.append(passwordField);
                    uploadForm.addCommand(sendCommand);
                    uploadForm.addCommand(backCommand);
                    uploadForm.setCommandListener(this);
                    submitMenu = null;
                    midlet.display.setCurrent(uploadForm);
                } else if (selected == 1) {
                    submitMenu = null;
                    midlet.display.setCurrent(mainMenu);
                }
            }
            System.gc();
            return;
        }
        if (screen == instructionForm) {
            if (cmd == backCommand) {
                instructionForm = null;
                midlet.display.setCurrent(helpMenu);
            }
            return;
        }
        if (screen == controlsForm) {
            if (cmd == backCommand) {
                controlsForm = null;
                midlet.display.setCurrent(helpMenu);
            }
            return;
        }
        if (screen == extraForm) {
            if (cmd == backCommand) {
                extraForm = null;
                midlet.display.setCurrent(helpMenu);
            }
            return;
        }
        if (screen == inGameMenu) {
            // Marks the in-game menu as the origin, so the shared settings, help and load screens
            // come back here.
            fromInGameMenu = true;
            if (cmd == backCommand) {
                inGameMenu = null;
                midlet.display.setCurrent(this);
                state = STATE_PLAY_BYTE;
            } else if (cmd == List.SELECT_COMMAND) {
                selected = inGameMenu.getSelectedIndex();
                if (selected == 0) {
                    midlet.display.setCurrent(this);
                    state = STATE_PLAY_BYTE;
                } else if (selected == 1) {
                    // Records the current stage as unlocked in persistent storage when it is
                    // beyond the saved maximum, then resumes play.
                    if (stageIndex > maxStage) {
                        maxStage = stageIndex;
                        saveManager.level = maxStage;
                        saveManager.saveLevel();
                    }
                    inGameMenu = null;
                    state = STATE_PLAY_BYTE;
                    midlet.display.setCurrent(this);
                } else if (selected == 2) {
                    fillLoadList();
                    midlet.display.setCurrent(loadMenu);
                } else if (selected == 3) {
                    midlet.display.setCurrent(settingMenu);
                } else if (selected == 4) {
                    midlet.display.setCurrent(helpMenu);
                } else if (selected == 5) {
                    inGameMenu = null;
                    midlet.display.setCurrent(mainMenu);
                } else if (selected == 6) {
                    midlet.destroyApp(false);
                    midlet.notifyDestroyed();
                }
            }
            return;
        }
        if (screen == loadMenu) {
            if (cmd == backCommand) {
                showMenu();
            } else if (cmd == List.SELECT_COMMAND) {
                selected = loadMenu.getSelectedIndex();
                String label = loadMenu.getString(selected);
                // An entry labelled emptyLabel just returns to the menu; any other entry starts
                // that stage fresh with 3 lives and score 0.
                if (label.equals(GameResources.emptyLabel)) {
                    showMenu();
                } else {
                    stageIndex = selected;
                    objects.removeAllElements();
                    player.reset();
                    player.lives = 3;
                    score = 0;
                    loadStage(stageIndex);
                    inGameMenu = null;
                    midlet.display.setCurrent(this);
                    if (!commandsAdded) {
                        addCommand(midlet.menuCommand);
                        addCommand(midlet.pauseCommand);
                        setCommandListener(this);
                        commandsAdded = true;
                    }
                    state = STATE_PLAY_BYTE;
                }
            }
            return;
        }
        if (screen == scoreMenu) {
            showMenu();
            return;
        }
        // Canvas commands are turned into soft-key codes so they follow the same paths as the
        // physical soft keys.
        if (screen == this) {
            if (cmd == midlet.menuCommand) {
                keyPressed(KEY_LEFT_SOFT);
            } else if (cmd == midlet.pauseCommand) {
                keyPressed(KEY_RIGHT_SOFT);
            }
        }
    }

    /**
     * Reacts to keys according to the state. Play keys go to handleGameKey; in the other states a
     * key skips, advances or leaves the current screen.
     */
    public void keyPressed(int keyCode) {
        switch (state) {
            // A key skips the rest of the title the same way paint's 3 s timeout does, including
            // resetting timer for loading.
            case STATE_TITLE_BYTE:
                state = STATE_LOADING_BYTE;
                timer = 0L;
                spriteSheet = null;
                System.gc();
                return;
            case STATE_PAUSED_BYTE:
                if (keyCode == KEY_RIGHT_SOFT) {
                    state = STATE_PLAY_BYTE;
                    return;
                }
                break;
            case STATE_PLAY_BYTE:
                handleGameKey(keyCode);
                return;
            case STATE_BONUS_BYTE:
                // Leaving the stage-clear screen adds the bonus shown there. Example: 40 of 60
                // ticks used and 3 coins give 20*5 + 3*10 = 130. It then loads the next stage.
                stageIndex++;
                score += (timeLimit - elapsedTicks) * 5;
                score += (coinCount * 10);
                objects.removeAllElements();
                player.reset();
                loadStage(stageIndex);
                System.gc();
                state = STATE_PLAY_BYTE;
                return;
            case STATE_END_BYTE:
                finished = true;
                // Comparing with the last table entry asks for a name only when the score would
                // make the table.
                if (score >= GameResources.counterBuffer[GameResources.counterBuffer.length - 1]) {
                    state = -100;
                    midlet.display.setCurrent(nameForm);
                } else {
                    state = -100;
                    midlet.display.setCurrent(mainMenu);
                }
                System.gc();
                return;
            case STATE_LIFE_LOST_BYTE:
                // Keys are ignored until endCounter passes 16, the point where drawCountdown has
                // shown all eight digit frames for two frames each.
                if (endCounter <= digitImages.length * 2) {
                    break;
                }
                // With lives left the same stage reloads; otherwise the game ends on the name form
                // or the main menu, by the same high-score test as the end screen.
                if (player.lives > 0) {
                    player.reset();
                    loadStage(stageIndex);
                    state = STATE_PLAY_BYTE;
                    break;
                } else if (score >= GameResources.counterBuffer[GameResources.counterBuffer.length - 1]) {
                    midlet.display.setCurrent(nameForm);
                } else {
                    midlet.display.setCurrent(mainMenu);
                }
                break;
        }
    }

    public void handleGameKey(int keyCode) {
        // During the banner, a key ends it early only once timer has reached 4.
        if (introPlaying) {
            if (timer >= 4L) {
                timer = 0L;
                introPlaying = false;
                slidingIn = true;
                return;
            }
        } else {
            if (introPlaying && slidingIn) {
                return;
            }
            // Key '5' launches only while the player is attached (state 1), the selected sprite's
            // collected flag is 1 and its direction is 0. Launching clears collected so it cannot
            // fire twice.
            if (keyCode == '5' && player.state == 1 && ((RotatingSprite) objects.elementAt(selectedIndex)).collected == 1) {
                if (((RotatingSprite) objects.elementAt(selectedIndex)).direction == 0) {
                    player.state = 0;
                    player.showLaunch = 1;
                    player.jump();
                    ((RotatingSprite) objects.elementAt(selectedIndex)).collected = 0;
                    aimPlayer();
                    // A nonzero turnMode spreads the move over 6 steps.
                    if (((RotatingSprite) objects.elementAt(selectedIndex)).turnMode != 0) {
                        player.stepX = (player.endX - player.startX) / 6;
                        player.stepY = (player.startY - player.endY) / 6;
                        return;
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            } else if (keyCode == KEY_RIGHT_SOFT) {
                state = STATE_PAUSED_BYTE;
                return;
            } else if (keyCode == KEY_LEFT_SOFT && player.state == 1) {
                inGameMenu = new List("Menu", List.IMPLICIT);
                for (int index = 0; index < GameResources.inGameMenuItems.length; index++) {
                    inGameMenu.append(GameResources.inGameMenuItems[index], null);
                }
                inGameMenu.addCommand(backCommand);
                inGameMenu.setCommandListener(this);
                midlet.display.setCurrent(inGameMenu);
                return;
            }
        }
    }

    /**
     * Builds "/sounds/a0.mid" to "/sounds/a4.mid" and creates a realized player for each that
     * plays once. A failure is printed and leaves that player null, which stopSounds checks and
     * playSound catches. The lookup uses an absolute path, so the class it is called on does not
     * matter.
     */
    private void loadSounds() {
        StringBuffer filePath = new StringBuffer();
        filePath.append("/sounds/a");
        for (int index = 0; index < 5; index++) {
            filePath.append(index);
            filePath.append(".mid");
            soundStreams[index] = filePath.getClass().getResourceAsStream(filePath.toString());
            try {
                players[index] = Manager.createPlayer(soundStreams[index], "audio/midi");
                players[index].realize();
                players[index].setLoopCount(1);
            } catch (Exception exc) {
                System.out.println(exc.toString());
            }
            // Keep only the "/sounds/a" prefix for the next file name
            filePath.delete(9, filePath.length());
        }
    }

    /**
     * Stops every player before starting one, so at most one sound plays at a time; a missing or
     * failing player is silently skipped.
     */
    public void playSound(int id) {
        if (soundOn) {
            stopSounds();
            try {
                players[id].start();
            } catch (Exception ignored) {
            }
        }
    }

    public void stopSounds() {
        if (players == null) {
            return;
        }
        for (int index = 0; index < players.length; index++) {
            try {
                if (players[index] != null) {
                    players[index].stop();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * A failure is printed and leaves the image null; the loading screen checks the logo before
     * drawing it.
     */
    private void loadTitleImages() {
        try {
            spriteSheet = Image.createImage("/images/M.png");
            logoImage = Image.createImage("/images/logo.png");
        } catch (Exception exc) {
            System.out.println(exc.toString());
        }
    }

    /**
     * Maps stage numbers 0-4 to 0 and 5-9 to 1, and everything else, including negatives, to 2.
     * Example: 7 gives 1, and -1 gives 2.
     */
    public int difficultyOf(int stageNum) {
        int diff = 0;
        if (stageNum >= 0 && stageNum <= 4) {
            diff = 0;
        } else if (stageNum >= 5 && stageNum <= 9) {
            diff = 1;
        } else {
            diff = 2;
        }
        return diff;
    }

    private void loadStageImages() {
        try {
            // Splitting loading into four batches keyed by timer lets the loading screen repaint
            // between them. An exception stops only the rest of the current batch.
            if (timer == 0L) {
                hudImage = Image.createImage("/images/1.png");
                spriteSheet = Image.createImage("/images/zujian1.png");
                spriteSheetSmall = Image.createImage("/images/zujian2.png");
            } else if (timer == 1L) {
                jumpBackground = Image.createImage("/images/jumpbg.png");
                jumpImage2 = Image.createImage("/images/jump2.png");
                jumpImage = Image.createImage("/images/jump.png");
            } else if (timer == 2L) {
                characterImage = Image.createImage("/images/qqq.png");
                characterImage2 = Image.createImage("/images/qqq2.png");
                for (int index = 0; index < digitImages.length; index++) {
                    digitImages[index] = Image.createImage(new StringBuffer().append("/images/d").append(index).append(".png").toString());
                }
            } else if (timer == 3L) {
                bridgeFlag = Image.createImage("/images/bridflag.png");
                stageClearImage = Image.createImage("/images/gg.png");
                itemSheet = Image.createImage("/images/zujian3.png");
                characterImage3 = Image.createImage("/images/qqq3.png");
                characterImage4 = Image.createImage("/images/qqq4.png");
            }
        } catch (Exception exc) {
            System.out.println(exc.toString());
        }
    }

    // Draws one frame by clipping its region out of the matching sprite sheet
    public void drawSprite(Graphics g, int spriteIndex, int x, int y) {
        // Negative indices draw whole images at x,y. Indices 0 to 33 set a clip the size of one
        // frame and draw the sheet offset so that frame lands under the clip. Example: index 1
        // clips 9x8 around x,y and shifts the sheet 9 px left, showing its second 9-px column.
        // Unknown indices draw nothing.
        switch (spriteIndex) {
            case -19:
            case -15:
                g.drawImage(characterImage, x, y, Graphics.LEFT | Graphics.TOP);
                break;
            case -20:
            case -16:
                g.drawImage(characterImage2, x, y, Graphics.LEFT | Graphics.TOP);
                break;
            case -17:
            case -13:
                g.drawImage(characterImage3, x, y, Graphics.LEFT | Graphics.TOP);
                break;
            case -18:
            case -14:
                g.drawImage(characterImage4, x, y, Graphics.LEFT | Graphics.TOP);
                break;
            case -4:
                g.drawImage(hudImage, x, y, Graphics.LEFT | Graphics.TOP);
                break;
            case -3:
                g.setClip(x, y, 6, 7);
                g.drawImage(spriteSheet, x - 76, y - 91, Graphics.LEFT | Graphics.TOP);
                break;
            case -2:
                g.setClip(x, y, 8, 7);
                g.drawImage(spriteSheet, x - 71, y - 91, Graphics.LEFT | Graphics.TOP);
                break;
            case 0:
                g.setClip(x - 5, y - 4, 9, 8);
                g.drawImage(spriteSheet, x - 5, y - 4, Graphics.LEFT | Graphics.TOP);
                break;
            case 1:
                g.setClip(x - 5, y - 4, 9, 8);
                g.drawImage(spriteSheet, x - 5 - 9, y - 4, Graphics.LEFT | Graphics.TOP);
                break;
            case 2:
                g.setClip(x - 5, y - 4, 9, 8);
                g.drawImage(spriteSheet, x - 5 - 18, y - 4, Graphics.LEFT | Graphics.TOP);
                break;
            case 3:
                g.setClip(x - 5, y - 4, 9, 8);
                g.drawImage(spriteSheet, x - 5 - 27, y - 4, Graphics.LEFT | Graphics.TOP);
                break;
            case 4:
                g.setClip(x, y, 35, 17);
                g.drawImage(spriteSheet, x, y - 8, Graphics.LEFT | Graphics.TOP);
                break;
            case 5:
                g.setClip(x, y, 35, 17);
                g.drawImage(spriteSheet, x, y - 17 - 8, Graphics.LEFT | Graphics.TOP);
                break;
            case 6:
                g.setClip(x - 5, y - 5, 9, 9);
                g.drawImage(spriteSheet, x - 5, y - 5 - 42, Graphics.LEFT | Graphics.TOP);
                break;
            case 7:
                g.setClip(x - 5, y - 5, 9, 9);
                g.drawImage(spriteSheet, x - 5 - 9, y - 5 - 42, Graphics.LEFT | Graphics.TOP);
                break;
            case 8:
                g.setClip(x - 5, y - 5, 9, 9);
                g.drawImage(spriteSheet, x - 5 - 18, y - 5 - 42, Graphics.LEFT | Graphics.TOP);
                break;
            case 9:
                g.setClip(x - 5, y - 5, 9, 9);
                g.drawImage(spriteSheet, x - 5 - 27, y - 5 - 42, Graphics.LEFT | Graphics.TOP);
                break;
            case 10:
                g.setClip(x - 15, y - 15, 29, 29);
                g.drawImage(itemSheet, x - 15, y - 15, Graphics.LEFT | Graphics.TOP);
                break;
            case 11:
                g.setClip(x - 14, y - 14, 28, 28);
                g.drawImage(spriteSheet, x - 66 - 14, y - 15, Graphics.LEFT | Graphics.TOP);
                break;
            case 12:
                g.setClip(x - 15, y - 15, 29, 29);
                g.drawImage(spriteSheet, x - 36 - 15, y - 15, Graphics.LEFT | Graphics.TOP);
                break;
            case 13:
                g.setClip(x - 14, y - 14, 28, 28);
                g.drawImage(itemSheet, x - 14 - 29, y - 14, Graphics.LEFT | Graphics.TOP);
                break;
            case 14:
                g.setClip(x - 15, y - 15, 29, 29);
                g.drawImage(itemSheet, x - 57 - 15, y - 15, Graphics.LEFT | Graphics.TOP);
                break;
            case 15:
                g.setClip(x - 14, y - 14, 28, 28);
                g.drawImage(itemSheet, x - 87 - 14, y - 14, Graphics.LEFT | Graphics.TOP);
                break;
            case 16:
                g.setClip(x - 15, y - 15, 29, 29);
                g.drawImage(itemSheet, x - 15, y - 15 - 58, Graphics.LEFT | Graphics.TOP);
                break;
            case 17:
                g.setClip(x - 14, y - 14, 28, 28);
                g.drawImage(itemSheet, x - 29 - 15, y - 14 - 58, Graphics.LEFT | Graphics.TOP);
                break;
            case 18:
                g.setClip(x - 15, y - 15, 29, 29);
                g.drawImage(itemSheet, x - 15, y - 29 - 15, Graphics.LEFT | Graphics.TOP);
                break;
            case 19:
                g.setClip(x - 14, y - 14, 28, 28);
                g.drawImage(spriteSheet, x - 66 - 14, y - 30 - 14, Graphics.LEFT | Graphics.TOP);
                break;
            case 20:
                g.setClip(x - 15, y - 15, 29, 29);
                g.drawImage(spriteSheet, x - 36 - 15, y - 29 - 15, Graphics.LEFT | Graphics.TOP);
                break;
            case 21:
                g.setClip(x - 14, y - 14, 28, 26);
                g.drawImage(itemSheet, x - 29 - 14, y - 29 - 14, Graphics.LEFT | Graphics.TOP);
                break;
            case 22:
                g.setClip(x - 15, y - 15, 29, 29);
                g.drawImage(itemSheet, x - 57 - 15, y - 29 - 15, Graphics.LEFT | Graphics.TOP);
                break;
            case 23:
                g.setClip(x - 14, y - 14, 28, 28);
                g.drawImage(itemSheet, x - 87 - 14, y - 29 - 15, Graphics.LEFT | Graphics.TOP);
                break;
            case 24:
                g.setClip(x - 15, y - 15, 29, 29);
                g.drawImage(itemSheet, x - 57 - 15, y - 58 - 15, Graphics.LEFT | Graphics.TOP);
                break;
            case 25:
                g.setClip(x - 14, y - 14, 28, 28);
                g.drawImage(itemSheet, x - 86 - 14, y - 14 - 58, Graphics.LEFT | Graphics.TOP);
                break;
            case 26:
                // The height argument is the anchor constant LEFT|TOP, which evaluates to 20 (4
                // plus 16), so these frames are clipped to 21x20.
                g.setClip(x, y, 21, Graphics.LEFT | Graphics.TOP);
                g.drawImage(spriteSheet, x, y - 58, Graphics.LEFT | Graphics.TOP);
                break;
            case 27:
                g.setClip(x, y, 21, Graphics.LEFT | Graphics.TOP);
                g.drawImage(spriteSheet, x - 21, y - 58, Graphics.LEFT | Graphics.TOP);
                break;
            case 28:
                g.setClip(x, y, 21, Graphics.LEFT | Graphics.TOP);
                g.drawImage(spriteSheet, x, y - 78, Graphics.LEFT | Graphics.TOP);
                break;
            case 29:
                g.setClip(x, y, 21, Graphics.LEFT | Graphics.TOP);
                g.drawImage(spriteSheet, x - 21, y - 78, Graphics.LEFT | Graphics.TOP);
                break;
            case 30:
                g.setClip(x, y, 21, 26);
                g.drawImage(spriteSheet, x - 41, y - 58, Graphics.LEFT | Graphics.TOP);
                break;
            case 31:
                g.setClip(x, y, 27, 14);
                g.drawImage(spriteSheet, x - 41, y - 84, Graphics.LEFT | Graphics.TOP);
                break;
            case 33:
                g.setClip(x - 6, y - 5, 12, 10);
                g.drawImage(spriteSheet, x - 70 - 6, y - 81 - 5, Graphics.LEFT | Graphics.TOP);
                break;
            case 37:
                g.setClip(x, y, 19, 16);
                g.drawImage(spriteSheetSmall, x - 0, y, Graphics.LEFT | Graphics.TOP);
                break;
            case 38:
                g.setClip(x, y, 19, 16);
                g.drawImage(spriteSheetSmall, x - 19, y, Graphics.LEFT | Graphics.TOP);
                break;
            case 39:
                g.setClip(x, y, 19, 16);
                g.drawImage(spriteSheetSmall, x - 38, y, Graphics.LEFT | Graphics.TOP);
                break;
            case 40:
                // Digit frames are centred on x,y rather than anchored at the top-left.
                g.drawImage(digitImages[0], x, y, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 41:
                g.drawImage(digitImages[1], x, y, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 42:
                g.drawImage(digitImages[2], x, y, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 43:
                g.drawImage(digitImages[3], x, y, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 44:
                g.drawImage(digitImages[4], x, y, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 45:
                g.drawImage(digitImages[5], x, y, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 46:
                g.drawImage(digitImages[6], x, y, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 47:
                g.drawImage(digitImages[7], x, y, Graphics.HCENTER | Graphics.VCENTER);
                break;
        }
        // Restoring the full-canvas clip keeps later draws from being cut to the last frame's
        // rectangle.
        g.setClip(0, 0, canvasWidth, canvasHeight);
    }

    /**
     * Draws a black shadow 1 px down-right, then the text twice, clipped to its upper half in one
     * colour and its lower half in another. Example: lineHeight 15 gives text height 13, split 6
     * and 7. Only the two TOP anchors get the coloured passes; other anchors draw just the shadow.
     */
    private void drawText(Graphics g, String text, int x, int y, int anchor) {
        int w = 0;
        int textHeight = lineHeight - 2;
        int halfH = textHeight / 2;
        w = font.stringWidth(text);
        g.setFont(font);
        g.setColor(0);
        g.drawString(text, x + 1, y + 1, anchor);
        if (anchor == (Graphics.HCENTER | Graphics.TOP)) {
            g.setColor(16119614);
            g.setClip(x - (w / 2), y, w, halfH);
            g.drawString(text, x, y, anchor);
            g.setColor(16776960);
            g.setClip(x - (w / 2), y + halfH, w, textHeight - halfH);
            g.drawString(text, x, y, anchor);
        } else if (anchor == (Graphics.LEFT | Graphics.TOP)) {
            g.setColor(16119614);
            g.setClip(x, y, w, halfH);
            g.drawString(text, x, y, anchor);
            g.setColor(16776960);
            g.setClip(x, y + halfH, w, textHeight - halfH);
            g.drawString(text, x, y, anchor);
        }
        g.setClip(0, 0, canvasWidth, canvasHeight);
    }

    public void drawJumpScreen(Graphics g) {
        g.drawImage(jumpBackground, 0, 0, Graphics.LEFT | Graphics.TOP);
        // paintCount modulo 6 shows jumpImage for values 4 and 5 and jumpImage2 for 0 to 3, each
        // at its own fixed position.
        if (paintCount % 6 >= 4) {
            g.drawImage(jumpImage, 55, 63, Graphics.LEFT | Graphics.TOP);
        } else {
            g.drawImage(jumpImage2, 55, 95, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Grows a square from the screen centre by 8 px on each side every second call. Example:
     * fadeStep 0 and 1 draw 16x16, and 2 and 3 draw 32x32 starting 8 px further up and left.
     */
    public void drawFade(Graphics g) {
        g.setColor(97534);
        int step = fadeStep / 2;
        fadeStep++;
        g.fillRect(centerX - step * 8, centerY - step * 8, 16 + step * 8 * 2, 16 + step * 8 * 2);
    }

    /**
     * Repaints the background and objects selectedIndex-1 to selectedIndex+3 without updating
     * them, as the still backdrop for drawFade. With selectedIndex -1 the range clamps to 0 to 2.
     */
    public void drawStageView(Graphics g) {
        g.setColor(4511714);
        g.fillRect(0, 0, canvasWidth, 16);
        g.setColor(4640455);
        g.fillRect(0, 16, canvasWidth, 16);
        g.setColor(4768425);
        g.fillRect(0, 32, canvasWidth, 16);
        g.setColor(4830083);
        g.fillRect(0, 48, canvasWidth, 16);
        g.setColor(5023585);
        g.fillRect(0, 64, canvasWidth, 16);
        g.setColor(5151039);
        g.fillRect(0, 80, canvasWidth, 16);
        g.setColor(5279521);
        g.fillRect(0, 96, canvasWidth, 16);
        g.setColor(5342471);
        g.fillRect(0, 112, canvasWidth, 16);
        int start = selectedIndex - 1;
        int end = selectedIndex + 4;
        if (start < 0) {
            start = 0;
        }
        if (end > objects.size()) {
            end = objects.size();
        }
        for (int index = start; index < end; index++) {
            ((Sprite) objects.elementAt(index)).paint(g);
        }
        drawHud(g);
    }

    /**
     * Fades over the frozen view until fadeStep/2 reaches introSteps. It then slides the
     * stage-clear image down 12 px every two frames, capped at half the height minus 40. Example:
     * height 208 caps it at 64, reached from endCounter 12. The bonus tally is drawn beneath it.
     */
    public void drawStageClear(Graphics g) {
        if (fadeStep / 2 < introSteps) {
            drawStageView(g);
            drawFade(g);
        } else {
            int scrollY = (endCounter / 2) * 12;
            if (scrollY >= (canvasHeight / 2) - 40) {
                scrollY = (canvasHeight / 2) - 40;
            }
            endCounter++;
            g.setColor(97534);
            g.fillRect(0, 0, canvasWidth, canvasHeight);
            g.drawImage(stageClearImage, canvasWidth / 2, scrollY, Graphics.HCENTER | Graphics.TOP);
            drawBonusTally(g);
        }
    }

    /**
     * After the same fade, each digit image shows for two frames, indices 40 to 47, and the last
     * one holds.
     */
    public void drawCountdown(Graphics g) {
        if (fadeStep / 2 < introSteps) {
            drawStageView(g);
            drawFade(g);
        } else {
            g.setColor(97534);
            g.fillRect(0, 0, canvasWidth, canvasHeight);
            int frame = endCounter / 2;
            endCounter++;
            if (frame > 7) {
                frame = 7;
            }
            drawSprite(g, frame + 40, canvasWidth / 2, canvasHeight / 2);
        }
    }

    /**
     * Handles three phases: the stage banner while introPlaying, a slide-in while slidingIn, and
     * normal play. Play runs the time limit, moves the player and objects, and draws the launch
     * marker and the flag.
     */
    public void drawGame(Graphics g) {
        if (!introPlaying) {
            if (slidingIn) {
                g.setColor(4511714);
                g.fillRect(0, 0, canvasWidth, 16);
                g.setColor(4640455);
                g.fillRect(0, 16, canvasWidth, 16);
                g.setColor(4768425);
                g.fillRect(0, 32, canvasWidth, 16);
                g.setColor(4830083);
                g.fillRect(0, 48, canvasWidth, 16);
                g.setColor(5023585);
                g.fillRect(0, 64, canvasWidth, 16);
                g.setColor(5151039);
                g.fillRect(0, 80, canvasWidth, 16);
                g.setColor(5279521);
                g.fillRect(0, 96, canvasWidth, 16);
                g.setColor(5342471);
                g.fillRect(0, 112, canvasWidth, 16);
                player.paintIntro(g);
                for (int index = firstVisible; index < visibleEnd; index++) {
                    ((Sprite) objects.elementAt(index)).update();
                }
                int start = selectedIndex - 2 < 0 ? 0 : selectedIndex - 2;
                int end = selectedIndex + 8 >= objects.size() ? objects.size() : selectedIndex + 8;
                for (int index = start; index < end; index++) {
                    ((Sprite) objects.elementAt(index)).paint(g);
                }
                drawHud(g);
                return;
            }
            // One tick per ten frames; at roughly 100 ms a frame, the 60-tick limit lasts about a
            // minute.
            frameCounter++;
            if (frameCounter % 10 == 0) {
                elapsedTicks++;
            }
            // Running out of time costs a life exactly like falling off-screen.
            if (elapsedTicks >= timeLimit) {
                player.lives--;
                objects.removeAllElements();
                state = STATE_LIFE_LOST_BYTE;
                playSound(3);
                System.gc();
                return;
            }
            g.setColor(4511714);
            g.fillRect(0, 0, canvasWidth, 16);
            g.setColor(4640455);
            g.fillRect(0, 16, canvasWidth, 16);
            g.setColor(4768425);
            g.fillRect(0, 32, canvasWidth, 16);
            g.setColor(4830083);
            g.fillRect(0, 48, canvasWidth, 16);
            g.setColor(5023585);
            g.fillRect(0, 64, canvasWidth, 16);
            g.setColor(5151039);
            g.fillRect(0, 80, canvasWidth, 16);
            g.setColor(5279521);
            g.fillRect(0, 96, canvasWidth, 16);
            g.setColor(5342471);
            g.fillRect(0, 112, canvasWidth, 16);
            player.update();
            player.paint(g);
            // Every object is updated each frame, but only the window from selectedIndex-2 to
            // selectedIndex+7 is painted.
            for (int index = 0; index < objects.size(); index++) {
                ((Sprite) objects.elementAt(index)).update();
            }
            int start = selectedIndex - 2 < 0 ? 0 : selectedIndex - 2;
            int end = selectedIndex + 8 >= objects.size() ? objects.size() : selectedIndex + 8;
            for (int index = start; index < end; index++) {
                ((Sprite) objects.elementAt(index)).paint(g);
            }
            // Skipped while selectedIndex is still -1 from loadStage.
            if (selectedIndex >= 0) {
                RotatingSprite obj = (RotatingSprite) objects.elementAt(selectedIndex);
                if (player.showLaunch == 1) {
                    int fx = 0;
                    int fy = 0;
                    // Per-frame offsets place the launch marker beside the sprite. Index frame-20
                    // maps frames 0 to 7 onto -20 to -13, so frames four apart, such as 0 and 4,
                    // draw the same character image.
                    switch (obj.frame) {
                        case 0:
                            fy = -22;
                            fx = -22;
                            break;
                        case 1:
                            fx = -14;
                            fy = -26;
                            break;
                        case 2:
                            fx = -1;
                            fy = -22;
                            break;
                        case 3:
                            fx = 5;
                            fy = -15;
                            break;
                        case 4:
                            fx = 1;
                            fy = 1;
                            break;
                        case 5:
                            fx = -15;
                            fy = 6;
                            break;
                        case 6:
                            fx = -24;
                            fy = 1;
                            break;
                        case 7:
                            fx = -26;
                            fy = -14;
                            break;
                    }
                    drawSprite(g, obj.frame - 20, ((Sprite) objects.elementAt(selectedIndex)).x + fx - cameraX, ((Sprite) objects.elementAt(selectedIndex)).y + fy + cameraY);
                    // Cleared right away, so the marker shows for a single frame per request.
                    player.showLaunch = 0;
                }
            }
            // Counting down here makes flashTicks reach 1, which paint then treats as a lost life.
            if (flashTicks > 1) {
                g.drawImage(bridgeFlag, flashX - cameraX + 10, flashY + cameraY + 10, Graphics.HCENTER | Graphics.VCENTER);
                flashTicks--;
            }
            drawHud(g);
            return;
        }
        // Banner frames: the intro sound starts at frame 3 and the banner ends at frame 15, about
        // 1.5 s.
        timer++;
        if (timer == 3L) {
            playSound(0);
        }
        if (timer == 15L) {
            timer = 0L;
            introPlaying = false;
            slidingIn = true;
            return;
        }
        StringBuffer label = new StringBuffer();
        label.append("Stage  ");
        label.append(stageIndex + 1);
        g.setColor(4511714);
        g.fillRect(0, 0, canvasWidth, 16);
        g.setColor(4640455);
        g.fillRect(0, 16, canvasWidth, 16);
        g.setColor(4768425);
        g.fillRect(0, 32, canvasWidth, 16);
        g.setColor(4830083);
        g.fillRect(0, 48, canvasWidth, 16);
        g.setColor(5023585);
        g.fillRect(0, 64, canvasWidth, 16);
        g.setColor(5151039);
        g.fillRect(0, 80, canvasWidth, 16);
        g.setColor(5279521);
        g.fillRect(0, 96, canvasWidth, 16);
        g.setColor(5342471);
        g.fillRect(0, 112, canvasWidth, 16);
        drawText(g, label.toString(), canvasWidth / 2, (canvasHeight - lineHeight) / 2, Graphics.HCENTER | Graphics.TOP);
        label = null;
        System.gc();
    }

    /**
     * The HUD uses fixed coordinates, with the text colour changed for zero-based stages 10 to 14.
     * The red bar is 32 px at full time and is scaled with a 1024 fixed-point factor. Example: 30
     * of 60 ticks left gives 30*1024*32/60/1024 = 16 px.
     */
    public void drawHud(Graphics g) {
        drawSprite(g, -4, 2, 5);
        drawSprite(g, -2, 107, 5);
        if (stageIndex >= 10 && stageIndex <= 14) {
            g.setColor(16777215);
        } else {
            g.setColor(255);
        }
        g.setFont(font);
        g.drawString(Integer.toString(player.lives), 118, 2, Graphics.LEFT | Graphics.TOP);
        g.drawString(new StringBuffer().append("Score:").append(Integer.toString(score)).toString(), (canvasWidth / 2) - 20, 2, Graphics.LEFT | Graphics.TOP);
        g.setColor(16711680);
        g.fillRect(6, 8, (((timeLimit - elapsedTicks) * 1024) * 32 / timeLimit) / 1024, 2);
    }

    /**
     * Shows the same two products that keyPressed adds when leaving this screen. Example: 20 ticks
     * left and 3 coins show "20 X 5 = 100" and "3 X 10 = 30".
     */
    public void drawBonusTally(Graphics g) {
        int y = canvasHeight / 2;
        StringBuffer buf = new StringBuffer();
        g.setFont(font);
        g.setColor(16777215);
        g.drawString("Times:", 30, y - 14, Graphics.LEFT | Graphics.TOP);
        buf.append(timeLimit - elapsedTicks);
        buf.append(" X 5 = ");
        buf.append((timeLimit - elapsedTicks) * 5);
        g.drawString(buf.toString(), 40, y + 2, Graphics.LEFT | Graphics.TOP);
        g.drawString("Coins:", 30, y + 20, Graphics.LEFT | Graphics.TOP);
        buf.delete(0, buf.length());
        buf.append(coinCount);
        buf.append(" X 10 = ");
        buf.append(coinCount * 10);
        g.drawString(buf.toString(), 40, y + 36, Graphics.LEFT | Graphics.TOP);
        buf = null;
    }

    /**
     * Inserts the current score into the static table, copies the first saveManager.scores.length
     * entries into SaveManager and persists them.
     */
    public void saveScore() {
        insertScore();
        for (int index = 0; index < saveManager.scores.length; index++) {
            saveManager.scores[index] = GameResources.counterBuffer[index];
            saveManager.names[index] = GameResources.textBuffer[index];
        }
        saveManager.saveScores();
    }

    /**
     * Copies the stored table into the static arrays, for as many entries as the static score
     * array holds.
     */
    public void loadScores() {
        saveManager.loadScores();
        int length = GameResources.counterBuffer.length;
        for (int index = 0; index < length; index++) {
            GameResources.counterBuffer[index] = saveManager.scores[index];
            GameResources.textBuffer[index] = saveManager.names[index];
        }
    }

    /**
     * Finds the first slot whose score is not above the current one, shifts the rest down and
     * drops the last. Example: 500, 300, 100 with 300 gives 500, 300 (new), 300, and 100 falls
     * off. A score below every entry is not inserted.
     */
    private void insertScore() {
        int index = 0;
        while (index < GameResources.counterBuffer.length && GameResources.counterBuffer[index] > score) {
            index++;
        }
        if (index < GameResources.counterBuffer.length) {
            for (int i = GameResources.counterBuffer.length - 1; i > index; i--) {
                GameResources.counterBuffer[i] = GameResources.counterBuffer[i - 1];
                GameResources.textBuffer[i] = GameResources.textBuffer[i - 1];
            }
            GameResources.counterBuffer[index] = score;
            GameResources.textBuffer[index] = playerName;
        }
    }
}
