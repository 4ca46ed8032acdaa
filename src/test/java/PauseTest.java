import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {

	/**
	 * The left soft key pauses and a tap on its label resumes; two quick taps pause; the
	 * host's pauseApp pauses; the right soft key returns to the menu.
	 */
	@Test
	public void softKeysTapsAndTheHostPauseTheLevel() throws Exception {
		RopeCanvas level = Host.toPlay();
		Physics.place(level, 0, 80, 200);
		Host.key(Host.SOFT_LEFT);
		Host.waitFor(() -> level.screenState == 3);
		// The labels are drawn on every other frame; drawing the left one sets region A.
		Host.waitFor(() -> Host.canvas.regionAW > 0);
		assertTrue(Host.canvas.regionAY > 200);
		Host.tap(Host.canvas.regionAX + 5, Host.canvas.regionAY + 10);
		Host.waitFor(() -> level.screenState == 2);

		Host.tap(80, 60);
		Host.tap(80, 60);
		Host.waitFor(() -> level.screenState == 3);
		Host.key(Host.SOFT_LEFT);
		Host.waitFor(() -> level.screenState == 2);

		Host.midlet().pauseApp();
		Host.waitFor(() -> level.screenState == 3);
		Host.key(Host.SOFT_RIGHT);
		Host.waitScreen(3);
	}
}
