import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rules under the jobs, on level 0: key mapping and held keys, collision, the wall and door
 * ray hits, damage by difficulty and the data reader. From b_ on, the pause menu holds play still.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest {
    static GameCanvas canvas;
    static int[][] actors;

    @BeforeClass
    public static void start() {
        // Booted once for the whole class, so every test shares this game and must put back any
        // static or actor value it changes.
        Driver.boot();
        Driver.newGame();
        canvas = Driver.canvas;
        actors = Driver.actors();
    }

    static int mapKey(int key) {
        return (Integer) Driver.call(null, "mapKey", key);
    }

    @Test
    public void a_keysMapAndHeldTurnsSpeedUp() {
        assertEquals(21, mapKey(-6));
        assertEquals(22, mapKey(-7));
        assertEquals(20, mapKey(-5));
        assertEquals(1, mapKey(-1));
        assertEquals(6, mapKey(-2));
        assertEquals(2, mapKey(-3));
        assertEquals(5, mapKey(-4));
        assertEquals(53, mapKey(53));
        assertEquals(42, mapKey(42));
        // the up arrow walks like '2'
        Driver.place(4, 2, 270);
        Driver.tap(-1);
        // Tiles are 64 units wide, so 2 * 64 + 32 = 160 is the middle of tile 2; one tap must
        // carry the actor past it.
        assertTrue(actors[2][0] > 2 * 64 + 32);
        // a turn key held for over a second turns by 2 and 3 steps a tick after 130 and 230 ms
        Driver.place(4, 2, 0);
        Driver.hold(52, 1200);
        assertTrue("turned " + actors[9][0], actors[9][0] > 100);
        // the right soft key opens the pause menu, which holds play still for the tests below
        Driver.tap(-7);
        // Tests run in name order, so this menu stays open through b_ to e_.
        assertTrue(canvas.menuShown);
    }

    static boolean canEnter(int tileX, int tileY) {
        return (Boolean) Driver.call(null, "canEnter", 0, tileX, tileY, 0);
    }

    @Test
    public void b_collision() {
        assertTrue(canEnter(2, 2));
        assertFalse(canEnter(0, 2));
        assertFalse(canEnter(-1, 2));
        assertFalse(canEnter(9, 2));
        // Shifting right by 6 divides by 64, turning the actor's position into a tile, which an
        // actor blocks.
        assertFalse(canEnter(actors[1][1] >> 6, actors[2][1] >> 6));
        int[] door = GameCanvas.doorTable[0];
        // An opening of 40 still blocks the tile and 48 lets it through; it goes back to 0 so c_
        // starts with a closed door.
        door[5] = 40;
        assertFalse(canEnter(4, 5));
        door[5] = 48;
        assertTrue(canEnter(4, 5));
        door[5] = 0;
    }

    static int[] traceWall(int hitX, int hitY, int cellX, int cellY, int dirX) {
        int[] lane = new int[9];
        int[] hit = (int[]) Driver.call(null, "traceWall", false, hitX, 0, 0, hitY, cellX, cellY, 0, dirX, 64L << 13, lane, 0, 0, 0, 0, 0, 0);
        // lane[0] is set to Integer.MAX_VALUE only when something is hit.
        assertEquals(hit[0] != 0 ? Integer.MAX_VALUE : 0, lane[0]);
        return hit;
    }

    @Test
    public void c_wallAndDoorRayHits() {
        // a wall gives its code, the column in the cell (mirrored for rays going east) and the depth
        assertArrayEquals(new int[] {1, 10, 0, 68, 9}, traceWall(10, 150, 0, 2, -1));
        // Going east the column is mirrored: 63 - 10 = 53.
        assertArrayEquals(new int[] {1, 53, 0, 68, 9}, traceWall(10, 150, 0, 2, 1));
        // a door gives its texture row, its column shifted by how far it is open
        int[] door = GameCanvas.doorTable[0];
        assertEquals(0, ((int[]) Driver.call(null, "findDoor", 4, 5))[0]);
        assertArrayEquals(new int[] {-1, 0, 0}, (int[]) Driver.call(null, "findDoor", 1, 1));
        assertArrayEquals(new int[] {2, 20}, firstTwo(traceWall(4 * 64 + 20, 5 * 64, 4, 5, -1)));
        door[5] = 30;
        // The opening shifts the column: 20 + 30 = 50.
        assertArrayEquals(new int[] {2, 50}, firstTwo(traceWall(4 * 64 + 20, 5 * 64, 4, 5, -1)));
        // past the door's edge the ray meets the edge face, at its first column
        door[5] = 63;
        // 20 + 63 = 83 runs past the door's 64 columns.
        assertArrayEquals(new int[] {2, 0}, firstTwo(traceWall(4 * 64 + 20, 5 * 64, 4, 5, -1)));
        door[5] = 0;
    }

    static int[] firstTwo(int[] hit) {
        return new int[] {hit[0], hit[1]};
    }

    static int damage(int unit, int amount) {
        int before = actors[12][unit];
        Driver.call(null, "applyDamage", unit, amount);
        int taken = before - actors[12][unit];
        // Health is put back, so each call starts from the same value.
        actors[12][unit] = before;
        return taken;
    }

    @Test
    public void d_damageByDifficulty() {
        assertEquals(1, GameCanvas.difficulty);
        assertEquals(10, damage(0, 10));
        assertEquals(15, damage(1, 10));
        GameCanvas.difficulty = 0;
        // Halved on the easiest level but never below 1.
        assertEquals(5, damage(0, 10));
        assertEquals(1, damage(0, 1));
        GameCanvas.difficulty = 2;
        assertEquals(12, damage(0, 10));
        assertEquals(10, damage(1, 10));
        GameCanvas.difficulty = 1;
        // Debug mode spares unit 0 only.
        GameCanvas.debugMode = true;
        assertEquals(0, damage(0, 10));
        assertEquals(15, damage(1, 10));
        GameCanvas.debugMode = false;
    }

    @Test
    public void e_theDataReaderGivesNullForMissingEntries() {
        // A missing entry reads as null and its size as 0.
        assertNull(Resources.pack.readBytes("ll9", -1));
        assertEquals(0, Resources.pack.sizeOf("u0"));
        assertEquals(40, Resources.pack.sizeOf("cc3"));
        assertEquals(10, Resources.pack.readBytes("cc3", 10).length);
        assertEquals(12, GameCanvas.texts.length);
        assertEquals(14, GameCanvas.texts[2].length);
        assertEquals("Back", GameCanvas.texts[11][1]);
    }
}
