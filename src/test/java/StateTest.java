/*
 * Saves and loads the progress counters through GameMidlet's record helpers, checking that
 * saveState keeps unlockedLevel between level and the picture count plus one, and that loadState
 * resets both counters to 1 when the record is too short.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** saveState's clamps and loadState's fallback, through the record store "rms_data". */
public class StateTest {

	@BeforeClass
	public static void startHost() {
		Host.start();
		Host.waitScreen(12);
	}

	@Test
	public void saveStateClampsTheUnlockedCountAndLoadStateReadsItBack() {
		GameMidlet.level = 2;
		GameMidlet.unlockedLevel = 1;
		GameMidlet.saveState();
		// unlockedLevel is raised to level, here 1 to 2.
		assertEquals(2, GameMidlet.unlockedLevel);
		// levelCount is 2: at most two pictures can be won, so at most 3.
		GameMidlet.level = 5;
		GameMidlet.unlockedLevel = 9;
		GameMidlet.saveState();
		// Both bounds at once: level 5 is kept, unlockedLevel 9 is cut to 3.
		assertEquals(3, GameMidlet.unlockedLevel);
		GameMidlet.level = 1;
		GameMidlet.unlockedLevel = 1;
		GameMidlet.loadState();
		assertEquals(5, GameMidlet.level);
		assertEquals(3, GameMidlet.unlockedLevel);
	}

	@Test
	public void loadStateFallsBackToDefaultsOnAShortRecord() {
		// A four-byte record, shorter than the saved counters.
		GameMidlet.writeRecord("rms_data", new byte[] { 0, 0, 0, 7 });
		GameMidlet.level = 4;
		GameMidlet.unlockedLevel = 3;
		GameMidlet.loadState();
		assertEquals(1, GameMidlet.level);
		assertEquals(1, GameMidlet.unlockedLevel);
		// The fallback leaves the short record as it was.
		assertEquals(4, GameMidlet.readRecord("rms_data").length);
	}
}
