/*
 * Stand-in for the phone's Nokia UI API (no registry serves it): there are no lights to set and
 * no motor, so a vibration is printed as one line.
 */
package com.nokia.mid.ui;

public class DeviceControl {
	public static void setLights(int num, int level) {
	}

	public static void startVibra(int freq, long duration) {
		System.out.println("vibra " + freq + " " + duration + "ms");
	}
}
