/*
 * Static input state shared across the game. Key callbacks set and clear held flags directly, so
 * game code can read them at any time and clear them all with consume. Pointer callbacks only
 * record raw press, drag and release points and times. update must then be called to turn them
 * into tap, long-press, swipe and drag records. touchMode, touchX and touchY mirror the latest raw
 * pointer event for code that reads touches directly.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class InputState {
   // Digit key sequences, stored as key codes ('0' = 48 ... '9' = 57)
   private static final short[][] codeTable = new short[][] {
      {57, 49, 49},
      {49, 57, 57},
      {54, 54, 54},
      {55, 55, 49},
      {55, 55, 50},
      {55, 55, 53},
      {55, 55, 56},
      {56, 56, 49},
      {56, 56, 50},
      {53, 53, 53},
      {53, 54, 55},
      {51, 49, 48, 49},
      {51, 49, 48, 48},
      {51, 50, 48, 49},
      {51, 50, 48, 50},
      {51, 50, 48, 51},
      {48, 55, 48, 49},
      {48, 55, 48, 50},
      {48, 55, 48, 51},
      {48, 55, 48, 52},
      {48, 55, 48, 53},
      {48, 55, 48, 54},
      {48, 55, 48, 55},
      {48, 55, 48, 56},
      {48, 55, 48, 57},
      {48, 55, 49, 48},
      {48, 55, 49, 49},
      {48, 55, 49, 50},
      {48, 55, 49, 51},
      {48, 55, 49, 52},
      {48, 55, 49, 53},
      {48, 55, 49, 54}
   };
   private static byte counter = -1;
   /**
    * Runs during class initialisation: counter goes -1, 0, 1, 2, so stepTwo is 2 and counter is
    * left at 2 for the next field.
    */
   public static final byte stepTwo = counter = (byte)((counter = (byte)((counter = (byte)(-1 + 1)) + 1)) + 1);
   /**
    * Continues from counter = 2: the pre-increment gives 3, then six more additions of one give 9,
    * so stepB is 9. Reordering these fields or counter would change both values.
    */
   public static final byte stepB = counter = (byte)((counter = (byte)((counter = (byte)((counter = (byte)((counter = (byte)((counter = (byte)(++counter + 1)) + 1)) + 1)) + 1)) + 1)) + 1);
   private static GameCanvas canvas = null;
   public static boolean fire = false;
   public static boolean upHeld = false;
   public static boolean downHeld = false;
   public static boolean leftHeld = false;
   public static boolean rightHeld = false;
   public static boolean fireHeld = false;
   public static boolean secondaryHeld = false;
   public static boolean anyHeld = false;
   public static boolean hashHeld = false;
   public static boolean anyKeyPressed = false;
   public static int lastKey = 0;
   public static byte touchMode = 0;
   public static int touchX = 0;
   public static int touchY = 0;
   private static long hintShownAt = -1L;
   private static Label hintLabel = null;
   private static Label secondaryLabel = null;
   /**
    * One flag per row of codeTable, so its length follows the table.
    */
   public static final boolean[] slotSeen = new boolean[codeTable.length];
   private static GestureRecord tapRecord = new GestureRecord();
   private static GestureRecord longPressRecord = new GestureRecord();
   public static final GestureRecord tapHistory = new GestureRecord();
   private static GestureRecord dragEndRecord = new GestureRecord();
   private static GestureRecord swipeRecord = new GestureRecord();
   private static boolean pressPending = false;
   private static boolean releasePending = false;
   private static boolean dragPending = false;
   private static boolean dragEnded = false;
   private static long pressTime = 0L;
   private static long releaseTime = 0L;
   private static Point pressPoint = new Point();
   private static Point releasePoint = new Point();
   private static Point dragPoint = new Point();
   private static Point lastDragPoint = new Point();
   private static Point dragDelta = new Point();
   private static Point moveAccum = new Point();

   public static void drawHint(Graphics g) {
      // The hint stays visible for 3000 ms after hintShownAt, timed by Network.currentTime.
      if(Network.currentTime - hintShownAt < 3000L) {
         hintLabel.draw(g, 0, 0, 1);
      }

   }

   public static void onKey(int keyCode, boolean pressed) {
      if(pressed) {
         lastKey = keyCode;
         anyKeyPressed = true;
      }

      // The first matching branch wins. KEY_NUM5 is tested before the Config keys, and the Config
      // keys before the other digits, so a Config key equal to a digit takes the Config meaning.
      if(keyCode == Canvas.KEY_NUM5) {
         fire = pressed;
         anyHeld = pressed;
      } else if(keyCode != Config.keyActionA && keyCode != Config.keyActionB && keyCode != Config.keyActionC) {
         if(keyCode != Config.keyActionD && keyCode != Config.keyActionE) {
            if(keyCode == Config.keyActionF) {
               hashHeld = pressed;
            } else if(keyCode == Canvas.KEY_NUM2) {
               upHeld = pressed;
            } else if(keyCode == Canvas.KEY_NUM4) {
               leftHeld = pressed;
            } else if(keyCode == Canvas.KEY_NUM6) {
               rightHeld = pressed;
            } else if(keyCode == Canvas.KEY_NUM8) {
               downHeld = pressed;
            } else if(keyCode != Canvas.KEY_NUM1 && keyCode != Canvas.KEY_NUM3 && keyCode != Canvas.KEY_NUM7 && keyCode != Canvas.KEY_NUM9) {
               if(keyCode == Canvas.KEY_STAR) {
                  anyHeld = pressed;
               } else if(keyCode == Canvas.KEY_POUND) {
                  hashHeld = pressed;
               } else {
                  // Any remaining key is mapped through the canvas's game actions, so setCanvas
                  // must have run before such a key arrives.
                  switch(canvas.getGameAction(keyCode)) {
                  case Canvas.UP:
                     upHeld = pressed;
                     break;
                  case Canvas.LEFT:
                     leftHeld = pressed;
                     break;
                  case Canvas.RIGHT:
                     rightHeld = pressed;
                     break;
                  case Canvas.DOWN:
                     downHeld = pressed;
                  case 3:
                  case 4:
                  case 7:
                  default:
                     break;
                  case Canvas.FIRE:
                     fire = pressed;
                     anyHeld = pressed;
                  }
               }
            }
         } else {
            secondaryHeld = pressed;
            hashHeld = pressed;
         }
      } else {
         fireHeld = pressed;
         anyHeld = pressed;
      }

   }

   public static void setCanvas(GameCanvas newCanvas) {
      canvas = newCanvas;
   }

   /**
    * Replays a release of the last pressed key so that its flag clears. lastKey itself keeps its
    * value.
    */
   public static void releaseLastKey() {
      anyKeyPressed = false;
      onKey(lastKey, false);
   }

   /**
    * Clears every key flag and lastKey. Pointer state and gesture records are left as they are.
    */
   public static void consume() {
      fire = false;
      upHeld = false;
      downHeld = false;
      leftHeld = false;
      rightHeld = false;
      fireHeld = false;
      secondaryHeld = false;
      anyHeld = false;
      hashHeld = false;
      anyKeyPressed = false;
      lastKey = 0;
   }

   public static final void onPointerPressed(int x, int y) {
      touchMode = 1;
      touchX = x;
      touchY = y;
      pressPending = true;
      pressPoint.x = x;
      pressPoint.y = y;
      pressTime = System.currentTimeMillis();
      // Starting the drag origin at the press point makes the first drag delta measure from where
      // the touch began. moveAccum restarts so the long-press and tap checks see only this touch's
      // movement.
      lastDragPoint.set(pressPoint);
      dragDelta.reset();
      moveAccum.reset();
   }

   public static final void onPointerDragged(int x, int y) {
      touchMode = 3;
      touchX = x;
      touchY = y;
      dragPending = true;
      // Tells update that a drag happened, so the release can close it with a final drag-end
      // record.
      dragEnded = true;
      dragPoint.x = x;
      dragPoint.y = y;
   }

   public static final void onPointerReleased(int x, int y) {
      touchMode = 2;
      touchX = x;
      touchY = y;
      releasePending = true;
      releasePoint.x = x;
      releasePoint.y = y;
      releaseTime = System.currentTimeMillis();
   }

   // Turns the pending pointer events into tap, long-press, swipe and drag records
   public static final void update() {
      long now = System.currentTimeMillis();
      // Folds the latest drag position into dragDelta and moveAccum. If the pointer was also
      // released, the step is filed as a drag-end record; otherwise it goes into tapHistory.
      if(dragPending) {
         dragPending = false;
         dragDelta.x += dragPoint.x - lastDragPoint.x;
         dragDelta.y += dragPoint.y - lastDragPoint.y;
         moveAccum.add(dragDelta);
         lastDragPoint.set(dragPoint);
         if(releasePending) {
            dragEnded = false;
            dragEndRecord.active = true;
            dragEndRecord.start.set(dragPoint);
            dragEndRecord.end.set(dragDelta);
            dragDelta.reset();
         } else {
            tapHistory.active = true;
            tapHistory.start.set(dragPoint);
            tapHistory.end.set(dragDelta);
            dragDelta.reset();
         }
      }

      // A long press needs the pointer held for at least 1000 ms with at most 5 of accumulated
      // movement, as Point.length measures it. Resetting pressTime to 0 means a later release
      // gives releaseTime - 0, far above 300 or 400 ms, so the same touch cannot also be reported
      // as a tap or a swipe.
      if(pressPending && now - pressTime >= 1000L && moveAccum.length() <= 5L) {
         longPressRecord.active = true;
         longPressRecord.start.set(pressPoint);
         pressPending = false;
         releasePending = false;
         pressTime = 0L;
         releaseTime = 0L;
         pressPoint.reset();
         releasePoint.reset();
         moveAccum.reset();
      }

      if(releasePending) {
         // Example: a press at t and a release at t+250 ms without moving sets both a tap and a
         // swipe with end (0, 0). A release at t+350 ms sets only the swipe, and at t+500 ms
         // neither.
         if(releaseTime - pressTime <= 300L && moveAccum.length() <= 5L) {
            tapRecord.active = true;
            tapRecord.start.set(releasePoint);
         }

         if(releaseTime - pressTime <= 400L) {
            swipeRecord.active = true;
            swipeRecord.start.set(pressPoint);
            swipeRecord.end.x = releasePoint.x - pressPoint.x;
            swipeRecord.end.y = releasePoint.y - pressPoint.y;
         }

         // If the drag branch above did not close the drag, the last segment runs from the final
         // drag point to the release point.
         if(dragEnded) {
            dragEnded = false;
            dragDelta.x = releasePoint.x - lastDragPoint.x;
            dragDelta.y = releasePoint.y - lastDragPoint.y;
            dragEndRecord.active = true;
            dragEndRecord.start.set(releasePoint);
            dragEndRecord.end.set(dragDelta);
            dragDelta.reset();
         }

         pressPending = false;
         releasePending = false;
         pressTime = 0L;
         releaseTime = 0L;
         pressPoint.reset();
         releasePoint.reset();
      }

   }
}
