/*
 * Drives the MIDlet under MicroEmulator for the tests. start launches it once per JVM and waits
 * for the main menu, and press, hold and choose feed keys through Midlet.main. waitFor polls a
 * condition, record reads a record store, and get, set and call reach private members by
 * reflection, static ones when given a Class.
 */
package app;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/** Starts app.Midlet in MicroEmulator headless, in this JVM, and plays it through its keys. */
final class Game {
    /**
     * Key codes as the tests pass them to keyPressed; 35 is the MIDP code of the pound key.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, POUND = 35;

    static void start() {
        // Midlet.main is set once the MIDlet runs, so later calls only wait for the main menu. A
        // test that leaves the game elsewhere makes the next start time out.
        if (Midlet.main == null) {
            Headless.main(new String[] {"--appclassloader", "system", "app.Midlet"});
        }
        waitFor(() -> inMainMenu(), 15000);
    }

    static boolean inMainMenu() {
        // menuItems is compared by identity with Midlet.MenuMain, so another array with the same
        // labels does not count.
        return MainCanvas.inMenu && (Integer) get(MainCanvas.class, "menuState") == 1 && get(MainCanvas.class, "menuItems") == Midlet.MenuMain;
    }

    /**
     * Polls every 20 ms and fails with an AssertionError once ms milliseconds have passed.
     */
    static void waitFor(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A press and release that the game loop takes as one key action. The loop drops a key that
     * comes while it updates a frame, so the press comes in the idle part of a frame.
     */
    static void press(int code) {
        // A change of frameTime marks a new frame, and the 40 ms pause places the press after that
        // frame's start. The 200 ms after release gives the loop time before the caller reads
        // state.
        long frame = MainCanvas.frameTime;
        waitFor(() -> MainCanvas.frameTime != frame, 5000);
        sleep(40);
        Midlet.main.keyPressed(code);
        sleep(60);
        Midlet.main.keyReleased(code);
        sleep(200);
    }

    /**
     * Unlike press, this is not tied to a frame: the key stays down across frames, as walking
     * needs.
     */
    static void hold(int code, long ms) {
        Midlet.main.keyPressed(code);
        sleep(ms);
        Midlet.main.keyReleased(code);
        sleep(100);
    }

    static String selected() {
        return ((String[]) get(MainCanvas.class, "menuItems"))[(Integer) get(MainCanvas.class, "selectedIndex")];
    }

    /** Moves the cursor down to the entry and picks it with FIRE. */
    static void choose(String entry) {
        // At most 12 DOWN presses; a longer way or a missing entry ends in an AssertionError.
        for (int i = 0; i < 12 && !entry.equals(selected()); i++) {
            press(DOWN);
        }
        if (!entry.equals(selected())) {
            throw new AssertionError("no entry " + entry);
        }
        press(FIRE);
    }

    static int state() {
        return (Integer) get(MainCanvas.screen, "state");
    }

    static byte[] record(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            // The store is opened without creating it. Only a store holding exactly one record
            // yields bytes; any other count gives null.
            return rs.getNumRecords() == 1 ? rs.getRecord(1) : null;
        } finally {
            rs.closeRecordStore();
        }
    }

    /** Reads a field, static when target is a Class. */
    static Object get(Object target, String name) {
        try {
            Field field = field(target, name);
            return field.get(target instanceof Class ? null : target);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            field(target, name).set(target instanceof Class ? null : target, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Picks the first method declared on the class itself with that name and argument count,
     * ignoring superclasses. An exception the method throws comes back as the RuntimeException's
     * cause.
     */
    static Object call(Object target, String name, Object... args) {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                try {
                    method.setAccessible(true);
                    return method.invoke(target instanceof Class ? null : target, args);
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException(e.getCause() != null ? e.getCause() : e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    /**
     * Walks up the superclasses until the field is found, and rethrows NoSuchFieldException past
     * Object.
     */
    private static Field field(Object target, String name) throws NoSuchFieldException {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        while (true) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
                if (type == null) {
                    throw e;
                }
            }
        }
    }
}
