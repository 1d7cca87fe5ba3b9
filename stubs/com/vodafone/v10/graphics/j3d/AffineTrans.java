// Stand-in for a Vodafone V10 affine transform (com.vodafone.v10.graphics.j3d): the renderer is not
// rebuilt and the flat markers ignore rotation and view, so there is nothing to keep.
package com.vodafone.v10.graphics.j3d;

public class AffineTrans
{
	public void setViewTrans(Vector3D position, Vector3D direction, Vector3D up)
	{
	}

	public void rotationX(int angle)
	{
	}

	public void rotationY(int angle)
	{
	}

	public void rotationZ(int angle)
	{
	}

	public void multiply(AffineTrans left, AffineTrans right)
	{
	}
}
