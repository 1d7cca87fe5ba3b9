// Stand-in for the handset's MIDP Image (javax.microedition.lcdui): images read from the jar.
package javax.microedition.lcdui;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.microedition.io.Connector;

public class Image
{
	final BufferedImage image;

	private Image(BufferedImage image)
	{
		this.image = image;
	}

	/** A name with or without a leading '/' is read from the jar's root; missing: IOException. */
	public static Image createImage(String name) throws IOException
	{
		InputStream in = Connector.openInputStream("resource:///" + (name.startsWith("/") ? name.substring(1) : name));
		try
		{
			BufferedImage image = ImageIO.read(in);
			if (image == null)
			{
				throw new IOException("not an image: " + name);
			}
			return new Image(image);
		}
		finally
		{
			in.close();
		}
	}

	public int getWidth()
	{
		return image.getWidth();
	}

	public int getHeight()
	{
		return image.getHeight();
	}
}
