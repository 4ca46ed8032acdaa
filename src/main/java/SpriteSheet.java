/*
 * Turns packed sprite resources into MIDP images by rebuilding each frame as a complete
 * indexed-colour PNG in memory. load reads the resource and can rewrite its palette through
 * convertPixels or a replacement palette resource. For each frame it then stitches template
 * chunks, the palette chunk, stored deflate block headers from writeBlock and checksums from
 * computeCrc around the raw rows. Rows can be mirrored or flipped in place before decoding, and
 * each decoded frame is kept as is, darkened in a scanline grid, or tripled in size. drawFrame
 * places a frame using its per-frame offsets, and getOrLoad caches sheets by lower-cased name and
 * flag word in GameMidlet's arrays.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet
{
	/**
	 * One image per frame; an entry stays null when its stored width or height is 0, or when
	 * loading stopped before reaching it.
	 */
	public Image[] frames;

	/**
	 * Per-frame draw offsets read from the resource; load recomputes them when it mirrors or flips
	 * a frame.
	 */
	public byte[] offsetX, offsetY;

	/**
	 * Sheet size from bytes 1 and 2 of the resource, with 224x208 replaced by 480x720; it is the
	 * reference box for recomputed offsets.
	 */
	public int frameWidth, frameHeight;


	/**
	 * Used by convertPixels mode 16, where each channel becomes (c*scale +
	 * (256-scale)*target)/256, a blend of the palette colour with a target from level bytes 25 to
	 * 27; for scale 128, c 200 and target 0 the result is 100.
	 */
	public static final int
		redScale,
		greenScale,
		blueScale,
		redBias,
		greenBias,
		blueBias;


	static
	{
		redScale = GameCanvas.getLevelByte( 22 ) & 0xFF;
		greenScale = GameCanvas.getLevelByte( 23 ) & 0xFF;
		blueScale = GameCanvas.getLevelByte( 24 ) & 0xFF;

		// The bias is premultiplied by 256 to line up with channel values that convertPixels has
		// already shifted left by 8.
		redBias = ( 256 - redScale ) * ( GameCanvas.getLevelByte( 25 ) & 0xFF ) * 256;
		greenBias = ( 256 - greenScale ) * ( GameCanvas.getLevelByte( 26 ) & 0xFF ) * 256;
		blueBias = ( 256 - blueScale ) * ( GameCanvas.getLevelByte( 27 ) & 0xFF ) * 256;
	}


	// Pieces of an indexed-colour PNG file that are copied together for every frame.
	public static final byte[] pngTemplate =
	{
		( byte ) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n', 0, 0, 0, 0x0D, 'I', 'H', 'D', 'R',	// signature and IHDR header * 0..15
		0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0, 0, 0,								// IHDR body: width, height, 8-bit indexed * 16..28
		0, 0, 0, 1, 't', 'R', 'N', 'S', 0, 64, ( byte ) 0xE6, ( byte ) 0xD8, 102,			// tRNS chunk: first palette entry transparent * 29..41
		'I', 'D', 'A', 'T', 0x78, ( byte ) 0xDA,							// IDAT header and zlib header * 42..47
		1,
		0, 0, 0, 0, 'I', 'E', 'N', 'D', ( byte ) 0xAE, 0x42, 0x60, ( byte ) 0x82,			// IEND chunk * 49..60
		0, 0, 0, 0, 'P', 'L', 'T', 'E'									// PLTE header * 61..68
	};

	/**
	 * CRC-32 table for the reflected polynomial 0xEDB88320 that PNG uses; built on the first
	 * computeCrc call and shared by all sheets.
	 */
	public static long[] crcTable = null;


	/**
	 * When false, frames are stored at triple size and drawFrame triples positions; it is only
	 * ever set to true, by the id constructor, by level bit 0x1 or by a 224x208 sheet.
	 */
	public boolean direct = false;


	public SpriteSheet( int anFlags, int anId )
	{
		direct = true;

		// Ids below 10 get a leading zero, so id 7 reads /k07.hex; unlike getNumbered this skips
		// the cache.
		final String strFileName = "/k" + ( ( anId < 10 ) ? "0" : "" ) + anId + ".hex";
		
		load( anFlags, strFileName );
	}


	public SpriteSheet( int level, String name )
	{
		load( level, name );
	}


	public static final int computeCrc( int i, int j, byte[] data )
	{
		if( crcTable == null )
		{
			crcTable = new long[256];
			
			for( int n = 0; n < 256; n++ )
			{
				long c = n;
				
				for( int k = 7; k >= 0; k-- ) c = ( ( c & 1 ) == 1 ) ? ( 0xEDB88320L ^ c >> 1 ) : ( c >> 1 );
				
				crcTable[n] = ( c );
			}
		}

		long c = ( 0xFFFFFFFFL );

		// Masking with 0xFF after the XOR discards the sign extension of negative bytes; the range
		// covers data[i] up to but not including data[j].
		for( int k = i; k < j; k++ ) c = crcTable[ ( ( ( int ) c ^ data[k] ) & ( 0xFF ) )] ^ c >> 8;

		return ( int ) ( c ^ ( 0xFFFFFFFF ) );
	}


	public final byte[] convertPixels( int resolution, byte[] data )
	{
		// data[3] is the palette entry count, with 0 meaning 256, and the RGB triples start at
		// data[4]; the result is a new array.
		int totalValues = data[3] & 0xFF;

		if( totalValues == 0 )
		{
			totalValues = 256;
		}

		byte[] newData = new byte[ totalValues * 3 ];

		System.arraycopy( data, 4, newData, 0, newData.length );
		
		for( int n = 0; n < newData.length / 3; n++ )
		{
			final int i = n * 3;

			// Shifting left by 8 means the >> 16 below divides the weighted sum by 256.
			int red = ( newData[ i + 0 ] & 0xFF ) << 8;
			int green = ( newData[ i + 1 ] & 0xFF ) << 8;
			int blue = ( newData[ i + 2 ] & 0xFF ) << 8;

			switch( resolution )
			{
			case 256:		// grayscale
				
				// The weights sum to 127, so after the divide white (255,255,255) becomes 126 and
				// black stays 0.
				int gray = red * 38 + green * 75 + blue * 14;
				
				newData[ i + 0 ] = ( byte ) ( gray >> 16 );
				newData[ i + 1 ] = ( byte ) ( gray >> 16 );
				newData[ i + 2 ] = ( byte ) ( gray >> 16 );
				
				break;
				
			case 16:		// per-channel scale and bias from the level data
				
				red *= redScale;
				green *= greenScale;
				blue *= blueScale;

				red += redBias;
				green += greenBias;
				blue += blueBias;

				newData[ i + 0 ] = ( byte ) ( red >> 16 );
				newData[ i + 1 ] = ( byte ) ( green >> 16 );
				newData[ i + 2 ] = ( byte ) ( blue >> 16 );
				
				break;
				
			case 2048:		// green-tinted grayscale
				
				gray = red * 38 + green * 75 + blue * 14;
				
				gray *= 179;
				
				// The gray sum is scaled by 179/256 and lifted by fixed offsets; black becomes
				// (28,76,28) and white (117,164,117).
				red = ( gray >> 8 ) + 1887436;
				green = ( gray >> 8 ) + 5013504;
				blue = ( gray >> 8 ) + 1887436;
				
				newData[ i + 0 ] = ( byte ) ( red >> 16 );
				newData[ i + 1 ] = ( byte ) ( green >> 16 );
				newData[ i + 2 ] = ( byte ) ( blue >> 16 );
				
				break;
				
			default:

			}
		}

		return newData;
	}


	// Darkens opaque pixels in a scanline pattern.
	public static final Image darkenScanlines( Image image )
	{
		int imageWidth = image.getWidth();
		int imageHeight = image.getHeight();

		int[] imageData = new int[ imageWidth * imageHeight ];

		image.getRGB( imageData, 0, imageWidth, 0, 0, imageWidth, imageHeight );

		int i = 0;

		// Each pass covers three rows: the next two loops darken columns 2, 5, 8 and so on of the
		// first two rows, and the last loop darkens the whole third row, the grid tripleSize
		// produces. The stride lines up only for widths that are a multiple of 3: with width 9 the
		// first loop leaves i at the second row's column 2, and subtracting 2 later puts i at the
		// third row's start. The height is likewise expected to be a multiple of 3.
		for( int y = 0; y < imageHeight; y += 3 )
		{
			i += 2;

			for( int x = 2; x < imageWidth; x += 3 )
			{
				int value = imageData[i];

				if( ( value & ( 0xFF << 24 ) ) == ( 0xFF << 24 ) )
				{
					// Adds c/2 and c/4 per channel, about three quarters; the masks drop the bits
					// shifted in from the byte above, so 200 becomes 100 + 50 = 150.
					value = ( ( ( value >> 1 ) & ~0x808080 ) + ( ( value >> 2 ) & ~0xC0C0C0 ) );
				}

				imageData[i++] = value;

				i += 2;
			}

			for( int x = 2; x < imageWidth; x += 3 )
			{
				int value = imageData[i];

				if( ( value & ( 0xFF << 24 ) ) == ( 0xFF << 24 ) )
				{
					value = ( ( ( value >> 1 ) & ~0x808080 ) + ( ( value >> 2 ) & ~0xC0C0C0 ) );
				}

				imageData[i++] = value;

				i += 2;
			}

			i -= 2;

			for( int x = 0; x < imageWidth; x++ )
			{
				int value = imageData[i];

				if( ( value & ( 0xFF << 24 ) ) == ( 0xFF << 24 ) )
				{
					value = ( ( ( value >> 1 ) & ~0x808080 ) + ( ( value >> 2 ) & ~0xC0C0C0 ) );
				}

				imageData[i++] = value;
			}
		}

		return Image.createRGBImage( imageData, imageWidth, imageHeight, true );
	}


	// Reverses each row of the pixel data; every row is preceded by a filter byte.
	public final int mirrorRows( byte[] data, int position, int width, int height )
	{
		// Rows are width+1 bytes with the filter byte first, so position is the first filter byte
		// and rowStart the first pixel. width/2 swaps per row leave a middle pixel in place: width
		// 5 swaps 0 with 4 and 1 with 3. The returned 8 is what load adds to indexExtra to pick
		// the trailer for mirrored data.
		int rowStart = position + 1;
		int halfWidth = width / 2 - 1;

		for( int y = height - 1; y >= 0; y-- )
		{
			int j = rowStart - 1 + width;
			int i = rowStart;

			for( int x = halfWidth; x >= 0; x-- )
			{
				byte temp = data[i];

				data[i++] = data[j];
				data[j--] = temp;
			}

			rowStart += width + 1;
		}

		return 8;
	}


	/**
	 * Swaps whole rows top with bottom, a vertical flip; j starts at the last row's first pixel,
	 * filter bytes stay in place, and an odd middle row is left alone. Returns 8 for load's
	 * trailer selection.
	 */
	public final int flipColumns( byte[] data, int position, int width, int height )
	{
		int i = position + 1;
		int j = i + ( width + 1 ) * ( height - 1 );

		for( int y = height / 2 - 1; y >= 0; y-- )
		{
			int k = i;
			int l = j;

			for( int x = width - 1; x >= 0; x-- )
			{
				final byte temp = data[k];

				data[k++] = data[l];
				data[l++] = temp;
			}

			i += width + 1;
			j -= width + 1;
		}

		return 8;
	}


	public final int getFrameCount()
	{
		return ( frames == null ) ? 0 : frames.length;
	}


	public final Image getFrame( int index )
	{
		return frames[ index ];
	}


	public final int getFrameWidth( int index )
	{
		// Divides by 3 for every frame, matching tripleSize output; a null entry reports 0.
		return ( frames[ index ] == null ) ? 0 : frames[ index ].getWidth() / 3;
	}


	public final void load( int level, String name )
	{
		try
		{
			byte[] processedPalette = null;
			
			InputStream in = GameMidlet.midlet.getClass().getResourceAsStream( name );

			// A missing resource leaves frames null, so getFrameCount reports 0.
			if( in == null )
			{
				return;
			}

			// Little-endian length; a third byte extends it when the high bit is set.
			int length = in.read() & 0xFF | in.read() << 8;

			// Example: bytes 0x10, 0x80, 0x02 give 0x8010, which keeps its low 15 bits 0x10 and
			// adds 2 << 15, for 65552 bytes.
			if( length > 32767 )
			{
				length = length & 32767 | in.read() << 15;
			}

			final byte[] data = new byte[length];

			readAll( in, data );

			in.close();

			int position = 0;

			// Header: data[0] flags, data[1] and data[2] sheet size, data[3] palette count, then
			// the palette triples and 4 CRC bytes when flag bit 4 is clear.
			int flags = data[position++] & 0xff;

			final boolean hasOffsetX = ( flags & 32 ) == 32;

			frameWidth = data[position++] & 0xff;
			frameHeight = data[position++] & 0xff;

			if( ( level & 0x1 ) > 0 )
			{
				direct = true;
			}

			if( frameWidth == 224 && frameHeight == 208 )
			{
				direct = true;

				frameWidth = 480;
				frameHeight = 720;
			}

			final boolean hasOffsetY = ( flags & 64 ) == 64;
			final boolean requiresPalette = ( flags & 0x4 ) == 0;

			// Later checks override earlier ones, so 0x200 (palette read from /k42.hex) wins over
			// 0x800, which wins over 0x10 and 0x100.
			if( ( level & 0x100 ) > 0 )
			{
				processedPalette = convertPixels( 256, data );
			}

			if( ( level & 0x10 ) > 0 )
			{
				processedPalette = convertPixels( 16, data );
			}

			if( ( level & 0x800 ) > 0 )
			{
				processedPalette = convertPixels( 0x800, data );
			}

			if( ( level & 0x200 ) > 0 )
			{
				processedPalette = GameMidlet.readResourceBytes( "/k42.hex" );
			}

			int palSize;

			if( processedPalette == null )
			{
				palSize = ( data[3] & 0xff ) * 3;

				if( palSize == 0 )
				{
					palSize = 256 * 3;
				}
			}
			else
			{
				palSize = processedPalette.length;
			}

			// PLTE chunk shared by all frames.
			final byte[] shdrData = new byte[12 + palSize];

			// Template bytes 61 to 68 give a zero length and the PLTE type; setting the low two
			// length bytes covers at most 768.
			System.arraycopy( pngTemplate, 61, shdrData, 0, 8 );

			shdrData[2] = ( byte ) ( ( palSize >> 8 ) & 0xFF );
			shdrData[3] = ( byte ) ( palSize & 0xFF );

			if( processedPalette == null )
			{
				// The stored palette is copied with the 4 CRC bytes after it; a rewritten palette
				// instead gets a fresh CRC over type and body, bytes 4 up to crcIndex.
				System.arraycopy( data, 4, shdrData, 8, palSize + 4 );
			}
			else
			{
				final int crcIndex = 8 + palSize;

				System.arraycopy( processedPalette, 0, shdrData, 8, palSize );

				writeInt( shdrData, crcIndex, computeCrc( 4, crcIndex, shdrData ) );
			}

			// Frame records follow the header and, when present, the palette and its CRC; their
			// first byte is the frame count.
			int indexStart = 4 + ( requiresPalette ? ( palSize + 4 ) : 0 );

			frames = new Image[ data[indexStart++] ];

			offsetX = new byte[ frames.length ];
			offsetY = new byte[ frames.length ];

			for( int i = 0; i < frames.length; i++ )
			{
				offsetX[i] = data[indexStart++];

				int width = data[indexStart++] & 0xff;

				// A zero width skips the offsetY and height bytes, reads no pixel data and leaves
				// the frame null.
				if( width == 0 )
				{
					indexStart += 2;
					continue;
				}

				offsetY[i] = data[indexStart++];

				int height = data[indexStart++] & 0xff;

				if( width == 224 && height == 208 )
				{
					width = 480;
					height = 720;
				}

				// Each row carries a leading PNG filter byte, hence width + 1.
				int pixelDataLength = ( width + 1 ) * height;

				if( height == 0 ) continue;

				// Data larger than one stored deflate block is split into five blocks of 5 header bytes each.
				final int extraSize = ( pixelDataLength > 65535 ) ? 25 : 0;
				final int trnsSize = ( level & 0x40 ) == 0 ? 13 : 0;

				// The fixed 68 bytes: signature and IHDR (33), IDAT length, type and zlib header
				// (10), first block header (5), 8 trailer bytes and IEND (12).
				final byte[] imageData = new byte[ 68 + shdrData.length + pixelDataLength + extraSize + trnsSize ];

				// Signature and IHDR take 33 bytes, then the palette chunk; the optional tRNS
				// chunk and then IDAT start here.
				int chunkOffset = 12 + 12 + 4 + 5 + shdrData.length;

				System.arraycopy( pngTemplate, 0, imageData, 0, 29 );

				imageData[18] = ( byte ) ( ( width >> 8 ) & 0xFF );
				imageData[19] = ( byte ) ( width & 0xFF );

				imageData[22] = ( byte ) ( ( height >> 8 ) & 0xFF );
				imageData[23] = ( byte ) ( height & 0xFF );

				// The IHDR CRC covers its type and body, bytes 12 to 28.
				writeInt( imageData, 29, computeCrc( 12, 29, imageData ) );

				System.arraycopy( shdrData, 0, imageData, 29 + 4, shdrData.length );

				if( ( ( level & 0x40 ) == 0 ) )
				{
					System.arraycopy( pngTemplate, 29, imageData, chunkOffset, 13 );
					chunkOffset += 13;
				}

				// Counts the 2-byte zlib header, 5-byte block header, 4-byte Adler-32, the pixel
				// bytes and any extra block headers.
				writeInt( imageData, chunkOffset, 11 + pixelDataLength + extraSize );

				chunkOffset += 4;

				System.arraycopy( pngTemplate, 42, imageData, chunkOffset, 6 );

				chunkOffset += 6;

				final int frameData = ( extraSize > 0 ) ? writeBlock( imageData, chunkOffset, 65535, false ) : writeBlock( imageData, chunkOffset, pixelDataLength, true );

				System.arraycopy( data, indexStart, imageData, frameData, pixelDataLength );

				indexStart += pixelDataLength;

				int indexExtra = 0;
				// The resource holds one 8-byte trailer (zlib Adler-32 and IDAT CRC) per data
				// variant: plain, mirrored when offsetX is present, flipped when offsetY is
				// present, and both. length1 totals the trailers and indexExtra picks the one
				// matching the applied transforms; with both flags and both transforms length1 is
				// 32 and indexExtra 24, the last trailer.
				int length1 = 8;

				if( hasOffsetX )
				{
					length1 += 8;

					if( ( level & 0x20 ) != 0 )
					{
						indexExtra += mirrorRows( imageData, frameData, width, height );
						// Mirroring moves the frame within the sheet: frameWidth 32, offsetX 4 and
						// width 10 give 18.
						offsetX[i] = ( byte ) ( frameWidth - offsetX[i] - width );
					}
				}

				if( hasOffsetY )
				{
					length1 += 8;

					if( ( level & 0x400 ) != 0 )
					{
						indexExtra += flipColumns( imageData, frameData, width, height );
						indexExtra += ( hasOffsetX ) ? 8 : 0;
						offsetY[i] = ( byte ) ( frameHeight - offsetY[i] - height );
					}

					if( hasOffsetX )
					{
						length1 += 8;
					}
				}

				int frameOffset = frameData + pixelDataLength;

				// Spreads the pixels over six stored blocks, five of 65535 bytes and a final one,
				// by shifting the remaining tail 5 bytes further each time and writing a header
				// into the gap. This needs more than 327675 bytes; a 480x720 frame has 481 * 720 =
				// 346320, so the final block holds 18645.
				if( extraSize > 0 )
				{
					int chunkSize = 65535;
					int sourceB = frameData + chunkSize;

					System.arraycopy( imageData, sourceB, imageData, sourceB + 5, pixelDataLength - ( sourceB - frameData ) );
					writeBlock( imageData, sourceB, 65535, false );

					sourceB += 65535;
					System.arraycopy( imageData, sourceB + 5, imageData, sourceB + 10, pixelDataLength - ( sourceB - frameData ) );
					writeBlock( imageData, sourceB + 5, 65535, false );

					sourceB += 65535;
					System.arraycopy( imageData, sourceB + 10, imageData, sourceB + 15, pixelDataLength - ( sourceB - frameData ) );
					writeBlock( imageData, sourceB + 10, 65535, false );

					sourceB += 65535;
					System.arraycopy( imageData, sourceB + 15, imageData, sourceB + 20, pixelDataLength - ( sourceB - frameData ) );
					writeBlock( imageData, sourceB + 15, 65535, false );

					sourceB += 65535;
					System.arraycopy( imageData, sourceB + 20, imageData, sourceB + 25, pixelDataLength - ( sourceB - frameData ) );
					writeBlock( imageData, sourceB + 20, pixelDataLength - ( sourceB - frameData ), true );

					frameOffset += extraSize;
				}

				final int offsetB = indexStart + indexExtra;

				System.arraycopy( data, offsetB, imageData, frameOffset, 8 );

				indexStart = offsetB + ( length1 - indexExtra );
				frameOffset += 8;

				System.arraycopy( pngTemplate, 49, imageData, frameOffset, 12 );

				frameOffset += 12;

				final Image frameImage = Image.createImage( imageData, 0, imageData.length );

				if( direct )
				{
					// Darkening applies unless level is exactly 0x40 or has bit 0x1 set.
					if( ( ( level ^ 0x40 ) != 0 ) && ( ( level & 0x1 ) <= 0 ) )
					{
						frames[i] = darkenScanlines( frameImage );
					}
					else
					{
						frames[i] = frameImage;
					}
				}
				else
				{
					frames[i] = tripleSize( frameImage );
				}
			}
		}
		catch( Exception exc )
		{
		}

		System.gc();
	}


	public static final void readFully( InputStream in, byte[] data, int i, int j )
	{
		try
		{
			int k;
			
			do
			{
				// Ends on end of stream or once j bytes are read; exceptions are swallowed, so
				// data may be left partly filled.
				k = in.read( data, i, j );
				
				i += k;
				j -= k;
			}
			while( k != -1 && j > 0 );
		}
		catch( Exception exc )
		{
		}
	}


	public static final void readAll( InputStream in, byte[] data )
	{
		readFully( in, data, 0, data.length );
	}


	// Scales the image up threefold, darkening the right column and bottom row of each pixel block.
	public static final Image tripleSize( Image img )
	{
		// tl to br are offsets from a block's top-left cell in the dw-wide output.
		final int width = img.getWidth(), height = img.getHeight();
		final int dw = 3 * width;
		final int dh = height * 3;
		final int
			tl = 0,		tc = 1,			tr = 2,
			ml = 0 + dw,	mc = 1 + dw,		mr = 2 + dw,
			bl = 0 + dw + dw,	bc = 1 + dw + dw,	br = 2 + dw + dw;
		
		final int[] inData = new int[ width * height ];
		final int[] outData = new int[ dw * dh ];

		int i = 0, j = 0;

		img.getRGB( inData, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight() );
		
		for( int y = 0; y < height; y++ )
		{
			for( int x = 0; x < width; x++ )
			{
				int orig = inData[i++];
				int mod = orig;

				int k = j;

				outData[ k + tl ] = orig;
				outData[ k + tc ] = orig;

				outData[ k + ml ] = orig;
				outData[ k + mc ] = orig;

				if( ( orig & ( 0xFF << 24 ) ) == ( 0xFF << 24 ) )
				{
					// The top-left 2x2 cells keep the pixel, and the rest get the same darkening
					// as darkenScanlines; a 10x4 image becomes 30x12.
					mod = ( ( orig >> 1 ) & ~0x808080 ) + ( ( orig >> 2 ) & ~0xC0C0C0 );
				}

				outData[ k + tr ] = mod;
				outData[ k + mr ] = mod;

				outData[ k + bl ] = mod;
				outData[ k + bc ] = mod;
				outData[ k + br ] = mod;

				j += 3;
			}

			// j has already crossed dw across the block's top row, so skipping two more rows lands
			// on the next block row.
			j += dw + dw;
		}

		return Image.createRGBImage( outData, dw, dh, true );
	}


	// Writes a stored (uncompressed) deflate block header.
	public final int writeBlock( byte[] data, int At, int blockSize, boolean isFinal )
	{
		// Header: final flag, LEN low and high, then NLEN = 65535 - LEN, its ones' complement;
		// returns the index where block data begins.
		data[At++] = isFinal ? ( byte ) 1 : ( byte ) 0;
		data[At++] = ( byte ) ( blockSize & 0xFF );
		data[At++] = ( byte ) ( ( blockSize >> 8 ) & 0xFF );

		int negativeSize = 65535 - blockSize;

		data[At++] = ( byte ) ( negativeSize & 0xFF );
		data[At++] = ( byte ) ( ( negativeSize >> 8 ) & 0xFF );

		return At;
	}


    private void writeInt( byte[] buffer, int index, int value )
    {
        // Big-endian, the byte order of PNG lengths and CRCs.
        buffer[index++] = ( byte ) ( value >> 24 );
        buffer[index++] = ( byte ) ( value >> 16 );
        buffer[index++] = ( byte ) ( value >> 8 );
        buffer[index]   = ( byte ) ( value );
    }


	public final void drawFrame( Graphics g, int frameIndex, int x, int y )
	{
		// Make sure the drawn sprite didn't overextend the array:
		if( frameIndex < frames.length && frames[frameIndex] != null )
		{
			int drawX = ( offsetX[frameIndex] & 0xFF ) + x;
			// offsetY is signed, so a stored -3 moves the frame up 3, while offsetX reads as 0 to
			// 255.
			int drawY = y + offsetY[frameIndex];

			// Frames that were not loaded directly are stored at triple size:
			if( !direct )
			{
				drawX *= 3;
				drawY *= 3;
			}

			// 0x10 | 0x4 is TOP | LEFT in MIDP Graphics, anchoring the image's top-left corner.
			g.drawImage( frames[frameIndex], drawX, drawY, 0x10 | 0x4 );
		}
	}



	/*
	 * Returns the cached sprite sheet for the given resource name,
	 * loading and caching it first if it is not cached yet.
	 */
	public static final SpriteSheet getOrLoad( String name, int anFlags )
	{
		SpriteSheet image = null;

		try
		{
			// Lower-casing first makes cache hits case-insensitive.
			name = name.toLowerCase();

			image = GameMidlet.findFont( name, anFlags );

			if( image == null )
			{
				// index is the length before resizeFonts, so the new sheet goes into the first
				// slot past the old entries.
				final int index = GameMidlet.fontNames.length;

				GameMidlet.resizeFonts( index );

				GameMidlet.fontNames[index] = name.toLowerCase();

				image = new SpriteSheet( anFlags, name );

				GameMidlet.fonts[index] = image;
				GameMidlet.fontIds[index] = anFlags;
			}
		}
		catch( Exception exception )
		{
		}

		// Null when lookup or loading threw.
		return image;
	}
	
	
	public static final SpriteSheet get( String name )
	{
		// Flags 0: palette unchanged, tRNS kept, frames tripled unless the sheet is 224x208.
		return getOrLoad( name, 0 );
	}


	public static final SpriteSheet getNumbered( int number, int level )
	{
		// Same file name as the id constructor, but cached, and direct is left to the flags.
		final String strFileName = "/k" + ( ( number < 10 ) ? "0" : "" ) + number + ".hex";

		return getOrLoad( strFileName, level );
	}
}
