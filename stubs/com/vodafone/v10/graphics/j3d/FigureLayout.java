// Stand-in for a Vodafone V10 figure layout (com.vodafone.v10.graphics.j3d): holds where the flat
// marker of a figure goes and its scale; the transform is not rendered, so it is not kept.
package com.vodafone.v10.graphics.j3d;

public class FigureLayout
{
	private int centerX;
	private int centerY;
	private int scaleX;

	public void setAffineTrans(AffineTrans trans)
	{
	}

	public void setCenter(int x, int y)
	{
		centerX = x;
		centerY = y;
	}

	public void setScale(int x, int y)
	{
		scaleX = x;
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
