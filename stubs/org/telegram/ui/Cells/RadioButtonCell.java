/*
 * Plain stand-in for the host messenger app's RadioButtonCell: a radio button with a title and a
 * grey description.
 */
package org.telegram.ui.Cells;

import android.content.Context;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;

public class RadioButtonCell extends LinearLayout {
    private final RadioButton radioButton;
    private final TextView valueTextView;

    public RadioButtonCell(Context context, boolean dialog) {
        super(context);
        setOrientation(VERTICAL);
        setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(8), AndroidUtilities.dp(21), AndroidUtilities.dp(8));
        radioButton = new RadioButton(context);
        radioButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // The whole cell takes the click, as in the host app.
        radioButton.setClickable(false);
        addView(radioButton);
        valueTextView = new TextView(context);
        valueTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        valueTextView.setTextColor(0xff757575);
        valueTextView.setPadding(AndroidUtilities.dp(32), 0, 0, 0);
        addView(valueTextView);
    }

    public void setTextAndValue(CharSequence text, CharSequence value, boolean divider, boolean checked) {
        radioButton.setText(text);
        valueTextView.setText(value);
        radioButton.setChecked(checked);
    }

    public void setChecked(boolean checked, boolean animated) {
        radioButton.setChecked(checked);
    }
}
