// Stand-in for the Vodafone V10 3D renderer's Graphics3D (com.vodafone.v10.graphics.j3d); the
// handset's Graphics implements it (see javax.microedition.lcdui.Graphics).
package com.vodafone.v10.graphics.j3d;

public interface Graphics3D
{
	void drawFigure(Figure figure, int x, int y, FigureLayout layout, Effect3D effect);
}
