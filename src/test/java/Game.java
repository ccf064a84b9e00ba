import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the game the way the host does, in MicroEmulator without a window and
 * through the emulator's own MIDlet class loader, then presses keys and reads the game's static
 * state by reflection through that loader.
 */
final class Game {
    /**
     * MIDP key codes: negative for the soft and navigation keys, the character code of '#' for
     * HASH.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3,
            RIGHT = -4, CLEAR = -8, HASH = 35;
    /**
     * Upper bound in milliseconds for every wait below.
     */
    static final long TIMEOUT = 30000;

    final MIDlet midlet;
    final ClassLoader loader;
    final Object canvas;

    private Game(MIDlet midlet) throws Exception {
        this.midlet = midlet;
        loader = midlet.getClass().getClassLoader();
        // The canvas is the static field game of cMIDlet.
        canvas = get("cMIDlet", "game");
    }

    /** Starts the game with Headless's arguments before the MIDlet's name, and waits for screen 4. */
    static Game start(String... args) throws Exception {
        // Remembered so that a MIDlet left from an earlier start is not taken for the new one.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        String[] all = new String[args.length + 1];
        System.arraycopy(args, 0, all, 0, args.length);
        // Headless takes the MIDlet's class name last.
        all[args.length] = "cMIDlet";
        Headless.main(all);
        long end = System.currentTimeMillis() + TIMEOUT;
        MIDlet midlet;
        while ((midlet = MIDletBridge.getCurrentMIDlet()) == before || midlet == null
                || !midlet.getClass().getName().equals("cMIDlet")) {
            check(end, "the MIDlet did not start");
            Thread.sleep(20);
        }
        Game game = new Game(midlet);
        game.waitScreen(4);
        return game;
    }

    /** Answers the sound question with no and skips the intro: the main menu, row 0. */
    static Game toMainMenu(String... args) throws Exception {
        Game game = start(args);
        game.press(RIGHT_SOFT);
        game.waitScreen(3);
        game.press(LEFT_SOFT);
        game.waitScreen(21);
        return game;
    }

    /** From a new start through the play menu's row to the screen it opens. */
    static Game toPlayMenu(int row, int screen, String... args) throws Exception {
        Game game = toMainMenu(args);
        game.press(SELECT);
        game.waitScreen(22);
        game.selectRow(row);
        game.press(SELECT);
        game.waitScreen(screen);
        return game;
    }

    Object get(String className, String field) throws Exception {
        // Classes are looked up through the MIDlet's loader. A copy loaded by the test's own
        // loader would be a different class with its own statics.
        Field f = loader.loadClass(className).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    void set(String className, String field, Object value) throws Exception {
        Field f = loader.loadClass(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    Object get(String field) throws Exception {
        return get("GameCanvas", field);
    }

    int getInt(String field) throws Exception {
        return ((Integer) get(field)).intValue();
    }

    Object field(Object target, String field) throws Exception {
        Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(target);
    }

    Object call(Object target, String className, String method, Object... args) throws Exception {
        // The first declared method with that name and argument count wins, so overloads with the
        // same count cannot be told apart.
        for (Method m : loader.loadClass(className).getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    String text(int id) throws Exception {
        return (String) call(null, "GameCanvas", "readText", Integer.valueOf(id));
    }

    String list(int list, int item) throws Exception {
        return ((String[][]) get("texts"))[list][item];
    }

    int screen() throws Exception {
        Object menu = get("currentMenu");
        // -1 while no menu is set.
        return menu == null ? -1 : ((Integer) field(menu, "screenId")).intValue();
    }

    /** The index of the focused row of the current menu, as the game reads it. */
    int focused() throws Exception {
        // The focused id is counted from selectBase.
        return ((Integer) call(get("currentMenu"), "StatusBar", "getFocusedId")).intValue()
                - getInt("selectBase");
    }

    /** All text the current menu shows, its lines joined by single spaces. */
    String shown() throws Exception {
        Object menu = get("currentMenu");
        StringBuilder text = new StringBuilder();
        Object[] items = (Object[]) field(menu, "items");
        for (int i = 0; i < ((Integer) field(menu, "itemCount")).intValue(); i++) {
            collect(items[i], text);
        }
        return text.toString().replaceAll("\\s+", " ").trim();
    }

    private void collect(Object widget, StringBuilder text) throws Exception {
        Object[] lines = (Object[]) field(widget, "itemTexts");
        // Widgets without lines or children have null arrays and are skipped.
        for (int i = 0; lines != null && i < ((Integer) field(widget, "itemCount")).intValue(); i++) {
            text.append(' ').append(lines[i]);
        }
        Object[] children = (Object[]) field(widget, "children");
        for (int i = 0; children != null && i < ((Integer) field(widget, "childCount")).intValue(); i++) {
            collect(children[i], text);
        }
    }

    boolean idle() throws Exception {
        int state = getInt("state");
        // States 0 and 3 count as waiting for input, as long as no update is running.
        return (state == 0 || state == 3) && !((Boolean) field(canvas, "updating")).booleanValue();
    }

    /**
     * Presses and releases each key while the game loop is held in its sleep between two passes,
     * as a pass saves the flags, handles the live ones and clears only the saved ones: a key set
     * in the middle of a pass would be handled twice. Then waits until the key's pass is over.
     */
    @SuppressWarnings("removal")
    void press(int... keys) throws Exception {
        Thread loop = (Thread) field(canvas, "loop");
        for (int key : keys) {
            boolean handed = false;
            while (!handed) {
                waitAsleep();
                loop.suspend();
                try {
                    // Checked again after suspending, because the loop may have woken between
                    // waitAsleep and suspend.
                    if (handed = asleep(loop)) {
                        call(canvas, "GameCanvas", "keyPressed", Integer.valueOf(key));
                        call(canvas, "GameCanvas", "keyReleased", Integer.valueOf(key));
                    }
                } finally {
                    // Resumed in finally so a failing call never leaves the loop frozen.
                    loop.resume();
                }
            }
            long end = System.currentTimeMillis() + TIMEOUT;
            // Flag 40 stays set until the game has taken the key.
            while (((Boolean) call(null, "FlagSet", "isFlagSet", Integer.valueOf(40))).booleanValue()) {
                check(end, "key " + key + " was not taken on screen " + screen());
                Thread.sleep(10);
            }
            // Waits for the pass that handled the key to finish.
            waitAsleep();
        }
    }

    /** Whether the thread is in GameCanvas.sleep, the loop's pause between two passes. */
    static boolean asleep(Thread loop) {
        for (StackTraceElement frame : loop.getStackTrace()) {
            if (frame.getMethodName().equals("sleep") && frame.getClassName().equals("GameCanvas")) {
                return true;
            }
        }
        return false;
    }

    /** Waits until the game loop has ended its pass and sleeps. */
    void waitAsleep() throws Exception {
        Thread loop = (Thread) field(canvas, "loop");
        long end = System.currentTimeMillis() + TIMEOUT;
        while (!asleep(loop)) {
            check(end, "the game loop did not sleep on screen " + screen());
            Thread.sleep(1);
        }
    }

    /** Waits until the given screen is shown and the game waits for input. */
    void waitScreen(int id) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (screen() != id || !idle()) {
            check(end, "screen " + id + " did not come; screen " + screen() + ", state " + getInt("state"));
            Thread.sleep(20);
        }
        // A screen counts only once its pass has ended as well.
        waitAsleep();
    }

    /** Waits until the game has decoded the given image to draw it, and returns it. */
    Object waitImage(int id) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT;
        // Entries stay null until the image is first decoded.
        while (((Object[]) get("images"))[id] == null) {
            check(end, "image " + id + " was not drawn on screen " + screen());
            Thread.sleep(5);
        }
        return ((Object[]) get("images"))[id];
    }

    /** Waits until the level script has handed the soft keys back. */
    void waitSoftKeys() throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (!((Boolean) get("StatusBar", "softKeysEnabled")).booleanValue()) {
            check(end, "the soft keys stayed off on screen " + screen());
            Thread.sleep(20);
        }
        waitAsleep();
    }

    /** Moves the focus of a menu down to the given row, from row 0. */
    void selectRow(int row) throws Exception {
        // Counts from row 0, so the focus must be on row 0 first.
        for (int i = 0; i < row; i++) {
            press(DOWN);
        }
    }

    /** Ends the game loop, as the game's own exit does, and waits until the MIDlet is destroyed. */
    void stop() throws Exception {
        set("GameCanvas", "state", Integer.valueOf(255));
        waitDestroyed();
    }

    void waitDestroyed() throws Exception {
        ((Thread) field(canvas, "loop")).join(TIMEOUT);
        // The MIDlet can outlive the loop briefly, so its removal is polled too.
        long end = System.currentTimeMillis() + TIMEOUT;
        while (MIDletBridge.getCurrentMIDlet() == midlet) {
            check(end, "the MIDlet was not destroyed");
            Thread.sleep(20);
        }
    }

    static void check(long end, String what) {
        if (System.currentTimeMillis() > end) {
            // Fails the test once the deadline has passed.
            throw new AssertionError(what);
        }
    }
}
