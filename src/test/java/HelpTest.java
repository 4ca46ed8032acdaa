/*
 * Opens help from the main menu and checks that the text is wrapped into several lines, that
 * holding down scrolls it to the end, that a vertical drag scrolls it back, and that a long
 * horizontal drag returns to the menu.
 */
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class HelpTest {

	/** The wrapped help text slides in, down scrolls it, a drag scrolls back, a swipe returns. */
	@Test
	public void helpScrollsByKeyAndDragAndASwipeReturns() {
		Host.toMenu();
		Host.open(3);
		Host.waitScreen(7);
		MenuScreen help = Host.menu();
		Host.waitFor(() -> help.state == 2);
		assertTrue(help.items.length > 1);
		assertTrue(help.scrollSpan > 0);

		int down = Host.canvas.getKeyCode(Canvas.DOWN);
		Host.display().keyPressed(down);
		// A held down key drives the target to its full extent, -scrollSpan.
		Host.waitFor(() -> help.scrollTarget == -help.scrollSpan);
		Host.display().keyReleased(down);

		Host.display().pointerPressed(240, 300);
		Host.waitFor(() -> help.dragging);
		Host.display().pointerDragged(240, 330);
		Host.waitFor(() -> help.scrollTarget > -help.scrollSpan);
		// A 160 device pixel sideways drag counts as a swipe.
		Host.display().pointerDragged(400, 330);
		Host.waitIdleMenu(3);
	}
}
