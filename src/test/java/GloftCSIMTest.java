/*
 * Runs the MIDlet in MicroEmulator's headless runner and checks each lifecycle step through
 * GameCanvas's static fields and through frames captured from the emulator display. start launches
 * the emulator, waits for the game thread to load the font, and reads the emulator context so
 * tests can listen for repaints. All tests share the one MIDlet started in startMidlet, and name
 * order runs start, then pause and resume, then exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import javax.microedition.lcdui.Display;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/**
 * The MIDlet's lifecycle, run in MicroEmulator with a test descriptor; the exit test ends the
 * MIDlet, so it runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GloftCSIMTest
{
	private static GloftCSIM midlet;
	private static EmulatorContext emulator;

	// Starts the MIDlet as the runtime does and waits until its game thread has loaded the font.
	static GloftCSIM start() throws Exception
	{
		Headless.main(new String[]{"--appclassloader", "system", "--propertiesjad", "src/test/resources/test.jad", "GloftCSIM"});
		// Polls up to 200 times at 50 ms, about ten seconds; if the font never loads, the loop
		// simply ends and later assertions fail.
		for (int i = 0; i < 200 && GameCanvas.font == null; i++)
		{
			Thread.sleep(50);
		}
		// emulatorContext is a private field of Common, so reflection is the way to reach the
		// display component that the repaint listeners attach to.
		Field context = Common.class.getDeclaredField("emulatorContext");
		context.setAccessible(true);
		emulator = (EmulatorContext)context.get(MIDletBridge.getMicroEmulator());
		return (GloftCSIM)GameCanvas.midlet;
	}

	@BeforeClass
	public static void startMidlet() throws Exception
	{
		midlet = start();
	}

	@Test
	public void lifecycle1StartShowsTheSuiteNameWrappedAndCentred() throws Exception
	{
		GameCanvas canvas = GameCanvas.canvas;
		Thread thread = GameCanvas.gameThread;
		assertSame(canvas, Display.getDisplay(midlet).getCurrent());
		assertTrue(thread.isAlive());
		final AtomicReference<int[]> frame = new AtomicReference<int[]>();
		// The clone keeps the pixels as they were when the listener ran, not as later frames leave
		// them.
		emulator.getDisplayComponent().addDisplayRepaintListener(image -> frame.set(image.getData().clone()));
		for (int i = 0; i < 100 && frame.get() == null; i++)
		{
			Thread.sleep(20);
		}

		// The display holds the canvas between the emulator's white bars; the name is drawn in
		// white boxes on the cleared (black) canvas.
		int width = emulator.getDisplayComponent().getDisplayImage().getWidth();
		int[] pixels = frame.get();
		int canvasTop = 0;
		// Walks down column 0 past the non-black bar until the first black pixel, which is the
		// canvas's top row.
		while ((pixels[canvasTop * width] & 0xFFFFFF) != 0)
		{
			canvasTop++;
		}
		int left = width, right = 0, top = Integer.MAX_VALUE, bottom = 0;
		for (int y = canvasTop; y < canvasTop + canvas.getHeight(); y++)
		{
			for (int x = 0; x < width; x++)
			{
				if ((pixels[y * width + x] & 0xFFFFFF) == 0xFFFFFF)
				{
					left = Math.min(left, x); right = Math.max(right, x + 1);
					top = Math.min(top, y); bottom = Math.max(bottom, y + 1);
				}
			}
		}
		// Two lines of 8 pixels, the widest no wider than the canvas, centred on its middle.
		assertEquals(canvasTop + canvas.getHeight() / 2 - 8, top);
		assertEquals(16, bottom - top);
		assertTrue(right - left <= canvas.getWidth());
		// The two margins may differ by one pixel when the free width is odd; for a 176-wide
		// canvas and 100-wide text, both margins are 38.
		assertEquals(left, canvas.getWidth() - right, 1);

		// A second startApp while running must reuse the existing canvas and thread rather than
		// create new ones.
		midlet.startApp();
		assertSame(canvas, GameCanvas.canvas);
		assertSame(thread, GameCanvas.gameThread);
	}

	@Test
	public void lifecycle2PauseStopsDrawingAndResumeDrawsAgain() throws Exception
	{
		final AtomicInteger frames = new AtomicInteger();
		emulator.getDisplayComponent().addDisplayRepaintListener(image -> frames.incrementAndGet());
		Thread.sleep(200);
		assertTrue(frames.get() > 0);

		// Only states 0, 1 and 10 can be paused.
		GameCanvas.state = 2;
		midlet.pauseApp();
		assertFalse(GameCanvas.paused);
		GameCanvas.state = 0;

		midlet.pauseApp();
		assertTrue(GameCanvas.paused);
		// The extra sleep lets a frame already in flight finish before the counter is zeroed.
		Thread.sleep(200);
		frames.set(0);
		Thread.sleep(300);
		assertEquals(0, frames.get());

		midlet.startApp();
		assertFalse(GameCanvas.paused);
		Thread.sleep(300);
		assertTrue(frames.get() > 0);
	}

	@Test
	public void lifecycle3ExitHandsTheExitUrlToTheHostAndEnds() throws Exception
	{
		assertEquals("http://localhost/exit", TextMetrics.exitUrl);
		final AtomicReference<String> request = new AtomicReference<String>();
		// compareAndSet keeps only the first message's text, so later messages cannot replace the
		// exit request.
		Message.addListener((level, title, text, throwable) -> request.compareAndSet(null, text));

		midlet.destroyApp(true);
		for (int i = 0; i < 100 && request.get() == null; i++)
		{
			Thread.sleep(20);
		}
		assertTrue(request.get(), request.get().endsWith("http://localhost/exit"));
		// Once destroyApp has run, the bridge no longer reports this MIDlet as current.
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}
}
