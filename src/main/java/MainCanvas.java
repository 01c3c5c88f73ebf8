/*
 * Runs the whole game screen as a state machine driven by repaints. A thread repaints about every
 * 33 ms, and each paint takes the current screen (splash, loading, menu, game, help, about or
 * exit) through a first-frame setup step, an update step and a draw step. Screen changes go
 * through setState, which flags a transition; endFrame and commitState finish it at the end of
 * that paint, so the next paint starts the new screen fresh. Key and pointer callbacks store input
 * in static flags that paint-time code reads and consumes, and the current screen's Buttons in
 * widgets receive pointer events and keyboard focus.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Only one instance exists, made by getInstance. Most of the state is static, so the static sound
 * and key helpers share it with the paint code.
 */
public final class MainCanvas extends GameCanvas implements Runnable, CommandListener {

    // Singleton and main references
    private static MainCanvas instance;
    /**
     * Assigned from outside this class. It is used here only to open the continue link and to read
     * the version property on the about screen.
     */
    public static TwoZeroFourEightSaga midlet;
    /**
     * Stays null until the last loading step creates a size-4 board, so no screen before the menu
     * may touch it.
     */
    public static Board board;

    // Commands and menu state
    private Command backCommand;
    public static final int[] tileColors = {
        0xBFE5FF, 0x88CFFF, 0x96B4FF, 0xB1ADFF, 0xDDADFF, 0xA0F0FF, 0x7AECDA, 0x77EEB8, 0x4BE9A4
    };
    /**
     * paint hands each frame's Graphics to this shared painter before any screen code draws
     * through it.
     */
    private static Painter painter = new Painter();
    /**
     * Frame timing values written by run each tick to size the sleep.
     */
    private static long lastTickTime, currentTime;
    /**
     * Five screen images read while loading. Judging by their uses, slot 0 is the background drawn
     * on every screen, 1 is the piece tiled by drawBackground, 2 is the menu logo, 3 is the help
     * picture and 4 is the game header.
     */
    private static Sprite[] images;
    public static boolean musicEnabled = true, soundEnabled = true;
    public static boolean ready = true;
    private static BitmapFont titleFont;
    private static BitmapFont scoreFont;
    private static SpriteSheet spriteSheet;
    private static SpriteSheet boardSheet;
    public static SpriteSheet tileSheet;
    private static SpriteSheet bannerSheet;
    private Button soundButton;
    private Button yesButton;
    private Button noButton;
    /**
     * Overwritten with 0 at loading step 1, before the effects are loaded and started with it.
     */
    public static int volume = 127;
    private static String[] texts;
    public static String status = "";
    public static boolean pending = false;
    private static SaveData saveData = new SaveData();
    private static String[] letters = {
        "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R",
        "S", "T", "U", "V", "W", "X", "Y", "Z", "~"
    };
    /**
     * Filled at the last loading step with 100 rows of rank, name and score strings.
     */
    private static String[][] highScores = null;
    /**
     * The update code works in stages 0 and 2, and changeStage moves between them. Stage 1 draws
     * no board, and stage 3 draws the board but runs no per-frame game updates.
     */
    private static int gameStage = 2;
    /**
     * A swipe is tracked from the first dragged frame to the release that follows it.
     */
    private static boolean dragActive = false;
    private static int dragStartX, dragStartY, dragEndX, dragEndY;
    private Button playButton;
    private Button leftButton;
    private Button rightButton;
    private Button backButton;
    private Button okButton;
    private Button menuPrevButton;
    private Button menuNextButton;
    /**
     * Phase of the current screen: 0 runs setup, 1 runs update and 2 runs draw, and 3 marks a
     * pending transition. It starts at 3 so that the constructor's setState commits at once.
     */
    private static int phase = 3;
    /**
     * The screen the code wants to run. run keeps looping until it becomes 16.
     */
    private static int screenState = -1;
    /**
     * The screen whose phases are actually running. It differs from screenState only between a
     * setState and the commit at the end of that paint.
     */
    private static int lastScreen = -1;
    public static int previousScreen = -1;
    private static final int STATE_SPLASH = 0;
    private static final int STATE_LOADING = 1;
    private static final int STATE_MENU = 3;
    private static final int STATE_GAME = 4;
    private static final int STATE_HELP = 9;
    private static final int STATE_ABOUT = 10;
    private static final int STATE_EXIT = 8;
    // Keyboard state
    private static char keyChar = '\0';
    /**
     * Slots written by handleKey. 10 to 13 are the four directions, 14 is fire, 15 and 16 come
     * from key codes -6 and -7, and 0 to 9 are the digits.
     */
    private static boolean[] keyDown = new boolean[23];
    /**
     * Set by each key press and cleared by the first isKeyDown call that matches, so one press can
     * satisfy only one check.
     */
    private static boolean keyPressedFlag = false;
    private static boolean keyPendingFlag = false;
    // Pointer (touch/mouse) state
    private static int pointerX = -1;
    private static int pointerY = -1;
    private static boolean pointerPressedFlag = false;
    private static boolean pointerReleasedFlag = false;
    private static boolean pointerDraggedFlag = false;
    private static int pointerAction = 0;
    /**
     * Buttons of the current screen in focus order. They get pointer events and key focus, and
     * endFrame empties the list on every screen change.
     */
    private Vector widgets = new Vector();
    /**
     * Index of the focused widget, or -1 for none. endFrame pulls it back to 0 on a screen change.
     */
    private int focusIndex = -1;
    private Sprite splashImageA;
    private Sprite splashImageB;
    private long splashStartTime;
    /**
     * loadStep selects the loading task, while loadCount and loadIndex count images and sounds
     * loaded so far. Their sum drives the progress bar.
     */
    private int loadStep;
    private int loadCount = 0;
    private int loadIndex = 0;
    /**
     * A dialog is open whenever optionPending is greater than optionCurrent. The pending value
     * picks it: 0 restarts, 1 returns to the menu and 2 offers to continue.
     */
    private static int optionCurrent = -1;
    private static int optionPending = -1;
    /**
     * Lives spent by loseLife. Once they reach zero, the next loss opens the continue dialog
     * instead.
     */
    public static int lives = 3;
    public static boolean continueAvailable = false;
    /**
     * The code activate compares against, and the link opened when the continue dialog is
     * accepted.
     */
    public static final String[] continueCode = {"1233477"};
    // Audio playback
    private static Player sfxPlayer = null;
    private static Player musicPlayer = null;
    private static int currentSfx = -1;
    /**
     * One slot per sound record from loading step 7. Slot 0 also serves as the looping music.
     */
    private static byte[][] soundData = new byte[16][];
    private static String[] soundTypes = new String[16];

    /**
     * Creates the canvas lazily on the first call; later calls return the same object.
     */
    public static MainCanvas getInstance() {
        if (instance == null) {
            instance = new MainCanvas();
        }
        return instance;
    }

    /**
     * Save data loads before the splash state is set. Because phase starts at 3, this setState
     * commits immediately and the first paint runs the splash setup.
     */
    private MainCanvas() {
        super(false);
        saveData.load();
        this.setFullScreenMode(true);
        this.setState(STATE_SPLASH);
    }

    /**
     * Frame loop that paints synchronously, then sleeps whatever remains of a 33 ms frame. A 20 ms
     * frame sleeps 13 ms, and a frame of 33 ms or more does not sleep at all.
     */
    public final void run() {
        while (screenState != 16) {
            lastTickTime = Storage.nowMillis();
            this.repaint();
            this.serviceRepaints();
            if ((currentTime = Storage.nowMillis()) - lastTickTime < 33L) {
                try {
                    Thread.sleep(33L - (currentTime - lastTickTime));
                } catch (Exception e) {
                }
            }
        }
        // Reached only once some code sets the state to 16.
        TwoZeroFourEightSaga.quit();
    }

    /**
     * Silences music and the current effect when the canvas is hidden. The index 0 passed to
     * stopSound only has to differ from -1.
     */
    public final void hideNotify() {
        stopMusic();
        stopSound(0);
    }

    /**
     * Music resumes on return except on the loading (1), exit (8) and game (4) screens.
     */
    public final void showNotify() {
        if (screenState != STATE_LOADING && screenState != STATE_EXIT && screenState != STATE_GAME) {
            playMusic(0);
        }
    }

    /**
     * Order matters here. syncState first starts the phase sequence for any state set outside
     * paint. Pointer events are then delivered to the buttons before the screen's update step asks
     * whether they were pressed. commitState last completes any transition made during this paint.
     */
    public final void paint(Graphics graphics) {
        this.syncState();
        painter.draw(graphics);
        // The pressed flag stays set until a release or drag replaces it, so a held press is
        // re-sent every frame.
        if (pointerPressedFlag) {
            this.dispatchPointer(pointerAction, pointerX, pointerY);
        }
        // Widgets are reset before the release is delivered, and all flags are cleared after it,
        // so each release is handled once.
        if (pointerReleasedFlag) {
            this.resetWidgets();
            this.dispatchPointer(pointerAction, pointerX, pointerY);
            setPointerFlags(false, false, false);
        }
        if (pointerDraggedFlag) {
            this.dispatchPointer(pointerAction, pointerX, pointerY);
        }
        switch (screenState) {
            case STATE_SPLASH: {
                // Logo records 1 and 0 come from store 2. Any failure is swallowed, and the timer
                // starts even if the images did not load.
                if (isFirstFrame()) {
                    // Load splash screen logo images
                    try {
                        Storage.open(2, false);
                        splashImageA = new Sprite(Storage.readRecord(1, true));
                        splashImageB = new Sprite(Storage.readRecord(0, true));
                        Storage.close();
                    } catch (Exception e) {
                    }
                    splashStartTime = System.currentTimeMillis();
                }
                // After three seconds on screen the splash hands over to loading.
                if (isUpdatePhase() && System.currentTimeMillis() - splashStartTime > 3000L) {
                    this.setState(STATE_LOADING);
                }
                if (isDrawPhase()) {
                    // Subtraction binds tighter than the shift, so this centres the image. A
                    // 100-pixel-wide image gives (240 - 100) >> 1 = 70.
                    painter.draw(splashImageB, 240 - splashImageB.width() >> 1, 320 - splashImageB.height() >> 1, 0);
                    painter.draw(splashImageA, 240 - splashImageA.width() >> 1, 320 - splashImageA.height() >> 1, 0);
                }
                // endFrame is true only on the frame that leaves the splash, which is when both
                // images are dropped.
                if (endFrame()) {
                    // Release splash images to free memory
                    splashImageA = null;
                    splashImageB = null;
                }
                break;
            }
            case STATE_LOADING: {
                // Only the background is read here, so the progress screen has something to draw
                // on its very first frame.
                if (isFirstFrame()) {
                    loadStep = 0;
                    loadCount = 0;
                    Storage.open(1, false);
                    images = new Sprite[5];
                    images[0] = new Sprite(Storage.readRecord(0, true)); // Load loading bg image
                    Storage.close();
                }
                if (isUpdatePhase()) {
                    // Step 0 holds until loadCount reaches 5, and step 7 holds until loadIndex
                    // reaches 16. Every other step lasts one frame. Loading therefore takes 5
                    // image frames, 16 sound frames and one frame for each of the other steps.
                    if ((loadStep != 0 || loadCount >= 5) && (loadStep != 7 || loadIndex >= 16)) {
                        ++loadStep;
                    }
                    switch (loadStep) {
                        case 0: {
                            // Store 1 was closed after the first frame, so count 0 only reopens
                            // it. Counts 1 to 4 then read records 1 to 4 into images[1] to
                            // images[4].
                            if (loadCount == 0) { // Open storage for loading images
                                Storage.open(1, false);
                            }
                            if (loadCount != 0) {
                                images[loadCount] = new Sprite(Storage.readRecord(loadCount, true));
                            }
                            ++loadCount; // One image per frame
                            break;
                        }
                        case 1: { // Close storage
                            Storage.close();
                            // Effects.load at step 6 and the menu effects receive this value.
                            volume = 0; // Set initial volume
                            loadText(0); // Load localized text strings
                            break;
                        }
                        case 2: {
                            try {
                                new Intro();
                            } catch (Exception e) {
                            }
                            break;
                        }
                        case 3: { // Load sprite sheets
                            Storage.open(7, false);
                            spriteSheet = new SpriteSheet();
                            spriteSheet.load(Storage.readRecord(1, true));
                            boardSheet = new SpriteSheet();
                            boardSheet.load(Storage.readRecord(2, true));
                            tileSheet = new SpriteSheet();
                            tileSheet.load(Storage.readRecord(3, true));
                            bannerSheet = new SpriteSheet(Storage.readRecord(4, true));
                            Storage.close();
                            break;
                        }
                        case 4: { // Load fonts and open storage for font data
                            Storage.open(0, false);
                            // Read font sprite sheet data
                            byte[] sheetData = Storage.readRecord(0, true);
                            byte[] fontData = Storage.readRecord(1, true);
                            SpriteSheet sheet = new SpriteSheet(sheetData);
                            titleFont = new BitmapFont(sheet, fontData);
                            // Read second font data
                            byte[] sheetData2 = Storage.readRecord(2, true);
                            byte[] fontData2 = Storage.readRecord(3, true);
                            SpriteSheet sheet2 = new SpriteSheet(sheetData2);
                            scoreFont = new BitmapFont(sheet2, fontData2);
                            // Close storage
                            Storage.close();
                            break;
                        }
                        case 5: { // Create UI buttons dynamically
                            new Button(0, 0, 240, 320);
                            // Play button (centered)
                            playButton = new Button(spriteSheet, 8, 9, 240 - spriteSheet.width(8) >> 1, 160);
                            // Back button (right bottom)
                            backButton = new Button(spriteSheet, 20, 21, 240 - spriteSheet.width(20) - 10, 320 - spriteSheet.height(20) - 10, 10);
                            // Left button (left bottom)
                            leftButton = new Button(spriteSheet, 22, 23, 10, backButton.y, 10);
                            // Right button (right of left, bottom)
                            rightButton = new Button(spriteSheet, 24, 25, leftButton.x + leftButton.width + 10, backButton.y, 10);
                            // Sound button (right of right)
                            soundButton = new Button(spriteSheet, 16, 17, rightButton.x + rightButton.width + 10, backButton.y, 10);
                            // OK button (overlaps back button)
                            okButton = new Button(spriteSheet, 28, 29, backButton.x, backButton.y, 10);
                            // Menu navigation buttons
                            menuPrevButton = new Button(spriteSheet, 4, 5, 240 - spriteSheet.width(4) - 10, 320 - spriteSheet.height(4) - 10);
                            // Despite the names, menuPrevButton sits bottom-right and
                            // menuNextButton bottom-left, each 10 pixels in from the edges.
                            menuNextButton = new Button(spriteSheet, 6, 7, 10, 320 - spriteSheet.height(6) - 10);
                            // Yes/No buttons
                            yesButton = new Button(spriteSheet, 0, 1, 120 - spriteSheet.width(0) - (spriteSheet.width(0) >> 1), 160 + (spriteSheet.height(0) << 1));
                            noButton = new Button(spriteSheet, 2, 3, 120 + (spriteSheet.width(2) >> 1), 160 + (spriteSheet.height(2) << 1));
                            break;
                        }
                        case 6: { // Load 25 effect images
                            Storage.open(3, false);
                            Sprite[] effectImages = new Sprite[25];
                            // Records 0 to 24 of store 3 are read in order, all in a single frame.
                            for (int i = 0; i < 25; ++i) {
                                effectImages[i] = new Sprite(Storage.readRecord(i, true));
                            }
                            Effects.getInstance().load(effectImages, volume);
                            Storage.close();
                            break;
                        }
                        case 7: { // Load sound records (one per call to distribute load)
                            if (loadIndex == 0) {
                                Storage.open(6, false);
                            }
                            // One sound record per frame, indexes 0 to 15, from store 6, which is
                            // opened on the first call.
                            loadSound(loadIndex++);
                            break;
                        }
                        case 8: { // Close sound storage, initialize high scores and enter menu
                            Storage.close();
                            System.gc();
                            // Rows 0 to 98 get ranks "1 - " to "99 - ". The hundredth row gets "?
                            // - ". Every row has the name PLAYER and a score of "0".
                            highScores = new String[100][];
                            for (int i = 0; i < 100; ++i) { // Initialize high score table entries
                                if (i < 99) {
                                    highScores[i] = new String[3];
                                    highScores[i][0] = (i + 1) + " - "; // Rank
                                    highScores[i][1] = "PLAYER"; // Name
                                    highScores[i][2] = "0"; // Score
                                } else {
                                    highScores[i] = new String[3];
                                    highScores[i][0] = "? - ";
                                    highScores[i][1] = "PLAYER";
                                    highScores[i][2] = "0";
                                }
                            }
                            // setState sets phase 3, so this frame skips the draw step. The board
                            // is still built before the menu's first frame runs on the next paint.
                            this.setState(STATE_MENU); // Show menu state
                            saveData.save(); // Save initial state data
                            board = new Board(4); // Create game board of size 4
                            break;
                        }
                    }
                }
                if (isDrawPhase()) {
                    painter.setColor(0xFAF8EF);
                    painter.drawRect(0, 0, 240, 320);
                    if (images[0] != null) {
                        painter.draw(images[0], 0, 0, 0);
                    }
                    painter.setColor(0x009345);
                    painter.drawRect(40, 290, 160, 16); // Progress bar outer rect
                    // The three counters sum to 29 when loading completes, filling all 160 pixels.
                    // Midway through the sounds, 7 + 5 + 8 = 20 gives 20 * 160 / 29 = 110 pixels.
                    painter.fillRect(40, 290, (loadStep + loadCount + loadIndex) * 160 / 29, 16);
                    painter.setColor(0xBBFF44);
                    painter.drawRect(42, 292, 156, 12);
                }
                endFrame();
                break;
            }
            case STATE_MENU: {
                // Registers the menu buttons and starts menu background effect 0 once per visit.
                if (isFirstFrame()) {
                    this.initMenu();
                    Effects.getInstance().start(0, volume); // Start menu background effect
                }
                if (isUpdatePhase()) {
                    // Start game on play button press
                    if (checkPressed(playButton, false)) {
                        stopMusic();
                        board.reset();
                        this.setState(STATE_GAME);
                    }
                    // Back button or BACK key -> exit screen
                    if (this.isPressed(backButton) || isKeyDown(16)) {
                        this.setState(STATE_EXIT);
                    }
                    // Left button -> help/tutorial screen
                    if (this.isPressed(leftButton)) {
                        this.setState(STATE_HELP);
                    }
                    // Right button -> about screen
                    if (this.isPressed(rightButton)) {
                        this.setState(STATE_ABOUT);
                    }
                    // Sound toggle button
                    if (checkPressed(soundButton, false)) {
                        soundEnabled = !soundEnabled;
                        if (soundEnabled) {
                            soundButton.setFrames(16, 17); // Sound on frames
                        } else {
                            soundButton.setFrames(18, 19); // Sound off frames
                        }
                        if (soundEnabled) {
                            playMusic(0); // Start menu music
                        } else {
                            stopAll();
                        }
                    }
                    Effects.getInstance().update(); // Update menu background effect
                }
                if (isDrawPhase()) {
                    // The effects are drawn last, so they appear over the buttons.
                    painter.draw(images[0], 0, 0, 0); // Draw menu background
                    painter.draw(images[2], 240 - images[2].width() >> 1, 40, 0); // Draw title/logo
                    playButton.draw(painter); // Draw play button
                    leftButton.draw(painter);
                    rightButton.draw(painter);
                    soundButton.draw(painter);
                    backButton.draw(painter);
                    Effects.getInstance().draw(painter); // Draw menu background effect
                }
                endFrame();
                break;
            }
            case STATE_GAME: {
                // initGame registers the game buttons. updateGame and drawGame then run on
                // alternate phases, like every other screen.
                if (isFirstFrame()) {
                    this.initGame();
                }
                if (isUpdatePhase()) {
                    this.updateGame();
                }
                if (isDrawPhase()) {
                    this.drawGame(painter);
                }
                endFrame();
                break;
            }
            case STATE_EXIT: {
                this.updateExit();
                break;
            }
            case STATE_HELP: {
                this.updateHelp();
                break;
            }
            case STATE_ABOUT: {
                this.updateAbout();
                break;
            }
            case 11: {
                runEmpty();
                break;
            }
            case 14: {
                runBlank();
                break;
            }
        }
        commitState();
    }

    /**
     * Adds a Back soft command and routes it to commandAction.
     */
    public final void initCommands() {
        backCommand = new Command("Back", Command.BACK, 1);
        this.addCommand(backCommand);
        this.setCommandListener(this);
    }

    /**
     * Back triggers whichever of the OK, menu-prev and back buttons the current screen registered.
     * On the shown screens, that is the OK button on help and about, menu-prev during a game and
     * back on the menu.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == backCommand && widgets != null) {
            if (okButton != null && widgets.contains(okButton)) {
                okButton.trigger();
            }
            if (menuPrevButton != null && widgets.contains(menuPrevButton)) {
                menuPrevButton.trigger();
            }
            if (backButton != null && widgets.contains(backButton)) {
                backButton.trigger();
            }
        }
    }

    /**
     * previousScreen is written here and again in syncState. The phase change takes effect at the
     * end of the current paint.
     */
    public final void setState(int state) {
        // Marking the pointer as released makes the next paint drop any press or drag still held
        // over into the new screen.
        setPointerFlags(false, true, false);
        previousScreen = screenState;
        screenState = state;
        syncState();
    }

    /**
     * The state is committed directly when phase is already 3. Otherwise the phase is forced to 3,
     * so the rest of this frame's steps are skipped and commitState at the end of paint starts the
     * new screen.
     */
    private void syncState() {
        if (screenState != lastScreen) {
            previousScreen = lastScreen;
            if (phase != 3) {
                phase = 3;
            } else {
                commitState();
            }
        }
    }

    /**
     * Does nothing unless a transition is pending. It then restarts the phase at setup and records
     * the new screen as running.
     */
    private static void commitState() {
        if (phase == 3) {
            phase = 0;
            lastScreen = screenState;
        }
    }

    /**
     * The second operand only advances phase to 1 and is always true. Setup therefore runs once
     * per visit.
     */
    private static boolean isFirstFrame() {
        return phase == 0 && phase++ != -1;
    }

    /**
     * Moves phase from 1 to 2, so update and draw alternate within a single paint: update moves 1
     * to 2, and draw moves 2 back to 1.
     */
    private static boolean isUpdatePhase() {
        return phase == 1 && phase++ > -1;
    }

    /**
     * Steps phase back to 1, so the next paint runs update and then draw again.
     */
    private static boolean isDrawPhase() {
        return phase == 2 && phase-- > -1;
    }

    /**
     * True only on a frame that started a transition. It then resets and unregisters all widgets,
     * so the next screen starts with an empty list.
     */
    private boolean endFrame() {
        if (phase == 3) {
            this.resetWidgets();
            widgets.removeAllElements();
            if (focusIndex > 0) {
                focusIndex = 0;
            }
            return true;
        }
        return false;
    }

    /**
     * keyPendingFlag is set just above, so focus handling runs on every press. In the game screen,
     * a direction key has already used up keyPressedFlag in the move checks, so the focus checks
     * that follow fail for that press.
     */
    public final void keyPressed(int key) {
        handleKey(key, true);
        keyPressedFlag = true;
        keyPendingFlag = true;
        if (screenState == STATE_GAME) {
            // Directions are 0 up, 1 right, 2 down and 3 left, the same numbering the swipe code
            // uses. Each key code shares a slot with its digit, for example -1 and '2' both set
            // slot 10.
            if (isKeyDown(10)) {
                board.move(0);
            } else if (isKeyDown(13)) {
                board.move(1);
            } else if (isKeyDown(11)) {
                board.move(2);
            } else if (isKeyDown(12)) {
                board.move(3);
            }
        }
        if (keyPendingFlag) {
            // Up or left moves focus back, down or right moves it forward, and both wrap at the
            // ends. Fire triggers the focused button only when the index is in range. The
            // selection highlight is then redrawn to match.
            if (isKeyDown(10) || isKeyDown(12)) {
                --focusIndex;
                if (focusIndex < 0) {
                    focusIndex = widgets.size() - 1;
                }
            } else if (isKeyDown(11) || isKeyDown(13)) {
                ++focusIndex;
                if (focusIndex >= widgets.size()) {
                    focusIndex = 0;
                }
            } else if (isKeyDown(14) && focusIndex >= 0 && focusIndex < widgets.size()) {
                ((Button) widgets.elementAt(focusIndex)).trigger();
            }
            for (int i = 0; i < widgets.size(); ++i) {
                Button button = (Button) widgets.elementAt(i);
                button.setSelected(i == focusIndex);
            }
        }
    }

    public final void keyReleased(int key) {
        handleKey(key, false);
        keyPressedFlag = false;
    }

    /**
     * Maps a raw key code to a keyDown slot. A letter is stored uppercase in keyChar instead; for
     * example, 'q' (113) minus 32 gives 'Q' (81). Any other unmapped key clears keyChar.
     */
    private static void handleKey(int key, boolean pressed) {
        switch (key) {
            case -7: {
                keyDown[16] = pressed;
                return;
            }
            case -6: {
                keyDown[15] = pressed;
                return;
            }
            case 48: {
                keyDown[0] = pressed;
                return;
            }
            case 49: {
                keyDown[1] = pressed;
                return;
            }
            case -1:
            case 50: {
                keyDown[10] = pressed;
                keyDown[2] = pressed;
                return;
            }
            case 51: {
                keyDown[3] = pressed;
                return;
            }
            case -3:
            case 52: {
                keyDown[12] = pressed;
                keyDown[4] = pressed;
                return;
            }
            case -5:
            case 53: {
                keyDown[14] = pressed;
                keyDown[5] = pressed;
                return;
            }
            case -4:
            case 54: {
                keyDown[13] = pressed;
                keyDown[6] = pressed;
                return;
            }
            case 55: {
                keyDown[7] = pressed;
                return;
            }
            case -2:
            case 56: {
                keyDown[11] = pressed;
                keyDown[8] = pressed;
                return;
            }
            case 57: {
                keyDown[9] = pressed;
                return;
            }
            case 42: {
                keyDown[18] = pressed;
                return;
            }
            case 35: {
                keyDown[19] = pressed;
                return;
            }
            case 8: {
                keyDown[22] = pressed;
                return;
            }
            default: {
                if ('a' <= key && key <= 'z' || 'A' <= key && key <= 'Z') {
                    keyChar = (char) key;
                    if (keyChar > 'Z') {
                        keyChar = (char) (keyChar - 32);
                    }
                } else {
                    keyChar = '\0';
                }
                return;
            }
        }
    }

    /**
     * Only the first matching call after a press returns true, because it clears keyPressedFlag. A
     * second check for the same press returns false until another key is pressed.
     */
    private static boolean isKeyDown(int key) {
        if (keyPressedFlag && keyDown[key]) {
            keyPressedFlag = false;
            return true;
        }
        return false;
    }

    /**
     * Each pointer callback stores its position, an action code (1 press, 2 release, 3 drag) and
     * exactly one flag. paint then delivers the event to the widgets.
     */
    public final void pointerPressed(int x, int y) {
        pointerAction = 1;
        pointerX = x;
        pointerY = y;
        setPointerFlags(true, false, false);
    }

    public final void pointerReleased(int x, int y) {
        pointerAction = 2;
        pointerX = x;
        pointerY = y;
        setPointerFlags(false, true, false);
    }

    public final void pointerDragged(int x, int y) {
        pointerAction = 3;
        pointerX = x;
        pointerY = y;
        setPointerFlags(false, false, true);
    }

    private static void setPointerFlags(boolean pressed, boolean released, boolean dragged) {
        pointerPressedFlag = pressed;
        pointerReleasedFlag = released;
        pointerDraggedFlag = dragged;
    }

    /**
     * Sends the event to every registered button. Each button decides for itself whether the point
     * hits it.
     */
    private void dispatchPointer(int action, int x, int y) {
        for (int i = 0; i < widgets.size(); ++i) {
            Button button = (Button) widgets.elementAt(i);
            switch (action) {
                case 1: { // Pointer down
                    button.onPress(x, y);
                    break;
                }
                case 2: { // Pointer up
                    button.onRelease(x, y);
                    break;
                }
                case 3: { // Pointer drag
                    button.onDrag(x, y);
                    break;
                }
            }
        }
    }

    public final void addWidget(Button button) {
        widgets.addElement(button);
    }

    private void resetWidgets() {
        for (int i = 0; i < widgets.size(); ++i) {
            Button button = (Button) widgets.elementAt(i);
            button.reset();
        }
    }

    /**
     * Record format: an unsigned 16-bit count, then entries of an unsigned 16-bit length followed
     * by that many UTF-8 bytes, read until the stream is empty. Any exception is printed, and
     * texts keeps whatever it held before.
     */
    private static void loadText(int recordIndex) {
        try {
            Storage.open(5, false);
            byte[] data = Storage.readRecord(recordIndex, true);
            Storage.close();
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            // Masking makes the count unsigned, so a stored 0xFFFF means 65535 rather than -1.
            int count = dis.readShort() & 0xffff;
            texts = new String[count];
            int i = 0;
            while (dis.available() > 0) {
                int len = dis.readShort() & 0xffff;
                byte[] textBytes = new byte[len];
                dis.read(textBytes);
                texts[i] = new String(textBytes, "UTF-8");
                i++;
            }
            bais.close();
            dis.close();
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    private boolean isPressed(Button button) {
        return checkPressed(button, true);
    }

    /**
     * A button's press is checked once per update. Only when playSound is set does a press also
     * play click sound 2.
     */
    private static boolean checkPressed(Button button, boolean playSound) {
        boolean pressed = button.isPressed();
        if (pressed && playSound) {
            playSound(2);
        }
        return pressed;
    }

    /**
     * The coordinate is scaled before the integer division. Coordinate 50 with base 10, range 200
     * and scale 100 gives 10 + 50 * 200 / 100 = 110.
     */
    public static int scaleCoord(int coord, int base, int range, int scale) {
        return base + (coord * range / scale);
    }

    /**
     * The widget order sets the focus order: play, left, right, sound, back. Music starts only if
     * it is not already playing.
     */
    private void initMenu() {
        widgets.addElement(playButton);
        widgets.addElement(leftButton);
        widgets.addElement(rightButton);
        widgets.addElement(soundButton);
        widgets.addElement(backButton);
        for (int i = 0; i < widgets.size(); ++i) {
            Button button = (Button) widgets.elementAt(i);
            button.setSelected(i == focusIndex);
        }
        if (!isMusicPlaying()) {
            playMusic(0);
        }
    }

    /**
     * Each game visit starts in stage 2 with no dialog open.
     */
    private void initGame() {
        widgets.addElement(menuPrevButton);
        widgets.addElement(menuNextButton);
        gameStage = 2;
        optionPending = optionCurrent;
    }

    /**
     * When a dialog is open, only yes and no are handled. Otherwise the buttons, keys and swipes
     * are read, and then the current stage is advanced.
     */
    private void updateGame() {
        if (optionPending > optionCurrent) {
            // Key 15 accepts. Restart resets the board and swaps the yes/no buttons back out for
            // the nav buttons. Menu and continue leave the screen, and endFrame then clears the
            // widgets.
            if (checkPressed(yesButton, true) || isKeyDown(15)) {
                if (optionPending == 1) {
                    this.setState(STATE_MENU);
                } else if (optionPending == 0) {
                    board.reset();
                    gameStage = 2;
                    widgets.removeElement(yesButton);
                    widgets.removeElement(noButton);
                    widgets.addElement(menuPrevButton);
                    widgets.addElement(menuNextButton);
                } else if (optionPending == 2) {
                    midlet.openLink(continueCode[0]);
                    this.setState(STATE_MENU);
                }
                optionPending = optionCurrent;
            }
            // Key 16 declines. Declining the continue dialog still returns to the menu, while the
            // other dialogs just close. The early return skips the stage update for this frame.
            if (checkPressed(noButton, true) || isKeyDown(16)) {
                if (optionPending == 2) {
                    this.setState(STATE_MENU);
                }
                optionPending = optionCurrent;
                widgets.removeElement(yesButton);
                widgets.removeElement(noButton);
                widgets.addElement(menuPrevButton);
                widgets.addElement(menuNextButton);
                return;
            }
        } else {
            // The bottom-left button or key 15 asks to restart (option 0). The bottom-right button
            // or key 16 asks to return to the menu (option 1). Either one swaps the nav buttons
            // for yes and no.
            if (checkPressed(menuNextButton, true) || isKeyDown(15)) {
                optionPending = 0;
                widgets.removeElement(menuPrevButton);
                widgets.removeElement(menuNextButton);
                widgets.addElement(yesButton);
                widgets.addElement(noButton);
            }
            if (checkPressed(menuPrevButton, true) || isKeyDown(16)) {
                optionPending = 1;
                widgets.removeElement(menuPrevButton);
                widgets.removeElement(menuNextButton);
                widgets.addElement(yesButton);
                widgets.addElement(noButton);
            }
            // A drag that begins over a nav button is not treated as a swipe.
            if (pointerDraggedFlag && !dragActive) {
                dragActive = true;
                dragStartX = pointerX;
                dragStartY = pointerY;
                if (menuPrevButton.isHit() || menuNextButton.isHit()) {
                    dragActive = false;
                }
            }
            // The release ends the swipe. The larger axis of movement picks the direction. A drag
            // from (100, 200) to (180, 190) has dx = 80 and dy = -10, so it moves right (1). Equal
            // magnitudes leave direction at -1, which is passed to board.move as is.
            if (pointerAction == 2 && dragActive) {
                dragActive = false;
                pointerDraggedFlag = false;
                dragEndX = pointerX;
                dragEndY = pointerY;
                int direction = -1;
                int deltaX = dragEndX - dragStartX;
                int deltaY = dragEndY - dragStartY;
                if (Math.abs(deltaY) < Math.abs(deltaX)) {
                    direction = deltaX > 0 ? 1 : 3;
                } else if (Math.abs(deltaY) > Math.abs(deltaX)) {
                    direction = deltaY > 0 ? 2 : 0;
                }
                board.move(direction);
            }
            switch (gameStage) {
                case 0: {
                    // The index is stepped back after a removal, so the tile that shifts into the
                    // freed slot is not skipped.
                    for (int i = 0; i < board.tiles.size(); i++) {
                        Tile tile = (Tile) board.tiles.elementAt(i);
                        tile.update();
                        if (tile.isFinished()) {
                            board.tiles.removeElementAt(i--);
                        }
                    }
                    board.game.update();
                    if (!board.game.canMove()) {
                        this.changeStage(2);
                        return;
                    }
                    break;
                }
                case 2: {
                    board.game.update();
                    if (!board.game.canMove()) {
                        this.changeStage(3);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Draws in layers: background, header, board frame centred at y 51, score and stage text, the
     * board for the current stage, then any overlays. The dialog or the nav buttons come last.
     */
    private void drawGame(Painter painter) {
        painter.draw(images[0], 0, 0, 0);
        painter.draw(images[4], 240 - images[4].width() >> 1, 0, 0);
        boardSheet.draw(painter, 0, 240 - boardSheet.width(0) >> 1, 51);
        // The score is read from a static Board field, while the stage number comes from this
        // board.
        scoreFont.drawText(painter, String.valueOf(Board.score), 200, 33, Painter.ANCHOR_CENTER);
        scoreFont.drawText(painter, String.valueOf(board.stage), 135, 33, Painter.ANCHOR_CENTER);
        switch (gameStage) {
            case 0: {
                for (int i = 0; i < board.tiles.size(); i++) {
                    Tile tile = (Tile) board.tiles.elementAt(i);
                    tile.draw(painter);
                }
                board.game.draw(painter);
                break;
            }
            case 1: {
                break;
            }
            case 2: {
                board.game.draw(painter);
                break;
            }
            default: {
                board.game.draw(painter);
                break;
            }
        }
        // The game-over overlay tiles the background, centres banner frame 3, and draws the
        // highest tile value 60 pixels below the banner's top.
        if (board.gameOver) {
            drawBackground();
            int bannerX = 240 - bannerSheet.width(3) >> 1;
            int bannerY = 320 - bannerSheet.height(3) >> 1;
            bannerSheet.draw(painter, 3, bannerX, bannerY);
            int tileIndex;
            // Tile frame k stands for value 2^(k+1), so 256 maps to frame 7. Any value outside 2
            // to 2048 falls back to frame 0.
            switch (board.game.maxValue) {
                case 2: {
                    tileIndex = 0;
                    break;
                }
                case 4: {
                    tileIndex = 1;
                    break;
                }
                case 8: {
                    tileIndex = 2;
                    break;
                }
                case 16: {
                    tileIndex = 3;
                    break;
                }
                case 32: {
                    tileIndex = 4;
                    break;
                }
                case 64: {
                    tileIndex = 5;
                    break;
                }
                case 128: {
                    tileIndex = 6;
                    break;
                }
                case 256: {
                    tileIndex = 7;
                    break;
                }
                case 512: {
                    tileIndex = 8;
                    break;
                }
                case 1024: {
                    tileIndex = 9;
                    break;
                }
                case 2048: {
                    tileIndex = 10;
                    break;
                }
                default: {
                    tileIndex = 0;
                    break;
                }
            }
            int tileX = 240 - tileSheet.width(tileIndex) >> 1;
            int tileY = bannerY + 60;
            tileSheet.draw(painter, tileIndex, tileX, tileY);
        }
        if (board.lost) {
            drawBackground();
            int bannerX = 240 - bannerSheet.width(4) >> 1;
            int bannerY = 320 - bannerSheet.height(4) >> 1;
            bannerSheet.draw(painter, 4, bannerX, bannerY);
        }
        // The dialog's banner frame is optionPending itself, so bannerSheet frames 0–2 are the
        // three dialogs, beside frame 3 for game over and frame 4 for a loss. Only the continue
        // dialog (2) adds the label text.
        if (optionPending > optionCurrent) {
            drawBackground();
            int bannerX = 240 - bannerSheet.width(optionPending) >> 1;
            int bannerY = 320 - bannerSheet.height(optionPending) >> 1;
            bannerSheet.draw(painter, optionPending, bannerX, bannerY);
            if (optionPending == 2) {
                int textX = bannerX + 78;
                int textY = bannerY + 74;
                titleFont.drawText(painter, TwoZeroFourEightSaga.labels[0], textX, textY, Painter.ANCHOR_BOTTOM | Painter.ANCHOR_LEFT);
            }
            yesButton.draw(painter);
            noButton.draw(painter);
        } else {
            menuPrevButton.draw(painter);
            menuNextButton.draw(painter);
        }
    }

    /**
     * Sets the stage that updateGame and drawGame read; only stage 2 does work here.
     */
    final void changeStage(int stage) {
        gameStage = stage;
        switch (stage) {
            case 0: {
                return;
            }
            case 2: {
                // The full-grid test below looks for a merge only when no cell is free. The inner
                // break leaves just the direction loop; the rest of that row is still scanned
                // before the outer check stops the search.
                board.prepare();
                // When the grid is full, this looks for any tile with an equal-valued neighbour
                // in one of the four directions. Finding none marks the game over, spends a life
                // unless the game allows continuing, and replaces the music with sound 15.
                if (board.game.isFull()) {
                    boolean hasMoves = false;
                    for (int i = 0; i < board.size; i++) {
                        for (int j = 0; j < board.size; j++) {
                            Tile tile = board.game.tileAt(new Point(i, j));
                            if (tile != null) {
                                for (int direction = 0; direction < 4; direction++) {
                                    Point vector = Board.direction(direction);
                                    Point neighbor = new Point(i + vector.x, j + vector.y);
                                    Tile neighborTile = board.game.tileAt(neighbor);
                                    if (neighborTile != null && neighborTile.value == tile.value) {
                                        hasMoves = true;
                                        break;
                                    }
                                }
                            }
                        }
                        if (hasMoves) {
                            break;
                        }
                    }
                    if (!hasMoves) {
                        board.gameOver = true;
                        if (!board.game.canContinue) {
                            this.loseLife(); // Lose a life
                        }
                        // Music and the current effect are stopped first because playSound ignores
                        // requests while music plays. Without this, game-over sound 15 could be
                        // dropped.
                        stopMusic();
                        stopSound(0);
                        playSound(15);
                    }
                }
                break;
            }
        }
    }

    /**
     * Repeats images[1] on a 4 by 4 grid from the top-left corner. A 60 by 80 piece covers the 240
     * by 320 screen exactly.
     */
    private static void drawBackground() {
        for (int i = 0; i < 4; i++) {
            int y = i * images[1].height();
            for (int j = 0; j < 4; j++) {
                int x = j * images[1].width();
                painter.draw(images[1], x, y, 0);
            }
        }
    }

    /**
     * Screens 11 and 14 only advance the phases, so transitions into and out of them still
     * complete.
     */
    private void runBlank() {
        isFirstFrame();
        isUpdatePhase();
        isDrawPhase();
        endFrame();
    }

    /**
     * Shows texts[18] as the title over the centred help picture. The OK button or key 16 returns
     * to the menu.
     */
    private void updateHelp() {
        if (isFirstFrame()) {
            widgets.addElement(okButton);
        }
        if (isUpdatePhase() && (checkPressed(okButton, true) || isKeyDown(16))) {
            this.setState(STATE_MENU);
        }
        if (isDrawPhase()) {
            painter.draw(images[0], 0, 0, 0);
            titleFont.drawText(painter, texts[18], 120, 20, Painter.ANCHOR_CENTER | Painter.ANCHOR_TOP);
            int helpY = (320 - images[3].height()) / 2;
            painter.draw(images[3], (240 - images[3].width()) / 2, helpY, 0);
            okButton.draw(painter);
        }
        endFrame();
    }

    /**
     * Shows texts[15] as the title, then texts[6] with its "%s" marker filled from the
     * MIDlet-Version property. The OK button or key 16 returns to the menu.
     */
    private void updateAbout() {
        if (isFirstFrame()) {
            widgets.addElement(okButton);
        }
        if (isUpdatePhase() && (checkPressed(okButton, true) || isKeyDown(16))) {
            this.setState(STATE_MENU);
        }
        if (isDrawPhase()) {
            painter.draw(images[0], 0, 0, 0);
            titleFont.drawText(painter, texts[15], 120, 20, Painter.ANCHOR_CENTER | Painter.ANCHOR_TOP);
            String versionText = Storage.format(texts[6], "%s", midlet.getAppProperty("MIDlet-Version"));
            titleFont.drawString(painter, versionText, 120, 305 - titleFont.textWidth(versionText) >> 1, Painter.ANCHOR_CENTER | Painter.ANCHOR_TOP);
            okButton.draw(painter);
        }
        endFrame();
    }

    /**
     * Runs exit effect 1 on every frame. On the frame that leaves this screen, it draws the effect
     * once more.
     */
    private void updateExit() {
        if (isFirstFrame()) {
            Effects.getInstance().start(1, volume);
        }
        if (isUpdatePhase()) {
            Effects.getInstance().update();
        }
        if (isDrawPhase()) {
            Effects.getInstance().draw(painter);
        }
        if (endFrame()) {
            Effects.getInstance().draw(painter);
        }
    }

    private void runEmpty() {
        isFirstFrame();
        isUpdatePhase();
        isDrawPhase();
        endFrame();
    }

    /**
     * A matching code unlocks continuing and saves it, which also stops loseLife from counting
     * losses.
     */
    public final void activate(String code) {
        for (int i = 0; i < 1; ++i) {
            if (code.equals(continueCode[0])) {
                continueAvailable = true;
                saveData.save();
            }
        }
    }

    /**
     * Does nothing once continuing is unlocked. Starting from 3 lives, three losses bring the
     * count to 0, and the fourth opens the continue dialog (option 2) instead.
     */
    public final void loseLife() {
        if (!continueAvailable) {
            if (lives > 0) {
                --lives;
                board.lost = true;
                saveData.save();
            } else {
                optionPending = 2;
                widgets.removeElement(menuPrevButton);
                widgets.removeElement(menuNextButton);
                widgets.addElement(yesButton);
                widgets.addElement(noButton);
            }
        }
    }

    /**
     * The media type comes from the first three bytes: "ID3" selects MPEG, "RIF" selects WAV, and
     * anything else stays MIDI. A failed read, or a record shorter than three bytes, throws before
     * the type is set, and the exception is swallowed.
     */
    private static void loadSound(int index) {
        try {
            soundData[index] = Storage.readRecord(index, true);
            String header = new String(soundData[index], 0, 3);
            soundTypes[index] = "audio/midi";
            if (header.equals("ID3")) {
                soundTypes[index] = "audio/mpeg";
            } else if (header.equals("RIF")) {
                soundTypes[index] = "audio/x-wav";
            } else if (header.equals("MTh")) {
                soundTypes[index] = "audio/midi";
            }
        } catch (Exception e) {
        }
    }

    /**
     * Effects are dropped while sound is off or music is playing. Effects 4–13 are not cut off
     * while their player is still started; any other effect is stopped and replaced. Every
     * failure is swallowed, so a missing record only means silence.
     */
    public static void playSound(int index) {
        try {
            if (!soundEnabled) return;
            if (isMusicPlaying()) return;
            boolean isCritical = currentSfx == 4 || currentSfx == 5
                || currentSfx == 6 || currentSfx == 7
                || currentSfx == 8 || currentSfx == 9
                || currentSfx == 10 || currentSfx == 11
                || currentSfx == 12 || currentSfx == 13;
            if (isCritical && (sfxPlayer != null && sfxPlayer.getState() == Player.STARTED)) return;
            // With no effect played yet, currentSfx is -1 and nothing is stopped. currentSfx is
            // updated only after start succeeds.
            stopSound(currentSfx);
            ByteArrayInputStream stream = new ByteArrayInputStream(soundData[index]);
            sfxPlayer = Manager.createPlayer(stream, soundTypes[index]);
            sfxPlayer.realize();
            sfxPlayer.prefetch();
            sfxPlayer.start();
            currentSfx = index;
        } catch (Exception e) {
        }
    }

    /**
     * The index is only checked against -1. The one shared effect player is stopped, deallocated,
     * closed and then dropped.
     */
    private static void stopSound(int index) {
        try {
            if (sfxPlayer != null && index != -1) {
                sfxPlayer.stop();
                sfxPlayer.deallocate();
                sfxPlayer.close();
                sfxPlayer = null;
            }
        } catch (Exception e) {
        }
    }

    public static void stopAll() {
        stopMusic();
        stopSound(0);
    }

    /**
     * Music always comes from sound record 0, whatever musicId is. A player is built only when
     * none exists, and it is set to loop without end.
     */
    private static void playMusic(int musicId) {
        try {
            if (!musicEnabled) return;
            if (!soundEnabled) return;
            if (isMusicPlaying()) return;
            if (musicPlayer == null) {
                ByteArrayInputStream stream = new ByteArrayInputStream(soundData[0]);
                musicPlayer = Manager.createPlayer(stream, soundTypes[0]);
                musicPlayer.realize();
                musicPlayer.prefetch();
                musicPlayer.setLoopCount(-1);
                musicPlayer.start();
            }
        } catch (Exception e) {
            System.out.println("error at playMusic\n" + e.toString());
        }
    }

    private static void stopMusic() {
        try {
            if (musicPlayer != null) {
                musicPlayer.stop();
                musicPlayer.deallocate();
                musicPlayer.close();
                musicPlayer = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Counts as playing only while the player is in the STARTED state. A player that exists but is
     * stopped does not count.
     */
    private static boolean isMusicPlaying() {
        return musicPlayer != null && musicPlayer.getState() == Player.STARTED;
    }
}
