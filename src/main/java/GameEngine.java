import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's dialog outside play, with the screen constants and the fonts the canvas draws with.
 * It offers New game, the next level after a won one (the ending after the last), the way back
 * into a level it was opened over, the sound switch and Exit. Its labels are texts[0]: 0 new game,
 * 1 next level, 2 back to game, 3 and 4 sound on and off, 5 exit, 6 the ending.
 */
public final class GameEngine {
    static int width;
    static int height;
    static int textColor = 0xFFFFFF;
    static Font systemFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    static BitmapFont bitmapFont = new BitmapFont(systemFont);
    static boolean gameCompleted;
    static boolean allWeapons;
    static boolean fastPath;
    static boolean revealMap;
    private static GameEngine engine;
    private GameCanvas canvas;
    private int selected;
    private boolean pressed;

    GameEngine(GameCanvas canvas) {
        // engine must be set before attach, which writes through the static field.
        engine = this;
        attach(canvas);
    }

    /**
     * Points the one dialog at a canvas and puts the selection back on the top row with no press
     * pending.
     */
    static void attach(GameCanvas canvas) {
        engine.canvas = canvas;
        engine.selected = 0;
        engine.pressed = false;
    }

    /**
     * The labels on offer, as indexes into texts[0].
     */
    private int[] rows() {
        // Five at most: back to game, next level, new game, sound and exit, in that order from the
        // top.
        int[] rows = new int[5];
        int count = 0;
        if (canvas.playing) {
            rows[count++] = 2;
        }
        // Progress counts levels from 1, so 2 means level 1 comes next; the row's action starts
        // level progress - 1.
        if (!gameCompleted && Resources.progress > 1) {
            rows[count++] = 1;
        }
        rows[count++] = 0;
        // One row switches sound; its label shows the current state.
        rows[count++] = Resources.soundEnabled ? 3 : 4;
        rows[count++] = 5;
        int[] result = new int[count];
        System.arraycopy(rows, 0, result, 0, count);
        return result;
    }

    /**
     * The whole screen, or a box over the scene when the dialog was opened over a running level.
     */
    final void paintDialog(Graphics graphics) {
        int[] rows = rows();
        String[] labels = GameCanvas.texts[0];
        int rowHeight = bitmapFont.getHeight() + 4;
        // Centres the rows: with rows 20 high, 5 rows and a screen 208 high, top is (208 - 100) /
        // 2 = 54.
        int top = (height - rowHeight * rows.length) / 2;
        graphics.setClip(0, 0, width, height);
        graphics.setColor(0);
        // Over a running level only a box 8 pixels larger than the rows is blanked, so the scene
        // stays around it.
        if (canvas.playing) {
            graphics.fillRect(8, top - 8, width - 16, rowHeight * rows.length + 16);
        } else {
            graphics.fillRect(0, 0, width, height);
            bitmapFont.drawString(graphics, GameCanvas.title, (width - bitmapFont.stringWidth(GameCanvas.title)) / 2, rowHeight, Graphics.TOP | Graphics.LEFT);
            if (gameCompleted) {
                bitmapFont.drawString(graphics, labels[6], (width - bitmapFont.stringWidth(labels[6])) / 2, rowHeight * 2, Graphics.TOP | Graphics.LEFT);
            }
        }
        for (int row = 0; row < rows.length; row++) {
            if (row == selected) {
                graphics.setColor(113, 0, 0);
                graphics.fillRect(12, top + row * rowHeight, width - 24, rowHeight);
            }
            String label = labels[rows[row]];
            bitmapFont.drawString(graphics, label, (width - bitmapFont.stringWidth(label)) / 2, top + row * rowHeight + 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Takes the canvas's mapped codes: UP and DOWN or '2' and '8' move, fire, the left soft key and
     * '5' choose, on release.
     */
    final void keyPressed(int key) {
        int count = rows().length;
        if (key == Canvas.UP || key == Canvas.KEY_NUM2) {
            // Adding count - 1 instead of subtracting 1 keeps the result from going negative: from
            // row 0 of 5 it wraps to row 4.
            selected = (selected + count - 1) % count;
        } else if (key == Canvas.DOWN || key == Canvas.KEY_NUM8) {
            selected = (selected + 1) % count;
        } else if (key == 20 || key == 21 || key == Canvas.KEY_NUM5) {
            // Only marks the press; the choice acts on the release, so one press chooses once.
            pressed = true;
        }
    }

    final void keyReleased() {
        if (!pressed) {
            return;
        }
        pressed = false;
        int[] rows = rows();
        // rows is built again here, so the choice matches what was drawn when nothing changed in
        // between.
        switch (rows[selected]) {
            case 2:
                GameCanvas.closeDialog();
                break;
            case 1:
                // Progress counts from 1, so the level index is one less.
                Resources.level = Resources.progress - 1;
                start();
                break;
            case 0:
                Resources.level = 0;
                gameCompleted = false;
                start();
                break;
            case 3:
            case 4:
                Resources.soundEnabled = !Resources.soundEnabled;
                Resources.save();
                break;
            case 5:
                // Exit only clears the canvas's run flag here.
                canvas.running = false;
                break;
        }
    }

    /**
     * Closes the dialog on Resources.level; the game thread starts it, as no level counts as loaded.
     */
    private void start() {
        canvas.loadedLevel = -1;
        GameCanvas.closeDialog();
    }

    static void clearScreen(Graphics graphics) {
        graphics.setClip(0, 0, width, height);
        graphics.setColor(0);
        graphics.fillRect(0, 0, width, height);
    }

    /**
     * A box with the text in the middle of the screen (the one caller passes false for the flag).
     */
    static void showMessage(Graphics graphics, String text, boolean waitKey) {
        int boxHeight = bitmapFont.getHeight() + 8;
        // The text sits 8 pixels in from each side and 4 from the top: a text 100 wide gets a box
        // 116 wide.
        int boxWidth = bitmapFont.stringWidth(text) + 16;
        graphics.setClip(0, 0, width, height);
        graphics.setColor(0);
        graphics.fillRect((width - boxWidth) / 2, (height - boxHeight) / 2, boxWidth, boxHeight);
        bitmapFont.drawString(graphics, text, (width - boxWidth) / 2 + 8, (height - boxHeight) / 2 + 4, Graphics.TOP | Graphics.LEFT);
    }
}
