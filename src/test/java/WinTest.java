import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class WinTest {

	/**
	 * With every ball but the cue ball pocketed, the shot ends in the won message; fire
	 * shows the reward picture, fire again builds the next level with one ball more, and the
	 * level and unlocked count are saved in "rms_data".
	 */
	@Test
	public void pocketingAllButTheCueBallWinsAndSavesTheNextLevel() throws IOException {
		RopeCanvas level = Host.toPlay();
		Host.winLevel(level);
		assertEquals(2, GameMidlet.level);
		DataInputStream saved = new DataInputStream(new ByteArrayInputStream(GameMidlet.readRecord("rms_data")));
		assertEquals(2, saved.readInt());
		saved.readInt();
		assertEquals(2, saved.readInt());

		Host.action(Canvas.FIRE);
		Host.waitFor(() -> level.screenState == 5);
		assertEquals(1, level.bannerImage.getFrameCount());
		Host.action(Canvas.FIRE);
		Host.waitFor(() -> level.screenState == 0);
		assertEquals(2, level.levelNo);
		assertEquals(4, level.nodeCount);
	}
}
