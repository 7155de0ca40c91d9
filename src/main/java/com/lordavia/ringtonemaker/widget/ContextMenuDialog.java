/*
 * Builds a title-less menu dialog whose title and up to eight item texts come from a builder. The
 * caller makes a ContextMenuBuilder, sets the title, the string resource ids of the items it wants
 * and one listener, then calls build. build inflates the layout and maps slot i of the items array
 * to the view at ITEM_IDS[i]. The single listener serves every item, so it tells them apart by the
 * clicked view's id.
 */
package com.lordavia.ringtonemaker.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.lordavia.ringtonemaker.pro.R;

/**
 * A menu of up to eight items under a title. A click on an item goes to the listener with the
 * item's view (tv_item1 to tv_item8).
 */
public class ContextMenuDialog extends Dialog {
    /**
     * Index i here matches slot i of the builder's items array, so this order must follow setItem1
     * to setItem8.
     */
    private static final int[] ITEM_IDS = {R.id.tv_item1, R.id.tv_item2, R.id.tv_item3, R.id.tv_item4,
            R.id.tv_item5, R.id.tv_item6, R.id.tv_item7, R.id.tv_item8};

    /**
     * Private, so build is the caller here, and build sets the layout before any view is looked
     * up.
     */
    private ContextMenuDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public static class ContextMenuBuilder {
        public interface ContextMenuListener extends View.OnClickListener {
        }

        private final Context context;
        private final int themeResId;
        /**
         * Holds string resource ids; 0, the array default, marks a slot that was never set.
         */
        private final int[] items = new int[ITEM_IDS.length];
        private String title;
        private ContextMenuListener listener;

        public ContextMenuBuilder(Context context, int themeResId) {
            this.context = context;
            this.themeResId = themeResId;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setItem1(int textId) {
            items[0] = textId;
        }

        public void setItem2(int textId) {
            items[1] = textId;
        }

        public void setItem3(int textId) {
            items[2] = textId;
        }

        public void setItem4(int textId) {
            items[3] = textId;
        }

        public void setItem5(int textId) {
            items[4] = textId;
        }

        public void setItem6(int textId) {
            items[5] = textId;
        }

        public void setItem7(int textId) {
            items[6] = textId;
        }

        public void setItem8(int textId) {
            items[7] = textId;
        }

        public void setListener(ContextMenuListener listener) {
            this.listener = listener;
        }

        /**
         * Items left unset are hidden.
         */
        public ContextMenuDialog build() {
            ContextMenuDialog dialog = new ContextMenuDialog(context, themeResId);
            // Must come before setContentView, because the platform rejects window features
            // requested after content is added.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_context_menu);
            ((TextView) dialog.findViewById(R.id.tv_title)).setText(title);
            for (int i = 0; i < ITEM_IDS.length; i++) {
                TextView item = (TextView) dialog.findViewById(ITEM_IDS[i]);
                // Example: with only setItem1 and setItem3 called, tv_item2 and tv_item4 to
                // tv_item8 become GONE and the two set items show.
                if (items[i] == 0) {
                    item.setVisibility(View.GONE);
                } else {
                    item.setText(items[i]);
                    // The listener is read at build time, so setListener must be called before
                    // build to reach these items.
                    item.setOnClickListener(listener);
                }
            }
            return dialog;
        }
    }
}
