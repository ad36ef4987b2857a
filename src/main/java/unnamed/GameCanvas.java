/*
 * Full-screen MIDP canvas that links the platform to the game. Paint calls go to GameScreen.render
 * only once the midlet has started and while it is not paused. Key and pointer callbacks go
 * straight to InputState's static handlers, and hiding or showing the canvas pauses or resumes the
 * midlet.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import phone.Midlet;

public final class GameCanvas extends Canvas {
   private GameScreen game = null;
   public static boolean painting = false;
   public static boolean rgbMode = false;

   public GameCanvas(GameScreen game) {
      this.game = game;
      this.setFullScreenMode(true);
      Config.screenWidth = (short)this.getWidth();
      Config.screenHeight = (short)this.getHeight();
   }

   protected final void paint(Graphics g) {
      try {
         if(Midlet.paused) {
            return;
         }

         if(!Midlet.started) {
            return;
         }

         this.game.render(g);
      } catch (Exception e) {
         this.game.handleError(e);
      } finally {
         painting = false;
      }

   }

   protected final void keyPressed(int keyCode) {
      InputState.onKey(keyCode, true);
   }

   protected final void keyReleased(int keyCode) {
      InputState.onKey(keyCode, false);
   }

   protected final void pointerPressed(int x, int y) {
      InputState.onPointerPressed(x, y);
   }

   protected final void pointerDragged(int x, int y) {
      InputState.onPointerDragged(x, y);
   }

   protected final void pointerReleased(int x, int y) {
      InputState.onPointerReleased(x, y);
   }

   protected final void hideNotify() {
      Midlet.pause();
   }

   protected final void showNotify() {
      Midlet.resume();
   }

   public static void drawTile(Graphics g, int[] rgbData, int offset, int width, int x, int y, int height, int mapRow, boolean drawFlag) {
      // In rgbMode a 32x32 block is read from index 0 of rgbData with scan length 32 and alpha on.
      // Otherwise a black square of the same size is filled.
      if(rgbMode) {
         g.drawRGB(rgbData, 0, 32, x, y, 32, 32, true);
      } else {
         g.setColor(0);
         g.fillRect(x, y, 32, 32);
      }

   }

   public static void drawImageRegion(Graphics g, Image img, int srcX, int srcY, int srcW, int srcH, int transform, int destX, int destY, int anchor) {
      // The region is always anchored by its top-left corner (anchor 0).
      g.drawRegion(img, srcX, srcY, srcW, srcH, transform, destX, destY, 0);
   }
}
