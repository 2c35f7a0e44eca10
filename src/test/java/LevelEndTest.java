/*
 * Drives one booted game through a fixed sequence, so the tests run in name order and each starts
 * where the previous one left off. Test a dies and restarts level 0, b wins level 0 and moves to
 * level 1, c takes a hit there, and d wins level 1, the last, for the ending. Key code 53 is '5'.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * Death restarts the level; reaching the exit wins it and leads to the next level, and after the
 * last one to the ending.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelEndTest {
    static GameCanvas canvas;

    @BeforeClass
    public static void start() {
        Driver.boot();
        Driver.newGame();
        canvas = Driver.canvas;
    }

    static void waitForBanner() {
        // The next key press acts on the banner, so the wait requires it to be both shown and
        // waiting for a key.
        Driver.waitFor("the banner taking a key", () -> canvas.bannerActive && canvas.bannerAwaitingKey);
    }

    @Test
    public void a_deathShowsTheBannerAndAKeyRestartsTheLevel() {
        int[][] actors = Driver.actors();
        // an enemy two cells away finishes off a player with 1 health left
        actors[12][0] = 1;
        // Heading 0 faces east, and Driver.place puts the player at the cell's centre, x 4 * 64 +
        // 32 = 288.
        Driver.place(4, 8, 0);
        Driver.waitFor("the player killed", () -> actors[0][0] == 0);
        waitForBanner();
        assertFalse(canvas.levelWon);
        assertEquals("You are dead", GameCanvas.texts[3][0]);
        Driver.tap(53);
        // Health back at 100 marks the restart, and the next checks put the player on the start
        // row again, y 1 * 64 + 32 = 96.
        Driver.waitFor("the level restarted", () -> !canvas.bannerActive && Driver.actors()[12][0] == 100);
        assertEquals(0, canvas.loadedLevel);
        assertEquals(1 * 64 + 32, Driver.actors()[2][0]);
    }

    @Test
    public void b_theExitWinsTheLevelAndTheDialogOffersTheNextOne() {
        Driver.place(4, 10, 90);
        waitForBanner();
        assertTrue(Driver.actors()[0][0] > 0);
        assertTrue(canvas.levelWon);
        assertFalse(canvas.gameCompleted);
        // the key is released only once the dialog is open
        Driver.hold(53, 300);
        Driver.waitFor("the dialog", () -> GameCanvas.inDialog);
        // Winning level 0 raised the progress to 2, which puts Next level on the dialog; choosing
        // it sets Resources.level to 2 - 1 = 1.
        assertEquals(2, Resources.progress);
        Driver.choose("Next level");
        Driver.waitForLevel(1);
        Driver.pause(300);
        // The new level hands weapon 0 its 50 rounds again.
        assertEquals(50, GameCanvas.weaponStock[0][1]);
    }

    @Test
    public void c_theStrongEnemysHitVibrates() throws Exception {
        Field field = DeviceFactory.class.getDeclaredField("device");
        field.setAccessible(true);
        Device device = DeviceFactory.getDevice();
        int[] vibrations = new int[1];
        // Swaps MicroEmulator's current device for a proxy that counts vibrate calls and forwards
        // every call to the real device, which the last line puts back.
        field.set(null, Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] {Device.class},
                (proxy, method, arguments) -> {
                    if (method.getName().equals("vibrate")) {
                        vibrations[0]++;
                    }
                    return method.invoke(device, arguments);
                }));
        assertTrue(Resources.vibrationEnabled);
        // the strong enemy stands at (8, 10) in the exit room of level 1
        Driver.place(8, 8, 270);
        Driver.waitFor("a heavy hit", () -> vibrations[0] > 0);
        // Health at 90 or less means the hit took at least 10.
        Driver.waitFor("10 health taken", () -> Driver.actors()[12][0] <= 90);
        field.set(null, device);
    }

    @Test
    public void d_theLastLevelLeadsToTheEnding() {
        Driver.place(9, 8, 0);
        waitForBanner();
        // Level 1's exit ends the whole game, not just one level.
        assertTrue(canvas.gameCompleted);
        Driver.tap(53);
        Driver.waitFor("the dialog", () -> GameCanvas.inDialog);
        assertTrue(GameEngine.gameCompleted);
        // Progress is back at 1 after the ending. GameEngine.gameCompleted, which keeps Next level
        // off the dialog, stays set until New game clears it.
        assertEquals(1, Resources.progress);
        Driver.choose("New game");
        Driver.waitForLevel(0);
        assertFalse(GameEngine.gameCompleted);
    }
}
