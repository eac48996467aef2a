// Stand-in for the phone's Nokia UI API (a device API that no registry serves): the lights and
// the vibrator. It does no device work; each call prints one line naming it and its arguments.
package com.nokia.mid.ui;

public class DeviceControl {

	public static void setLights(int num, int level) {
		System.out.println("DeviceControl.setLights(" + num + ", " + level + ")");
	}

	public static void startVibra(int freq, long duration) {
		System.out.println("DeviceControl.startVibra(" + freq + ", " + duration + ")");
	}
}
