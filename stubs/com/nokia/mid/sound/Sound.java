// Stand-in for Nokia's phone sound API (com.nokia.mid.sound.Sound), which no
// package registry serves. It is a device API: this plain replacement holds the
// members the program calls and plays nothing.
package com.nokia.mid.sound;

public class Sound {
    public Sound(byte[] data, int type) {
    }

    public void setGain(int gain) {
    }

    public void play(int loops) {
    }

    public void stop() {
    }
}
