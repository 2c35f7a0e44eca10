import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

/**
 * Starts the MIDlet in MicroEmulator's headless host, in this JVM, and plays it through the
 * canvas's own key handlers. Each test class runs in a JVM of its own (see pom.xml).
 */
final class Driver {
    static GameCanvas canvas;

    static void boot(String... hostArguments) {
        // Headless, so no AWT window is opened.
        System.setProperty("java.awt.headless", "true");
        String[] arguments = new String[hostArguments.length + 2];
        // The host then loads AppMidlet through this JVM's class loader, so AppMidlet.canvas read
        // below is the game's own.
        arguments[0] = "--usesystemclassloader";
        System.arraycopy(hostArguments, 0, arguments, 1, hostArguments.length);
        // The MIDlet's class name goes last, after the host's options.
        arguments[arguments.length - 1] = "AppMidlet";
        org.microemu.app.Headless.main(arguments);
        canvas = AppMidlet.canvas;
        // Both are needed: the dialog flag alone may come before the controller is made.
        waitFor("the dialog", () -> GameCanvas.inDialog && canvas.controller != null);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // Polls every 10 ms for up to 15 s, then fails with what it waited for.
        long end = System.currentTimeMillis() + 15000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            pause(10);
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** A press the game handles once, then the release. */
    static void tap(int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        // Gives the game thread time to act on the press before the next key.
        pause(200);
    }

    static void hold(int keyCode, long millis) {
        canvas.keyPressed(keyCode);
        pause(millis);
        canvas.keyReleased(keyCode);
        pause(150);
    }

    /** Chooses the dialog's row with that label, counting downwards from the top row. */
    static void choose(String label) {
        for (int i = 0; i < 8 && !label.equals(selectedLabel()); i++) {
            // Each tap moves one row down with wrap; eight taps go round five rows more than once,
            // so a label not on offer ends in the error.
            tap(-2);
        }
        if (!label.equals(selectedLabel())) {
            throw new AssertionError("no dialog row " + label);
        }
        tap(-5);
    }

    static String selectedLabel() {
        Object engine = canvas.controller;
        // rows and selected are private to the dialog, so they are read by reflection.
        int[] rows = (int[]) call(engine, "rows");
        return GameCanvas.texts[0][rows[(Integer) field(engine, "selected")]];
    }

    /** New game from the dialog, then waits until level 0 is playing. */
    static void newGame() {
        choose("New game");
        waitForLevel(0);
    }

    static void waitForLevel(int level) {
        waitFor("level " + level, () -> !GameCanvas.inDialog && canvas.loadedLevel == level && canvas.sceneActive
                && canvas.playing && !canvas.progressShown);
    }

    static int[][] actors() {
        return GameCanvas.actors;
    }

    /** Puts the player at the middle of a cell, facing the heading in degrees (0 east, 90 north). */
    static void place(int cellX, int cellY, int heading) {
        // The player leaves the actor map at its old cell before the move and is marked at the new
        // one after it. Cell 4 gives 4 * 64 + 32 = 288, the middle of a 64-unit cell.
        call(null, "clearFromActorMap", 0);
        GameCanvas.actors[9][0] = heading;
        GameCanvas.actors[1][0] = cellX * 64 + 32;
        GameCanvas.actors[2][0] = cellY * 64 + 32;
        call(null, "markInActorMap", 0);
    }

    /** Calls a method of the target, or a static one of GameCanvas when the target is null. */
    static Object call(Object target, String name, Object... arguments) {
        Class<?> type = target == null ? GameCanvas.class : target.getClass();
        for (Method method : type.getDeclaredMethods()) {
            // Matches on name and argument count only; the first method found with both is called.
            if (method.getName().equals(name) && method.getParameterCount() == arguments.length) {
                return invoke(method, target, arguments);
            }
        }
        throw new AssertionError("no method " + name);
    }

    private static Object invoke(Method method, Object target, Object[] arguments) {
        try {
            method.setAccessible(true);
            return method.invoke(target, arguments);
        } catch (ReflectiveOperationException e) {
            // Passes on what the called method threw rather than the reflection wrapper.
            throw new RuntimeException(e.getCause() != null ? e.getCause() : e);
        }
    }

    static Object field(Object target, String name) {
        try {
            java.lang.reflect.Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
