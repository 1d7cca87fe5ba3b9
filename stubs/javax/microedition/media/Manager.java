// Stand-in for the handset's MMAPI Manager (javax.microedition.media): players of sounds in the jar.
package javax.microedition.media;

import java.io.IOException;

import javax.microedition.io.Connector;

public class Manager
{
	/** "resource:///path" only; missing: IOException. */
	public static Player createPlayer(String locator) throws IOException
	{
		Connector.openInputStream(locator).close();
		return new Player(locator);
	}
}
