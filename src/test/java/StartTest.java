import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

	/** Splash (1), intro (2), then the text sets (12), since /k60.hex lists two. */
	@Test
	public void startShowsSplashIntroThenTextSets() {
		Host.start();
		Host.waitScreen(2);
		// The splash armed the start delay that holds the intro back.
		assertTrue(MenuScreen.pauseUntil > 0);
		Host.waitScreen(12);
		assertEquals(2, GameMidlet.entryCount);
	}
}
