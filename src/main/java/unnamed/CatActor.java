package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CatActor
  extends Widget
{
  public Sprite sprite;
  private long lastStepTime = 0L;
  private long lastSoundTime = 0L;
  private long lastUpdateTime = 0L;
  private long lastDecisionTime = 0L;
  public int cellX = 0;
  public int cellY = 0;
  public int offsetX = 0;
  public int offsetY = 0;
  private static short[][] distanceGrid = new short[15][75];
  private byte stage = 0;
  private boolean moving = false;
  private byte animId = -1;
  private byte animTransform = 0;
  private long timeout = -1L;
  private long stageStartTime = 0L;
  public byte action = -1;
  private boolean actionChanged = false;
  public int targetX = 0;
  public int targetY = 0;
  private int[][] path;
  private byte pathIndex = 0;
  private boolean needNextStep = true;
  private boolean running = false;
  private static byte lastDirection = 0;
  private RoomScreen level;
  private static short[][] candidates = new short[10][3];

  public CatActor(int paramInt1, int paramInt2, int paramInt3, int paramInt4, byte paramByte, RoomScreen paramLevel)
  {
    super(paramInt1, paramInt2, paramInt3, paramInt4, paramByte);
    this.level = paramLevel;
    if (paramLevel.cat.catVariant != -1) {
      return;
    }
    if ((Config.variantCount != -1) && (Config.variantCount <= 1)) {
      return;
    }
    if (Config.variantCount == -1)
    {
      paramLevel.cat.catVariant = 0;
      return;
    }
    paramLevel.cat.catVariant = ((byte)((Network.random.nextInt() >>> 1) % Config.variantCount));
  }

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
      Sprite localSpriteSheet = (Sprite)Network.loadResource(getResourcePath());
      this.sprite.source = localSpriteSheet.source;
      this.sprite.frames = localSpriteSheet.frames;
    }
    pickRandomTarget();
    this.cellX = this.targetX;
    this.cellY = this.targetY;
    setAction((byte)0);
  }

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
  private void computePath(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    for (short s1 = 0; s1 < distanceGrid.length; s1 = (short)(s1 + 1)) {
      for (short s2 = 0; s2 < distanceGrid[s1].length; s2 = (short)(s2 + 1)) {
        if (!this.level.blocked[s1][s2]) {
          distanceGrid[s1][s2] = -1;
        } else {
          distanceGrid[s1][s2] = 0;
        }
      }
    }
    short s2 = 1;
    distanceGrid[paramInt2][paramInt1] = 1;
    int[][] arrayOfInt1 = new int[20][2];
    int[][] arrayOfInt2 = new int[20][2];
    arrayOfInt2[0][0] = paramInt1;
    arrayOfInt2[0][1] = paramInt2;
    byte b = 1;
    do
    {
      int[][] swap = arrayOfInt1;arrayOfInt1 = arrayOfInt2;arrayOfInt2 = swap;
      int i = b;
      b = 0;
      for (byte b1 = 0; b1 < i; b1 = (byte)(b1 + 1))
      {
        if ((arrayOfInt1[b1][0] > 0) && ((distanceGrid[arrayOfInt1[b1][1]][(arrayOfInt1[b1][0] - 1)] == 0) || (distanceGrid[arrayOfInt1[b1][1]][(arrayOfInt1[b1][0] - 1)] > s2 + 1)))
        {
          distanceGrid[arrayOfInt1[b1][1]][(arrayOfInt1[b1][0] - 1)] = ((short)(s2 + 1));
          arrayOfInt2[b][0] = ((byte)(arrayOfInt1[b1][0] - 1));
          arrayOfInt2[b][1] = arrayOfInt1[b1][1];
          b = (byte)(b + 1);
        }
        if ((arrayOfInt1[b1][1] > 0) && ((distanceGrid[(arrayOfInt1[b1][1] - 1)][arrayOfInt1[b1][0]] == 0) || (distanceGrid[(arrayOfInt1[b1][1] - 1)][arrayOfInt1[b1][0]] > s2 + 1)))
        {
          distanceGrid[(arrayOfInt1[b1][1] - 1)][arrayOfInt1[b1][0]] = ((short)(s2 + 1));
          arrayOfInt2[b][0] = arrayOfInt1[b1][0];
          arrayOfInt2[b][1] = ((byte)(arrayOfInt1[b1][1] - 1));
          b = (byte)(b + 1);
        }
        if ((arrayOfInt1[b1][0] < 74) && ((distanceGrid[arrayOfInt1[b1][1]][(arrayOfInt1[b1][0] + 1)] == 0) || (distanceGrid[arrayOfInt1[b1][1]][(arrayOfInt1[b1][0] + 1)] > s2 + 1)))
        {
          distanceGrid[arrayOfInt1[b1][1]][(arrayOfInt1[b1][0] + 1)] = ((short)(s2 + 1));
          arrayOfInt2[b][0] = ((byte)(arrayOfInt1[b1][0] + 1));
          arrayOfInt2[b][1] = arrayOfInt1[b1][1];
          b = (byte)(b + 1);
        }
        if ((arrayOfInt1[b1][1] < 14) && ((distanceGrid[(arrayOfInt1[b1][1] + 1)][arrayOfInt1[b1][0]] == 0) || (distanceGrid[(arrayOfInt1[b1][1] + 1)][arrayOfInt1[b1][0]] > s2 + 1)))
        {
          distanceGrid[(arrayOfInt1[b1][1] + 1)][arrayOfInt1[b1][0]] = ((short)(s2 + 1));
          arrayOfInt2[b][0] = arrayOfInt1[b1][0];
          arrayOfInt2[b][1] = ((byte)(arrayOfInt1[b1][1] + 1));
          b = (byte)(b + 1);
        }
      }
      s2 = (short)(s2 + 1);
    } while ((b != 0) && (distanceGrid[paramInt4][paramInt3] == 0));
    try
    {
      this.path = new int[distanceGrid[paramInt4][paramInt3]][2];
    }
    catch (Exception localException) {
      localException.printStackTrace();
    }
    for (byte b1 = 0; b1 < this.path.length; b1 = (byte)(b1 + 1))
    {
      this.path[b1][0] = -1;
      this.path[b1][1] = -1;
    }
    this.path[(this.path.length - 1)][0] = paramInt4;
    this.path[(this.path.length - 1)][1] = paramInt3;
    backtrackPath(distanceGrid, distanceGrid[paramInt4][paramInt3], (short)0, (byte)paramInt4, (byte)paramInt3);
    this.pathIndex = -1;
    lastDirection = 0;
    this.needNextStep = true;
    this.lastStepTime = Network.currentTime;
  }

  private boolean walkPath()
  {
    if ((this.path == null) || (this.path.length <= 1)) {
      return false;
    }
    byte b;
    if (this.needNextStep)
    {
      this.pathIndex = ((byte)(this.pathIndex + 1));
      while ((this.pathIndex < this.path.length) && ((this.path[this.pathIndex][0] < 0) || (this.path[this.pathIndex][1] < 0))) {
        this.pathIndex = ((byte)(this.pathIndex + 1));
      }
      b = this.pathIndex < this.path.length - 1 ? (byte)(this.path[this.pathIndex][1] < this.path[(this.pathIndex + 1)][1] ? 2 : this.path[this.pathIndex][1] > this.path[(this.pathIndex + 1)][1] ? 1 : this.path[this.pathIndex][0] < this.path[(this.pathIndex + 1)][0] ? 4 : this.path[this.pathIndex][0] > this.path[(this.pathIndex + 1)][0] ? 3 : 0) : 0;
      this.needNextStep = false;
      this.lastStepTime = Network.currentTime;
    }
    else
    {
      b = lastDirection;
    }
    if (b == 0) {
      return false;
    }
    if (b == 2)
    {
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
        this.offsetX = ((int)(this.offsetX + ((Network.currentTime - this.lastStepTime << 6) / 7L)));
      } else {
        this.offsetX = ((int)(this.offsetX + ((Network.currentTime - this.lastStepTime << 6) / 10L)));
      }
      this.lastStepTime = Network.currentTime;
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
    else if (b == 1)
    {
      if (lastDirection != 1)
      {
        lastDirection = 1;
        if (this.running) {
          this.sprite.setAnimation(5, true);
        } else {
          this.sprite.setAnimation(3, true);
        }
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
    else if (b == 3)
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
    else if (b == 4)
    {
      if (lastDirection != 4)
      {
        lastDirection = 4;
        if (this.running)
        {
          this.sprite.setAnimation(6, true);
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
  private boolean backtrackPath(short[][] paramArrayOfShort, short paramShort1, short paramShort2, byte paramByte1, byte paramByte2)
  {
    short s1 = paramShort1;
    byte b1 = paramByte1;byte b2 = paramByte2;
    short s2 = paramShort2;
    while (s1 != 1)
    {
      byte b3 = 0;
      if ((b1 > 0) && (paramArrayOfShort[(b1 - 1)][b2] == s1 - 1))
      {
        candidates[0][0] = ((byte)(b1 - 1));
        candidates[0][1] = ((short)b2);
        candidates[0][2] = ((short)(s1 - 1));
        b3 = 1;
      }
      if ((b1 < 14) && (paramArrayOfShort[(b1 + 1)][b2] == s1 - 1))
      {
        candidates[b3][0] = ((byte)(b1 + 1));
        candidates[b3][1] = ((short)b2);
        candidates[b3][2] = ((short)(s1 - 1));
        b3 = (byte)(b3 + 1);
      }
      if ((b2 > 0) && (paramArrayOfShort[b1][(b2 - 1)] == s1 - 1))
      {
        candidates[b3][0] = ((short)b1);
        candidates[b3][1] = ((byte)(b2 - 1));
        candidates[b3][2] = ((short)(s1 - 1));
        b3 = (byte)(b3 + 1);
      }
      if ((b2 < 74) && (paramArrayOfShort[b1][(b2 + 1)] == s1 - 1))
      {
        candidates[b3][0] = ((short)b1);
        candidates[b3][1] = ((byte)(b2 + 1));
        candidates[b3][2] = ((short)(s1 - 1));
        b3 = (byte)(b3 + 1);
      }
      if (b3 <= 0) {
        return false;
      }
      byte b4 = (byte)Math.abs(Network.random.nextInt() % b3);
      this.path[(this.path.length - s2 - 2)][1] = ((byte)candidates[b4][1]);
      this.path[(this.path.length - s2 - 2)][0] = ((byte)candidates[b4][0]);
      s1 = candidates[b4][2];
      b1 = (byte)candidates[b4][0];
      b2 = (byte)candidates[b4][1];
      s2 = (short)(s2 + 1);
    }
    return true;
  }

  private boolean requestMove(int paramInt1, int paramInt2, byte paramByte1, long paramLong, byte paramByte2, byte paramByte3)
  {
    if (!this.moving)
    {
      this.targetX = paramInt1;
      this.targetY = paramInt2;
      this.animId = paramByte1;
      this.timeout = paramLong;
      this.animTransform = 0;
      this.moving = true;
    }
    else if (!advanceStage())
    {
      setAction(paramByte3);
      this.moving = false;
      return true;
    }
    return false;
  }

  public final void setAction(byte paramByte)
  {
    if (paramByte != this.action)
    {
      this.action = paramByte;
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
      long l = Network.currentTime - this.lastUpdateTime;
      this.lastStepTime += l;
      this.stageStartTime += l;
    }
    this.lastUpdateTime = Network.currentTime;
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
            int j = 0;
            j = (Network.random.nextInt() >>> 1) % 2;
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
          Villager localVillager = this.level.findActor((byte)24);
          for (byte b1 = 0; b1 < localVillager.inventory.size; b1 = (byte)(b1 + 1))
          {
            Item localItem;
            if (((localItem = (Item)localVillager.inventory.toArray()[b1]).isKind((byte)1)))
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
          Villager localVillager = this.level.findActor((byte)24);
          for (byte b1 = 0; b1 < localVillager.inventory.size; b1 = (byte)(b1 + 1))
          {
            Item localItem;
            if (((localItem = (Item)localVillager.inventory.toArray()[b1]).isKind((byte)10)))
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
      requestMove(this.targetX, this.targetY, (byte)0, -1L, (byte)0, (byte)8);
    }
    else if (this.action == 9)
    {
      requestMove(this.targetX, this.targetY, (byte)12, 10000L, (byte)0, (byte)1);
      if ((this.stage == 2) && (Network.currentTime - this.lastSoundTime > 1000L))
      {
        Network.sound.play(13, 1);
        this.lastSoundTime = Network.currentTime;
      }
    }
    else if (this.action == 10)
    {
      requestMove(this.targetX, this.targetY, (byte)13, -1L, (byte)0, (byte)1);
      if ((this.stage == 2) && (Network.currentTime - this.lastSoundTime > 1000L))
      {
        Network.sound.play(12, 1);
        this.lastSoundTime = Network.currentTime;
      }
    }
  }

  protected final void paint(Graphics paramGraphics)
  {
    if (this.sprite != null)
    {
      this.sprite.x = ((short)((this.cellX + 1 << 5) - this.level.map.scrollX + this.offsetX / 100));
      this.sprite.y = ((short)((this.cellY + 1 << 5) - this.level.map.scrollY + this.offsetY / 100));
      this.sprite.draw(paramGraphics);
    }
  }

  public final String getResourcePath()
  {
    StringBuffer localStringBuffer = new StringBuffer();
    localStringBuffer.append("cat_little");
    localStringBuffer.append(".bin");
    localStringBuffer.append("/");
    localStringBuffer.append("cat_little");
    localStringBuffer.append(".png");
    if ((Config.variantCount != -1) && (Config.variantCount <= 1)) {
      return localStringBuffer.toString();
    }
    localStringBuffer.append("/");
    localStringBuffer.append("cat_little_");
    localStringBuffer.append(new StringBuffer().append(this.level.cat.catVariant < 10 ? "0" : "").append(this.level.cat.catVariant).toString());
    localStringBuffer.append(".act");
    return localStringBuffer.toString();
  }
}
