import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: reads the settings and the texts, then shows the game's canvas.
 */
public final class AppMidlet extends MIDlet {
    static AppMidlet instance;
    static GameCanvas canvas;

    protected void startApp() {
        // startApp runs again after each pause; from the second call on it only shows the canvas
        // again, so the data is loaded once.
        if (instance != null) {
            Display.getDisplay(this).setCurrent(canvas);
            return;
        }
        instance = this;
        Resources.load();
        GameCanvas.texts = Resources.loadTexts("texts.txt");
        // the handset can vibrate and draw the highest detail, so the pause menu offers both
        GameCanvas.noVibration = false;
        GameCanvas.maxQualityLevel = 2;
        canvas = new GameCanvas();
        canvas.show();
    }

    protected void pauseApp() {
        GameCanvas.pauseSounds();
    }

    protected void destroyApp(boolean unconditional) {
        SoundManager.stopAll();
        // The settings are written before notifyDestroyed, after which the MIDlet may not run any
        // more.
        Resources.save();
        notifyDestroyed();
    }
}
