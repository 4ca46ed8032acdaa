import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class LoseTest {

	/** The cue ball drops into a pocket; the lost message, fire, the same level again. */
	@Test
	public void droppingTheCueBallLosesAndRestartsTheLevel() {
		RopeCanvas level = Host.toPlay();
		Physics.place(level, 0, 40, 120);
		Physics.place(level, 1, 100, 60);
		Physics.place(level, 2, 100, 180);
		// A quarter turn aims left, at the middle pocket on the left cushion.
		level.heading = 64 << 16;
		level.cursorKnown = false;
		Host.action(Canvas.FIRE);
		Host.waitFor(() -> level.screenState == 8);
		assertEquals(true, level.pinned[0]);
		Host.action(Canvas.FIRE);
		Host.waitFor(() -> level.screenState == 0);
		assertEquals(1, level.levelNo);
		assertEquals(3, level.activeCount);
		assertEquals(false, level.pinned[0]);
		assertEquals(1, GameMidlet.level);
	}
}
