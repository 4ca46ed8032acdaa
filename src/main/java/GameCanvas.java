/*
 * Drives the game's display. A worker thread repaints about every frameDelay milliseconds. Each
 * paint lets the active screen object draw into a 480 by 720 area centred on the display: a
 * RopeCanvas for screen 5, a MenuScreen for any other screen. After each frame the active screen
 * reports a next screen number, and any non-zero value makes setScreen drop the old screen and
 * build the new one. Key events go to the active screen along with their game action. Pointer
 * positions are shifted by the centring offset, divided by 3, and tested against two hit regions
 * that GameMidlet sets while drawing soft keys, so a tap on one becomes a soft-key press and
 * release.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

	static {
		// This block runs before the declaration below, which has no initializer, so the frame
		// length stays 25 ms until setFrameDelay changes it.
		frameDelay = 25;
	}

	private static int frameDelay;
	private RopeCanvas ropeCanvas = null;
	public int regionBW;
	public int regionBH;
	private int screenWidth = 0;
	private int screenHeight = 0;
	/**
	 * Stays true until the first paint, which then reads the display size, builds the starting
	 * screen and computes the centring offsets.
	 */
	private boolean needsLayout = true;
	private long previousTime = 0L;
	private long frameTime = 0L;
	public static byte[] levelData;
	/**
	 * Counted down once per paint while above zero; the constructor sets it to 1 and pauseGame
	 * sets it to 3.
	 */
	public int clipFrames;
	private boolean needsClear;
	public boolean pointerDown;
	public boolean overRegionA;
	public int regionAX;
	public int regionAY;
	public int regionAW;
	public int regionAH;
	public int pointerX;
	public int pointerY;
	public boolean overRegionB;
	public int regionBX;
	public int regionBY;
	public boolean pointerTapped;
	public int offsetX;
	public int offsetY;

	/**
	 * The loop in run continues only while this field refers to the running thread, so stopThread
	 * ends it by setting null; volatile makes that write visible to the worker.
	 */
	private volatile Thread thread = null;
	private MenuScreen layout;
	private int currentScreen;

	public GameCanvas(int startScreen) {
		this.layout = null;
		this.ropeCanvas = null;
		this.frameTime = 0L;
		this.previousTime = 0L;
		this.needsLayout = true;
		this.screenWidth = 0;
		this.screenHeight = 0;
		this.clipFrames = 1;
		this.needsClear = true;
		this.offsetX = 0;
		this.offsetY = 0;
		this.pointerX = 0;
		this.pointerY = 0;
		this.overRegionA = false;
		this.regionAX = 0;
		this.regionAY = 0;
		this.regionAW = 0;
		this.regionAH = 0;
		this.overRegionB = false;
		this.regionBX = 0;
		this.regionBY = 0;
		this.regionBW = 0;
		this.regionBH = 0;
		this.pointerDown = false;
		this.pointerTapped = false;
		this.currentScreen = startScreen;
		this.setFullScreenMode(true);
	}

	protected final void setScreen(int nextScreen) {
		// A value of 0 keeps the current screen, and paint passes 0 when no change is reported.
		if (nextScreen != 0) {
			// The old screen objects and cached fonts are released before the next screen is
			// built, and the frame delay goes back to 25 ms.
			GameMidlet.clearFonts();
			this.ropeCanvas = null;
			this.layout = null;
			System.gc();
			setFrameDelay(25);
			this.currentScreen = nextScreen;
			// screen 5 is handled by the rope canvas, all others by a layout
			if (currentScreen == 5) {
				this.ropeCanvas = new RopeCanvas();
			} else {
				this.layout = new MenuScreen(currentScreen);
			}

			this.frameTime = System.currentTimeMillis();
		}
	}

	protected final void setRegionA(int x, int y, int w, int h) {
		this.regionAX = x;
		this.regionAY = y;
		this.regionAW = w;
		this.regionAH = h;
	}

	protected final void setRegionB(int x, int y, int w, int h) {
		this.regionBX = x;
		this.regionBY = y;
		this.regionBW = w;
		this.regionBH = h;
	}

	public static final int getFrameDelay() {
		return frameDelay;
	}

	public static final void setFrameDelay(int delay) {
		frameDelay = delay;
	}

	/**
	 * The data resource is loaded on the first call and kept, so later calls only index into it.
	 */
	public static final int getLevelByte(int index) {
		if (levelData == null) {
			levelData = GameMidlet.readDataHex();
		}

		return levelData[index];
	}

	/**
	 * These initializers run at class initialization and read the data resource through
	 * GameMidlet, so GameMidlet.midlet must already be set when GameCanvas is first used.
	 */
	public static final int leftSoftKey = getLevelByte(20);
	public static final int rightSoftKey = getLevelByte(21);
	public static final int backdropId = getLevelByte(29);
	public static final int levelCount = getLevelByte(30);

	private void dispatchKey(boolean isPress, int code) {
		int action = 0;
		// getGameAction throws for key codes it does not accept; the action then stays 0 and the
		// key is still passed on.
		try {
			action = getGameAction(code);
		} catch (Exception error) {
		}

		if (this.ropeCanvas != null) {
			if (isPress) {
				this.ropeCanvas.onKeyPressed(code, action);
			} else {
				this.ropeCanvas.onKeyReleased(code, action);
			}

		}

		if (this.layout != null) {
			if (isPress) {
				this.layout.handleKey(code, action);
			} else {
				this.layout.handleKeyRelease(code, action);
			}
		}
	}

	protected final void updateOverRegions() {
		// The comparisons are strict, so a point on a region's edge counts as outside. For region
		// A at (10, 680) with size 70 by 37, pointer (11, 700) is inside but (10, 700) is not.
		overRegionA = pointerX > regionAX && pointerY > regionAY
				&& pointerX < regionAX + regionAW
				&& pointerY < regionAY + regionAH;

		overRegionB = pointerX > regionBX && pointerY > regionBY
				&& pointerX < regionBX + regionBW
				&& pointerY < regionBY + regionBH;
	}

	protected final void hideNotify() {
		GameMidlet.pauseGame();
	}

	protected final void keyPressed(int code) {
		dispatchKey(true, code);
	}

	protected final void keyReleased(int code) {
		dispatchKey(false, code);
	}

	protected final void paint(Graphics g) {
		// Paints a 1024 by 1024 area black once, before the first frame.
		if (this.needsClear) {
			this.needsClear = false;
			g.setColor(0);
			g.fillRect(0, 0, 1024, 1024);
		}

		if (this.needsLayout) {
			this.needsLayout = false;
			this.screenWidth = this.getWidth();
			this.screenHeight = this.getHeight();
			if (this.screenWidth < 480) {
				this.screenWidth = 480;
			}

			if (this.screenHeight < 720) {
				this.screenHeight = 720;
			}

			this.setScreen(this.currentScreen);
			// Centres the game area: a 540-wide display gives offsetX = (540 - 480) >> 1 = 30.
			// Sizes below 480 by 720 were raised first, so the offsets are never negative.
			this.offsetX = this.screenWidth - 480 >> 1;
			this.offsetY = this.screenHeight - 720 >> 1;
		}

		// Everything drawn below uses game coordinates. The opposite translate at the end undoes
		// this, and the empty catch means it is still reached when a screen throws.
		g.translate(this.offsetX, this.offsetY);

		try {
			int newScreen = 0;
			if (this.layout != null) {
				this.layout.frame++;
			}

			if (this.layout != null) {
				newScreen = this.layout.getNextScreen();
			}

			// setScreen leaves only one of the two screen objects set, so only one of these
			// results applies.
			if (this.ropeCanvas != null) {
				newScreen = this.ropeCanvas.getPauseReason();
			}

			setScreen(newScreen);
			if (this.clipFrames > 0) {
				--this.clipFrames;
				g.setClip(-this.offsetX, -this.offsetY, this.screenWidth,
						this.screenHeight);
			}

			g.setClip(0, 0, 480, 720);
			if (this.layout != null) {
				this.layout.paint(g);
			}

			if (this.ropeCanvas != null) {
				this.ropeCanvas.paint(g);
			}
		} catch (Exception ex) {
		}

		g.translate(-this.offsetX, -this.offsetY);
	}

	protected final void pointerDragged(int x, int y) {
		// For example, a drag at (330, 390) with offsets (30, 0) gives pointer (100, 130).
		this.pointerX = x - this.offsetX;
		this.pointerY = y - this.offsetY;
		this.pointerX /= 3;
		this.pointerY /= 3;
		updateOverRegions();
	}

	protected final void pointerPressed(int x, int y) {
		this.pointerX = x - this.offsetX;
		this.pointerY = y - this.offsetY;
		this.pointerX /= 3;
		this.pointerY /= 3;
		this.updateOverRegions();
		if (this.ropeCanvas != null) {
			this.ropeCanvas.onPointerPressed(this.pointerX, this.pointerY,
					this.overRegionA || this.overRegionB);
		}

		// GameMidlet's soft-key drawing reads this flag to pick the palette font while the pointer
		// is held.
		this.pointerDown = true;
	}

	protected final void pointerReleased(int x, int y) {
		this.pointerX = x - this.offsetX;
		this.pointerY = y - this.offsetY;
		this.pointerX /= 3;
		this.pointerY /= 3;
		// The rope canvas gets the tap first. If it does not handle it, region A wins over region
		// B, and the tap becomes a press and release of leftSoftKey or rightSoftKey. The regions
		// tested are those from the last press or drag.
		if (this.ropeCanvas != null) {
			boolean handled = this.ropeCanvas.onPointerTap(this.pointerX,
					this.pointerY, this.overRegionA || this.overRegionB);
			if (!handled) {
				if (this.overRegionA) {
					this.keyPressed(leftSoftKey);
					this.keyReleased(leftSoftKey);
				} else if (this.overRegionB) {
					this.keyPressed(rightSoftKey);
					this.keyReleased(rightSoftKey);
				}
			}
		}

		// A menu screen gets no first chance at the tap. Only the regions tested at the last press
		// or drag decide whether a soft key fires.
		if (this.layout != null) {
			if (this.overRegionA) {
				this.keyPressed(leftSoftKey);
				this.keyReleased(leftSoftKey);
			} else if (this.overRegionB) {
				this.keyPressed(rightSoftKey);
				this.keyReleased(rightSoftKey);
			}
		}

		this.pointerDown = false;
		this.pointerTapped = true;
	}

	public final void run() {
		boolean ranOnce = false;
		try {
			while (Thread.currentThread() == this.thread) {
				ranOnce = true;
				this.frameTime = System.currentTimeMillis();
				// A gap of more than 2500 ms between two frame starts pauses the game. The first
				// pass skips this check because previousTime is still 0.
				if (this.previousTime != 0L
						&& this.frameTime - this.previousTime > 2500L) {
					GameMidlet.pauseGame();
				}

				this.previousTime = this.frameTime;
				if (this.thread != null) {
					repaint();
					// serviceRepaints waits for paint to finish, so the time this frame spends
					// drawing counts against its delay.
					serviceRepaints();
				}

				// Waits out the rest of the frame. With frameDelay 25 and a 10 ms frame, delay is
				// 15; an overrun waits 2 ms instead.
				long delay = frameTime + frameDelay
						- System.currentTimeMillis();
				if (delay <= 0L) {
					delay = 2L;
				}

				synchronized (this) {
					this.wait(delay);
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// Reached when stopThread clears the field or the wait is interrupted; exitGame then ends
		// the MIDlet, unless the loop never ran.
		if (ranOnce) {
			GameMidlet.exitGame();
		}
	}

	public final synchronized void startThread() {
		// Replacing the field makes any earlier worker leave its loop at its next check.
		this.thread = new Thread(this);
		this.thread.start();
	}

	public final synchronized void stopThread() {
		this.thread = null;
	}
}
