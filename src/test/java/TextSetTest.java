import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class TextSetTest {

	/** Down moves the highlight, fire chooses; menu and game then use that set's texts. */
	@Test
	public void chosenTextSetIsUsedByMenuAndGame() {
		Host.start();
		Host.waitIdleMenu(12);
		assertEquals(0, Host.menu().selected);
		Host.action(Canvas.DOWN);
		Host.waitFor(() -> Host.menu().selected == 1);
		Host.action(Canvas.FIRE);
		Host.waitIdleMenu(3);
		assertEquals("/k61.hex", GameMidlet.resourcePath);
		assertEquals("CONTINUAR", GameMidlet.readConfigEntry(0));
		Host.open(1);
		Host.waitScreen(5);
		assertEquals("PULSA FUEGO", Host.level().tapText);
	}
}
