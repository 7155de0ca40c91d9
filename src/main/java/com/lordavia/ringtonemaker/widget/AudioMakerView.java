/*
 * Shows one sound as a waveform with draggable start and end markers above a 48dp play/stop strip.
 * load decodes a file on a worker thread, or records from the microphone until stopped; show then
 * installs the result on the UI thread with the whole sound selected and reports it through
 * Listener. Playback and recording run on threads that loop only while the matching volatile field
 * still names them, so clearing that field stops them. The main view also shades the other view's
 * clip span from its start marker, and save writes the mixed selection as a WAV ringtone.
 */
package com.lordavia.ringtonemaker.widget;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.lordavia.audio.codec.AudioCodec;
import com.lordavia.audio.model.Selection;
import com.lordavia.ringtonemaker.pro.R;
import com.lordavia.ringtonemaker.util.StoragePathUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * A sound's waveform with start and end markers and a play/stop control. It loads or records the
 * sound and plays the part between the markers; the main view mixes in the other's clip and saves.
 */
public class AudioMakerView extends View {
    /**
     * Recordings are mono 16-bit PCM at this rate, and the recorded Selection is tagged with it.
     */
    private static final int RECORD_RATE = 44100;

    public interface Listener {
        void onRefresh();

        void onAudioReady(AudioMakerView audioView);

        /**
         * Sent when the markers settle or a sound loads, with the selected samples and the marker
         * times in seconds.
         */
        void onSelectionChanged(Selection selection, double start, double end);

        void onStatusChanged(boolean arePlaying);

        /**
         * Sent on each drag move; count is the number of selected samples, end minus start.
         */
        void onSelectionUpdate(Selection selection, double start, double end, int count);
    }

    private final Paint wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint areaPaint = new Paint();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    private Activity activity;
    private Listener listener;
    private boolean isMain;
    /**
     * Volatile because the record thread reads it to learn whether another file was loaded
     * meanwhile.
     */
    private volatile String path;
    private Selection audio;
    /** Marker positions, in samples of the audio. */
    private int start, end;
    /** 1 or 2 while the start or end marker is dragged. */
    private int dragging;
    /** The other view's clip, mixed in at the start marker; clipSeconds is the span shown. */
    private Selection clip;
    private double clipSeconds;
    /**
     * Each loop runs only while its field still refers to its own thread; setting the field to
     * null or to a newer thread ends the loop.
     */
    private volatile Thread playThread, recordThread;

    public AudioMakerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        wavePaint.setColor(0xFF1E88E5);
        markerPaint.setColor(0xFFE53935);
        markerPaint.setStrokeWidth(2 * density);
        textPaint.setTextSize(16 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Must run before load or any touch, since show, play and the touch handling all call listener
     * and activity.
     */
    public void setup(Activity activity, Listener listener, boolean isMain) {
        this.activity = activity;
        this.listener = listener;
        this.isMain = isMain;
    }

    /**
     * Decodes the file in the background, or records from the microphone for "record".
     */
    public void load(final String path) {
        // Stops whatever this view was playing or recording before the new sound arrives.
        release();
        this.path = path;
        if (path.equals("record")) {
            record();
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                Selection selection = null;
                try {
                    selection = AudioCodec.read(new File(path));
                } catch (Exception e) {
                    // Told by show(null).
                }
                show(selection);
            }
        }).start();
    }

    /**
     * Takes the other view's clip, to mix in at the start marker.
     */
    public void setSelection(Selection clip, double start, double end) {
        this.clip = clip;
        // The clip's length in seconds: 88200 samples at 44100 Hz give 2.0.
        clipSeconds = clip.getSamples().length / (double) clip.getSampleRate();
        invalidate();
        // Only the main view uses clipSeconds, when onDraw shades the span from its start marker.
        listener.onRefresh();
    }

    /**
     * Shows the span of the other view's clip while its markers move.
     */
    public void updateSelection(Selection clip, double start, double end, int count) {
        // During a drag the other view passes its selected sample count, so the span follows the
        // markers before the clip itself is sent.
        clipSeconds = count / (double) clip.getSampleRate();
        invalidate();
    }

    public void refresh() {
        invalidate();
    }

    /**
     * Writes the part between the markers, with the clip mixed in, as a new ringtone and closes.
     */
    public void save() {
        if (audio == null) {
            return;
        }
        // A copy of the selected samples, so mixing leaves the loaded sound untouched.
        Selection selected = selectedClip();
        if (clip != null) {
            AudioCodec.mix(selected.getSamples(), selected.getSampleRate(), clip);
        }
        // Drops only the last extension: song.mp3 gives song, and a.b.c gives a.b.
        String name = new File(path).getName().replaceFirst("\\.[^.]*$", "");
        String title = name + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File file = new File(StoragePathUtil.getStoragePath(getContext()), title + ".wav");
        try {
            AudioCodec.writeWav(selected, file);
        } catch (IOException e) {
            Toast.makeText(activity, R.string.alert_title_failure, Toast.LENGTH_SHORT).show();
            // After a write failure nothing is added to MediaStore and the screen stays open.
            return;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.ARTIST, activity.getString(R.string.app_name));
        values.put(MediaStore.Audio.Media.IS_RINGTONE, 1);
        values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/x-wav");
        activity.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        Toast.makeText(activity, activity.getString(R.string.saved_as, title), Toast.LENGTH_SHORT).show();
        activity.finish();
    }

    /**
     * Stops playing and recording.
     */
    public void release() {
        // Only clears the fields. The worker loops see the change on their next pass, then release
        // their AudioRecord or AudioTrack.
        playThread = null;
        recordThread = null;
    }

    private void record() {
        // Clearing audio hides the old waveform and blocks marker dragging while recording.
        audio = null;
        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Buffer size in bytes, at least 4096 even if getMinBufferSize reports an error as
                // a negative number. The short buffer holds half as many samples, two bytes each.
                int size = Math.max(4096, AudioRecord.getMinBufferSize(RECORD_RATE,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
                AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, RECORD_RATE,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
                short[] buffer = new short[size / 2];
                short[] samples = new short[0];
                int count = 0;
                recorder.startRecording();
                while (recordThread == Thread.currentThread()) {
                    int n = recorder.read(buffer, 0, buffer.length);
                    // A negative read is an error code; it ends the recording and keeps what was
                    // captured.
                    if (n < 0) {
                        break;
                    }
                    if (count + n > samples.length) {
                        // The array doubles, or grows to exactly count + n when that is larger:
                        // starting from 0 with reads of 2048, it goes 2048, 4096, 8192.
                        samples = Arrays.copyOf(samples, Math.max(2 * samples.length, count + n));
                    }
                    System.arraycopy(buffer, 0, samples, count, n);
                    count += n;
                }
                recorder.stop();
                recorder.release();
                // A file loaded meanwhile replaces the recording.
                if (path.equals("record")) {
                    // Trims the unused tail of the growing array down to the count actually read.
                    show(new Selection(Arrays.copyOf(samples, count), RECORD_RATE));
                }
            }
        });
        recordThread.start();
        invalidate();
    }

    /**
     * On the UI thread: the selection becomes the audio, marked all over; null tells of a bad file.
     */
    private void show(final Selection selection) {
        // Worker threads call this, and views and listeners may only be touched on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (selection == null) {
                    Toast.makeText(activity, R.string.file_read_error, Toast.LENGTH_SHORT).show();
                    return;
                }
                audio = selection;
                start = 0;
                end = selection.getSamples().length;
                invalidate();
                listener.onAudioReady(AudioMakerView.this);
                listener.onSelectionChanged(selectedClip(), seconds(start), seconds(end));
                listener.onRefresh();
            }
        });
    }

    private void play() {
        // Taken now, so moving the markers during playback doesn't change what plays.
        final Selection selection = selectedClip();
        playThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int rate = selection.getSampleRate();
                int size = Math.max(4096, AudioTrack.getMinBufferSize(rate,
                        AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT));
                AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, rate, AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
                track.play();
                short[] samples = selection.getSamples();
                byte[] bytes = new byte[size];
                final Thread self = Thread.currentThread();
                for (int i = 0; i < samples.length && playThread == self; ) {
                    // At most size / 2 samples per pass, which fills the size-byte buffer exactly.
                    int n = Math.min(size / 2, samples.length - i);
                    for (int j = 0; j < n; j++, i++) {
                        // Low byte first, as 16-bit PCM in a byte array expects on Android; 0x1234
                        // is written as 0x34, 0x12.
                        bytes[2 * j] = (byte) samples[i];
                        bytes[2 * j + 1] = (byte) (samples[i] >> 8);
                    }
                    track.write(bytes, 0, 2 * n);
                }
                track.stop();
                track.release();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A newer playback reports its own end.
                        if (playThread == self || playThread == null) {
                            playThread = null;
                            invalidate();
                            listener.onStatusChanged(false);
                        }
                    }
                });
            }
        });
        playThread.start();
        listener.onStatusChanged(true);
    }

    private Selection selectedClip() {
        return new Selection(Arrays.copyOfRange(audio.getSamples(), start, end), audio.getSampleRate());
    }

    private double seconds(int sample) {
        return sample / (double) audio.getSampleRate();
    }

    private float toX(int sample) {
        // Maps sample 0 to the left edge and the last sample to width - 1; with width 1001 and
        // 44100 samples, sample 22050 lands at x 500. The max guards against an empty sound.
        return (float) sample * (getWidth() - 1) / Math.max(1, audio.getSamples().length);
    }

    private float controlTop() {
        // The bottom 48dp is the play/stop strip; everything above it shows the waveform.
        return getHeight() - 48 * density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float top = controlTop(), x = getWidth() / 2f, middle = top / 2;
        if (recordThread != null) {
            canvas.drawText(getContext().getString(R.string.recording), x, middle, textPaint);
        } else if (audio == null) {
            return;
        } else {
            short[] samples = audio.getSamples();
            areaPaint.setColor(0x201E88E5);
            canvas.drawRect(toX(start), 0, toX(end), top, areaPaint);
            if (isMain && clipSeconds > 0) {
                areaPaint.setColor(0x3043A047);
                float span = (float) (clipSeconds * audio.getSampleRate());
                // toX is linear from 0, so toX(span) is the span's width. The band starts at the
                // start marker and is cut off at the view's right edge.
                canvas.drawRect(toX(start), 0, Math.min(getWidth(), toX(start) + toX((int) span)), top, areaPaint);
            }
            for (int column = 0; column < getWidth(); column++) {
                int from = (int) ((long) column * samples.length / getWidth());
                int to = (int) ((long) (column + 1) * samples.length / getWidth());
                int peak = 0;
                // Reads about 256 samples per column at most: 4,410,000 samples on 1000 columns
                // give 4410 per column and a stride of 17.
                for (int i = from; i < to; i += Math.max(1, (to - from) / 256)) {
                    peak = Math.max(peak, Math.abs(samples[i]));
                }
                // A full-scale peak of 32768 reaches half the wave area, less a 2dp margin.
                float height = peak * (middle - 2 * density) / 32768f;
                canvas.drawLine(column, middle - height, column, middle + height, wavePaint);
            }
            canvas.drawLine(toX(start), 0, toX(start), top, markerPaint);
            canvas.drawLine(toX(end), 0, toX(end), top, markerPaint);
        }
        areaPaint.setColor(0xFFEEEEEE);
        canvas.drawRect(0, top, getWidth(), getHeight(), areaPaint);
        int label = recordThread != null || playThread != null ? R.string.stop : R.string.play;
        canvas.drawText(getContext().getString(label), x, (top + getHeight()) / 2 + 6 * density, textPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            dragging = 0;
            // A press in the strip toggles even when audio is null, so a recording can still be
            // stopped.
            if (event.getY() >= controlTop()) {
                toggle();
                return true;
            }
            if (audio == null || recordThread != null) {
                return false;
            }
            float toStart = Math.abs(x - toX(start)), toEnd = Math.abs(x - toX(end));
            if (Math.min(toStart, toEnd) < 24 * density) {
                // The nearer marker wins. When both sit at the same spot, pressing left of it
                // takes start and pressing right takes end, so markers that coincide can still be
                // pulled apart.
                dragging = toStart < toEnd || (toStart == toEnd && x < toX(start)) ? 1 : 2;
            }
            // Returning false for a press away from both markers means no move or up events follow
            // for this gesture.
            return dragging != 0;
        }
        if (dragging == 0) {
            return false;
        }
        int length = audio.getSamples().length;
        // The inverse of toX, clamped to 0..length, so a drag past either edge pins the marker
        // there.
        int sample = (int) Math.max(0, Math.min(length, (long) (x * length / Math.max(1, getWidth() - 1))));
        if (dragging == 1) {
            // A marker can't cross the other; it stops where the other one is.
            start = Math.min(sample, end);
        } else {
            end = Math.max(sample, start);
        }
        invalidate();
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            listener.onSelectionUpdate(selectedClip(), seconds(start), seconds(end), end - start);
        } else {
            // Any action other than a move, such as up or cancel, ends the drag and sends the
            // settled selection.
            dragging = 0;
            listener.onSelectionChanged(selectedClip(), seconds(start), seconds(end));
            listener.onRefresh();
        }
        return true;
    }

    /**
     * The control: stops recording or playing, or plays.
     */
    private void toggle() {
        if (recordThread != null) {
            // The record thread leaves its loop, then shows what it captured.
            recordThread = null;
        } else if (playThread != null) {
            playThread = null;
        } else if (audio != null) {
            play();
        }
        invalidate();
    }
}
