/*
 * Stand-in for the Lordavia audio library (not available here): a clip of mono 16-bit PCM.
 */
package com.lordavia.audio.model;

public class Selection {
    private final short[] samples;
    private final int sampleRate;

    public Selection(short[] samples, int sampleRate) {
        this.samples = samples;
        this.sampleRate = sampleRate;
    }

    /**
     * The file extensions that the codec reads.
     */
    public static String[] getAudioExtensions() {
        return new String[]{"mp3", "wav"};
    }

    public short[] getSamples() {
        return samples;
    }

    public int getSampleRate() {
        return sampleRate;
    }
}
