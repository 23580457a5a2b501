/*
 * Plain stand-in for the host messenger app's BaseFragment: a screen that LaunchActivity shows
 * under its ActionBar.
 */
package org.telegram.ui.ActionBar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.telegram.ui.LaunchActivity;

public abstract class BaseFragment {
    protected View fragmentView;
    protected ActionBar actionBar;
    protected LaunchActivity parentLayout;

    public abstract View createView(Context context);

    public Activity getParentActivity() {
        return parentLayout;
    }

    public boolean presentFragment(BaseFragment fragment) {
        return parentLayout != null && parentLayout.presentFragment(fragment);
    }

    public void finishFragment() {
        if (parentLayout != null) {
            parentLayout.removeFragment(this);
        }
    }

    public void onActivityResultFragment(int requestCode, int resultCode, Intent data) {
    }

    /** Called each time the fragment becomes the one shown. */
    public void onResume() {
    }

    /** Called by LaunchActivity when the fragment is attached and about to be shown. */
    public View attach(LaunchActivity activity) {
        parentLayout = activity;
        actionBar = new ActionBar(activity);
        fragmentView = createView(activity);
        return fragmentView;
    }

    public ActionBar getActionBar() {
        return actionBar;
    }
}
