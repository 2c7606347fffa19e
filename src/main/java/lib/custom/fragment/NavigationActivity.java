/*
 * Base activity that hosts a navigation bar fragment; both the bar's back button and the hardware
 * back key end in onNavigationBack, which finishes the activity unless a subclass overrides it.
 */
package lib.custom.fragment;

import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Button;

public class NavigationActivity extends NotificationActivity
		implements
			NavigationFragment.OnNavigationBarListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public NavigationFragment getNavigationFragment(int navigationBarFragmentId) {
		return (NavigationFragment) (getSupportFragmentManager()
				.findFragmentById(navigationBarFragmentId));
	}

	@Override
	public void onNavigationBack() {
		finish();
	}

	@Override
	public void onNavigationButtonClick(Button button) {
		// override this method by sub-class...
	}

	/**
	 * Only the first back-key event, with repeat count zero, is consumed; auto-repeat events go to
	 * the default handling, so holding the key triggers onNavigationBack once.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = false;
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			onNavigationBack();
			consumed = true;
		} else
			consumed = super.onKeyDown(keyCode, event);

		return consumed;
	}
}
