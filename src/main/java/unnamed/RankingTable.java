/*
 * Draws one row of a rating list inside a FormScreen. The place number sits in a fixed-width
 * column, then an optional avatar frame from the shared avatars sheet. To its right go the name
 * and, below it, the score and count. The row's height fits both text lines or the avatar, plus a
 * separator line. The sheets are static fields shared by all rows and may be null.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One row of a rating list: place, avatar, name, and score with the
 * activity count under the name.
 */
public final class RankingTable extends FormItem {

    // icon sheets of the rows
    public static Sprite medals = null;
    public static Sprite avatars = null;

    private Label place = null;
    private Label numbers = null;
    private int avatar = 0;

    private RankingTable(FormScreen screen, int place, String name, int avatar, int votes, int score) {
        super(screen, new Label(name, screen.font));
        this.place = new Label(place + ".", screen.font);
        // The score comes first, then the count in brackets, as in "120  (7)".
        this.numbers = new Label(score + "  (" + votes + ")", screen.font);
        this.avatar = avatar;
    }

    public static void addRow(FormScreen screen, int place, String name, int avatar, int votes, int score) {
        screen.add(new RankingTable(screen, place, name, avatar, votes, score));
    }

    private boolean hasAvatar() {
        // Treats a missing sheet or an out-of-range frame as no avatar, so such rows draw text
        // only.
        return avatars != null && avatar >= 0 && avatar < avatars.frames.length;
    }

    int getHeight() {
        int h = caption.height() + numbers.height();
        if (hasAvatar() && avatars.frameHeight(avatar) > h) {
            h = avatars.frameHeight(avatar);
        }
        // Two extra pixels leave room for the separator drawn on the last pixel row.
        return h + 2;
    }

    void paint(Graphics g, int originX, int originY) {
        int left = originX + x;
        int top = originY + y;
        int h = getHeight();
        place.draw(g, left, top + (h - place.height() >> 1), 1);
        // The column is as wide as "000.", so names line up for places of up to three digits.
        left += screen.font.stringWidth("000.");
        if (hasAvatar()) {
            avatars.frame = avatar;
            avatars.transform = 0;
            avatars.x = left;
            avatars.y = top + (h - avatars.frameHeight(avatar) >> 1);
            avatars.draw(g);
            left += avatars.frameWidth(avatar) + 4;
        }
        caption.draw(g, left, top, 1);
        numbers.draw(g, left, top + caption.height(), 1);
        g.setColor(0x808080);
        // A grey line across the full item width on the row's last pixel row separates it from the
        // next row.
        g.drawLine(originX + x, top + h - 1, originX + x + width - 1, top + h - 1);
    }
}
