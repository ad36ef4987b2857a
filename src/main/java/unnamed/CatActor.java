/*
 * Drives a small cat on a 75-by-15 cell room grid as a state machine. Each update() call branches
 * on action and, within an action, on stage: 0 plans a path, 1 walks it, and 2 plays an arrival
 * animation until it ends. computePath fills the static distanceGrid breadth-first, and
 * backtrackPath turns that grid into a cell list in path. walkPath then consumes the list cell by
 * cell, moving offsetX/offsetY in hundredths of a pixel. setAction is the only place that puts
 * stage back to 0, and paint converts cell plus offset into screen pixels relative to the level
 * map's scroll.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CatActor
  extends Widget
{
  public Sprite sprite;
  /**
   * Time of the last movement integration; walkPath turns the gap since it into pixel offset, so
   * it is reset when a walk starts and after each step.
   */
  private long lastStepTime = 0L;
  /**
   * Time a footstep or action sound last played; sounds repeat only after 600 or 1000 ms have
   * passed since it.
   */
  private long lastSoundTime = 0L;
  /**
   * Time of the previous update(), used to detect gaps of more than one second.
   */
  private long lastUpdateTime = 0L;
  /**
   * Idle decisions (action 0) fire only when more than 600000 ms have passed since this time;
   * action 1 falls back to idle on the same test.
   */
  private long lastDecisionTime = 0L;
  public int cellX = 0;
  public int cellY = 0;
  /**
   * Sub-cell offsets in hundredths of a pixel, where 3200 equals one 32-pixel cell.
   */
  public int offsetX = 0;
  public int offsetY = 0;
  /**
   * Static scratch grid indexed [row][column] and shared by every instance; -1 marks cells never
   * entered, 0 marks enterable cells not yet reached, and n>=1 is the step count from the path
   * start.
   */
  private static short[][] distanceGrid = new short[15][75];
  /**
   * 0 = plan a path, 1 = walking, 2 = arrival animation running.
   */
  private byte stage = 0;
  private boolean moving = false;
  /**
   * Animation to play on arrival (stage 2); the value -1 makes advanceStage finish at once in
   * stage 2.
   */
  private byte animId = -1;
  private byte animTransform = 0;
  /**
   * Minimum ms for the arrival animation; -1 means it ends as soon as the sprite reports finished.
   */
  private long timeout = -1L;
  private long stageStartTime = 0L;
  public byte action = -1;
  /**
   * True only on the first update after setAction switched to a new action, so entry work such as
   * choosing the idle animation runs once.
   */
  private boolean actionChanged = false;
  public int targetX = 0;
  public int targetY = 0;
  /**
   * Cells from start to target, each stored as {row, column}; entries left at -1 are skipped by
   * walkPath.
   */
  private int[][] path;
  /**
   * Index of the cell being left; it starts at -1 so the first increment lands on the start cell.
   */
  private byte pathIndex = 0;
  /**
   * Set when a cell boundary is crossed, so that walkPath reads the next direction from path.
   */
  private boolean needNextStep = true;
  private boolean running = false;
  /**
   * Static, so shared by all instances; keeps the current direction between steps (1 left, 2
   * right, 3 up, 4 down, 0 none).
   */
  private static byte lastDirection = 0;
  private RoomScreen level;
  /**
   * Scratch list of {row, column, distance} neighbours for backtrackPath; at most four entries are
   * used per step.
   */
  private static short[][] candidates = new short[10][3];

  /**
   * The variant is stored on level.cat and chosen only while it is still -1, so later instances
   * reuse the same choice. With variantCount 0 or 1 it stays -1, and with -1 it becomes 0.
   * Otherwise it is a random value in 0..variantCount-1, kept non-negative by the unsigned shift;
   * for example, variantCount 4 gives 0 to 3.
   */
  public CatActor(int x, int y, int width, int height, byte spriteType, RoomScreen level)
  {
    super(x, y, width, height, spriteType);
    this.level = level;
    if (level.cat.catVariant != -1) {
      return;
    }
    if ((Config.variantCount != -1) && (Config.variantCount <= 1)) {
      return;
    }
    if (Config.variantCount == -1)
    {
      level.cat.catVariant = 0;
      return;
    }
    level.cat.catVariant = ((byte)((Network.random.nextInt() >>> 1) % Config.variantCount));
  }

  /**
   * On the first call the loaded sprite is replaced by its copy() and set to animation 0. Later
   * calls only swap source and frames into the existing sprite, so its other fields, such as the
   * current animation and transform, stay as they were.
   */
  public final void initSprite()
  {
    if (this.sprite == null)
    {
      this.sprite = ((Sprite)Network.loadResource(getResourcePath()));
      this.sprite = this.sprite.copy();
      this.sprite.setAnimation(0, true);
    }
    else
    {
      Sprite loaded = (Sprite)Network.loadResource(getResourcePath());
      this.sprite.source = loaded.source;
      this.sprite.frames = loaded.frames;
    }
    // Places the cat directly on a random enterable cell and makes it idle.
    pickRandomTarget();
    this.cellX = this.targetX;
    this.cellY = this.targetY;
    setAction((byte)0);
  }

  /**
   * Runs one step of a go-then-animate action and returns false once the action is over. Stage 2
   * ends when timeout is positive, has elapsed and the sprite has finished; or when timeout is -1
   * and the sprite has finished; or at once if animId is -1. For example, timeout 5000 ends only
   * once 5000 ms have passed and isFinished() is true.
   */
  private boolean advanceStage()
  {
    if (this.stage == 0)
    {
      computePath(this.cellX, this.cellY, this.targetX, this.targetY);
      this.stage = 1;
    }
    else if (this.stage == 1)
    {
      if (!walkPath())
      {
        this.stageStartTime = Network.currentTime;
        // On arrival, starts the action's animation and its timer.
        this.sprite.setAnimation(this.animId, true);
        this.sprite.transform = this.animTransform;
        this.stage = 2;
      }
    }
    else if (this.stage == 2)
    {
      if ((Network.currentTime - this.stageStartTime > this.timeout) && (this.timeout > 0L) && (this.sprite.isFinished())) {
        return false;
      }
      if (((this.timeout == -1L) && (this.sprite.isFinished())) || (this.animId == -1)) {
        return false;
      }
    }
    return true;
  }

  // Breadth-first fill of step distances from the start cell, then a random walk back from the target
  private void computePath(int fromX, int fromY, int toX, int toY)
  {
    // Cells where level.blocked is false get -1 and are never entered; cells where it is true get
    // 0, meaning enterable and not reached yet.
    for (short r = 0; r < distanceGrid.length; r = (short)(r + 1)) {
      for (short c = 0; c < distanceGrid[r].length; c = (short)(c + 1)) {
        if (!this.level.blocked[r][c]) {
          distanceGrid[r][c] = -1;
        } else {
          distanceGrid[r][c] = 0;
        }
      }
    }
    short dist = 1;
    // The start cell counts as distance 1, so a path's length equals the target's distance.
    distanceGrid[fromY][fromX] = 1;
    int[][] frontier = new int[20][2];
    int[][] next = new int[20][2];
    next[0][0] = fromX;
    next[0][1] = fromY;
    byte nextCount = 1;
    do
    {
      // next becomes the frontier to expand, and the old frontier array is reused for the
      // following ring.
      int[][] swap = frontier;frontier = next;next = swap;
      int count = nextCount;
      nextCount = 0;
      for (byte i = 0; i < count; i = (byte)(i + 1))
      {
        // A neighbour is taken if it is unreached or reachable in fewer steps; the bounds checks
        // keep to columns 0..74 and rows 0..14.
        if ((frontier[i][0] > 0) && ((distanceGrid[frontier[i][1]][(frontier[i][0] - 1)] == 0) || (distanceGrid[frontier[i][1]][(frontier[i][0] - 1)] > dist + 1)))
        {
          distanceGrid[frontier[i][1]][(frontier[i][0] - 1)] = ((short)(dist + 1));
          next[nextCount][0] = ((byte)(frontier[i][0] - 1));
          next[nextCount][1] = frontier[i][1];
          nextCount = (byte)(nextCount + 1);
        }
        if ((frontier[i][1] > 0) && ((distanceGrid[(frontier[i][1] - 1)][frontier[i][0]] == 0) || (distanceGrid[(frontier[i][1] - 1)][frontier[i][0]] > dist + 1)))
        {
          distanceGrid[(frontier[i][1] - 1)][frontier[i][0]] = ((short)(dist + 1));
          next[nextCount][0] = frontier[i][0];
          next[nextCount][1] = ((byte)(frontier[i][1] - 1));
          nextCount = (byte)(nextCount + 1);
        }
        if ((frontier[i][0] < 74) && ((distanceGrid[frontier[i][1]][(frontier[i][0] + 1)] == 0) || (distanceGrid[frontier[i][1]][(frontier[i][0] + 1)] > dist + 1)))
        {
          distanceGrid[frontier[i][1]][(frontier[i][0] + 1)] = ((short)(dist + 1));
          next[nextCount][0] = ((byte)(frontier[i][0] + 1));
          next[nextCount][1] = frontier[i][1];
          nextCount = (byte)(nextCount + 1);
        }
        if ((frontier[i][1] < 14) && ((distanceGrid[(frontier[i][1] + 1)][frontier[i][0]] == 0) || (distanceGrid[(frontier[i][1] + 1)][frontier[i][0]] > dist + 1)))
        {
          distanceGrid[(frontier[i][1] + 1)][frontier[i][0]] = ((short)(dist + 1));
          next[nextCount][0] = frontier[i][0];
          next[nextCount][1] = ((byte)(frontier[i][1] + 1));
          nextCount = (byte)(nextCount + 1);
        }
      }
      dist = (short)(dist + 1);
    } while ((nextCount != 0) && (distanceGrid[toY][toX] == 0));
    try
    {
      // Example: start (column 2, row 12) and target (column 5, row 12) on an open row give the
      // target distance 4, so path gets four entries.
      this.path = new int[distanceGrid[toY][toX]][2];
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    for (byte i = 0; i < this.path.length; i = (byte)(i + 1))
    {
      this.path[i][0] = -1;
      this.path[i][1] = -1;
    }
    // Entries are {row, column}; the target fills the last slot and backtrackPath fills the rest
    // from the end backwards.
    this.path[(this.path.length - 1)][0] = toY;
    this.path[(this.path.length - 1)][1] = toX;
    backtrackPath(distanceGrid, distanceGrid[toY][toX], (short)0, (byte)toY, (byte)toX);
    // Resets the walk state so that walkPath starts at path[0] with no remembered direction.
    this.pathIndex = -1;
    lastDirection = 0;
    this.needNextStep = true;
    this.lastStepTime = Network.currentTime;
  }

  /**
   * Moves the cat along path and returns false once there is no further cell to head for, which is
   * how stage 1 ends. After a cell is reached, it reads the next non-negative entry and compares
   * it with the entry after it to choose a direction. Between cells it keeps the remembered
   * lastDirection.
   */
  private boolean walkPath()
  {
    // A one-cell path means the cat is already at the target.
    if ((this.path == null) || (this.path.length <= 1)) {
      return false;
    }
    byte direction;
    if (this.needNextStep)
    {
      this.pathIndex = ((byte)(this.pathIndex + 1));
      while ((this.pathIndex < this.path.length) && ((this.path[this.pathIndex][0] < 0) || (this.path[this.pathIndex][1] < 0))) {
        this.pathIndex = ((byte)(this.pathIndex + 1));
      }
      // A higher column gives 2 (right), a lower column 1 (left), a higher row 4 (down) and a
      // lower row 3 (up); the last entry has no successor and yields 0.
      direction = this.pathIndex < this.path.length - 1 ? (byte)(this.path[this.pathIndex][1] < this.path[(this.pathIndex + 1)][1] ? 2 : this.path[this.pathIndex][1] > this.path[(this.pathIndex + 1)][1] ? 1 : this.path[this.pathIndex][0] < this.path[(this.pathIndex + 1)][0] ? 4 : this.path[this.pathIndex][0] > this.path[(this.pathIndex + 1)][0] ? 3 : 0) : 0;
      this.needNextStep = false;
      this.lastStepTime = Network.currentTime;
    }
    else
    {
      direction = lastDirection;
    }
    if (direction == 0) {
      return false;
    }
    if (direction == 2)
    {
      // On a change of direction, picks the walk or run animation and restarts the offsets from
      // the cell origin.
      if (lastDirection != 2)
      {
        lastDirection = 2;
        if (this.running) {
          this.sprite.setAnimation(5, true);
        } else {
          this.sprite.setAnimation(3, true);
        }
        this.sprite.transform = 0;
        this.offsetX = 0;this.offsetY = 0;
      }
      if ((this.running) && (Network.currentTime - this.lastSoundTime > 600L))
      {
        Network.sound.play(4, 1);
        this.lastSoundTime = Network.currentTime;
      }
      if (this.running) {
        // Offset grows by elapsed ms times 64/7 when running and 64/10 when walking. For example,
        // 50 ms walking adds 3200/10 = 320, which is 3.2 pixels, so a cell takes 500 ms walking
        // and about 350 ms running.
        this.offsetX = ((int)(this.offsetX + ((Network.currentTime - this.lastStepTime << 6) / 7L)));
      } else {
        this.offsetX = ((int)(this.offsetX + ((Network.currentTime - this.lastStepTime << 6) / 10L)));
      }
      this.lastStepTime = Network.currentTime;
      // Crossing a full cell advances cellX and carries the amount past 3200 into the next cell,
      // except on reaching the target column, where the offset is cleared.
      if (this.offsetX / 100 >= 32)
      {
        this.needNextStep = true;
        this.cellX++;
        if (this.cellX == this.targetX) {
          this.offsetX = 0;
        } else {
          this.offsetX -= 3200;
        }
      }
    }
    else if (direction == 1)
    {
      if (lastDirection != 1)
      {
        lastDirection = 1;
        if (this.running) {
          this.sprite.setAnimation(5, true);
        } else {
          this.sprite.setAnimation(3, true);
        }
        // Same as moving right but with transform 2 and no footstep sound.
        this.sprite.transform = 2;
        this.offsetX = 0;this.offsetY = 0;
      }
      if (this.running) {
        this.offsetX = ((int)(this.offsetX - ((Network.currentTime - this.lastStepTime << 6) / 7L)));
      } else {
        this.offsetX = ((int)(this.offsetX - ((Network.currentTime - this.lastStepTime << 6) / 10L)));
      }
      this.lastStepTime = Network.currentTime;
      if (this.offsetX / 100 <= -32)
      {
        this.needNextStep = true;
        this.cellX--;
        if (this.cellX == this.targetX) {
          this.offsetX = 0;
        } else {
          this.offsetX += 3200;
        }
      }
    }
    else if (direction == 3)
    {
      if (lastDirection != 3)
      {
        lastDirection = 3;
        if (this.running) {
          this.sprite.setAnimation(7, true);
        } else {
          this.sprite.setAnimation(4, true);
        }
        this.sprite.transform = 0;
        this.offsetX = 0;this.offsetY = 0;
      }
      if ((this.running) && (Network.currentTime - this.lastSoundTime > 600L))
      {
        Network.sound.play(4, 1);
        this.lastSoundTime = Network.currentTime;
      }
      if (this.running) {
        this.offsetY = ((int)(this.offsetY - ((Network.currentTime - this.lastStepTime << 6) / 7L)));
      } else {
        this.offsetY = ((int)(this.offsetY - ((Network.currentTime - this.lastStepTime << 6) / 10L)));
      }
      this.lastStepTime = Network.currentTime;
      if (this.offsetY / 100 <= -32)
      {
        this.needNextStep = true;
        this.cellY--;
        if (this.cellY == this.targetY) {
          this.offsetY = 0;
        } else {
          this.offsetY += 3200;
        }
      }
    }
    else if (direction == 4)
    {
      if (lastDirection != 4)
      {
        lastDirection = 4;
        if (this.running)
        {
          this.sprite.setAnimation(6, true);
          // Running down also plays the footstep sound at once when turning.
          Network.sound.play(4, 1);
        }
        else
        {
          this.sprite.setAnimation(2, true);
        }
        this.sprite.transform = 0;
        this.offsetX = 0;this.offsetY = 0;
      }
      if ((this.running) && (Network.currentTime - this.lastSoundTime > 600L))
      {
        Network.sound.play(4, 1);
        this.lastSoundTime = Network.currentTime;
      }
      if (this.running) {
        this.offsetY = ((int)(this.offsetY + ((Network.currentTime - this.lastStepTime << 6) / 7L)));
      } else {
        this.offsetY = ((int)(this.offsetY + ((Network.currentTime - this.lastStepTime << 6) / 10L)));
      }
      this.lastStepTime = Network.currentTime;
      if (this.offsetY / 100 >= 32)
      {
        this.needNextStep = true;
        this.cellY++;
        if (this.cellY == this.targetY) {
          this.offsetY = 0;
        } else {
          this.offsetY -= 3200;
        }
      }
    }
    else
    {
      return false;
    }
    return true;
  }

  // Walks back from the target along decreasing distances, choosing randomly among equal neighbours
  private boolean backtrackPath(short[][] grid, short dist, short step, byte row, byte col)
  {
    // dist counts down to 1, the start's value, and each pass writes one cell at index path.length
    // - step - 2. With a four-cell path, steps 0, 1 and 2 fill entries 2, 1 and 0.
    while (dist != 1)
    {
      byte count = 0;
      if ((row > 0) && (grid[(row - 1)][col] == dist - 1))
      {
        candidates[0][0] = ((byte)(row - 1));
        candidates[0][1] = col;
        candidates[0][2] = ((short)(dist - 1));
        count = 1;
      }
      if ((row < 14) && (grid[(row + 1)][col] == dist - 1))
      {
        candidates[count][0] = ((byte)(row + 1));
        candidates[count][1] = col;
        candidates[count][2] = ((short)(dist - 1));
        count = (byte)(count + 1);
      }
      if ((col > 0) && (grid[row][(col - 1)] == dist - 1))
      {
        candidates[count][0] = row;
        candidates[count][1] = ((byte)(col - 1));
        candidates[count][2] = ((short)(dist - 1));
        count = (byte)(count + 1);
      }
      if ((col < 74) && (grid[row][(col + 1)] == dist - 1))
      {
        candidates[count][0] = row;
        candidates[count][1] = ((byte)(col + 1));
        candidates[count][2] = ((short)(dist - 1));
        count = (byte)(count + 1);
      }
      // With no neighbour one step closer it stops, leaving the remaining entries at -1 for
      // walkPath to skip.
      if (count <= 0) {
        return false;
      }
      // A random choice among equally close neighbours gives different routes between the same two
      // cells.
      byte pick = (byte)Math.abs(Network.random.nextInt() % count);
      this.path[(this.path.length - step - 2)][1] = ((byte)candidates[pick][1]);
      this.path[(this.path.length - step - 2)][0] = ((byte)candidates[pick][0]);
      dist = candidates[pick][2];
      row = (byte)candidates[pick][0];
      col = (byte)candidates[pick][1];
      step = (short)(step + 1);
    }
    return true;
  }

  /**
   * Wraps advanceStage for actions that walk to (x, y) and then animate. The first call only
   * stores the target, animation and timeout and sets moving. Later calls advance the stages; when
   * they finish, it switches to nextAction, clears moving and returns true.
   */
  private boolean requestMove(int x, int y, byte anim, long timeout, byte transform, byte nextAction)
  {
    if (!this.moving)
    {
      this.targetX = x;
      this.targetY = y;
      this.animId = anim;
      this.timeout = timeout;
      this.animTransform = 0;
      this.moving = true;
    }
    else if (!advanceStage())
    {
      setAction(nextAction);
      this.moving = false;
      return true;
    }
    return false;
  }

  /**
   * Only a different action resets moving, stage and the stage timer. Repeating the current action
   * just clears actionChanged, so calling this every tick with the same value, as the alert check
   * in update does, keeps progress intact.
   */
  public final void setAction(byte newAction)
  {
    if (newAction != this.action)
    {
      this.action = newAction;
      this.moving = false;
      this.stage = 0;
      this.stageStartTime = Network.currentTime;
      this.actionChanged = true;
    }
    else
    {
      this.actionChanged = false;
    }
  }

  /**
   * Draws column 0..74 and row 11..13 until level.blocked is true at that cell, which are the same
   * cells computePath treats as enterable.
   */
  private void pickRandomTarget()
  {
    do
    {
      this.targetX = ((byte)Math.abs(Network.random.nextInt() % 75));
      this.targetY = ((byte)(11 + Math.abs(Network.random.nextInt() % 3)));
    } while (!this.level.blocked[this.targetY][this.targetX]);
  }

  public final void update()
  {
    if (this.lastUpdateTime == 0L) {
      this.lastUpdateTime = Network.currentTime;
    }
    // Long frame gaps (e.g. after a pause) shift the timers so movement and waits don't jump
    if (Network.currentTime - this.lastUpdateTime > 1000L)
    {
      long elapsed = Network.currentTime - this.lastUpdateTime;
      this.lastStepTime += elapsed;
      this.stageStartTime += elapsed;
    }
    this.lastUpdateTime = Network.currentTime;
    // While the level's cat is in Cat.alertState, the actor is held in action 4.
    if (this.level.cat.action == Cat.alertState) {
      setAction((byte)4);
    }
    if (this.action == 0)
    {
      if (this.actionChanged)
      {
        this.actionChanged = false;
        this.sprite.setAnimation(0, true);
        this.sprite.transform = 0;
      }
      int i;
      // After each 600000 ms interval, idle picks one of three with equal odds: the action-5 trip,
      // a visit for action 6 or 7 (even odds between them), or action 1. running is true with two
      // chances in three.
      if (Network.currentTime - this.lastDecisionTime > 600000L)
      {
        this.lastDecisionTime = Network.currentTime;
        i = (Network.random.nextInt() >>> 1) % 3;
        if (i == 0)
        {
          this.running = ((Network.random.nextInt() >>> 1) % 3 != 0);
          setAction((byte)5);
        }
        else
        {
          if (i == 1)
          {
            this.running = ((Network.random.nextInt() >>> 1) % 3 != 0);
            int j = (Network.random.nextInt() >>> 1) % 2;
            if (j == 0) {
              setAction((byte)6);
            } else {
              setAction((byte)7);
            }
          }
          else if (i == 2)
          {
            setAction((byte)1);
          }
        }
      }
    }
    else if (this.action == 1)
    {
      if (this.actionChanged)
      {
        this.actionChanged = false;
        this.sprite.setAnimation(0, true);
        this.sprite.transform = 0;
      }
      int i;
      // Action 1 lasts a single tick: unless the decision interval has passed (back to idle), it
      // draws a random target and starts action 2, 3 or 4.
      if (Network.currentTime - this.lastDecisionTime > 600000L)
      {
        setAction((byte)0);
      }
      else
      {
        i = (Network.random.nextInt() >>> 1) % 3;
        if (i == 0)
        {
          this.running = ((Network.random.nextInt() >>> 1) % 3 != 0);
          pickRandomTarget();
          setAction((byte)2);
        }
        else
        {
          if (i == 1)
          {
            this.running = ((Network.random.nextInt() >>> 1) % 3 != 0);
            pickRandomTarget();
            setAction((byte)3);
          }
          else if (i == 2)
          {
            this.running = ((Network.random.nextInt() >>> 1) % 3 != 0);
            pickRandomTarget();
            setAction((byte)4);
          }
        }
      }
    }
    else if (this.action == 2)
    {
      // Actions 2, 3 and 4 walk to the target, play animation 0, 1 or 11 for at least 5000 ms,
      // then return to action 1.
      requestMove(this.targetX, this.targetY, (byte)0, 5000L, (byte)0, (byte)1);
    }
    else if (this.action == 3)
    {
      requestMove(this.targetX, this.targetY, (byte)1, 5000L, (byte)0, (byte)1);
    }
    else if (this.action == 4)
    {
      requestMove(this.targetX, this.targetY, (byte)11, 5000L, (byte)0, (byte)1);
      if ((this.stage == 2) && (Network.currentTime - this.lastSoundTime > 1000L))
      {
        Network.sound.play(11, 1);
        this.lastSoundTime = Network.currentTime;
      }
    }
    else if (this.action == 5)
    {
      if (this.stage == 0)
      {
        // The destination is column 41, row 12, unless findActor returns an actor for 41, 42 or
        // 43, in which case it is row 11.
        if ((this.level.findActor((byte)41) == null) && (this.level.findActor((byte)42) == null) && (this.level.findActor((byte)43) == null)) {
          computePath(this.cellX, this.cellY, 41, 12);
        } else {
          computePath(this.cellX, this.cellY, 41, 11);
        }
        this.stage = 1;
      }
      else if (this.stage == 1)
      {
        if (!walkPath())
        {
          this.stageStartTime = Network.currentTime;
          this.sprite.setAnimation(8, true);
          this.sprite.transform = 0;
          this.stage = 2;
        }
      }
      else if (this.stage == 2)
      {
        // Stays at the spot with animation 8 for up to 600000 ms, playing sound 5 at most once per
        // second.
        if (Network.currentTime - this.stageStartTime > 600000L)
        {
          setAction((byte)0);
          this.moving = false;
        }
        if (Network.currentTime - this.lastSoundTime > 1000L)
        {
          Network.sound.play(5, 1);
          this.lastSoundTime = Network.currentTime;
        }
      }
    }
    else if (this.action == 6)
    {
      if (this.stage == 0)
      {
        this.targetX = 56;
        this.targetY = 12;
        computePath(this.cellX, this.cellY, this.targetX, this.targetY);
        this.stage = 1;
      }
      else if (this.stage == 1)
      {
        if (!walkPath())
        {
          // On arrival, animation 10 starts only if the villager from findActor(24) holds an item
          // with isKind(1); otherwise the cat goes to action 1.
          Villager villager = this.level.findActor((byte)24);
          for (byte i = 0; i < villager.inventory.size; i = (byte)(i + 1))
          {
            if (((Item)villager.inventory.toArray()[i]).isKind((byte)1))
            {
              this.stageStartTime = Network.currentTime;
              this.sprite.setAnimation(10, true);
              this.sprite.transform = 0;
              this.stage = 2;
              return;
            }
          }
          setAction((byte)1);
        }
      }
      else if (this.stage == 2)
      {
        // After 10 s it returns to action 1; if the sprite's animation is no longer 10,
        // targetX/targetY are first set to (55, 12).
        if (Network.currentTime - this.stageStartTime > 10000L) {
          if (this.sprite.animation == 10)
          {
            setAction((byte)1);
          }
          else
          {
            this.targetX = 55;
            this.targetY = 12;
            setAction((byte)1);
          }
        }
        if (Network.currentTime - this.lastSoundTime > 1000L)
        {
          Network.sound.play(12, 1);
          this.lastSoundTime = Network.currentTime;
        }
      }
    }
    else if (this.action == 7)
    {
      if (this.stage == 0)
      {
        this.targetX = 58;
        this.targetY = 12;
        computePath(this.cellX, this.cellY, this.targetX, this.targetY);
        this.stage = 1;
      }
      else if (this.stage == 1)
      {
        if (!walkPath())
        {
          // Works like action 6 at column 58, but checks isKind(10) and plays animation 9 with
          // transform 2.
          Villager villager = this.level.findActor((byte)24);
          for (byte i = 0; i < villager.inventory.size; i = (byte)(i + 1))
          {
            if (((Item)villager.inventory.toArray()[i]).isKind((byte)10))
            {
              this.stageStartTime = Network.currentTime;
              this.sprite.setAnimation(9, true);
              this.sprite.transform = 2;
              this.stage = 2;
              return;
            }
          }
          setAction((byte)1);
        }
      }
      else if (this.stage == 2)
      {
        if (Network.currentTime - this.stageStartTime > 10000L) {
          if (this.sprite.animation == 9)
          {
            setAction((byte)1);
          }
          else
          {
            this.targetX = 59;
            this.targetY = 12;
            setAction((byte)1);
          }
        }
      }
    }
    else if (this.action == 8)
    {
      // nextAction is 8 itself, so on finishing, setAction leaves stage unchanged and only moving
      // is cleared.
      requestMove(this.targetX, this.targetY, (byte)0, -1L, (byte)0, (byte)8);
    }
    else if (this.action == 9)
    {
      // Plays animation 12 for at least 10000 ms with sound 13 once per second, then goes to
      // action 1.
      requestMove(this.targetX, this.targetY, (byte)12, 10000L, (byte)0, (byte)1);
      if ((this.stage == 2) && (Network.currentTime - this.lastSoundTime > 1000L))
      {
        Network.sound.play(13, 1);
        this.lastSoundTime = Network.currentTime;
      }
    }
    else if (this.action == 10)
    {
      // With timeout -1 it ends when animation 13 finishes, then goes to action 1.
      requestMove(this.targetX, this.targetY, (byte)13, -1L, (byte)0, (byte)1);
      if ((this.stage == 2) && (Network.currentTime - this.lastSoundTime > 1000L))
      {
        Network.sound.play(12, 1);
        this.lastSoundTime = Network.currentTime;
      }
    }
  }

  protected final void paint(Graphics g)
  {
    if (this.sprite != null)
    {
      // Cells are 32 pixels and the sprite is placed one cell further in; for example, cellX 3,
      // offsetX 1600 and scrollX 0 give x = 128 + 16 = 144.
      this.sprite.x = ((short)((this.cellX + 1 << 5) - this.level.map.scrollX + this.offsetX / 100));
      this.sprite.y = ((short)((this.cellY + 1 << 5) - this.level.map.scrollY + this.offsetY / 100));
      this.sprite.draw(g);
    }
  }

  /**
   * Builds the sprite resource path; unless variantCount is 0 or 1, it appends an .act entry with
   * the variant as two digits, so variant 3 gives "cat_little_03.act".
   */
  public final String getResourcePath()
  {
    StringBuffer sb = new StringBuffer();
    sb.append("cat_little");
    sb.append(".bin");
    sb.append("/");
    sb.append("cat_little");
    sb.append(".png");
    if ((Config.variantCount != -1) && (Config.variantCount <= 1)) {
      return sb.toString();
    }
    sb.append("/");
    sb.append("cat_little_");
    sb.append(new StringBuffer().append(this.level.cat.catVariant < 10 ? "0" : "").append(this.level.cat.catVariant).toString());
    sb.append(".act");
    return sb.toString();
  }
}
