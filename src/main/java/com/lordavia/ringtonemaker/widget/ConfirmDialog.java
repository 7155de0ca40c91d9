/*
 * A dialog without a window title, built from dialog_confirm, whose title, message and buttons are
 * filled in by setters. Each button set through setButton is made visible; when tapped, it
 * dismisses the dialog before calling the given listener.
 */
package com.lordavia.ringtonemaker.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.lordavia.ringtonemaker.pro.R;

/**
 * A dialog with a title, a message and up to two buttons. A button dismisses the dialog, then
 * calls its listener, if any.
 */
public class ConfirmDialog extends Dialog {
    private final TextView titleView;
    /**
     * Protected so subclasses can reach the message view.
     */
    protected final TextView messageView;

    public ConfirmDialog(Context context) {
        super(context);
        // Must come before setContentView, since Android rejects window features requested after
        // the content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_confirm);
        titleView = (TextView) findViewById(R.id.tv_title);
        messageView = (TextView) findViewById(R.id.tv_message);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Goes to the layout's own title view, since the window title is turned off.
        titleView.setText(title);
    }

    public void setMessage(CharSequence message) {
        messageView.setText(message);
    }

    public void setPositiveButton(int textId, View.OnClickListener listener) {
        setButton(R.id.btn_positive, textId, listener);
    }

    public void setNegativeButton(int textId, View.OnClickListener listener) {
        setButton(R.id.btn_negative, textId, listener);
    }

    private void setButton(int buttonId, int textId, final View.OnClickListener listener) {
        Button button = (Button) findViewById(buttonId);
        button.setText(textId);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // A null listener gives a button that only dismisses the dialog.
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
    }
}
