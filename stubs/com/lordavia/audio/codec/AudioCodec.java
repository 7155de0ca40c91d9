/*
 * Stand-in for the Lordavia audio library (not available here): WAV and MP3 in, mono 16-bit
 * samples out; mixing; WAV writing.
 */
package com.lordavia.audio.codec;

import com.lordavia.audio.model.Selection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.decoder.SampleBuffer;

public class AudioCodec {
    /**
     * Decodes a .wav or .mp3 file to mono samples.
     */
    public static Selection read(File file) throws IOException {
        String name = file.getName().toLowerCase();
        if (name.endsWith(".wav")) {
            return readWav(file);
        } else if (name.endsWith(".mp3")) {
            return readMp3(file);
        }
        throw new IOException("Not an audio file: " + file);
    }

    /**
     * Writes a 16-bit mono PCM WAV file.
     */
    public static void writeWav(Selection selection, File file) throws IOException {
        short[] samples = selection.getSamples();
        int rate = selection.getSampleRate(), size = samples.length * 2;
        ByteBuffer buf = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
        buf.put("RIFF".getBytes()).putInt(36 + size).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(size).asShortBuffer().put(samples);
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(buf.array());
        } finally {
            out.close();
        }
    }

    /**
     * Adds the clip into the samples, clipping sums to 16 bits; sample i takes clip sample
     * i * clipRate / sampleRate.
     */
    public static void mix(short[] samples, int sampleRate, Selection clip) {
        short[] added = clip.getSamples();
        for (int i = 0; i < samples.length; i++) {
            long j = (long) i * clip.getSampleRate() / sampleRate;
            if (j >= added.length) {
                break;
            }
            samples[i] = (short) Math.max(-32768, Math.min(32767, samples[i] + added[(int) j]));
        }
    }

    private static Selection readWav(File file) throws IOException {
        byte[] data = new byte[(int) file.length()];
        RandomAccessFile in = new RandomAccessFile(file, "r");
        try {
            in.readFully(data);
        } finally {
            in.close();
        }
        ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        if (data.length < 12 || !(tag(data, 0) + tag(data, 8)).equals("RIFFWAVE")) {
            throw new IOException("Not a WAV file");
        }
        int format = 0, channels = 0, rate = 0, bits = 0;
        for (int pos = 12; pos + 8 <= data.length; ) {
            String id = tag(data, pos);
            int size = buf.getInt(pos + 4);
            pos += 8;
            if (size < 0 || size > data.length - pos) {
                throw new IOException("Truncated WAV file");
            } else if (id.equals("fmt ") && size >= 16) {
                format = buf.getShort(pos);
                channels = buf.getShort(pos + 2);
                rate = buf.getInt(pos + 4);
                bits = buf.getShort(pos + 14);
            } else if (id.equals("data")) {
                if (format != 1 || channels < 1 || channels > 2 || (bits != 8 && bits != 16)) {
                    throw new IOException("Not 8 or 16-bit PCM");
                }
                int bytes = bits / 8;
                short[] samples = new short[size / bytes / channels];
                for (int i = 0, p = pos; i < samples.length; i++) {
                    int sum = 0;
                    for (int c = 0; c < channels; c++, p += bytes) {
                        sum += bytes == 1 ? ((data[p] & 0xFF) - 128) << 8 : buf.getShort(p);
                    }
                    samples[i] = (short) (sum / channels);
                }
                return new Selection(samples, rate);
            }
            pos += size + (size & 1);
        }
        throw new IOException("No PCM data");
    }

    private static String tag(byte[] data, int pos) {
        return new String(data, pos, 4);
    }

    private static Selection readMp3(File file) throws IOException {
        FileInputStream in = new FileInputStream(file);
        short[] samples = new short[0];
        int count = 0, rate = 0;
        try {
            Bitstream bitstream = new Bitstream(in);
            Decoder decoder = new Decoder();
            for (Header header; (header = bitstream.readFrame()) != null; bitstream.closeFrame()) {
                SampleBuffer out = (SampleBuffer) decoder.decodeFrame(header, bitstream);
                rate = header.frequency();
                int channels = out.getChannelCount(), length = out.getBufferLength() / channels;
                if (count + length > samples.length) {
                    samples = Arrays.copyOf(samples, 2 * (count + length));
                }
                // The first and last channel: mono stays, stereo is averaged.
                for (int i = 0; i < length * channels; i += channels) {
                    samples[count++] = (short) ((out.getBuffer()[i] + out.getBuffer()[i + channels - 1]) / 2);
                }
            }
        } catch (JavaLayerException e) {
            throw new IOException("Bad MP3 file", e);
        } finally {
            in.close();
        }
        if (rate == 0) {
            throw new IOException("No MP3 frames");
        }
        return new Selection(Arrays.copyOf(samples, count), rate);
    }
}
