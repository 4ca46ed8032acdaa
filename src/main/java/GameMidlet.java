/*
 * Holds the game's shared static state and services. These cover the MIDlet lifecycle, a cache of
 * sprite fonts, bitmap text drawing and word wrapping, reading bundled resources and application
 * properties, and saving progress in a record store. The constructor calls initialize, which
 * stores the MIDlet that every resource read needs and builds the character-to-glyph table.
 * startApp then creates the canvas, loads saved progress and starts the canvas thread. The
 * soft-key helpers draw text and also record the hit regions that GameCanvas tests pointer input
 * against.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameMidlet extends MIDlet {

	public static GameCanvas canvas;
	/**
	 * Tells the first startApp, which builds the game, apart from later calls.
	 */
	public static boolean firstStart = true;
	public static int stage = 1;
	public static boolean paused = false;
	public static String resourcePath = null;
	public static int level = 1;
	public static int savedState = 0;
	public static int unlockedLevel = 1;
	/**
	 * Glyph frame for each character code below 128, filled by initialize; codes not listed stay
	 * at frame 0.
	 */
	public static byte[] charIndex = new byte[128];
	/**
	 * Set by fitLine when it cut the text at a newline, telling wrapInto to step over that
	 * newline.
	 */
	public static boolean lineBreak;
	/**
	 * The three arrays run in parallel: entry i of fontNames, fontIds and fonts describes one
	 * cached font.
	 */
	public static String[] fontNames = new String[0];
	public static SpriteSheet[] fonts = new SpriteSheet[0];
	public static int[] fontIds = new int[0];
	public static Random random = new Random();
	public static MIDlet midlet;
	public static SpriteSheet plainFont;
	/**
	 * The same glyphs in the colours of /k42.hex, for disabled menu items and a held soft key.
	 */
	public static SpriteSheet paletteFont;
	/**
	 * Font used by drawText. The soft-key helpers switch it to paletteFont for one call and then
	 * back to plainFont.
	 */
	public static SpriteSheet currentFont;
	public static int entryCount;
	/**
	 * performAction reads this value and then resets it; 1 requests a restart from level 1.
	 */
	public static int pendingAction;

	protected final void startApp() {
		startGame();
	}

	protected final void pauseApp() {
		pauseGame();
	}

	protected final void destroyApp(boolean unconditional) {
		exitGame();
	}

	public GameMidlet() {
		initialize(this);
	}

	public static final void resizeFonts(int size) {
		// Grows the three cache arrays to size + 1 and copies their first size entries. size must
		// not exceed the current length. For example, length 2 with size 2 gives length 3 with an
		// empty slot at index 2.
		SpriteSheet[] newFonts = new SpriteSheet[size + 1];
		String[] newNames = new String[size + 1];
		System.arraycopy(fontNames, 0, newNames, 0, size);
		System.arraycopy(fonts, 0, newFonts, 0, size);
		int[] newIds = new int[size + 1];
		System.arraycopy(fontIds, 0, newIds, 0, size);
		fontNames = newNames;
		fonts = newFonts;
		fontIds = newIds;
	}

	/**
	 * Returns the entry at index from a ';'-separated resource, with carriage returns dropped. For
	 * "ab;c\r\nd;e" and index 1 the result is c, a newline, then d. An index past the last entry
	 * gives the empty string, and a missing resource falls into the catch and gives null.
	 */
	public static final String readEntry(int index, String resourceName) {
		try {
			InputStream res = midlet.getClass().getResourceAsStream(resourceName);
			String data = "";
			int ch = res.read();
			while (ch >= 0) {
				if (ch != ';') {
					if (index == 0 && ch != '\r') {
						data += (char) ch;
					}
				} else {
					index--;
					if (index < 0) {
						break;
					}
				}
				ch = res.read();
			}
			res.close();
			System.gc();
			return data;
		} catch (Exception e) {
			return null;
		}
	}

	public static final String readConfigEntry(int index) {
		return readEntry(index, resourcePath == null ? "/k44.hex" : resourcePath);
	}

	public static final String[] splitText(String text, int width) {
		// The wrapped lines are copied from the Vector into an array in the same order.
		Vector lines = wrapInto(new Vector(), text, width);
		String[] result = new String[lines.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = (String) lines.elementAt(i);
		}
		return result;
	}

	public static final Vector wrapInto(Vector result, String text, int width) {
		int start = 0;

		while (true) {
			// Leading spaces of each line are skipped before the line is measured.
			if (start < text.length() && text.charAt(start) == ' ') {
				start++;
				continue;
			}
			// Each line is taken from a window of at most 30 characters, so no line exceeds 30
			// characters even when width allows more.
			int end = start + 30;
			end = Math.min(text.length(), end);

			lineBreak = false;
			String line = fitLine(text.substring(start, end), width);
			// For "Hi\nthere" with a wide width, fitLine returns "Hi" and sets lineBreak, so start
			// becomes 0 + 1 + 2 = 3 and the next line is "there".
			start += lineBreak ? 1 : 0;
			start += line.length();

			result.addElement(line.trim());
			// Empty text still yields one empty line, because the check comes after the first line
			// is added.
			if (start >= text.length()) {
				break;
			}
		}

		return result;
	}

	public static final void exitGame() {
		if (canvas != null) {
			canvas.stopThread();
		}
		// The display is given null after the thread is told to stop, and then the MIDlet reports
		// itself destroyed.
		canvas = null;
		Display.getDisplay(midlet).setCurrent(canvas);
		midlet.notifyDestroyed();
	}

	public static final void clearFonts() {
		fontNames = new String[0];
		fonts = new SpriteSheet[0];
		fontIds = new int[0];
		System.gc();
	}

	public static final SpriteSheet findFont(String name, int id) {
		for (int i = 0; i < fontNames.length; i++) {
			// An entry matches only when both the id and the name match; null means the font is
			// not cached.
			if (id == fontIds[i] && 0 == name.compareTo(fontNames[i])) {
				return fonts[i];
			}
		}
		return null;
	}

	public static final Image getImage(String path, int frame, int width) {
		// A new SpriteSheet is built on every call; nothing here caches it.
		return new SpriteSheet(frame, path).getFrame(width);
	}

	public static final int readIntProperty(String key, int defaultValue) {
		try {
			// Reads an application property as an int. A missing, empty or non-numeric value gives
			// defaultValue.
			String value = midlet.getAppProperty(key);
			if (value != null && value.length() > 0) {
				return Integer.parseInt(value);
			}
		} catch (Exception e) {
		}
		return defaultValue;
	}

	public static final int randomInt(int n) {
		// An n of 0 gives 0 instead of dividing by zero.
		return n == 0 ? 0 : Math.abs(random.nextInt()) % n;
	}

	public static int displayHeight = 0;
	public static int displayWidth = 0;

	public static final int getDisplayHeight() {
		// A value of 0 means the property has not been read yet, so the read happens once and is
		// then reused.
		if (displayHeight == 0) {
			displayHeight = readIntProperty("Device-Display-Height", 240);
		}
		return displayHeight;
	}

	public static final int getDisplayWidth() {
		if (displayWidth == 0) {
			displayWidth = readIntProperty("Device-Display-Width", 160);
		}
		return displayWidth;
	}

	public static final void initialize(MIDlet midlet) {
		// This assignment must come first, because the resource reads below go through midlet.
		GameMidlet.midlet = midlet;
		currentFont = SpriteSheet.get("/k13.hex");
		plainFont = currentFont;
		paletteFont = SpriteSheet.getOrLoad("/k13.hex", 512);
		String text = readConfigEntry(18);
		// Each character of config entry 18 maps to its own position as a glyph frame. If the
		// entry were "AB", 'A' would map to frame 0 and 'B' to frame 1.
		for (int i = 0; i < text.length(); i++) {
			byte ch = (byte) text.charAt(i);
			GameMidlet.charIndex[ch] = (byte) i;
		}
	}

	public static final void loadState() {

		try {
			// readRecord gives an empty array when no record exists, so readInt throws and the
			// catch restores the defaults.
			byte[] data = readRecord("rms_data");
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			level = in.readInt();
			savedState = in.readInt();
			unlockedLevel = in.readInt();
		} catch (Exception e) {
			level = 1;
			savedState = 0;
			unlockedLevel = 1;
		}

	}

	public static final void drawLeftSoftKey(Graphics g, String text, int originX, int baselineY) {
		// Text is drawn with the palette font while the pointer is held over region A. The region
		// set below is used for hit tests on later input.
		if (canvas.pointerDown && canvas.overRegionA) {
			currentFont = paletteFont;
		}
		int width = drawText(g, text, originX, baselineY);
		// For example, origin (10, 700), text width 50 and textHeight 16 give region A at (10,
		// 680) with size 70 by 37.
		canvas.setRegionA(originX, baselineY - 20, width + 20, MenuScreen.textHeight + 20 + 1);
		currentFont = plainFont;
	}

	public static final void drawRightSoftKey(Graphics g, String text, int originX, int baselineY) {
		if (canvas.pointerDown && canvas.overRegionB) {
			currentFont = paletteFont;
		}
		// Unlike region A, region B also reaches 20 px left of the text's origin.
		canvas.setRegionB(originX - 20, baselineY - 20,
				drawText(g, text, originX, baselineY) + 20, MenuScreen.textHeight + 20 + 1);
		currentFont = plainFont;
	}

	public static final int drawText(Graphics g, String text, int startX, int baseline) {
		byte[] chars = text.getBytes();
		int x = startX;
		// 10000 centres the text horizontally
		if (x == 10000) {
			// Measures the text with a null Graphics and then centres it: display width 160 and
			// text width 60 give x = 50.
			x = getDisplayWidth() - drawText(null, text, 0, 0) >> 1;
		}
		int pX = x;
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] != ' ') {
				byte frame = charIndex[chars[i]];
				// With a null Graphics nothing is drawn, so the call only measures the width.
				if (g != null) {
					currentFont.drawFrame(g, frame, x, baseline);
				}
				x += currentFont.offsetX[frame];
				x += currentFont.getFrameWidth(frame);
			} else {
				// A space is never looked up in the glyph table; it just advances 6 px.
				x += 6;
			}
		}

		return x - pX;
	}

	public static final byte[] readResource(String resourcePath, boolean isTiles) {
		try {
			InputStream ins = midlet.getClass().getResourceAsStream(resourcePath);
			int size;
			// In this format the first byte counts groups of 3 bytes. A count of 0 gives 768, the
			// same as a count of 256.
			if (isTiles) {
				size = ins.read() * 3;
				if (size == 0) {
					size = 768;
				}
			} else {
				// Otherwise the length is two bytes, low byte first: 0x10 then 0x02 gives 0x0210 =
				// 528.
				size = ins.read() & 255;
				size |= ins.read() << 8;
			}

			byte[] buf = new byte[size];
			SpriteSheet.readAll(ins, buf);
			ins.close();
			return buf;
		} catch (Exception error) {
			return null;
		}
	}

	public static final byte[] readResourceBytes(String resourcePath) {
		return readResource(resourcePath, true);
	}

	public static final void pauseGame() {
		paused = true;
		if (canvas != null) {
			// The canvas counts clipFrames down over the next three paints.
			canvas.clipFrames = 3;
		}
	}

	public static final void startGame() {
		// The first call builds the canvas at screen 1, loads progress, starts the thread and
		// shows the canvas. Later calls only mark the game paused.
		if (firstStart) {
			firstStart = false;
			canvas = new GameCanvas(1);
			loadState();
			canvas.startThread();
			Display.getDisplay(midlet).setCurrent(canvas);
		} else {
			pauseGame();
		}
	}

	public static final void writeRecord(String name, byte[] data) {
		try {
			// The store is deleted first so that it holds only the record added below; failures in
			// either step are ignored.
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
		}

		try {
			RecordStore rs = RecordStore.openRecordStore(name, true);
			rs.addRecord(data, 0, data.length);
			rs.closeRecordStore();
		} catch (Exception e) {
		}

	}

	public static final byte[] readRecord(String name) {
		byte[] buf = new byte[0];
		try {
			RecordStore rs = RecordStore.openRecordStore(name, false);
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			// Only the first record returned by the enumeration is read. A missing store leaves
			// the empty array.
			if (re.hasNextElement()) {
				int id = re.nextRecordId();
				buf = rs.getRecord(id);
			}

			rs.closeRecordStore();
		} catch (Exception e) {
		}

		return buf;
	}

	public static final byte[] readDataHex() {
		try {
			InputStream ins = midlet.getClass().getResourceAsStream("/k45.hex");
			// The first byte gives the length, so at most 255 data bytes are read.
			byte[] data = new byte[ins.read()];
			SpriteSheet.readAll(ins, data);
			ins.close();
			return data;
		} catch (Exception error) {
			return null;
		}
	}

	public static final String fitLine(String text, int maxWidth) {
		// Cuts at the first newline and sets lineBreak. While the text is too wide, it removes
		// characters from the end until the text ends with a space, is one character long, or has
		// no space after position 0.
		int pos = text.indexOf("\n");
		if (pos >= 0) {
			lineBreak = true;
			text = text.substring(0, pos);
		}
		while (drawText(null, text, 0, 0) > maxWidth) {
			// For "one two three" where only "one two " fits, the loop removes "three" back to the
			// space. wrapInto trims that space afterwards. Any trimming clears lineBreak, because
			// the newline is no longer at the cut.
			do {
				lineBreak = false;
				text = text.substring(0, text.length() - 1);
			} while (!text.endsWith(" ") && text.length() > 1
					&& text.indexOf(" ") > 0);
		}
		return text;
	}

	/**
	 * Action 1, set by the confirm screen, starts over from level 1.
	 */
	public static final void performAction() {
		if (pendingAction == 1) {
			level = 1;
			saveState();
		}
		// The action is cleared whether or not it was 1, so each request is carried out at most
		// once.
		pendingAction = 0;
	}

	public static final void saveState() {
		// Keeps unlockedLevel at least level and at most levelCount + 1.
		unlockedLevel = Math.max(unlockedLevel, level);
		unlockedLevel = Math.min(unlockedLevel, GameCanvas.levelCount + 1);
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(baos);
			// The three ints are written in the same order that loadState reads them back. With
			// level 3, unlockedLevel 2 and levelCount 10, the stored unlockedLevel becomes 3.
			out.writeInt(level);
			out.writeInt(savedState);
			out.writeInt(unlockedLevel);
			writeRecord("rms_data", baos.toByteArray());
		} catch (Exception e) {
		}
	}
}
