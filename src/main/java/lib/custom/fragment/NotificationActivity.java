/*
 * Base activity with no title bar that looks up the notification fragment by id. When no fragment
 * is there, it hands back an implementation whose methods do nothing, so callers can use the
 * result without a null check.
 */
package lib.custom.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

public class NotificationActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before any content view is set, so subclasses should call
		// setContentView only after super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	public INotificationFragment getNotificationFragment(
			int stateBarFragmentId) {
		// The lookup casts to NotificationFragment, so the fragment at this id must be of that
		// class or absent.
		INotificationFragment notification_fragment = (NotificationFragment) (getSupportFragmentManager()
				.findFragmentById(stateBarFragmentId));
		if (notification_fragment == null) {
			notification_fragment = new INotificationFragment() {
				@Override
				public void showMessage(String msg) {

				}

				@Override
				public void showMessage(String msg, String button_name,
						Runnable callback) {

				}

				@Override
				public void showMessage(String msg,
						NotificationFragment.EProgressState progress_state) {

				}

				@Override
				public void showMessage(String msg,
						NotificationFragment.EProgressState progress_state, String button_name,
						Runnable callback) {

				}

				@Override
				public void setProgress(int percent) {

				}

				@Override
				public void setVisibility(int visibility) {

				}

				@Override
				public void setOnVisibilityListener(NotificationFragment.OnVisibilityListener listener) {

				}

				// Reports the same default OS type that NotificationFragment starts with.
				@Override
				public String getOSType() {
					return "aPhone";
				}
			};
		}
		return notification_fragment;
	}
}
