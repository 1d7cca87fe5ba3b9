// Stand-in for Vodafone V10 3D effects (com.vodafone.v10.graphics.j3d): the renderer is not
// rebuilt, so there is nothing to hold.
package com.vodafone.v10.graphics.j3d;

public class Effect3D
{
}
