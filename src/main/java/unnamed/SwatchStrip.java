/*
 * Draws a fixed 128-by-32 form item that shows the colour pair at index as a large square with an
 * inner square. Smaller previews of the previous and next pairs are drawn on either side when they
 * exist.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SwatchStrip
  extends FormItem
{
  /**
   * Parallel to innerColors; index must be valid in both arrays, and the next preview is bounded
   * by this array's length.
   */
  public int[] outerColors;
  public int[] innerColors;
  public int index;

  public SwatchStrip(FormScreen screen, Label caption)
  {
    super(screen, null);
  }

  final void init() {}

  final int getWidth()
  {
    return 128;
  }

  final int getHeight()
  {
    return 32;
  }

  final void paint(Graphics g, int centerX, int centerY)
  {
    // Moves the passed origin to the item's centre by adding x plus half the width (64).
    centerX += this.x + (getWidth() >> 1);
    centerY += this.y + (getHeight() >> 1);
    g.setColor(this.outerColors[this.index]);
    g.fillRect(centerX - 16, centerY - 16, 32, 32);
    g.setColor(this.innerColors[this.index]);
    g.fillRect(centerX - 8, centerY - 8, 16, 16);
    int sideX;
    if (this.index > 0)
    {
      // Side previews sit 48 pixels from the centre, 21 pixels wide with a 10-pixel core.
      sideX = centerX - 32 - 16;
      g.setColor(this.outerColors[(this.index - 1)]);
      g.fillRect(sideX - 10, centerY - 10, 21, 21);
      g.setColor(this.innerColors[(this.index - 1)]);
      g.fillRect(sideX - 5, centerY - 5, 10, 10);
    }
    if (this.index < this.outerColors.length - 1)
    {
      sideX = centerX + 32 + 16;
      g.setColor(this.outerColors[(this.index + 1)]);
      g.fillRect(sideX - 10, centerY - 10, 21, 21);
      g.setColor(this.innerColors[(this.index + 1)]);
      g.fillRect(sideX - 5, centerY - 5, 10, 10);
    }
  }
}
