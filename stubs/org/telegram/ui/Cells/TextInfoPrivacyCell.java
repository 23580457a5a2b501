/*
 * Plain stand-in for the host messenger app's TextInfoPrivacyCell: a grey explanatory text.
 */
package org.telegram.ui.Cells;

import android.content.Context;
import android.util.TypedValue;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;

public class TextInfoPrivacyCell extends FrameLayout {
    private final TextView textView;

    public TextInfoPrivacyCell(Context context) {
        super(context);
        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // Fixed grey here; the host cell takes this colour from its theme.
        textView.setTextColor(0xff757575);
        textView.setPadding(AndroidUtilities.dp(21), AndroidUtilities.dp(10), AndroidUtilities.dp(21), AndroidUtilities.dp(14));
        addView(textView);
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }
}
