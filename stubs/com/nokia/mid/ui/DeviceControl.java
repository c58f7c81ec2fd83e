/*
 * Stand-in for the phone's vibrator from Nokia's UI API, which no package registry serves. It only
 * prints the call, so that a run in the emulator shows when the phone would vibrate.
 */
package com.nokia.mid.ui;

public class DeviceControl {
	public static void startVibra(int freq, long duration) {
		System.out.println("vibra " + freq + " " + duration + " ms");
	}
}
