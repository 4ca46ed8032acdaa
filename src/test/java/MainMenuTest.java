import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MainMenuTest {

	/**
	 * Up/down move the highlight; fire on a disabled item (0, nothing won yet) is ignored;
	 * fire on help slides the list out and opens screen 7.
	 */
	@Test
	public void menuMovesIgnoresDisabledItemAndOpensTheChosenOne() {
		Host.toMenu();
		MenuScreen menu = Host.menu();
		assertEquals(0, menu.selected);
		Host.action(Canvas.FIRE);
		int frame = menu.frame;
		Host.waitFor(() -> menu.frame > frame + 10);
		assertEquals(2, menu.state);
		assertEquals(3, Host.screen());

		Host.action(Canvas.DOWN);
		Host.action(Canvas.DOWN);
		Host.action(Canvas.DOWN);
		Host.action(Canvas.UP);
		Host.action(Canvas.DOWN);
		Host.waitFor(() -> menu.selected == 3);
		Host.action(Canvas.FIRE);
		Host.waitFor(() -> menu.state == 1);
		Host.waitScreen(7);
	}
}
