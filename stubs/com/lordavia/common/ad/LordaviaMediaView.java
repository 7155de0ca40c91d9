/*
 * Stand-in for the Lordavia ad SDK (not available here): it never has an ad.
 */
package com.lordavia.common.ad;

import android.content.Context;
import android.view.View;

/** The view a video ad plays in. */
public class LordaviaMediaView extends View {
    /** Receives video events; this stand-in sends none. */
    public interface LordaviaMediaViewListener {
    }

    public LordaviaMediaView(Context context) {
        super(context);
    }

    /** No video plays here, so the listener is not kept. */
    public void setLordaviaMediaViewListener(LordaviaMediaViewListener listener) {
    }
}
