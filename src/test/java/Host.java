import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Starts GameMidlet in MicroEmulator's headless host, once per test JVM (surefire forks one per
 * test class), and drives it with the calls the host makes on the display.
 */
final class Host {

	static final int SOFT_LEFT = -6;
	static final int SOFT_RIGHT = -7;

	static GameCanvas canvas;
	static String rms = "memory";

	static GameCanvas start() {
		if (canvas == null) {
			Headless.main(new String[] { "--rms", rms, "--appclassloader", "system", "GameMidlet" });
			waitFor(() -> GameMidlet.canvas != null);
			canvas = GameMidlet.canvas;
		}
		return canvas;
	}

	/** Starts the program and brings it to the main menu, idle, with the first text set. */
	static void toMenu() {
		start();
		waitScreen(12);
		waitFor(() -> menu().state == 2);
		action(Canvas.FIRE);
		waitIdleMenu(3);
	}

	/** As toMenu, with levels won before: level and unlockedLevel are set before the menu is built. */
	static void toMenuUnlocked(int unlockedLevel) {
		start();
		waitIdleMenu(12);
		GameMidlet.level = unlockedLevel;
		GameMidlet.unlockedLevel = unlockedLevel;
		action(Canvas.FIRE);
		waitIdleMenu(3);
	}

	static void waitIdleMenu(int screen) {
		waitScreen(screen);
		waitFor(() -> menu() != null && menu().state == 2);
	}

	/** From the main menu, opens item n with fire. */
	static void open(int item) {
		menu().selected = item;
		action(Canvas.FIRE);
	}

	/** Starts level play from the main menu (item 1, nothing won yet) and passes the intro. */
	static RopeCanvas toPlay() {
		if (canvas == null) {
			toMenu();
		}
		open(1);
		waitScreen(5);
		waitFor(() -> level() != null && level().screenState == 0);
		action(Canvas.FIRE);
		waitFor(() -> level().screenState == 2);
		return level();
	}

	/** Pockets balls 1 and 2 and shoots a short shot, which wins the level. */
	static void winLevel(RopeCanvas level) {
		Physics.place(level, 0, 80, 120);
		Physics.place(level, 1, 14, 14);
		Physics.place(level, 2, 146, 226);
		waitFor(() -> level.activeCount == 1);
		level.aimLength = -5 << 16;
		level.cursorKnown = false;
		action(Canvas.FIRE);
		waitFor(() -> level.screenState == 4);
	}

	static int screen() {
		return ((Integer) field("currentScreen")).intValue();
	}

	static MenuScreen menu() {
		return (MenuScreen) field("layout");
	}

	static RopeCanvas level() {
		return (RopeCanvas) field("ropeCanvas");
	}

	static MIDletAccess midlet() {
		return MIDletBridge.getMIDletAccess();
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static void key(int code) {
		display().keyPressed(code);
		display().keyReleased(code);
	}

	static void action(int gameAction) {
		key(canvas.getKeyCode(gameAction));
	}

	/** A tap at a logical point, in device pixels as the host sends it. */
	static void tap(int x, int y) {
		display().pointerPressed(x * 3, y * 3);
		display().pointerReleased(x * 3, y * 3);
	}

	/** Waits until the canvas shows the screen, with its screen object built. */
	static void waitScreen(int screen) {
		waitFor(() -> screen() == screen && (menu() != null || level() != null));
	}

	static void waitFor(BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				fail("condition not reached in 15 s");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	static Object field(String name) {
		try {
			Field f = GameCanvas.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(canvas);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
