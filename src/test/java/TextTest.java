/*
 * Checks the text helpers on the running program's font and files: readEntry splits a resource at
 * semicolons, splitText wraps by the widths drawText measures, and drawText with a null Graphics
 * only measures, while with a real one it draws at triple scale.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** readEntry, the wrapping of splitText and fitLine, and drawText's measuring and centring. */
public class TextTest {

	@BeforeClass
	public static void startHost() {
		Host.start();
		Host.waitScreen(12);
	}

	@Test
	public void readEntryCountsEntriesBetweenSemicolons() {
		assertEquals("ONE", GameMidlet.readEntry(0, "/t_entries.hex"));
		assertEquals("TWO", GameMidlet.readEntry(1, "/t_entries.hex"));
		// An index past the last entry yields an empty string, and a missing resource yields null.
		assertEquals("", GameMidlet.readEntry(2, "/t_entries.hex"));
		assertNull(GameMidlet.readEntry(0, "/t_missing.hex"));
	}

	@Test
	public void splitTextWrapsAtSpacesAndNewlinesWithinTheWidth() {
		// Glyphs advance 5 and a space 6; the line is cut after a space, which is measured too.
		assertArrayEquals(new String[] { "AAAA BBBB", "CCCC" }, GameMidlet.splitText("AAAA BBBB CCCC", 52));
		// Spaces after a newline are dropped from the start of the next line.
		assertArrayEquals(new String[] { "AB", "CD" }, GameMidlet.splitText("AB\n  CD", 100));
		// A word wider than the line is cut every four glyphs, since 4 × 5 = 20.
		assertArrayEquals(new String[] { "ABCD", "EFGH", "IJ" }, GameMidlet.splitText("ABCDEFGHIJ", 20));
		// Empty text still gives one empty line.
		assertArrayEquals(new String[] { "" }, GameMidlet.splitText("", 100));
		// Every wrapped help line must be trimmed and, measured with a null Graphics, fit in 144.
		String[] help = GameMidlet.splitText(GameMidlet.readEntry(19, "/k44.hex"), 144);
		for (String line : help) {
			assertEquals(line, line.trim());
			assertEquals(true, GameMidlet.drawText(null, line, 0, 0) <= 144);
		}
	}

	@Test
	public void drawTextMeasuresAndCentres() {
		assertEquals(5 + 5 + 6 + 5, GameMidlet.drawText(null, "AB C", 0, 0));
		Image image = Image.createImage(480, 30);
		Graphics g = image.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 480, 30);
		// An x of 10000 centres the text on the 160 pixel logical width and still returns the
		// width, 10.
		assertEquals(10, GameMidlet.drawText(g, "AB", 10000, 0));
		// (160 - 10) / 2 = 75, and the glyph's offsetX of 1: device pixel 228.
		int[] row = new int[480];
		image.getRGB(row, 0, 480, 0, 0, 480, 1);
		int first = 0;
		// Finds the first non-black pixel of the top device row.
		while ((row[first] & 0xFFFFFF) == 0) {
			first++;
		}
		assertEquals(228, first);
	}
}
