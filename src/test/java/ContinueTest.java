import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class ContinueTest {

	/**
	 * The program is run twice, each time in its own JVM with the host's file record
	 * store in one home folder: the first run wins level 1, the second opens item 0 at level 2.
	 */
	@Test
	public void continueOpensTheLevelSavedByTheLastRun() throws Exception {
		File home = Files.createTempDirectory("home").toFile();
		assertEquals(0, run(home, "win"));
		assertEquals(0, run(home, "continue"));
	}

	private static int run(File home, String step) throws Exception {
		return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
				"-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), "ContinueTest", step)
				.inheritIO().start().waitFor();
	}

	/** One run of the program; exits 0 when its step worked. */
	public static void main(String[] args) {
		Host.rms = "file";
		try {
			if (args[0].equals("win")) {
				Host.winLevel(Host.toPlay());
			} else {
				Host.toMenu();
				Host.open(0);
				Host.waitScreen(5);
				assertEquals(2, Host.level().levelNo);
			}
			System.exit(0);
		} catch (Throwable failure) {
			failure.printStackTrace();
			System.exit(1);
		}
	}
}
