/*
 * Plain stand-in for the host messenger app's Theme: plain colours for the keys DeepSeeg uses.
 */
package org.telegram.ui.ActionBar;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

public class Theme {
    public static final int key_windowBackgroundGray = 0;
    public static final int key_windowBackgroundWhiteBlackText = 1;
    public static final int key_dialogTextBlack = 2;
    public static final int key_dialogTextGray2 = 3;
    public static final int key_dialogTextBlue = 4;

    private static final int[] COLORS = {0xfff0f0f0, 0xff222222, 0xff222222, 0xff757575, 0xff2f8cc9};

    public static int getColor(int key) {
        return COLORS[key];
    }

    /** Transparent at rest, light grey while pressed. */
    public static Drawable getSelectorDrawable(boolean whiteBackground) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(0x1f000000));
        drawable.addState(new int[0], new ColorDrawable(whiteBackground ? 0xffffffff : 0x00000000));
        return drawable;
    }
}
