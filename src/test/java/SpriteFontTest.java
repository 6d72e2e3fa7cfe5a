import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SpriteFont's jobs through the font that GameCanvas loads (boxes 5x8, char spacing 1; page 0
 * white, page 1 yellow), drawn into a black image; a font built here holds what the shipped one
 * has none of.
 */
public class SpriteFontTest
{
	private static final int WHITE = 0xFFFFFF, YELLOW = 0xFFFF00, RED = 0xFF0000, GREEN = 0x00FF00;
	private static SpriteFont font;
	private static Image image;

	@BeforeClass
	public static void loadThroughTheMidlet() throws Exception
	{
		GloftCSIMTest.start().pauseApp();
		Thread.sleep(200);
		font = GameCanvas.font;
	}

	@Before
	public void reset()
	{
		font.setCurrentPage(0);
		SpriteFont.textStart = SpriteFont.textEnd = -1;
	}

	private static Graphics blank()
	{
		image = Image.createImage(64, 32);
		Graphics g = image.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 64, 32);
		return g;
	}

	private static int pixel(int x, int y)
	{
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	// The bounds of all that is drawn: left, top, right, bottom (exclusive).
	private static int[] drawn()
	{
		int[] box = {64, 32, 0, 0};
		for (int y = 0; y < 32; y++)
		{
			for (int x = 0; x < 64; x++)
			{
				if (pixel(x, y) != 0)
				{
					box[0] = Math.min(box[0], x); box[1] = Math.min(box[1], y);
					box[2] = Math.max(box[2], x + 1); box[3] = Math.max(box[3], y + 1);
				}
			}
		}
		return box;
	}

	// Element records: 0 and 1 are regions of the shipped sheet (5x8 and 3x2 at its corner), 2 a
	// filled red and 3 an outlined green 4x4 rectangle. Part 0 is element 1 at (2, 1), part 1
	// element 2, part 2 frame 0 nested at (10, 0) and mirrored. Frame 0 is part 0 with box
	// (-3, 2, 10, 4); frame 1 is parts 1 and 2. Glyph 0 is frame 0 moved by (3, 4) with source
	// x 7, glyph 1 the same mirrored with source x 9. One map record holds 0x41.
	private static SpriteFont builtFont() throws Exception
	{
		byte[] records = {
			0, 0, 0, 0, 0, 0x20,
			4, 0, 0, 0, 0, 0, 5, 0, 8, 0, 0, 0, 0, 0, 3, 0, 2, 0,
			(byte)0xFE, 0, 0, (byte)0xFF, 0, 4, 4, (byte)0xFF, 0, (byte)0xFF, 0, 0, 4, 4,
			3, 0, 1, 2, 1, 0, 2, 0, 0, 0, 0, 10, 0, 0x11,
			2, 0, 1, 0, 0, 0, 2, 0, 1, 0, -3, 2, 10, 4, 0, 0, 0, 0,
			2, 0, 0, 7, 3, 4, 0, 0, 9, 3, 4, 1,
			1, 0, 0x41, 0, 0, 0};
		byte[] shipped = GameCanvas.readResource("/font.bin");
		// The shipped font's PNG and pages follow its header, 94 elements, 94 parts, one frame
		// and no glyph or map records.
		int pngOffset = 6 + (2 + 94 * 8) + (2 + 94 * 4) + (2 + 8) + 2 + 2;
		byte[] data = new byte[records.length + shipped.length - pngOffset];
		System.arraycopy(records, 0, data, 0, records.length);
		System.arraycopy(shipped, pngOffset, data, records.length, shipped.length - pngOffset);
		SpriteFont built = new SpriteFont();
		built.load(data, 0);
		return built;
	}

	// A one-page font whose 258x1 sheet is white at x 256 and 257 and clear elsewhere; elements 0
	// and 1 are both that 2x1 region.
	private static SpriteFont wideFont(int flags) throws Exception
	{
		IndexColorModel palette = new IndexColorModel(8, 2, new byte[]{-1, 0}, new byte[]{-1, 0}, new byte[]{-1, 0}, 1);
		BufferedImage sheet = new BufferedImage(258, 1, BufferedImage.TYPE_BYTE_INDEXED, palette);
		int[] clear = new int[256];
		Arrays.fill(clear, 1);
		sheet.getRaster().setSamples(0, 0, 256, 1, 0, clear);
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		ImageIO.write(sheet, "png", data);
		byte[] png = data.toByteArray();
		data.reset();
		data.write(new byte[]{0, 0, 0, 0, 0, (byte)flags, 2, 0, 0, 1, 0, 0, 2, 0, 1, 0, 0, 1, 0, 0, 2, 0, 1, 0,
			0, 0, 0, 0, 0, 0, 0, 0, (byte)png.length, (byte)(png.length >> 8)});
		data.write(png);
		// One page: the PNG's own palette and transparency, each with its CRC.
		data.write(new byte[]{1, 2});
		data.write(png, 41, 10);
		data.write(png, 59, 6);
		SpriteFont wide = new SpriteFont();
		wide.load(data.toByteArray(), 0);
		return wide;
	}

	@Test
	public void loadDecodesEachPageWithItsPaletteAndReleasePagesDropsThem() throws Exception
	{
		assertEquals(2, font.pageCount);
		Graphics g = blank();
		font.drawFrameIndexed(g, 0, 0, 0, 0);
		font.setCurrentPage(1);
		font.drawFrameIndexed(g, 0, 10, 0, 0);
		assertEquals(WHITE, pixel(4, 7));
		assertEquals(0, pixel(5, 7));
		assertEquals(YELLOW, pixel(10, 0));

		font.releasePages();
		g = blank();
		font.drawString(g, "!!".getBytes(), 0, 0, 0);
		assertArrayEquals(new int[]{64, 32, 0, 0}, drawn());
		font.load(GameCanvas.readResource("/font.bin"), 0);
		font.drawString(g, "!!".getBytes(), 0, 0, 0);
		assertArrayEquals(new int[]{0, 0, 11, 8}, drawn());

		// Regions past the sheet's first 256 pixels, from the sheet or from images cut out of it.
		for (int flags : new int[]{0x20, 0})
		{
			wideFont(flags).drawFrameIndexed(blank(), 1, 0, 0, 0);
			assertArrayEquals(new int[]{0, 0, 2, 1}, drawn());
		}
	}

	@Test
	public void drawStringPlacesTextByItsAnchor()
	{
		int[][] anchors = {
			{Graphics.LEFT | Graphics.TOP, 32, 16, 43, 24},
			{Graphics.HCENTER | Graphics.TOP, 27, 16, 38, 24},
			{Graphics.RIGHT | Graphics.TOP, 21, 16, 32, 24},
			{Graphics.LEFT | Graphics.VCENTER, 32, 12, 43, 20},
			{Graphics.LEFT | Graphics.BOTTOM, 32, 8, 43, 16}};
		for (int[] anchor : anchors)
		{
			font.drawString(blank(), "!!".getBytes(), 32, 16, anchor[0]);
			assertArrayEquals(new int[]{anchor[1], anchor[2], anchor[3], anchor[4]}, drawn());
		}
	}

	@Test
	public void drawStringReadsSpacesBreaksPagesAndControlCodes()
	{
		// A space moves 6, code 3 is skipped, a line break starts the next line at x.
		font.drawString(blank(), "!\3 !\n!".getBytes(), 0, 0, 0);
		assertEquals(WHITE, pixel(12, 0));
		assertEquals(0, pixel(6, 0));
		assertEquals(WHITE, pixel(0, 8 + font.getLineSpacing()));

		// '^1' switches to page 1 for the rest of the string, code 1 selects the page by value
		// and code 2 draws the part that follows it, even 32; the page in force is kept.
		font.drawString(blank(), "!^1!\1\0!\2 ^1".getBytes(), 0, 0, 0);
		assertEquals(WHITE, pixel(0, 0));
		assertEquals(YELLOW, pixel(6, 0));
		assertEquals(WHITE, pixel(12, 0));
		assertEquals(WHITE, pixel(18, 0));
		assertEquals(0, font.getCurrentPage());
	}

	@Test
	public void measureTextAndRangesGiveWidthsAndHeights()
	{
		font.measureText("!! !".getBytes(), true);
		assertEquals(23, SpriteFont.textWidth);
		SpriteFont.textStart = 1;
		SpriteFont.textEnd = 2;
		font.measureText("!! !".getBytes(), true);
		assertEquals(5, SpriteFont.textWidth);
		SpriteFont.textStart = SpriteFont.textEnd = -1;

		int line = 8 + font.getLineSpacing();
		assertEquals(6, font.measureTextRange("!!\n!".getBytes(), 0, -1, true, true));
		assertEquals(12, TextMetrics.maxLineWidth);
		assertEquals(8 + line, TextMetrics.totalHeight);
		assertEquals(18, font.measureTextRange("!!\n!".getBytes(), -1, 99, true, false));
		assertEquals(18, TextMetrics.maxLineWidth);

		// '^' adds no width, and switches the page only when frames apply.
		assertEquals(12, font.measureTextRange("!^1!".getBytes(), 0, -1, false, true));
		assertEquals(0, font.getCurrentPage());
		font.measureTextRange("!^1!".getBytes(), 0, -1, true, true);
		assertEquals(1, font.getCurrentPage());

		assertEquals(12, font.measureLineWidth("!! !".getBytes(), 0, 1));

		font.resetLineSpacing(0);
		font.resetCharSpacing(0);
		assertEquals(3, font.getLineSpacing());
		font.measureTextRange("!!\n!".getBytes(), 0, -1, true, true);
		assertEquals(19, TextMetrics.totalHeight);
		assertEquals(12, TextMetrics.maxLineWidth);
	}

	@Test
	public void wrapTextBreaksLinesToFitTheWidth() throws Exception
	{
		byte[] text = "!! !! !!".getBytes();
		assertEquals(3, font.wrapText(text, 20));
		assertEquals("!!\n!!\n!!", new String(text));

		text = "!! !!\n!!".getBytes();
		assertEquals(2, font.wrapText(text, 30));
		assertEquals("!! !!\n!!", new String(text));

		// The first word stays on the first line even when it is wider.
		assertEquals(1, font.wrapText("!!!!".getBytes(), 3));

		// Spaces take the char spacing, whatever the parts hold ('!' is 2 wide in the built font).
		text = "!! !! !!".getBytes();
		assertEquals(2, builtFont().wrapText(text, 14));
		assertEquals("!! !!\n!!", new String(text));
	}

	@Test
	public void framesGlyphsAndRectanglesDraw() throws Exception
	{
		// Fonts with rectangles load again and again.
		SpriteFont built = builtFont();
		for (int load = 0; load < 60; load++)
		{
			built = builtFont();
		}
		built.drawFrame(blank(), 0, 20, 10, 0, 0, 0);
		assertArrayEquals(new int[]{22, 11, 25, 13}, drawn());

		// The nested frame is mirrored about its anchor at x 30.
		built.drawFrame(blank(), 1, 20, 10, 0, 0, 0);
		assertEquals(RED, pixel(20, 10));
		assertEquals(WHITE, pixel(25, 11));
		assertArrayEquals(new int[]{20, 10, 28, 14}, drawn());

		built.drawGlyph(blank(), 0, 0, 20, 10, 0, 0, 0);
		assertArrayEquals(new int[]{25, 15, 28, 17}, drawn());
		built.drawGlyph(blank(), 0, 1, 20, 10, 0, 0, 0);
		assertArrayEquals(new int[]{18, 15, 21, 17}, drawn());
		built.drawGlyph(blank(), 0, 0, 20, 10, 1, 0, 0);
		assertArrayEquals(new int[]{12, 15, 15, 17}, drawn());

		built.drawFrameIndexed(blank(), 3, 5, 5, 0);
		assertEquals(GREEN, pixel(5, 5));
		assertEquals(0, pixel(7, 7));
		assertArrayEquals(new int[]{5, 5, 10, 10}, drawn());

		assertEquals(9, built.getGlyphSrcX(0, 1));
		assertEquals(0x41, built.getCharGlyph(0));
	}

	@Test
	public void boxesAreFixedPointAndMirrored() throws Exception
	{
		SpriteFont built = builtFont();
		int[] box = new int[4];
		built.computeFrameBox(box, 0, 20, 0, 0, 0, 0);
		assertArrayEquals(new int[]{17 << 8, 2 << 8, 27 << 8, 6 << 8}, box);
		built.computeFrameBox(box, 0, 20, 0, 3, 0, 0);
		assertArrayEquals(new int[]{13 << 8, -6 << 8, 23 << 8, -2 << 8}, box);
		built.computeGlyphBox(box, 0, 1, 0, 0, 0, 0, 0);
		assertArrayEquals(new int[]{-7 << 8, 2 << 8, 3 << 8, 6 << 8}, box);
	}

	@Test
	public void pagesAreSelectedByIndexCodeAndFrame()
	{
		font.setCurrentPage(1);
		font.setCurrentPage(2);
		assertEquals(1, font.getCurrentPage());
		font.setPageFromCode((byte)'0');
		assertEquals(0, font.getCurrentPage());
		font.setPageFromCode((byte)'9');
		assertEquals(1, font.getCurrentPage());
		font.setPageFromCode((byte)'x');
		assertEquals(1, font.getCurrentPage());
		GameCanvas.applyFrame(font, 3);
		assertEquals(0, font.getCurrentPage());
		GameCanvas.applyFrame(font, 1 << 2);
		assertEquals(1, font.getCurrentPage());
	}
}
