package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SwatchStrip
  extends Widget2
{
  public int[] outerColors;
  public int[] innerColors;
  public int index;

  public SwatchStrip(Screen2 paramFormScreen, Label paramStatusBar)
  {
    super(paramFormScreen, null);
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

  final void paint(Graphics paramGraphics, int paramInt1, int paramInt2)
  {
    paramInt1 += this.x + (128 >> 1);
    paramInt2 += this.y + (32 >> 1);
    paramGraphics.setColor(this.outerColors[this.index]);
    paramGraphics.fillRect(paramInt1 - 16, paramInt2 - 16, 32, 32);
    paramGraphics.setColor(this.innerColors[this.index]);
    paramGraphics.fillRect(paramInt1 - 8, paramInt2 - 8, 16, 16);
    int i;
    if (this.index > 0)
    {
      i = paramInt1 - 32 - 16;
      paramGraphics.setColor(this.outerColors[(this.index - 1)]);
      paramGraphics.fillRect(i - 10, paramInt2 - 10, 21, 21);
      paramGraphics.setColor(this.innerColors[(this.index - 1)]);
      paramGraphics.fillRect(i - 5, paramInt2 - 5, 10, 10);
    }
    if (this.index < this.outerColors.length - 1)
    {
      i = paramInt1 + 32 + 16;
      paramGraphics.setColor(this.outerColors[(this.index + 1)]);
      paramGraphics.fillRect(i - 10, paramInt2 - 10, 21, 21);
      paramGraphics.setColor(this.innerColors[(this.index + 1)]);
      paramGraphics.fillRect(i - 5, paramInt2 - 5, 10, 10);
    }
  }
}
