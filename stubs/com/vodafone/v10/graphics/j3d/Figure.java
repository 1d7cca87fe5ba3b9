// Stand-in for a Vodafone V10 3D figure (com.vodafone.v10.graphics.j3d): the renderer is not
// rebuilt, so a figure only checks that its model file is in the jar and keeps its posture, which
// labels its flat marker; the texture is not drawn.
package com.vodafone.v10.graphics.j3d;

import java.io.IOException;

import javax.microedition.io.Connector;

public class Figure
{
	private final String name;
	private int action;
	private int frame;

	public Figure(String name) throws IOException
	{
		read(name);
		this.name = name.substring(name.lastIndexOf('/') + 1);
	}

	/** Reads a resource of the jar; missing: IOException. */
	static void read(String name) throws IOException
	{
		Connector.openInputStream("resource:///" + name).close();
	}

	public void setTexture(Texture texture)
	{
	}

	/** frame is in 16.16 fixed point. */
	public void setPosture(ActionTable table, int action, int frame)
	{
		this.action = action;
		this.frame = frame;
	}

	/** The marker's label: file name, action and whole frame. */
	public String toString()
	{
		return name + " " + action + ":" + (frame >> 16);
	}
}
