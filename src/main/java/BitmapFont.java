import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's text font. No glyph picture ships, so it draws with a system font, always in
 * GameEngine.textColor, as a picture font keeps its own colours.
 */
public final class BitmapFont {
    int descent;
    private final Font font;

    BitmapFont(Font font) {
        this.font = font;
        // The part of a line below the baseline: the font's height minus its baseline position.
        descent = font.getHeight() - font.getBaselinePosition();
    }

    final void drawString(Graphics graphics, String text, int x, int y, int anchor) {
        // The caller's colour is kept and set back after drawing, so text leaves the graphics
        // colour as it found it.
        int color = graphics.getColor();
        graphics.setFont(font);
        graphics.setColor(GameEngine.textColor);
        graphics.drawString(text, x, y, anchor);
        graphics.setColor(color);
    }

    final int stringWidth(String text) {
        return font.stringWidth(text);
    }

    final int getHeight() {
        return font.getHeight();
    }
}
