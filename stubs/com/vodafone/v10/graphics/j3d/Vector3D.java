// Stand-in for a Vodafone V10 vector (com.vodafone.v10.graphics.j3d): the renderer is not rebuilt
// and nothing reads a vector's values, so none are kept.
package com.vodafone.v10.graphics.j3d;

public class Vector3D
{
	public Vector3D(int x, int y, int z)
	{
	}
}
