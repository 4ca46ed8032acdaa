import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PlayTest {

	/**
	 * Left turns the aim, up lengthens it, a press on the cue ball shoots; the ball
	 * rolls, stops, and the shot that pocketed nothing costs one from the counter.
	 */
	@Test
	public void aimAndShootMovesTheCueBallAndCountsTheShot() {
		RopeCanvas level = Host.toPlay();
		int aimLength = level.aimLength;
		Host.display().keyPressed(Host.canvas.getKeyCode(Canvas.LEFT));
		Host.display().keyPressed(Host.canvas.getKeyCode(Canvas.UP));
		Host.waitFor(() -> level.heading > 0 && level.aimLength < aimLength);
		Host.display().keyReleased(Host.canvas.getKeyCode(Canvas.LEFT));
		Host.display().keyReleased(Host.canvas.getKeyCode(Canvas.UP));
		Host.waitFor(() -> !level.turningLeft && !level.tiltingUp);

		// A known table: the cue ball in the middle, the others out of its way, aimed straight up.
		Physics.place(level, 0, 80, 120);
		Physics.place(level, 1, 40, 60);
		Physics.place(level, 2, 120, 190);
		level.heading = 0;
		int countdown = level.countdown;
		Host.tap(80, 120);
		Host.waitFor(() -> level.phase == 2);
		Host.waitFor(() -> level.phase == 0);
		assertTrue((level.positions[0][1] >> 16) != 120);
		assertEquals(3, level.activeCount);
		assertEquals(countdown - 1, level.countdown);
		assertEquals(2, level.screenState);
	}
}
