/*
 * Plain stand-in for the host messenger app's AlertDialog, over android.app.AlertDialog so that
 * dialogs really show. ALERT_TYPE_SPINNER shows an indeterminate progress bar.
 */
package org.telegram.ui.ActionBar;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ProgressBar;

public class AlertDialog extends android.app.AlertDialog {
    public static final int ALERT_TYPE_MESSAGE = 0;
    public static final int ALERT_TYPE_SPINNER = 3;

    public AlertDialog(Context context, int progressStyle) {
        super(context);
        // Only the spinner type gets a view in this class; any other type, including the host's
        // other loading styles, shows as a plain message dialog.
        if (progressStyle == ALERT_TYPE_SPINNER) {
            ProgressBar progressBar = new ProgressBar(context);
            progressBar.setIndeterminate(true);
            setView(progressBar);
        }
    }

    public void setCanCancel(boolean value) {
        setCancelable(value);
        setCanceledOnTouchOutside(value);
    }

    public static class Builder {
        private final AlertDialog dialog;

        public Builder(Context context) {
            dialog = new AlertDialog(context, ALERT_TYPE_MESSAGE);
        }

        public Builder setTitle(CharSequence title) {
            dialog.setTitle(title);
            return this;
        }

        public Builder setMessage(CharSequence message) {
            dialog.setMessage(message);
            return this;
        }

        public Builder setView(View view) {
            dialog.setView(view);
            return this;
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_POSITIVE, text, listener);
            return this;
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_NEGATIVE, text, listener);
            return this;
        }

        public AlertDialog create() {
            return dialog;
        }
    }
}
