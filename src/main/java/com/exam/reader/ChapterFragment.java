/*
 * Shows an expandable list of sections and chapters read from a folder in the app's private files
 * directory, chosen by the host's product id and the shared static mode. The host activity must
 * implement OnChapterClickedListener. onAttach casts it, and onCreateView needs it to supply the
 * product, to receive the adapter and to get each chapter click. onDetach clears it again.
 */
package com.exam.reader;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.exam.reader.adapter.ChapterAdapter;
import com.exam.reader.module.EReaderMode;
import com.exam.reader.module.Product;

import java.io.File;

public class ChapterFragment extends Fragment {
	/**
	 * Static, so every instance reads the last value the host activity assigned; it names the
	 * sub-folder to list.
	 */
	public static EReaderMode mode = EReaderMode.BOOK;
	
	private OnChapterClickedListener _listener;

	/**
	 * 当view初始化时被调用
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// 赋值布局
		ExpandableListView view = (ExpandableListView) inflater.inflate(
				R.layout.fragment_chapter, container, false);
		System.out.println("_listener:" + _listener + " mode:" + mode);
		// For product id 7 the folder is the files directory plus "/7/" plus the mode's string
		// form.
		File dir = new File(getActivity().getFilesDir().getAbsolutePath() + "/" + _listener.getProduct().id + "/" + mode.toString());
		final ChapterAdapter adapter = new ChapterAdapter(getActivity(), dir, mode);
		view.setAdapter(adapter);
		// Every section is expanded once at creation, so all chapters are visible without tapping
		// headers.
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			view.expandGroup(i);
		}
		view.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				ChapterAdapter.Section section = (ChapterAdapter.Section) adapter.getGroup(groupPosition);
				ChapterAdapter.Chapter chapter = (ChapterAdapter.Chapter) adapter.getChild(groupPosition, childPosition);
				_listener.onChapterClicked(section, chapter);
				// Returning true marks the click as consumed by this listener.
				return true;
			}

		});
		_listener.setAdapter(adapter);
		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement the interface fails here, at attach time, with a
			// clearer message.
			_listener = (OnChapterClickedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnChapterClickedListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		_listener = null;
	}

	public interface OnChapterClickedListener {
		void onChapterClicked(ChapterAdapter.Chapter section, ChapterAdapter.Chapter chapter);
		Product getProduct();
		void setAdapter(ChapterAdapter adapter);
	}

}
