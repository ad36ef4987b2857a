/*
 * A text block with no margin whose text may begin with an icon marker. setText turns a leading
 * "#" and digits into an icon frame index, and the rest becomes the caption; the width, height and
 * painting keep the icon's width plus 4 pixels to the left of the caption. attach builds the box,
 * adds it to the screen and returns it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A text block added to a form. With an icon sheet, a text that starts with
 * '#' and a frame number ("#3 You got a medal") shows that frame at its left.
 */
public final class TextBox extends TextItem {

    private Sprite icons = null;
    private int icon = -1;

    /**
     * The label starts empty and setText fills it, so the marker is parsed for the first text too;
     * width is still 0 here, so no layout is triggered.
     */
    private TextBox(FormScreen screen, String text, Sprite icons, int align) {
        super(screen, new Label("", screen.font), 0, align);
        this.icons = icons;
        setText(text);
    }

    public static TextBox attach(FormScreen screen, int textId, Sprite icons, int align) {
        return attach(screen, new Label(textId, screen.font).toString(), icons, align);
    }

    public static TextBox attach(FormScreen screen, int textId, int align) {
        return attach(screen, new Label(textId, screen.font).toString(), null, align);
    }

    public static TextBox attach(FormScreen screen, String text, int align) {
        return attach(screen, text, null, align);
    }

    private static TextBox attach(FormScreen screen, String text, Sprite icons, int align) {
        TextBox box = new TextBox(screen, text, icons, align);
        screen.add(box);
        return box;
    }

    public final void setText(String text) {
        icon = -1;
        // Without an icon sheet the marker stays in the text, and a "#" with no digits after it
        // also leaves the text whole.
        if (icons != null && text.length() > 1 && text.charAt(0) == '#') {
            int end = 1;
            while (end < text.length() && Character.isDigit(text.charAt(end))) {
                end++;
            }
            if (end > 1) {
                // "#3 You got a medal" gives icon 3 and the caption "You got a medal".
                icon = Integer.parseInt(text.substring(1, end));
                text = text.substring(end).trim();
            }
        }
        caption.setText(text);
        // Only a box that already has a width is laid out again; either way it is marked for
        // repainting.
        if (width > 0) {
            screen.layout();
        }
        dirty = true;
    }

    private int iconWidth() {
        return icon >= 0 ? icons.frameWidth(icon) + 4 : 0;
    }

    void init() {
        caption.setWidth(width - iconWidth());
    }

    int getHeight() {
        return icon >= 0 ? Math.max(caption.height(), icons.frameHeight(icon)) : caption.height();
    }

    void paint(Graphics g, int originX, int originY) {
        if (icon >= 0) {
            // The icon sheet is positioned afresh at each paint, so one sheet can serve many
            // boxes.
            icons.frame = icon;
            icons.transform = 0;
            icons.x = originX + x;
            icons.y = originY + y;
            icons.draw(g);
        }
        caption.draw(g, originX + x + iconWidth(), originY + y, align);
    }
}
