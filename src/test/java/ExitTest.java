import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

	/** Item 4 stops the frame loop and the MIDlet ends through the host. */
	@Test
	public void exitItemEndsTheMidlet() {
		Host.toMenu();
		Host.open(4);
		Host.waitFor(() -> GameMidlet.canvas == null);
		Host.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet));
	}
}
