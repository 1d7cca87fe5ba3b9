// Stand-in for the handset's MIDP Font (javax.microedition.lcdui), measured with Java SE's fonts.
package javax.microedition.lcdui;

import java.awt.FontMetrics;
import java.awt.image.BufferedImage;

/**
 * One fixed 12-point Java sans-serif font; MIDP uses the handset's own.
 */
public class Font
{
	private static final Font DEFAULT = new Font(new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 12));
	final java.awt.Font awtFont;
	private final FontMetrics metrics;

	private Font(java.awt.Font awtFont)
	{
		this.awtFont = awtFont;
		this.metrics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics().getFontMetrics(awtFont);
	}

	public static Font getDefaultFont()
	{
		return DEFAULT;
	}

	public int getHeight()
	{
		return metrics.getHeight();
	}

	public int stringWidth(String text)
	{
		return metrics.stringWidth(text);
	}

	int getAscent()
	{
		return metrics.getAscent();
	}
}
