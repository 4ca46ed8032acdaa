/*
 * Enters the code in the menu, waits for the menu's cheat flag, starts level 1 and presses star,
 * then expects the won state and level 2 recorded.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class CheatTest {

	/** The code * 6 9 6 9 * in the menu, then * during a level wins it. */
	@Test
	public void cheatCodeThenStarWinsTheLevel() {
		Host.toMenu();
		for (int code : new int[] { Canvas.KEY_STAR, Canvas.KEY_NUM6, Canvas.KEY_NUM9, Canvas.KEY_NUM6,
				Canvas.KEY_NUM9, Canvas.KEY_STAR }) {
			Host.key(code);
		}
		Host.waitFor(() -> MenuScreen.cheatDone);
		RopeCanvas level = Host.toPlay();
		Host.key(Canvas.KEY_STAR);
		// State 4 is the one winLevel waits for after a winning shot.
		Host.waitFor(() -> level.screenState == 4);
		assertEquals(2, GameMidlet.level);
	}
}
