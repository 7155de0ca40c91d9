package com.lordavia.ringtonemaker.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.lordavia.audio.model.Selection;

// SKELETON: to be written (issue 5)
public class AudioMakerView extends View {
    public interface Listener {
        void onRefresh();

        void onAudioReady(AudioMakerView audioView);

        void onSelectionChanged(Selection selection, double start, double end);

        void onStatusChanged(boolean arePlaying);

        void onSelectionUpdate(Selection selection, double start, double end, int count);
    }

    public AudioMakerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setup(Activity activity, Listener listener, boolean isMain) {
    }

    public void load(String path) {
    }

    public void setSelection(Selection clip, double start, double end) {
    }

    public void updateSelection(Selection clip, double start, double end, int count) {
    }

    public void refresh() {
    }

    public void save() {
    }

    public void release() {
    }
}
