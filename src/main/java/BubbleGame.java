/*
 * Runs one screen of a Java ME game in which the player shoots ball 0 to knock the other balls
 * into six pockets. Each level places random balls and lets keys aim and fire ball 0. Each paint
 * steps motion, collisions, wall bounces and pocketing, and moves through intro, play, pause,
 * level-clear and timeout states. handleKey and handleKeyReleased only set flags and state codes
 * in shared public fields. paint draws and acts on those fields, calling updatePhysics during play
 * and resetLevel when a level restarts or advances. Positions, velocities and aim are 16.16 fixed
 * point, and each paint first copies the table art prebuilt in backImage.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BubbleGame {
    /**
     * Value returned by getNextScreen; exitToMenu sets it to 3, and it starts at 0.
     */
    public int nextScreen = 0;

    public boolean dirty = true;

    private static final int STATE_LEVEL_INTRO = 0;
    private static final int STATE_ANIM_TICK = 1;
    private static final int STATE_INTRO_PAUSE = 4;
    private static final int STATE_TIMEOUT = 8;

    private static final int PLAY_STATE_FIRE = 2;

    /**
     * Current level, starting at 1, copied from GameMidlet when the game is built and raised
     * together with it in nextLevel.
     */
    public int level = GameMidlet.level;
    public static final int W = GameMidlet.getDisplayWidth();
    public static final int H = GameMidlet.getDisplayHeight();
    private static final int RADIUS = 12;
    /**
     * Largest whole-pixel ball centre before a wall bounce: W - 19, so with W = 176 it is 157,
     * mirroring the low limit of 19 used in updatePhysics.
     */
    public static final int maxX = W - RADIUS - 7;
    public static final int maxY = H - RADIUS - 7;
    public static final int MID_Y = H >> 1;
    // First quarter of a sine wave, 64 steps, amplitude 126
    public static final byte[] SIN_TABLE = {
        0x00, 0x03, 0x06, 0x09, 0x0C, 0x0F, 0x12, 0x15,
        0x18, 0x1B, 0x1E, 0x21, 0x24, 0x27, 0x2A, 0x2D,
        0x30, 0x33, 0x36, 0x39, 0x3B, 0x3E, 0x41, 0x43,
        0x46, 0x49, 0x4B, 0x4E, 0x50, 0x52, 0x55, 0x57,
        0x59, 0x5B, 0x5E, 0x60, 0x62, 0x64, 0x66, 0x67,
        0x69, 0x6B, 0x6C, 0x6E, 0x70, 0x71, 0x72, 0x74,
        0x75, 0x76, 0x77, 0x78, 0x79, 0x7A, 0x7B, 0x7B,
        0x7C, 0x7D, 0x7D, 0x7E, 0x7E, 0x7E, 0x7E, 0x7E
    };
    private static final int STATE_LEVEL_CLEAR = 7;
    private static final int STATE_INTRO_BG = 5;
    /**
     * Balls per level, indexed by level - 1 and clamped to the last entry, so level 1 has 3 balls
     * and every level from 10 on has 12.
     */
    public static final byte[] BALL_COUNTS = {
        3, 4, 5, 6, 7, 8, 9, 10, 11, 12,
        12, 12, 12, 12, 12, 12, 12, 12, 12, 12
    };
    /**
     * Shots per level that may pot nothing before the timeout; indexed like BALL_COUNTS, so level
     * 1 allows 4 and level 20 and above allow 1.
     */
    public static final byte[] TIME_LIMITS = {
        4, 5, 6, 7, 8, 9, 10, 11, 11, 11,
        10, 9, 8, 7, 6, 5, 4, 3, 2, 1
    };

    public static Image backImage;
    public SpriteSheet bgSprite     = null;
    public SpriteSheet ballSprite   = null;
    public SpriteSheet[] panelSprites = new SpriteSheet[3];
    public SpriteSheet hudSprite    = null;
    public SpriteSheet aimSprite    = null;
    public SpriteSheet digitSprite  = null;
    public SpriteSheet tileSprite   = null;
    public SpriteSheet levelSprite;
    public int prevState;
    public int state;
    public boolean blink;
    public int nBalls;
    /**
     * Ball centres as [ball][x, y] in 16.16 fixed point pixels.
     */
    public long[][]  px;
    /**
     * Ball velocities in 16.16 pixels per tick, added to px once per updatePhysics call.
     */
    public long[][]  vx;
    /**
     * For a potted ball, the time in milliseconds until paint stops drawing it in its pocket.
     */
    public long[] ballTimers;
    public boolean[] potted;
    /**
     * Per ball, the index of the last ball it bounced off, or 255 for none; updatePhysics uses it
     * so an overlapping pair is not resolved again on the following ticks.
     */
    public int[]     bestHit;
    /**
     * Per-direction ramps: each tick a key is held its value grows by 6553 (about 0.1 in 16.16),
     * so aim moves slowly at first and then faster.
     */
    public int leftAccel;
    public int rightAccel;
    public int upAccel;
    public int downAccel;
    /**
     * Shot strength in 16.16, kept negative between -45 and -5 and starting at -20; the sign makes
     * the shot and aim line point opposite the sin/cos direction of angle.
     */
    public int aimPower;
    /**
     * Aim direction in 16.16, where the integer part modulo 256 picks one of 256 steps of a full
     * turn.
     */
    public int angle;
    /**
     * Shots left that may pot nothing; a shot that pots nothing lowers it, and reaching 0 calls
     * timeUp.
     */
    public int timer;
    public int remaining;
    public int prevRemaining;
    public boolean leftHeld;
    public boolean rightHeld;
    public boolean upHeld;
    public boolean downHeld;
    public long[] relVec;
    public long[] tmpA;
    public long[] tmpImpulseA;
    public long[] tmpB;
    public long[] tmpC;
    public String titleText;
    public String subtitle;
    public String winText;
    public String leftLabel;
    public String rightLabel;
    public String actionLabel;
    public String footerText;
    public String extraText;
    public static final int LEVEL_COUNT = GameCanvas.levelCount;
    private static final int PHASE_CHARGE = 1;
    /**
     * 0 while aiming, 1 when Fire asked for a shot, 2 while balls are moving after the shot.
     */
    public int phase;
    public int prevTrack;
    private static final int PLAY_STATE_PAUSE_REQUEST = 3;

    /**
     * Six pocket centres as x, y pairs: the four corners 14 pixels in from each edge and the
     * middle of the left and right sides 12 pixels in.
     */
    public static final int[] POCKETS = {
        14, 14,
        12, MID_Y,
        14, H - 14,
        W - 14, 14,
        W - 12, MID_Y,
        W - 14, H - 14
    };

    public static Graphics backGraphics;

    /**
     * Allocates the scratch vectors reused by resolveCollision before resetLevel(true) sets up the
     * first level.
     */
    public BubbleGame() {
        relVec = new long[2];
        tmpA = new long[2];
        tmpImpulseA = new long[2];
        tmpC = new long[2];
        tmpB = new long[2];
        resetLevel(true);
    }

    // Angle in 16.16 fixed point, 256 steps per full turn
    public final int sin(int angle) {
        int idx;

        idx = (angle >>> 16) & 0xFF;

        if (idx < 64) return SIN_TABLE[idx];
        if (idx < 128) return SIN_TABLE[127 - idx];
        if (idx < 192) return 0-SIN_TABLE[idx - 128];
        return 0-SIN_TABLE[63 - (idx - 192)];
    }

    public final int cos(int angle) {
        // 4194304 is 64 << 16, a quarter turn of 256 steps, so cos reuses the sine table shifted
        // by 64 steps.
        return sin(angle + 4194304);
    }

    /**
     * b must not be 0, or the long division throws ArithmeticException.
     */
    private static final long fixedDiv(long a, long b) {
        return (a << 16) / b;
    }

    // 16.16 fixed-point multiplication
    private static final long fixedMul(long a, long b) {
        return (a * b) >> 16;
    }

    /**
     * Writes into out the component of v along d; d must already have length 1 in 16.16 for the
     * result to be a true projection.
     */
    private static final void project(long[] v, long[] d, long[] out) {
        long dot = fixedMul(v[0], d[0]) + fixedMul(v[1], d[1]);
        out[0] = fixedMul(d[0], dot);
        out[1] = fixedMul(d[1], dot);
    }

    /**
     * Scales v to length 1.0 (65536) in place; a zero vector gives a zero length, and fixedDiv
     * then throws ArithmeticException.
     */
    private static final void normalize(long[] v) {
        long len = sqrt(fixedMul(v[0], v[0]) + fixedMul(v[1], v[1]));
        v[0] = fixedDiv(v[0], len);
        v[1] = fixedDiv(v[1], len);
    }

    /**
     * Digit-by-digit square root that doubles the remainder each step instead of halving the
     * result, then rescales by 8 bits to 16.16. Trace for n = 65536 (1.0): the test first passes
     * when x and bit are both 2^23, leaving result 2^24, and 2^24 >> 8 returns 65536.
     */
    private static final long sqrt(long n) {
        long bit = 0x40000000L;
        long result = 0L;
        long x = n;

        while (bit >= 0x100L) {
            long t = result + bit;
            if (x >= t) {
                x -= t;
                result = t + bit;
            }
            x <<= 1;
            bit >>= 1;
        }

        return result >> 8;
    }

    public static final void setClipRect(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    public final void paint(Graphics g) {
        // The level-clear text is shown for one frame, then state 6 makes the next paint call
        // resetLevel(false) for the new level.
        if (state == STATE_LEVEL_CLEAR) {
            levelSprite.drawFrame(g, 0, 0, 0);
            GameMidlet.drawText(g, winText, 10000, ((H - GameMidlet.currentFont.frameHeight) >> 1) - (MenuScreen.fontHeight >> 1));
            state = 6;
            return;
        }
        if (state != 6) {
            if (state != STATE_INTRO_BG) {
                long now = System.currentTimeMillis();
                if (state == PLAY_STATE_FIRE) {
                    // Physics advances one tick per paint during play, so ball speed follows the
                    // frame delay set with GameCanvas.setFrameDelay.
                    updatePhysics(now);
                }

                g.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);

                // First pass draws frame 0 of aimSprite beneath every ball still on the table,
                // offset 2 right and 7 down, clipped 12 pixels in from the edges.
                setClipRect(g, 12, 12, W - 24, H - 24);
                int i = nBalls - 1;
                while (i >= 0) {
                    if (!potted[i]) {
                        // The position is the ball centre, and subtracting 7 gives the drawing
                        // origin; the aim line below adds 7 back to start at the centre.
                        int sx = ((int)px[i][0] >> 16) - 7;
                        int sy = ((int)px[i][1] >> 16) - 7;
                        aimSprite.drawFrame(g, 0, sx + 2, sy + 7);
                    }
                    i--;
                }

                setClipRect(g, 1, 1, W - 2, H - 2);

                i = nBalls - 1;
                // The count runs down to 0, so ball 0 is drawn last and sits on top of the others.
                while (i >= 0) {
                    // A potted ball stays drawn at its pocket until its ballTimers time passes,
                    // about one second.
                    if (!potted[i] || ballTimers[i] > now) {
                        int sx = ((int)px[i][0] >> 16) - 7;
                        int sy = ((int)px[i][1] >> 16) - 7;

                        // Only while aiming with ball 0 on the table, the remaining shots and the
                        // aim line are drawn.
                        if (i == 0 && state == PLAY_STATE_FIRE
                                && phase == 0 && !potted[i]) {
                            // Shows timer - 1 as two digits; TIME_LIMITS never exceeds 11, so for
                            // timer 11 it draws tens 1 and ones 0.
                            int val = timer - 1;
                            int tens = val / 10;
                            int ones = val - tens * 10;

                            int tx = W - hudSprite.frameWidth - 21;
                            int ty = H - 9;

                            digitSprite.drawFrame(g, tens, tx, ty);
                            digitSprite.drawFrame(g, ones, tx + 4, ty);
                            digitSprite.drawFrame(g, 10, tx + 4 + 4, ty);
                            digitSprite.drawFrame(g, 11, tx + 4 + 8, ty);

                            // The line length comes from aimPower times the table value, shifted
                            // by 22. With power -20 << 16 and a table value of 126 the product is
                            // -165150720, and the arithmetic shift gives -40 pixels.
                            int ax = sx + (aimPower * sin(angle) >> 22) + 7;
                            int ay = sy + (aimPower * cos(angle) >> 22) + 7;

                            g.setColor(0x00FFFFFF);
                            g.drawLine(sx + 7, sy + 7, ax, ay);
                            aimSprite.drawFrame(g, 1, ax - 2, ay - 2);
                        }

                        ballSprite.drawFrame(g, i, sx, sy);
                    }
                    i--;
                }
            } else {
                levelSprite.drawFrame(g, 0, 0, 0);
            }
        }

        switch (state) {
            case STATE_LEVEL_INTRO:
                GameCanvas.setFrameDelay(200);
                // Shows the title with the level and, on a second line, min(level + 1, 11)
                // followed by the footer text.
                drawCenteredText(g, titleText + " " + level,
                        (Math.min(level + 1, 11) + "") + " " + footerText, false);
                blink = !blink;
                markDirty();
                break;
            case STATE_ANIM_TICK:
                GameCanvas.setFrameDelay(25);
                // Entering play clears any pending pause request so a stale one does not pause the
                // first frame.
                GameMidlet.paused = false;
                state = PLAY_STATE_FIRE;
                markDirty();
                break;
            case PLAY_STATE_FIRE:
                // An outside pause request moves to the pause state and drops every held direction
                // key and its ramp, so aim does not keep drifting after resume.
                if (GameMidlet.paused) {
                    GameMidlet.paused = false;
                    prevState = state;
                    prevTrack = GameCanvas.getFrameDelay();
                    state = PLAY_STATE_PAUSE_REQUEST;
                    leftHeld = false;
                    leftAccel = 0;
                    rightHeld = false;
                    rightAccel = 0;
                    upHeld = false;
                    upAccel = 0;
                    downHeld = false;
                    downAccel = 0;
                }
                break;
            case PLAY_STATE_PAUSE_REQUEST:
                GameCanvas.setFrameDelay(200);
                if (GameMidlet.paused) {
                    GameMidlet.paused = false;
                }

                if (blink) {
                    String lText = leftLabel;
                    String rText = rightLabel;

                    GameMidlet.drawText(g, lText, 1, H - MenuScreen.fontHeight - 1);
                    // Calling drawText with a null Graphics is used here to get the label width,
                    // so the right label ends 1 pixel from the right edge.
                    GameMidlet.drawText(g, rText, W - GameMidlet.drawText(null, rText, 0, 0) - 1, H - MenuScreen.fontHeight - 1);
                }

                blink = !blink;
                markDirty();
                break;
            case 4:
                GameCanvas.setFrameDelay(200);
                drawCenteredText(g, subtitle, null, false);
                blink = !blink;
                markDirty();
                break;
            case 5:
                drawCenteredText(g, "", null, true);
                blink = !blink;
                break;
            case 6:
                // Sets up the next level after nextLevel and the clear screens; bgSprite was set
                // to null, so a new background is loaded.
                resetLevel(false);
                break;
            case 8:
                GameCanvas.setFrameDelay(200);
                drawCenteredText(g, actionLabel, null, false);
                blink = !blink;
                markDirty();
                break;
            case 9:
                // After the timeout screen, the same level starts again with fresh balls and a
                // full shot count.
                resetLevel(true);
                break;
        }
    }

    /**
     * Two lines sit half a gap above and below the centre when there is no subtitle, because off
     * is then gap / 2. With a subtitle, off is a full gap: the title sits above, the subtitle at
     * the centre and the hint below. For example, fontHeight 10 and padding 4 give a gap of 14, so
     * off is 7 or 14. fullHeight moves the blinking hint to the bottom line.
     */
    public final void drawCenteredText(Graphics g, String title, String subtitle, boolean fullHeight) {
        int gap   = MenuScreen.fontHeight + MenuScreen.padding;
        int lines = (subtitle == null) ? 2 : 1;
        int top   = (H - MenuScreen.fontHeight) >> 1;
        int off   = gap / lines;

        GameMidlet.drawText(g, title, 10000, top - off);

        if (subtitle != null) {
            GameMidlet.drawText(g, subtitle, 10000, top);
        }
        if (blink) {
            int by = top + off;
            if (fullHeight) {
                by = H - MenuScreen.fontHeight - 1;
            }
            GameMidlet.drawText(g, hintText, 10000, by);
        }
    }

    public final void updatePhysics(long now) {
        // Fire set phase 1; launching snapshots remaining, so the end of the shot can tell whether
        // anything was potted, and forgets every previous collision partner.
        if (phase == PHASE_CHARGE) {
            phase = 2;
            prevRemaining = remaining;

            for (int i = 0; i < nBalls; i++) bestHit[i] = 255;

            // Ball 0 gets the aim vector. With power -20 << 16 and a table value of 126, the
            // product -165150720 >> 9 is -322560, about -4.9 pixels per tick in 16.16.
            vx[0][0] = ((aimPower * sin(angle)) >> 9);
            vx[0][1] = ((aimPower * cos(angle)) >> 9);
        }

        if (leftHeld) {
            // Angle turns by at most 393216 (6 << 16), six of 256 steps per tick, once the ramp
            // has built up.
            leftAccel = Math.min(leftAccel + 6553, 393216);
            angle += leftAccel;
        }
        if (rightHeld) {
            rightAccel = Math.min(rightAccel + 6553, 393216);
            angle -= rightAccel;
        }
        if (upHeld) {
            upAccel += 6553;
            // Up pushes the power toward -45 and Down toward -5, both in 16.16.
            aimPower = Math.max(aimPower - upAccel, 0 - 45 * 65536);
        }
        if (downHeld) {
            downAccel += 6553;
            aimPower = Math.min(aimPower + downAccel, 0 - 5 * 65536);
        }

        for (int i = 0; i < nBalls; i++) {
            for (int j = i + 1; j < nBalls; j++) {
                if (!potted[i] && !potted[j]) {
                    // A pair that last hit each other is skipped until one of them bounces off a
                    // wall or hits another ball, so overlapping balls are not swapped back and
                    // forth.
                    if (bestHit[i] == j && bestHit[j] == i) continue;
                    if (resolveCollision(i, j)) {
                        bestHit[i] = j;
                        bestHit[j] = i;
                    }
                }
            }
        }

        int stopped = 0;

        for (int i = 0; i < nBalls; i++) {
            int roundX = (int)(px[i][0] >> 16);
            int roundY = (int)(px[i][1] >> 16);

            for (int p = 0; p < POCKETS.length; p += 2) {
                long dx = px[i][0] - (((long)POCKETS[p]) << 16);
                long dy = px[i][1] - (((long)POCKETS[p + 1]) << 16);
                // The squared distance in 16.16 is compared with 6553600 = 100 << 16, so a centre
                // within 10 pixels of a pocket centre falls in.
                long d = fixedMul(dx, dx) + fixedMul(dy, dy);

                if (!potted[i] && d <= 6553600L) {
                    remaining--;
                    potted[i] = true;
                    ballTimers[i] = now + 1000L;
                    // A potted ball is snapped to the pocket centre and stopped, so it counts as
                    // stopped from then on.
                    px[i][0] = ((long)POCKETS[p]) << 16;
                    px[i][1] = ((long)POCKETS[p + 1]) << 16;
                    vx[i][0] = 0L;
                    vx[i][1] = 0L;
                    break;
                }
            }

            if (!potted[i]) {
                // A velocity component is reversed only when it still points outward at a wall, so
                // a ball already heading back is not flipped again while it is past the limit.
                if ((roundX <= 19) && vx[i][0] < 0L || (roundX >= maxX) && vx[i][0] > 0L) {
                    vx[i][0] = 0L - vx[i][0];
                    bestHit[i] = 255;
                }
                if ((roundY <= 19) && vx[i][1] < 0L || (roundY >= maxY) && vx[i][1] > 0L) {
                    vx[i][1] = 0L - vx[i][1];
                    bestHit[i] = 255;
                }
            }

            px[i][0] += vx[i][0];
            px[i][1] += vx[i][1];

            // Friction: speed drops to about 0.98 each tick
            vx[i][0] = fixedMul(vx[i][0], 64225L);
            vx[i][1] = fixedMul(vx[i][1], 64225L);

            // Below 6553 (about 0.1 pixel per tick) on both axes the ball is stopped; potted balls
            // also count, so stopped can reach nBalls.
            if (Math.abs(vx[i][0]) < 6553L && Math.abs(vx[i][1]) < 6553L) {
                vx[i][0] = 0L;
                vx[i][1] = 0L;
                stopped++;
            }
        }

        // The shot ends when every ball has stopped.
        if (phase == 2 && stopped == nBalls) {
            phase = 0;

            // A shot that potted nothing uses up one of the timer's shots.
            if (prevRemaining == remaining) {
                timer--;
                if (timer == 0) {
                    timeUp();
                }
            }

            // The level is cleared when all balls are potted or only ball 0 is left.
            if (remaining == 0 || remaining == 1 && !potted[0]) {
                nextLevel();
            } else {
                // Potting ball 0 ends the level with the timeout state.
                if (potted[0]) {
                    timeUp();
                }
                // From level 10 there are 12 balls. Potting the ball with index 11 while more than
                // one ball is left also ends the level with the timeout state.
                if (11 < potted.length && potted[11] &&
                        remaining > 1) {
                    timeUp();
                }
            }
        }
    }

    public final int getNextScreen() {
        return nextScreen;
    }

    /**
     * Soft keys are ignored. Releasing a direction clears its flag and resets its ramp, so the
     * next press starts slow again.
     */
    public final void handleKeyReleased(int keyCode, int act) {
        if (isSelectKey(keyCode) || isCancelKey(keyCode)) return;

        switch (act) {
            case Canvas.LEFT:
                leftHeld = false;
                leftAccel = 0;
                break;
            case Canvas.RIGHT:
                rightHeld = false;
                rightAccel = 0;
                break;
            case Canvas.UP:
                upHeld = false;
                upAccel = 0;
                break;
            case Canvas.DOWN:
                downHeld = false;
                downAccel = 0;
                break;
        }
    }

    public final void timeUp() {
        state = STATE_TIMEOUT;
    }

    public final void handleKey(int keyCode, int act) {
        if (isSelectKey(keyCode)) {
            // The soft keys do nothing on the level-clear screens, states 4 and 5.
            if (state != STATE_INTRO_PAUSE && state != STATE_INTRO_BG) {
                // In pause, the left soft key resumes and the right soft key leaves to the menu;
                // elsewhere either key pauses.
                if (state == PLAY_STATE_PAUSE_REQUEST) {
                    resumeFromPause();
                } else {
                    enterPause(true);
                }
            }
            return;
        }

        if (isCancelKey(keyCode)) {
            if (state != STATE_INTRO_PAUSE && state != STATE_INTRO_BG) {
                if (state == PLAY_STATE_PAUSE_REQUEST) {
                    exitToMenu();
                } else {
                    enterPause(false);
                }
            }
            return;
        }

        switch (keyCode) {
            case Canvas.KEY_STAR:
                // The star key skips the level only once MenuScreen.cheatDone is set.
                if (MenuScreen.cheatDone) {
                    nextLevel();
                }
                break;
            default:
                switch (act) {
                    // Direction keys only set flags; updatePhysics turns them into aim changes
                    // each tick while in play.
                    case Canvas.DOWN:
                        downHeld = true;
                        break;
                    case Canvas.UP:
                        upHeld = true;
                        break;
                    case Canvas.LEFT:
                        leftHeld = true;
                        break;
                    case Canvas.RIGHT:
                        rightHeld = true;
                        break;
                    case Canvas.FIRE:
                        switch (state) {
                            case STATE_LEVEL_INTRO:
                                state = STATE_ANIM_TICK;
                                break;
                            case PLAY_STATE_FIRE:
                                // A shot can only be asked for between shots, while phase is 0.
                                if (phase == 0) phase = PHASE_CHARGE;
                                break;
                            case STATE_INTRO_PAUSE:
                                levelSprite = null;
                                System.gc();
                                GameMidlet.clearFonts();
                                // nextLevel has already raised level, so level - 2 refers to the
                                // level just finished. For example, finishing level 1 gives 1 + 0
                                // = 1.
                                levelSprite = SpriteSheet.getNumbered(1 + (level - 2) % LEVEL_COUNT, 64);
                                state = STATE_INTRO_BG;
                                break;
                            case STATE_INTRO_BG:
                                state = STATE_LEVEL_CLEAR;
                                break;
                            case STATE_TIMEOUT:
                                state = 9;
                                break;
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Balls collide when their centres are within 17 pixels, since 18939904 = 289 << 16 and 289 =
     * 17 squared. The velocity parts along the line of centres are exchanged, and the parts across
     * it are kept. Returns true only when the velocities were changed.
     */
    public final boolean resolveCollision(int i, int j) {
        long[] A = this.tmpA;
        long[] B = this.tmpImpulseA;
        long[] C = this.tmpC;
        long[] D = this.tmpB;

        long dx = px[i][0] - px[j][0];
        long dy = px[i][1] - px[j][1];

        if (fixedMul(dx, dx) + fixedMul(dy, dy) <= 18939904L) {
            relVec[0] = px[i][0] - px[j][0];
            relVec[1] = px[i][1] - px[j][1];
            normalize(relVec);
            project(vx[i], relVec, A);
            project(vx[j], relVec, C);

            long dvN = fixedMul(C[0] - A[0], relVec[0]) + fixedMul(C[1] - A[1], relVec[1]);
            // The relative speed along the whole normal tells whether the balls are closing; if
            // not, the velocities are left alone.
            if (dvN >= 0L) {
                B[0] = vx[i][0] - A[0];
                B[1] = vx[i][1] - A[1];
                D[0] = vx[j][0] - C[0];
                D[1] = vx[j][1] - C[1];
                vx[i][0] = B[0] + C[0];
                vx[i][1] = B[1] + C[1];
                vx[j][0] = D[0] + A[0];
                vx[j][1] = D[1] + A[1];
                return true;
            }
        }
        return false;
    }

    public final void exitToMenu() {
        GameCanvas.setFrameDelay(prevTrack);
        // Restores the frame delay saved when the pause began before handing over to screen 3.
        nextScreen = 3;
    }

    public final void enterPause(boolean isSelect) {
        // Saves the current state and frame delay so resumeFromPause can return to exactly this
        // point.
        prevState = state;
        prevTrack = GameCanvas.getFrameDelay();
        state = PLAY_STATE_PAUSE_REQUEST;
    }

    public final void resumeFromPause() {
        GameCanvas.setFrameDelay(prevTrack);
        state = prevState;
        markDirty();
    }

    public final void nextLevel() {
        // Both the shared and the local level move up together, and the new level is saved before
        // the clear screens start.
        GameMidlet.level++;
        level++;
        GameMidlet.saveState();
        state = STATE_INTRO_PAUSE;
        // Clearing bgSprite makes resetLevel load the background for the new level.
        bgSprite = null;
    }

    public final void markDirty() {
        dirty = true;
    }

    public final boolean isSelectKey(int key) {
        return key == GameCanvas.leftSoftKey;
    }

    public final boolean isCancelKey(int key) {
        return key == GameCanvas.rightSoftKey;
    }

    public final void resetLevel(boolean firstInit) {
        state = STATE_LEVEL_INTRO;
        phase = 0;
        blink = true;
        markDirty();

        // Clamps the table index. For example, level 25 uses index 19: 12 balls and 1 shot.
        int idx = Math.min(level - 1, BALL_COUNTS.length - 1);
        nBalls = BALL_COUNTS[idx];
        timer = TIME_LIMITS[idx];
        remaining = nBalls;

        angle = 0;
        aimPower = 0 - 20 * 65536;
        px = new long[nBalls][2];
        vx = new long[nBalls][2];
        bestHit = new int[nBalls];
        potted = new boolean[nBalls];
        ballTimers = new long[nBalls];

        leftHeld = false;
        rightHeld = false;
        upHeld = false;
        downHeld = false;
        leftAccel = 0;
        rightAccel = 0;
        upAccel = 0;
        downAccel = 0;

        levelSprite = null;
        System.gc();
        GameMidlet.clearFonts();

        // With LEVEL_COUNT above 1, level 2 uses picture 2. bgSprite is kept when a level restarts
        // after a timeout.
        if (bgSprite == null) {
            // The background picture cycles through LEVEL_COUNT pictures as the level rises.
            bgSprite = new SpriteSheet(2112, 1 + (level - 1) % LEVEL_COUNT);
        }

        // The shared offscreen image is made once. It is redrawn with this level's table art
        // below, and paint copies it each frame.
        if (backImage == null) {
            backImage = Image.createImage(W, H);
            backGraphics = backImage.getGraphics();
        }

        ballSprite   = SpriteSheet.getOrLoad("/k20.hex", 0);
        hudSprite    = SpriteSheet.getOrLoad("/k21.hex", 0);
        aimSprite    = SpriteSheet.getOrLoad("/k22.hex", 0);
        digitSprite  = SpriteSheet.getOrLoad("/k24.hex", 0);
        tileSprite   = SpriteSheet.getOrLoad("/k25.hex", 0);
        panelSprites[0] = SpriteSheet.getOrLoad("/k23.hex", 0);
        panelSprites[1] = SpriteSheet.getOrLoad("/k23.hex", 32);
        panelSprites[2] = SpriteSheet.getOrLoad("/k23.hex", 1024);

        int panelH = panelSprites[0].getFrameWidth(0);
        int panelW = panelSprites[0].frameHeight;
        int hudD = hudSprite.frameWidth;

        bgSprite.drawFrame(backGraphics, 0, 0, 0);

        for (int i = 0; i < W; i += tileSprite.frameWidth) {
            tileSprite.drawFrame(backGraphics, 1, i, panelH);
        }
        for (int i = 0; i < H; i += tileSprite.frameWidth) {
            tileSprite.drawFrame(backGraphics, 0, panelH, i);
        }

        panelSprites[0].drawFrame(backGraphics, 1, hudD, 0);
        panelSprites[2].drawFrame(backGraphics, 1, W - panelW - hudD, H - panelH - panelSprites[2].offsetY[1]);

        // Each half clip draws the same panel frame at the top and at the bottom edge, so each
        // copy is cut off at the middle of the screen.
        setClipRect(backGraphics, 0, 0, W, H >> 1);
        panelSprites[0].drawFrame(backGraphics, 0, 0, 0);
        panelSprites[1].drawFrame(backGraphics, 0, W - panelH - (panelSprites[1].offsetX[0] & 0xFF), hudD);
        setClipRect(backGraphics, 0, H >> 1, W, H >> 1);
        panelSprites[0].drawFrame(backGraphics, 0, 0, H - panelW);
        panelSprites[1].drawFrame(backGraphics, 0, W - panelH - (panelSprites[1].offsetX[0] & 0xFF), (H - panelW) - hudD);
        setClipRect(backGraphics, 0, 0, W, H);

        hudSprite.drawFrame(backGraphics, 0, 0, 0);
        hudSprite.drawFrame(backGraphics, 1, W - hudD, 0);
        hudSprite.drawFrame(backGraphics, 2, 0, (H - hudD) >> 1);
        hudSprite.drawFrame(backGraphics, 3, W - hudD, (H - hudD) >> 1);
        hudSprite.drawFrame(backGraphics, 4, 0, H - hudD);
        hudSprite.drawFrame(backGraphics, 5, W - hudD, H - hudD);

        // Place balls at random, retrying until none overlaps an earlier one
        for (int i = 0; i < nBalls; i++) {
            boolean overlap = true;
            vx[i][0] = 0L;
            vx[i][1] = 0L;

            while (overlap) {
                // x starts at 26 plus a random offset bounded by maxX - 34, and y likewise with
                // maxY.
                px[i][0] = ((26 + GameMidlet.randomInt(maxX - 19 - 15)) << 16);
                px[i][1] = ((26 + GameMidlet.randomInt(maxY - 19 - 15)) << 16);
                overlap = false;

                for (int j = 0; j < i; j++) {
                    long dx = px[i][0] - px[j][0];
                    long dy = px[i][1] - px[j][1];
                    // The same 17-pixel test as resolveCollision, so no two balls start touching.
                    if (fixedMul(dx, dx) + fixedMul(dy, dy) <= 18939904L) {
                        overlap = true;
                    }
                }
            }

            bestHit[i] = 255;
            potted[i] = false;
            ballTimers[i] = 0L;
        }

        // The two groups of text entries are read from the config only once and kept for later
        // levels.
        if (hintText == null) {
            winText = GameMidlet.readConfigEntry(9);
            leftLabel = GameMidlet.readConfigEntry(0);
            rightLabel = GameMidlet.readConfigEntry(14);
            hintText = GameMidlet.readConfigEntry(6);
        }
        if (footerText == null) {
            titleText = GameMidlet.readConfigEntry(5);
            subtitle = GameMidlet.readConfigEntry(7);
            actionLabel = GameMidlet.readConfigEntry(8);
            extraText = GameMidlet.readConfigEntry(11);
            footerText = GameMidlet.readConfigEntry(10);
        }

        // Play runs at the fast frame delay, and the state-0 branch of paint sets the slower one
        // for the intro screen.
        GameCanvas.setFrameDelay(25);
    }

    /**
     * Hint line that drawCenteredText blinks; it is read once in resetLevel.
     */
    public String hintText;
}
