/*
 * Switches an activity between a normal layout and full screen by setting system UI flags on an
 * anchor view, remembers which state it is in, and tells an optional listener after each switch.
 * setup puts the anchor in the visible state without notifying anyone, and toggle then alternates
 * between hide and show.
 */
package com.exam.reader.util;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

/**
 * Shows and hides the system UI of an activity around an anchor view, telling a listener of each
 * change.
 */
public class SystemUiHider {
    public interface OnVisibilityChangeListener {
        void onVisibilityChange(boolean visible);
    }

    private final Activity mActivity;
    private final View mAnchorView;
    /**
     * Starts true, so the first toggle hides.
     */
    private boolean mVisible = true;
    private OnVisibilityChangeListener mOnVisibilityChangeListener;

    private SystemUiHider(Activity activity, View anchorView) {
        mActivity = activity;
        mAnchorView = anchorView;
    }

    public static SystemUiHider getInstance(Activity activity, View anchorView, int flags) {
        return new SystemUiHider(activity, anchorView);
    }

    public void setup() {
        mVisible = true;
        mAnchorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    public void hide() {
        mAnchorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE);
        mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        changeVisibility(false);
    }

    private void show() {
        // Showing reuses setup's two layout flags, which drops the FULLSCREEN and LOW_PROFILE
        // flags that hide added.
        setup();
        changeVisibility(true);
    }

    public void toggle() {
        if (mVisible) {
            hide();
        } else {
            show();
        }
    }

    public void setOnVisibilityChangeListener(OnVisibilityChangeListener listener) {
        mOnVisibilityChangeListener = listener;
    }

    /**
     * The state is stored before the listener runs, so a listener that calls toggle sees the new
     * state.
     */
    private void changeVisibility(boolean visible) {
        mVisible = visible;
        if (mOnVisibilityChangeListener != null) {
            mOnVisibilityChangeListener.onVisibilityChange(visible);
        }
    }
}
