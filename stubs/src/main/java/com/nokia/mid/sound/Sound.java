// Stand-in for the phone's Nokia UI API (a device API that no registry serves): the speaker.
// It reads no tune format and does no device work; each call prints one line naming it and its
// arguments.
package com.nokia.mid.sound;

public class Sound {

	public Sound(byte[] data, int type) {
		System.out.println("Sound(" + data.length + " bytes, " + type + ")");
	}

	public void setGain(int gain) {
		System.out.println("Sound.setGain(" + gain + ")");
	}

	public void play(int loop) {
		System.out.println("Sound.play(" + loop + ")");
	}
}
