// Stand-in for a Vodafone V10 vector (com.vodafone.v10.graphics.j3d): holds its three values.
package com.vodafone.v10.graphics.j3d;

public class Vector3D
{
	public int x;
	public int y;
	public int z;

	public Vector3D(int x, int y, int z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
