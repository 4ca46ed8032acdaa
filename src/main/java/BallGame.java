/*
 * Runs a billiards-style level on a MIDP canvas. A per-level number of balls sits on a table with
 * six pockets, and the player turns an aim angle and sets the shot power for ball 0, then fires
 * it. All positions and velocities are 16.16 fixed-point longs. While state is 2, updatePhysics
 * advances them once per paint: it resolves ball pairs with collideBalls, pockets balls near a
 * pocket centre, bounces them off the walls and applies friction. resetGame builds the per-level
 * arrays and draws the static table once into the shared bufferImage, which paint copies each
 * frame before drawing balls, the aim line and state text. onKey and onKeyReleased only set flags
 * and state numbers, which paint and updatePhysics then act on.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BallGame {
    public static final int screenWidth = GameMidlet.getDisplayWidth();
    public static final int screenHeight = GameMidlet.getDisplayHeight();
    // first quadrant of a 256-step sine, scaled to 126
    public static final byte[] sinTable = new byte[]{0, 3, 6, 9, 12, 15, 18, 21, 24, 27, 30, 33, 36, 39, 42, 45, 48, 51, 54, 57, 59, 62, 65, 67, 70, 73, 75, 78, 80, 82, 85, 87, 89, 91, 94, 96, 98, 100, 102, 103, 105, 107, 108, 110, 112, 113, 114, 116, 117, 118, 119, 120, 121, 122, 123, 123, 124, 125, 125, 126, 126, 126, 126, 126};
    /**
     * This is (screenHeight - 1) >> 1, because subtraction binds tighter than the shift. It must
     * stay declared above bounceOffsets, since static initializers run in textual order and
     * bounceOffsets reads it.
     */
    public static final int centerY = screenHeight - 1 >> 1;
    // pocket centres as x, y pairs
    public static final int[] bounceOffsets = new int[]{10, 10, 9, centerY, 10, screenHeight - 10, screenWidth - 10, 10, screenWidth - 9, centerY, screenWidth - 10, screenHeight - 10};
    /**
     * Level numbers wrap modulo this value when picking the background in resetGame and the dialog
     * image in onKey.
     */
    public static final int levelCount = GameCanvas.levelCount;
    /**
     * Indexed by level - 1, clamped to the last entry, this gives the number of balls: level 1 has
     * 3 and level 10 onward has 12.
     */
    public static final byte[] accelTable = new byte[]{3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12};
    /**
     * Indexed the same way, this gives levelCounter, which paint shows minus one and updatePhysics
     * decrements after a shot that pockets nothing; level 1 starts at 4, so 3 is shown.
     */
    public static final byte[] speedTable = new byte[]{4, 5, 6, 7, 8, 9, 10, 11, 11, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1};
    /**
     * Largest pixel x (and maxY the largest y) at which a ball moving outward is bounced back; the
     * lower limit is 14 on both axes.
     */
    public static final int maxX = (screenWidth - 9) - 5;
    public static final int maxY = (screenHeight - 9) - 5;
    /**
     * Off-screen image holding the static table. It is static, so it is created once and shared,
     * and resetGame redraws the table into it.
     */
    public static Graphics bufferGraphics;
    public static Image bufferImage;
    /**
     * Flipped on each paint of a text state, so the press hint and pause labels appear on every
     * other frame.
     */
    public boolean blink;
    /**
     * Read by paint and onKey: 0 shows the level text, 1 switches to 2, 2 runs physics, 3 is
     * paused, 4 shows menuText after nextLevel, 5 shows dialogSprite, 7 draws it with scoreLabel
     * then becomes 6, 6 and 9 call resetGame, 8 shows gameOverText.
     */
    public int state;
    public SpriteSheet background;
    public int level;
    public int levelCounter;
    public int statusCode;
    public boolean dirty;
    /**
     * State and frame delay to restore on resume; they are written only when pausing from a
     * non-pause state, so a second pause keeps the first values.
     */
    public int savedState;
    public SpriteSheet ballSprites;
    public SpriteSheet[] levelSprites;
    public SpriteSheet hudSprite;
    public SpriteSheet ballImage;
    public SpriteSheet digitFont;
    public SpriteSheet tileSprite;
    public String titleName;
    public String menuText;
    public String gameOverText;
    public String leftLabel;
    public int ballCount;
    public boolean thrusting;
    public boolean braking;
    public boolean leftPressed;
    public boolean rightPressed;
    /**
     * Ramps for held keys: each held frame adds 6553 (about 0.1 in 16.16), so turning or power
     * change speeds up the longer a key is held; releasing the key zeroes its ramp.
     */
    public int thrustAccel;
    public int brakeAccel;
    public int leftAccel;
    public int reverseAccel;
    /**
     * Indexed [ball][axis] in 16.16 fixed-point pixels; paint draws the ball sprite 5 pixels up
     * and left of this point.
     */
    public long[][] positions;
    /**
     * Bits 16 to 23 index the 256-step sine in sinOf, so adding 1 << 16 turns the aim by one step.
     */
    public int angle;
    /**
     * Negative 16.16 shot power, kept between -2293760 (-35.0) and -327680 (-5.0); more negative
     * gives a faster shot.
     */
    public int verticalSpeed;
    public long[][] velocities;
    /**
     * Index of the ball each ball last collided with, or 255 for none; a pair already recorded is
     * skipped so the same contact is not resolved again on the next frame.
     */
    public int[] partners;
    /**
     * 0 while aiming, 1 once onKey requests a shot, 2 while balls move until all have stopped.
     */
    public int phase;
    public int activeBalls;
    public int savedTimer;
    public boolean[] removed;
    /**
     * Time until which a pocketed ball is still drawn, one second after it went in.
     */
    public long[] removeTime;
    /**
     * activeBalls at the moment of the shot, compared afterwards to tell whether the shot pocketed
     * anything.
     */
    public int startColor;
    public SpriteSheet dialogSprite;
    /**
     * Scratch vectors for collideBalls, allocated once in the constructor so collisions allocate
     * nothing per frame.
     */
    public long[] tmpB;
    public long[] tmpA;
    public long[] tmpF;
    public long[] tmpD;
    public long[] tmpDelta;
    public String titleText;
    public String scoreLabel;
    public String pressHint;
    public String tipText;
    public String levelLabel;

    /**
     * levelSprites must be allocated before resetGame, which fills its three slots and reads
     * level.
     */
    public BallGame() {
        this.level = GameMidlet.level;
        this.statusCode = 0;
        this.dirty = true;
        this.background = null;
        this.ballSprites = null;
        this.levelSprites = new SpriteSheet[3];
        this.hudSprite = null;
        this.ballImage = null;
        this.digitFont = null;
        this.tileSprite = null;
        this.tmpDelta = new long[2];
        this.tmpB = new long[2];
        this.tmpA = new long[2];
        this.tmpF = new long[2];
        this.tmpD = new long[2];
        this.resetGame(true);
    }

    /**
     * Resolves an equal-mass elastic collision when the squared centre distance is at most
     * 11075584, which is 169 in 16.16, so the centres are within 13 pixels. The unit normal from
     * second to first goes in tmpDelta, and each velocity's projection on it goes in tmpB and
     * tmpF. Returns true only when the velocities were changed, which updatePhysics uses to record
     * the pair in partners.
     */
    public final boolean collideBalls(int first, int second) {
        long dx = this.positions[first][0] - this.positions[second][0];
        long dy = this.positions[first][1] - this.positions[second][1];
        long distance = BallGame.mulFixed(dx, dx) + BallGame.mulFixed(dy, dy);
        if (distance <= 11075584L) {
            this.tmpDelta[0] = this.positions[first][0] - this.positions[second][0];
            this.tmpDelta[1] = this.positions[first][1] - this.positions[second][1];
            BallGame.normalize(this.tmpDelta);
            BallGame.reflectVelocity(this.velocities[first], this.tmpDelta, this.tmpB);
            BallGame.reflectVelocity(this.velocities[second], this.tmpDelta, this.tmpF);
            // tmpF - tmpB equals (dot2 - dot1) times the normal, so its dot product with the normal
            // has the sign of dot2 - dot1. A negative value means the balls are already moving
            // apart, and their velocities are left alone.
            if (BallGame.mulFixed(this.tmpF[0] - this.tmpB[0], this.tmpDelta[0]) + BallGame.mulFixed(this.tmpF[1] - this.tmpB[1], this.tmpDelta[1]) >= 0L) {
                // swap the velocity components along the line of contact
                this.tmpA[0] = this.velocities[first][0] - this.tmpB[0];
                this.tmpA[1] = this.velocities[first][1] - this.tmpB[1];
                this.tmpD[0] = this.velocities[second][0] - this.tmpF[0];
                this.tmpD[1] = this.velocities[second][1] - this.tmpF[1];
                this.velocities[first][0] = this.tmpA[0] + this.tmpF[0];
                this.velocities[first][1] = this.tmpA[1] + this.tmpF[1];
                this.velocities[second][0] = this.tmpD[0] + this.tmpB[0];
                this.velocities[second][1] = this.tmpD[1] + this.tmpB[1];
                return true;
            }
        }
        return false;
    }

    /**
     * Takes bits 16 to 23 as an index into a 256-step turn and folds it onto the 64-entry first
     * quadrant: the second quadrant reads the table mirrored, and the third and fourth are
     * negated. Index 64 reads sinTable[63] = 126 and index 192 gives -126, so results run from
     * -126 to 126.
     */
    public final int sinOf(int value) {
        int index = value >> 16 & 0xFF;
        if (index < 64) {
            return sinTable[index];
        }
        if (index < 128) {
            return sinTable[127 - index];
        }
        if (index < 192) {
            return 0 - sinTable[index - 128];
        }
        return 0 - sinTable[63 - (index - 192)];
    }

    public final int cosOf(int value) {
        // 4194304 is 64 << 16, a quarter of the 256-step turn, so cosine is sine a quarter turn
        // ahead.
        return this.sinOf(value + 4194304);
    }

    public static final Image newImage(int width, int height) {
        return Image.createImage(width, height);
    }

    // 16.16 fixed-point multiply
    private static final long mulFixed(long a, long b) {
        // The product of two 16.16 values needs the 64-bit long before the shift. Example: 2.0
        // times 3.0 is (131072 * 196608) >> 16 = 393216, which is 6.0.
        return a * b >> 16;
    }

    // 16.16 fixed-point divide
    private static final long divFixed(long a, long b) {
        // Shifting the dividend first keeps the quotient in 16.16, and a zero b throws
        // ArithmeticException. Example: 1.0 / 2.0 is (65536 << 16) / 131072 = 32768, which is 0.5.
        return (a << 16) / b;
    }

    /**
     * Bit-by-bit square root of a non-negative 16.16 value, returning 16.16. Each pass subtracts
     * the trial from the remainder when it fits, then shifts the remainder left instead of
     * shifting the root right, and the final >> 8 rescales. Trace for 1.0 (65536): nothing fits
     * until the remainder has doubled to 2^23 as bit reaches 2^23. That leaves remainder 0 and
     * root 2^24, and 2^24 >> 8 = 65536.
     */
    private static final long sqrtFixed(long value) {
        long remainder = value;
        long bit = 1073741824L;
        long root = 0L;
        // Runs for bit values 2^30 down to 2^8, which is 23 passes.
        while (bit >= 256L) {
            long trial = root + bit;
            if (remainder >= trial) {
                remainder -= trial;
                root = trial + bit;
            }
            remainder <<= 1;
            bit >>= 1;
        }
        return root >> 8;
    }

    /**
     * Scales the vector in place to unit length in 16.16. The vector must be non-zero, because a
     * zero length becomes divFixed's divisor and throws ArithmeticException.
     */
    private static final void normalize(long[] vector) {
        long length = BallGame.sqrtFixed(BallGame.mulFixed(vector[0], vector[0]) + BallGame.mulFixed(vector[1], vector[1]));
        vector[0] = BallGame.divFixed(vector[0], length);
        vector[1] = BallGame.divFixed(vector[1], length);
    }

    /**
     * Writes into result the projection (v · n) n of velocity onto the unit normal and leaves
     * velocity unchanged; collideBalls subtracts it to get the part along the contact.
     */
    private static final void reflectVelocity(long[] velocity, long[] normal, long[] result) {
        long dot = BallGame.mulFixed(velocity[0], normal[0]) + BallGame.mulFixed(velocity[1], normal[1]);
        result[0] = BallGame.mulFixed(normal[0], dot);
        result[1] = BallGame.mulFixed(normal[1], dot);
    }

    /**
     * Raises both the stored level and this instance's level, saves them, and enters state 4.
     * Clearing background makes the next resetGame build the new level's background.
     */
    public final void nextLevel() {
        GameMidlet.level += 1;
        ++this.level;
        GameMidlet.saveState();
        this.state = 4;
        this.background = null;
    }

    public final void markDirty() {
        this.dirty = true;
    }

    /**
     * Rebuilds the current level: it takes the ball count and counter from the tables, allocates
     * fresh per-ball arrays, draws the static table into bufferImage, picks random non-overlapping
     * start spots and reads strings. dialogSprite is released, and System.gc and clearFonts are
     * called before any images load.
     */
    public final void resetGame(boolean restart) {
        int pos;
        this.state = 0;
        this.phase = 0;
        this.blink = true;
        this.dirty = true;
        // Levels past the table length reuse its last entry; level 25 gives min(24, 19) = 19.
        int levelIndex = Math.min(this.level - 1, accelTable.length - 1);
        this.ballCount = accelTable[levelIndex];
        this.levelCounter = speedTable[levelIndex];
        this.activeBalls = this.ballCount;
        this.angle = 0;
        // Starting power of -15.0 in 16.16.
        this.verticalSpeed = -983040;
        this.positions = new long[this.ballCount][2];
        this.velocities = new long[this.ballCount][2];
        this.partners = new int[this.ballCount];
        this.removed = new boolean[this.ballCount];
        this.removeTime = new long[this.ballCount];
        this.thrusting = false;
        this.braking = false;
        this.leftPressed = false;
        this.rightPressed = false;
        this.thrustAccel = 0;
        this.brakeAccel = 0;
        this.leftAccel = 0;
        this.reverseAccel = 0;
        this.dialogSprite = null;
        System.gc();
        GameMidlet.clearFonts();
        if (this.background == null) {
            // The background index runs 1..levelCount and repeats every levelCount levels.
            this.background = new SpriteSheet(2112, 1 + (this.level - 1) % levelCount);
        }
        if (bufferImage == null) {
            bufferImage = BallGame.newImage(screenWidth, screenHeight);
            bufferGraphics = bufferImage.getGraphics();
        }
        this.ballSprites = SpriteSheet.getOrLoad("/k20.hex", 0);
        this.hudSprite = SpriteSheet.getOrLoad("/k21.hex", 0);
        this.ballImage = SpriteSheet.getOrLoad("/k22.hex", 0);
        this.digitFont = SpriteSheet.getOrLoad("/k24.hex", 0);
        this.tileSprite = SpriteSheet.getOrLoad("/k25.hex", 0);
        this.levelSprites[0] = SpriteSheet.getOrLoad("/k23.hex", 0);
        this.levelSprites[1] = SpriteSheet.getOrLoad("/k23.hex", 32);
        this.levelSprites[2] = SpriteSheet.getOrLoad("/k23.hex", 1024);
        int border = this.levelSprites[0].getFrameWidth(0);
        int cornerHeight = this.levelSprites[0].frameHeight;
        int hudSize = this.hudSprite.frameWidth;
        // Drawn back to front: background, tile row and column, edge pieces, then pocket frames on
        // top.
        this.background.drawFrame(bufferGraphics, 0, 0, 0);
        // A tile row along y = border and a tile column along x = border, both stepped by the tile
        // frame width.
        for (pos = 0; pos < screenWidth; pos += this.tileSprite.frameWidth) {
            this.tileSprite.drawFrame(bufferGraphics, 1, pos, border);
        }
        pos = 0;
        while (pos < screenHeight) {
            this.tileSprite.drawFrame(bufferGraphics, 0, border, pos);
            pos += this.tileSprite.frameWidth;
        }
        this.levelSprites[0].drawFrame(bufferGraphics, 1, hudSize, 0);
        this.levelSprites[2].drawFrame(bufferGraphics, 1, screenWidth - cornerHeight - hudSize, screenHeight - border - this.levelSprites[2].offsetY[1]);
        // The frame-0 pieces are drawn under a clip to one screen half at a time, so the top copy
        // cannot spill into the bottom half or the reverse; the full-screen clip is restored
        // afterwards.
        BallGame.setClipRect(bufferGraphics, 0, 0, screenWidth, screenHeight >> 1);
        this.levelSprites[0].drawFrame(bufferGraphics, 0, 0, 0);
        this.levelSprites[1].drawFrame(bufferGraphics, 0, screenWidth - border - (this.levelSprites[1].offsetX[0] & 0xFF), hudSize);
        BallGame.setClipRect(bufferGraphics, 0, screenHeight >> 1, screenWidth, screenHeight >> 1);
        this.levelSprites[0].drawFrame(bufferGraphics, 0, 0, screenHeight - cornerHeight);
        this.levelSprites[1].drawFrame(bufferGraphics, 0, screenWidth - border - (this.levelSprites[1].offsetX[0] & 0xFF), screenHeight - cornerHeight - hudSize);
        BallGame.setClipRect(bufferGraphics, 0, 0, screenWidth, screenHeight);
        // Six frames at the four corners and at the middles of the left and right edges, the same
        // places as the six pocket centres in bounceOffsets.
        this.hudSprite.drawFrame(bufferGraphics, 0, 0, 0);
        this.hudSprite.drawFrame(bufferGraphics, 1, screenWidth - hudSize, 0);
        this.hudSprite.drawFrame(bufferGraphics, 2, 0, screenHeight - hudSize >> 1);
        this.hudSprite.drawFrame(bufferGraphics, 3, screenWidth - hudSize, screenHeight - hudSize >> 1);
        this.hudSprite.drawFrame(bufferGraphics, 4, 0, screenHeight - hudSize);
        this.hudSprite.drawFrame(bufferGraphics, 5, screenWidth - hudSize, screenHeight - hudSize);
        // Every ball starts at rest, unpocketed, with no partner.
        for (int ball = 0; ball < this.ballCount; ++ball) {
            boolean overlapping = true;
            this.velocities[ball][0] = 0L;
            this.velocities[ball][1] = 0L;
            // place the ball randomly until it touches no earlier ball
            while (overlapping) {
                // The shift binds looser than the addition, so this is (19 + random) << 16, a
                // whole-pixel 16.16 coordinate.
                this.positions[ball][0] = 19 + GameMidlet.randomInt(maxX - 14 - 11) << 16;
                this.positions[ball][1] = 19 + GameMidlet.randomInt(maxY - 14 - 11) << 16;
                overlapping = false;
                // Uses the same 13-pixel test as collideBalls, so no two balls start in contact;
                // the outer loop retries until none overlaps.
                for (int other = 0; other < ball; ++other) {
                    long dx = this.positions[ball][0] - this.positions[other][0];
                    long dy = this.positions[ball][1] - this.positions[other][1];
                    long distance = BallGame.mulFixed(dx, dx) + BallGame.mulFixed(dy, dy);
                    if (distance > 11075584L) continue;
                    overlapping = true;
                }
            }
            this.partners[ball] = 255;
            this.removed[ball] = false;
            this.removeTime[ball] = 0L;
        }
        // Each group of strings is read once, guarded by one of its own fields still being null.
        if (this.pressHint == null) {
            this.scoreLabel = GameMidlet.readConfigEntry(9);
            this.titleText = GameMidlet.readConfigEntry(0);
            this.levelLabel = GameMidlet.readConfigEntry(14);
            this.pressHint = GameMidlet.readConfigEntry(6);
        }
        if (this.tipText == null) {
            this.titleName = GameMidlet.readConfigEntry(5);
            this.menuText = GameMidlet.readConfigEntry(7);
            this.gameOverText = GameMidlet.readConfigEntry(8);
            this.leftLabel = GameMidlet.readConfigEntry(11);
            this.tipText = GameMidlet.readConfigEntry(10);
        }
        GameCanvas.setFrameDelay(25);
    }

    public final void showGameOver() {
        this.state = 8;
    }

    /**
     * Advances one frame of play. Phase 1 launches ball 0 along the aim, held keys adjust angle
     * and power, and every unpocketed pair is tested for collision. Each ball is then checked
     * against the pockets, bounced off walls, moved and slowed, and the shot is scored once all
     * balls have stopped.
     */
    public final void updatePhysics(long now) {
        int i;
        if (this.phase == 1) {
            this.phase = 2;
            this.startColor = this.activeBalls;
            for (i = 0; i < this.ballCount; ++i) {
                this.partners[i] = 255;
            }
            // The int product fits, since -2293760 * 126 is under 2^31 in size, and >> 9 brings it
            // to 16.16. At angle 0 and default power, vx is 0 and vy is -983040 * 126 >> 9 =
            // -241920, about 3.7 pixels per frame up the screen.
            this.velocities[0][0] = this.verticalSpeed * this.sinOf(this.angle) >> 9;
            this.velocities[0][1] = this.verticalSpeed * this.cosOf(this.angle) >> 9;
        }
        if (this.thrusting) {
            // The turn rate ramps by 6553 per frame up to 393216 (6 << 16), so the aim moves at
            // most six sine steps per frame.
            this.thrustAccel = Math.min(this.thrustAccel + 6553, 393216);
            this.angle += this.thrustAccel;
        }
        if (this.braking) {
            this.brakeAccel = Math.min(this.brakeAccel + 6553, 393216);
            this.angle -= this.brakeAccel;
        }
        if (this.leftPressed) {
            this.leftAccel += 6553;
            this.verticalSpeed = Math.max(this.verticalSpeed - this.leftAccel, -2293760);
        }
        if (this.rightPressed) {
            this.reverseAccel += 6553;
            this.verticalSpeed = Math.min(this.verticalSpeed + this.reverseAccel, -327680);
        }
        for (i = 0; i < this.ballCount; ++i) {
            for (int j = i + 1; j < this.ballCount; ++j) {
                // A pair recorded as each other's partners is skipped until a wall or a new shot
                // clears partners, so one contact is not resolved twice.
                if (this.removed[i] || this.removed[j] || this.partners[i] == j && this.partners[j] == i || !this.collideBalls(i, j)) continue;
                this.partners[i] = j;
                this.partners[j] = i;
            }
        }
        int stopped = 0;
        for (int ball = 0; ball < this.ballCount; ++ball) {
            // Whole-pixel coordinates from before this frame's move, used for the wall test.
            int x = (int) (this.positions[ball][0] >> 16);
            int y = (int) (this.positions[ball][1] >> 16);
            for (int hole = 0; hole < bounceOffsets.length; hole += 2) {
                int holeX = bounceOffsets[hole];
                int holeY = bounceOffsets[hole + 1];
                long dx = this.positions[ball][0] - (long) (holeX << 16);
                long dy = this.positions[ball][1] - (long) (holeY << 16);
                long distance = BallGame.mulFixed(dx, dx) + BallGame.mulFixed(dy, dy);
                // 4194304 is 64 in 16.16, so a ball within 8 pixels of a pocket centre is
                // pocketed: it is snapped to the centre, stopped, and kept visible until
                // removeTime.
                if (this.removed[ball] || distance > 4194304L) continue;
                --this.activeBalls;
                this.removed[ball] = true;
                this.removeTime[ball] = now + 1000L;
                this.positions[ball][0] = (long) holeX << 16;
                this.positions[ball][1] = (long) holeY << 16;
                this.velocities[ball][0] = 0L;
                this.velocities[ball][1] = 0L;
                break;
            }
            if (!this.removed[ball]) {
                // A wall flips only a velocity pointing out of the table, so a ball already past
                // the limit is not flipped back and forth on later frames; a bounce also clears
                // its partner.
                if (x <= 14 && this.velocities[ball][0] < 0L || x >= maxX && this.velocities[ball][0] > 0L) {
                    this.velocities[ball][0] = 0L - this.velocities[ball][0];
                    this.partners[ball] = 255;
                }
                if (y <= 14 && this.velocities[ball][1] < 0L || y >= maxY && this.velocities[ball][1] > 0L) {
                    this.velocities[ball][1] = 0L - this.velocities[ball][1];
                    this.partners[ball] = 255;
                }
            }
            this.positions[ball][0] += this.velocities[ball][0];
            this.positions[ball][1] += this.velocities[ball][1];
            // friction
            this.velocities[ball][0] = BallGame.mulFixed(this.velocities[ball][0], 64225L);
            // 64225 / 65536 is about 0.98, so each frame keeps about 98% of the speed.
            this.velocities[ball][1] = BallGame.mulFixed(this.velocities[ball][1], 64225L);
            // A ball is stopped only when both components are below 6553, about 0.1 pixel per
            // frame; pocketed balls already have zero velocity and also count as stopped.
            if (!(Math.abs(this.velocities[ball][0]) < 6553L) || !(Math.abs(this.velocities[ball][1]) < 6553L)) continue;
            this.velocities[ball][0] = 0L;
            this.velocities[ball][1] = 0L;
            ++stopped;
        }
        // Once every ball has stopped, a shot that pocketed nothing costs one from levelCounter
        // and ends the game at 0. Clearing every ball, or every ball but ball 0, advances the
        // level. Otherwise, pocketing ball 0, or ball 11 while more than one ball is active, ends
        // the game.
        if (this.phase == 2 && stopped == this.ballCount) {
            this.phase = 0;
            if (this.startColor == this.activeBalls && --this.levelCounter == 0) {
                this.showGameOver();
            }
            if (this.activeBalls == 0 || this.activeBalls == 1 && !this.removed[0]) {
                this.nextLevel();
            } else {
                if (this.removed[0]) {
                    this.showGameOver();
                }
                if (11 < this.removed.length && this.removed[11] && this.activeBalls > 1) {
                    this.showGameOver();
                }
            }
        }
    }

    public static final void setClipRect(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    /**
     * Draws one frame and drives the state machine. Except in states 5, 6 and 7, it may step
     * physics, then copies bufferImage and draws the balls and aim. The switch after that draws
     * state text and performs transitions.
     */
    public final void paint(Graphics graphics) {
        // State 7 draws the dialog with scoreLabel once and becomes 6, so the next paint skips
        // drawing and resets the level.
        if (this.state == 7) {
            this.dialogSprite.drawFrame(graphics, 0, 0, 0);
            GameMidlet.drawText(graphics, this.scoreLabel, 10000, (screenHeight - GameMidlet.currentFont.frameHeight >> 1) - (MenuScreen.fontHeight >> 1));
            this.state = 6;
            return;
        }
        if (this.state != 6) {
            if (this.state != 5) {
                long now = System.currentTimeMillis();
                if (this.state == 2) {
                    this.updatePhysics(now);
                }
                // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                graphics.drawImage(bufferImage, 0, 0, 20);
                // Frame 0 of ballImage is drawn 2 right and 6 down from each ball, clipped 9
                // pixels inside the screen edge, before the ball sprites so that they cover it.
                BallGame.setClipRect(graphics, 9, 9, screenWidth - 18, screenHeight - 18);
                int i = this.ballCount - 1;
                while (i >= 0) {
                    if (!this.removed[i]) {
                        int x = ((int) this.positions[i][0] >> 16) - 5;
                        int y = ((int) this.positions[i][1] >> 16) - 5;
                        this.ballImage.drawFrame(graphics, 0, x + 2, y + 6);
                    }
                    --i;
                }
                BallGame.setClipRect(graphics, 0, 0, screenWidth, screenHeight);
                // Reverse order draws ball 0 last, on top; pocketed balls are still drawn until
                // removeTime.
                i = this.ballCount - 1;
                while (i >= 0) {
                    if (!this.removed[i] || this.removeTime[i] > now) {
                        int x = ((int) this.positions[i][0] >> 16) - 5;
                        int y = ((int) this.positions[i][1] >> 16) - 5;
                        // While aiming, ball 0 also gets the counter and the aim line.
                        if (0 == i && this.state == 2 && this.phase == 0 && !this.removed[0]) {
                            // Example: levelCounter 4 gives shotsLeft 3, drawn as digit frames 0
                            // and 3 followed by frames 10 and 11.
                            int shotsLeft = this.levelCounter - 1;
                            int tens = shotsLeft / 10;
                            int ones = shotsLeft - tens * 10;
                            int hudX = screenWidth - this.hudSprite.frameWidth - 21;
                            int hudY = screenHeight - 8;
                            this.digitFont.drawFrame(graphics, tens, hudX, hudY);
                            this.digitFont.drawFrame(graphics, ones, hudX + 4, hudY);
                            this.digitFont.drawFrame(graphics, 10, hudX + 8, hudY);
                            this.digitFont.drawFrame(graphics, 11, hudX + 12, hudY);
                            // This is the launch product shifted 22 instead of 9, giving whole
                            // pixels. At angle 0 and default power it is -123863040 >> 22 = -30,
                            // so the line reaches 30 pixels up from the ball centre.
                            int aimX = x + (this.verticalSpeed * this.sinOf(this.angle) >> 22) + 5;
                            int aimY = y + (this.verticalSpeed * this.cosOf(this.angle) >> 22) + 5;
                            graphics.setColor(0xFFFFFF);
                            graphics.drawLine(x + 5, y + 5, aimX, aimY);
                            this.ballImage.drawFrame(graphics, 1, aimX - 2, aimY - 2);
                        }
                        this.ballSprites.drawFrame(graphics, i, x, y);
                    }
                    --i;
                }
            } else {
                this.dialogSprite.drawFrame(graphics, 0, 0, 0);
            }
        }
        switch (this.state) {
            case 2: {
                // The paused flag is consumed here: play becomes state 3 with the state and delay
                // saved. Every held key and ramp is cleared, so the aim does not keep moving after
                // resume.
                if (GameMidlet.paused) {
                    GameMidlet.paused = false;
                    if (this.state != 3) {
                        this.savedState = this.state;
                        this.savedTimer = GameCanvas.getFrameDelay();
                    }
                    this.state = 3;
                    this.thrusting = false;
                    this.thrustAccel = 0;
                    this.braking = false;
                    this.brakeAccel = 0;
                    this.leftPressed = false;
                    this.leftAccel = 0;
                    this.rightPressed = false;
                    this.reverseAccel = 0;
                }
                break;
            }
            case 3: {
                // While paused the flag is only cleared, and the two labels blink on alternate
                // frames at the slower delay.
                GameCanvas.setFrameDelay(200);
                if (GameMidlet.paused) {
                    GameMidlet.paused = false;
                }
                if (this.blink) {
                    String leftText = this.titleText;
                    String rightText = this.levelLabel;
                    GameMidlet.drawText(graphics, leftText, 1, screenHeight - MenuScreen.fontHeight - 1);
                    // Called with a null Graphics only for its return value, used as the text
                    // width to right-align the label.
                    int width = GameMidlet.drawText(null, rightText, 0, 0);
                    GameMidlet.drawText(graphics, rightText, screenWidth - width - 1, screenHeight - MenuScreen.fontHeight - 1);
                }
                this.blink = !this.blink;
                this.markDirty();
                break;
            }
            case 0: {
                GameCanvas.setFrameDelay(200);
                String firstLine = this.titleName + " " + this.level;
                // Shows the next level number, capped at 11.
                String secondLine = "" + Math.min(this.level + 1, 11) + " " + this.tipText;
                this.drawText(graphics, firstLine, secondLine, false);
                this.blink = !this.blink;
                this.markDirty();
                break;
            }
            case 1: {
                // State 1 lasts one paint: it sets the fast delay, drops any pending pause request
                // and starts play.
                GameCanvas.setFrameDelay(25);
                GameMidlet.paused = false;
                this.state = 2;
                this.markDirty();
                break;
            }
            case 4: {
                GameCanvas.setFrameDelay(200);
                this.drawText(graphics, this.menuText, null, false);
                this.blink = !this.blink;
                this.markDirty();
                break;
            }
            case 8: {
                GameCanvas.setFrameDelay(200);
                this.drawText(graphics, this.gameOverText, null, false);
                this.blink = !this.blink;
                this.markDirty();
                break;
            }
            case 5: {
                this.drawText(graphics, "", null, true);
                this.blink = !this.blink;
                break;
            }
            case 6: {
                this.resetGame(false);
                break;
            }
            case 9: {
                this.resetGame(true);
                break;
            }
        }
    }

    /**
     * Centres up to two lines plus the blinking pressHint around the vertical middle. With one
     * line the step is half the line spacing, so the text sits half a step above middle and the
     * hint half a step below. With two lines the step is full, placing the lines at middle minus a
     * step and at middle; hintAtBottom moves the hint to the last text row.
     */
    public final void drawText(Graphics graphics, String firstLine, String secondLine, boolean hintAtBottom) {
        int offset = (MenuScreen.fontHeight + MenuScreen.padding) / (secondLine == null ? 2 : 1);
        int middle = screenHeight - MenuScreen.fontHeight >> 1;
        GameMidlet.drawText(graphics, firstLine, 10000, middle - offset);
        if (secondLine != null) {
            GameMidlet.drawText(graphics, secondLine, 10000, middle);
        }
        if (this.blink) {
            int hintY = middle + offset;
            if (hintAtBottom) {
                hintY = screenHeight - MenuScreen.fontHeight - 1;
            }
            GameMidlet.drawText(graphics, this.pressHint, 10000, hintY);
        }
    }

    /**
     * Saves state and delay only when not already paused, so a repeated pause keeps the state that
     * resume returns to.
     */
    public final void enterPause(boolean selected) {
        if (this.state != 3) {
            this.savedState = this.state;
            this.savedTimer = GameCanvas.getFrameDelay();
        }
        this.state = 3;
    }

    /**
     * Restores the state and frame delay saved by enterPause or by the pause path in paint.
     */
    public final void resumeGame() {
        GameCanvas.setFrameDelay(this.savedTimer);
        this.state = this.savedState;
        this.markDirty();
    }

    /**
     * Leaves state at 3 but restores the delay and sets statusCode to 3 for getStatus callers.
     */
    public final void showPauseMenu() {
        GameCanvas.setFrameDelay(this.savedTimer);
        this.statusCode = 3;
    }

    /**
     * The left soft key toggles pause; the right one pauses, or asks for the pause menu when
     * already paused; both are ignored in states 4 and 5. Other keys use MIDP game actions: LEFT
     * (2) and RIGHT (5) turn the aim, UP (1) and DOWN (6) change power, and FIRE (8) advances the
     * current state.
     */
    public final void onKey(int keyCode, int action) {
        if (this.isSelectKey(keyCode)) {
            if (this.state == 4 || this.state == 5) {
                return;
            }
            if (this.state == 3) {
                this.resumeGame();
                return;
            }
            this.enterPause(true);
            return;
        }
        if (this.isBackKey(keyCode)) {
            if (this.state == 4 || this.state == 5) {
                return;
            }
            if (this.state == 3) {
                this.showPauseMenu();
                return;
            }
            this.enterPause(false);
            return;
        }
        switch (keyCode) {
            // Skips a level only when MenuScreen.cheatDone is set.
            case Canvas.KEY_STAR: {
                if (!MenuScreen.cheatDone) break;
                this.nextLevel();
                break;
            }
            default: {
                switch (action) {
                    case 2: {
                        this.thrusting = true;
                        break;
                    }
                    case 5: {
                        this.braking = true;
                        break;
                    }
                    case 1: {
                        this.leftPressed = true;
                        break;
                    }
                    case 6: {
                        this.rightPressed = true;
                        break;
                    }
                    case 8: {
                        switch (this.state) {
                            case 0: {
                                this.state = 1;
                                break;
                            }
                            case 5: {
                                this.state = 7;
                                break;
                            }
                            case 8: {
                                this.state = 9;
                                break;
                            }
                            case 4: {
                                this.dialogSprite = null;
                                System.gc();
                                GameMidlet.clearFonts();
                                // level was already raised by nextLevel, so level - 2 picks the
                                // level just finished: after level 1, level is 2 and index 1 + 0
                                // is loaded. The old sprite is released and memory collected
                                // first.
                                this.dialogSprite = SpriteSheet.getNumbered(1 + (this.level - 2) % levelCount, 64);
                                this.state = 5;
                                break;
                            }
                            case 2: {
                                // Fire starts a shot only while phase is 0; updatePhysics turns
                                // phase 1 into the launch.
                                if (this.phase != 0) break;
                                this.phase = 1;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Releasing a direction key clears its flag and resets its ramp, so the next press starts
     * again at the slow rate.
     */
    public final void onKeyReleased(int keyCode, int action) {
        if (this.isSelectKey(keyCode) || this.isBackKey(keyCode)) {
            return;
        }
        switch (action) {
            case 5: {
                this.braking = false;
                this.brakeAccel = 0;
                break;
            }
            case 2: {
                this.thrusting = false;
                this.thrustAccel = 0;
                break;
            }
            case 1: {
                this.leftPressed = false;
                this.leftAccel = 0;
                break;
            }
            case 6: {
                this.rightPressed = false;
                this.reverseAccel = 0;
                break;
            }
        }
    }

    public final boolean isSelectKey(int keyCode) {
        return keyCode == GameCanvas.leftSoftKey;
    }

    public final boolean isBackKey(int keyCode) {
        return keyCode == GameCanvas.rightSoftKey;
    }

    public final int getStatus() {
        return this.statusCode;
    }
}
