// Stand-in for the Vodafone V10 device control (com.vodafone.v10.system.device): the devices (4 is
// the vibrator) are not rebuilt; a line is printed when one goes on or off.
package com.vodafone.v10.system.device;

import java.util.HashSet;
import java.util.Set;

public class DeviceControl
{
	private static final DeviceControl DEFAULT = new DeviceControl();
	private final Set<Integer> active = new HashSet<Integer>();

	public static DeviceControl getDefaultDeviceControl()
	{
		return DEFAULT;
	}

	public synchronized void setDeviceActive(int device, boolean on)
	{
		if (on ? active.add(device) : active.remove(device))
		{
			System.out.println("device " + device + (device == 4 ? " (vibrator)" : "") + (on ? " on" : " off"));
		}
	}
}
