// Stand-in for the handset's MIDP Canvas (javax.microedition.lcdui): repaint() asks for one paint
// on the AWT event thread (requests made before it runs are merged), into one screen image that
// keeps the last frame, as the phone's screen does. Works headless.
package javax.microedition.lcdui;

import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public abstract class Canvas extends Displayable
{
	/**
	 * Fixed 240 x 240; MIDP sizes a canvas to the display.
	 */
	private final BufferedImage screen = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
	private boolean paintPending;

	protected abstract void paint(Graphics g);

	public void keyPressed(int keyCode)
	{
	}

	public final void repaint()
	{
		synchronized (screen)
		{
			if (paintPending)
			{
				return;
			}
			paintPending = true;
		}
		EventQueue.invokeLater(new Runnable()
		{
			public void run()
			{
				synchronized (screen)
				{
					paintPending = false;
				}
				Graphics2D g = screen.createGraphics();
				try
				{
					paint(new Graphics(g));
				}
				finally
				{
					g.dispose();
				}
			}
		});
	}

	/** For the launcher: the screen as last painted. */
	public BufferedImage getScreen()
	{
		return screen;
	}
}
