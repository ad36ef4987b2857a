/*
 * A form item that draws a sprite between a left and a right arrow. Released touches on those
 * arrows become left or right flags in InputState. Its height comes from the constructor and its
 * width from FormItem, and both arrows use frame 36 of Network.sprites[0].
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ItemSlot extends FormItem {
   private Sprite sprite = null;
   private int slotHeight = -1;
   private int offsetX = -1;
   private int offsetY = -1;

   public ItemSlot(FormScreen screen, Sprite template, int slotHeight) {
      super(screen, new Label(-1, screen.font));
      this.sprite = template.copy();
      this.slotHeight = slotHeight;
      screen.add(this);
   }

   protected final int getWidth() {
      return this.width;
   }

   protected final int getHeight() {
      return this.slotHeight;
   }

   protected final void onActivate() {
   }

   /**
    * Asks for a repaint only while the sprite has an animation (not -1) that has not finished.
    */
   protected final void markDirty() {
      if(this.sprite.animation != -1 && !this.sprite.isFinished()) {
         this.dirty = true;
      }

   }

   protected final void paint(Graphics g, int originX, int originY) {
      int arrowHeight = Network.sprites[0].frameHeight(36);
      Network.sprites[0].frame = 36;
      Network.sprites[0].transform = 0;
      Network.sprites[0].x = this.x + originX + 16;
      // Centres the arrow vertically: with slotHeight 40 and an arrow 16 high, it sits 12 below
      // the top. The second draw uses transform 2 at the right edge.
      Network.sprites[0].y = this.y + originY + (this.slotHeight - arrowHeight >> 1);
      Network.sprites[0].draw(g);
      Network.sprites[0].transform = 2;
      Network.sprites[0].x = this.x + originX + this.width - 1 - 16;
      Network.sprites[0].draw(g);
      // Until setOffset is called both offsets are -1, so the sprite sits one pixel left of and
      // above the centre.
      this.sprite.x = this.x + originX + (this.width >> 1) + this.offsetX;
      this.sprite.y = this.y + originY + (this.slotHeight >> 1) + this.offsetY;
      this.sprite.draw(g);
   }

   public final void setOffset(int offsetX, int offsetY) {
      this.offsetX = offsetX;
      this.offsetY = offsetY;
   }

   final boolean isEnabled() {
      return true;
   }

   final boolean contains(int px, int py) {
      // Strict comparisons leave out the slot's border pixels.
      return px > this.x && px < this.x + this.width && py > this.y && py < this.y + this.slotHeight;
   }

   final void onPointerPressedSlot(int px, int py) {
   }

   // A released touch on the left or right arrow (with a 16 px margin) acts as a key press
   final void handleTouch(int px, int py) {
      if(InputState.touchMode == 2) {
         // Resetting touchMode consumes the release, so later handlers see no pending touch.
         InputState.touchMode = 0;
         int arrowWidth = Network.sprites[0].frameWidth(36);
         int arrowHeight = Network.sprites[0].frameHeight(36);
         int leftX = this.x + 16 - 16;
         int leftY = this.y + (this.slotHeight - arrowHeight >> 1) - 16;
         int hitWidth = arrowWidth + 16 * 2;
         int hitHeight = arrowHeight + 16 * 2;
         // Each hit box adds a 16 px margin on every side. With width 200 and a 10 px arrow, the
         // left box spans x to x+41 and the right box spans x+157 to x+198.
         int rightX = this.x + this.width - 1 - 16 - 16 - arrowWidth;
         int rightY = this.y + (this.slotHeight - arrowHeight >> 1) - 16;
         if(px >= leftX && px < leftX + hitWidth && py >= leftY && py < leftY + hitHeight) {
            InputState.leftHeld = true;
         }

         if(px >= rightX && px < rightX + hitWidth && py >= rightY && py < rightY + hitHeight) {
            InputState.rightHeld = true;
         }
      }

   }
}
