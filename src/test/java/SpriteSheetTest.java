/*
 * Writes small sheets with SheetWriter, loads them through SpriteSheet.getOrLoad with various
 * flags and reads pixels back to check palette conversion, mirrored and flipped variants and a
 * full-screen frame. The last test checks that tripleSize and darkenScanlines darken the same
 * cells of a 3 by 3 block.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** SpriteSheet.load on sheets the tests write, and the two scaling filters. */
public class SpriteSheetTest {

	@BeforeClass
	public static void startHost() {
		Host.start();
	}

	/**
	 * Reads one pixel and drops the alpha byte, so only RGB is compared.
	 */
	private static int pixel(Image image, int x, int y) {
		int[] argb = new int[1];
		image.getRGB(argb, 0, 1, x, y, 1, 1);
		return argb[0] & 0xFFFFFF;
	}

	/**
	 * Returns the top-left colour of frame 0 of the sheet loaded with the given flags.
	 */
	private static int colourOf(String name, int flags) {
		return pixel(SpriteSheet.getOrLoad(name, flags).getFrame(0), 0, 0);
	}

	@Test
	public void paletteFlagsConvertTheColours() throws Exception {
		SheetWriter.write("t_palette.hex", 0, 1, 1, new int[] { 0, 0xC86432 }, new int[][] { { 0, 1, 0, 1 } },
				new byte[][] { { 1 } });
		assertEquals(0xC86432, colourOf("/t_palette.hex", 0));
		// grey: (200 * 38 + 100 * 75 + 50 * 14) / 256
		assertEquals(0x3D3D3D, colourOf("/t_palette.hex", 256));
		// k45.hex: scale 128, target (0, 0, 96)
		assertEquals(0x643249, colourOf("/t_palette.hex", 16));
		// green-tinted grey
		assertEquals(0x477747, colourOf("/t_palette.hex", 2048));
		// the palette of /k42.hex
		assertEquals(0x6E6E6E, colourOf("/t_palette.hex", 512));
	}

	@Test
	public void mirroredAndFlippedVariantsReverseRowsAndColumns() throws Exception {
		int[] palette = { 0, 0x110000, 0x220000, 0x330000, 0x440000 };
		// The frame is 2 by 2 with indexes 1, 2 / 3, 4, so the top-left pixel tells which variant
		// was loaded.
		SheetWriter.write("t_variants.hex", 32 | 64, 4, 4, palette, new int[][] { { 0, 2, 0, 2 } },
				new byte[][] { { 1, 2, 3, 4 } });
		assertEquals(0x110000, colourOf("/t_variants.hex", 0));
		// Load flag 32 gives the mirrored rows (top-left index 2) and 1024 the flipped rows (index
		// 3); together they give index 4.
		assertEquals(0x220000, colourOf("/t_variants.hex", 32));
		assertEquals(0x330000, colourOf("/t_variants.hex", 1024));
		assertEquals(0x440000, colourOf("/t_variants.hex", 32 | 1024));
		SpriteSheet both = SpriteSheet.getOrLoad("/t_variants.hex", 32 | 1024);
		// The frame lies in a 4 by 4 cell, and for this variant the test expects an offset of 2 on
		// both axes.
		assertEquals(2, both.offsetX[0]);
		assertEquals(2, both.offsetY[0]);
	}

	@Test
	public void fullScreenFrameIsStoredInSixBlocksAndDrawnUnscaled() throws Exception {
		// 480 by 721 row bytes, 346080 in all, need six stored blocks of at most 65535: five full
		// ones and 18405 bytes.
		byte[] pixels = new byte[480 * 720];
		java.util.Arrays.fill(pixels, (byte) 1);
		// Only the last row uses index 2, so it shows whether rows stay in order.
		java.util.Arrays.fill(pixels, 480 * 719, pixels.length, (byte) 2);
		SheetWriter.write("t_full.hex", 0, 224, 208, new int[] { 0, 0x102030, 0x405060 },
				new int[][] { { 0, 224, 0, 208 } }, new byte[][] { pixels });
		SpriteSheet sheet = SpriteSheet.getOrLoad("/t_full.hex", 64);
		Image frame = sheet.getFrame(0);
		assertEquals(480, frame.getWidth());
		assertEquals(720, frame.getHeight());
		assertEquals(0x102030, pixel(frame, 479, 718));
		assertEquals(0x405060, pixel(frame, 0, 719));
		assertEquals(480, sheet.frameWidth);
	}

	@Test
	public void tripleSizeAndHalveAlphaDarkenTheSameCells() {
		Image one = Image.createRGBImage(new int[] { 0xFFC86432 }, 1, 1, true);
		Image tripled = SpriteSheet.tripleSize(one);
		assertEquals(3, tripled.getWidth());
		int[] cells = new int[9];
		tripled.getRGB(cells, 0, 3, 0, 0, 3, 3);
		// Each colour channel is three quarters of the original: 200 to 150, 100 to 75, 50 to 37.
		int dark = 0xFE964B25;
		assertEquals(0xFFC86432, cells[0]);
		assertEquals(0xFFC86432, cells[4]);
		assertEquals(dark, cells[2]);
		assertEquals(dark, cells[5]);
		assertEquals(dark, cells[6]);
		assertEquals(dark, cells[8]);

		int[] plain = new int[9];
		java.util.Arrays.fill(plain, 0xFFC86432);
		int[] darkened = new int[9];
		SpriteSheet.darkenScanlines(Image.createRGBImage(plain, 3, 3, true)).getRGB(darkened, 0, 3, 0, 0, 3, 3);
		// A plain 3 by 3 block passed through darkenScanlines must match the tripled pixel cell
		// for cell.
		assertEquals(java.util.Arrays.toString(cells), java.util.Arrays.toString(darkened));
	}
}
