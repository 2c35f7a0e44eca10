/*
 * Checks the pause menu on one running game, with rows indexed 0 continue, 1 sound, 2 vibration, 3
 * detail, 4 render mode, 5 restart level, 6 end game and 7 exit. The tests run in name order
 * because each one leaves play going for the next, and f ends the game thread last. Keys: 35 '#',
 * 50 '2', 52 '4', 53 '5', 56 '8'.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The pause menu ('#'): continue, sound, vibration, detail, render mode, restart level, end game
 * and exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    static GameCanvas canvas;

    @BeforeClass
    public static void start() {
        Driver.boot();
        Driver.newGame();
        canvas = Driver.canvas;
    }

    /** Opens the menu on a row: '#', held for a while as a hand holds it, then '8' down from the top. */
    static void openAt(int row) {
        Driver.hold(35, 300);
        assertTrue(canvas.menuShown);
        // Each '8' moves the highlight down one row, so row 3 takes three taps from row 0.
        while (canvas.menuIndex != row) {
            Driver.tap(56);
        }
    }

    @Test
    public void a_theMenuPausesPlayAndContinueCloses() {
        openAt(0);
        // Play stops while the menu is shown.
        assertFalse(canvas.playing);
        Driver.tap(53);
        assertFalse(canvas.menuShown);
        Driver.waitFor("play going on", () -> canvas.playing);
    }

    @Test
    public void b_soundAndVibrationSwitch() {
        openAt(1);
        Driver.tap(53);
        // '5' switches the highlighted setting. Each switch is undone before the menu closes, so
        // later tests keep sound and vibration on.
        assertFalse(Resources.soundEnabled);
        Driver.tap(56);
        Driver.tap(53);
        assertFalse(Resources.vibrationEnabled);
        Driver.tap(53);
        assertTrue(Resources.vibrationEnabled);
        Driver.tap(50);
        Driver.tap(53);
        assertTrue(Resources.soundEnabled);
        Driver.tap(35);
        assertFalse(canvas.menuShown);
    }

    @Test
    public void c_detailAndRenderModeStep() {
        openAt(3);
        Driver.tap(53);
        // Detail steps 0, 1, 2 and wraps back to 0; distance shading is on at 2 and off again at
        // 0.
        assertEquals(1, GameCanvas.qualityLevel);
        Driver.tap(53);
        assertEquals(2, GameCanvas.qualityLevel);
        assertTrue(GameCanvas.distanceShading);
        Driver.tap(53);
        assertEquals(0, GameCanvas.qualityLevel);
        assertFalse(GameCanvas.distanceShading);
        Driver.tap(56);
        Driver.tap(53);
        // On the render mode row, '5' gives 3 and '4' then gives 1.
        assertEquals(3, GameCanvas.renderMode);
        Driver.tap(52);
        assertEquals(1, GameCanvas.renderMode);
        Driver.tap(35);
    }

    @Test
    public void d_restartLevel() {
        // Moving the player to row 3 first makes the restart visible as y going from 3 * 64 + 32 =
        // 224 back to 96.
        Driver.place(4, 3, 270);
        openAt(5);
        Driver.tap(53);
        Driver.waitFor("the start", () -> !canvas.menuShown && Driver.actors()[2][0] == 1 * 64 + 32);
    }

    @Test
    public void e_endGameOpensTheDialog() {
        openAt(6);
        Driver.tap(53);
        Driver.waitFor("the dialog", () -> GameCanvas.inDialog);
        // Ending the game resets the level to 0 and the progress to 1 and leaves New game
        // selected. A new game is then started so that f has a menu to open.
        assertEquals(0, Resources.level);
        assertEquals(1, Resources.progress);
        assertEquals("New game", Driver.selectedLabel());
        Driver.newGame();
    }

    @Test
    public void f_exitEndsTheMidlet() {
        openAt(7);
        Driver.tap(53);
        assertFalse(canvas.running);
        // Driver.waitFor fails after 15 seconds if the thread is still alive.
        Driver.waitFor("the game thread to end", () -> !canvas.gameThread.isAlive());
    }
}
