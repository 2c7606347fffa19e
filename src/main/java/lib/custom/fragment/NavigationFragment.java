/*
 * Navigation bar fragment with a title, a back button and one extra button, whose clicks are
 * forwarded to the host activity, which must implement OnNavigationBarListener. The three texts
 * live both in fields and in the arguments bundle. The constructor writes them to the bundle,
 * onCreate reads them back, and onCreateView applies them to the inflated views. The setters
 * update the field, the bundle and, when the view exists, the shown text, so a later onCreateView
 * shows the same values.
 */
package lib.custom.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import lib.custom.R;

public class NavigationFragment extends Fragment {

	public interface OnNavigationBarListener {
		public void onNavigationBack();

		public void onNavigationButtonClick(Button button);
	}

	private static final String NAVIGATION_TITLE = "Key.NavigationTitle";
	private static final String BACK_BUTTON_NAME = "Key.BackButtonName";
	private static final String OTHER_BUTTON_NAME = "Key.OtherButtonName";

	private OnNavigationBarListener _listener;

	public String getNavigationTitle() {
		return _navigationTitle;
	}

	/**
	 * Returns a fragment whose arguments already hold the three texts; any of them may be null to
	 * keep the layout's default.
	 */
	public static NavigationFragment newInstance(String backButtonName,
			String navigationTitle, String otherButtonName) {
		NavigationFragment fragment = new NavigationFragment(backButtonName,
				navigationTitle, otherButtonName);
		return fragment;
	}

	/**
	 * The no-argument form stores three nulls, so onCreateView leaves every text as the layout
	 * defines it.
	 */
	public NavigationFragment() {
		this(null, null, null);
	}

	@SuppressLint("ValidFragment")
	public NavigationFragment(String backButtonName, String navigationTitle,
			String otherButtonName) {
		_backButtonName = backButtonName;
		_navigationTitle = navigationTitle;
		_otherButtonName = otherButtonName;

		initArguments();
	}

	/**
	 * Replaces the arguments with a fresh bundle of the current field values; setText relies on
	 * this bundle existing because it writes into getArguments() without a null check.
	 */
	public void initArguments() {
		Bundle args = new Bundle();

		args.putString(BACK_BUTTON_NAME, _backButtonName);
		args.putString(NAVIGATION_TITLE, _navigationTitle);
		args.putString(OTHER_BUTTON_NAME, _otherButtonName);

		setArguments(args);
	}

	public void setNavigationTitle(String title, boolean animChanged) {
		_navigationTitle = title;

		setText(title, NAVIGATION_TITLE, android.R.id.title);
	}

	public void setNavigationTitle(String title) {
		_navigationTitle = title;

		setText(title, NAVIGATION_TITLE, android.R.id.title);
	}

	public void setBackButtonName(String name) {
		_backButtonName = name;

		setText(name, BACK_BUTTON_NAME, android.R.id.text1);
	}

	public void setOtherButtonName(String name) {
		_otherButtonName = name;

		setText(name, OTHER_BUTTON_NAME, android.R.id.button1);
	}

	/**
	 * Unlike onCreateView, a null text here hides the view (GONE) rather than keeping the layout's
	 * text; before the view exists, only the bundle is changed.
	 */
	private void setText(String text, String argsKey, int textViewId) {
		getArguments().putString(argsKey, text);

		View fragmentView = getView();

		if (fragmentView != null) {
			TextView titleView = (TextView) (fragmentView
					.findViewById(textViewId));

			titleView.setText(text);

			titleView.setVisibility(text == null ? View.GONE : View.VISIBLE);
		}
	}

	private String _navigationTitle;
	private String _backButtonName;
	private String _otherButtonName;

	/**
	 * Restores the texts from the arguments, which setText keeps in step, so changes made through
	 * the setters are shown again when the fragment is recreated.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			_backButtonName = getArguments().getString(BACK_BUTTON_NAME);
			_navigationTitle = getArguments().getString(NAVIGATION_TITLE);
			_otherButtonName = getArguments().getString(OTHER_BUTTON_NAME);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.fragment_navigation,
				container, false);

		// Clicks on closeButton are forwarded as onNavigationBack; the back-button text set by
		// setBackButtonName lives in a separate view, text1.
		View backButton = fragmentView.findViewById(android.R.id.closeButton);

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_listener != null)
					_listener.onNavigationBack();
			}
		});

		View otherButton = fragmentView.findViewById(android.R.id.button1);

		// The extra button passes the clicked view, cast to Button, so the host can read or change
		// its text.
		otherButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_listener != null)
					_listener.onNavigationButtonClick((Button) v);
			}
		});

		// Texts given to newInstance or restored from the arguments replace the layout's; a null
		// one leaves the layout's default.
		int[] viewIds = { android.R.id.title, android.R.id.text1, android.R.id.button1 };
		String[] texts = { _navigationTitle, _backButtonName, _otherButtonName };
		for (int i = 0; i < viewIds.length; i++) {
			if (texts[i] != null) {
				TextView textView = (TextView) fragmentView.findViewById(viewIds[i]);
				textView.setText(texts[i]);
				textView.setVisibility(View.VISIBLE);
			}
		}

		return fragmentView;
	}

	/**
	 * The host activity becomes the listener; an activity that does not implement
	 * OnNavigationBarListener fails here with a ClassCastException naming the activity.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			_listener = (OnNavigationBarListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		// Dropping the reference makes clicks that arrive after detach do nothing instead of
		// reaching the old activity.
		super.onDetach();
		_listener = null;
	}
}
