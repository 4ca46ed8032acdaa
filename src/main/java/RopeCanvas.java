/*
 * Runs one playing screen of a MIDP game in which numbered nodes slide on a bordered table: the
 * player aims node 0 and launches it, and nodes bounce off the walls and each other until each is
 * captured at one of six capture points or comes to rest. paint drives everything. In the playing
 * state it calls update with the current time to advance the 16.16 fixed-point physics, then draws
 * the prebuilt backdrop from a shared off-screen image with the nodes on top; other states draw
 * start, pause, won, banner and lost screens. Key and pointer handlers only set flags, rates,
 * phase or screenState, and the next paint or update acts on them. reset sizes the per-level
 * arrays, loads sprites, redraws the backdrop and places the nodes, so the constructor runs it
 * before anything reads those arrays. Win and loss are judged only once every node has stopped
 * after a shot.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Positions, velocities, aimLength and heading are 16.16 fixed point, and wherever this class
 * calls Graphics itself (drawThickLine, setClipRect, createBuffer) it multiplies coordinates by 3.
 */
public final class RopeCanvas
{
	// ---- layout constants ----
	public static final int displayWidth;
	public static final int screenHeight;
	public static final int levelCount;
	/**
	 * A node bounces off the left and top walls at pixel 19 and off the right and bottom walls at
	 * these maxima; for example, on a 176-wide display maxX is 157.
	 */
	public static final int maxX;
	public static final int maxY;

	// starting aim strength (16.16 fixed point)
	static final int INITIAL_AIM_LENGTH = -1310720;

	// ---- game logic parameters / images ----
	public static final byte[] nodeCounts;
	/**
	 * Indexed together with nodeCounts by min(levelNo - 1, 19): level 3 gets 5 nodes and 6 shots,
	 * and any level from 20 up gets 12 nodes and a single shot.
	 */
	public static final byte[] countdownValues;
	/**
	 * Flat (x, y) pairs: three points down the left edge and three down the right, at the top,
	 * middle and bottom.
	 */
	public static final int[] anchorPoints;
	public int screenState;
	public int savedState;
	public String hintText;
	public String resumeLabel;
	public String menuLabel;
	public String tapText;
	public String lostText;
	public String nextLabel;
	public String startLabel;
	public String wonText;
	public String spareLabel;
	/**
	 * Copied from GameMidlet.level when the field is initialised, before the constructor body
	 * calls reset, so reset can use it to index the level tables.
	 */
	public int levelNo = GameMidlet.level;
	public int savedFrameDelay;
	public int nodeCount;
	public int countdown;
	/**
	 * 0 while aiming, 1 once FIRE asks for a launch, 2 while nodes are moving; update moves it
	 * from 1 to 2 and back to 0 when everything stops.
	 */
	public int phase;
	public long lastTapTime;
	public int pressX;
	public int pressY;
	public int lastCursorX;
	public int lastCursorY;
	public boolean turningLeft;
	public boolean turningRight;
	public boolean tiltingUp;
	public boolean pullingDown;
	public int anchorX;
	public int anchorY;
	public int tipX;
	public int tipY;
	public int leftTurnRate;
	public int rightTurnRate;
	public int upRate;
	public int downRate;
	public int activeCount;
	public int initialActiveCount;
	/**
	 * Kept between -45 << 16 and -5 << 16 by the up and down keys. It is negative, so at heading 0
	 * the aim points up the screen.
	 */
	public int aimLength;
	/**
	 * Only bits 16 to 23 matter to sinOf, so one full turn is 256 << 16 and overflow past that
	 * wraps around harmlessly.
	 */
	public int heading;
	/**
	 * [n][0] is x and [n][1] is y, both in 16.16 pixels.
	 */
	public long[][] positions;
	public long[][] velocities;
	/**
	 * 255 means no partner. Each entry holds the node last resolved against, so a pair that still
	 * overlaps after a bounce is not swapped back on the next frame.
	 */
	public int[] partnerIndex;
	public boolean[] pinned;
	/**
	 * Time in milliseconds until which a captured node is still drawn at its capture point.
	 */
	public long[] releaseTime;
	/**
	 * True when the aim tip follows the pointer, false when it comes from heading and aimLength.
	 */
	public boolean cursorKnown;

	/**
	 * Static and built only when null, so every instance shares one off-screen backdrop three
	 * times the display size.
	 */
	public static Graphics screenGraphics;
	public static Image screenImage;
	public static final byte[] sinTable;
	public static final int halfHeight;

	public boolean needsRedraw = true;
	public int pauseReason = 0;
	public boolean blink;

	public SpriteSheet background;
	public SpriteSheet nodeSprite;
	public SpriteSheet[] borderTiles;
	public SpriteSheet panelImage;
	public SpriteSheet markerSprite;
	public SpriteSheet scoreFont;
	public SpriteSheet gridTile;
	public SpriteSheet bannerImage;

	// scratch vectors reused by separateNodes
	public long[] lineDir;
	public long[] scratchA;
	public long[] scratchB;
	public long[] scratchC;
	public long[] scratchD;

	/**
	 * Adding 64 << 16, a quarter of the 256-step turn, shifts sine onto cosine.
	 */
	public final int cosOf(final int angle)
	{
		return this.sinOf(angle + 0x400000);
	}

	/**
	 * Both sides are tripled to match the x3 scale used by drawThickLine and setClipRect.
	 */
	public static final Image createBuffer(final int width, final int height)
	{
		return Image.createImage(width * 3, height * 3);
	}

	/**
	 * Shifting the dividend before dividing keeps the quotient in 16.16: divFixed(3 << 16, 2 <<
	 * 16) gives 98304, which is 1.5. A zero b throws ArithmeticException.
	 */
	private static final long divFixed(final long a, final long b)
	{
		return (a << 16) / b;
	}

	/**
	 * Draws three parallel one-pixel lines so the stroke is as wide as one scaled pixel.
	 */
	public static final void drawThickLine(final Graphics g, final int x1, final int y1, final int x2,
			final int y2)
	{
		final int clipX = x1 * 3;
		final int clipY = y1 * 3;
		final int ax = x2 * 3;
		final int ay = y2 * 3;
		g.drawLine(clipX, clipY, ax, ay);

		// For a steep line the copies are offset sideways in x; otherwise they are offset in y.
		// This keeps the stroke about three pixels thick across its own direction.
		if (Math.abs(ax - clipX) < Math.abs(ay - clipY))
		{
			g.drawLine(clipX + 1, clipY, ax + 1, ay);
			g.drawLine(clipX + 2, clipY, ax + 2, ay);
		}
		else
		{
			g.drawLine(clipX, clipY + 1, ax, ay + 1);
			g.drawLine(clipX, clipY + 2, ax, ay + 2);
		}
	}

	/**
	 * State 8 is the lost screen; FIRE there moves to state 9, and paint turns that into
	 * reset(true).
	 */
	public final void enterState8()
	{
		this.screenState = 8;
	}

	// ---- collision resolution between two nodes (16.16 fixed point) ----
	public final boolean separateNodes(final int a, final int b)
	{
		// Squaring with mulFixed keeps the result in 16.16, so it compares against 289 << 16,
		// which is 17 squared.
		final long dx = this.positions[a][0] - this.positions[b][0];
		final long dy = this.positions[a][1] - this.positions[b][1];

		// nodes touch when they are closer than 17 pixels
		if (mulFixed(dx, dx) + mulFixed(dy, dy) > 18939904L)
		{
			return false;
		}

		// direction along the line joining the two nodes
		lineDir[0] = this.positions[a][0] - this.positions[b][0];
		lineDir[1] = this.positions[a][1] - this.positions[b][1];
		// Makes lineDir a 16.16 unit vector pointing from b to a.
		normalize(lineDir);

		// scratchB and scratchD become the parts of a's and b's velocities that lie along lineDir.
		project(this.velocities[a], lineDir, scratchB);
		project(this.velocities[b], lineDir, scratchD);

		// The relative normal velocity (vb - va) projected onto lineDir.
		final long proj = mulFixed(scratchD[0] - scratchB[0], lineDir[0]) + mulFixed(scratchD[1] - scratchB[1], lineDir[1]);

		// lineDir points from b to a, so a negative value means the nodes are moving apart.
		if (proj < 0L)
		{
			return false;
		}

		// equal masses: the nodes swap their velocity components along lineDir
		scratchA[0] = this.velocities[a][0] - scratchB[0];
		// scratchA and scratchC keep the tangential parts, which the bounce leaves unchanged.
		scratchA[1] = this.velocities[a][1] - scratchB[1];
		scratchC[0] = this.velocities[b][0] - scratchD[0];
		scratchC[1] = this.velocities[b][1] - scratchD[1];

		this.velocities[a][0] = scratchA[0] + scratchD[0];
		this.velocities[a][1] = scratchA[1] + scratchD[1];

		this.velocities[b][0] = scratchC[0] + scratchB[0];
		this.velocities[b][1] = scratchC[1] + scratchB[1];

		// Returning true tells update to record the pair as partners.
		return true;
	}

	static
	{
		// Display size is read first because maxX, maxY, halfHeight and anchorPoints are all
		// derived from it, and anchorPoints needs halfHeight to be set already.
		displayWidth = GameMidlet.getDisplayWidth();
		screenHeight = GameMidlet.getDisplayHeight();
		levelCount = GameCanvas.levelCount;

		nodeCounts = new byte[] { 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12 };
		countdownValues = new byte[] { 4, 5, 6, 7, 8, 9, 10, 11, 11, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1 };

		// playfield bounds: inset from the borders/panels
		maxX = displayWidth - 12 - 7;
		maxY = screenHeight - 12 - 7;

		// Its 64 entries cover one quarter turn; sinOf mirrors and negates them for the other
		// three quarters.
		sinTable = new byte[] { 0, 3, 6, 9, 12, 15, 18, 21, 24, 27, 30, 33, 36, 39, 42, 45, 48, 51, 54, 57, 59,
				62, 65, 67, 70, 73, 75, 78, 80, 82, 85, 87, 89, 91, 94, 96, 98, 100, 102, 103, 105, 107, 108,
				110, 112, 113, 114, 116, 117, 118, 119, 120, 121, 122, 123, 123, 124, 125, 125, 126, 126, 126,
				126, 126 };

		halfHeight = screenHeight >> 1;

		// (x, y) pairs of the capture points that take nodes out of play
		anchorPoints = new int[] { 14, 14, 12, halfHeight, 14, screenHeight - 14,
				displayWidth - 14, 14, displayWidth - 12, halfHeight, displayWidth - 14, screenHeight - 14 };
	}

	/**
	 * The scratch vectors are allocated before reset runs. reset builds every per-level array, and
	 * resetInput then clears the shared canvas regions.
	 */
	public RopeCanvas()
	{
		super();
		this.background = null;
		this.nodeSprite = null;
		this.borderTiles = new SpriteSheet[3];
		this.panelImage = null;
		this.markerSprite = null;
		this.scoreFont = null;
		this.gridTile = null;
		this.lineDir = new long[2];
		this.scratchB = new long[2];
		this.scratchA = new long[2];
		this.scratchD = new long[2];
		this.scratchC = new long[2];
		this.cursorKnown = true;
		this.lastTapTime = 0L;
		this.reset(true);
		this.resetInput();
	}

	/**
	 * The product is shifted back into 16.16, and the arithmetic shift rounds negative results
	 * down; 98304 * 131072 >> 16 gives 196608, so 1.5 * 2 = 3.0.
	 */
	private static final long mulFixed(final long a, final long b)
	{
		return a * b >> 16;
	}

	/**
	 * v must be nonzero: a zero length reaches divFixed as its divisor.
	 */
	private static final void normalize(final long[] v)
	{
		final long d = sqrtFixed(mulFixed(v[0], v[0]) + mulFixed(v[1], v[1]));
		v[0] = divFixed(v[0], d);
		v[1] = divFixed(v[1], d);
	}

	/**
	 * Redraws the screen once per frame. Each state either changes screenState for the next frame
	 * or calls requestRedraw to keep its blinking going.
	 */
	public final void paint(final Graphics g)
	{
		// The hint screen is drawn once, then state 6 makes the next paint call reset(false)
		// without drawing anything first.
		if (this.screenState == 7)
		{
			this.bannerImage.drawFrame(g, 0, 0, 0);
			GameMidlet.drawText(g, this.hintText, 10000,
					(screenHeight - GameMidlet.currentFont.frameHeight >> 1) - (MenuScreen.fontHeight >> 1));
			this.screenState = 6;
		}
		else
		{
			if (this.screenState != 6)
			{
				if (this.screenState != 5)
				{
					// now is read once so that update and the release-time check below use the
					// same instant.
					final long now = System.currentTimeMillis();
					if (this.screenState == 2)
					{
						this.update(now);
					}

					// 20 is Graphics.TOP | Graphics.LEFT.
					g.drawImage(RopeCanvas.screenImage, 0, 0, 20);

					// frame 0 of the marker sheet under each node still in play
					setClipRect(g, 12, 12, displayWidth - 24, screenHeight - 24);
					// The clip keeps the markers inside the 12-pixel border.
					for (int n = this.nodeCount - 1; n >= 0; --n)
					{
						if (!this.pinned[n])
						{
							// The cast to int comes before the shift, which is correct as long as
							// the pixel value fits in 15 bits. The -7 places the sprite's corner
							// relative to the node position.
							final int x = ((int) this.positions[n][0] >> 16) - 7;
							final int y = ((int) this.positions[n][1] >> 16) - 7;
							this.markerSprite.drawFrame(g, 0, x + 2, y + 7);
						}
					}

					setClipRect(g, 0, 0, displayWidth, screenHeight);
					// Nodes are drawn from highest index down, so node 0 ends up on top.
					for (int n = this.nodeCount - 1; n >= 0; --n)
					{
						// A captured node is still drawn for one second after capture, until its
						// releaseTime passes.
						if (!this.pinned[n] || this.releaseTime[n] > now)
						{
							final int x = ((int) this.positions[n][0] >> 16) - 7;
							final int y = ((int) this.positions[n][1] >> 16) - 7;

							// The shot counter and aim line appear only while node 0 is in play
							// and waiting to be launched.
							if (n == 0 && this.screenState == 2 && this.phase == 0 && !this.pinned[n])
							{
								// The counter shows countdown - 1 as two digits: a countdown of 6
								// draws frames 0 and 5, followed by frames 10 and 11.
								final int remaining = this.countdown - 1;
								final int tens = remaining / 10;
								final int ones = remaining - tens * 10;
								final int cx = displayWidth - this.panelImage.frameWidth - 21;
								final int cy = screenHeight - 9;

								this.scoreFont.drawFrame(g, tens, cx, cy);
								this.scoreFont.drawFrame(g, ones, cx + 4, cy);
								this.scoreFont.drawFrame(g, 10, cx + 8, cy);
								this.scoreFont.drawFrame(g, 11, cx + 12, cy);

								// In pointer mode the tip is used as stored. In key mode it is
								// recomputed from heading and aimLength relative to the node
								// centre (x + 7, y + 7).
								int tx = this.tipX;
								int ty = this.tipY;
								if (!this.cursorKnown)
								{
									// Worked example: at heading 0 the sine term is 0, and for ty,
									// -1310720 * 126 >> 22 = -40, so the tip sits 40 px above the
									// node.
									tx = x + (this.aimLength * this.sinOf(this.heading) >> 22) + 7;
									ty = y + (this.aimLength * this.cosOf(this.heading) >> 22) + 7;
								}

								g.setColor(0xFFFFFF);
								drawThickLine(g, x + 7, y + 7, tx, ty);
								this.markerSprite.drawFrame(g, 1, tx - 2, ty - 2);
							}

							this.nodeSprite.drawFrame(g, n, x, y);
						}
					}
				}
				else
				{
					this.bannerImage.drawFrame(g, 0, 0, 0);
				}
			}

			// Each case runs after any drawing above, so its text is drawn over the table or
			// banner.
			switch (this.screenState)
			{
				// The start screen blinks at a 200 ms frame delay and shows the level number, then
				// min(levelNo + 1, 11) with nextLabel.
				case 0:
					GameCanvas.setFrameDelay(200);
					drawMessage(g, this.startLabel + " "
								+ this.levelNo, "" + Math.min(this.levelNo + 1, 11) + " " + this.nextLabel,
							false);
					this.blink = !this.blink;
					this.requestRedraw();
					break;

				// A one-frame step: it restores the 25 ms play rate and clears any stale pause
				// request before play begins.
				case 1:
					GameCanvas.setFrameDelay(25);
					GameMidlet.paused = false;
					this.screenState = 2;
					this.requestRedraw();
					break;

				// If GameMidlet.paused is set, it saves the state and frame delay, enters pause
				// and drops held keys and their rates, so the aim does not keep turning on resume.
				case 2:
					if (GameMidlet.paused)
					{
						GameMidlet.paused = false;
						if (this.screenState != 3)
						{
							this.savedState = this.screenState;
							this.savedFrameDelay = GameCanvas.getFrameDelay();
						}
						this.screenState = 3;
						this.turningLeft = false;
						this.leftTurnRate = 0;
						this.turningRight = false;
						this.rightTurnRate = 0;
						this.tiltingUp = false;
						this.upRate = 0;
						this.pullingDown = false;
						this.downRate = 0;
					}
					break;

				// The soft-key labels appear only on every other frame because blink flips each
				// time.
				case 3:
					GameCanvas.setFrameDelay(200);
					if (GameMidlet.paused)
					{
						GameMidlet.paused = false;
					}
					if (this.blink)
					{
						GameMidlet.drawLeftSoftKey(g, this.resumeLabel, 1, screenHeight - MenuScreen.fontHeight - 1);
						GameMidlet.drawRightSoftKey(g, this.menuLabel, displayWidth
								- GameMidlet.drawText(null, this.menuLabel, 0, 0) - 1,
								screenHeight - MenuScreen.fontHeight - 1);
					}
					this.blink = !this.blink;
					this.requestRedraw();
					break;

				case 4:
					GameCanvas.setFrameDelay(200);
					drawMessage(g, this.wonText, null, false);
					this.blink = !this.blink;
					this.requestRedraw();
					break;

				// This case does not call requestRedraw, so the banner screen repaints only when
				// something else asks for it.
				case 5:
					drawMessage(g, "", null, true);
					this.blink = !this.blink;
					break;

				// reset sets screenState to 0, so the next frame shows the start screen of the
				// current level.
				case 6:
					this.reset(false);
					break;

				case 8:
					GameCanvas.setFrameDelay(200);
					drawMessage(g, this.lostText, null, false);
					this.blink = !this.blink;
					this.requestRedraw();
					break;

				case 9:
					this.reset(true);
					break;
			}
		}
	}

	/**
	 * Draws text1 above centre, text2 at centre and tapText below centre, or on the bottom line
	 * when bottomAligned is set; tapText appears only on blink frames.
	 */
	public final void drawMessage(final Graphics g, final String text1, final String text2, final boolean bottomAligned)
	{
		// With only one line the gap is halved, so that line and the tap text sit evenly around
		// the centre.
		final int centeredGap = (MenuScreen.fontHeight + MenuScreen.padding) / ((text2 == null) ? 2 : 1);
		final int centeredY = screenHeight - MenuScreen.fontHeight >> 1;
		GameMidlet.drawText(g, text1, 10000, centeredY - centeredGap);

		if (text2 != null)
		{
			GameMidlet.drawText(g, text2, 10000, centeredY);
		}

		if (this.blink)
		{
			int tapY = centeredY + centeredGap;
			if (bottomAligned)
			{
				tapY = screenHeight - MenuScreen.fontHeight - 1;
			}
			GameMidlet.drawText(g, this.tapText, 10000, tapY);
		}
	}

	/**
	 * Integer square root of a 16.16 value, giving a 16.16 result. Example: for 4 << 16, the first
	 * candidate that fits is at step 2^24, value becomes 2^25 and offset reaches 0, so the result
	 * is 2^25 >> 8 = 2 << 16.
	 */
	private static final long sqrtFixed(final long square)
	{
		long offset = square;
		long value = 0L;

		// Runs 23 iterations, from 2^30 down to 2^8; offset doubles each pass while step halves.
		for (long step = 1073741824L; step >= 256L; step >>= 1)
		{
			final long candidate = value + step;
			if (offset >= candidate)
			{
				offset -= candidate;
				value = candidate + step;
			}
			offset <<= 1;
		}

		return value >> 8;
	}

	/**
	 * Soft keys are checked before anything else and ignored on the won and banner screens. Other
	 * keys either set a held-key flag or act as FIRE.
	 */
	public final void onKeyPressed(final int keyCode, final int gameAction)
	{
		if (isLeftSoftKey(keyCode))
		{
			// The left soft key toggles between pause and the saved state.
			if (this.screenState != 4 && this.screenState != 5)
			{
				if (this.screenState == 3)
				{
					this.resumeFromPause();
				}
				else
				{
					this.enterPause(true);
				}
			}
			return;
		}

		if (isRightSoftKey(keyCode))
		{
			if (this.screenState != 4 && this.screenState != 5)
			{
				if (this.screenState == 3)
				{
					// In pause, the right soft key only sets pauseReason to 3; leaving the screen
					// is up to whoever polls getPauseReason.
					this.exitFromPause();
				}
				else
				{
					this.enterPause(false);
				}
			}
			return;
		}

		switch (keyCode)
		{
			// Skipping a level with the star key works only once MenuScreen.cheatDone is set.
			case Canvas.KEY_STAR:
				if (MenuScreen.cheatDone)
				{
					this.advanceLevel();
				}
				break;

			default:
				switch (gameAction)
				{
					// These are the MIDP Canvas game actions UP = 1, DOWN = 6, LEFT = 2, RIGHT = 5
					// and FIRE = 8.
					case 1:
						this.tiltingUp = true;
						break;

					case 6:
						this.pullingDown = true;
						break;

					case 2:
						this.turningLeft = true;
						break;

					case 5:
						this.turningRight = true;
						break;

					// FIRE moves the screen forward; during play it only asks for a launch, and
					// only while aiming.
					case 8:
						switch (this.screenState)
						{
							case 0:
								this.screenState = 1;
								break;

							case 2:
								if (this.phase == 0)
								{
									this.phase = 1;
								}
								break;

							case 5:
								this.screenState = 7;
								break;

							case 4:
								// The old banner is released and garbage collected before the next
								// one loads. Since advanceLevel has already raised levelNo,
								// levelNo - 2 selects the level just finished, the same index its
								// background used.
								this.bannerImage = null;
								System.gc();
								GameMidlet.clearFonts();
								this.bannerImage = SpriteSheet.getNumbered(1 + (this.levelNo - 2) % RopeCanvas.levelCount,
										64);
								this.screenState = 5;
								break;

							case 8:
								this.screenState = 9;
								break;
						}
						break;
				}
				break;
		}
	}

	public final boolean isLeftSoftKey(final int keyCode)
	{
		return keyCode == GameCanvas.leftSoftKey;
	}

	public final boolean isRightSoftKey(final int keyCode)
	{
		return keyCode == GameCanvas.rightSoftKey;
	}

	/**
	 * Releasing a key also zeroes its rate, so the next press accelerates again from rest.
	 */
	public final void onKeyReleased(final int keyCode, final int gameAction)
	{
		if (isLeftSoftKey(keyCode) || isRightSoftKey(keyCode))
		{
			return;
		}

		switch (gameAction)
		{
			case 1:
				this.tiltingUp = false;
				this.upRate = 0;
				break;

			case 6:
				this.pullingDown = false;
				this.downRate = 0;
				break;

			case 2:
				this.turningLeft = false;
				this.leftTurnRate = 0;
				break;

			case 5:
				this.turningRight = false;
				this.rightTurnRate = 0;
				break;
		}
	}

	/**
	 * Returns true exactly when the tap was passed on as FIRE. During play it passes nothing on; a
	 * second tap within 400 ms pauses instead.
	 */
	public final boolean onPointerTap(final int x, final int y, final boolean repeat)
	{
		if (this.screenState != 4 && this.screenState != 5)
		{
			if (this.screenState == 2 || repeat)
			{
				if (this.screenState == 2)
				{
					final long now = System.currentTimeMillis();
					if (now - this.lastTapTime < 400L)
					{
						this.enterPause(true);
					}
					// Recorded on every playing tap, so three quick taps count as two double-taps.
					this.lastTapTime = now;
				}
				return false;
			}
			this.onKeyPressed(0, 8);
			return true;
		}
		this.onKeyPressed(0, 8);
		return true;
	}

	/**
	 * A press within 20 px (400 = 20 squared) of node 0 acts as FIRE unless the game is paused.
	 * Any other press records where the drag starts and where the tip was at that moment.
	 */
	public final boolean onPointerPressed(final int x, final int y, final boolean repeat)
	{
		final int dx = ((int) this.positions[0][0] >> 16) - x;
		final int dy = ((int) this.positions[0][1] >> 16) - y;

		if (this.screenState != 3 && dx * dx + dy * dy < 400)
		{
			this.onKeyPressed(0, 8);
			return true;
		}

		this.pressX = x;
		this.pressY = y;
		this.lastCursorX = this.tipX;
		this.lastCursorY = this.tipY;
		return false;
	}

	public final void requestRedraw()
	{
		this.needsRedraw = true;
	}

	/**
	 * Scales the rectangle by 3 to match the off-screen buffer.
	 */
	public static final void setClipRect(final Graphics g, final int x, final int y, final int width,
			final int height)
	{
		g.setClip(x * 3, y * 3, width * 3, height * 3);
	}

	/**
	 * Restores the frame delay and state that enterPause saved, and clears the canvas regions.
	 */
	public final void resumeFromPause()
	{
		GameCanvas.setFrameDelay(this.savedFrameDelay);
		this.screenState = this.savedState;
		this.resetInput();
		this.requestRedraw();
	}

	public final void exitFromPause()
	{
		GameCanvas.setFrameDelay(this.savedFrameDelay);
		this.pauseReason = 3;
	}

	/**
	 * The guard stops a second pause from overwriting the saved state with 3, which would leave
	 * nothing to resume to.
	 */
	public final void enterPause(final boolean modal)
	{
		if (this.screenState != 3)
		{
			this.savedState = this.screenState;
			this.savedFrameDelay = GameCanvas.getFrameDelay();
		}
		this.screenState = 3;
	}

	/**
	 * Sets both canvas regions on GameMidlet.canvas to zero size.
	 */
	public final void resetInput()
	{
		GameMidlet.canvas.setRegionA(0, 0, 0, 0);
		GameMidlet.canvas.setRegionB(0, 0, 0, 0);
	}

	/**
	 * Raises the global level and this screen's level, then saves. Clearing background makes the
	 * next reset load the new level's picture.
	 */
	public final void advanceLevel()
	{
		++GameMidlet.level;
		++this.levelNo;
		GameMidlet.saveState();
		this.screenState = 4;
		this.background = null;
	}

	/**
	 * Both paint paths (states 6 and 9) and the constructor come here; it rebuilds everything for
	 * levelNo and leaves the start screen showing.
	 */
	public final void reset(final boolean newLevel)
	{
		this.screenState = 0;
		this.phase = 0;
		this.blink = true;
		this.requestRedraw();

		// Clamps to the last table entry; level 25 reads index 19.
		final int idx = Math.min(this.levelNo - 1, RopeCanvas.nodeCounts.length - 1);
		this.nodeCount = RopeCanvas.nodeCounts[idx];
		this.countdown = RopeCanvas.countdownValues[idx];
		this.activeCount = this.nodeCount;
		this.heading = 0;
		// Worked example: -20 << 16 gives a launch velocity of -1310720 * 126 >> 9 = -322560,
		// about 4.9 px per frame straight up.
		this.aimLength = RopeCanvas.INITIAL_AIM_LENGTH;
		this.positions = new long[this.nodeCount][2];
		this.velocities = new long[this.nodeCount][2];
		this.partnerIndex = new int[this.nodeCount];
		this.pinned = new boolean[this.nodeCount];
		this.releaseTime = new long[this.nodeCount];
		this.turningLeft = false;
		this.turningRight = false;
		this.tiltingUp = false;
		this.pullingDown = false;
		this.leftTurnRate = 0;
		this.rightTurnRate = 0;
		this.upRate = 0;
		this.downRate = 0;
		// The banner is dropped before System.gc so its memory can be reclaimed before the sprites
		// load.
		this.bannerImage = null;

		System.gc();
		GameMidlet.clearFonts();
		// Stays loaded across a retry after a loss; only advanceLevel clears it.
		if (this.background == null)
		{
			this.background = new SpriteSheet(2112, 1 + (this.levelNo - 1) % RopeCanvas.levelCount);
		}
		if (RopeCanvas.screenImage == null)
		{
			RopeCanvas.screenImage = createBuffer(displayWidth, screenHeight);
			RopeCanvas.screenGraphics = RopeCanvas.screenImage.getGraphics();
		}
		this.nodeSprite = SpriteSheet.getOrLoad("/k20.hex", 0);
		this.panelImage = SpriteSheet.getOrLoad("/k21.hex", 0);
		this.markerSprite = SpriteSheet.getOrLoad("/k22.hex", 0);
		this.scoreFont = SpriteSheet.getOrLoad("/k24.hex", 0);
		this.gridTile = SpriteSheet.getOrLoad("/k25.hex", 0);
		this.borderTiles[0] = SpriteSheet.getOrLoad("/k23.hex", 0);
		this.borderTiles[1] = SpriteSheet.getOrLoad("/k23.hex", 32);
		this.borderTiles[2] = SpriteSheet.getOrLoad("/k23.hex", 1024);
		// Builds the static backdrop once per reset: background, a grid row and column, border
		// pieces, then the six panel frames at the corners and side midpoints.
		final int tileSize = this.borderTiles[0].getFrameWidth(0);
		final int tileHeight = this.borderTiles[0].frameHeight;
		final int cornerSize = this.panelImage.frameWidth;
		this.background.drawFrame(RopeCanvas.screenGraphics, 0, 0, 0);
		for (int x = 0; x < displayWidth; x += this.gridTile.frameWidth)
		{
			this.gridTile.drawFrame(RopeCanvas.screenGraphics, 1, x, tileSize);
		}
		for (int y = 0; y < screenHeight; y += this.gridTile.frameWidth)
		{
			this.gridTile.drawFrame(RopeCanvas.screenGraphics, 0, tileSize, y);
		}
		this.borderTiles[0].drawFrame(RopeCanvas.screenGraphics, 1, cornerSize, 0);
		this.borderTiles[2].drawFrame(RopeCanvas.screenGraphics, 1, displayWidth - tileHeight - cornerSize,
				screenHeight - tileSize - this.borderTiles[2].offsetY[1]);
		// The border sheet is drawn twice, clipped to the top half and then the bottom half, so
		// each copy fills only its own half.
		setClipRect(RopeCanvas.screenGraphics, 0, 0, displayWidth, screenHeight >> 1);
		this.borderTiles[0].drawFrame(RopeCanvas.screenGraphics, 0, 0, 0);
		this.borderTiles[1].drawFrame(RopeCanvas.screenGraphics, 0, displayWidth - tileSize
				- (this.borderTiles[1].offsetX[0] & 0xFF), cornerSize);
		setClipRect(RopeCanvas.screenGraphics, 0, screenHeight >> 1, displayWidth, screenHeight >> 1);
		this.borderTiles[0].drawFrame(RopeCanvas.screenGraphics, 0, 0, screenHeight - tileHeight);
		this.borderTiles[1].drawFrame(RopeCanvas.screenGraphics, 0, displayWidth - tileSize
				- (this.borderTiles[1].offsetX[0] & 0xFF), screenHeight - tileHeight - cornerSize);
		setClipRect(RopeCanvas.screenGraphics, 0, 0, displayWidth, screenHeight);
		this.panelImage.drawFrame(RopeCanvas.screenGraphics, 0, 0, 0);
		this.panelImage.drawFrame(RopeCanvas.screenGraphics, 1, displayWidth - cornerSize, 0);
		this.panelImage.drawFrame(RopeCanvas.screenGraphics, 2, 0, screenHeight - cornerSize >> 1);
		this.panelImage.drawFrame(RopeCanvas.screenGraphics, 3, displayWidth - cornerSize,
				screenHeight - cornerSize >> 1);
		this.panelImage.drawFrame(RopeCanvas.screenGraphics, 4, 0, screenHeight - cornerSize);
		this.panelImage.drawFrame(RopeCanvas.screenGraphics, 5, displayWidth - cornerSize,
				screenHeight - cornerSize);

		for (int i = 0; i < this.nodeCount; ++i)
		{
			// place the node at random until it overlaps none placed before it
			boolean retry = true;
			while (retry)
			{
				// Nodes start at pixel 26 or more; the random range is narrowed by 34 so they
				// spawn inside the walls.
				this.positions[i][0] = (26 + GameMidlet.randomInt(RopeCanvas.maxX - 19 - 15)) << 16;
				this.positions[i][1] = (26 + GameMidlet.randomInt(RopeCanvas.maxY - 19 - 15)) << 16;
				retry = false;
				for (int j = 0; j < i; ++j)
				{
					final long dx = this.positions[i][0] - this.positions[j][0];
					final long dy = this.positions[i][1] - this.positions[j][1];
					// Uses the same 17-pixel test as separateNodes, so no two nodes start out
					// touching.
					if (mulFixed(dx, dx) + mulFixed(dy, dy) <= 18939904L)
					{
						retry = true;
					}
				}
			}
			this.velocities[i][0] = 0L;
			this.velocities[i][1] = 0L;
			// No partner yet, velocity zero and not captured.
			this.partnerIndex[i] = 255;
			this.pinned[i] = false;
			this.releaseTime[i] = 0L;
		}

		// The tip starts 44 px straight above node 0; anchorX and anchorY hold its offset from
		// node 0 between shots.
		this.anchorX = 0;
		this.anchorY = -44;
		this.tipX = (int) positions[0][0] >> 16;
		this.tipY = ((int) positions[0][1] >> 16) + this.anchorY;

		// Strings are read from config only the first time; each null check guards its own group.
		if (this.tapText == null)
		{
			this.hintText = GameMidlet.readConfigEntry(9);
			this.resumeLabel = GameMidlet.readConfigEntry(0);
			this.menuLabel = GameMidlet.readConfigEntry(14);
			this.tapText = GameMidlet.readConfigEntry(6);
		}
		if (this.nextLabel == null)
		{
			this.startLabel = GameMidlet.readConfigEntry(5);
			this.wonText = GameMidlet.readConfigEntry(7);
			this.lostText = GameMidlet.readConfigEntry(8);
			this.spareLabel = GameMidlet.readConfigEntry(11);
			this.nextLabel = GameMidlet.readConfigEntry(10);
		}
		// Sets the 25 ms frame delay directly, although state 0 raises it to 200 on the next
		// paint.
		GameCanvas.setFrameDelay(25);
	}

	/**
	 * Runs one physics step per playing frame: launch, aim input, pair collisions, capture, wall
	 * bounces, integration, damping and the end-of-shot rules, in that order.
	 */
	public final void update(final long currentTime)
	{
		// A launch clears all partner marks, so nodes that touched on the last shot can collide
		// again.
		if (this.phase == 1)
		{
			this.phase = 2;
			this.initialActiveCount = this.activeCount;
			for (int i = 0; i < this.nodeCount; ++i)
			{
				this.partnerIndex[i] = 255;
			}
			if (this.cursorKnown)
			{
				this.anchorX = this.tipX - (int) (this.positions[0][0] >> 16);
				this.anchorY = this.tipY - (int) (this.positions[0][1] >> 16);
				// << 13 makes the velocity one eighth of the pixel offset per frame: with anchorY
				// = -44 it is -360448, that is -5.5 px per frame.
				this.velocities[0][0] = (long) this.anchorX << 13;
				this.velocities[0][1] = (long) this.anchorY << 13;
			}
			else
			{
				this.velocities[0][0] = this.aimLength * this.sinOf(this.heading) >> 9;
				this.velocities[0][1] = this.aimLength * this.cosOf(this.heading) >> 9;
			}
		}

		// Turn speed grows by 6553 (about 0.1 step) per frame, up to 6 << 16. Key input switches
		// the aim to heading mode.
		if (this.turningLeft)
		{
			this.leftTurnRate = Math.min(this.leftTurnRate + 6553, 393216);
			this.heading += this.leftTurnRate;
			this.cursorKnown = false;
		}
		if (this.turningRight)
		{
			this.rightTurnRate = Math.min(this.rightTurnRate + 6553, 393216);
			this.heading -= this.rightTurnRate;
			this.cursorKnown = false;
		}
		// upRate is not capped, but the clamp keeps aimLength at or above -45 << 16.
		if (this.tiltingUp)
		{
			this.upRate += 6553;
			this.aimLength = Math.max(this.aimLength - this.upRate, -2949120);
			this.cursorKnown = false;
		}
		if (this.pullingDown)
		{
			this.downRate += 6553;
			this.aimLength = Math.min(this.aimLength + this.downRate, -327680);
			this.cursorKnown = false;
		}

		// Dragging moves the tip by half the pointer's travel from where it was at press time;
		// subtraction binds tighter than >>.
		if (GameMidlet.canvas.pointerDown && this.screenState == 2)
		{
			this.cursorKnown = true;
			this.tipX = this.lastCursorX - (this.pressX - GameMidlet.canvas.pointerX
					>> 1);
			this.tipY = this.lastCursorY
					- (this.pressY - GameMidlet.canvas.pointerY >> 1);
			final int plannedX = (int) (this.positions[0][0] >> 16);
			final int plannedY = (int) (this.positions[0][1] >> 16);
			final long offX = this.tipX - plannedX;
			final long offY = this.tipY - plannedY;
			final long distSq = offX * offX + offY * offY;
			// Pulls the tip back to 89 px from node 0 (7921 = 89 squared, 519110656 = 7921 << 16).
			// Example: an offset of (120, 0) gives a factor of about 0.742, so scaleX comes out at
			// about 89.
			if (distSq > 7921L)
			{
				final long factor = sqrtFixed(519110656L / distSq);
				final long scaleX = offX * factor >> 16;
				final long scaleY = offY * factor >> 16;
				this.tipX = (int) (plannedX + scaleX);
				this.tipY = (int) (plannedY + scaleY);
			}
		}

		// ---- node vs node collisions ----
		for (int a = 0; a < this.nodeCount; ++a)
		{
			// Each unordered pair is checked once. Captured nodes are skipped, and pairs that are
			// each other's partners are left alone.
			for (int b = a + 1; b < this.nodeCount; ++b)
			{
				if (!this.pinned[a] && !this.pinned[b])
				{
					if (this.partnerIndex[a] == b && this.partnerIndex[b] == a)
					{
						continue;
					}
					if (this.separateNodes(a, b))
					{
						this.partnerIndex[a] = b;
						this.partnerIndex[b] = a;
					}
				}
			}
		}

		// ---- node: integration, wall/anchor collisions ----
		int stoppedCount = 0;
		// px and py are taken before this frame's move, so the wall test uses the position from
		// before integration.
		for (int n = 0; n < this.nodeCount; ++n)
		{
			final int px = (int) (this.positions[n][0] >> 16);
			final int py = (int) (this.positions[n][1] >> 16);
			long dx;
			long dy;

			// Stops at the first capture point that takes the node; an already captured node
			// matches nothing.
			for (int anchorIdx = 0; anchorIdx < RopeCanvas.anchorPoints.length; anchorIdx += 2)
			{
				dx = this.positions[n][0] - (RopeCanvas.anchorPoints[anchorIdx] << 16);
				dy = this.positions[n][1] - (RopeCanvas.anchorPoints[anchorIdx + 1] << 16);

				// a node is captured within 10 pixels of a capture point
				if (mulFixed(dx, dx) + mulFixed(dy, dy) <= 6553600L && !this.pinned[n])
				{
					// Drops the active count, pins the node, shows it for one more second, snaps
					// it onto the point and stops it.
					--this.activeCount;
					this.pinned[n] = true;
					this.releaseTime[n] = currentTime + 1000L;
					this.positions[n][0] = (long) RopeCanvas.anchorPoints[anchorIdx] << 16;
					this.positions[n][1] = (long) RopeCanvas.anchorPoints[anchorIdx + 1] << 16;
					this.velocities[n][0] = 0L;
					this.velocities[n][1] = 0L;
					break;
				}
			}

			if (!this.pinned[n])
			{
				// A wall flips the velocity only when the node is moving outward, so a node past
				// the line is not flipped back and forth. The partner mark is cleared so the node
				// can hit the same node again.
				if ((px <= 19 && this.velocities[n][0] < 0L)
						|| (px >= RopeCanvas.maxX && this.velocities[n][0] > 0L))
				{
					this.velocities[n][0] = -this.velocities[n][0];
					this.partnerIndex[n] = 255;
				}
				if ((py <= 19 && this.velocities[n][1] < 0L)
						|| (py >= RopeCanvas.maxY && this.velocities[n][1] > 0L))
				{
					this.velocities[n][1] = -this.velocities[n][1];
					this.partnerIndex[n] = 255;
				}
			}

			// integrate position and apply damping
			this.positions[n][0] += this.velocities[n][0];
			this.positions[n][1] += this.velocities[n][1];
			// 64225 / 65536 is about 0.98, so each frame keeps about 98% of the speed.
			this.velocities[n][0] = mulFixed(this.velocities[n][0], 64225L);
			this.velocities[n][1] = mulFixed(this.velocities[n][1], 64225L);

			// Below about 0.1 px per frame a node is stopped. Captured nodes have zero velocity,
			// so they count as stopped too.
			if (Math.abs(this.velocities[n][0]) < 6553L
					&& Math.abs(this.velocities[n][1]) < 6553L)
			{
				this.velocities[n][0] = 0L;
				this.velocities[n][1] = 0L;
				++stoppedCount;
			}
		}

		// The shot ends only when all nodeCount nodes are stopped; the tip then returns to its
		// saved offset from node 0.
		if (this.phase == 2 && stoppedCount == this.nodeCount)
		{
			this.phase = 0;
			this.tipX = (int) (this.positions[0][0] >> 16) + this.anchorX;
			this.tipY = (int) (this.positions[0][1] >> 16) + this.anchorY;

			// A shot is charged only if it captured nothing; the && skips the decrement otherwise.
			// Running out of shots loses, though a win below still replaces state 8 with 4.
			if (this.initialActiveCount == this.activeCount && --this.countdown == 0)
			{
				this.enterState8();
			}
			// The level is won when every node is captured, or when node 0 is the only one left in
			// play.
			if (this.activeCount == 0 || (this.activeCount == 1 && !this.pinned[0]))
			{
				this.advanceLevel();
			}
			else
			{
				// Losing node 0, or node 11 while others remain, ends the level.
				if (this.pinned[0])
				{
					this.enterState8();
				}
				if (this.nodeCount > 11 && this.pinned[11] && this.activeCount > 1)
				{
					this.enterState8();
				}
			}
		}
	}

	/**
	 * Looks up one of 256 angle steps taken from bits 16 to 23 of angle; each quarter reads the
	 * 64-entry table forward or backward, with the sign flipped in the back half.
	 */
	public final int sinOf(final int angle)
	{
		switch (angle >> 16 & 0xFF)
		{
			default:
			{
				// Indices 192 to 255 read the table backward and negate it: index 255 reads entry
				// 0.
				return 0 - RopeCanvas.sinTable[63 - ((angle >> 16 & 0xFF) - 192)];
			}
			case 128:
			case 129:
			case 130:
			case 131:
			case 132:
			case 133:
			case 134:
			case 135:
			case 136:
			case 137:
			case 138:
			case 139:
			case 140:
			case 141:
			case 142:
			case 143:
			case 144:
			case 145:
			case 146:
			case 147:
			case 148:
			case 149:
			case 150:
			case 151:
			case 152:
			case 153:
			case 154:
			case 155:
			case 156:
			case 157:
			case 158:
			case 159:
			case 160:
			case 161:
			case 162:
			case 163:
			case 164:
			case 165:
			case 166:
			case 167:
			case 168:
			case 169:
			case 170:
			case 171:
			case 172:
			case 173:
			case 174:
			case 175:
			case 176:
			case 177:
			case 178:
			case 179:
			case 180:
			case 181:
			case 182:
			case 183:
			case 184:
			case 185:
			case 186:
			case 187:
			case 188:
			case 189:
			case 190:
			case 191:
			{
				// Indices 128 to 191 read forward and negate.
				return 0 - RopeCanvas.sinTable[(angle >> 16 & 0xFF) - 128];
			}
			case 64:
			case 65:
			case 66:
			case 67:
			case 68:
			case 69:
			case 70:
			case 71:
			case 72:
			case 73:
			case 74:
			case 75:
			case 76:
			case 77:
			case 78:
			case 79:
			case 80:
			case 81:
			case 82:
			case 83:
			case 84:
			case 85:
			case 86:
			case 87:
			case 88:
			case 89:
			case 90:
			case 91:
			case 92:
			case 93:
			case 94:
			case 95:
			case 96:
			case 97:
			case 98:
			case 99:
			case 100:
			case 101:
			case 102:
			case 103:
			case 104:
			case 105:
			case 106:
			case 107:
			case 108:
			case 109:
			case 110:
			case 111:
			case 112:
			case 113:
			case 114:
			case 115:
			case 116:
			case 117:
			case 118:
			case 119:
			case 120:
			case 121:
			case 122:
			case 123:
			case 124:
			case 125:
			case 126:
			case 127:
			{
				// Indices 64 to 127 read backward: index 64 gives entry 63.
				return RopeCanvas.sinTable[127 - (angle >> 16 & 0xFF)];
			}
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
			case 30:
			case 31:
			case 32:
			case 33:
			case 34:
			case 35:
			case 36:
			case 37:
			case 38:
			case 39:
			case 40:
			case 41:
			case 42:
			case 43:
			case 44:
			case 45:
			case 46:
			case 47:
			case 48:
			case 49:
			case 50:
			case 51:
			case 52:
			case 53:
			case 54:
			case 55:
			case 56:
			case 57:
			case 58:
			case 59:
			case 60:
			case 61:
			case 62:
			case 63:
			{
				return RopeCanvas.sinTable[angle >> 16 & 0xFF];
			}
		}
	}

	/**
	 * Sets out to the part of v that lies along normal, which must be a unit vector in 16.16.
	 */
	private static final void project(final long[] v, final long[] normal, final long[] out)
	{
		final long proj = mulFixed(v[0], normal[0]) + mulFixed(v[1], normal[1]);
		out[0] = mulFixed(normal[0], proj);
		out[1] = mulFixed(normal[1], proj);
	}

	/**
	 * Returns 3 once the right soft key was pressed during pause, otherwise 0.
	 */
	public final int getPauseReason()
	{
		return this.pauseReason;
	}
}
