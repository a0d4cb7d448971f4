/*
 * Stand-in for the phone's Nokia UI API (no registry serves it). It makes no sound: play tells
 * the listener that the sound is playing (0) and then that it has stopped (1), stop that it has
 * stopped.
 */
package com.nokia.mid.sound;

public class Sound {
	public static final int FORMAT_TONE = 1;

	private SoundListener listener;

	public Sound(int freq, long duration) {
	}

	public void init(byte[] data, int type) {
	}

	public void init(int freq, long duration) {
	}

	public void setSoundListener(SoundListener listener) {
		this.listener = listener;
	}

	public void play(int loop) {
		tell(0);
		tell(1);
	}

	public void stop() {
		tell(1);
	}

	private void tell(int event) {
		if (listener != null) {
			listener.soundStateChanged(this, event);
		}
	}
}
