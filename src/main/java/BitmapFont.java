/**
 * Text drawn from a sprite sheet: the n-th character of the characters record is frame n. A
 * character the font lacks takes frame 0's width and draws nothing.
 */
public final class BitmapFont {

    private SpriteSheet sheet;
    private String characters = "";

    public BitmapFont(SpriteSheet sheet, byte[] characters) {
        this.sheet = sheet;
        try {
            this.characters = new String(characters, "UTF-8");
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    public int textWidth(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); ++i) {
            width += sheet.width(Math.max(characters.indexOf(text.charAt(i)), 0));
        }
        return width;
    }

    /**
     * One line: centred on x with ANCHOR_CENTER, else starting at x; its bottom on y with
     * ANCHOR_BOTTOM, else its top.
     */
    public void drawText(Painter painter, String text, int x, int y, int anchor) {
        if ((anchor & Painter.ANCHOR_CENTER) != 0) {
            x -= textWidth(text) >> 1;
        }
        for (int i = 0; i < text.length(); ++i) {
            int frame = characters.indexOf(text.charAt(i));
            if (frame >= 0) {
                sheet.draw(painter, frame, x, (anchor & Painter.ANCHOR_BOTTOM) != 0 ? y - sheet.height(frame) : y);
            }
            x += sheet.width(Math.max(frame, 0));
        }
    }

    /**
     * Several lines split at '\n', each under the one before.
     */
    public void drawString(Painter painter, String text, int x, int y, int anchor) {
        int start = 0;
        int end;
        while ((end = text.indexOf('\n', start)) >= 0) {
            drawText(painter, text.substring(start, end), x, y, anchor);
            y += sheet.height(0);
            start = end + 1;
        }
        drawText(painter, text.substring(start), x, y, anchor);
    }
}
