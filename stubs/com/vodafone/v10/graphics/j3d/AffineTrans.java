// Stand-in for a Vodafone V10 affine transform (com.vodafone.v10.graphics.j3d): the renderer is not
// rebuilt and the flat markers ignore rotation, so it only holds what the canvas gives it.
package com.vodafone.v10.graphics.j3d;

public class AffineTrans
{
	private Vector3D[] view;
	private int[] rotation = new int[3];
	private AffineTrans[] product;

	public void setViewTrans(Vector3D position, Vector3D direction, Vector3D up)
	{
		view = new Vector3D[] { position, direction, up };
	}

	public void rotationX(int angle)
	{
		rotation[0] = angle;
	}

	public void rotationY(int angle)
	{
		rotation[1] = angle;
	}

	public void rotationZ(int angle)
	{
		rotation[2] = angle;
	}

	public void multiply(AffineTrans left, AffineTrans right)
	{
		product = new AffineTrans[] { left, right };
	}
}
