// Stand-in for the handset's MIDP Graphics (javax.microedition.lcdui), drawing with Java 2D. As on
// the handset it is also the Graphics3D that figures are drawn with; the 3D renderer is not
// rebuilt: a figure is a flat marker labelled with its file name, action and frame.
package javax.microedition.lcdui;

import java.awt.Color;
import java.awt.Graphics2D;

import com.vodafone.v10.graphics.j3d.Effect3D;
import com.vodafone.v10.graphics.j3d.Figure;
import com.vodafone.v10.graphics.j3d.FigureLayout;
import com.vodafone.v10.graphics.j3d.Graphics3D;

public class Graphics implements Graphics3D
{
	private final Graphics2D g;
	private Font font;

	Graphics(Graphics2D g)
	{
		this.g = g;
		setFont(Font.getDefaultFont());
		g.setColor(Color.BLACK);
	}

	public void setFont(Font font)
	{
		this.font = font;
		g.setFont(font.awtFont);
	}

	public void setColor(int rgb)
	{
		g.setColor(new Color(rgb & 0xFFFFFF));
	}

	public void setColor(int red, int green, int blue)
	{
		g.setColor(new Color(red, green, blue));
	}

	public void fillRect(int x, int y, int width, int height)
	{
		g.fillRect(x, y, width, height);
	}

	public void drawRect(int x, int y, int width, int height)
	{
		g.drawRect(x, y, width, height);
	}

	public void drawLine(int x1, int y1, int x2, int y2)
	{
		g.drawLine(x1, y1, x2, y2);
	}

	public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight)
	{
		g.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
	}

	public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight)
	{
		g.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
	}

	/** Anchor 0 is read as top-left, as MIDP does: y is the top of the text. */
	public void drawString(String text, int x, int y, int anchor)
	{
		// Other anchors are ignored here; MIDP positions the text by them.
		g.drawString(text, x, y + font.getAscent());
	}

	public void drawImage(Image image, int x, int y, int anchor)
	{
		// The anchor is ignored: always top-left, unlike MIDP.
		g.drawImage(image.image, x, y, null);
	}

	public void setClip(int x, int y, int width, int height)
	{
		g.setClip(x, y, width, height);
	}

	/** A grey square at the layout's centre, 1 px per 16 units of scale, with the figure's label. */
	public void drawFigure(Figure figure, int x, int y, FigureLayout layout, Effect3D effect)
	{
		int size = Math.abs(layout.getScaleX()) / 16;
		int left = layout.getCenterX() + x - size / 2;
		int top = layout.getCenterY() + y - size / 2;
		Color color = g.getColor();
		g.setColor(Color.GRAY);
		g.fillRect(left, top, size, size);
		g.setColor(Color.BLACK);
		g.drawRect(left, top, size, size);
		g.drawString(figure.toString(), left, top);
		g.setColor(color);
	}
}
