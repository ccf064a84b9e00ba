/*
 * Runs a question-and-answer game on one full-screen canvas. A background thread loads text,
 * images and fonts from bundled resources, then loops about every 30 ms, turning key flags into
 * screen changes and repainting only the dirty area. Each screen is a StatusBar of Widgets that
 * buildScreen assembles from a numeric screen id. changeScreen either swaps screens at once or
 * sets up a timed slide, whose overlay updateState animates and, when the time is up, chains into
 * the next step. Dialogs are stacked on the current menu by hiding its items and are cleared when
 * it resumes; answers and question order are shared statics saved to one record-store record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The canvas is its own Runnable: resume starts one thread on it, and the key callbacks only set
 * FlagSet flags that the thread's loop consumes.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Name of the text bundle. readText and buildStats reopen it and skip to a stored offset for
     * each lookup, so only the offsets of its first 241 entries stay in memory.
     */
    public static String resourcePath;                 // '/txt.d' resource path
    public static int imageCount;
    /**
     * Filled from the /gfx header. Each size is the difference between consecutive offsets, so the
     * entry for the last offset keeps size 0, and images are read back to back in id order.
     */
    public static int[] imageOffsets;
    public static int[] imageSizes;
    /**
     * Holds every /txt.d entry after the first 241, each split at '&' into a row of pieces;
     * screens join pieces, e.g. texts[22][0] + texts[22][1] + texts[22][3] on screen 4.
     */
    public static String[][] texts;                    // Text resources
    public static int delayTicks;
    public static int repaintCounter;
    public static int prevRepaint;
    
    private static int clickCounter;
    
    /**
     * Total entry count from the /txt.d header; the first 241 are read on demand through
     * resourceOffsets and the remaining entryCount - 241 become rows of texts.
     */
    public static int entryCount;
    public static boolean paused;                  // Game paused flag
    /**
     * The static block leaves this at 255 until run sets 1; run keeps looping while it differs
     * from 255 and destroys the app once confirming screen 62 sets it back.
     */
    public static int state;                         // 0=menu, 1=loading, 2=transition, 3=timed message, 255=quit
    /**
     * The screen that takes input in states 0 and 3. Slides clear it and, for some actions,
     * rebuild it, while painting switches to overlayMenu.
     */
    public static StatusBar currentMenu;          // Current menu
    /**
     * A throwaway screen (91, 92 or 93) built for a slide; updateState moves its focus widget's
     * scroll rectangle each frame, and the next immediate switch in changeScreen drops it.
     */
    public static StatusBar overlayMenu;         // Overlay menu
    public static Image logo;             // Logo image
    /**
     * Item index saved by leaveMenu when a dialog hides the menu, or -1 if nothing had focus;
     * restoreMenu looks the item up again by this index.
     */
    public static int focusIndex;
    /**
     * Set by buildScreen only when a dialog is stacked on a screen that is not already showing
     * one, so chained dialogs keep the first underlying screen.
     */
    public static int lastScreen;           // Screen to return to from a dialog
    public static final Rect bottomBar;
    public static final Rect nextButton;
    public static final Rect prevButton;
    
    public static final Rect dialogArea;
    public static final Rect okArea; // (53,187)-(176,209)
    public static final Rect titleArea; // (10,0)-(166,59)
    
    public static final Rect thumbArea;
    public static final Rect panelArea; // (16,11)-(160,110)
    /**
     * Each record: byte 0 region count, byte 1 left offset, byte 2 advance width, then six bytes
     * per region holding source x, source y, width, height, x offset and y offset, in the order
     * drawGlyph reads them.
     */
    public static byte[][][] glyphData;               // Glyph records per font
    /**
     * Created near the end of loadResources; updateState closes its open connection when flag 43
     * or 45 arrives.
     */
    public static SmsSender network;
    public static int[] crcTable;            // CRC32 lookup table
    public static boolean loading;           // Keep the current menu when the next screen is built
    /**
     * Taken from the calendar at load time. Screen 45 shows text 199 + dayOfMonth - 1, so days 1
     * to 31 map to text ids 199 to 229.
     */
    public static int dayOfMonth;
    /**
     * Holds the last action code given to changeScreen, not a key code; screen 91's layout and
     * updateState's slide timing branch on it.
     */
    public static int lastKey;
    public static String questionText;           // Current question text
    /**
     * Timestamp of the frame being animated in state 2; the slide's progress is its distance from
     * transitionStart.
     */
    public static long lastFrameTime = 0L;

    /**
     * run empties it before each update and repaints only if something grew it; paintScreen clips
     * drawing to it.
     */
    public static Rect dirtyRect;                 // Area to repaint on the next frame
    /**
     * When set, paint outlines the dirty area after each frame.
     */
    public boolean debugOutline;
    /**
     * toRect and fromRect are the end and start of the overlay's scroll rectangle; updateState
     * blends between them with lerpArea.
     */
    public static Rect toRect;
    /**
     * cursorOrigin and cursorEnd bound the row marker's move during action 256, blended linearly
     * while the overlay scrolls.
     */
    public static Rect cursorEnd;

    public static final Rect screenArea; // (0,0)-(176,220)
    public static final Rect textArea; // (10,0)-(176,187)
    /**
     * Subtracted from getFocusedId() to turn a focused widget id into a zero-based row; buildMenu
     * resets it to 0 for the icon grid.
     */
    public static int selectBase;
    /**
     * Index of the title item addTitle added; clearItems drops every item from this index up, so
     * the screen hidden under a dialog survives.
     */
    public static int menuStart;
    public static boolean noSavedResult;         // No result saved yet: the play menu leaves out last results
    public static int markerItem;            // Index of the row marker among screen 92's row items
    /**
     * Besides char-code keys that map to glyph indexes, each table stores the font height under
     * the String key height.
     */
    public static Hashtable[] fontMaps;    // Glyph tables per font
    public static final Rect labelBox; // (31,53)-(146,163)
    public static final Rect scoreBox; // (60,5)-(120,35)
    /**
     * Set by computeTotals when any topic total is at or below its question count; screen 35 sets
     * its first soft key pair only then, and buildStats builds text only when it is set.
     */
    public static boolean hasRemarks;
    /**
     * All four image arrays get 131 slots in state 1: ids below 123 are resource images, 123 and
     * 124 hold the row strip and full snapshot used by slides, and 126 to 130 hold recolored
     * copies of font images.
     */
    public static Image[] images;                    // Loaded Image objects
    /**
     * Encoded bytes kept for resource images so getImage2 can decode them again after buildScreen
     * drops the decoded Image.
     */
    public static byte[][] imageBytes;
    public static int[] imageHeights;
    public static int[] imageWidths;
    /**
     * drawing and updating guard against re-entry: paintScreen skips while either is set (except
     * updating during loading), and updateState returns at once while updating is set.
     */
    public boolean drawing;
    public boolean updating;
    /**
     * True when the current question text started with '*'; such questions score in the reverse
     * direction in updateState.
     */
    public static boolean isStarred;
    /**
     * True while a dialog built by addTitle sits on the current menu; the next loading change then
     * clears that dialog instead of hiding the menu again.
     */
    public static boolean menuReady;
    
    /**
     * Row the current list transition lands on, zero-based; some screens also add it to a text id,
     * e.g. 199 + selectedIndex on screen 47.
     */
    public static int selectedIndex;
    
    /**
     * Marks the second half of a two-part slide; when the overlay finishes and this is set,
     * updateState clears it and makes an immediate switch.
     */
    public static boolean transition;
    /**
     * Last screen below id 90 that changeScreen left, so the slide overlays 91 to 93 are not
     * recorded here.
     */
    public static int previousScreen;
    /**
     * Percentage drawn by drawProgress while state is 1; loadResources raises it in steps of 10
     * plus up to 60 spread over the images.
     */
    public static int loadProgress;
    public int progressMax = 100;
    
    public static final Rect listArea; // (0,35)-(176,177)

    /**
     * Rows per menu page: buildMenu sets 5 for screen 49 and 6 otherwise, and all row positions
     * use a 22-pixel pitch.
     */
    public static int rowsPerCol;
    /**
     * Y of the first menu row: 62 on screen 49, 35 elsewhere; screen 9 also starts one row (22
     * pixels) lower.
     */
    public static int rowTop;
    
    /**
     * Number typed on screen 76; SmsSender.isNumber checks it and SmsSender.send receives it along
     * with the message.
     */
    public static String inputText;
    /**
     * Text to be sent; the screens that pick a message cut its first and last character, and
     * screen 77 can append more after a space.
     */
    public static String messageText;
    /**
     * Per-topic answer sums from computeTotals; a sum at or below Tables.topicQuestions for that
     * topic puts the topic's remark into buildStats.
     */
    public static int[] topicScores;
    public static int pairRound;             // Round of the pair game, 0..19
    /**
     * Twenty slots filled by shuffleSlots; round r shows text 141 + pairQuestions[r].
     */
    public static int[] pairQuestions;
    /**
     * Counts option-0 answers in the pair game, indexed by round parity; their sum picks the rank
     * text in rankText.
     */
    public static int[] winCounts;
    public static int chapter;               // Current chapter index
    /**
     * The last finished run, copied from answers on screen 63; result screens read it instead of
     * answers while showingSaved is set.
     */
    public static int[] savedAnswers;
    public static int stage;                 // Current stage within chapter
    /**
     * Slot stage + 20 * chapter holds a pool index; the question's text id is 6 plus that index.
     */
    public static int[] questionOrder;
    
    public static Random random = new Random();
    /**
     * Score 0, 1 or 2 for each of the 60 questions, indexed by stage + 20 * chapter.
     */
    public static int[] answers;

    /**
     * Counts loop passes, not milliseconds: run forces a collection after 31 passes outside state
     * 2.
     */
    public static long idleMillis;
    public static int easeSteps;
    /**
     * When true, digit keys 2, 4, 5, 6 and 8 map to the same buttons as negative key codes in
     * keyToButton; building screen 3 turns it off.
     */
    public static boolean useAltKeys;
    /**
     * Target of the latest changeScreen; updateState reuses it to start the next step of a slide.
     */
    public static int lastMenuId;

    /**
     * Number of 160-character pages the message needs, shown on screen 73.
     */
    public static int messagePages;

    public static int optionsFocus;          // Focused row of the options menu (9)
    public static final Rect fullArea;  // (0,0)-(176,250)
    
    
    public static final Rect boxArea; // (30,40)-(146,145)
    /**
     * Cumulative percentage of travel for each of 20 steps of an eased slide, slow at both ends;
     * lerpArea indexes it.
     */
    public static int[] easeTable;
    public static final Rect buttonsArea;
    public static final Rect messageBox; // (45,159)-(171,192)
    public static int choicesItem;           // Item index of the answer choices (33, 36)
    /**
     * Set by showNotify so run skips updates until paintScreen clears it on the next paint.
     */
    public boolean skipFrame;
    private Thread loop;
    /**
     * True when changeScreen returns to the screen hidden under the open dialog; buildScreen then
     * restores that screen's items instead of rebuilding them.
     */
    public static boolean resumeMenu;

    public static Rect fromRect;
    public static Rect cursorOrigin;
    public static int scoreItem;             // Item index of the score text (36, 37, 38)
    public static final Rect fullScreen; // (0,0)-(176,209)
    
    /**
     * Set when results are viewed from the play menu; computeTotals, currentBand and the result
     * screens then read savedAnswers.
     */
    public static boolean showingSaved;
    /**
     * Icon picked on screen 41; screen 42 shows it plus 1 and text 187 + selectedLevel.
     */
    public static int selectedLevel;
    /**
     * Row focused in the menu being left, captured by changeScreen for action 128; the cursor
     * slide then moves from this row to selectedIndex.
     */
    public static int cursorIndex;
    public static boolean firstRun;

    /**
     * Chosen on screen 4 and toggled on screen 71; addTitle stops the music when it is off.
     */
    public static boolean soundOn;
    public static SoundManager sound;
    /**
     * Start time of the running slide or timed message; showNotify pushes it later by the time the
     * app was hidden.
     */
    public static long transitionStart;

    /**
     * True once the test has a position worth resuming; play-menu row 0 then opens dialog 64
     * instead of starting fresh.
     */
    public static boolean hasProgress;
    /**
     * Each offset points at the entry's 2-byte little-endian length prefix, not at its text.
     */
    public static long[] resourceOffsets;  // Stream offsets for text entries
    /**
     * Set by hideNotify and by every pass of run, so it holds the previous pass time; a gap over
     * 1000 ms is handled as a return to view.
     */
    public static long hideTime;
    /**
     * Time spent hidden, measured in showNotify and added to transitionStart so a slide or timed
     * message continues where it stopped.
     */
    public static long pausedDuration;
    public static int pendingTimer;          // Timer slot whose flag ends the current screen or the SMS send
    public static final Rect helpArea; // (0,62)-(176,182)
    /**
     * Vertical phase of the dotted column that addTextItem's border draws; changeScreen computes
     * it for actions 8, 1024 and 2048.
     */
    public static int scrollOffset;

    static {
        currentMenu = null;
        overlayMenu = null;
        // The layout assumes a 176 by 220 display: 209 pixels of content above an 11-pixel bar
        // (bottomBar).
        fullScreen = new Rect(0, 0, 176, 209);
        screenArea = new Rect(0, 0, 176, 220);
        textArea = new Rect(10, 0, 176, 187);
        bottomBar = new Rect(0, 209, 176, 220);
        listArea = new Rect(0, 35, 176, 177);
        helpArea = new Rect(0, 62, 176, 182);
        buttonsArea = new Rect(33, 198, 176, 209);
        messageBox = new Rect(45, 159, 171, 192);
        // A 115 by 105 box inset 15 pixels into the panel drawn at POS.panelOrigin.
        dialogArea = new Rect(POS.panelOrigin[0] + 15, POS.panelOrigin[1] + 15, POS.panelOrigin[0] + 130, POS.panelOrigin[1] + 120);
        titleArea = new Rect(10, 0, 166, 59);
        okArea = new Rect(53, 187, 176, 209);
        prevButton = new Rect(9, 180, 33, 200);
        nextButton = new Rect(143, 180, 169, 200);
        panelArea = new Rect(16, 11, 160, 110);
        // A 35 by 30 box inset 20 pixels from POS.thumbOrigin; screen 37 prints the pair-game
        // total there.
        thumbArea = new Rect(POS.thumbOrigin[0] + 20, POS.thumbOrigin[1] + 20, POS.thumbOrigin[0] + 55, POS.thumbOrigin[1] + 50);
        // Taller than the display: screen 93 slides this 250-pixel window from above the display
        // to below the content area.
        fullArea = new Rect(0, 0, 176, 250);
        labelBox = new Rect(31, 53, 146, 163);
        scoreBox = new Rect(60, 5, 120, 35);
        boxArea = new Rect(30, 40, 146, 145);
        entryCount = 0;
        soundOn = false;
        // -199 is no screen id, so comparisons against these fail until the first change.
        lastMenuId = -199;
        previousScreen = -199;
        transitionStart = 0L;
        transition = false;
        scrollOffset = 0;
        easeTable = new int[] { 0, 1, 3, 6, 11, 16, 23, 30, 38, 46, 54, 62, 70, 77, 84, 89, 94, 97, 99, 100 };
        easeSteps = easeTable.length;
        hideTime = 0L;
        pausedDuration = 0L;
        loadProgress = 0;
        useAltKeys = true;
        network = null;
        messageText = "";
        inputText = "";
        messagePages = 0;
        selectBase = 0;
        choicesItem = 0;
        scoreItem = 0;
        markerItem = 0;
        showingSaved = false;
        hasProgress = false;
        // 60 questions: three chapters of 20 stages each, split across 7 topics by
        // Tables.topicStarts.
        answers = new int[60];
        savedAnswers = new int[60];
        topicScores = new int[7];
        hasRemarks = false;
        stage = 0;
        chapter = 0;
        noSavedResult = true;
        questionOrder = new int[60];
        pairQuestions = new int[20];
        pairRound = 0;
        winCounts = new int[2];
        firstRun = true;
        questionText = "";
        isStarred = false;
        dayOfMonth = 0;
        selectedIndex = 0;
        cursorIndex = 0;
        selectedLevel = 0;
        optionsFocus = 0;
        rowsPerCol = 6;
        rowTop = 35;
        loading = false;
        menuReady = false;
        resumeMenu = false;
        menuStart = 0;
        lastScreen = 0;
        focusIndex = 0;
        pendingTimer = 0;
        // Four base fonts; textWidth and drawGlyph map ids 4 to 8 onto the tables of fonts 0, 1
        // and 3.
        glyphData = new byte[4][][];
        fontMaps = new Hashtable[4];
        crcTable = new int[256];
        lastKey = -1;
        dirtyRect = new Rect(0, 0, 0, 0);
        delayTicks = 0;
        repaintCounter = 0;
        prevRepaint = 0;
        clickCounter = 0;
        state = 255;
        paused = false;
    }

    /**
     * Shows this canvas on the MIDlet's display in full-screen mode; the game thread starts only
     * when resume is called.
     */
    public GameCanvas() {
        drawing = false;
        updating = false;
        debugOutline = false;
        skipFrame = false;

        // Set up the MIDlet's display
        Display.getDisplay(cMIDlet.instance).setCurrent(this);
        this.setFullScreenMode(true);
    }
    
    private static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) {}
    }

    /**
     * Places one sprite at (x, y) through addItemGroup and returns the new widget's index.
     */
    public static int addItem(StatusBar sb, Widget parent, int x, int y, int transform, int spriteId, boolean active) {
        int[] spriteIds = new int[] { spriteId };
        return addItemGroup(sb, parent, new int[] { x }, new int[] { y }, new int[] { transform }, spriteIds, active);
    }

    /**
     * Builds one widget from several sprites: it takes the bounding box of all sprites, then
     * rewrites xs and ys in place as offsets from the box's top-left corner. For xs {10, 30} with
     * 20-pixel sprites, the box spans 10 to 50 and xs becomes {0, 20}. The caller's arrays are
     * changed, and each array needs at least as many entries as spriteIds.
     */
    public static int addItemGroup(StatusBar sb, Widget parent, int[] xs, int[] ys, int[] transforms, int[] spriteIds, boolean active) {
        int minX = xs[0];
        int minY = ys[0];
        int maxX = xs[0] + imageWidths[spriteIds[0]];
        int maxY = ys[0] + imageHeights[spriteIds[0]];
        // Starting from sprite 0's box, each sprite widens the box where it reaches past it.
        for (int i = 0; i < spriteIds.length; i++) {
            int sx;
            if ((sx = xs[i] + imageWidths[spriteIds[i]]) > maxX) {
            maxX = sx;
            }
            int sy;
            if ((sy = ys[i] + imageHeights[spriteIds[i]]) > maxY) {
            maxY = sy;
            }
            if (xs[i] < minX) {
            minX = xs[i];
            }
            if (ys[i] < minY) {
            minY = ys[i];
            }
        }
        for (int i = 0; i < spriteIds.length; i++) {
            xs[i] -= minX;
            ys[i] -= minY;
        }
        Rect r = new Rect(minX, minY, maxX, maxY);
        Widget item;
        (item = new Widget(sb, r, "", spriteIds, xs, ys, 7, 0, 0, 0, 0)).setActive(active);
        item.setTransforms(transforms);
        // With a parent the widget becomes its child; otherwise it is a top-level item of the
        // screen.
        if (parent != null) {
            parent.addChild(item);
        } else {
            sb.addItem(item);
        }
        return item.index;
    }

    /**
     * Adds a menu to sb. Types 2 and 8 build a vertical list: a column of sprite 6 and dots of
     * sprite 9 on the left, one background strip per column, and a container whose rows are 22
     * pixels apart and carry sprites 7, 8 and 10. Type 4 builds a 10-icon grid. A negative count
     * means all options; the row at focusIndex becomes the container's focus.
     */
    private static void buildMenu(StatusBar sb, int type, String[] options, int count, Rect area, int focusIndex, int bgColor) {
        Rect rowRect = new Rect(area);
        rowRect.moveTo(0, 0);
        rowRect.resize(-1, 11);
        if (count < 0) {
            count = options.length;
        }
        Widget container = new Widget(sb, area, 1, 2, null);
        // Reset to the defaults on each build; only screen 49 changes them below.
        rowsPerCol = 6;
        rowTop = 35;
        if (type == 8 || type == 2) {
            if (type == 8) {
                // Only type 8 sets flag 128 on the container, and only type 8 scrolls to the
                // focused row's page at the end.
                container.flags = 128;
                if (sb.screenId == 49) {
                    rowsPerCol = 5;
                    rowTop = 62;
                }
            }
            // More than 8 rows need a taller left column: four stacked copies of sprite 6 and
            // eight dots instead of one and two.
            int columns = 1;
            if (count > 8) {
                columns = 4;
            }
            int colH = imageHeights[6];
            int colW = imageWidths[6];
            int[] spriteIds = new int[columns];
            int[] xs = new int[columns];
            int[] ys = new int[columns];
            for (int i = 0; i < columns; i++) {
                spriteIds[i] = 6;
                xs[i] = area.left + 25 - colW;
                ys[i] = i * colH;
                // Each column adds a 209-pixel-high background strip from x = area.left + 25 to
                // the right edge, stacked one below the other.
                sb.addItem(new Widget(sb, new Rect(area.left + 25, i * 209, 176, (i + 1) * 209), "", null, 7, 0, 0, 0, bgColor));
            }
            addItemGroup(sb, null, xs, ys, null, spriteIds, true);
            int dotH = imageHeights[9];
            int dotW = imageWidths[9];
            int dotCount = 2;
            if (count > 8) {
                dotCount = 8;
            }
            int[] dotIds = new int[dotCount];
            int[] dotX = new int[dotCount];
            int[] dotY = new int[dotCount];
            for (int i = 0; i < dotCount; i++) {
                dotIds[i] = 9;
                dotX[i] = area.left + 25 - dotW / 2;
                dotY[i] = i * dotH;
            }
            addItemGroup(sb, null, dotX, dotY, null, dotIds, true);
            int[] rowSprites = new int[3];
            rowSprites[0] = 7;
            rowSprites[1] = 8;
            rowSprites[2] = 10;
            sb.addItem(container);
            // Rows are as tall as sprite 7 and start 25 pixels in, to the right of the left
            // column.
            rowRect.extend(-25, imageHeights[7] - rowRect.height());
            // Row y is relative to the container, so the first row lands at screen y rowTop; with
            // listArea (top 35) and rowTop 35 it is 0.
            rowRect.moveTo(25, rowTop - area.top);
            if (sb.screenId == 9) {
                rowRect.moveBy(0, 22);
            }
            for (int i = 0; i < count; i++) {
                Widget row = new Widget(sb, rowRect, options[i], rowSprites, 9, 0, 1, 4, bgColor);
                container.addChild(row);
                rowRect.moveBy(0, 22);
                if (i == focusIndex) {
                    container.focus = row;
                }
                container.scroll.moveTo(0, 0);
            }
            if (type == 8) {
                // Scrolls to the page holding the focus: focusIndex 7 with 6 rows per page is page
                // 1, a scroll of -132.
                container.scroll.moveBy(0, -rowsPerCol * (focusIndex / rowsPerCol) * 22);
            }
            return;
        }
        // Icon grid: ten items at POS.iconOffsets, each drawing sprite 112 together with icon 113
        // + i.
        if (type == 4) {
            int[] sprites = new int[2];
            sprites[0] = 112;
            Widget window = new Widget(sb, screenArea, 1, 2, null);
            sb.addItem(window);
            Rect row = new Rect(0, 0, imageWidths[112], imageHeights[112]);
            for (int i = 0; i < 10; i++) {
                sprites[1] = 113 + i;
                row.moveTo(POS.iconOffsets[0][i], POS.iconOffsets[1][i]);
                Widget item = new Widget(sb, row, null, sprites, 11, 0, 1, 4, bgColor);
                window.addChild(item);
                if (i == focusIndex) {
                    window.focus = item;
                }
            }
            selectBase = 0;
            return;
        }
    }

    /**
     * Resets the reuse flags, so the next loading change will clear back to menuStart, the title
     * item index. Sound off stops the track; otherwise track 9 is set for playback.
     */
    private void addTitle(StatusBar sb, String text, int y, int bottom, int color) {
        loading = false;
        menuReady = true;
        int iconW = imageWidths[11];
        // Centers the title sprite horizontally: a 150-pixel sprite lands at x 13.
        menuStart = addItem(sb, null, (176 - iconW) / 2, y, 0, 11, true);
        if (text != null) {
            // The text box is 38 pixels narrower than the sprite and centered too, running from 19
            // pixels below y to 19 above bottom; for a 150-pixel sprite it is 112 wide at x 32.
            int inset = iconW - 38;
            addTextItem(sb, y + 19, bottom - 19, inset, (176 - inset) / 2, text, 0, 4, color, false, false);
        }
        if (!soundOn) {
            SoundManager.playTrack(-1, 0);
            return;
        }
        sb.track = 9;
        sb.trackInterval = 0;
    }

    /**
     * Adds one widget holding all option labels over area; callers set and read its choiceIndex to
     * know which option is selected.
     */
    private static int addOptions(StatusBar sb, String[] options, Rect area) {
        Widget group = new Widget(sb, area, 10, 0, options);
        sb.addItem(group);
        return group.index;
    }

    /**
     * Passes the rectangle's top, bottom, width and left on to addTextItem.
     */
    private int addText(StatusBar sb, Rect r, String text, int font, int align, int color, boolean border, boolean highlight) {
        return addTextItem(sb, r.top, r.bottom, r.width(), r.left, text, font, align, color, border, highlight);
    }

    /**
     * Builds a text box and returns the box's index, not the label's. Width -1 means a box from x
     * 10 to the right edge whose bottom stops half a sprite-7 height above the given bottom. Any
     * color other than 16711935 adds a solid background behind it; border adds the dotted left
     * column, a row of cells at the bottom and the marker; border and highlight both narrow the
     * label.
     */
    private static int addTextItem(StatusBar sb, int top, int bottom, int width, int left, String text, int font, int align, int color, boolean border, boolean highlight) {
        Rect r = width == -1 ? new Rect(10, top, 176, bottom - imageHeights[7] / 2) : new Rect(left, top, width + left, bottom);
        Rect back = new Rect(r);
        if (border) {
            // The background grows 10 pixels wider and half a sprite-7 height taller, then shifts
            // left by 10 so it also covers the strip before the box.
            back.extend(10, imageHeights[7] / 2);
            back.moveBy(-10, 0);
        }
        if (color != 16711935) {
            sb.addItem(new Widget(sb, back, null, null, 7, 0, 0, 1, color));
        }
        if (border) {
            int[] xs = new int[9];
            int[] ys = new int[9];
            int[] ids = new int[9];
            int g = 0;
            int tileH = imageHeights[9];
            int tileW = imageWidths[9];
            for (int i = 0; i < 3; i++) {
                xs[g] = -tileW / 2;
                // Three dots one tile apart, phased by scrollOffset; a positive offset also moves
                // the whole column up one tile.
                ys[g] = scrollOffset + tileH * i + (scrollOffset > 0 ? -tileH : 0);
                ids[g] = 9;
                g++;
            }
            // Five cells of sprite 7 end at x 151 minus sprite 8's width and run leftwards,
            // vertically centered on y 209.
            int edgeX = 151 - imageWidths[8];
            int edgeH = imageHeights[7];
            int edgeY = 209 - edgeH / 2;
            xs[g] = edgeX;
            ys[g] = edgeY;
            ids[g] = 7;
            g++;
            int edgeW = imageWidths[7];
            for (int i = 0; i < 4; i++) {
                edgeX -= edgeW;
                xs[g] = edgeX;
                ys[g] = edgeY;
                ids[g] = 7;
                g++;
            }
            // The marker sits on the cell row at the offset POS.cursorOffsets gives for
            // selectedIndex, wrapped to that table's length.
            int markerX = -imageWidths[10] / 2 + POS.cursorOffsets[selectedIndex % POS.cursorOffsets.length] + 4;
            int markerY = edgeY + (edgeH / 2 - imageHeights[10] / 2);
            xs[g] = markerX;
            ys[g] = markerY;
            ids[g] = 10;
            addItemGroup(sb, null, xs, ys, null, ids, true);
        }
        // highlight gives the box flag 32, otherwise flag 2.
        Widget box = new Widget(sb, r, 1, 0, null);
        if (highlight) {
            box.flags |= 32;
        } else {
            box.flags |= 2;
        }
        sb.addItem(box);
        // The label rectangle is relative to the box: with border it is inset 12 on each side,
        // highlight removes 3 more, and screens 45 and 47 inset another 11 on each side for the
        // corner sprites.
        r.moveTo(0, 0);
        if (border) {
            r.extend(-24, 0);
            r.moveBy(12, 0);
        }
        if (highlight) {
            r.extend(-3, 0);
        }
        if (sb.screenId == 45 || sb.screenId == 47) {
            r.extend(-22, 0);
            r.moveBy(11, 0);
        }
        Widget label = new Widget(sb, r, text, null, 4, 0, font, align, color);
        box.addChild(label);
        // Centers the label vertically in the box except on screen 33; the shift binds after the
        // minus, so a 100-pixel box and a 60-pixel label move it down 20.
        if (sb.screenId != 33 && label.rect.height() < box.rect.height()) {
            label.rect.moveBy(0, box.rect.height() - label.rect.height() >> 1);
        }
        // On screens 45 and 47, once the label has computed its view, two copies of sprite 108
        // with transforms 0 and 3 sit 22 pixels outside opposite corners of its bounds; if the
        // sprite is taller than the bounds plus 44, both are centered vertically instead.
        if (sb.screenId == 45 || sb.screenId == 47) {
            box.children[label.index].adjustView();
            Rect viewport = new Rect(box.children[label.index].bounds);
            int spriteH = imageHeights[108];
            int[] cornerIds = { 108, 108 };
            int[] spriteXs = { viewport.left - 22, viewport.right - imageWidths[108] + 22 };
            int[] spriteYs = { viewport.bottom - spriteH + 22 - 3, viewport.top - 22 };
            if (spriteH > viewport.height() + 44) {
                spriteYs[0] = spriteYs[1] = viewport.top - (spriteH - viewport.height()) / 2;
            }
            addItemGroup(sb, null, spriteXs, spriteYs, new int[] { 0, 3 }, cornerIds, true);
        }
        return box.index;
    }

    /**
     * Maps a signed byte value to 0..255, e.g. -1 to 255.
     */
    private static int unsigned(int b) {
        if (b < 0) {
            b += 256;
        }
        return b;
    }

    /**
     * Joins two signed bytes into a little-endian 16-bit char after making each unsigned: lo -1
     * and hi 1 give 255 + 256 = 511.
     */
    private static char readChar(int lo, int hi) {
        if (lo < 0) {
            lo += 256;
        }
        if (hi < 0) {
            hi += 256;
        }
        return (char) (lo + (hi << 8));
    }

    /**
     * Fills crcTable with the reflected CRC-32 table used by PNG chunks, bit by bit: each of the
     * eight steps shifts right and XORs in the polynomial when the dropped bit was 1. The mask
     * after the shift makes the signed shift act like an unsigned one.
     */
    private static void initCrcTable() {
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (byte k = 0; k < 8; k++) {
                int b = (c & 1) == 1 ? 1 : 0;
                c = c >> 1 & Integer.MAX_VALUE;
                if (b != 0) {
                    c ^= -306674912;
                }
            }
            crcTable[n] = c;
        }
    }

    /**
     * Opens the store, creating it if absent, and reports whether it holds exactly one record, as
     * saveGame leaves it.
     */
    private static boolean hasRecord() {
        try {
            RecordStore rs = RecordStore.openRecordStore("AMALoveTest", true);
            if (rs.getNumRecords() != 1) {
                rs.closeRecordStore();
                return false;
            }
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
        }
        return true;
    }

    public static void collectGarbage() {
        System.gc();
    }

    /**
     * Hides the menu under a new dialog without freeing it: every item becomes invisible, the
     * focus index is kept for restoreMenu, a registered level script's timers are captured, and
     * the background image is dropped.
     */
    private static void leaveMenu(StatusBar sb) {
        for (int i = 0; i < sb.itemCount; i++) {
            sb.items[i].setVisible(false);
        }
        focusIndex = sb.focus != null ? sb.focus.index : -1;
        if (sb.registered) {
            LevelScript.captureTimerStates();
        }
        sb.background = null;
    }

    /**
     * Paints by state: 1 draws the loading screen over the whole display, 2 the slide's overlay, 0
     * and 3 the current menu. It is skipped while another paint runs or while updateState runs
     * outside loading, since loading repaints its progress bar from inside updateState.
     */
    private void paintScreen(Graphics g) {
        if (drawing || (updating && state != 1)) {
            return;
        }
        drawing = true;
        skipFrame = false;
        // Limits drawing to the dirty area; the loading screen overrides this with the full
        // display.
        dirtyRect.applyClip(g);
        if (state == 1) {
            g.setClip(0, 0, 176, 220);
            g.setColor(16777215);
            g.fillRect(0, 0, 176, 220);
            if (logo != null) {
                // Centers the logo; anchor 20 is Graphics.TOP | Graphics.LEFT.
                g.drawImage(logo, (176 - logo.getWidth()) / 2, (220 - logo.getHeight()) / 2, 20);
            }
            drawProgress(g, loadProgress);
        } else if (state == 2) {
            if (overlayMenu != null) {
                overlayMenu.paint(g);
            }
        } else if ((state == 3 || state == 0) && currentMenu != null) {
            currentMenu.paint(g);
        }
        drawing = false;
    }

    /**
     * Reads entry id from the text bundle: opens the resource anew, skips to the stored offset,
     * reads a little-endian 2-byte length and that many bytes, decoded with the platform's default
     * encoding. Returns null if the skip falls short or anything throws.
     */
    public static String readText(int id) {
        String result = null;
        try {
            InputStream input;
            if ((input = resourcePath.getClass().getResourceAsStream(resourcePath)).skip(resourceOffsets[id]) != resourceOffsets[id]) {
                return null;
            }
            int len = (input.read() & 255) + ((input.read() & 255) << 8);
            byte[] buf = new byte[len];
            for (int i = 0; i < buf.length; i++) {
                buf[i] = (byte) input.read();
            }
            result = new String(buf);
            input.close();
        } catch (Exception e) {
            e.toString();
        }
        System.gc();
        return result;
    }

    /**
     * After screen 3 it drops the logo and the encoded bytes of images 16 to 22, so getImage2
     * cannot rebuild those later; any other state only triggers a collection.
     */
    private static void releaseImages(int state) {
        if (state == 3) {
            logo = null;
            imageBytes[16] = null;
            imageBytes[17] = null;
            imageBytes[18] = null;
            imageBytes[19] = null;
            imageBytes[20] = null;
            imageBytes[21] = null;
            imageBytes[22] = null;
        }
        System.gc();
    }

    /**
     * Returns 0..max-1, or 0 for max 0; masking with 16777215 keeps 24 low bits so the value is
     * non-negative before the modulo.
     */
    public static int randomInt(int max) {
        if (max == 0) {
            return 0;
        }
        return (random.nextInt() & 16777215) % max;
    }

    /**
     * Draws count distinct values in 0..max-1 that are not in exclude, retrying each rejected
     * draw; returns null when max is 0. count must not exceed the number of allowed values, or the
     * loop does not end.
     */
    private static int[] randomDistinct(int max, int count, int[] exclude) {
        if (max == 0) {
            return null;
        }
        int[] result = new int[count];
        int i = 0;
        while (i < count) {
            int r = (random.nextInt() & 16777215) % max;
            boolean dup = false;
            for (int d = 0; d < i; d++) {
                if (r == result[d]) {
                    dup = true;
                    break;
                }
            }
            if (exclude != null) {
                for (int x = 0; x < exclude.length; x++) {
                    if (r == exclude[x]) {
                        dup = true;
                        break;
                    }
                }
            }
            if (!dup) {
                result[i++] = r;
            }
        }
        return result;
    }

    /**
     * Joins the texts for topics whose total is at or below the threshold, each followed by three
     * newlines. Seeking is relative: currentOffset tracks where the stream already is, past the
     * 2-byte prefix and body. If hasRemarks is false, or an exception leaves stats null, the final
     * line throws.
     */
    private static String buildStats() {
        byte[] stats = null;
        int totalLen = 0;
        byte[] newline = "\n\n\n".getBytes();
        int currentOffset = 0;
        if (hasRemarks) {
            try {
                InputStream is = resourcePath.getClass().getResourceAsStream(resourcePath);
                byte[][] parts = new byte[7][];
                for (int i = 0; i < 7; i++) {
                    if (topicScores[i] <= Tables.topicQuestions[i]) {
                        // Stats entries start at text id 132, one per topic, in ascending order,
                        // so the relative skip is never negative.
                        is.skip(resourceOffsets[132 + i] - currentOffset);
                        int len = (is.read() & 255) + ((is.read() & 255) << 8);
                        totalLen += len + newline.length;
                        parts[i] = new byte[len];
                        for (int j = 0; j < parts[i].length; j++) {
                            parts[i][j] = (byte) is.read();
                        }
                        currentOffset = (int) resourceOffsets[132 + i] + 2 + len;
                    } else {
                        parts[i] = null;
                    }
                }
                is.close();
                // The joined buffer is sized from the summed lengths, so the copy loop fills it
                // exactly.
                stats = new byte[totalLen];
                int writePos = 0;
                for (int i = 0; i < parts.length; i++) {
                    if (parts[i] != null) {
                        System.arraycopy(parts[i], 0, stats, writePos, parts[i].length);
                        System.arraycopy(newline, 0, stats, writePos + parts[i].length, newline.length);
                        writePos = writePos + parts[i].length + newline.length;
                    }
                }
            } catch (Exception e) {}
        }
        // Drops the final three-newline separator and prefixes one newline, as the other text
        // screens do.
        return "\n" + new String(stats, 0, stats.length - newline.length);
    }

    /**
     * Sums each topic's answers over the index range Tables.topicStarts[topic] to
     * topicStarts[topic+1]. showingSaved chooses the saved answers over the current ones. hasRemarks
     * becomes true when any topic total is at or below its threshold.
     */
    private static void computeTotals() {
        int topic;
        for (topic = 0; topic < 7; topic++) {
            topicScores[topic] = 0;
        }
        hasRemarks = false;
        for (topic = 0; topic < 7; topic++) {
            for (int i = Tables.topicStarts[topic]; i < Tables.topicStarts[topic + 1]; i++) {
                topicScores[topic] += showingSaved ? savedAnswers[i] : answers[i];
            }
            if (topicScores[topic] <= Tables.topicQuestions[topic]) {
                hasRemarks = true;
            }
        }
    }

    /**
     * Picks the rank text from the sum of both win counters: 0 to 6 gives text 182, 7 to 13 text
     * 183, 14 to 20 text 184, and any other sum an empty string.
     */
    private static String rankText() {
        String label = "";
        int total = winCounts[0] + winCounts[1];
        label = 0 <= total && total <= 6 ? label + readText(182) : (7 <= total && total <= 13 ? label + readText(183) : (14 <= total && total <= 20 ? label + readText(184) : label));
        return label;
    }

    /**
     * Looks up a character's glyph record index in one base font's table, or -1 when the font has
     * no such glyph.
     */
    private static int glyphIndex(char ch, int fontId) {
        Integer key = new Integer(ch);
        try {
            if ((key = (Integer) fontMaps[fontId].get(key)) == null) {
                return -1;
            }
        } catch (Exception e) {}
        return key.intValue();
    }

    /**
     * Returns the topic t with topicStarts[t] <= value < topicStarts[t + 1], or 0 if the loop
     * finds none; value is a question slot, stage + 20 * chapter.
     */
    private static int topicOf(int value) {
        int topic = 0;
        for (int i = 0; i < Tables.topicStarts.length; i++) {
            if (value >= Tables.topicStarts[i] && value < Tables.topicStarts[i + 1]) {
                topic = i;
                break;
            }
        }
        return topic;
    }

    /**
     * Decodes a resource image from its kept bytes the first time it is asked for and caches it;
     * ids 123 and up are returned as stored, since they are made at runtime.
     */
    public static Image getImage2(int id) {
        if (images[id] == null && id < 123) {
            try {
                images[id] = Image.createImage(imageBytes[id], 0, imageBytes[id].length);
            } catch (Exception e) {
                e.toString();
            }
        }
        return images[id];
    }

    /**
     * Fills pairQuestions interleaved: even slots take 10 distinct values from 0..19, odd slots 10
     * from 20..39. For example, pairQuestions[1] = 20 + r.
     */
    private static void shuffleSlots() {
        for (int half = 0; half < 2; half++) {
            // Half 0 fills the even slots and half 1 the odd ones, so rounds alternate between the
            // two groups of 20 texts.
            int[] shuffled = randomDistinct(20, 10, null);
            for (int i = 0; i < shuffled.length; i++) {
                pairQuestions[2 * i + half] = shuffled[i] + half * 20;
            }
        }
    }

    /**
     * For each topic from the given one, picks topicQuestions[topic] distinct entries out of
     * topicPools[topic] and stores global ids by adding the running offset. For example, if topic 0
     * has a pool of 30, topic 1 ids start at 30.
     */
    private static void shuffleFrom(int first) {
        // The pool sizes of the topics before first add up to the id offset of first, so topics
        // that are not reshuffled keep their ids.
        int offset = 0;
        for (int i = 0; i < first; i++) {
            offset += Tables.topicPools[i];
        }
        for (int topic = first; topic < 7; topic++) {
            int[] vals = randomDistinct(Tables.topicPools[topic], Tables.topicQuestions[topic], null);
            for (int i = 0; i < vals.length; i++) {
                // Topic slots start at topicStarts[topic], and only the first
                // topicQuestions[topic] of them are filled.
                questionOrder[Tables.topicStarts[topic] + i] = offset + vals[i];
            }
            offset += Tables.topicPools[topic];
        }
    }

    /**
     * Totals all 60 answers (each 0 to 2, so 0 to 120) from the set showingSaved selects and
     * returns the band: 0 to 30 gives 0, 31 to 60 gives 1, 61 to 90 gives 2, 91 to 120 gives 3.
     * Screen 35 shows text 127 + band.
     */
    public static int currentBand() {
        int band = -1;
        int total = 0;
        for (int i = 0; i < 60; i++) {
            total += showingSaved ? savedAnswers[i] : answers[i];
        }
        if (0 <= total && total <= 30) {
            band = 0;
        } else if (31 <= total && total <= 60) {
            band = 1;
        } else if (61 <= total && total <= 90) {
            band = 2;
        } else if (91 <= total && total <= 120) {
            band = 3;
        }
        return band;
    }

    /**
     * Measures text the way drawText draws it: fonts 1, 6, 7 and 8 are upper-cased, ids 4 to 8 use
     * the tables of 0, 1 and 3, a space adds 2, a missing glyph 5, and any other glyph its advance
     * byte plus 1. Two glyphs with advances 5 and 6 measure 6 + 7 = 13.
     */
    public static int textWidth(String text, int fontId) {
        if (fontId == 1 || fontId == 6 || fontId == 7 || fontId == 8) {
            text = text.toUpperCase();
        }
        if (fontId == 6 || fontId == 7 || fontId == 8) {
            fontId = 1;
        } else if (fontId == 4) {
            fontId = 0;
        } else if (fontId == 5) {
            fontId = 3;
        }
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == ' ') {
                width += 2;
                continue;
            }
            int idx;
            if ((idx = glyphIndex(c, fontId)) == -1) {
                width += 5;
                continue;
            }
            width += glyphData[fontId][idx][2] + 1;
        }
        return width;
    }

    /**
     * Same measure over the first len chars, but the upper-casing of a to z (subtracting 32) is
     * done in place, so the caller's array comes back changed.
     */
    public static int textWidth(char[] chars, int len, int fontId) {
        if (fontId == 1 || fontId == 6 || fontId == 7 || fontId == 8) {
            for (int i = 0; i < len; i++) {
                if (chars[i] > '`' && chars[i] < '{') {
                    chars[i] = (char) (chars[i] - ' ');
                }
            }
        }
        if (fontId == 6 || fontId == 7 || fontId == 8) {
            fontId = 1;
        } else if (fontId == 4) {
            fontId = 0;
        } else if (fontId == 5) {
            fontId = 3;
        }
        int width = 0;
        for (int i = 0; i < len; i++) {
            if (chars[i] == ' ') {
                width += 2;
                continue;
            }
            int idx;
            if ((idx = glyphIndex(chars[i], fontId)) == -1) {
                width += 5;
                continue;
            }
            width += glyphData[fontId][idx][2] + 1;
        }
        return width;
    }

    /**
     * Builds or rebuilds the widgets for screenId and returns the screen. It first drops decoded
     * resource images 4 to 122 to free memory. Normally it makes a fresh StatusBar; with loading
     * set it reuses currentMenu, hiding its items for the first dialog or clearing the previous
     * dialog; with resumeMenu it restores the hidden menu and sets reuse so branches skip
     * re-adding items. Each branch adds items and sets the track and soft keys, then the layout
     * runs and the whole screen is marked dirty.
     */
    private StatusBar buildScreen(int screenId) {
        StatusBar sb;
        for (int i = 4; i < 123; i++) {
            images[i] = null;
        }
        System.gc();
        sb = new StatusBar(fullScreen, screenId, "");
        boolean reuse = false;
        if (loading) {
            sb = currentMenu;
            if (!menuReady) {
                lastScreen = currentMenu.screenId;
                leaveMenu(sb);
            } else {
                clearItems(sb);
            }
            // The reused screen takes the new id, so handlers see the dialog's id while the hidden
            // items stay in place.
            currentMenu.screenId = screenId;
        } else if (resumeMenu) {
            sb = currentMenu;
            restoreMenu(sb);
            reuse = true;
        }
        menuReady = false;
        if (screenId == 100) {
            Widget row;
            sb.addItem(row = new Widget(sb, screenArea, 1, 0, null));
            row.addChild(new Widget(sb, screenArea, "", null, 7, 0, 0, 0, 16439745));
            row.addChild(new Widget(sb, buttonsArea, "", null, 5, 2, 0, 4, 0));
            sb.setSoftKeys(1, 3, 3, 10, -1);
        } else if (screenId == 4) {
            for (int i = 0; i < POS.menuPositions.length; i++) {
                addItem(sb, null, POS.menuPositions[i][0], POS.menuPositions[i][1], POS.menuPositions[i][2], 16, true);
            }
            addItem(sb, null, 0, 0, 0, 19, true);
            addItem(sb, null, 0, (209 - imageHeights[15]) / 2 - 10, 0, 15, true);
            addText(sb, textArea, texts[22][0] + texts[22][1] + texts[22][3], 4, 4, 16711935, false, false);
            sb.setSoftKeys(1, 3, 3, 4, -1);
        } else if (screenId == 3) {
            // Screen 3 is driven by a level script; building it also turns off the alternate digit
            // keys.
            sb.registered = LevelScript.setupLevel(sb);
            StatusBar.softKeysEnabled = true;
            sb.timerGroups = 2;
            LevelScript.start(sb.timerGroups);
            sb.track = 0;
            sb.trackInterval = 0;
            useAltKeys = false;
            sb.setSoftKeys(1, 8, -1, -1, -1);
        } else if (screenId == 21) {
            sb.track = 1;
            sb.trackInterval = 28000;
            if (!reuse) {
                buildMenu(sb, 2, texts[16], -1, listArea, selectedIndex, 16439745);
            }
            sb.setSoftKeys(1, 9, -1, -1, 1);
        } else if (screenId == 22) {
            if (!reuse) {
                String[] items;
                (items = new String[noSavedResult ? 5 : 6])[0] = texts[17][0];
                // Without a saved result the menu has 5 items and skips texts[17][1], so each row
                // after the first reads the next piece: row 1 shows texts[17][2].
                for (int i = 1; i < (noSavedResult ? 5 : 6); i++) {
                    items[i] = texts[17][i + (noSavedResult ? 1 : 0)];
                }
                buildMenu(sb, 2, items, -1, listArea, selectedIndex, 16439745);
            }
            sb.track = 1;
            sb.trackInterval = 28000;
            sb.setSoftKeys(1, 9, 3, 10, 1);
        } else if (screenId == 31) {
            addTitle(sb, readText(4), 5, imageHeights[11] + 5, 16711935);
            sb.setSoftKeys(1, 6, 2, 13, 1);
        } else if (screenId == 33) {
            if (!reuse) {
                sb.registered = LevelScript.setupLevel(sb);
                sb.timerGroups = 2;
                StatusBar.softKeysEnabled = true;
                // The question's text id is 6 plus the pool index chosen for this slot; a leading
                // '*' is stripped and remembered in isStarred.
                questionText = readText(6 + questionOrder[stage + 20 * chapter]);
                isStarred = consumeStar();
                sb.addItem(new Widget(sb, messageBox, "", null, 7, 0, 4, 0, 8519680));
                addText(sb, messageBox, questionText, 4, 4, 16711935, false, true);
                choicesItem = addOptions(sb, new String[] { texts[3][0], texts[5][0], texts[4][0] }, buttonsArea);
                // Each question starts on the middle option, index 1.
                sb.items[choicesItem].choiceIndex = 1;
                sb.track = 2 + chapter;
                sb.trackInterval = 0;
            }
            // Stage 0 gets no (3, 10) soft key pair; action 1 on this screen steps back one
            // question.
            if (stage <= 0) {
                sb.setSoftKeys(2, 13, -1, -1, 1);
            } else {
                sb.setSoftKeys(2, 13, 3, 10, 1);
            }
        } else if (screenId == 34) {
            if (!reuse) {
                sb.registered = LevelScript.setupLevel(sb);
                StatusBar.softKeysEnabled = false;
                sb.timerGroups = 2;
                sb.track = 5;
                sb.trackInterval = 0;
            }
            sb.setSoftKeys(1, 14, 2, 13, 1);
        } else if (screenId == 35) {
            if (!reuse) {
                // Text 127 + band: the result text for the total score.
                addText(sb, textArea, "\n" + readText(127 + currentBand()), 0, 4, 16439745, true, true);
            }
            if (showingSaved) {
                sb.track = 1;
                sb.trackInterval = 28000;
            }
            // Without remarks the first soft key pair is left unset, since screen 39 would list no
            // topics.
            if (hasRemarks) {
                sb.setSoftKeys(1, 7, 2, 13, 1);
            } else {
                sb.setSoftKeys(-1, -1, 2, 13, -1);
            }
        } else if (screenId == 39) {
            if (!reuse) {
                addText(sb, textArea, buildStats(), 0, 4, 16439745, true, true);
            }
            if (showingSaved) {
                sb.track = 1;
                sb.trackInterval = 28000;
            }
            sb.setSoftKeys(2, 13, 3, 10, -1);
        } else if (screenId == 32) {
            if (!reuse) {
                addItem(sb, null, 0, 0, 0, 72, true);
                addItem(sb, null, POS.slotPositions[3][0][0], POS.slotPositions[3][0][1], 0, 91, true);
                addItem(sb, null, POS.panelOrigin[0], POS.panelOrigin[1], 0, 104, true);
                addText(sb, dialogArea, readText(140), 0, 4, 16711935, false, false);
            }
            sb.track = 6;
            sb.trackInterval = 20000;
            sb.setSoftKeys(1, 6, 2, 13, 1);
        } else if (screenId == 36) {
            if (!reuse) {
                sb.registered = LevelScript.setupLevel(sb);
                sb.timerGroups = 12;
                LevelScript.start(4);
                LevelScript.start(8);
                StatusBar.softKeysEnabled = true;
                // The left button shows winCounts[1] and the right winCounts[0]; scoreItem keeps
                // the left one's index.
                scoreItem = addText(sb, prevButton, "" + winCounts[1], 3, 4, 16711935, false, false);
                addText(sb, nextButton, "" + winCounts[0], 3, 4, 16711935, false, false);
                // The round's question is text 141 + pairQuestions[pairRound].
                addText(sb, titleArea, readText(141 + pairQuestions[pairRound]), 4, 4, 16711935, false, false);
                String[] options = new String[2];
                options[0] = texts[3][0];
                options[1] = texts[4][0];
                choicesItem = addOptions(sb, options, okArea);
            }
            sb.track = 6;
            sb.trackInterval = 20000;
            sb.setSoftKeys(1, 9, 2, 13, 1);
        } else if (screenId == 38) {
            if (!reuse) {
                addItem(sb, null, 0, 0, 0, 72, true);
                addItem(sb, null, POS.slotPositions[3][0][0], POS.slotPositions[3][0][1], 0, 91, true);
                addItem(sb, null, POS.panelOrigin[0], POS.panelOrigin[1], 0, 104, true);
                String spaces = "                         ";
                sb.addItem(new Widget(sb, dialogArea, "\n\n" + texts[19][0] + texts[19][2] + spaces + "\n\n\n\n" + texts[19][1] + texts[19][2] + spaces + "\n", null, 4, 0, 7, 4, 16711935));
                Rect area;
                (area = new Rect(dialogArea)).moveBy(0, 6);
                Widget score;
                sb.addItem(score = new Widget(sb, area, "\n" + spaces + winCounts[1] + "\n\n\n\n" + spaces + winCounts[0], null, 4, 0, 5, 4, 16711935));
                scoreItem = score.index;
            }
            sb.setSoftKeys(1, 6, 2, 13, 1);
        } else if (screenId == 37) {
            if (!reuse) {
                sb.registered = LevelScript.setupLevel(sb);
                LevelScript.start(2);
                StatusBar.softKeysEnabled = false;
                // Screen 37 shows the sum of both counters and the rank text; both items start
                // inactive.
                scoreItem = addText(sb, thumbArea, "" + (winCounts[0] + winCounts[1]), 3, 4, 16711935, false, false);
                sb.items[scoreItem].setActive(false);
                int rankIdx;
                rankIdx = addText(sb, panelArea, rankText(), 4, 4, 16711935, false, false);
                sb.items[rankIdx].setActive(false);
            }
            sb.setSoftKeys(-1, -1, 2, 13, -1);
        } else if (screenId == 40) {
            sb.addItem(new Widget(sb, screenArea, "", null, 7, 0, 0, 0, 16698763));
            addText(sb, scoreBox, "i", 2, 4, 7208961, false, false);
            addText(sb, labelBox, readText(186), 0, 4, 16698763, false, false);
            addItem(sb, null, 0, 0, 0, 111, true);
            sb.track = 7;
            sb.trackInterval = 20000;
            sb.setSoftKeys(1, 6, 2, 13, 1);
        } else if (screenId == 43) {
            addItem(sb, null, 0, 0, 0, 110, true);
            sb.registered = LevelScript.setupLevel(sb);
            StatusBar.softKeysEnabled = false;
            sb.timerGroups = 2;
            LevelScript.start(sb.timerGroups);
            sb.track = 7;
            sb.trackInterval = 20000;
        } else if (screenId == 41) {
            addItem(sb, null, 0, 0, 0, 110, true);
            // Ten level icons, with the focus starting on selectedLevel.
            buildMenu(sb, 4, null, 10, listArea, selectedLevel, 0);
            sb.track = 7;
            sb.trackInterval = 20000;
            sb.setSoftKeys(1, 9, 2, 13, 1);
        } else if (screenId == 42) {
            sb.addItem(new Widget(sb, screenArea, "", null, 7, 0, 0, 0, 16698763));
            addText(sb, scoreBox, "" + (selectedLevel + 1), 2, 4, 7208961, false, false);
            addText(sb, labelBox, readText(187 + selectedLevel), 0, 4, 16698763, false, false);
            addItem(sb, null, 0, 0, 0, 111, true);
            sb.track = 7;
            sb.trackInterval = 20000;
            sb.setSoftKeys(2, 13, 3, 10, -1);
        } else if (screenId == 44) {
            sb.addItem(new Widget(sb, screenArea, "", null, 7, 0, 0, 0, 16439745));
            addItem(sb, null, POS.bottomOrigin[0], POS.bottomOrigin[1], 0, 105, true);
            addItem(sb, null, POS.choicePositions[0][0], POS.choicePositions[0][1] - 20, 0, 107, true);
            addItem(sb, null, POS.choicePositions[1][0], POS.choicePositions[1][1] - 20, 2, 107, true);
            addTextItem(sb, POS.choicePositions[0][1] + 10, 209, -1, 0, readText(198), 0, 4, 16439745, true, true);
            sb.track = 8;
            sb.trackInterval = 20000;
            sb.setSoftKeys(1, 6, 2, 13, 1);
        } else if (screenId == 45) {
            if (!reuse) {
                sb.addItem(new Widget(sb, screenArea, "", null, 7, 0, 0, 0, 16439745));
                addItem(sb, null, POS.bottomOrigin[0], POS.bottomOrigin[1], 0, 105, true);
                addItem(sb, null, POS.dialogOrigin[0], POS.dialogOrigin[1], 0, 106, true);
                addItem(sb, null, POS.choicePositions[0][0], POS.choicePositions[0][1], 0, 107, true);
                addItem(sb, null, POS.choicePositions[1][0], POS.choicePositions[1][1], 2, 107, true);
                // The day's message: text 199 + dayOfMonth - 1.
                addTextItem(sb, POS.choicePositions[0][1] + 21, 209, -1, 0, readText(199 + dayOfMonth - 1), 0, 4, 16439745, true, false);
            }
            sb.track = 8;
            sb.trackInterval = 20000;
            sb.setSoftKeys(3, 12, 2, 13, 1);
        } else if (screenId == 46) {
            // 31 message titles from texts[1], paged 6 to a screen.
            buildMenu(sb, 8, texts[1], 31, listArea, selectedIndex, 16439745);
            addItem(sb, null, POS.bottomOrigin[0] + 10, POS.bottomOrigin[1], 0, 105, true);
            sb.track = 8;
            sb.trackInterval = 20000;
            sb.setSoftKeys(1, 9, 2, 13, -1);
        } else if (screenId == 47) {
            if (!reuse) {
                sb.addItem(new Widget(sb, screenArea, "", null, 7, 0, 0, 0, 16439745));
                addItem(sb, null, POS.bottomOrigin[0], POS.bottomOrigin[1], 0, 105, true);
                addItem(sb, null, POS.choicePositions[0][0], POS.choicePositions[0][1] - 20, 0, 107, true);
                addItem(sb, null, POS.choicePositions[1][0], POS.choicePositions[1][1] - 20, 2, 107, true);
                addTextItem(sb, POS.choicePositions[0][1], 209, -1, 0, readText(199 + selectedIndex), 0, 4, 16439745, true, true);
            }
            sb.track = 8;
            sb.trackInterval = 20000;
            sb.setSoftKeys(2, 13, 3, 10, 1);
        } else if (screenId == 48) {
            sb.addItem(new Widget(sb, screenArea, "", null, 7, 0, 0, 0, 8519680));
            addItem(sb, null, POS.boxOrigin[0], POS.boxOrigin[1], 0, 109, true);
            addItem(sb, null, POS.choicePositions[0][0] - 10, POS.choicePositions[0][1] - 20, 0, 107, true);
            addItem(sb, null, POS.choicePositions[1][0] + 10, POS.choicePositions[1][1] - 20, 2, 107, true);
            addTextItem(sb, POS.choicePositions[0][1] + 40, 209, -1, 0, readText(230), 4, 4, 8519680, true, true);
            sb.track = 8;
            sb.trackInterval = 20000;
            sb.setSoftKeys(1, 6, 2, 13, 1);
        } else if (screenId == 49) {
            // Ten items in helpArea; with type 8 on screen 49 the list shows 5 rows per page
            // starting at y 62.
            buildMenu(sb, 8, texts[2], 10, helpArea, selectedIndex, 8519680);
            addItem(sb, null, POS.boxOrigin[0] + 10, POS.boxOrigin[1], 0, 109, true);
            sb.track = 8;
            sb.trackInterval = 20000;
            sb.setSoftKeys(1, 9, 2, 13, -1);
        } else if (screenId == 50) {
            if (!reuse) {
                sb.addItem(new Widget(sb, screenArea, "", null, 7, 0, 0, 0, 8519680));
                addItem(sb, null, POS.boxOrigin[0], POS.boxOrigin[1], 0, 109, true);
                addItem(sb, null, POS.choicePositions[0][0] - 10, POS.choicePositions[0][1] - 20, 0, 107, true);
                addItem(sb, null, POS.choicePositions[1][0] + 10, POS.choicePositions[1][1] - 20, 2, 107, true);
                addTextItem(sb, POS.choicePositions[0][1] + 40, 209, -1, 0, readText(231 + selectedIndex), 4, 4, 8519680, true, true);
            }
            sb.track = 8;
            sb.trackInterval = 20000;
            sb.setSoftKeys(2, 13, 3, 10, 1);
        } else if (screenId == 9) {
            if (!reuse) {
                // One row only; optionsFocus puts the focus back on the row chosen before, then
                // resets to 0.
                buildMenu(sb, 2, texts[18], 1, listArea, optionsFocus, 16439745);
                optionsFocus = 0;
            }
            sb.track = 1;
            sb.trackInterval = 28000;
            sb.setSoftKeys(1, 9, 3, 10, 1);
        } else if (screenId == 8) {
            addText(sb, textArea, "\n" + readText(2), 0, 4, 16439745, true, true);
            sb.track = 1;
            sb.trackInterval = 28000;
            sb.setSoftKeys(-1, -1, 2, 13, -1);
        } else if (screenId == 7) {
            addText(sb, textArea, "\n" + readText(1), 0, 4, 16439745, true, true);
            sb.track = 1;
            sb.trackInterval = 28000;
            sb.setSoftKeys(-1, -1, 2, 13, -1);
        } else if (screenId == 5) {
            addText(sb, textArea, "\n" + readText(0), 0, 4, 16439745, true, true);
            sb.track = 1;
            sb.trackInterval = 28000;
            sb.setSoftKeys(-1, -1, 2, 13, -1);
        } else if (screenId == 62) {
            addTitle(sb, texts[21][0], 35, imageHeights[11] + 35, 16711935);
            sb.setSoftKeys(1, 3, 3, 4, -1);
        } else if (screenId == 71) {
            // Shows the current sound setting by picking piece 1 or 2 of texts[22].
            addTitle(sb, texts[22][0] + (!soundOn ? texts[22][1] : texts[22][2]) + texts[22][3], 35, imageHeights[11] + 35, 16711935);
            sb.setSoftKeys(1, 3, 3, 4, -1);
        } else if (screenId == 63) {
            addTitle(sb, texts[24][0], 5, imageHeights[11] + 5, 16711935);
            sb.setSoftKeys(1, 3, 3, 4, -1);
        } else if (screenId == 64) {
            addTitle(sb, texts[29][0], 25, imageHeights[11] + 5 + 20, 16711935);
            sb.setSoftKeys(1, 3, 3, 4, -1);
        } else if (screenId == 65) {
            addTitle(sb, texts[25][0], 5, imageHeights[11] + 5, 16711935);
            sb.setSoftKeys(1, 6, 2, 13, 1);
        } else if (screenId == 66) {
            addTitle(sb, texts[26][0], 5, imageHeights[11] + 5, 16711935);
            sb.setSoftKeys(1, 6, 2, 13, 1);
        } else if (screenId == 67) {
            addTitle(sb, texts[27][0], 5, imageHeights[11] + 5, 16711935);
            sb.setSoftKeys(1, 6, 2, 13, 1);
        } else if (screenId == 68) {
            addTitle(sb, texts[28][0], 5, imageHeights[11] + 5, 16711935);
            sb.setSoftKeys(1, 3, 3, 4, -1);
        } else if (screenId == 69) {
            addTitle(sb, texts[28][0], 35, imageHeights[11] + 35, 16711935);
            sb.setSoftKeys(1, 3, 3, 4, -1);
        } else if (screenId == 70) {
            addTitle(sb, texts[23][0], 35, imageHeights[11] + 35, 16711935);
            sb.setSoftKeys(1, 6, 2, 13, 1);
        } else if (screenId == 76 || screenId == 77) {
            // Screens 76 and 77 share a form: a title sprite, a label 22 pixels down and an
            // editable field 66 pixels down and 6 right. Screen 76 edits the number, up to 15
            // characters prefilled from inputText; 77 edits an empty extra text of up to 12.
            addTitle(sb, null, 35, 101, 16711935);
            Widget content;
            sb.addItem(content = new Widget(sb, boxArea, 1, 0, null));
            Rect lineRect;
            (lineRect = new Rect(boxArea)).bottom = lineRect.top + 11;
            lineRect.moveTo(0, 22);
            content.addChild(screenId == 76 ? new Widget(sb, lineRect, texts[32][0], null, 4, 0, 0, 4, 16711935) : new Widget(sb, lineRect, texts[33][0], null, 4, 0, 0, 4, 16711935));
            lineRect.moveBy(6, 44);
            Widget textField;
            if (screenId == 76) {
                textField = new Widget(sb, lineRect, inputText, null, 5, 2, 0, 4, 0);
                textField.maxLength = 15;
            } else {
                textField = new Widget(sb, lineRect, "", null, 5, 5, 0, 4, 0);
                textField.maxLength = 12;
            }
            content.addChild(textField);
            if (screenId == 76) {
                sb.setSoftKeys(1, 6, 3, 10, -1);
            } else {
                sb.setSoftKeys(1, 15, 3, 10, -1);
            }
        } else if (screenId == 72) {
            addTitle(sb, texts[34][0], 35, imageHeights[11] + 35, 16711935);
            sb.setSoftKeys(1, 3, 3, 4, -1);
        } else if (screenId == 73) {
            // Page count followed by the singular or plural piece of texts[35].
            addTitle(sb, messagePages + (messagePages > 1 ? texts[35][1] : texts[35][0]) + texts[35][2], 35, imageHeights[11] + 35, 16711935);
            sb.setSoftKeys(1, 3, 3, 4, -1);
        } else if (screenId == 85) {
            addTitle(sb, texts[36][0], 35, imageHeights[11] + 35, 16711935);
            sb.setSoftKeys(-1, -1, -1, -1, -1);
        } else if (screenId == 87) {
            addTitle(sb, texts[40][0], 35, imageHeights[11] + 35, 16711935);
            // Timed messages switch to state 3; updateState moves on 3 seconds after this
            // timestamp.
            transitionStart = System.currentTimeMillis();
            state = 3;
        } else if (screenId == 83) {
            addTitle(sb, texts[39][0], 35, imageHeights[11] + 35, 16711935);
            transitionStart = System.currentTimeMillis();
            state = 3;
        } else if (screenId == 84) {
            addTitle(sb, texts[37][0], 35, imageHeights[11] + 35, 16711935);
            transitionStart = System.currentTimeMillis();
            state = 3;
        } else if (screenId == 86) {
            addTitle(sb, texts[38][0], 35, imageHeights[11] + 35, 16711935);
            transitionStart = System.currentTimeMillis();
            state = 3;
        } else if (screenId == 81) {
            addTitle(sb, texts[30][0], 5, imageHeights[11] + 5, 16711935);
            transitionStart = System.currentTimeMillis();
            state = 3;
        } else if (screenId == 82) {
            addTitle(sb, texts[31][0] + (soundOn ? texts[31][1] : texts[31][2]), 35, imageHeights[11] + 35, 16711935);
            transitionStart = System.currentTimeMillis();
            state = 3;
        } else if (screenId == 91) {
            Widget row;
            sb.addItem(row = new Widget(sb, screenArea, 1, 2, null));
            int colH = imageHeights[6];
            int colW = imageWidths[6];
            int startX = 25 - colW;
            for (int i = 0; i < 3; i++) {
                addItem(sb, row, startX, 0, 0, 6, true);
                startX -= colW - 1;
            }
            if ((lastKey & 0x1e18) != 0) {
                int upperX = 25 - colW;
                int upperY = -colH;
                for (int i = 0; i < 3; i++) {
                    addItem(sb, row, upperX, upperY, 0, 6, true);
                    upperX -= colW - 1;
                }
                if (lastKey == 512 || lastKey == 1024) {
                    int lowerX = 25 - colW;
                    int lowerY = colH;
                    for (int i = 0; i < 3; i++) {
                        addItem(sb, row, lowerX, lowerY, 0, 6, true);
                        lowerX -= colW - 1;
                    }
                }
                if (lastKey != 32 && lastKey != 64) {
                    // Fills the area right of the column from the selected row's middle downward
                    // with the menu background; for 512 and 1024 the fill runs a further 209
                    // pixels down.
                    int fillY = selectedIndex % rowsPerCol * 22 + rowTop + 11;
                    if (lastKey == 128) {
                        fillY = cursorIndex % rowsPerCol * 22 + rowTop + 11;
                    }
                    int extra = lastKey != 512 && lastKey != 1024 ? 0 : 209;
                    Rect fillRect = new Rect(25, fillY, 176, 209 + extra);
                    row.addChild(new Widget(sb, fillRect, "", null, 7, 0, 0, 0, 16439745));
                }
            }
            int dotW = imageWidths[9];
            int dotH = imageHeights[9];
            int dotX = 25 - dotW / 2;
            int dotY = 0;
            for (int i = 0; i < 2; i++) {
                addItem(sb, row, dotX, dotY, 0, 9, true);
                dotY += dotH;
            }
            if ((lastKey & 0x1e18) != 0) {
                int upY = -dotH;
                for (int i = 0; i < 2; i++) {
                    addItem(sb, row, dotX, upY, 0, 9, true);
                    upY -= dotH;
                }
                if (lastKey == 512 || lastKey == 1024) {
                    int downY = 2 * dotH;
                    for (int i = 0; i < 2; i++) {
                        addItem(sb, row, dotX, downY, 0, 9, true);
                        downY += dotH;
                    }
                }
            }
            // The row's cells: sprite 7 (or sprite 8 at the right end outside sliding actions)
            // plus four more to the left; for action 128 they follow cursorIndex's row, one row
            // lower on screen 9.
            int cellW = imageWidths[7];
            int cellX = row.rect.right - imageWidths[8];
            int cellY = selectedIndex % rowsPerCol * 22 + rowTop;
            if (lastKey == 128) {
                cellY = cursorIndex % rowsPerCol * 22 + rowTop;
                if (currentMenu.screenId == 9) {
                    cellY += 22;
                }
            }
            if ((lastKey & 0x1e18) != 0) {
                addItem(sb, row, cellX, cellY, 0, 7, true);
            } else {
                addItem(sb, row, cellX, cellY, 0, 8, true);
            }
            for (int i = 0; i < 4; i++) {
                cellX -= cellW;
                addItem(sb, row, cellX, cellY, 0, 7, true);
            }
            int markerX;
            int markerY;
            if (lastKey == 128) {
                markerX = 5 + POS.cursorOffsets[cursorIndex % POS.cursorOffsets.length];
                markerY = cursorIndex % rowsPerCol * 22 + rowTop + imageHeights[7] / 2 - imageHeights[10] / 2;
                if (currentMenu.screenId == 9) {
                    markerY += 22;
                }
            } else {
                markerX = 5 + POS.cursorOffsets[selectedIndex % POS.cursorOffsets.length];
                markerY = selectedIndex % rowsPerCol * 22 + rowTop + imageHeights[7] / 2 - imageHeights[10] / 2;
            }
            addItem(sb, row, markerX, markerY, 0, 10, true);
            // Slot 123 holds the row strip cut by changeScreen; the overlay draws it against the
            // right edge at the row's y.
            if (images[123] != null) {
                int snapX = 176 - getImage2(123).getWidth();
                int snapY = selectedIndex % rowsPerCol * 22 + rowTop;
                if (lastKey == 128) {
                    snapY = cursorIndex % rowsPerCol * 22 + rowTop;
                    if (currentMenu.screenId == 9) {
                        snapY += 22;
                    }
                }
                addItem(sb, row, snapX, snapY, 0, 123, true);
            }
        } else if (screenId == 92) {
            int colW = imageWidths[6];
            int startX = -colW + 176 - 5;
            for (int i = 0; i < 3; i++) {
                addItem(sb, null, startX, 0, 0, 6, true);
                startX -= colW - 1;
            }
            int dotW = imageWidths[9];
            int dotH = imageHeights[9];
            int dotX = 171 - dotW / 2;
            int dotY = 0;
            int[] dotIds = new int[2];
            int[] xs = new int[2];
            int[] ys = new int[2];
            for (int i = 0; i < 2; i++) {
                dotIds[i] = 9;
                xs[i] = dotX;
                ys[i] = dotY;
                dotY += dotH;
            }
            addItemGroup(sb, null, xs, ys, null, dotIds, true);
            Widget row;
            sb.addItem(row = new Widget(sb, screenArea, 1, 2, null));
            int cellW = imageWidths[7];
            int cellX = row.rect.right - imageWidths[8];
            int cellY = cursorIndex % rowsPerCol * 22 + rowTop;
            // Screen 9's first row sits 22 pixels lower.
            if (previousScreen == 9) {
                cellY += 22;
            }
            int[] cellIds = new int[4];
            int[] cellXs = new int[4];
            int[] cellYs = new int[4];
            for (int i = 0; i < 4; i++) {
                cellX -= cellW;
                cellIds[i] = 7;
                cellXs[i] = cellX;
                cellYs[i] = cellY;
            }
            addItemGroup(sb, row, cellXs, cellYs, null, cellIds, true);
            int markerX = 5 + POS.cursorOffsets[cursorIndex % POS.cursorOffsets.length];
            int markerY = cursorIndex % rowsPerCol * 22 + rowTop + imageHeights[7] / 2 - imageHeights[10] / 2;
            if (previousScreen == 9) {
                markerY += 22;
            }
            markerItem = addItem(sb, row, markerX, markerY, 0, 10, true);
        } else if (screenId == 93) {
            addItem(sb, null, 0, 0, 0, 124, false);
            Widget window;
            sb.addItem(window = new Widget(sb, fullArea, 1, 2, null));
            addItem(sb, window, fullArea.left, POS.scrollOrigin[0], 0, 40, true);
        }
        // Lays out the items and marks the whole screen dirty so the next frame repaints it.
        sb.layout();
        dirtyRect.union(screenArea);
        return sb;
    }

    /**
     * Called when the canvas is hidden: records the time, pauses, stops the sound and, during a
     * slide, sets SoundManager.skipNext; showNotify later uses hideTime to measure the pause.
     */
    public final void hideNotify() {
        hideTime = System.currentTimeMillis();
        paused = true;
        if (sound != null) {
            SoundManager.stop();
            if (state == 2) {
                SoundManager.skipNext = true;
            }
        }
        repaintCounter = 0;
        clickCounter = 0;
        prevRepaint = 0;
    }

    /**
     * Loads in a fixed order, raising loadProgress and repainting between steps: day of month,
     * sound, the text bundle (offsets for the first 241 entries, parsed rows for the rest), the
     * CRC table, all 123 images with their fonts, the SMS sender and the save. initCrcTable must
     * run before loadImage2 rewrites palette checksums. Any exception ends loading early without a
     * message.
     */
    private void loadResources() {
        try {
            dayOfMonth = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
            sound = new SoundManager("/snd");
            loadProgress += 10;
            repaint();
            resourcePath = "/txt.d";
            InputStream dataInput = resourcePath.getClass().getResourceAsStream(resourcePath);
            // The magic and the counts are 32-bit little-endian; a mismatched magic sets state 255
            // so run ends.
            int magicValue = (dataInput.read() & 255) + ((dataInput.read() & 255) << 8) + ((dataInput.read() & 255) << 16) + ((dataInput.read() & 255) << 24);
            long offset = 4L;
            if (magicValue == -1377724576) {
                int count = (dataInput.read() & 255) + ((dataInput.read() & 255) << 8) + ((dataInput.read() & 255) << 16) + ((dataInput.read() & 255) << 24);
                offset += 4L;
                // A first count below 100 is followed by count three-byte records, skipped here,
                // and then the real entry count; otherwise the first count is the entry count.
                if (count < 100) {
                    dataInput.skip(count * 3);
                    offset += count * 3;
                    entryCount = dataInput.read() & 255;
                    entryCount += (dataInput.read() & 255) << 8;
                    entryCount += (dataInput.read() & 255) << 16;
                    entryCount += (dataInput.read() & 255) << 24;
                    offset += 4L;
                } else {
                    entryCount = count;
                }
                resourceOffsets = new long[241];
                // Walks the first 241 entries without keeping them, recording where each starts;
                // each takes 2 length bytes plus its body, so a 10-byte entry at offset 12 puts
                // the next at 24.
                for (int i = 0; i < 241; i++) {
                    resourceOffsets[i] = offset;
                    int skipLen = (dataInput.read() & 255) + ((dataInput.read() & 255) << 8);
                    if (dataInput.skip(skipLen) != skipLen) {
                        state = 255;
                    }
                    offset += skipLen + 2;
                }
                texts = new String[entryCount - 241][];
                // Holds at most 41 '&'-separated pieces per entry.
                String[] tokens = new String[41];
                for (int i = 0; i < entryCount - 241; i++) {
                    int len = (dataInput.read() & 255) + ((dataInput.read() & 255) << 8);
                    byte[] buf = new byte[len];
                    for (int j = 0; j < buf.length; j++) {
                        buf[j] = (byte) dataInput.read();
                    }
                    String entry = new String(buf);
                    int idx = 0;
                    int start = 0;
                    int wordCount = 0;
                    // Entries are '&'-separated lists
                    while (idx != -1) {
                        if ((idx = entry.indexOf(38, start)) == -1) {
                            tokens[wordCount++] = new String(entry.substring(start, entry.length()));
                        } else {
                            tokens[wordCount++] = new String(entry.substring(start, idx));
                            start = idx + 1;
                        }
                    }
                    texts[i] = new String[wordCount];
                    for (int j = 0; j < wordCount; j++) {
                        texts[i][j] = tokens[j];
                    }
                }
            } else {
                state = 255;
            }
            dataInput.close();
            System.gc();
            loadProgress += 10;
            repaint();
            initCrcTable();
            InputStream gfxInput;
            // /gfx starts with a 2-byte little-endian image count, then one 4-byte little-endian
            // offset per image.
            imageCount = (gfxInput = "/gfx".getClass().getResourceAsStream("/gfx")).read() & 255;
            imageCount += (gfxInput.read() & 255) << 8;
            imageOffsets = new int[imageCount];
            imageSizes = new int[imageCount];
            for (int i = 0; i < imageCount; i++) {
                imageOffsets[i] = gfxInput.read() & 255;
                imageOffsets[i] += (gfxInput.read() & 255) << 8;
                imageOffsets[i] += (gfxInput.read() & 255) << 16;
                imageOffsets[i] += (gfxInput.read() & 255) << 24;
                if (i != 0) {
                    imageSizes[i - 1] = imageOffsets[i] - imageOffsets[i - 1];
                }
            }
            loadProgress += 10;
            repaint();
            int baseProgress = loadProgress;
            // Images are read back to back in id order; progress advances every third image, e.g.
            // at image 60 it is 30 + 60 * 60 / 123 = 59.
            for (int i = 0; i < 123; i++) {
                loadImage2(gfxInput, i);
                if (i % 3 == 0) {
                    loadProgress = baseProgress + i * 60 / 123;
                    repaint();
                }
            }
            loadProgress = baseProgress + 60;
            gfxInput.close();
            System.gc();
            repaint();
            network = new SmsSender();
            // hasRecord creates an empty store when none exists, so saveGame later finds a store
            // to delete.
            if (hasRecord()) {
                loadSave();
            }
            // With saved progress, reshuffles only the topics after the saved position's topic, so
            // the order restored by loadSave for the current topic is kept.
            shuffleFrom(hasProgress ? topicOf(stage + chapter * 20) + 1 : 0);
            loadProgress += 10;
            repaint();
        } catch (Exception e) {
            e.toString();
        }
    }

    /**
     * Splits an int into 4 big-endian bytes, e.g. 258 gives {0, 0, 1, 2}, the order in which PNG
     * stores chunk CRCs.
     */
    private static byte[] intToBytes(int val) {
        byte[] result = new byte[4];
        for (int i = 3; i >= 0; i--) {
            result[i] = (byte) (255 & val);
            val >>= 8;
        }
        return result;
    }

    /**
     * Strips a leading '*' from questionText and reports whether it was there.
     */
    private static boolean consumeStar() {
        if (questionText.startsWith("*")) {
            questionText = questionText.substring(1);
            return true;
        }
        return false;
    }

    /**
     * Maps a key code to a button 0 to 19, or -1: digits give 0 to 9, '*' 10, '#' 11, and the
     * listed negative codes 12 to 19. With useAltKeys, digits 2, 8, 4, 6 and 5 give 12, 13, 14, 15
     * and 18, the same as codes -1, -2, -3, -4 and -5, instead of their digit values.
     */
    private static int keyToButton(int key) {
        switch (key) {
        case -1:
            return 12;
        case -8:
        case -16:
            return 19;
        case -2:
            return 13;
        case -3:
            return 14;
        case -4:
            return 15;
        case -5:
            return 18;
        case -6:
            return 16;
        case -7:
            return 17;
        case 35:
            return 11;
        case 42:
            return 10;
        default:
            if (useAltKeys) {
                switch (key) {
                case 50:
                    return 12;
                case 52:
                    return 14;
                case 53:
                    return 18;
                case 54:
                    return 15;
                case 56:
                    return 13;
                default:
                    break;
                }
            }
            if (key >= 48 && key <= 57) {
                return key - 48;
            }
            return -1;
        }
    }

    /**
     * Raises the button's flag (0 to 19) for the game loop, plus flag 40 for any mapped press.
     */
    public final void keyPressed(int keyCode) {
        int btn;
        if ((btn = keyToButton(keyCode)) != -1) {
            FlagSet.setFlag(btn);
            if (keyCode != 0) {
                FlagSet.setFlag(40);
            }
        }
    }

    /**
     * Release flags are the button number plus 20, so 20 to 39.
     */
    public final void keyReleased(int keyCode) {
        int btn;
        if ((btn = keyToButton(keyCode)) != -1) {
            FlagSet.setFlag(btn + 20);
        }
    }

    public final void keyRepeated(int keyCode) {}

    /**
     * Parses the fONT chunk that follows the PNG header chunk at byte 33 (4 length bytes, then the
     * tag at 37): a 16-bit glyph count at 41, the font height at 43, then from 45 per glyph a
     * 2-byte char code and a record of 3 + 6 * regions bytes. Each record is copied into glyphData
     * and its char code mapped to its index in fontMaps. Returns false only when the tag is not
     * fONT.
     */
    private static boolean loadFont(byte[] data, int fontId) {
        try {
            // skip the chunk length
            int pos = 33;
            pos++;
            pos++;
            pos++;
            pos++;

            byte[] magic = new byte[4];
            System.arraycopy(data, 37, magic, 0, 4);
            String magicStr = new String(magic);
            pos += 4; // advance past chunk tag

            if (!magicStr.equals("fONT")) {
                return false;
            }

            char glyphCount = readChar(data[41], data[42]);
            fontMaps[fontId] = new Hashtable(glyphCount + 1);
            glyphData[fontId] = new byte[glyphCount][];
            pos += 2; // advance past glyph count

            // Read font height
            Integer fontHeight = new Integer(readChar(data[43], data[44]));
            fontMaps[fontId].put("height", fontHeight);
            pos += 2; // advance past font height

            // Read glyph data
            for (int i = 0; i < glyphCount; i++) {
                // Character code
                char charCode = readChar(data[pos], data[pos + 1]);
                fontMaps[fontId].put(new Integer(charCode), new Integer(i));
                pos += 2;

                // Glyph record: 3 header bytes plus 6 bytes per region
                byte regionCount = data[pos];
                // Two regions give 2 * 6 + 3 = 15 bytes.
                int glyphSize = regionCount * 6 + 3;

                glyphData[fontId][i] = new byte[glyphSize];
                System.arraycopy(data, pos, glyphData[fontId][i], 0, glyphSize);

                for (int r = 0; r < regionCount; r++) {
                    for (int j = 1; j <= 4; j++) {
                        glyphData[fontId][i][glyphData[fontId][i].length - r * 6 - 2 - j] =
                                (byte) unsigned(glyphData[fontId][i][glyphData[fontId][i].length - r * 6 - 2 - j]);
                    }
                }
                pos += glyphSize;
            }
            return true;
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Reads image imageId's bytes, which must be next in the stream. Images tagged fONT at byte 37
     * have that chunk cut out and are decoded at once, and some get recolored copies; other images
     * keep only their bytes and size, to be decoded later by getImage2. Images 0 to 3 also load
     * their font tables.
     */
    private static void loadImage2(InputStream gfxInput, int imageId) {
        try {
            if (imageId < 123) {
                byte[] data = new byte[imageSizes[imageId]];
                new DataInputStream(gfxInput).readFully(data, 0, imageSizes[imageId]);

                byte[] magic = new byte[4];
                System.arraycopy(data, 37, magic, 0, 4);
                String magicStr = new String(magic);

                if (magicStr.equals("fONT")) {
                    // Strip the fONT chunk before decoding the PNG
                    int size = (data[33] & 255) << 24;
                    size += (data[34] & 255) << 16;
                    size += (data[35] & 255) << 8;
                    int fontDataLen = size + (data[36] & 255);
                    fontDataLen += 12; // chunk length, type and CRC

                    byte[] trimmed = new byte[imageSizes[imageId] - fontDataLen];
                    System.arraycopy(data, 0, trimmed, 0, 33);
                    System.arraycopy(data, 33 + fontDataLen, trimmed,
                                     33, imageSizes[imageId] - fontDataLen - 33);

                    if (imageId == 1) {
                        images[1] = Image.createImage(trimmed, 0, trimmed.length);

                        // Recolor palette entry 1 and refresh the PLTE checksum
                        byte[] insertData = new byte[]{-1, -1, -1};
                        // Writes three bytes at 44, then recomputes the CRC over the 10 bytes from
                        // 37 (the tag at 37 and the data up to 46) and stores it big-endian at 47,
                        // so the decoder accepts the changed chunk.
                        System.arraycopy(insertData, 0, trimmed, 44, 3);
                        byte[] crcData = intToBytes(crc32(trimmed, 10, 37));
                        System.arraycopy(crcData, 0, trimmed, 47, 4);
                        images[128] = Image.createImage(trimmed, 0, trimmed.length);

                        insertData = new byte[]{-126, 0, 0};
                        System.arraycopy(insertData, 0, trimmed, 44, 3);
                        crcData = intToBytes(crc32(trimmed, 10, 37));
                        System.arraycopy(crcData, 0, trimmed, 47, 4);
                        images[129] = Image.createImage(trimmed, 0, trimmed.length);

                        insertData = new byte[]{-6, -39, -63};
                        System.arraycopy(insertData, 0, trimmed, 44, 3);
                        crcData = intToBytes(crc32(trimmed, 10, 37));
                        System.arraycopy(crcData, 0, trimmed, 47, 4);
                        images[130] = Image.createImage(trimmed, 0, trimmed.length);
                    }
                    else if (imageId == 0) {
                        images[0] = Image.createImage(trimmed, 0, trimmed.length);

                        byte[] insertData = new byte[]{-1, -2, -55};
                        System.arraycopy(insertData, 0, trimmed, 44, 3);
                        byte[] crcData = intToBytes(crc32(trimmed, 10, 37));
                        System.arraycopy(crcData, 0, trimmed, 47, 4);
                        images[126] = Image.createImage(trimmed, 0, trimmed.length);
                    }
                    else if (imageId == 2) {
                        images[2] = Image.createImage(trimmed, 0, trimmed.length);
                    }
                    else if (imageId == 3) {
                        images[3] = Image.createImage(trimmed, 0, trimmed.length);

                        // Recolor 13 palette entries of 3 bytes each
                        byte[] insertData = new byte[39];
                        int idx = 0;
                        for (int j = 0; j < 13; j++) {
                            insertData[idx++] = -126;
                            insertData[idx++] = 0;
                            insertData[idx++] = 0;
                        }
                        System.arraycopy(insertData, 0, trimmed, 44, insertData.length);

                        // Here 39 bytes from 44 are rewritten, so the CRC covers 46 bytes from 37
                        // and goes at 83 = 37 + 46.
                        byte[] crcData = intToBytes(crc32(trimmed, 46, 37));
                        System.arraycopy(crcData, 0, trimmed, 83, 4);
                        images[127] = Image.createImage(trimmed, 0, trimmed.length);
                    }
                }
                else {
                    imageBytes[imageId] = data;
                    // Decoded once only to record its size; the Image itself is not kept.
                    Image image = Image.createImage(data, 0, imageSizes[imageId]);
                    imageWidths[imageId] = image.getWidth();
                    imageHeights[imageId] = image.getHeight();
                }

                // Load fonts from the first 4 images
                if (imageId < 4) {
                    loadFont(data, imageId);
                }
            }
            System.gc();
        } catch (Exception e) {
            e.toString();
        }
    }

    /**
     * Record layout, matching saveGame: a boolean, then the position as chapter*20+stage, then 9
     * ints of the current topic's order (only the first topicQuestions[topic] are used), then four
     * 60-bit masks. Any failure leaves the defaults in place.
     */
    private static void loadSave() {
        try {
            RecordStore store = RecordStore.openRecordStore("AMALoveTest", true);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));

            noSavedResult = dis.readBoolean();

            int pos = dis.readInt();
            // Splits the saved position: 47 gives chapter 2, stage 7.
            chapter = pos / 20;
            stage = pos - chapter * 20;
            // Position 0 reads back as no progress.
            hasProgress = (stage != 0) || (chapter != 0);

            // Read the current topic's question order
            int topic = topicOf(pos);
            // All 9 stored ints are read so the masks that follow stay aligned.
            for (int i = 0; i < 9; i++) {
                int val = dis.readInt();
                if (i < Tables.topicQuestions[topic]) {
                    questionOrder[Tables.topicStarts[topic] + i] = val;
                }
            }

            // Read 4 long masks for answers and savedAnswers bit flags
            long mask1 = dis.readLong();
            long mask2 = dis.readLong();
            long mask3 = dis.readLong();
            long mask4 = dis.readLong();

            // Two masks per array: a bit in the first means 2, else a bit in the second means 1,
            // else 0; bit i is question slot i.
            for (int i = 0; i < 60; i++) {
                answers[i] =
                        (mask1 & (1L << i)) != 0 ? 2 :
                        (mask2 & (1L << i)) != 0 ? 1 : 0;
                savedAnswers[i] =
                        (mask3 & (1L << i)) != 0 ? 2 :
                        (mask4 & (1L << i)) != 0 ? 1 : 0;
            }

            store.closeRecordStore();
        } catch (Exception e) {
            // ignore load errors
        }
    }

    /**
     * Does nothing while paused; drawing errors are swallowed so the loop keeps running.
     */
    public final void paint(Graphics g) {
        repaintCounter = prevRepaint;
        if (paused) {
            return;
        }
        try {
            paintScreen(g);

            if (debugOutline) {
                g.setColor(65280);
                g.setClip(0, 0, 176, 209);
                g.drawRect(dirtyRect.left, dirtyRect.top,
                           dirtyRect.width() - 1,
                           dirtyRect.height() - 1);
            }
        } catch (Exception e) {
            e.toString();
        }
        if (clickCounter != 0) {
            prevRepaint = 0;
        }
        clickCounter = 0;
    }

    /**
     * Stops updates and painting and halts the sound; resume or showNotify clears the flag.
     */
    public static void pauseGame() {
        paused = true;
        if (sound != null) {
            SoundManager.stop();
        }
    }

    /**
     * Draws one glyph at (x, y) and returns its advance: the record's width byte plus 1, or 5 for
     * a missing glyph, drawn as a 5 by 11 box in color 65280. Ids 4 to 8 use the metrics of fonts
     * 0, 1 and 3 but pick their image through Tables.groupIds with the original id, so they can
     * draw from a different image.
     */
    private static int drawGlyph(char ch, int x, int y, Graphics g, int fontId) {
        int mapKey = fontId;

        // Map font IDs: 6,7,8 → 1, 4 → 0, 5 → 3
        if (fontId == 6 || fontId == 7 || fontId == 8) {
            fontId = 1;
        } else if (fontId == 4) {
            fontId = 0;
        } else if (fontId == 5) {
            fontId = 3;
        }

        Integer keyObj = new Integer(ch);
        Integer idObj;
        if ((idObj = (Integer) fontMaps[fontId].get(keyObj)) == null) {
            // Fallback: draw green rectangle
            g.setColor(65280);
            g.fillRect(x, y, 5, 11);
            return 5;
        }

        int id = idObj.intValue();
        // The left offset shifts the glyph left of the pen position.
        int drawX = x - glyphData[fontId][id][1];
        int px = 1;

        // Draw each region of the glyph
        for (int region = 0; region < glyphData[fontId][id][0]; region++) {
            try {
                // Regions hang from a baseline 9 pixels below y, or 17 for fonts 2 and 3: each
                // region's top is the baseline minus its height plus its y offset.
                int yOffset = 9 + (fontId != 2 && fontId != 3 && fontId != 5 ? 0 : 8);

                if (drawX + glyphData[fontId][id][2] >= 0 || drawX <= 176) {
                    Image img = images[Tables.groupIds[mapKey]];
                    // Source x and y are read unsigned; the other region bytes are used signed.
                    int sx = glyphData[fontId][id][px + 2] & 255;
                    int sy = glyphData[fontId][id][px + 3] & 255;
                    int sw = glyphData[fontId][id][px + 4];
                    int sh = glyphData[fontId][id][px + 5];
                    int dx = drawX + glyphData[fontId][id][px + 6];
                    int dy = y + yOffset - sh + glyphData[fontId][id][px + 7];

                    g.drawRegion(img, sx, sy, sw, sh, 0, dx, dy, 20);
                }
            } catch (Exception e) {
                // ignore draw errors
            }
            px += 6;
        }
        return glyphData[fontId][id][2] + 1;
    }

    /**
     * Draws text left to right from (x, y); spaces advance 2 pixels and every other char advances
     * by drawGlyph's return, matching textWidth.
     */
    public static void drawText(String text, int x, int y, Graphics g, int fontId) {
        if (fontId == 1 || fontId == 6 || fontId == 7 || fontId == 8) {
            text = text.toUpperCase();
        }
        int totalWidth = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == ' ') {
                totalWidth += 2;
            } else {
                totalWidth += drawGlyph(ch, x + totalWidth, y, g, fontId);
            }
        }
    }

    /**
     * Releases everything after menuStart, keeping the title and earlier items, and sets track to
     * -1 so no track is chosen.
     */
    private static void clearItems(StatusBar sb) {
        for (int i = menuStart; i < sb.itemCount; i++) {
            sb.items[i].release();
            sb.items[i] = null;
        }
        // Same as setting itemCount to menuStart: 12 items with menuStart 8 leave 8.
        sb.itemCount -= sb.itemCount - menuStart;
        sb.track = -1;
        sb.trackInterval = 0;
    }

    /**
     * Clears the current answers only; savedAnswers stays untouched.
     */
    private static void resetTimes() {
        for (int i = 0; i < 60; i++) {
            answers[i] = 0;
        }
    }

    /**
     * Reverses leaveMenu: drops the dialog's items, shows the hidden ones, restores focus and
     * screen id, and resumes the level script if the screen registered one.
     */
    private void restoreMenu(StatusBar sb) {
        clearItems(sb);
        for (int i = 0; i < sb.itemCount; i++) {
            sb.items[i].setVisible(true);
        }
        sb.focus = focusIndex != -1 ? sb.items[focusIndex] : null;
        sb.screenId = lastScreen;
        if (sb.registered) {
            LevelScript.resume(sb);
        }
    }

    /**
     * The game loop, started once by resume. The first update runs the loading of state 1; then
     * each pass of about 30 ms checks for a return from suspension, advances timers and flags,
     * runs updateState when needed and repaints the dirty area, until state becomes 255.
     */
    public final void run() {
        state = 1;
        transitionStart = System.currentTimeMillis();
        idleMillis = 0;

        // Main game loop
        while (state != 255) {
            // Handle hide/show transitions
            if (hideTime > 0 && System.currentTimeMillis() - hideTime > 1000) {
                showNotify();
            }
            hideTime = System.currentTimeMillis();

            // Decrement delay counter
            if (delayTicks > 0) {
                delayTicks--;
            }

            SoundManager.checkEnd();

            // No update while paused, mid-paint or waiting for the first paint after a resume.
            if (!paused && !drawing && !skipFrame) {
                try {
                    SlotTimer.update();
                    FlagSet.saveFlags();

                    // Menus in state 0 (or 4) update only when some flag is set; loading, slides
                    // and timed messages update every pass.
                    if (FlagSet.anyFlagSet() || state != 0 && state != 4) {
                        dirtyRect.resize(0, 0);
                        updateState();

                        // Flag 42 asks for playback to start; it is cleared once handled.
                        if (FlagSet.isFlagSet(42)) {
                            SoundManager.play();
                            FlagSet.clearFlag(42);
                        }

                        // serviceRepaints waits until the frame is painted, so the next update
                        // does not overlap it.
                        if (dirtyRect == null || !dirtyRect.isEmpty()) {
                            repaint();
                            serviceRepaints();
                        }

                        FlagSet.reset(0);
                    }
                } catch (Exception e) {
                    e.toString();
                    System.gc();
                }
            }
            sleep(30);

            idleMillis++;
            if (idleMillis > 30 && state != 2) {
                System.gc();
                idleMillis = 0;
            }
        }

        // Reached only once state is 255.
        cMIDlet.instance.destroyApp(true);
    }

    /**
     * Blends two rectangles by progress 0 to 100; 100 or more returns to itself. Linear mode uses
     * progress as the percentage; eased mode maps it to one of easeTable's 20 steps. At progress
     * 50 eased, t = 10 and easeTable[10] = 54, so a left edge moving from 0 to 146 is at 146 * 54
     * / 100 = 78.
     */
    private static Rect lerpArea(Rect from, Rect to, int progress, boolean eased) {
        Rect result = new Rect(0, 0, 0, 0);
        if (progress >= 100) {
            return to;
        }
        int t = easeSteps * progress / 100;
        result.left = from.left + (to.left - from.left) * (eased ? easeTable[t] : progress) / 100;
        result.top = from.top + (to.top - from.top) * (eased ? easeTable[t] : progress) / 100;
        result.right = from.right + (to.right - from.right) * (eased ? easeTable[t] : progress) / 100;
        result.bottom = from.bottom + (to.bottom - from.bottom) * (eased ? easeTable[t] : progress) / 100;
        return result;
    }

    /**
     * Called when the canvas becomes visible and by run after a long gap: forces a full repaint,
     * holds off updates outside loading until it is painted, and pushes transitionStart later by
     * the time hidden, capped at now, so slides and timed messages continue instead of ending at
     * once.
     */
    public final void showNotify() {
        if (currentMenu != null) {
            dirtyRect.union(screenArea);
            if (state != 1) {
                skipFrame = true;
            }
            repaint();
            serviceRepaints();
            currentMenu.dirtyFlags = '\u00ff';
        }
        if (hideTime != 0) {
            pausedDuration = System.currentTimeMillis() - hideTime;
            // SlotTimer gets the same offset for its own timers.
            SlotTimer.pauseOffset = pausedDuration;
            hideTime = 0;
        }
        if (pausedDuration > 0) {
            transitionStart += pausedDuration;
            pausedDuration = 0;
            if (transitionStart > System.currentTimeMillis()) {
                transitionStart = System.currentTimeMillis();
            }
        }
        paused = false;
        repaintCounter = 0;
        clickCounter = 0;
        prevRepaint = 0;
    }

    /**
     * Un-pauses the game; the first call starts the game loop thread.
     */
    public final void resume() {
        if (paused) {
            paused = false;
            // Setting the canvas that is already shown makes the host hide it again (hideNotify
            // pauses the game) after showing it.
            if (!isShown()) {
                Display.getDisplay(cMIDlet.instance).setCurrent(this);
            }
            if (currentMenu != null) {
                currentMenu.dirtyFlags = '\u00ff';
            }
        }
        dirtyRect.union(screenArea);
        repaint();
        serviceRepaints();
        if (loop == null) {
            loop = new Thread(this);
            loop.start();
        }
    }

    /**
     * Paints currentMenu into a new 176 by 209 mutable image at imageIdx and records its size as
     * for a resource image.
     */
    private static void takeSnapshot(int imageIdx) {
        try {
            images[imageIdx] = Image.createImage(176, 209);
            imageWidths[imageIdx] = images[imageIdx].getWidth();
            imageHeights[imageIdx] = images[imageIdx].getHeight();

            Graphics g = images[imageIdx].getGraphics();
            currentMenu.paint(g);
        } catch (Exception e) {
            e.toString();
        }
    }

    /**
     * Starts moving to screen with action. 4 switches at once (state 0); the other codes set state
     * 2, build an overlay and set fromRect, toRect and transitionStart for updateState to animate.
     * 32 and 128 cut the selected row from a snapshot and slide right; 64 slides the target in
     * from the right; 8, 16, 512, 1024, 2048 and 4096 slide on both axes between the row and the
     * screen edge; 256 moves the cursor between rows; 2 drops a window vertically. Returns true
     * only for an unknown action.
     */
    private boolean changeScreen(int screen, int action) {
        lastKey = action;

        if (currentMenu.screenId < 90) {
            previousScreen = currentMenu.screenId;
        }

        lastMenuId = screen;

        // The handlers choose selectedIndex, the row to land on; action 128 starts the cursor move
        // from the row focused in the menu being left.
        if (action == 128) {
            cursorIndex = currentMenu.getFocusedId() - selectBase;
        }

        // A return to the screen under the open dialog reuses its hidden items, except after
        // chapter dialogs 65 and 66, so screen 33 is built anew for the next chapter.
        resumeMenu = lastScreen == screen && menuReady && previousScreen != 65 && previousScreen != 66;

        // --- Immediate switch (4) ---
        if (action == 4) {
            state = 0;

            // An immediate switch discards any overlay left from a finished slide.
            if (overlayMenu != null) {
                overlayMenu.clear();
                overlayMenu.background = null;
                overlayMenu = null;
            }

            // A fresh build replaces currentMenu; when loading or resuming, buildScreen changes
            // currentMenu in place, so its result need not be stored. Switching to the screen
            // already built, as at the end of a slide, restarts its level script instead.
            if (currentMenu.screenId != screen) {
                if (!loading && !resumeMenu) {
                    currentMenu.clear();
                    currentMenu = buildScreen(screen);
                } else {
                    buildScreen(screen);
                }
            } else {
                LevelScript.start(currentMenu.timerGroups);
            }

            // The track comes from whichever screen is now current.
            SoundManager.playTrack(currentMenu.track, currentMenu.trackInterval);
            return false;

        // --- Snapshot of the selected row (32 / 128) ---
        } else if (action == 32 || action == 128) {
            state = 2;
            int cursorY = selectedIndex % rowsPerCol * 22;

            // Action 128 cuts cursorIndex's row instead, one row lower on screen 9.
            if (action == 128) {
                cursorY = cursorIndex % rowsPerCol * 22;
                if (currentMenu.screenId == 9) {
                    cursorY += 22;
                }
            }

            takeSnapshot(124);
            // Cuts the row as a 151 by 30 strip from x 25; with rowTop 35 and row 2, cursorY is 44
            // and the strip starts at y 79.
            images[123] = Image.createImage(images[124], 25, rowTop + cursorY, 151, 30, 0);
            imageWidths[123] = images[123].getWidth();
            imageHeights[123] = images[123].getHeight();

            currentMenu.clear();
            overlayMenu = buildScreen(91);
            overlayMenu.background = getImage2(124);
            images[124] = null;

            // The overlay starts over the screen and slides 146 pixels right.
            fromRect = new Rect(screenArea);
            toRect = new Rect(fromRect);
            toRect.moveBy(146, 0);
            transitionStart = System.currentTimeMillis();
            return false;

        // --- Return into a menu (64) ---
        } else if (action == 64) {
            // The target screen is built and snapshotted first, so the overlay can bring it in
            // from 146 pixels right to its place.
            state = 2;
            currentMenu.clear();
            currentMenu = buildScreen(screen);
            int cursorY = selectedIndex % rowsPerCol * 22;
            takeSnapshot(124);
            images[123] = Image.createImage(images[124], 25, rowTop + cursorY, 151, 30, 0);
            overlayMenu = buildScreen(91);
            overlayMenu.background = images[124];
            images[124] = null;
            toRect = new Rect(screenArea);
            fromRect = new Rect(toRect);
            fromRect.moveBy(146, 0);
            overlayMenu.focus.scroll.moveTo(fromRect.left, fromRect.top);
            transitionStart = System.currentTimeMillis();
            return false;

        // --- Sliding transitions (8, 1024, 2048, 512, 16, 4096) ---
        } else if (action == 8 || action == 1024 || action == 2048
                || action == 512 || action == 16 || action == 4096) {

            // Only these three build the target screen and snapshot it here.
            if (action == 8 || action == 1024 || action == 2048) {
                state = 2;
                // Phase for the dotted column: the distance from the row's middle to y 209, modulo
                // one dot's height.
                scrollOffset = 209 - (selectedIndex % rowsPerCol * 22 + rowTop + imageHeights[7] / 2);
                scrollOffset %= imageHeights[9];
                currentMenu.clear();
                currentMenu = buildScreen(screen);
                takeSnapshot(124);
            }

            state = 2;
            // Screen 49's list starts lower, so its rows are measured from 62.
            if (screen == 49) {
                rowTop = 62;
            }

            int cursorY = selectedIndex % rowsPerCol * 22;
            overlayMenu = buildScreen(91);
            overlayMenu.background = images[124];
            images[124] = null;
            images[123] = null;

            fromRect = new Rect(screenArea);
            toRect = new Rect(screenArea);

            // Each action fixes which end sits at the row: for 8 the overlay moves from 146 right
            // to 25 left, shifted so the row's middle lands at y 209; 16 is the reverse; 512 and
            // 1024 pair that row position with a point 146 right and one screen height above; 4096
            // and 2048 use a 50-pixel shift to the row's top.
            if (action == 8) {
                fromRect.moveBy(146, 0);
                toRect.moveBy(-25, 209 - (cursorY + rowTop + imageHeights[7] / 2));
            } else if (action == 16) {
                fromRect.moveBy(-25, 209 - (cursorY + rowTop + imageHeights[7] / 2));
                toRect.moveBy(146, 0);
            } else if (action == 512) {
                fromRect.moveBy(-25, 209 - (cursorY + rowTop + imageHeights[7] / 2));
                toRect.moveTo(146, fromRect.top - 209);
            } else if (action == 1024) {
                toRect.moveBy(-25, 209 - (cursorY + rowTop + imageHeights[7] / 2));
                fromRect.moveTo(146, toRect.top - 209);
            } else if (action == 4096) {
                fromRect.moveBy(-50, 209 - (cursorY + rowTop));
                toRect.moveTo(146, 0);
            } else if (action == 2048) {
                fromRect.moveBy(146, 0);
                toRect.moveBy(-50, 209 - (cursorY + rowTop));
            }

            overlayMenu.focus.scroll.moveTo(fromRect.left, fromRect.top);
            transitionStart = System.currentTimeMillis();
            return false;

        // --- Cursor move (256) ---
        } else if (action == 256) {
            state = 2;
            currentMenu.clear();
            // Vertical distance from the current row on its page to selectedIndex, 22 pixels per
            // row: from row 3 to row 0 it is -66. Screen 9's rows start 22 lower and screen 49's
            // 27 lower (rowTop 62 instead of 35), so both are corrected.
            int cursorY = (selectedIndex - cursorIndex % rowsPerCol) * 22;

            if (previousScreen == 9) {
                cursorY -= 22;
            } else if (previousScreen == 49) {
                cursorY -= 27;
            }

            overlayMenu = buildScreen(92);
            fromRect = new Rect(screenArea);
            fromRect.moveBy(146, 0);
            toRect = new Rect(fromRect);
            toRect.moveBy(0, cursorY);
            overlayMenu.focus.scroll.moveTo(fromRect.left, fromRect.top);
            // The marker slides horizontally between the two rows' cursor offsets while the
            // overlay scrolls.
            cursorOrigin = new Rect(overlayMenu.focus.children[markerItem].rect);
            cursorEnd = new Rect(cursorOrigin);
            cursorEnd.moveBy(POS.cursorOffsets[selectedIndex]
                    - POS.cursorOffsets[cursorIndex % rowsPerCol], 0);
            transitionStart = System.currentTimeMillis();
            return false;

        // --- Vertical full-screen slide (2) ---
        } else if (action == 2) {
            state = 2;
            currentMenu.clear();
            currentMenu = buildScreen(screen);
            takeSnapshot(124);
            overlayMenu = buildScreen(93);
            // The 250-pixel window starts fully above the display (top -250) and travels 459
            // pixels to top 209, below the content area.
            fromRect = new Rect(fullArea);
            fromRect.moveBy(0, -250);
            toRect = new Rect(fromRect);
            toRect.moveBy(0, 459);
            overlayMenu.focus.scroll.moveTo(fromRect.left, fromRect.top);
            transitionStart = System.currentTimeMillis();
            return false;

        // --- Fallback ---
        } else {
            return true;
        }
    }

    /**
     * One step of the state machine, called by run. State 1 allocates image slots, loads
     * everything and opens screen 4; state 3 waits 3 seconds and moves on; state 2 animates the
     * overlay and, once the slide's time is up, starts its next step; state 0 handles script flags
     * and then the current screen's soft-key action. The updating flag blocks re-entry.
     */
    private void updateState() {
        int choice;
        if (updating) {
            return;
        }
        updating = true;

        if (state == 1) {
            progressMax = 100;
            dirtyRect.union(fullScreen);
            // Fresh arrays for every image slot; loadResources fills the ids below 123.
            imageBytes = new byte[131][];
            images = new Image[131];
            for (int i = 0; i < 131; i++) {
                images[i] = null;
            }
            imageWidths = new int[131];
            imageHeights = new int[131];

            try {
                logo = Image.createImage("/ama.png");
            } catch (Exception e) {}

            // paintScreen allows painting in state 1 despite updating, so the logo and progress
            // bar show while loading.
            repaint();
            loadProgress = 0;
            transitionStart = System.currentTimeMillis();
            loadResources();
            loadProgress = 100;
            repaint();

            currentMenu = buildScreen(4);
            state = 0;

        } else if (state == 3) {
            // Timed messages stay 3 seconds: 81 then slides to the play menu, 82 returns to
            // options, 86 back to number entry, and 83, 84 and 87 to the screen under them.
            if (System.currentTimeMillis() - transitionStart > 3000) {
                if (currentMenu.screenId == 81) {
                    changeScreen(22, 4096);
                } else if (currentMenu.screenId == 82) {
                    changeScreen(9, 4);
                    state = 0;
                } else if (currentMenu.screenId == 86) {
                    loading = true;
                    changeScreen(76, 4);
                    state = 0;
                } else if (currentMenu.screenId == 83 || currentMenu.screenId == 84
                        || currentMenu.screenId == 87) {
                    changeScreen(lastScreen, 4);
                    state = 0;
                }
            }

        } else if (state == 2) {
            dirtyRect.union(screenArea);
            lastFrameTime = System.currentTimeMillis();
            // Slides take 1 second, the vertical drop 3 seconds, and a cursor move 300 ms per row
            // crossed (at least one), plus 300 on screen 9: a 66-pixel move is 3 rows, 900 ms.
            int duration = 1000;
            if (lastKey == 2) {
                duration = 3000;
            } else if (lastKey == 256) {
                int far;
                Rect near;
                if (fromRect.top - toRect.top > 0) {
                    far = fromRect.top;
                    near = toRect;
                } else {
                    far = toRect.top;
                    near = fromRect;
                }
                int rows;
                if ((rows = (far - near.top) / 22) == 0) {
                    rows = 1;
                }
                duration = rows * 300;
                if (previousScreen == 9) {
                    duration += 300;
                }
            }

            if (lastFrameTime - transitionStart > duration) {
                // Multi-step slides chain by lastKey: 128 (row cut) is followed by 256 (cursor
                // move), which is followed by 64 (menu slides in) with transition set, and that
                // one ends in an immediate switch.
                if (lastKey == 128) {
                    changeScreen(lastMenuId, 256);
                    updating = false;
                    return;
                } else if (lastKey == 256) {
                    transition = true;
                    changeScreen(lastMenuId, 64);
                    updating = false;
                    return;
                } else if (lastMenuId == 22 || lastMenuId == 21
                        || lastMenuId == 9 || lastMenuId == 5
                        || lastMenuId == 7 || lastMenuId == 8
                        || lastMenuId == 31 || lastMenuId == 44
                        || lastMenuId == 47 || lastMenuId == 46
                        || lastMenuId == 45 || lastMenuId == 48
                        || lastMenuId == 49 || lastMenuId == 50
                        || lastMenuId == 32 || lastMenuId == 35
                        || lastMenuId == 39 || lastMenuId == 40) {

                    // A slide into one of these screens runs in two parts; transition is set for
                    // the second, whose end makes the immediate switch.
                    if (transition) {
                        transition = false;
                        state = 0;
                        changeScreen(lastMenuId, 4);
                    } else {
                        // The second part depends on the target: list menus slide in from the
                        // right (64), 45 and 39 use 1024, 40 and 32 use 2048, and the rest use 8.
                        if (lastMenuId == 22 || lastMenuId == 21
                                || lastMenuId == 9 || lastMenuId == 46
                                || lastMenuId == 49) {
                            changeScreen(lastMenuId, 64);
                        } else if (lastMenuId == 45 || lastMenuId == 39) {
                            changeScreen(lastMenuId, 1024);
                        } else if (lastMenuId == 35) {
                            // Screen 35 uses 1024 after 39, appears at once after 34, and uses 8
                            // otherwise.
                            if (previousScreen == 39) {
                                changeScreen(lastMenuId, 1024);
                            } else if (previousScreen == 34) {
                                changeScreen(lastMenuId, 4);
                                state = 0;
                            } else {
                                changeScreen(lastMenuId, 8);
                            }
                        } else if (lastMenuId == 40 || lastMenuId == 32) {
                            changeScreen(lastMenuId, 2048);
                        } else {
                            changeScreen(lastMenuId, 8);
                        }
                        state = 2;
                        transition = true;
                    }
                } else if (lastMenuId == 33 || lastMenuId == 34) {
                    // Entering screen 33 without saved progress first shows dialog 31 over it.
                    if (lastMenuId == 33 && !hasProgress) {
                        loading = true;
                        changeScreen(31, 4);
                    } else {
                        changeScreen(lastMenuId, 4);
                        state = 0;
                    }
                } else {
                    changeScreen(lastMenuId, 4);
                    state = 0;
                }
            } else {
                // Elapsed time as a percentage: 500 ms of 1000 gives 50.
                int t = (int) (lastFrameTime - transitionStart) * 100 / duration;
                overlayMenu.focus.scroll = lerpArea(fromRect, toRect, t, true);

                // Once the dropping window reaches the bottom, the snapshot item shows and the
                // background image is released.
                if (lastKey == 2 && overlayMenu.focus.scroll.bottom >= 239
                        && !overlayMenu.items[0].active) {
                    overlayMenu.items[0].setActive(true);
                    overlayMenu.background = null;
                }

                if (lastKey == 256) {
                    overlayMenu.focus.children[markerItem].rect =
                            lerpArea(cursorOrigin, cursorEnd, t, false);
                    int dx;
                    // Near the end, a marker one pixel from its target snaps onto it.
                    if (t > 85 && ((dx = overlayMenu.focus.children[markerItem].rect.left
                            - cursorEnd.left) == 1 || dx == -1)) {
                        overlayMenu.focus.children[markerItem].rect = new Rect(cursorEnd);
                    }
                }
                overlayMenu.getKeyAction();
            }

        } else if (state == 0 && currentMenu != null) {
            // Flag 66 ends a scripted screen: screen 3 goes to menu 21, screen 43 to the levels,
            // and the pair game resets its round and opens dialog 70.
            if (FlagSet.isFlagSet(66)) {
                SlotTimer.cancel(pendingTimer);
                if (currentMenu.screenId == 3) {
                    changeScreen(21, 4);
                } else if (currentMenu.screenId == 43) {
                    changeScreen(41, 4);
                } else if (currentMenu.screenId == 36) {
                    pairRound = 0;
                    loading = true;
                    changeScreen(70, 4);
                    StatusBar.softKeysEnabled = true;
                }
                updating = false;
                return;
            } else if (FlagSet.isFlagSet(44)) {
                SlotTimer.cancel(pendingTimer);
                loading = true;
                changeScreen(84, 4);
                updating = false;
                return;
            } else if (FlagSet.isFlagSet(43) || FlagSet.isFlagSet(45)) {
                // Flag 43 or 45 ends an SMS send: an open connection is marked aborted and closed,
                // then 83 (for 43) or 87 (for 45) is shown.
                if (network != null && network.connection != null) {
                    try {
                        SmsSender.aborted = true;
                        network.connection.close();
                    } catch (IOException e) {
                        e.toString();
                    }
                    network.connection = null;
                }
                SlotTimer.cancel(pendingTimer);
                loading = true;
                changeScreen(FlagSet.isFlagSet(43) ? 83 : 87, 4);
                updating = false;
                return;
            }

            // Action 2 mostly moves forward, 1 back, and 6 leaves toward the play menu or a quit
            // dialog.
            int action = 0;
            if ((action = currentMenu.getKeyAction()) == 2) {
                if (currentMenu.screenId == 4) {
                    soundOn = true;
                    changeScreen(3, 4);
                } else if (currentMenu.screenId == 3) {
                    releaseImages(3);
                    changeScreen(21, 4);
                } else if (currentMenu.screenId == 21) {
                    // Menu 21 rows: 0 opens the play menu, 1 options, 2 to 4 text screens 8, 7 and
                    // 5, and 5 the quit dialog.
                    choice = selectedIndex = currentMenu.getFocusedId() - selectBase;
                    if (choice == 0) {
                        changeScreen(22, 32);
                    } else if (choice == 1) {
                        changeScreen(9, 32);
                    } else if (choice == 2) {
                        changeScreen(8, 32);
                    } else if (choice == 3) {
                        changeScreen(7, 32);
                    } else if (choice == 4) {
                        changeScreen(5, 32);
                    } else if (choice == 5) {
                        loading = true;
                        changeScreen(62, 4);
                    }
                } else if (currentMenu.screenId == 22) {
                    // Play-menu rows shift with noSavedResult: without a saved result row 1 opens
                    // 32 and rows 2 to 4 open 40, 44 and 48; with one, row 1 shows the saved
                    // result and the others move down by one.
                    choice = selectedIndex = currentMenu.getFocusedId() - selectBase;
                    if (choice == 0) {
                        SoundManager.playTrack(-1, 0);
                        // A fresh test clears the answers and drops in screen 33; otherwise dialog
                        // 64 asks whether to continue.
                        if (!hasProgress) {
                            resetTimes();
                            changeScreen(33, 2);
                        } else {
                            loading = true;
                            changeScreen(64, 4);
                        }
                    } else if (choice == 1) {
                        if (noSavedResult) {
                            SoundManager.playTrack(-1, 0);
                            changeScreen(32, 32);
                        } else {
                            showingSaved = true;
                            computeTotals();
                            changeScreen(35, 32);
                        }
                    } else if (choice == 2) {
                        SoundManager.playTrack(-1, 0);
                        if (noSavedResult) {
                            changeScreen(40, 32);
                        } else {
                            changeScreen(32, 32);
                        }
                    } else if (choice == 3) {
                        SoundManager.playTrack(-1, 0);
                        if (noSavedResult) {
                            changeScreen(44, 32);
                        } else {
                            changeScreen(40, 32);
                        }
                    } else if (choice == 4) {
                        SoundManager.playTrack(-1, 0);
                        if (noSavedResult) {
                            changeScreen(48, 32);
                        } else {
                            changeScreen(44, 32);
                        }
                    } else if (choice == 5) {
                        SoundManager.playTrack(-1, 0);
                        changeScreen(48, 32);
                    }
                } else if (currentMenu.screenId == 31) {
                    changeScreen(33, 4);
                    SoundManager.playTrack(2, 0);
                } else if (currentMenu.screenId == 33) {
                    hasProgress = true;
                    if (stage == 0) {
                        currentMenu.setSoftKeys(2, 13, 3, 10, 1);
                        dirtyRect.union(bottomBar);
                    }
                    // Normally option 0 scores 2 and option 2 scores 0; a starred question swaps
                    // them. Option 1 scores 1 either way.
                    if ((currentMenu.items[choicesItem].choiceIndex == 0 && !isStarred)
                            || (currentMenu.items[choicesItem].choiceIndex == 2 && isStarred)) {
                        answers[stage + 20 * chapter] = 2;
                    } else if (currentMenu.items[choicesItem].choiceIndex == 1) {
                        answers[stage + 20 * chapter] = 1;
                    } else {
                        answers[stage + 20 * chapter] = 0;
                    }

                    stage++;
                    // Within a chapter the same screen shows the next question; after stage 19 the
                    // chapter advances and dialog 65 or 66 opens, or 67 after the third chapter.
                    if (stage < 20) {
                        currentMenu.items[currentMenu.focus.index - 1].setActive(true);
                        questionText = readText(6 + questionOrder[stage + 20 * chapter]);
                        isStarred = consumeStar();
                        currentMenu.focus.children[0].setText(questionText);
                        currentMenu.items[choicesItem].choiceIndex = 1;
                        currentMenu.items[choicesItem].setActive(true);
                    } else {
                        stage = 0;
                        chapter++;
                        if (chapter >= 3) {
                            chapter = 0;
                            loading = true;
                            changeScreen(67, 4);
                        } else {
                            loading = true;
                            if (chapter == 1) {
                                changeScreen(65, 4);
                            } else {
                                changeScreen(66, 4);
                            }
                        }
                    }
                } else if (currentMenu.screenId == 34) {
                    computeTotals();
                    changeScreen(35, 2);
                } else if (currentMenu.screenId == 35) {
                    changeScreen(39, 512);
                } else if (currentMenu.screenId == 32) {
                    firstRun = true;
                    shuffleSlots();
                    changeScreen(36, 4);
                } else if (currentMenu.screenId == 36) {
                    LevelScript.stopTimers();
                    int next;
                    // Option 0 counts a win for this round's parity; the next level script comes
                    // from Tables.pairTable for the round and the option taken.
                    if (currentMenu.items[choicesItem].choiceIndex == 0) {
                        winCounts[pairRound % 2]++;
                        next = Tables.pairTable[pairRound][0];
                    } else {
                        next = Tables.pairTable[pairRound][1];
                    }
                    pairRound++;
                    LevelScript.start(next);
                    StatusBar.softKeysEnabled = false;
                    dirtyRect.union(bottomBar);
                } else if (currentMenu.screenId == 38) {
                    changeScreen(37, 4);
                } else if (currentMenu.screenId == 40) {
                    changeScreen(43, 4);
                } else if (currentMenu.screenId == 43) {
                    changeScreen(41, 4);
                } else if (currentMenu.screenId == 41) {
                    selectedLevel = currentMenu.getFocusedId() - selectBase;
                    changeScreen(42, 4);
                } else if (currentMenu.screenId == 44) {
                    changeScreen(45, 512);
                } else if (currentMenu.screenId == 45) {
                    // The first and last characters of the message text are cut off before it is
                    // sent.
                    messageText = readText(199 + dayOfMonth - 1);
                    messageText = messageText.substring(1, messageText.length() - 1);
                    inputText = "";
                    loading = true;
                    changeScreen(76, 4);
                } else if (currentMenu.screenId == 46) {
                    selectedIndex = currentMenu.getFocusedId() - selectBase;
                    changeScreen(47, 32);
                } else if (currentMenu.screenId == 47) {
                    messageText = readText(199 + selectedIndex);
                    messageText = messageText.substring(1, messageText.length() - 1);
                    inputText = "";
                    loading = true;
                    changeScreen(76, 4);
                } else if (currentMenu.screenId == 48) {
                    selectedIndex = 0;
                    changeScreen(49, 16);
                } else if (currentMenu.screenId == 49) {
                    selectedIndex = currentMenu.getFocusedId() - selectBase;
                    changeScreen(50, 32);
                } else if (currentMenu.screenId == 50) {
                    messageText = readText(231 + selectedIndex);
                    messageText = messageText.substring(1, messageText.length() - 1);
                    inputText = "";
                    loading = true;
                    changeScreen(76, 4);
                } else if (currentMenu.screenId == 9) {
                    // Only row 0, the sound setting, exists on the options screen.
                    optionsFocus = currentMenu.getFocusedId() - selectBase;

                    if (optionsFocus == 0) {
                        loading = true;
                        changeScreen(71, 4);
                    }
                } else if (currentMenu.screenId == 62) {
                    // Confirming the quit dialog ends the loop.
                    state = 255;
                } else if (currentMenu.screenId == 71) {
                    soundOn = !soundOn;
                    loading = true;
                    changeScreen(82, 4);
                } else if (currentMenu.screenId == 63) {
                    // Copies the current answers into the saved set before clearing them, so the
                    // save keeps the finished run.
                    for (choice = 0; choice < 60; ++choice) {
                        savedAnswers[choice] = answers[choice];
                    }
                    noSavedResult = false;
                    resetTimes();
                    saveGame();
                    loading = true;
                    changeScreen(81, 4);
                } else if (currentMenu.screenId == 64) {
                    if (chapter == 0 && stage == 0) {
                        changeScreen(34, 2);
                    } else {
                        changeScreen(33, 2);
                    }
                } else if (currentMenu.screenId == 65 || currentMenu.screenId == 66) {
                    changeScreen(33, 2);
                } else if (currentMenu.screenId == 67) {
                    changeScreen(34, 2);
                } else if (currentMenu.screenId == 70) {
                    changeScreen(38, 4);
                } else if (currentMenu.screenId == 68) {
                    saveGame();
                    changeScreen(22, 4096);
                } else if (currentMenu.screenId == 69) {
                    pairRound = winCounts[1] = winCounts[0] = 0;
                    changeScreen(22, 4096);
                } else if (currentMenu.screenId == 76) {
                    loading = true;
                    // The focused form's focused field holds the typed text.
                    inputText = currentMenu.focus.focus.text;
                    if (!SmsSender.isNumber(inputText)) {
                        changeScreen(86, 4);
                    } else {
                        changeScreen(72, 4);
                    }
                } else if (currentMenu.screenId == 72) {
                    loading = true;
                    changeScreen(77, 4);
                } else if (currentMenu.screenId == 77) {
                    loading = true;
                    if (currentMenu.focus.focus.text.length() != 0) {
                        messageText = messageText + " " + currentMenu.focus.focus.text;
                    }
                    // Pages of 160 characters, rounded up: 161 characters need 2.
                    messagePages = (messageText.length() + 159) / 160;
                    changeScreen(73, 4);
                } else if (currentMenu.screenId == 73) {
                    loading = true;
                    // Sends the message to the number, then shows 85; flags 43 and 45 end that
                    // wait.
                    SmsSender.send(messageText, inputText);
                    changeScreen(85, 4);
                }
            } else if (action == 1) {
                if (currentMenu.screenId == 4) {
                    soundOn = false;
                    changeScreen(3, 4);
                } else if (currentMenu.screenId == 22) {
                    // Back to menu 21 lands on row 0, the row that opens the play menu, through
                    // the cursor slide.
                    selectedIndex = 0;
                    changeScreen(21, 128);
                } else if (currentMenu.screenId == 33) {
                    // Going back clears this question's score and returns to the previous one,
                    // restoring its option by inverting the scoring: a starred answer of 2 selects
                    // option 2, an unstarred answer of 2 selects option 0.
                    answers[stage + 20 * chapter] = 0;
                    --stage;
                    if (stage == 0) {
                        currentMenu.setSoftKeys(2, 13, -1, -1, 1);
                        // At stage 0, progress remains only if a chapter was already finished.
                        hasProgress = chapter != 0;
                        dirtyRect.union(bottomBar);
                    }
                    currentMenu.items[currentMenu.focus.index - 1].setActive(true);
                    questionText = readText(6 + questionOrder[stage + 20 * chapter]);
                    isStarred = consumeStar();
                    currentMenu.focus.children[0].setText(questionText);
                    if (isStarred) {
                        currentMenu.items[choicesItem].choiceIndex = answers[stage + 20 * chapter];
                    } else {
                        currentMenu.items[choicesItem].choiceIndex = 2 - answers[stage + 20 * chapter];
                    }
                    currentMenu.items[choicesItem].setActive(true);
                } else if (currentMenu.screenId == 39) {
                    changeScreen(35, 512);
                } else if (currentMenu.screenId == 42) {
                    changeScreen(41, 4);
                } else if (currentMenu.screenId == 45) {
                    selectedIndex = 0;
                    changeScreen(46, 16);
                } else if (currentMenu.screenId == 47) {
                    changeScreen(46, 16);
                } else if (currentMenu.screenId == 50) {
                    changeScreen(49, 16);
                } else if (currentMenu.screenId == 9) {
                    // Back from options lands on menu 21 row 1, the row that opens options.
                    selectedIndex = 1;
                    changeScreen(21, 128);
                } else if (currentMenu.screenId == 62) {
                    changeScreen(21, 4);
                } else if (currentMenu.screenId == 71) {
                    changeScreen(9, 4);
                } else if (currentMenu.screenId == 64) {
                    // Restarting clears the position, reshuffles every topic and drops into the
                    // first question.
                    stage = 0;
                    chapter = 0;
                    hasProgress = false;

                    shuffleFrom(0);
                    resetTimes();
                    changeScreen(33, 2);
                } else if (currentMenu.screenId == 63) {
                    resetTimes();
                    saveGame();
                    changeScreen(22, 4096);
                } else if (currentMenu.screenId == 68) {
                    // Back from dialog 68: screen 33 is restored from under the dialog, while
                    // chapter dialogs 65 to 67 are rebuilt as dialogs with loading set.
                    if (previousScreen != 33) {
                        loading = true;
                    }
                    changeScreen(previousScreen, 4);
                } else if (currentMenu.screenId == 69) {
                    changeScreen(previousScreen, 4);
                } else if (currentMenu.screenId == 76 || currentMenu.screenId == 73) {
                    changeScreen(lastScreen, 4);
                } else if (currentMenu.screenId == 72) {
                    loading = true;
                    messagePages = messageText.length() / 160 + 1;
                    changeScreen(73, 4);
                } else if (currentMenu.screenId == 77) {
                    loading = true;
                    changeScreen(76, 4);
                }
            } else if (action == 6) {
                if (currentMenu.screenId == 31) {
                    changeScreen(22, 4096);
                } else if (currentMenu.screenId == 33) {
                    loading = true;
                    changeScreen(68, 4);
                } else if (currentMenu.screenId == 34 || currentMenu.screenId == 35
                        || currentMenu.screenId == 39) {
                    // Leaving results: a saved result returns to the play menu; a finished run
                    // reshuffles for the next test and opens dialog 63 to keep or discard it.
                    if (showingSaved) {
                        changeScreen(22, 16);
                        showingSaved = false;
                    } else {
                        loading = true;
                        hasProgress = false;
                        shuffleFrom(0);
                        changeScreen(63, 4);
                    }
                } else if (currentMenu.screenId == 32) {
                    SoundManager.playTrack(-1, 0);
                    changeScreen(22, 4096);
                } else if (currentMenu.screenId == 36 || currentMenu.screenId == 38
                        || currentMenu.screenId == 37) {
                    loading = true;
                    changeScreen(69, 4);
                } else if (currentMenu.screenId == 40 || currentMenu.screenId == 41
                        || currentMenu.screenId == 42) {
                    SoundManager.playTrack(-1, 0);
                    selectedLevel = 0;
                    changeScreen(22, 4096);
                } else if (currentMenu.screenId == 44 || currentMenu.screenId == 45) {
                    SoundManager.playTrack(-1, 0);
                    changeScreen(22, 16);
                } else if (currentMenu.screenId == 46) {
                    SoundManager.playTrack(-1, 0);
                    // Back to the play menu lands on the row that opens screen 44: 3 without a
                    // saved result, 4 with one.
                    selectedIndex = noSavedResult ? 3 : 4;
                    changeScreen(22, 128);
                } else if (currentMenu.screenId == 47) {
                    SoundManager.playTrack(-1, 0);
                    selectedIndex = noSavedResult ? 3 : 4;
                    changeScreen(22, 16);
                } else if (currentMenu.screenId == 48) {
                    changeScreen(22, 16);
                    SoundManager.playTrack(-1, 0);
                } else if (currentMenu.screenId == 49) {
                    SoundManager.playTrack(-1, 0);
                    // Rows 4 and 5 are the ones that open screen 48.
                    selectedIndex = noSavedResult ? 4 : 5;
                    changeScreen(22, 128);
                } else if (currentMenu.screenId == 50) {
                    SoundManager.playTrack(-1, 0);
                    selectedIndex = noSavedResult ? 4 : 5;
                    // Screen 49 changed the row geometry, so the defaults are restored before
                    // leaving.
                    rowsPerCol = 6;
                    rowTop = 35;
                    changeScreen(22, 16);
                } else if (currentMenu.screenId == 7 || currentMenu.screenId == 8
                        || currentMenu.screenId == 5) {
                    changeScreen(21, 16);
                } else if (currentMenu.screenId == 65 || currentMenu.screenId == 66
                        || currentMenu.screenId == 67) {
                    loading = true;
                    changeScreen(68, 4);
                } else if (currentMenu.screenId == 70) {
                    loading = true;
                    changeScreen(69, 4);
                }
            }
        }
        updating = false;
    }

    /**
     * CRC-32 over length bytes of data starting at offset; note that length comes before offset.
     * The mask after the shift makes it a logical shift, and the result is inverted at the end as
     * the standard requires.
     */
    private static int crc32(byte[] data, int length, int offset) {
        int crc = -1;
        int end = length + offset;
        for (int i = offset; i < end; i++) {
            crc = crcTable[(crc ^ data[i]) & 255] ^ crc >> 8 & 16777215;
        }
        return ~crc;
    }

    /**
     * Draws a 116 by 3 outline at (30, 150) and fills it in proportion: progress 50 of 100 fills
     * 58 pixels.
     */
    private void drawProgress(Graphics g, int progress) {
        g.setColor(8360092);
        g.drawRect(30, 150, 116, 3);
        g.fillRect(30, 150, progress * 116 / progressMax, 3);
    }

    /**
     * Rewrites the store from scratch as one record: a boolean, the position, nine question ints
     * and four masks, 1 + 4 + 36 + 32 = 73 bytes. Any error abandons the save and closes the store
     * if it was opened.
     */
    private static void saveGame() {
        RecordStore rs = null;
        try {
            // Deleting first leaves the store with exactly the one record hasRecord checks for.
            RecordStore.deleteRecordStore("AMALoveTest");
            rs = RecordStore.openRecordStore("AMALoveTest", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            dos.writeBoolean(noSavedResult);

            // Position as a slot number: chapter 2, stage 7 gives 47.
            int pos = stage + chapter * 20;
            dos.writeInt(pos);

            // Write the current topic's question order, padded to 9 entries
            int topic = topicOf(pos);
            // Only the current topic's order is stored; loadResources reshuffles the topics after
            // it once the save is loaded.
            for (int i = Tables.topicStarts[topic]; i < Tables.topicStarts[topic + 1]; i++) {
                dos.writeInt(questionOrder[i]);
            }
            // Pads to 9 ints so the record length is fixed for loadSave, whatever the current
            // topic's question count.
            for (int i = 0; i + Tables.topicQuestions[topic] < 9; i++) {
                dos.writeInt(0);
            }

            // Pack answers as bit masks, one mask per value — matches decoding in loadSave
            long mask1 = 0;  // answers value 2
            long mask2 = 0;  // answers value 1
            long mask3 = 0;  // savedAnswers value 2
            long mask4 = 0;  // savedAnswers value 1
            // Each answer becomes a bit in one of two masks, one mask per nonzero value; 60 slots
            // fit in a long.
            for (int bit = 0; bit < 60; bit++) {
                if (answers[bit] == 1) {
                    mask2 |= 1L << bit;
                } else if (answers[bit] == 2) {
                    mask1 |= 1L << bit;
                }
                if (savedAnswers[bit] == 1) {
                    mask4 |= 1L << bit;
                } else if (savedAnswers[bit] == 2) {
                    mask3 |= 1L << bit;
                }
            }

            dos.writeLong(mask1);
            dos.writeLong(mask2);
            dos.writeLong(mask3);
            dos.writeLong(mask4);

            // Write to RMS
            byte[] data = baos.toByteArray();
            rs.addRecord(data, 0, data.length);
            baos.close();
            rs.closeRecordStore();
            System.gc();
        } catch (Exception e) {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                    System.gc();
                } catch (Exception e2) {}
            }
        }
    }
}
