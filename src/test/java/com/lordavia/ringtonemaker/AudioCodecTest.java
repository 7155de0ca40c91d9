package com.lordavia.ringtonemaker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.lordavia.audio.codec.AudioCodec;
import com.lordavia.audio.model.Selection;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The audio library stand-in's rules.
 */
public class AudioCodecTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A WAV file with an unknown chunk before its format and data. */
    private File wav(int format, int channels, int bits, byte[] data) throws IOException {
        ByteBuffer buf = ByteBuffer.allocate(56 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        buf.put("RIFF".getBytes()).putInt(48 + data.length).put("WAVELIST".getBytes()).putInt(4).put("INFO".getBytes())
                .put("fmt ".getBytes()).putInt(16).putShort((short) format).putShort((short) channels).putInt(8000)
                .putInt(8000 * channels * bits / 8).putShort((short) (channels * bits / 8)).putShort((short) bits)
                .put("data".getBytes()).putInt(data.length).put(data);
        return write(buf.array());
    }

    private File write(byte[] bytes) throws IOException {
        return Files.write(folder.newFile(System.nanoTime() + ".wav").toPath(), bytes).toFile();
    }

    @Test
    public void readsEightAndSixteenBitWavMixingStereoDown() throws IOException {
        Selection eight = AudioCodec.read(wav(1, 1, 8, new byte[]{-128, -1, 0}));
        assertEquals(8000, eight.getSampleRate());
        assertArrayEquals(new short[]{0, 32512, -32768}, eight.getSamples());
        // Little-endian frames (256, 768) and (-4, 2).
        Selection stereo = AudioCodec.read(wav(1, 2, 16, new byte[]{0, 1, 0, 3, -4, -1, 2, 0}));
        assertArrayEquals(new short[]{512, -1}, stereo.getSamples());
    }

    @Test
    public void refusesTruncatedForeignAndNonPcmFiles() throws IOException {
        byte[] cut = Arrays.copyOf(Files.readAllBytes(wav(1, 1, 16, new byte[200]).toPath()), 100);
        for (File file : new File[]{write(cut), write("not a sound at all".getBytes()),
                wav(3, 1, 16, new byte[8])}) {
            try {
                AudioCodec.read(file);
                fail("read " + file);
            } catch (IOException expected) {
            }
        }
    }

    @Test
    public void decodesMp3AtItsSampleRate() throws IOException {
        // lame's 0.25 s tone at 44100 Hz, after its start delay of 1105 samples.
        Selection tone = AudioCodec.read(new File("src/test/resources/tone.mp3"));
        assertEquals(44100, tone.getSampleRate());
        assertEquals(11025 + 1105, tone.getSamples().length, 1152);
    }

    @Test
    public void mixSaturatesAndFollowsTheClipRate() {
        short[] samples = {30000, -30000, 100, 100};
        AudioCodec.mix(samples, 8000, new Selection(new short[]{10000, -10000, 5}, 8000));
        assertArrayEquals(new short[]{32767, -32768, 105, 100}, samples);
        short[] slower = new short[3];
        AudioCodec.mix(slower, 8000, new Selection(new short[]{1, 2, 3, 4, 5, 6}, 16000));
        assertArrayEquals(new short[]{1, 3, 5}, slower);
    }
}
