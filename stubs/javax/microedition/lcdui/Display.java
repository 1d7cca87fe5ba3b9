// Stand-in for the handset's MIDP Display (javax.microedition.lcdui): one per MIDlet, holding the
// Displayable that the launcher shows.
package javax.microedition.lcdui;

import java.util.IdentityHashMap;
import java.util.Map;

import javax.microedition.midlet.MIDlet;

public class Display
{
	private static final Map<MIDlet, Display> displays = new IdentityHashMap<MIDlet, Display>();
	private Displayable current;

	public static synchronized Display getDisplay(MIDlet midlet)
	{
		Display display = displays.get(midlet);
		if (display == null)
		{
			display = new Display();
			displays.put(midlet, display);
		}
		return display;
	}

	public void setCurrent(Displayable displayable)
	{
		current = displayable;
	}

	public Displayable getCurrent()
	{
		return current;
	}
}
