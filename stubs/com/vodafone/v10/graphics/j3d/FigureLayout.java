// Stand-in for a Vodafone V10 figure layout (com.vodafone.v10.graphics.j3d): holds where the flat
// marker of a figure goes and its scale; the transform is kept but not rendered.
package com.vodafone.v10.graphics.j3d;

public class FigureLayout
{
	private AffineTrans trans;
	private int centerX;
	private int centerY;
	private int scaleX;
	private int scaleY;

	public void setAffineTrans(AffineTrans trans)
	{
		this.trans = trans;
	}

	public void setCenter(int x, int y)
	{
		centerX = x;
		centerY = y;
	}

	public void setScale(int x, int y)
	{
		scaleX = x;
		scaleY = y;
	}

	public int getCenterX()
	{
		return centerX;
	}

	public int getCenterY()
	{
		return centerY;
	}

	public int getScaleX()
	{
		return scaleX;
	}
}
