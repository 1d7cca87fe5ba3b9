// Stand-in for the handset's Generic Connection Framework (javax.microedition.io): only
// "resource:///path" URLs, read from the jar (the class path).
package javax.microedition.io;

import java.io.IOException;
import java.io.InputStream;

public class Connector
{
	private static final String RESOURCE = "resource:///";

	public static InputStream openInputStream(String url) throws IOException
	{
		InputStream in = url.startsWith(RESOURCE) ? Connector.class.getClassLoader().getResourceAsStream(url.substring(RESOURCE.length())) : null;
		if (in == null)
		{
			throw new IOException("no such resource: " + url);
		}
		return in;
	}
}
