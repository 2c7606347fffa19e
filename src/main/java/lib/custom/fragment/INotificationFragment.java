/*
 * Contract for a status bar that shows a message with an optional button callback and spinner or
 * percent progress, reports its visibility changes and gives an OS type string.
 */
package lib.custom.fragment;

public interface INotificationFragment {
	void setOnVisibilityListener(NotificationFragment.OnVisibilityListener listener);

	void showMessage(String msg);

	void showMessage(String msg, String button_name, Runnable callback);

	void showMessage(String msg, NotificationFragment.EProgressState progress_state);

	void showMessage(String msg, NotificationFragment.EProgressState progress_state,
			String button_name, Runnable callback);

	void setProgress(int percent);

	String getOSType();

	void setVisibility(int visibility);
}
