// Stand-in for a Vodafone V10 action table (com.vodafone.v10.graphics.j3d): the animation art is a
// blank placeholder, so every table offers 11 actions (the canvas starts 0 to 10) of 30 frames, in
// the 16.16 fixed point that the canvas counts frames in.
package com.vodafone.v10.graphics.j3d;

import java.io.IOException;

public class ActionTable
{
	public ActionTable(String name) throws IOException
	{
		Figure.read(name);
	}

	public int getNumAction()
	{
		return 11;
	}

	public int getNumFrame(int action)
	{
		return 30 << 16;
	}
}
