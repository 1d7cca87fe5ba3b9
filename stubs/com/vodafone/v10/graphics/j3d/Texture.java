// Stand-in for a Vodafone V10 texture (com.vodafone.v10.graphics.j3d): the renderer is not rebuilt,
// so it only checks that its file is in the jar.
package com.vodafone.v10.graphics.j3d;

import java.io.IOException;

public class Texture
{
	public Texture(String name, boolean forModel) throws IOException
	{
		Figure.read(name);
	}
}
