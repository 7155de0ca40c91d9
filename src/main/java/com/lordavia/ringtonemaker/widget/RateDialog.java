/*
 * Reuses the confirm dialog's views, hiding the message line so that only the title and the
 * buttons show.
 */
package com.lordavia.ringtonemaker.widget;

import android.content.Context;
import android.view.View;

/**
 * The rate prompt: a title and two buttons.
 */
public class RateDialog extends ConfirmDialog {
    public RateDialog(Context context) {
        super(context);
    }

    /**
     * The prompt says all in its title, so the message line is removed.
     */
    public void init() {
        messageView.setVisibility(View.GONE);
    }
}
