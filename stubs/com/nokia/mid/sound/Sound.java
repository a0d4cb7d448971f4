/*
 * Stand-in for the phone's Nokia UI API (no registry serves it). It makes no sound: play tells
 * the listener that the sound is playing and then that it has stopped, stop that it has stopped.
 */
package com.nokia.mid.sound;

public class Sound {
	public static final int FORMAT_TONE = 1;
	public static final int SOUND_PLAYING = 0;
	public static final int SOUND_STOPPED = 1;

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
		tell(SOUND_PLAYING);
		tell(SOUND_STOPPED);
	}

	public void stop() {
		tell(SOUND_STOPPED);
	}

	private void tell(int event) {
		if (listener != null) {
			listener.soundStateChanged(this, event);
		}
	}
}
