import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest {

	/**
	 * Once a level is won, item 1 asks first: no (right soft key) keeps the progress and
	 * returns to the menu, yes (left soft key) starts over at level 1 and saves it.
	 */
	@Test
	public void newGameAfterAWinAsksThenStartsOverAtLevelOne() {
		Host.toMenuUnlocked(3);
		Host.open(1);
		Host.waitScreen(9);
		Host.key(Host.SOFT_RIGHT);
		Host.waitIdleMenu(3);
		assertEquals(3, GameMidlet.level);

		Host.open(1);
		Host.waitScreen(9);
		Host.key(Host.SOFT_LEFT);
		Host.waitScreen(5);
		assertEquals(1, Host.level().levelNo);
		assertEquals(1, GameMidlet.readRecord("rms_data")[3]);
	}
}
