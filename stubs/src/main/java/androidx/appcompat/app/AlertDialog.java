// Stand-in for AndroidX appcompat's AlertDialog (not served here): the framework's AlertDialog,
// built from the title, message, view, list items and buttons that the Builder is given.
package androidx.appcompat.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class AlertDialog extends android.app.AlertDialog {
    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        private CharSequence title;
        private CharSequence message;
        private View view;
        private int viewLayout;
        private CharSequence[] items;
        private DialogInterface.OnClickListener itemsListener;
        private final CharSequence[] buttonTexts = new CharSequence[3];
        private final DialogInterface.OnClickListener[] buttonListeners = new DialogInterface.OnClickListener[3];
        private boolean cancelable = true;
        private DialogInterface.OnDismissListener onDismissListener;

        public Builder(Context context) { this.context = context; }

        public Context getContext() { return context; }
        public Builder setTitle(int titleId) { return setTitle(context.getText(titleId)); }
        public Builder setTitle(CharSequence title) { this.title = title; return this; }
        public Builder setMessage(int messageId) { return setMessage(context.getText(messageId)); }
        public Builder setMessage(CharSequence message) { this.message = message; return this; }
        public Builder setView(View view) { this.view = view; return this; }
        public Builder setView(int layoutResId) { this.viewLayout = layoutResId; return this; }
        public Builder setCancelable(boolean cancelable) { this.cancelable = cancelable; return this; }

        public Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
            this.items = items;
            this.itemsListener = listener;
            return this;
        }

        public Builder setItems(int itemsId, DialogInterface.OnClickListener listener) {
            return setItems(context.getResources().getTextArray(itemsId), listener);
        }

        public Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            this.onDismissListener = listener;
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) { return button(0, context.getText(textId), listener); }
        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) { return button(0, text, listener); }
        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) { return button(1, context.getText(textId), listener); }
        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) { return button(1, text, listener); }
        public Builder setNeutralButton(int textId, DialogInterface.OnClickListener listener) { return button(2, context.getText(textId), listener); }
        public Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) { return button(2, text, listener); }

        private Builder button(int index, CharSequence text, DialogInterface.OnClickListener listener) {
            buttonTexts[index] = text;
            buttonListeners[index] = listener;
            return this;
        }

        public AlertDialog create() {
            final AlertDialog dialog = new AlertDialog(context);
            if (title != null) dialog.setTitle(title);
            if (message != null) dialog.setMessage(message);
            View content = view != null ? view : viewLayout != 0 ? LayoutInflater.from(context).inflate(viewLayout, null) : null;
            if (items != null) {
                ListView list = new ListView(context);
                // Rows use the framework's plain list-item layout, not the dialog item layout that
                // appcompat styles its lists with.
                list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, items));
                list.setOnItemClickListener((parent, itemView, position, id) -> {
                    if (itemsListener != null) itemsListener.onClick(dialog, position);
                    dialog.dismiss();
                });
                content = list;
            }
            if (content != null) dialog.setView(content);
            int[] which = {BUTTON_POSITIVE, BUTTON_NEGATIVE, BUTTON_NEUTRAL};
            for (int i = 0; i < 3; i++) {
                if (buttonTexts[i] == null) continue;
                final DialogInterface.OnClickListener listener = buttonListeners[i];
                dialog.setButton(which[i], buttonTexts[i], (d, w) -> { if (listener != null) listener.onClick(d, w); });
            }
            dialog.setCancelable(cancelable);
            if (onDismissListener != null) dialog.setOnDismissListener(onDismissListener);
            return dialog;
        }

        public AlertDialog show() {
            AlertDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
}
