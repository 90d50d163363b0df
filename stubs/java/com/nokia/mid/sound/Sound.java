// stand-in for the nokia ui api sound of the phone (no registry serves it): keeps the data, the gain and
// whether it is playing, and makes no sound
package com.nokia.mid.sound;

public class Sound {
	public static final int FORMAT_TONE = 1;
	public static final int FORMAT_WAV = 5;

	// sound data
	byte data[];
	// gain, 0 to 255
	int gain = 255;
	// set while playing
	boolean playing;

	public Sound(byte data[], int type) {
		this.data = data;
	}

	public void play(int loop) {
		// Silent, and loop is ignored; playing stays set until stop, unlike a real phone, where
		// playback ends.
		this.playing = true;
	}

	public void stop() {
		this.playing = false;
	}

	public void setGain(int gain) {
		this.gain = gain;
	}
}
