/*
 * Creates the GameCanvas on the first startApp only, so a resume after a pause shows the same
 * canvas and game state again.
 */
package dorverel.game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: builds the GameCanvas once and shows it. quit() ends the MIDlet.
 */
public final class midlet extends MIDlet
{
	public GameCanvas canvas;

	protected final void startApp()
	{
		if (canvas == null)
			canvas = new GameCanvas(this);
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected final void pauseApp()
	{
	}

	protected final void destroyApp(boolean unconditional)
	{
	}

	public final void quit()
	{
		destroyApp(true);
		notifyDestroyed();
	}
}
