import javax.microedition.lcdui.Canvas;

/**
 * The full-screen Canvas that the game draws on.
 */
public abstract class BaseCanvas extends Canvas {
    BaseCanvas() {
        // The game draws over the whole display, with no title or soft-key bar.
        setFullScreenMode(true);
    }
}
