/*
 * Exercises play on level 0. Before each test, loadedLevel -1 makes the game thread load level 0
 * afresh, as the dialog does, so the tests need no fixed order. The actor table has one column per
 * actor, with column 0 the player. Row 0 holds the type (0 for the dead player, below 0 for a
 * corpse), rows 1 and 2 hold x and y at 64 units a cell, row 9 the heading in degrees, and row 12
 * the health. Keys: 48 '0', 42 '*', 50 '2', 52 '4', 53 '5', 54 '6', 56 '8', 57 '9'.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The in-play jobs on level 0 (ll0): two rooms joined by a door at (4, 5), the start at (4, 1),
 * pickups in the first room, two enemies and the exit in the second.
 */
public class PlayTest {
    static GameCanvas canvas;
    static int[][] actors;

    @BeforeClass
    public static void start() {
        Driver.boot();
        assertTrue(GameCanvas.inDialog);
        Driver.newGame();
        canvas = Driver.canvas;
    }

    /** Every test starts from a fresh level 0, as the dialog starts it. */
    @Before
    public void restart() {
        canvas.loadedLevel = -1;
        Driver.waitForLevel(0);
        actors = Driver.actors();
    }

    @Test
    public void theDialogStartsTheLevel() {
        assertEquals(1, actors[0][0]);
        assertEquals(4 * 64 + 32, actors[1][0]);
        assertEquals(1 * 64 + 32, actors[2][0]);
        assertEquals(100, actors[12][0]);
        assertEquals(50, GameCanvas.weaponStock[0][1]);
        // Columns 1 and 2 hold type 2, the two enemies.
        assertEquals(2, actors[0][1]);
        assertEquals(2, actors[0][2]);
        // the view holds the wall and the door straight ahead
        int middle = GameCanvas.viewHeight / 2 * GameCanvas.viewWidth + GameCanvas.viewWidth / 2;
        // The frame buffer is row-major, so the centre pixel index is viewHeight / 2 * viewWidth +
        // viewWidth / 2. A 128 x 96 view gives 48 * 128 + 64 = 6208.
        Driver.waitFor("the door in view", () -> GameCanvas.frameBuffer[middle] != 0);
    }

    @Test
    public void keysMoveTurnAndStrafeWithCollision() {
        Driver.place(4, 2, 270);
        Driver.tap(50);
        // Facing 270, '2' moves toward larger y and '8' moves back.
        assertTrue(actors[2][0] > 2 * 64 + 32);
        int y = actors[2][0];
        Driver.tap(56);
        assertTrue(actors[2][0] < y);
        Driver.tap(52);
        // '4' turns by +5 degrees, 270 to 275, and '6' by -5, so two taps give 265.
        assertEquals(275, actors[9][0]);
        Driver.tap(54);
        Driver.tap(54);
        assertEquals(265, actors[9][0]);
        Driver.place(4, 2, 270);
        Driver.tap(57);
        // '9' steps sideways, here toward smaller x.
        assertTrue(actors[1][0] < 4 * 64 + 32);
        // walking into the west wall stops the player's radius short of it
        Driver.place(1, 2, 180);
        Driver.hold(50, 1000);
        // The wall face is at x 64, so x between 94 and 100 keeps the player 30 to 36 units off
        // it.
        assertTrue(actors[1][0] >= 64 + 30 && actors[1][0] <= 64 + 36);
    }

    @Test
    public void theDoorOpensNearThePlayerAndClosesAgain() {
        int[] door = GameCanvas.doorTable[0];
        // door[1] and door[2] hold the door's cell; door[5] is its opening, from 0 shut to 63
        // open.
        assertEquals(4, door[1]);
        assertEquals(5, door[2]);
        assertEquals(0, door[5]);
        Driver.place(4, 3, 270);
        Driver.waitFor("the door open", () -> door[5] == 63);
        Driver.place(4, 4, 270);
        Driver.hold(50, 1200);
        // Holding '2' carries the player through the open door, past y 6 * 64 = 384.
        assertTrue("through the door", actors[2][0] > 6 * 64);
        Driver.place(4, 1, 270);
        // Four rows away, at the start cell, the door shuts again.
        Driver.waitFor("the door shut", () -> door[5] == 0);
    }

    @Test
    public void pickupsRaiseHealthAndAmmoAndGiveAWeapon() {
        actors[12][0] = 50;
        Driver.place(1, 3, 0);
        // A health pickup adds 25, taking 50 to 75, and empties its itemMap cell.
        Driver.waitFor("health", () -> actors[12][0] == 75);
        assertEquals(0, GameCanvas.itemMap[1][3]);
        assertNotNull(SoundManager.players);
        Driver.place(4, 3, 0);
        // The weapon pickup gives weapon 1 with 10 rounds and selects it; the ammo pickup then
        // adds 10.
        Driver.waitFor("weapon 1", () -> GameCanvas.weaponStock[1][0] == 1 && GameCanvas.weaponStock[1][1] == 10);
        assertEquals(1, GameCanvas.currentWeapon);
        Driver.place(7, 3, 0);
        Driver.waitFor("ammo", () -> GameCanvas.weaponStock[1][1] == 20);
        // '0' cycles the weapons that are owned and loaded
        Driver.tap(48);
        assertEquals(0, GameCanvas.currentWeapon);
        Driver.tap(48);
        assertEquals(1, GameCanvas.currentWeapon);
    }

    @Test
    public void firingSpendsAmmoAndKillsAnEnemy() {
        Driver.place(2, 6, 270);
        Driver.tap(53);
        // Each shot spends one round. The first hit leaves enemy 1 at 10 health, and the second
        // shot kills it.
        assertEquals(49, GameCanvas.weaponStock[0][1]);
        Driver.waitFor("a hit", () -> actors[12][1] == 10);
        Driver.pause(900);
        Driver.tap(53);
        Driver.waitFor("a corpse", () -> actors[0][1] < 0);
        assertEquals(48, GameCanvas.weaponStock[0][1]);
    }

    @Test
    public void anEnemyTurnsTowardThePlayerAndShoots() {
        Driver.place(4, 8, 0);
        // enemy 2 stands two cells east of the player, and turns west to face it
        Driver.waitFor("the enemy facing the player", () -> actors[9][2] == 180);
        // Any health below 100 counts as a shot taken.
        Driver.waitFor("a shot", () -> actors[12][0] < 100);
    }

    @Test
    public void anEnemyTwoCellsAheadStandsInTheView() {
        Driver.place(6, 6, 270);
        int width = GameCanvas.viewWidth;
        // Scans the upper half, within 8 columns of the centre, for a pixel whose red minus 60
        // still beats green and blue. For example, 0xA03020 passes (100 against 48 and 32), while
        // grey 0x606060 fails (36 against 96).
        Driver.waitFor("enemy red above the horizon", () -> {
            for (int i = 0; i < GameCanvas.viewHeight / 2 * width; i++) {
                int pixel = GameCanvas.frameBuffer[i];
                int red = (pixel >> 16 & 0xff) - 60;
                if (Math.abs(i % width - width / 2) < 8 && red > (pixel >> 8 & 0xff) && red > (pixel & 0xff)) {
                    return true;
                }
            }
            return false;
        });
        // seen from the living player's eye, not from one sunk at death
        assertEquals(GameCanvas.defaultEyeHeight, GameCanvas.eyeHeight);
    }

    @Test
    public void starShowsTheAutomap() {
        assertFalse(GameCanvas.mapShown);
        // '*' toggles the automap, which fades in to at least 154 and back out to 0.
        Driver.tap(42);
        assertTrue(GameCanvas.mapShown);
        Driver.waitFor("the map faded in", () -> GameCanvas.mapFadeLevel >= 154);
        Driver.tap(42);
        Driver.waitFor("the map faded out", () -> GameCanvas.mapFadeLevel <= 0);
    }
}
