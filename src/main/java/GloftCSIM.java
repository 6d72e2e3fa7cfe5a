/*
 * Glue between the MIDlet lifecycle and GameCanvas. startApp records the MIDlet and, once only,
 * creates and shows the shared canvas and starts its thread; when resuming from a pause, it clears
 * the flag and notifies the state target. pauseApp pauses only from a few game states. destroyApp
 * opens the exit URL, if one is set, before exiting.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftCSIM extends MIDlet
{
	public final void startApp()
	{
		GameCanvas.midlet = this;
		
		if (GameCanvas.canvas == null)
		{
			new GameCanvas();
			Display.getDisplay(this).setCurrent(GameCanvas.canvas);
		}
		
		if (GameCanvas.gameThread == null)
		{
			GameCanvas.gameThread = new Thread(GameCanvas.canvas);
			GameCanvas.gameThread.start();
		}
		
		if (GameCanvas.paused)
		{
			System.gc();
			GameCanvas.paused = false;
			GameCanvas.notifyState(GameCanvas.stateTarget, 7);
		}
	}

	public final void pauseApp()
	{
		if (!GameCanvas.paused)
		{
			// Only states 0, 1 and 10 can be paused
			switch (GameCanvas.state)
			{
				case 0:
				case 1:
				case 10:
				{
					System.gc();
					GameCanvas.paused = true;
					GameCanvas.notifyState(GameCanvas.stateTarget, 6);
					break;
				}
			}
		}
	}

	public final void destroyApp(boolean unconditional)
	{
		if (TextMetrics.exitUrl != null)
		{
			try
			{
				// A failure to open the URL is ignored, so the MIDlet still exits.
				GameCanvas.midlet.platformRequest(TextMetrics.exitUrl);
			}
			catch (Exception ex)
			{
			}
		}
		
		Display.getDisplay(this).setCurrent(null);
		this.notifyDestroyed();
	}
}
