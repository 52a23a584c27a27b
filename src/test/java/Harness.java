import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMIDlet once per test JVM in MicroEmulator's Headless host, which paints the canvas
 * and loads the MIDlet's resources, and reaches the running game's classes through the MIDlet's
 * class loader. Keys reach GameMIDlet.canvas as a player's do, through MicroEmulator's event
 * queue: pressed, released a frame later.
 */
final class Harness {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

    private static ClassLoader loader;
    private static final ByteArrayOutputStream log = new ByteArrayOutputStream();

    private Harness() {
    }

    static synchronized void start() throws Exception {
        if (loader != null) {
            return;
        }
        PrintStream out = System.out;
        System.setOut(new PrintStream(new Tee(out), true));
        System.setErr(new PrintStream(new Tee(System.err), true));
        Headless.main(new String[] {"GameMIDlet"});
        await("the MIDlet starts", () -> MIDletBridge.getCurrentMIDlet() != null, 20000);
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        // BowlingGame must not be touched before the first paint builds it: its class reads the
        // screen size once.
        await("the game is built", () -> get("GameMIDlet", "canvas") != null
                && get(get("GameMIDlet", "canvas"), "game") != null, 20000);
    }

    /** Everything the game printed so far. */
    static String log() {
        synchronized (log) {
            return log.toString();
        }
    }

    static Class<?> type(String name) {
        try {
            return Class.forName(name, true, loader);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    /** owner is a class name for a static member, else the object. */
    private static Field field(Object owner, String name) throws Exception {
        Class<?> c = owner instanceof String ? type((String) owner) : owner.getClass();
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    static Object get(Object owner, String name) {
        try {
            return field(owner, name).get(owner instanceof String ? null : owner);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static int num(Object owner, String name) {
        Object v = get(owner, name);
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }

    static void set(Object owner, String name, Object value) {
        try {
            field(owner, name).set(owner instanceof String ? null : owner, value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls the method of that name and argument count. */
    static Object call(Object owner, String name, Object... args) {
        Class<?> c = owner instanceof String ? type((String) owner) : owner.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(owner instanceof String ? null : owner, args);
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** Builds an object of a game class with the constructor of that argument count. */
    static Object make(String name, Object... args) {
        for (java.lang.reflect.Constructor<?> c : type(name).getDeclaredConstructors()) {
            if (c.getParameterCount() == args.length) {
                try {
                    c.setAccessible(true);
                    return c.newInstance(args);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    static Object game() {
        return get("BowlingGame", "instance");
    }

    /** The lines the current menu shows. */
    static String[] lines() {
        return (String[]) get(game(), "lines");
    }

    /** A field of the current BowlingGame, or -1 while the next one is being built. */
    static int game(String name) {
        Object game = game();
        return game == null ? -1 : num(game, name);
    }

    /**
     * Polls the condition. The frame loop changes the game meanwhile, so a condition that reads a
     * screen still being built counts as not met yet.
     */
    static void await(String what, BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        RuntimeException last = null;
        while (true) {
            try {
                if (condition.getAsBoolean()) {
                    return;
                }
            } catch (IllegalStateException | NullPointerException e) {
                last = e;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting until " + what, last);
            }
            Thread.sleep(5);
        }
    }

    /** Waits until a frame has taken in the keys as they are now and has finished. */
    private static void nextFrame() throws InterruptedException {
        Object canvas = get("GameMIDlet", "canvas");
        await("a frame runs", () -> num("GameCanvas", "keysPrev") == num("GameCanvas", "keysHeld"), 5000);
        // paint records its start time in lastTime when it ends, so a later time means the frame
        // that took the keys in is over, unless that frame ended the program.
        long now = System.currentTimeMillis();
        await("the frame ends", () -> get("GameMIDlet", "canvas") == null || ((Long) get(canvas, "lastTime")) > now, 5000);
    }

    /**
     * Sends the key as the phone's keypad does, through MicroEmulator's event queue, which also
     * runs the paints, and waits until the canvas has it.
     */
    private static void key(int keyCode, boolean down) throws InterruptedException {
        if (get("GameMIDlet", "canvas") == null) {
            return; // the program has ended
        }
        int before = num("GameCanvas", "keysHeld");
        DisplayAccess display = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
        if (down) {
            display.keyPressed(keyCode);
        } else {
            display.keyReleased(keyCode);
        }
        await("the key arrives", () -> num("GameCanvas", "keysHeld") != before || get("GameMIDlet", "canvas") == null, 5000);
    }

    static void press(int... keyCodes) throws InterruptedException {
        for (int keyCode : keyCodes) {
            key(keyCode, true);
            nextFrame();
            key(keyCode, false);
            nextFrame();
        }
    }

    /** The phone hides the game for this long: the frame after it finds its last frame that far back. */
    static void hide(long millis) {
        Object canvas = get("GameMIDlet", "canvas");
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(
                () -> set(canvas, "lastTime", System.currentTimeMillis() - millis));
    }

    /** Holds a key down for a while, as a player scrolling does. */
    static void hold(int keyCode, long millis) throws InterruptedException {
        key(keyCode, true);
        Thread.sleep(millis);
        key(keyCode, false);
        nextFrame();
    }

    /** Starts the game and answers the music question with no. */
    static void toMainMenu() throws Exception {
        start();
        await("the menus open", () -> game("mode") == 3 && game("state") == 2, 20000);
        if (game("menu") == 1) {
            press(SOFT2);
        }
        await("the main menu", () -> game("menu") == 3, 10000);
    }

    /** Picks an item of the menu shown by pressing down until it shows, then fire. */
    static void choose(int item) throws InterruptedException {
        await("the menu takes choices", () -> game("state") == 2, 5000);
        while (game("selection") != item) {
            press(DOWN);
        }
        press(FIRE);
    }

    static void openMainMenuItem(int item) throws InterruptedException {
        await("the main menu", () -> game("menu") == 3, 10000);
        choose(item);
    }

    /** Waits until the menu shows and, past the fade and the backdrop's intro, takes keys. */
    static void awaitMenu(int menu) throws InterruptedException {
        await("menu " + menu, () -> game("menu") == menu && game("state") == 2, 10000);
    }

    /** In the bowler selection (mode 6), the three lanes in view have slid in and stand still. */
    static void lanesIn() throws InterruptedException {
        await("the lanes slide in", () -> {
            Object game = game();
            if (num(game, "mode") != 6) {
                return false;
            }
            Object[] lanes = (Object[]) get(game, "backgrounds");
            for (int i = num(game, "firstColumn"); i < num(game, "firstColumn") + 3; i++) {
                if (num(lanes[i], "moving") == 1 || (Integer) call(lanes[i], "getOffset", 0) != 0) {
                    return false;
                }
            }
            return true;
        }, 10000);
    }

    /** The lane of the current game, once the loader has built it. */
    static Object screen() {
        Object game = game();
        return game == null ? null : get(game, "bowlingScreen");
    }

    static int screen(String name) {
        Object screen = screen();
        return screen == null ? -1 : num(screen, name);
    }

    /** Opens the lane for the game type and bowlers given, as the loading screen does. */
    static void startLane(int gameType, int playersSelection, int... bowlers) throws InterruptedException {
        set("BowlingGame", "gameType", gameType);
        set("BowlingGame", "playersSelection", playersSelection);
        byte[] characters = (byte[]) get("BowlingGame", "selectedCharacters");
        for (int i = 0; i < bowlers.length; i++) {
            characters[i] = (byte) bowlers[i];
        }
        switchTo(7);
        await("the lane opens", () -> game("mode") == 7 && screen() != null, 20000);
    }

    /**
     * Ends the roll under way with these pins down, as if the ball had reached the pit: the ball
     * is put at the end of the lane and update case 6 switches to the pin-deck view.
     */
    static void endRoll(int... pins) {
        Object screen = screen();
        Object[] bodies = (Object[]) get(screen, "pins");
        for (int pin : pins) {
            set(bodies[pin], "fallen", true);
            set(bodies[pin], "collided", true);
            set(bodies[pin], "animation", (byte) 2);
        }
        set(get(screen, "ball"), "posY", 132792);
        set(screen, "gameState", 6);
    }

    static final int[] ALL_PINS = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};

    /** Waits for the next turn, ends its roll with these pins down and waits until it is scored. */
    static void roll(int... pins) throws InterruptedException {
        Object screen = screen();
        await("a turn starts", () -> screen() != screen || screen("gameState") == 2 || screen("gameState") == 1
                || screen("gameState") == 5 || screen("gameState") == 6, 20000);
        if (screen() != screen) {
            return;
        }
        endRoll(pins);
        await("the roll is scored", () -> screen() != screen || screen("gameState") == 8, 20000);
        await("the next turn or the results", () -> screen() != screen || screen("gameState") == 0, 20000);
    }

    static void assertCleanLog() {
        String log = log();
        if (log.contains("Exception") || log.contains("Error creating")) {
            throw new AssertionError("the game logged an error:\n" + log);
        }
    }

    /** Builds the next screen as the frame loop does when updateFrame returns a mode. */
    static void switchTo(int mode) throws InterruptedException {
        Object old = game();
        long end = System.currentTimeMillis() + 5000;
        // A frame that is running when the field is set overwrites it with updateFrame's result.
        while (game() == old) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("mode " + mode + " is not built");
            }
            set(get("GameMIDlet", "canvas"), "nextGame", mode);
            Thread.sleep(20);
        }
    }

    private static final class Tee extends java.io.OutputStream {
        private final PrintStream target;

        Tee(PrintStream target) {
            this.target = target;
        }

        @Override
        public void write(int b) {
            synchronized (log) {
                log.write(b);
            }
            target.write(b);
        }
    }
}
