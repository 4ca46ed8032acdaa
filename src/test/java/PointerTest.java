import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** GameCanvas's pointer regions: device pixels scaled to logical ones, edges outside. */
public class PointerTest {

	@Test
	public void regionsHoldTheirInsideButNotTheirEdges() {
		Host.start();
		GameCanvas canvas = new GameCanvas(1);
		canvas.setRegionA(10, 10, 20, 20);
		canvas.setRegionB(25, 25, 20, 20);
		canvas.pointerDragged(33, 33);
		assertTrue(canvas.overRegionA);
		assertFalse(canvas.overRegionB);
		canvas.pointerDragged(30, 60);
		assertFalse(canvas.overRegionA);
		canvas.pointerDragged(89, 89);
		assertTrue(canvas.overRegionA && canvas.overRegionB);
		canvas.pointerDragged(90, 90);
		assertFalse(canvas.overRegionA);
		assertTrue(canvas.overRegionB);
	}

	/** On the confirm screen a tap on the right label acts as the right soft key: no. */
	@Test
	public void aTapOnASoftKeyLabelPressesThatKey() {
		Host.toMenuUnlocked(2);
		Host.open(1);
		Host.waitScreen(9);
		Host.waitFor(() -> Host.canvas.regionBW > 0);
		Host.tap(Host.canvas.regionBX + Host.canvas.regionBW - 2, Host.canvas.regionBY + 2);
		Host.waitIdleMenu(3);
	}
}
