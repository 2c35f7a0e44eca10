import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Loading test/resources/ll5, a 6 x 5 level with every optional grid and two extras:
 *
 * <pre>
 * header  6 5 | ceiling 10 20 30 | floor 40 50 60 | start (1, 1) | heading 45 (90 degrees)
 *         | ceiling cell 1 | floor cell 2 | grids 0x99 | 0
 * cells   1 1 1 1 1 1      (cy3 pairs: 1 wall, 3 enemy, 4 health, 2 door, 8 second wall)
 *         1 0 0 3 0 1
 *         1 4 1 2 1 1
 *         1 0 0 0 8 1
 *         1 1 1 1 1 1
 * grids   heights: 8 at (1, 3) | floor cells: 3 at (2, 3) | upper heights: all 5
 *         | ceiling cells: all 1 but 0 at (1, 1)
 * extras  (3, 3, 1) (1, 3, 7)
 * </pre>
 */
public class LevelLoadTest {
    @BeforeClass
    public static void load() {
        Driver.boot();
        // Starts level 5 the way the dialog does: loadedLevel -1 makes the game thread load
        // Resources.level once the dialog is closed.
        Resources.level = 5;
        Driver.canvas.loadedLevel = -1;
        GameCanvas.closeDialog();
        Driver.waitForLevel(5);
    }

    @Test
    public void theHeaderSetsTheMapTheColoursAndThePlayer() {
        // These are the highest indexes, one less than the sizes: 6 x 5 gives 5 and 4.
        assertEquals(5, GameCanvas.mapMaxX);
        assertEquals(4, GameCanvas.mapMaxY);
        // The last position inside the map: 6 * 64 - 1 = 383.
        assertEquals(6 * 64 - 1, GameCanvas.mapMaxPosX);
        assertEquals(0x102030, GameCanvas.ceilingColor);
        assertEquals(0x405060, GameCanvas.floorColor);
        assertEquals(1, GameCanvas.ceilingTexture);
        assertEquals(2, GameCanvas.defaultFloorTile);
        assertEquals(1, GameCanvas.actors[0][0]);
        assertEquals(64 + 32, GameCanvas.actors[1][0]);
        // The heading in the file counts in 2-degree steps: 45 * 2 = 90.
        assertEquals(90, GameCanvas.actors[9][0]);
    }

    @Test
    public void tilePairsMakeWallsDoorsUnitsAndItems() {
        assertEquals(1, GameCanvas.wallsX[0][0]);
        assertEquals(3, GameCanvas.wallsX[4][3]);
        assertEquals((byte) 164, GameCanvas.wallsX[3][2]);
        assertEquals((byte) 164, GameCanvas.wallsY[3][2]);
        // the door passes its reduced code on to the walls beside it
        assertEquals(1, GameCanvas.wallsX[2][2]);
        assertEquals(2, GameCanvas.wallsY[2][2]);
        assertEquals(2, GameCanvas.wallsY[4][2]);
        int[] door = GameCanvas.doorTable[0];
        // door[1] and door[2] hold the door's cell, (3, 2).
        assertArrayEquals(new int[] {3, 2, -1, -1}, new int[] {door[1], door[2], door[3], door[4]});
        assertEquals(2, GameCanvas.actors[0][1]);
        assertEquals(47 + 8, GameCanvas.itemMap[1][2]);
        assertEquals(0, GameCanvas.wallsX[1][2]);
    }

    @Test
    public void theOptionalGridsAreRead() {
        assertEquals(8, GameCanvas.floorHeights[1][3]);
        assertEquals(0, GameCanvas.floorHeights[2][3]);
        assertEquals(3, GameCanvas.floorMap[2][3]);
        assertEquals(2, GameCanvas.floorMap[1][3]);
        assertEquals(0, GameCanvas.ceilingMap[1][1]);
        assertEquals(1, GameCanvas.ceilingMap[2][1]);
        // a cell without a ceiling is raised by 16
        assertEquals(5 + 16, GameCanvas.upperHeights[1][1]);
        assertEquals(5, GameCanvas.upperHeights[2][1]);
    }

    @Test
    public void theExtrasAreRead() {
        assertArrayEquals(new int[][] {{3, 3, 1}, {1, 3, 7}}, GameCanvas.levelExtras);
    }
}
