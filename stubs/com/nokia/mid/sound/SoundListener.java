/*
 * Stand-in for the phone's Nokia UI API (no registry serves it).
 */
package com.nokia.mid.sound;

public interface SoundListener {
	void soundStateChanged(Sound sound, int event);
}
