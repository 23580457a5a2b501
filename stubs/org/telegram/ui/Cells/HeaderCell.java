/*
 * Plain stand-in for the host messenger app's HeaderCell: a section title.
 */
package org.telegram.ui.Cells;

import android.content.Context;
import android.util.TypedValue;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;

public class HeaderCell extends FrameLayout {
    private final TextView textView;

    public HeaderCell(Context context) {
        super(context);
        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        textView.setTypeface(AndroidUtilities.bold());
        // Fixed blue here; the host cell takes this colour from its theme.
        textView.setTextColor(0xff3a8ccf);
        textView.setPadding(AndroidUtilities.dp(21), AndroidUtilities.dp(15), AndroidUtilities.dp(21), AndroidUtilities.dp(8));
        addView(textView);
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }
}
