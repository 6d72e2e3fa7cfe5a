/*
 * Bitmap font and sprite renderer built from one binary resource. load parses image regions or
 * colored rectangles, frame parts, frame boxes, glyph records and a glyph-set table, then decodes
 * an embedded PNG once for each palette page. Drawing descends from a frame to its parts, and from
 * there to nested frames or image regions, adding offsets and XOR-combining the low transform bits
 * at each level. The text methods walk byte strings through the static charIndexMap and handle
 * spaces, line breaks and inline page codes. Measuring reports through static fields bounded by
 * the static textStart and textEnd, and wrapText uses measureLineWidth to turn spaces into
 * newlines.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SpriteFont
{
	/**
	 * Set by each draw entry point before drawing and shared by all instances, so drawImageRegion
	 * uses whichever Graphics was stored last.
	 */
	private static Graphics graphics;
	
	/**
	 * Results of measureText in pixels: textWidth leaves out the spacing after the last character,
	 * and textHeight is element 0's height plus one line step per line break.
	 */
	static int textWidth;
	private static int textHeight;
	
	/**
	 * Maps byte values above 32 to part indices; shared by all instances.
	 */
	static byte[] charIndexMap;
	private int lineSpacing = 0;
	/**
	 * Bounds for measureText and drawString, with the start inclusive and the end exclusive; -1
	 * means the start or the end of the text.
	 */
	static int textStart = -1;
	static int textEnd = -1;
	private int charSpacing = 1;
	private static int[/*256*/] crcTable;
	private int glyphCount;
	private short[/*glyphCount*/] offsetX;
	private short[/*glyphCount*/] offsetY;
	/**
	 * For image elements, advance and glyphHeight hold the width and height; for rectangle
	 * elements, advance holds the 0xFF/0xFE marker and glyphHeight holds the index into the rect
	 * tables.
	 */
	private short[/*glyphCount*/] advance;
	short[/*glyphCount*/] glyphHeight;
	private byte[/*glyphCount*/] rectWidths;
	private byte[/*glyphCount*/] rectHeights;
	private int[/*glyphCount*/] rectColors;
	private int rectCount;
	/**
	 * Per frame: the number of parts, which are read consecutively from partFirst[frame].
	 */
	private byte[] partCounts;
	private short[] partFirst; // indices into partIndex etc.
	private byte[] frameBoxes; // (x, y, w, h) per frame
	private byte[] partIndex;
	private byte[] partOffsetX;
	private byte[] partOffsetY;
	private byte[] partFlags;
	private byte[] glyphMap;
	/**
	 * Per glyph set: the index of its first record in the glyph record arrays, so record =
	 * glyphBase[set] + glyphIndex.
	 */
	short[] glyphBase;
	private byte[] glyphFrames;
	private byte[] glyphSrcX;
	private byte[] glyphDx;
	private byte[] glyphDy;
	byte[] glyphFlags;
	/**
	 * Format flags from the resource header; bit 0x20000000 keeps one sheet image per page instead
	 * of one image per element.
	 */
	private int flags;
	
	private byte[] pageBytes; // pageCount * ((3*paletteSize+4) + (paletteSize+4))
	int pageCount;
	private int paletteSize;
	/**
	 * Page whose images drawImageRegion draws from; changed by setCurrentPage and by page codes
	 * inside drawn strings.
	 */
	private int currentPage;
	
	private Image[][][] pageImages; // [page][region][variant]
	private static boolean loadAborted;

	static
	{
    	crcTable = new int[256];
    	
        for (int i = 0; i < 256; i++)
        {
            // Start with the index as value (0..255)
            int crc = i;

            // Iterate through all 8 bit positions (0..7)
            for (int bit = 8; bit > 0; bit--)
            {
                // If lowest-order bit is 1
                if ((crc & 0x1) == 1)
                {
                    // Shift 1 bit right and XOR with polynomial 0xEDB88320
                    crc = (crc >>> 1) ^ 0xEDB88320;
                }
                else
                {
                    // Shift 1 bit right
                    crc = (crc >>> 1);
                }
            }

            // Store the result in our lookup table
            crcTable[i] = crc;
        }
        
        loadAborted = false;
	}

	/**
	 * Reads the sections in fixed order, and every multi-byte field is little-endian. Any
	 * exception, such as one from truncated data, is caught and ignored, so the fields read up to
	 * that point are kept. The PNG embedded in data is overwritten for each page, which changes
	 * the caller's array.
	 */
	final void load(byte[] data, int textureCount)
	{
		try
		{
			System.gc();
			int offset = 2; // Skip the 2-byte header
			flags = (data[offset++]&0xFF) + ((data[offset++]&0xFF)<<8) + ((data[offset++]&0xFF)<<16) + ((data[offset++]&0xFF)<<24);
			
			glyphCount = (data[offset++]&0xFF) + ((data[offset++]&0xFF)<<8);
			rectCount = 0;
			if (glyphCount > 0)
			{
				offsetX = new short[glyphCount]; offsetY = new short[glyphCount];
				advance = new short[glyphCount]; glyphHeight = new short[glyphCount];
				// A rectangle element takes 7 bytes (marker, 4-byte color, width, height); an
				// image element takes 8 bytes (x, y, width, height, 16 bits each).
				for (int i = 0; i < glyphCount; i++)
				{
					// 0xFF / 0xFE mark an outlined / filled colored rectangle instead of an image region
					if ((data[offset]&0xFF)==0xFF || (data[offset]&0xFF)==0xFE)
					{
						advance[i] = (short)(data[offset++]&0xFF);
						// The rectangle's index goes into glyphHeight, where drawImageRegion reads
						// it back.
						glyphHeight[i] = (short)rectCount;
						// Each font has its own rectangle tables, with room for all its elements,
						// and each load fills them afresh.
						if (rectCount == 0)
						{
							rectWidths = new byte[glyphCount]; rectHeights = new byte[glyphCount]; rectColors = new int[glyphCount];
						}
						rectColors[rectCount] = (data[offset++]&0xFF) | ((data[offset++]&0xFF)<<8) | ((data[offset++]&0xFF)<<16) | ((data[offset++]&0xFF)<<24);
						rectWidths[rectCount] = data[offset++]; rectHeights[rectCount] = data[offset++];
						rectCount++;
					}
					else
					{
						offsetX[i] = (short)((data[offset++]&0xFF)+((data[offset++]&0xFF)<<8));
						offsetY[i] = (short)((data[offset++]&0xFF)+((data[offset++]&0xFF)<<8));
						advance[i] = (short)((data[offset++]&0xFF)+((data[offset++]&0xFF)<<8));
						glyphHeight[i] = (short)((data[offset++]&0xFF)+((data[offset++]&0xFF)<<8));
					}
				}
			}
			
			int count;
			count = (data[offset++]&0xFF) + ((data[offset++]&0xFF)<<8);
			
			if (count > 0)
			{
				// Each part takes 4 bytes: an element or frame index, then signed x and y offsets,
				// then flags.
				partIndex = new byte[count];
				partOffsetX = new byte[count]; partOffsetY = new byte[count];
				partFlags = new byte[count];
				for (int part = 0; part < count; part++)
				{
					partIndex[part] = data[offset++];
					
					partOffsetX[part] = data[offset++];
					partOffsetY[part] = data[offset++];
					
					partFlags[part] = data[offset++]; // low 4 bits: transform; 0x10: the part is a nested frame
				}
			}
			
			count = (data[offset++]&0xFF) + ((data[offset++]&0xFF)<<8);
			
			if (count > 0)
			{
				partCounts = new byte[count];
				partFirst = new short[count];
				// Each frame record takes 4 bytes (part count, a skipped byte, a 16-bit first part
				// index); the boxes for all frames follow the records.
				for (int frame = 0; frame < count; frame++)
				{
					partCounts[frame] = data[offset++];
					
					offset++;
					
					partFirst[frame] = (short)((data[offset++]&0xFF)+((data[offset++]&0xFF)<<8));
				}
				
				// Four box bytes per frame, so 10 frames read 40 bytes.
				count <<= 2;
				frameBoxes = new byte[count];
				for (int boxByte = 0; boxByte < count; boxByte++)
				{
					frameBoxes[boxByte] = data[offset++];
				}
			}
			
			count = (data[offset++]&0xFF) + ((data[offset++]&0xFF)<<8);
			
			if (count > 0)
			{
				// Each glyph record takes 5 bytes: frame, source x, signed dx and dy, flags.
				glyphFrames = new byte[count];
				glyphSrcX = new byte[count];
				glyphDx = new byte[count];
				glyphDy = new byte[count];
				glyphFlags = new byte[count];
				for (int i = 0; i < count; i++)
				{
					glyphFrames[i] = data[offset++];
					glyphSrcX[i] = data[offset++];
					glyphDx[i] = data[offset++];
					glyphDy[i] = data[offset++];
					glyphFlags[i] = data[offset++];
				}
			}
			
			count = (data[offset++]&0xFF) + ((data[offset++]&0xFF)<<8);
			
			if (count > 0)
			{
				glyphMap = new byte[count];
				glyphBase = new short[count];
				// Each entry takes 4 bytes: the byte returned by getCharGlyph, a skipped byte, and
				// the 16-bit first record index of the set.
				for (int i = 0; i < count; i++)
				{
					glyphMap[i] = data[offset++];
					offset++;
					glyphBase[i] = (short)((data[offset++]&0xFF)+((data[offset++]&0xFF)<<8));
				}
			}
			
			// Embedded PNG template, followed by the per-page palette data
			int imageSize = (data[offset++]&0xFF) + ((data[offset++]&0xFF)<<8);
			int imageOffset = offset;
			offset += imageSize;
			pageCount = data[offset++]&0xFF;
			paletteSize = data[offset++]&0xFF;
			// A stored size of 0 stands for 256 colors, because a single byte cannot hold 256.
			if (paletteSize == 0)
			{
				paletteSize = 0x100;
			}
			
			// Per page: palette block (RGB data + 4 bytes) and transparency block (alpha data + 4 bytes)
			final int pageByteCount = pageCount * (((paletteSize * 3 + 4) + (paletteSize + 4)));
			// Example: with 16 colors, each page takes 52 + 20 = 72 bytes, so 3 pages copy 216
			// bytes.
			pageBytes = new byte[pageByteCount];
			System.arraycopy(data, offset, pageBytes, 0, pageByteCount);
			
			pageImages = new Image[pageCount][][];
			int pageMask = 0xFFFFFF;
			int firstPage;
			firstPage = -1;
			loadAborted = false;
			if (firstPage > pageCount) firstPage = 0;
			
			for (int page = 0; page < pageCount; page++)
			{
				if (loadAborted && page != firstPage) continue;
				if ((pageMask & 1 << page) != 0)
				{
					int paletteBlockSize = 4 + paletteSize * 3;
					int alphaBlockSize = 4 + paletteSize;
					
					// Patch this page's palette and transparency data into the embedded PNG, then decode it
					System.arraycopy(pageBytes, page*(paletteBlockSize+alphaBlockSize), data, 41 + imageOffset, paletteBlockSize);
					System.arraycopy(pageBytes, page*(paletteBlockSize+alphaBlockSize)+paletteBlockSize, data, 41 + paletteBlockSize + 8 + imageOffset, alphaBlockSize);
					
					// Starts with the whole decoded sheet as the only image; in sheet mode,
					// drawImageRegion reads it at [page][0][0].
					pageImages[page] = new Image[1][1];
					pageImages[page][0][0] = Image.createImage(data, imageOffset, imageSize);
					// Without the sheet flag, drawImageRegion draws each image element from its own
					// image, cut here from the sheet.
					if ((flags & 0x20000000) == 0)
					{
						Image sheet = pageImages[page][0][0];
						pageImages[page] = new Image[glyphCount][1];
						for (int i = 0; i < glyphCount; i++)
						{
							// Rectangle elements get no image and keep a null slot.
							if ((advance[i]&0xFF) < 0xFE)
							{
								// Each region is cut untransformed, so every element has only
								// variant 0.
								pageImages[page][i][0] = Image.createImage(sheet, offsetX[i]&0xFFFF, offsetY[i]&0xFFFF, advance[i], glyphHeight[i], 0);
							}
						}
					}
				}
				if (loadAborted && page == firstPage) break;
			}
			
			// The palette copy is needed only while decoding.
			pageBytes = null;
			
			System.gc();
			System.gc();
		}
		catch (Exception ex)
		{
			;
		}
	}
	
	/**
	 * After this, drawImageRegion returns at once, so nothing, not even rectangle elements, is
	 * drawn until load runs again.
	 */
	final void releasePages()
	{
		if (pageImages != null)
		{
			pageImages = null;
		}
	}
	
	final int getGlyphSrcX(int glyphSet, int glyphIndex)
	{
		// Returns the unsigned source x byte of the set's glyph record.
		return glyphSrcX[glyphBase[glyphSet] + glyphIndex]&0xFF;
	}
	
	final int getCharGlyph(int ch)
	{
		return glyphMap[ch]&0xFF;
	}
	
	/**
	 * Gives the box of the glyph's frame at the origin, mirrored by the low four bits of the
	 * glyph's own flags.
	 */
	final void computeGlyphBox(int[/*4*/] result, int glyphSet, int glyphIndex, int unused, int unused2, int unused3, int unused4, int unused5)
	{
		int index = glyphBase[glyphSet] + glyphIndex;
		computeFrameBox(result, /*frameIndex*/ glyphFrames[index]&0xFF, 0, 0, /*flags*/glyphFlags[index]&0xF, 0, 0);
	}
	
	/**
	 * Fills result with left, top, right and bottom around (x, y), each multiplied by 256.
	 * Example: a box with left -3, top -5, width 10 and height 12 and no flags gives frameWidth 3
	 * and frameHeight 5, so -3, -5, 7, 7, which become -768, -1280, 1792, 1792. With flag 1,
	 * frameWidth becomes -3 + 10 = 7, so left is -7 and right is 3: the box mirrored about x.
	 */
	final void computeFrameBox(int[/*4*/] result, int frame, int x, int y, int flags, int frameWidth, int frameHeight)
	{
		// frameBoxes holds 4 bytes per frame: signed left and top, unsigned width and height.
		frame <<= 2;
		byte left = frameBoxes[frame++];
		byte top = frameBoxes[frame++];
		int width = frameBoxes[frame++]&0xFF;
		int height = frameBoxes[frame]&0xFF;
		
		if ((flags & 1) != 0)
		{
			frameWidth += left + width;
		}
		else
		{
			frameWidth -= left;
		}
		
		if ((flags & 2) != 0)
		{
			frameHeight += top + height;
		}
		else
		{
			frameHeight -= top;
		}
		
		result[0] = x - frameWidth;
		result[1] = y - frameHeight;
		result[2] = result[0] + width;
		result[3] = result[1] + height;
		
		result[0] = x - frameWidth;
		result[1] = y - frameHeight;
		result[2] = result[0] + width; result[3] = result[1] + height;
		{
			result[0] <<= 8;
			result[1] <<= 8;
			result[2] <<= 8;
			result[3] <<= 8;
		}
	}
	
	// Draws one glyph of a glyph set at (x, y)
	final void drawGlyph(Graphics g, int glyphSet, int glyphIndex, int x, int y, int flags, int unused1, int unused2)
	{
		graphics = g;
		// Glyph records of one glyph set start at glyphBase[glyphSet]. dx and dy are signed and
		// are negated on mirrored axes.
		final int index = glyphBase[glyphSet] + glyphIndex;
		
		final int frame = glyphFrames[index]&0xFF;
		int drawX = 0;
		int drawY = 0;
		if ((flags & 4) != 0)
		{
			// Bit 1 mirrors horizontally: dx 4 at x 100 places the frame at 104, or at 96 when
			// mirrored.
			if ((flags & 1) != 0)
			{
				drawX = x - glyphDx[index];
			}
			else
			{
				drawX = x + glyphDx[index];
			}
			
			if ((flags & 2) != 0)
			{
				drawY = y - glyphDy[index];
			}
			else
			{
				drawY = y + glyphDy[index];
			}
		}
		else
		{
			if ((flags & 1) != 0)
			{
				drawX = x - glyphDx[index];
			}
			else
			{
				drawX = x + glyphDx[index];
			}
			
			if ((flags & 2) != 0)
			{
				drawY = y - glyphDy[index];
			}
			else
			{
				drawY = y + glyphDy[index];
			}
		}
		// The caller's bits are XORed with the glyph's, so a glyph stored mirrored and drawn
		// mirrored comes out unmirrored.
		drawFrameParts(frame, drawX, drawY, flags ^ (glyphFlags[index]&0xF));
	}
	
	final void drawFrame(Graphics g, int id, int x, int y, int unused1, int unused2, int unused3)
	{
		graphics = g;
		drawFrameParts(id, x, y, 0);
	}
	
	/**
	 * Draws one element, image or rectangle, at (x, y), with no part offsets.
	 */
	final void drawFrameIndexed(Graphics g, int element, int x, int y, int renderFlags)
	{
		graphics = g;
		drawImageRegion(element, x, y, renderFlags);
	}
	
	/**
	 * Parts are drawn in stored order, so later parts paint over earlier ones.
	 */
	private void drawFrameParts(int id, int x, int y, int flags)
	{
		int count = partCounts[id]&0xFF;
		
		for (int part = 0; part < count; part++)
		{
			drawFramePart(id, part, x, y, flags);
		}
	}
	
	/**
	 * On a mirrored axis, the part moves to the far side: an offset of 5 with width 8 puts it at
	 * x-13, spanning x-13 to x-5 instead of x+5 to x+13. Bit 4 swaps the axes, so the x offset and
	 * the width move y, and the y offset and the height move x.
	 */
	private void drawFramePart(int frame, int part, int x, int y, int flags)
	{
		int index = partFirst[frame] + part;
		final int partFlag = partFlags[index]&0xFF;
		final int partIndex = this.partIndex[index]&0xFF;
		
		if ((flags & 4) != 0)
		{
			if ((flags & 1) != 0)
			{
				y -= partOffsetX[index] + (advance[partIndex]&0xFF);
			}
			else
			{
				y += partOffsetX[index];
			}
			if ((flags & 2) != 0)
			{
				x -= partOffsetY[index] + (glyphHeight[partIndex]&0xFF);
			}
			else
			{
				x += partOffsetY[index];
			}
		}
		else
		{
			if ((flags & 1) != 0)
			{
				x -= partOffsetX[index] + (advance[partIndex]&0xFF);
			}
			else
			{
				x += partOffsetX[index];
			}
			if ((flags & 2) != 0)
			{
				y -= partOffsetY[index] + (glyphHeight[partIndex]&0xFF);
			}
			else
			{
				y += partOffsetY[index];
			}
		}
		
		if ((partFlag & 0x10) != 0) // 0x10: the part is a nested frame
		{
			// Nested frames recurse with the combined bits, so transforms compose through every
			// level.
			drawFrameParts(partIndex, x, y, flags ^ (partFlag & 0xF));
			return;
		}
		
		drawImageRegion(partIndex, x, y, flags ^ (partFlag & 0xF));
	}
	
	/**
	 * The index selects either a rectangle element, drawn with the current color, or an image
	 * region of currentPage.
	 */
	private void drawImageRegion(int index, int x, int y, int flags)
	{
		if (pageImages == null)
		{
			return;
		}
		
		final int imageWidth = advance[index] & 0xff;
		final int imageHeight = glyphHeight[index] & 0xff;
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		// Regions wholly outside the clip are skipped; rectangles are left to the clip.
		if (imageWidth < 0xFE && (x + imageWidth < clipX || y + imageHeight < clipY || x >= clipX + clipWidth || y >= clipY + clipHeight))
		{
			return;
		}
		
		if (imageWidth == 0xFF || imageWidth == 0xFE)
		{
			int rectWidth = rectWidths[imageHeight]&0xFF;
			int rectHeight = rectHeights[imageHeight]&0xFF;
			graphics.setColor(rectColors[imageHeight]);
			if (imageWidth == 0xFF)
			{
				graphics.drawRect(x, y, rectWidth, rectHeight);
			}
			else
			{
				graphics.fillRect(x, y, rectWidth, rectHeight);
			}
			return;
		}
		
		if ((this.flags & 0x20000000) != 0) // single sheet image: clip to the region and offset the sheet
		{
			int clipLeft = x;
			int clipTop = y;
			int clipRight = x + imageWidth;
			int clipBottom = y + imageHeight;
			if (x < clipX) clipLeft = clipX;
			if (y < clipY) clipTop = clipY;
			if (clipRight > clipX + clipWidth) clipRight = clipX + clipWidth;
			if (clipBottom > clipY + clipHeight) clipBottom = clipY + clipHeight;
			
			// Narrows the clip to the region's overlap with the current clip, so only that part of
			// the sheet shows; the sheet is shifted so that the region's top-left corner lands on
			// (x, y), and the caller's clip is restored afterwards.
			graphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
			graphics.drawImage(
				pageImages[currentPage][0][0],
				x - (offsetX[index] & 0xffff),
				y - (offsetY[index] & 0xffff),
				/*Graphics.TOP | Graphics.LEFT*/0
			);
			graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		}
		else
		{
			// load creates only variant 0 for each element, so any nonzero variant from flags
			// falls back to variant 0.
			if (pageImages[currentPage][index].length > (flags & 0x7))
			{
				graphics.drawImage(
					pageImages[currentPage][index][flags & 0x7],
					x, y, /*Graphics.TOP | Graphics.LEFT*/0
				);
			}
			else
			{
				graphics.drawImage(
					pageImages[currentPage][index][0],
					x, y,
					/*Graphics.TOP | Graphics.LEFT*/0
				);
			}
		}
	}
	
	
	final int getLineSpacing()
	{
		return lineSpacing;
	}
	
	final void resetLineSpacing(int value)
	{
		lineSpacing = 3;
	}
	
	/**
	 * Measures each line and keeps the widest, removing the trailing spacing once; lines of 20 and
	 * 31 with spacing 1 give textWidth 30. applyFrames lets '^' codes switch the page while
	 * measuring.
	 */
	final void measureText(byte[] text, boolean applyFrames)
	{
		textWidth = 0; textHeight = glyphHeight[0] & 0xff;
		final int width = measureTextRange(
			text,
			/*start*/(textStart >= 0 ? textStart : 0),
			/*end*/(textEnd >= 0 ? textEnd : text.length),
			applyFrames, true
		);
		if (width > textWidth) textWidth = width;
		if (textWidth > 0) textWidth -= charSpacing;
	}
	
	/**
	 * Returns the width of the last line, and leaves the widest line in TextMetrics.maxLineWidth
	 * and the total height in TextMetrics.totalHeight; with finalize set, it also updates
	 * textWidth and textHeight at each line break. The end is clamped to the text length, and
	 * negative bounds mean the whole text.
	 */
	final int measureTextRange(byte[] text, int start, int end, boolean applyFrames, boolean finalize)
	{
		TextMetrics.maxLineWidth = 0; TextMetrics.totalHeight = glyphHeight[0] & 0xff;
		
		int width = 0;
		for (int i = start >= 0 ? start : 0, length = end >= 0 ? (end > text.length ? text.length : end) : text.length; i < length; i++)
		{
			int charInt = text[i] & 0xff;
			
			// '^' and the byte after it take no width; that byte must exist.
			if (charInt == '^')
			{
				i++;
				if (applyFrames)
				{
					setPageFromCode(text[i]);
				}
				continue;
			}
			
			int part;
			if (charInt > 32)
			{
				part = charIndexMap[charInt] & 0xff;
			}
			else
			{
				if (charInt == 32)
				{
					// A space uses element 0's width.
					width += (advance[0] & 0xff) + charSpacing;
					continue;
				}
				else if (charInt == '\n' || charInt == '\r')
				{
					if (width > TextMetrics.maxLineWidth) TextMetrics.maxLineWidth = width;
					TextMetrics.totalHeight += (lineSpacing + (glyphHeight[0] & 0xff));
					if (finalize)
					{
						if (width > textWidth) textWidth = width;
						width = 0;
						textHeight += (lineSpacing + (glyphHeight[0] & 0xff));
					}
					continue;
				}
				else
				{
					if (charInt == 1)
					{
						// Skip the page-select argument
						i++;
						continue;
					}
					else if (charInt == 2)
					{
						// Code 2 is followed by a raw part index that bypasses charIndexMap.
						i++;
						part = text[i] & 0xff;
					}
					else
					{
						// Other control bytes take no width.
						continue;
					}
				}
			}
			
			int index = part;
			
			// For a nested-frame part, the width comes from the element of that frame's first
			// part.
			if ((partFlags[part]&0xff & 0x10) != 0)
			{
				index = partFirst[partIndex[part]&0xff];
			}
			
			index = partIndex[index]&0xff;
			// Example: element width 7, part x offset 1 and spacing 1 add 7.
			width += ((advance[index]&0xff) - partOffsetX[part]) + charSpacing;
		}
		if (width > TextMetrics.maxLineWidth) TextMetrics.maxLineWidth = width;
		
		return width;
	}
	
	/**
	 * Anchors other than top-left need a measuring pass first. The page in effect on entry is
	 * restored at the end, so page codes inside the text affect only this string.
	 */
	final void drawString(Graphics graphics, byte[] text, int x, int y, int anchor)
	{
		int previousPage = currentPage;
		
		if ((anchor & (Graphics.HCENTER | Graphics.VCENTER | Graphics.RIGHT | Graphics.BOTTOM)) != 0)
		{
			measureText(text, true);
			if ((anchor & Graphics.RIGHT) != 0)
			{
				x -= textWidth;
			}
			else if ((anchor & Graphics.HCENTER) != 0)
			{
				// Example: textWidth 41 with HCENTER moves x left by 20.
				x -= textWidth >> 1;
			}
			if ((anchor & Graphics.BOTTOM) != 0)
			{
				y -= textHeight;
			}
			else if ((anchor & Graphics.VCENTER) != 0)
			{
				y -= textHeight >> 1;
			}
		}
		
		// The measuring pass may have applied '^' codes, so the entry page is put back before
		// drawing.
		currentPage = previousPage;
		GameCanvas.applyFrame(this, /*frameCode*/currentPage<<2);
		
		int aX = x;
		int aY = y;
		for (int i = textStart >= 0 ? textStart : 0, j = textEnd >= 0 ? textEnd : text.length; i < j; i++)
		{
			int widthPart;
			int charInt = text[i] & 0xff;
			
			int charMap;
			if (charInt > 32)
			{
				if (charInt != '^')
				{
					charMap = charIndexMap[charInt] & 0xff;
				}
				else
				{
					i++;
					setPageFromCode(text[i]);
					continue;
				}
			}
			else
			{
				if (charInt == 32)
				{
					aX += (advance[0] & 0xff) + charSpacing;
					continue;
				}
				else if (charInt == '\n' || charInt == '\r')
				{
					aX = x;
					aY += lineSpacing + (glyphHeight[0] & 0xff);
					continue;
				}
				
				if (charInt == 1) // select page
				{
					i++;
					// Code 1 sets the page from the next byte directly, without applyFrame;
					// measureTextRange only skips it.
					currentPage = text[i] & 0xff;
					continue;
				}
				else if (charInt == 2)
				{
					i++;
					charMap = text[i] & 0xff;
				}
				else
				{
					continue;
				}
			}
			
			widthPart = charMap;
			
			if ((partFlags[charMap] & 0x10) != 0)
			{
				widthPart = partFirst[partIndex[charMap]&0xff];
			}
			
			final int element = partIndex[widthPart]&0xff;
			SpriteFont.graphics = graphics;
			// Characters are drawn as parts of frame 0, so charMap is taken relative to
			// partFirst[0] here, while the width below reads the part at charMap itself.
			drawFramePart(/*frame*/0, charMap, aX, aY, /*flags*/0);
			aX += ((advance[element] & 0xff) - partOffsetX[charMap]) + charSpacing;
		}
		
		currentPage = previousPage;
	}
	
	
	final void resetCharSpacing(int value)
	{
		charSpacing = 1;
	}
	
	/**
	 * Measures text from start through lastIndex without disturbing the caller's textStart,
	 * textEnd or textWidth, then adds one charSpacing back so word widths add up like the gaps in
	 * a drawn line. Example: two 5-pixel characters with spacing 1 measure 11 and return 12.
	 */
	final int measureLineWidth(byte[] text, int start, int lastIndex)
	{
		int savedStart = textStart, savedEnd = textEnd, savedWidth = textWidth;
		textStart = start;
		// lastIndex is the last included index, as wrapText passes it; the +1 makes it exclusive
		// for measureText.
		textEnd = lastIndex + 1;
		measureText(text, true);
		final int width = textWidth;
		textStart = savedStart;
		textEnd = savedEnd;
		textWidth = savedWidth;
		
		return (width + charSpacing);
	}
	
	/**
	 * Greedy word wrap in place: line breaks are first turned into spaces, and then, before each
	 * word that would push the line past width, the preceding byte becomes '\n'. Returns the line
	 * count. A word wider than width stays whole on its own line, and a word at index 0 never
	 * causes a break.
	 */
	final int wrapText(byte[] text, int width)
	{
		// First, let all newlines be treated as space.
		for (int i = 0; i < text.length; i++)
		{
			if (text[i] == '\n')
			{
				text[i] = ' ';
			}
		}
		
		int lineWidth = 0;
		int lineCount = 1;
		int i, k;
		for (i = 0; i < text.length;)
		{
			if (text[i] != '\n' && text[i] != '\r')
			{
				if (text[i] == ' ')
				{
					lineWidth += (advance[0]&0xFF) + charSpacing;
					i++;
					continue;
				}
				k = i;
				// k stops on the word's last byte, just before the next separator or at the end of
				// the text.
				while (true)
				{
					if (k < text.length)
					{
						if (text[k] != ' ' && text[k] != '\n' && text[k] != '\r')
						{
							k++;
							continue;
						}
						k--;
					}
					else
					{
						k = text.length - 1;
					}
					break;
				}
				int wordWidth = measureLineWidth(text, i, k);
				// The last word gets no trailing spacing
				if (k == text.length - 1)
				{
					wordWidth -= charSpacing;
				}
				lineWidth += wordWidth;
				// Example with width 30: a 13-pixel word, a 4-pixel space and another 13-pixel
				// word total 30 and fit; the next space and word reach 47, so the space before
				// that word becomes '\n' and lineWidth restarts at 13.
				if (lineWidth > width && i > 0)
				{
					text[i - 1] = '\n'; // = ASCII 10
					lineWidth = wordWidth;
					lineCount++;
				}
				i = k + 1;
			}
			else
			{
				// After the conversion above, only '\r' reaches here; it starts a new line at
				// width 0.
				lineWidth = 0; i++;
				lineCount++;
			}
		}
		return lineCount;
	}
	
	
	final void setCurrentPage(int index)
	{
		// Indices that are not below pageCount are ignored.
		if (index < pageCount)
		{
			currentPage = index;
		}
	}
	
	final int getCurrentPage()
	{
		return currentPage;
	}
	
	/**
	 * Only the digits '0' to '9' select a page, and other bytes do nothing. A digit past the last
	 * page clamps to it: with 3 pages, '7' applies frame code 8, the code for page 2.
	 */
	final void setPageFromCode(byte charCode)
	{
		if (charCode >= '0' && charCode <= '9')
		{
			final int index = charCode - '0';
			if (index < pageCount)
			{
				GameCanvas.applyFrame(this, /*frameCode*/index<<2);
			}
			else
			{
				GameCanvas.applyFrame(this, /*frameCode*/(pageCount-1)<<2); // clamp to the last page
			}
		}
	}
}
