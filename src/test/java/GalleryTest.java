/*
 * Opens the gallery with two pictures won and checks that paging wraps between its two pages, that
 * each page shows its own one-frame picture, and that fire leads back to the idle main menu.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class GalleryTest {

	/** With two levels won, left/right and the right soft key flip pages; fire returns. */
	@Test
	public void galleryFlipsThroughTheWonPicturesAndReturns() {
		Host.toMenuUnlocked(3);
		Host.open(2);
		Host.waitScreen(6);
		MenuScreen gallery = Host.menu();
		assertEquals(1, gallery.pageIndex);
		SpriteSheet first = gallery.layers[0];

		Host.action(Canvas.RIGHT);
		// The new page's picture replaces layers[0], and layers[1] is cleared.
		Host.waitFor(() -> gallery.pageIndex == 2 && gallery.layers[1] == null && gallery.layers[0] != first);
		assertEquals(1, gallery.layers[0].getFrameCount());
		Host.key(Host.SOFT_RIGHT);
		Host.waitFor(() -> gallery.pageIndex == 1);
		// Left from page 1 also lands on page 2, so paging wraps both ways.
		Host.action(Canvas.LEFT);
		Host.waitFor(() -> gallery.pageIndex == 2);
		Host.action(Canvas.FIRE);
		Host.waitIdleMenu(3);
	}
}
