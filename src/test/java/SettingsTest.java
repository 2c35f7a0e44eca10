import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Sound and vibration, switched in the pause menu, are read back from the record store after the
 * MIDlet is closed and started again.
 */
public class SettingsTest {
    @Test
    public void settingsSurviveARestart() throws Exception {
        File home = Files.createTempDirectory("home").toFile();
        System.setProperty("user.home", home.getPath());
        Driver.boot("--rms", "file");
        Driver.newGame();
        GameCanvas first = Driver.canvas;
        Driver.tap(35);
        Driver.tap(56);
        Driver.tap(53);
        Driver.tap(56);
        Driver.tap(53);
        assertFalse(Resources.soundEnabled);
        assertFalse(Resources.vibrationEnabled);
        while (first.menuIndex != 7) {
            Driver.tap(56);
        }
        Driver.tap(53);
        // The store must be written before the second boot reads it.
        Driver.waitFor("the MIDlet closed", () -> !first.gameThread.isAlive());

        // a new start in this JVM: the statics hold their first values again
        AppMidlet.instance = null;
        // Setting these back to true means the asserts below can only pass if the values come from
        // the store.
        Resources.soundEnabled = true;
        Resources.vibrationEnabled = true;
        Driver.boot("--rms", "file");
        assertNotSame(first, Driver.canvas);
        assertFalse(Resources.soundEnabled);
        assertFalse(Resources.vibrationEnabled);
        assertTrue(new File(home, ".microemulator").isDirectory());
    }
}
