/*
 * Plain stand-in for the host messenger app's ShadowSectionCell: a gap between sections.
 */
package org.telegram.ui.Cells;

import android.content.Context;
import android.view.View;

import org.telegram.messenger.AndroidUtilities;

public class ShadowSectionCell extends View {

    public ShadowSectionCell(Context context) {
        super(context);
        setMinimumHeight(AndroidUtilities.dp(12));
    }
}
