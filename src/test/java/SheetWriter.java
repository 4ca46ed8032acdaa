/*
 * Builds sprite sheet files for the tests: a header, a palette with its CRC-32, then for each
 * frame its four descriptor values, its pixel rows and the Adler-32 and CRC-32 checks of those
 * rows, plus extra checks for the mirrored and flipped forms the flags ask for. The body is
 * assembled in memory first so that its length can be written in front of it.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.Adler32;
import java.util.zip.CRC32;

/**
 * Writes a sprite sheet in the format SpriteSheet.load reads, into the test classpath's root,
 * so that the MIDlet's getResourceAsStream finds it. Each frame's pixels are palette indexes.
 */
final class SheetWriter {

	static void write(String name, int flags, int frameWidth, int frameHeight, int[] palette, int[][] frames,
			byte[][] pixels) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Each of these values must fit in one byte; palette.length above 255 would wrap.
		body.write(new byte[] { (byte) flags, (byte) frameWidth, (byte) frameHeight, (byte) palette.length });
		byte[] rgb = new byte[palette.length * 3];
		for (int i = 0; i < palette.length; i++) {
			// Each palette entry is split into its red, green and blue bytes.
			rgb[i * 3] = (byte) (palette[i] >> 16);
			rgb[i * 3 + 1] = (byte) (palette[i] >> 8);
			rgb[i * 3 + 2] = (byte) palette[i];
		}
		body.write(rgb);
		// The palette check is the CRC-32 a PNG PLTE chunk would carry.
		CRC32 crc = new CRC32();
		crc.update("PLTE".getBytes());
		crc.update(rgb);
		writeInt(body, crc.getValue());
		body.write(frames.length);
		for (int f = 0; f < frames.length; f++) {
			int[] frame = frames[f];
			for (int b : frame) {
				body.write(b);
			}
			// A 224 by 208 frame marks a full-screen picture, whose pixels are 480 by 720 instead.
			boolean full = frame[1] == 224 && frame[3] == 208;
			int w = full ? 480 : frame[1];
			int h = full ? 720 : frame[3];
			byte[] plain = rows(pixels[f], w, h, false, false);
			body.write(plain);
			writeChecks(body, plain);
			// Flag 32 adds the checks of the mirrored rows, and flag 64 those of the flipped rows,
			// plus mirrored-and-flipped ones when both are set; only the plain rows are written
			// out.
			if ((flags & 32) != 0) {
				writeChecks(body, rows(pixels[f], w, h, true, false));
			}
			if ((flags & 64) != 0) {
				writeChecks(body, rows(pixels[f], w, h, false, true));
				if ((flags & 32) != 0) {
					writeChecks(body, rows(pixels[f], w, h, true, true));
				}
			}
		}
		// Lengths up to 32767 take two little-endian bytes; longer ones take three, the second
		// with its top bit set, so 40000 (0x9C40) is written 0x40, 0x9C, 0x01.
		int n = body.size();
		// The file lands in the classpath root, where "/name" resources are found.
		File file = new File(new File(SheetWriter.class.getResource("/").toURI()), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			if (n > 32767) {
				out.write(new byte[] { (byte) n, (byte) ((n >> 8) | 128), (byte) (n >> 15) });
			} else {
				out.write(new byte[] { (byte) n, (byte) (n >> 8) });
			}
			body.writeTo(out);
		}
	}

	/** Rows with their filter byte, mirrored and flipped as asked. */
	private static byte[] rows(byte[] pixels, int w, int h, boolean mirror, boolean flip) {
		// Each row is a zero filter byte followed by w palette indexes, so 2 by 2 pixels give 6
		// bytes.
		byte[] out = new byte[(w + 1) * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				out[y * (w + 1) + 1 + x] = pixels[(flip ? h - 1 - y : y) * w + (mirror ? w - 1 - x : x)];
			}
		}
		return out;
	}

	/** Adler-32 of the pixel bytes, then the CRC-32 of the IDAT chunk in stored blocks of 65535. */
	private static void writeChecks(ByteArrayOutputStream body, byte[] raw) throws IOException {
		Adler32 adler = new Adler32();
		adler.update(raw);
		CRC32 crc = new CRC32();
		// Only the checks are written; the chunk type, the zlib header and the stored-block
		// headers enter the CRC alone.
		crc.update(new byte[] { 'I', 'D', 'A', 'T', 0x78, (byte) 0xDA });
		for (int at = 0; at < raw.length; at += 65535) {
			int size = Math.min(65535, raw.length - at);
			// The final-block bit is set only on the block that reaches the end of raw.
			int last = at + size == raw.length ? 1 : 0;
			// Each stored block header holds its length and that length's complement, both low
			// byte first.
			crc.update(new byte[] { (byte) last, (byte) size, (byte) (size >> 8), (byte) ~size, (byte) (~size >> 8) });
			crc.update(raw, at, size);
		}
		long a = adler.getValue();
		crc.update(new byte[] { (byte) (a >> 24), (byte) (a >> 16), (byte) (a >> 8), (byte) a });
		writeInt(body, a);
		writeInt(body, crc.getValue());
	}

	/**
	 * Big-endian, low 32 bits only.
	 */
	private static void writeInt(ByteArrayOutputStream out, long value) {
		out.write((int) (value >> 24));
		out.write((int) (value >> 16));
		out.write((int) (value >> 8));
		out.write((int) value);
	}
}
