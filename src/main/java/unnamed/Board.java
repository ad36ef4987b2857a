/*
 * Holds one bubble-shooter playfield and draws it with MIDP Graphics. The playfield is a 9-column
 * by 10-row grid of ball codes whose odd rows sit half a cell to the right, plus aim and in-flight
 * shot state, scores, counters and an optional deadline. setup must run first, because it
 * allocates the grids and sprites and derives the pixel layout from the ball sprite's frame size
 * and fixed-point cell units. draw renders the board and also advances it, emptying cells whose
 * one-shot animation has finished. markGroups flood-fills the marks grid, and state moves through
 * a compact stream format (load/save), a full one (loadState/saveState) or copyTo.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Board {
    public static final int SCALE = FixedPoint.parse("0.05");
    /**
     * Ball codes indexed [column][row]; 0 is empty, and a code that draw has no branch for makes
     * it throw.
     */
    public byte balls[][];
    /**
     * Flood-fill values for markGroups: -1 is a cell still reachable, and a non-negative value is
     * the pass that reached it.
     */
    public byte marks[][];
    public boolean gridFull;
    /**
     * Whole degrees, fed to cos for x and to negated sin for y, so the setup value 90 aims
     * straight up.
     */
    public int shooterAngle;
    public byte nextBall;
    /**
     * -1 while no ball is in flight; any other value makes draw show shot_S at targetX/targetY
     * instead of the shooter and aim dots.
     */
    public int shotAngle;
    public byte shotBall;
    /**
     * In-flight ball position in fixed-point cell units from the board's top-left, scaled by
     * cellSize in draw.
     */
    public int targetX;
    public int targetY;
    public int scoreA;
    public int scoreB;
    public int moves;
    public int shotsLeft;
    /**
     * Absolute deadline on Network.currentTime in milliseconds, going by getTimeLabel's division
     * by 1000; -1 means no deadline.
     */
    public long timeLimit;
    public int bonusHits;
    public long resumeTime;
    /**
     * One sprite per cell, created lazily in draw as copies of shooter_S and then kept, so each
     * cell's animation progress survives between frames.
     */
    private Sprite balls_S[][];
    private Sprite shooter_S;
    /**
     * Reused for every aim dot; draw pins it to frame 2, the frame whose height gives dotSize.
     */
    private Sprite bounce_S;
    private Sprite shot_S;
    private Label timeLabel;
    private long timeLabelUpdate;
    /**
     * Shooter centre in fixed-point cell units: half of gridWidth across, and half a cell above
     * the bottom (centerY).
     */
    public int centerX;
    /**
     * 9.5 cells wide, leaving room for the half-cell shift of odd rows.
     */
    public int gridWidth;
    private int gridHeight;
    /**
     * Pixel pitch of one cell, one more than the width of ball frame 23.
     */
    private int cellSize;
    private int shooterX;
    private int shooterY;
    public int centerY;
    private int boardWidth;
    private int boardHeight;
    private int boardX;
    private int boardY;
    private int dotSize;

    /**
     * Sets only counters and time fields; arrays and sprites stay null until setup, so every grid
     * method must wait for it.
     */
    public Board() {
        scoreA = 0;
        scoreB = 0;
        moves = -1;
        shotsLeft = 5;
        timeLimit = -1;
        bonusHits = 0;
        resumeTime = -1;
        timeLabel = null;
        timeLabelUpdate = -1;
    }

    /**
     * Dropping the cached label makes the next getTimeLabel rebuild at once rather than show the
     * old deadline for up to a second.
     */
    public final void setEndTime(long timeLimit) {
        this.timeLimit = timeLimit;
        timeLabel = null;
    }

    public final long getEndTime() {
        return timeLimit;
    }

    /**
     * Rebuilds the mm:ss label when none is cached or 1000 ms have passed, otherwise returns the
     * cached one. For example, 125000 ms left gives 02:05, a passed deadline clamps to 00:00, and
     * 100 or more minutes print in full.
     */
    public final Label getTimeLabel() {
        if (timeLabel == null || Network.currentTime - timeLabelUpdate > 1000) {
            long timeLeft;
            if ((timeLeft = timeLimit - Network.currentTime) < 0) {
                timeLeft = 0;
            }
            long secs = timeLeft / 1000 % 60;
            long mins = timeLeft / 1000 / 60;
            timeLabel = new Label(((mins < 10 ? "0" + mins : "" + mins)
                    + (secs < 10 ? ":0" + secs : ":" + secs)), Network.font);
            timeLabelUpdate = Network.currentTime;
        }
        return timeLabel;
    }

    /**
     * Allocates the grids (marks start all zero) and sprites, resets scores, moves and shots, and
     * lays the board out from sprite_balls; timeLimit is left untouched.
     */
    public final void setup(Sprite sprite_balls) {
        balls = new byte[9][10];
        marks = new byte[9][10];
        balls_S = new Sprite[9][10];
        gridFull = false;
        clearBalls();
        shooter_S = sprite_balls.copy();
        sprite_balls.copy();
        bounce_S = sprite_balls.copy();
        shot_S = sprite_balls.copy();
        shooterAngle = 90;
        shotAngle = -1;
        targetX = -1;
        targetY = -1;
        scoreA = 0;
        scoreB = 0;
        moves = 0;
        shotsLeft = 5;
        gridWidth = FixedPoint.fromInt(9) + FixedPoint.parse("0.5");
        // Half a cell puts row 0's centre at 0.5, nine ROW_HEIGHT steps reach row 9, and the extra
        // 1.5 puts centerY one cell below row 9's centre.
        gridHeight = FixedPoint.parse("0.5") + FixedPoint.mul(FixedPoint.ROW_HEIGHT, FixedPoint.fromInt(9)) + FixedPoint.parse("1.5");
        cellSize = sprite_balls.frameWidth(23) + 1;
        // With a 19-pixel frame 23, cellSize is 20, so the board is 9.5 * 20 = 190 pixels wide and
        // shooterX is 4.75 * 20 = 95.
        boardWidth = FixedPoint.toInt(FixedPoint.mul(gridWidth, FixedPoint.fromInt(cellSize)));
        boardHeight = FixedPoint.toInt(FixedPoint.mul(gridHeight, FixedPoint.fromInt(cellSize)));
        // Subtraction binds tighter than the shift, so half the leftover screen space goes on each
        // side.
        boardX = Config.screenWidth - boardWidth >> 1;
        boardY = Config.screenHeight - boardHeight >> 1;
        centerX = gridWidth >> 1;
        centerY = gridHeight - FixedPoint.parse("0.5");
        shooterX = FixedPoint.toInt(FixedPoint.mul(centerX, FixedPoint.fromInt(cellSize)));
        shooterY = FixedPoint.toInt(FixedPoint.mul(centerY, FixedPoint.fromInt(cellSize)));
        dotSize = sprite_balls.frameHeight(2);
        // Dots sit two dot heights apart, and dotCount is how many such gaps fit across the board
        // width.
        dotSpacing = dotSize << 1;
        dotCount = boardWidth / dotSpacing;
        // Walls are one ball radius in from each side, in pixels from boardX; draw reflects aim
        // dots about them.
        leftWall = FixedPoint.toInt(FixedPoint.mul(FixedPoint.BALL_RADIUS, FixedPoint.fromInt(cellSize)));
        rightWall = FixedPoint.toInt(FixedPoint.mul(gridWidth - FixedPoint.BALL_RADIUS, FixedPoint.fromInt(cellSize)));
    }

    /**
     * Empties only balls; marks and cell sprites keep their state until draw switches emptied
     * cells to the empty animation.
     */
    public final void clearBalls() {
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 10; j++) {
                balls[i][j] = 0;
            }
        }
    }

    /**
     * Syncs each cell sprite with its code, places and draws every cell, then draws either the
     * shooter with optional aim dots or the flying shot. Codes with one-shot animations become 0
     * once these finish, so pops complete only as draw keeps being called.
     */
    public final void draw(Graphics g, boolean showAim) {
        g.setColor(0);
        // Top, left and right borders one pixel outside the board; the bottom stays open.
        g.drawLine(boardX, boardY - 1, boardX + boardWidth - 1, boardY - 1);
        g.drawLine(boardX - 1, boardY - 1, boardX - 1, boardY + boardHeight + 1);
        g.drawLine(boardX + boardWidth, boardY - 1, boardX + boardWidth, boardY + boardHeight + 1);
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 10; j++) {
                Sprite sprite = balls_S[i][j];
                byte b = balls[i][j];
                if (sprite == null) {
                    sprite = shooter_S.copy();
                    balls_S[i][j] = sprite;
                }
                if (b == 0) {
                    // An animation is set only when it differs, so a running one isn't restarted
                    // each frame and isFinished can eventually report true.
                    if (sprite.animation != 30) {
                        sprite.setAnimation(30, false);
                    }
                } else if (BubbleGame.isColorBall(b)) {
                    // Color codes map to consecutive animations from 23, so code 3 uses 25.
                    if (sprite.animation != 23 + (b - 1)) {
                        sprite.setAnimation(23 + (b - 1), false);
                    }
                } else if (BubbleGame.isSpecialBall(b)) {
                    // Special codes map from 16, so code 8 uses 16; the cell empties when that
                    // animation ends.
                    if (sprite.animation != 16 + (b - 8)) {
                        sprite.setAnimation(16 + (b - 8), false);
                    } else if (sprite.isFinished()) {
                        balls[i][j] = 0;
                    }
                } else if (b == 15) {
                    // Codes 15, 17 and 19 loop a pair (0/1, 3/4, 6/7), picking one of the pair at
                    // random after each run; the unsigned shift keeps the value non-negative so %
                    // 2 yields 0 or 1.
                    if (sprite.animation != 0 && sprite.animation != 1) {
                        sprite.setAnimation(0, true);
                    } else if (sprite.isFinished()) {
                        sprite.setAnimation(((Network.random.nextInt() >>> 1) % 2) == 0 ? 0 : 1, true);
                    }
                } else if (b == 16) {
                    // Codes 16, 18 and 20 play animation 2, 5 or 8 once and then empty the cell.
                    if (sprite.animation != 2) {
                        sprite.setAnimation(2, false);
                    } else if (sprite.isFinished()) {
                        balls[i][j] = 0;
                    }
                } else if (b == 17) {
                    if (sprite.animation != 3 && sprite.animation != 4) {
                        sprite.setAnimation(3, true);
                    } else if (sprite.isFinished()) {
                        sprite.setAnimation(((Network.random.nextInt() >>> 1) % 2) == 0 ? 3 : 4, true);
                    }
                } else if (b == 18) {
                    if (sprite.animation != 5) {
                        sprite.setAnimation(5, false);
                    } else if (sprite.isFinished()) {
                        balls[i][j] = 0;
                    }
                } else if (b == 19) {
                    if (sprite.animation != 6 && sprite.animation != 7) {
                        sprite.setAnimation(6, true);
                    } else if (sprite.isFinished()) {
                        sprite.setAnimation(((Network.random.nextInt() >>> 1) % 2) == 0 ? 6 : 7, true);
                    }
                } else if (b == 20) {
                    if (sprite.animation != 8) {
                        sprite.setAnimation(8, false);
                    } else if (sprite.isFinished()) {
                        balls[i][j] = 0;
                    }
                } else {
                    throw new RuntimeException("Ball type " + b + " denied!");
                }
            }
        }
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 10; j++) {
                Sprite sprite = balls_S[i][j];
                // odd rows are shifted by half a cell
                sprite.x = boardX + (cellSize >> 1) + i * cellSize + (j % 2 == 1 ? cellSize >> 1 : 0);
                // Rows are cellSize times ROW_HEIGHT apart, the same factor setup used for
                // gridHeight.
                sprite.y = boardY + (cellSize >> 1) + FixedPoint.toInt(FixedPoint.mul(FixedPoint.fromInt(j * cellSize), FixedPoint.ROW_HEIGHT));
                sprite.draw(g);
            }
        }
        // When nextBall is not a color code, the shooter keeps its previous animation.
        if (BubbleGame.isColorBall(nextBall)) {
            if (shooter_S.animation != 23 + (nextBall - 1)) {
                shooter_S.setAnimation(23 + (nextBall - 1), false);
            }
        }
        if (shotAngle == -1) {
            shooter_S.x = boardX + shooterX;
            shooter_S.y = boardY + shooterY;
            shooter_S.draw(g);
            if (showAim) {
                // The offset grows one pixel per 32 ms and wraps at dotSpacing, so the dots crawl
                // outward along the aim line.
                int offset = (int) ((Network.currentTime >> 5) % dotSpacing);
                int angle = shooterAngle;
                bounce_S.frame = 2;
                for (int i = 0; i < dotCount; i++) {
                    // Distance starts one ball radius out, so the first dot sits at the ball's
                    // edge.
                    int dist = FixedPoint.fromInt(i * dotSpacing + offset) + FixedPoint.mul(FixedPoint.BALL_RADIUS, FixedPoint.fromInt(cellSize));
                    // Degrees become radians for cos and sin; y is subtracted because screen y
                    // grows downward.
                    bounce_S.x = boardX + shooterX + FixedPoint.toInt(FixedPoint.mul(FixedPoint.cos(FixedPoint.mul(FixedPoint.fromInt(angle), FixedPoint.DEG_TO_RAD)), dist));
                    bounce_S.y = boardY + shooterY - FixedPoint.toInt(FixedPoint.mul(FixedPoint.sin(FixedPoint.mul(FixedPoint.fromInt(angle), FixedPoint.DEG_TO_RAD)), dist));
                    // mirror the aim dots off the side walls
                    if (bounce_S.x < boardX + leftWall) {
                        // Reflection maps x to twice the wall minus x: with the wall at 10 a dot
                        // at 4 moves to 16.
                        bounce_S.x = ((boardX + leftWall) << 1) - bounce_S.x;
                    } else if (bounce_S.x > boardX + rightWall) {
                        bounce_S.x = ((boardX + rightWall) << 1) - bounce_S.x;
                    }
                    bounce_S.draw(g);
                }
            }
        }
        if (BubbleGame.isColorBall(shotBall)) {
            if (shot_S.animation != 23 + (shotBall - 1)) {
                shot_S.setAnimation(23 + (shotBall - 1), false);
            }
        }
        if (shotAngle != -1) {
            // Fixed-point cell position converted to pixels before adding the board origin.
            int x = FixedPoint.toInt(FixedPoint.mul(targetX, FixedPoint.fromInt(cellSize)));
            int y = FixedPoint.toInt(FixedPoint.mul(targetY, FixedPoint.fromInt(cellSize)));
            shot_S.x = boardX + x;
            shot_S.y = boardY + y;
            shot_S.draw(g);
        }
    }

    /**
     * Hit test on a 64-pixel square centred on the shooter, borders excluded.
     */
    public final boolean isOnShooter(int x, int y) {
        return x > boardX + shooterX - 32
                && x < boardX + shooterX + 32
                && y > boardY + shooterY - 32
                && y < boardY + shooterY + 32;
    }

    /**
     * Points above that 64-pixel box, split at the screen's centre column, which counts as right;
     * the shift binds before the comparison.
     */
    public final boolean isInLeftHalf(int x, int y) {
        return y < boardY + shooterY - 32
                && x < Config.screenWidth >> 1;
    }

    public final boolean isInRightHalf(int x, int y) {
        return y < boardY + shooterY - 32
                && x >= Config.screenWidth >> 1;
    }

    // Spreads marks outward from cells holding the current mark value to unmarked (-1) neighbours.
    public final void markGroups(boolean sameColor, boolean singleStep) {
        // Callers seed marks with 0 for start cells and -1 for reachable ones; other values are
        // never overwritten and so block. Each pass gives mark + 1 to every -1 neighbour that is
        // connectable and, with sameColor, holds the same code. Cells marked in a pass wait for
        // the next one, so values end as step distances from the nearest seed. The loop stops
        // after a pass with no change, or after one pass when singleStep is set.
        byte mark = 0;
        boolean change = true;
        while (change) {
            change = false;
            for (int i = 0; i < 9; i++) {
                for (int j = 0; j < 10; j++) {
                    if (marks[i][j] == mark) {
                        if (i - 1 >= 0 && marks[i - 1][j] == -1
                                && BubbleGame.isConnectable(balls[i - 1][j])
                                && (!sameColor || balls[i][j] == balls[i - 1][j])) {
                            marks[i - 1][j] = (byte) (mark + 1);
                            change = true;
                        }
                        if (i + 1 < 9 && marks[i + 1][j] == -1
                                && BubbleGame.isConnectable(balls[i + 1][j])
                                && (!sameColor || balls[i][j] == balls[i + 1][j])) {
                            marks[i + 1][j] = (byte) (mark + 1);
                            change = true;
                        }
                        if (j - 1 >= 0 && marks[i][j - 1] == -1
                                && BubbleGame.isConnectable(balls[i][j - 1])
                                && (!sameColor || balls[i][j] == balls[i][j - 1])) {
                            marks[i][j - 1] = (byte) (mark + 1);
                            change = true;
                        }
                        if (j + 1 < 10 && marks[i][j + 1] == -1
                                && BubbleGame.isConnectable(balls[i][j + 1])
                                && (!sameColor || balls[i][j] == balls[i][j + 1])) {
                            marks[i][j + 1] = (byte) (mark + 1);
                            change = true;
                        }
                        // Even rows reach the diagonals in column i - 1 and odd rows those in
                        // column i + 1, matching draw's right shift of odd rows.
                        if (j % 2 == 0) {
                            if (i - 1 >= 0 && j - 1 >= 0
                                    && marks[i - 1][j - 1] == -1
                                    && BubbleGame.isConnectable(balls[i - 1][j - 1])
                                    && (!sameColor || balls[i][j] == balls[i - 1][j - 1])) {
                                marks[i - 1][j - 1] = (byte) (mark + 1);
                                change = true;
                            }
                            if (i - 1 >= 0 && j + 1 < 10 && marks[i - 1][j + 1] == -1 && BubbleGame.isConnectable(balls[i - 1][j + 1]) && (!sameColor || balls[i][j] == balls[i - 1][j + 1])) {
                                marks[i - 1][j + 1] = (byte) (mark + 1);
                                change = true;
                            }
                        } else {
                            if (i + 1 < 9 && j - 1 >= 0 && marks[i + 1][j - 1] == -1 && BubbleGame.isConnectable(balls[i + 1][j - 1]) && (!sameColor || balls[i][j] == balls[i + 1][j - 1])) {
                                marks[i + 1][j - 1] = (byte) (mark + 1);
                                change = true;
                            }
                            if (i + 1 < 9 && j + 1 < 10 && marks[i + 1][j + 1] == -1 && BubbleGame.isConnectable(balls[i + 1][j + 1]) && (!sameColor || balls[i][j] == balls[i + 1][j + 1])) {
                                marks[i + 1][j + 1] = (byte) (mark + 1);
                                change = true;
                            }
                        }
                    }
                }
            }
            // Each continuing pass marks at least one of the 90 cells, so the byte stays far below
            // 127.
            mark++;
            if (singleStep) {
                change = false;
            }
        }
    }

    /**
     * Counts codes 8 to 14, 16, 18 and 20; x is the column and y the row, the same [column][row]
     * layout as elsewhere.
     */
    public final int countPopping() {
        int count = 0;
        for (int y = 0; y < 10; y++) {
            for (int x = 0; x < 9; x++) {
                byte b;
                if (((b = balls[x][y]) >= 8 && b <= 14)
                        || b == 16
                        || b == 18
                        || b == 20) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Reads what save writes: 90 ball bytes column by column, then shotsLeft and nextBall; marks,
     * scores and other fields stay as they were.
     */
    public final void load(DataInputStream dis) throws IOException {
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 10; j++) {
                balls[i][j] = dis.readByte();
            }
        }
        shotsLeft = dis.readInt();
        nextBall = dis.readByte();
    }

    /**
     * The stream has no tags or lengths, so this order must match load exactly.
     */
    public final void save(DataOutputStream dos) throws IOException {
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 10; j++) {
                dos.writeByte(balls[i][j]);
            }
        }
        dos.writeInt(shotsLeft);
        dos.writeByte(nextBall);
    }

    /**
     * Reads a ball and a mark byte per cell, then the scalars, in saveState's exact order; changes
     * to either method must be mirrored in the other.
     */
    public final void loadState(DataInputStream dis) throws IOException {
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 10; j++) {
                balls[i][j] = dis.readByte();
                marks[i][j] = dis.readByte();
            }
        }
        gridFull = dis.readBoolean();
        shooterAngle = dis.readInt();
        nextBall = dis.readByte();
        shotAngle = dis.readInt();
        shotBall = dis.readByte();
        targetX = dis.readInt();
        targetY = dis.readInt();
        scoreA = dis.readInt();
        scoreB = dis.readInt();
        moves = dis.readInt();
        shotsLeft = dis.readInt();
        timeLimit = dis.readLong();
        // the time limit is stored relative to the current time
        if (timeLimit != -1) {
            // A deadline 30000 ms away when saved becomes currentTime + 30000, so the countdown
            // resumes where it stopped.
            timeLimit += Network.currentTime;
        }
        bonusHits = dis.readInt();
    }

    /**
     * timeLimit is written as time remaining: a deadline at 50000 with currentTime 20000 writes
     * 30000, while -1 stays -1.
     */
    public final void saveState(DataOutputStream dos) throws IOException {
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 10; j++) {
                dos.writeByte(balls[i][j]);
                dos.writeByte(marks[i][j]);
            }
        }
        dos.writeBoolean(gridFull);
        dos.writeInt(shooterAngle);
        dos.writeByte(nextBall);
        dos.writeInt(shotAngle);
        dos.writeByte(shotBall);
        dos.writeInt(targetX);
        dos.writeInt(targetY);
        dos.writeInt(scoreA);
        dos.writeInt(scoreB);
        dos.writeInt(moves);
        dos.writeInt(shotsLeft);
        dos.writeLong(timeLimit == -1 ? -1L : timeLimit - Network.currentTime);
        dos.writeInt(bonusHits);
    }

    /**
     * board must already be set up. marks, gridFull and bonusHits are not copied, and both boards
     * end up sharing one cached timeLabel object.
     */
    public final void copyTo(Board board) {
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 10; j++) {
                board.balls[i][j] = balls[i][j];
            }
        }
        board.shooterAngle = shooterAngle;
        board.nextBall = nextBall;
        board.shotAngle = shotAngle;
        board.shotBall = shotBall;
        board.targetX = targetX;
        board.targetY = targetY;
        board.scoreA = scoreA;
        board.scoreB = scoreB;
        board.moves = moves;
        board.shotsLeft = shotsLeft;
        board.timeLimit = timeLimit;
        board.timeLabel = timeLabel;
        board.timeLabelUpdate = timeLabelUpdate;
    }
    /**
     * Aim-dot layout set by setup: the pixel gap between dots and how many fit across the board.
     */
    private int dotSpacing;
    private int dotCount;
    private int leftWall;
    private int rightWall;
}
