/*
 * Turns a confirmed single tap on the web view into performClick, so its OnClickListener fires,
 * while every touch still goes on to WebView's own handling.
 */
package lib.custom.widget.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * A WebView whose single tap reaches its OnClickListener; scrolling and long presses stay the
 * web view's own.
 */
public class UIWebView extends WebView {
    private final GestureDetector _detector;

    public UIWebView(Context context) {
        this(context, null);
    }

    public UIWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // onSingleTapConfirmed fires only after the double-tap timeout passes with no second tap,
        // so a double tap never clicks.
        _detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        _detector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }
}
