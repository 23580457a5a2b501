/*
 * Plain stand-in for the host messenger app's BottomSheet: a Dialog showing the custom view.
 */
package org.telegram.ui.ActionBar;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ScrollView;

public class BottomSheet extends Dialog {

    public BottomSheet(Context context, boolean needFocus) {
        super(context);
    }

    /**
     * Does nothing here, unlike the host sheet, which sets status bar icon colour.
     */
    public void setUseLightStatusBar(boolean value) {
    }

    public void setCanDismissWithSwipe(boolean value) {
        setCanceledOnTouchOutside(value);
    }

    public void setCustomView(View view) {
        ScrollView scrollView = new ScrollView(getContext());
        scrollView.setBackgroundColor(0xffffffff);
        scrollView.addView(view);
        setContentView(scrollView);
    }
}
