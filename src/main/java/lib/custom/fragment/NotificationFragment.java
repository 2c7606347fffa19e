/*
 * Status bar fragment that shows a message with an optional action button and a spinner or percent
 * bar, animating in and out. Every showMessage overload funnels into the four-argument form, where
 * a null message hides the bar and any other message fills and shows it. On each show or hide, the
 * bar animates itself and passes the opposite animation to the OnVisibilityListener, so the host
 * can animate the content it covers. The view fields are set in onCreateView and cleared in
 * onDestroyView, so messages and progress must be set while the view exists.
 */
package lib.custom.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import lib.custom.R;

/**
 * A simple {@link Fragment} subclass. Visibility changes can be observed by
 * setting a {@link NotificationFragment.OnVisibilityListener}. Use the
 * {@link NotificationFragment#newInstance} factory method to create an
 * instance of this fragment.
 * 
 */
public class NotificationFragment extends Fragment
		implements
			INotificationFragment {

	/**
	 * Default OS type; onCreateView replaces it with the title view's tag, which makes it null if
	 * the layout sets no tag.
	 */
	private String _osType = "aPhone";

	public enum EProgressState {
		NONE,
		ACTIVITY,
		PROGRESS;

		/**
		 * The percent is stored on the enum constant itself, so every caller shares it: setPercent
		 * on PROGRESS changes what all later uses of PROGRESS report.
		 */
		private int _percent = 0;

		public EProgressState setPercent(int percent) {
			_percent = percent;
			return this;
		}

		public int getPercent() {
			return _percent;
		}

		/**
		 * Prints the percent, not the constant's name; for example, PROGRESS.setPercent(40) prints
		 * as 40%.
		 */
		public String toString() {
			return _percent + "%";
		}
	}

	/**
	 * visible tells whether the bar is appearing; animation is the one the host should run on its
	 * own content, fade_out when the bar appears and fade_in when it hides.
	 */
	public interface OnVisibilityListener {
		public void onVisibility(boolean visible, Animation animation);
	}

	private OnVisibilityListener _listener;

	@Override
	public void setOnVisibilityListener(OnVisibilityListener listener) {
		_listener = listener;
	}

	@Override
	public void showMessage(String msg) {
		showMessage(msg, EProgressState.NONE, null, null);
	}

	@Override
	public void showMessage(String msg, String button_name, Runnable callback) {
		showMessage(msg, EProgressState.NONE, button_name, callback);
	}

	@Override
	public void showMessage(String msg, EProgressState progress_state) {
		showMessage(msg, progress_state, null, null);
	}

	// progress_state:

	// NONE --> hide progress

	// ACTIVITY --> show activity

	// PROGRESS --> show progress(percent)

	@Override
	public void showMessage(String msg, EProgressState progress_state,
			String button_name, Runnable callback) {
		// Only a bar that is currently visible runs the exit animations and notifies the listener;
		// a bar that is already hidden is just kept GONE.
		if (msg == null) {
			// hide state_bar...
			if (isVisible()) {
				// animation form state_bar to target...
				Animation animation = AnimationUtils.loadAnimation(getActivity(),
						R.anim.notification_fade_out);
				animation.setFillAfter(true);

				View fragmentView = getView();
				if (fragmentView != null)
					fragmentView.startAnimation(animation);

				// animation form target to state_bar...
				animation = AnimationUtils.loadAnimation(getActivity(),
						R.anim.fade_in);
				animation.setFillAfter(true);

				if (_listener != null)
					_listener.onVisibility(false, animation);
			}

			setVisibility(View.GONE);
		} else {
			Log.i("Notification", msg + "");

			// A new message replaces the pending callback, even with null, so only the latest
			// message's callback can run.
			_callback = callback;

			if (button_name != null) {
				// Pressing the button hides the bar first, then runs the callback once and clears
				// it, so a second press only hides the bar again.
				_button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showMessage(null);
						if (_callback != null) {
							_callback.run();
							_callback = null;
						}
					}
				});
				_button.setText(button_name);
				_button.setVisibility(View.VISIBLE);
			} else
				_button.setVisibility(View.GONE);

			// NONE hides both bars, and ACTIVITY shows only the spinner. PROGRESS shows the
			// spinner too and shows the percent bar through setProgress; for example,
			// PROGRESS.setPercent(30) sets the bar to 30.
			switch (progress_state) {
				case NONE :
					_percentProgress.setVisibility(View.GONE);
					_stateProgress.setVisibility(View.GONE);
					break;
				case ACTIVITY :
					_percentProgress.setVisibility(View.GONE);
					_stateProgress.setVisibility(View.VISIBLE);
					break;
				case PROGRESS :
					_stateProgress.setVisibility(View.VISIBLE);
					setProgress(progress_state.getPercent());
					break;
				default :
					break;
			}

			_stateText.setText(msg);

			// show state_bar...
			if (!isVisible()) {
				// animation form target to state_bar...
				Animation animation = AnimationUtils.loadAnimation(getActivity(),
						R.anim.notification_fade_in);
				animation.setFillAfter(true);

				View fragmentView = getView();
				if (fragmentView != null)
					fragmentView.startAnimation(animation);

				// animation form state_bar to target...
				animation = AnimationUtils.loadAnimation(getActivity(),
						R.anim.fade_out);
				animation.setFillAfter(true);

				if (_listener != null)
					_listener.onVisibility(true, animation);
			}

			setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void setProgress(int percent) {
		// The percent bar is made visible on demand, so calling setProgress alone reveals it even
		// after NONE or ACTIVITY hid it.
		if (_percentProgress.getVisibility() != View.VISIBLE)
			_percentProgress.setVisibility(View.VISIBLE);

		_percentProgress.setProgress(percent);
	}

	@Override
	public void setVisibility(int visibility) {
		// Acts on the fragment's root view and does nothing before onCreateView or after the view
		// is gone.
		View fragmentView = getView();
		if (fragmentView != null)
			fragmentView.setVisibility(visibility);
	}

	/**
	 * Use this factory method to create a new instance of this fragment.
	 * 
	 * @param param1
	 *            Unused.
	 * @param param2
	 *            Unused.
	 * @return A new instance of fragment NotificationFragment.
	 */
	public static NotificationFragment newInstance(String param1,
			String param2) {
		NotificationFragment fragment = new NotificationFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	public NotificationFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
		}
	}

	@Override
	public String getOSType() {
		return _osType;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_notification, container,
				false);

		// The button, the text and both bars are found by framework ids that fragment_notification
		// must define; showMessage and setProgress use them without null checks.
		_button = (Button) (view.findViewById(android.R.id.closeButton));

		_stateText = (TextView) (view.findViewById(android.R.id.title));

		// activity state_bar...
		_stateProgress = (ProgressBar) (view.findViewById(android.R.id.progress));

		// percent state_bar...
		_percentProgress = (ProgressBar) (view
				.findViewById(android.R.id.secondaryProgress));

		// the OS type is carried in the title view's tag
		if (_stateText != null)
			_osType = (String) _stateText.getTag();

		setVisibility(View.GONE);

		return view;
	}

	private TextView _stateText;
	private ProgressBar _stateProgress;
	private ProgressBar _percentProgress;
	private Button _button;

	private Runnable _callback;

	/**
	 * Clearing the references and the callback stops the destroyed view and its pending action
	 * from being held; onCreateView fills the fields again when the view is recreated.
	 */
	@Override
	public void onDestroyView() {
		_stateText = null;
		_stateProgress = null;
		_percentProgress = null;
		_button = null;
		_callback = null;

		super.onDestroyView();
	}
}
