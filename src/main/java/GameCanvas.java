import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The game's screen and loop: GloftCSIM's lifecycle calls set the shared state here, and the loop
 * on gameThread draws the screen each frame.
 */
final class GameCanvas extends Canvas implements Runnable
{
	static MIDlet midlet;
	static GameCanvas canvas;
	static Thread gameThread;
	static boolean paused;
	// The state that the loop is in, and the one that lifecycle messages go to; this game has one
	// state, 0.
	static int state;
	static int stateTarget;
	static SpriteFont font;
	// The suite's name, wrapped to the canvas width once the font is loaded.
	static byte[] name;

	GameCanvas()
	{
		canvas = this;
		TextMetrics.exitUrl = midlet.getAppProperty("Exit-URL");
	}

	public final void run()
	{
		try
		{
			SpriteFont spriteFont = new SpriteFont();
			SpriteFont.charIndexMap = readResource("/charmap.bin");
			spriteFont.load(readResource("/font.bin"), 0);
			name = midlet.getAppProperty("MIDlet-Name").getBytes();
			spriteFont.wrapText(name, getWidth());
			font = spriteFont;
			while (true)
			{
				if (!paused)
				{
					repaint();
					serviceRepaints();
				}
				Thread.sleep(50);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	protected final void paint(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		if (font != null)
		{
			font.setCurrentPage(0);
			font.drawString(g, name, getWidth() >> 1, getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	// Hands a lifecycle message to state target: 6 when the MIDlet is paused, 7 when it resumes.
	static void notifyState(int target, int message)
	{
		if (message == 7)
		{
			canvas.repaint();
		}
	}

	// Selects the palette page frameCode >> 2 of the font.
	static void applyFrame(SpriteFont spriteFont, int frameCode)
	{
		spriteFont.setCurrentPage(frameCode >> 2);
	}

	static byte[] readResource(String name) throws IOException
	{
		InputStream in = GameCanvas.class.getResourceAsStream(name);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int count;
		while ((count = in.read(buffer)) > 0)
		{
			out.write(buffer, 0, count);
		}
		in.close();
		return out.toByteArray();
	}
}
