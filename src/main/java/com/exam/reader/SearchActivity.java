/*
 * Searches the question sections stored under the app's files directory for the current product.
 * onCreate turns each usable subdirectory of that root into a section, sorts the sections by
 * order, and binds a list whose rows open ReaderActivity on the chosen section and chapter with
 * the search text. onSearchClicked reads every chapter file on a background thread, keeps the
 * chapters that match, highlights the keys in red, and hands the hits to the UI thread.
 * _searchCount ties each background result to the request that started it, so results from
 * superseded searches are dropped. If the root is missing, _sections stays null and
 * onSearchClicked only shows a toast.
 */
package com.exam.reader;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.exam.reader.adapter.ChapterAdapter;
import com.exam.reader.module.EReaderMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import lib.custom.fragment.NavigationFragment;
import lib.custom.fragment.INotificationFragment;
import lib.custom.fragment.NotificationFragment;
import lib.custom.util.IIntentData;

public class SearchActivity extends NavigationProductActivity {
	public static final class Searcher {
		public ChapterAdapter.Section	section;
		public ChapterAdapter.Chapter	chapter;
		public Spanned			html;
	}

	private File				_rootFile;
	private ChapterAdapter.Section[]	_sections;
	private ArrayAdapter<Searcher>	_adapter;
	
	private String searchText = null;
	private int _searchCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_search);

		final NavigationFragment navigationBar = getNavigationFragment(R.id.navigationBarFragment);
		navigationBar.setNavigationTitle(getString(R.string.home_main_button6));
		final INotificationFragment notificationFragment = getNotificationFragment(R.id.stateBarFragment);
		notificationFragment.showMessage(null);

		final File questionRoot = new File(getFilesDir().getAbsolutePath() + "/" + getProduct().id + "/" + EReaderMode.QUESTION.toString());
		
		if(!questionRoot.exists()) {
			Toast.makeText(this, "科目数据丢失,请返回首页重新下载", Toast.LENGTH_LONG).show();
		} else {
			final File[] sectionRootFiles = questionRoot.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					// Only directories that are not hidden and have at least one entry become
					// sections.
					return pathname.isDirectory() && !pathname.isHidden() && pathname.listFiles().length > 0;
				}
			});
			this._sections = new ChapterAdapter.Section[sectionRootFiles.length];
			for (int i = 0; i < this._sections.length; i++) {
				this._sections[i] = new ChapterAdapter.Section(sectionRootFiles[i], EReaderMode.QUESTION);
			}
			Arrays.sort(this._sections, new Comparator<ChapterAdapter.Section>() {
				@Override
				public int compare(ChapterAdapter.Section lhs, ChapterAdapter.Section rhs) {
					// Ascending by order; for orders 2, 0 and 1 the result is 0, 1, 2.
					return lhs.order - rhs.order;
				}
			});

			// The layout resource is 0 because getView inflates cell_search itself instead of
			// using the resource.
			this._adapter = new ArrayAdapter<Searcher>(this, 0, new ArrayList<Searcher>()) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					// A recycled row is reused as is; only a fresh row is inflated.
					if (convertView == null) {
						final LayoutInflater inflater = LayoutInflater.from(getContext());
						convertView = inflater.inflate(R.layout.cell_search, null);
					}

					final Searcher searcher = getItem(position);
					TextView text1 = (TextView)convertView.findViewById(android.R.id.text1);
					TextView text2 = (TextView)convertView.findViewById(android.R.id.text2);

					// text1 shows the red-highlighted excerpt built in onSearchClicked, and text2
					// shows the section name.
					text1.setText(searcher.html);
					text2.setText(searcher.section.name);

					return convertView;
				}
			};

			final ListView listView = (ListView) findViewById(android.R.id.list);
			listView.setAdapter(this._adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					final Searcher searcher = _adapter.getItem(position);
					startActivityForResult(ReaderActivity.class, new IIntentData() {
						@Override
						public void setData(Intent intent) {
							intent.putExtra(Const.FROM_MODE_KEY, EReaderMode.QUESTION);
							intent.putExtra(Const.FILE_SECTION_KEY, searcher.section.file.getAbsolutePath());
							intent.putExtra(Const.FILE_CHAPTER_KEY, searcher.chapter.file.getAbsolutePath());
							// This reads the field when the intent is filled, so it carries the
							// text of the last submitted search.
							intent.putExtra(Const.SEARCH_TEXT_KEY, searchText);
						}
					});
				}
			});
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void onSearchClicked(View v) {
		// Covers both a missing question root and a root without usable sections.
		if(this._sections == null || this._sections.length == 0) {
			Toast.makeText(this, "科目数据丢失,请返回首页重新下载", Toast.LENGTH_LONG).show();
			return;
		}

		final EditText edit = (EditText) findViewById(R.id.searchText);
		// Empty or blank input is ignored and the previous results stay.
		if (edit.getText().toString().trim().length() == 0) return;
		// The untrimmed text is kept for the reader, while the keys below come from the trimmed
		// text.
		this.searchText = edit.getText().toString();
		edit.clearFocus();

		// Empties the list right away, so no stale hits show while the thread runs.
		this._adapter.clear();
		// Keys are split on runs of whitespace. A chapter matches if it contains any one key.
		final String[] keys = edit.getText().toString().trim().split("\\s+");
		// Only the newest search may fill the list.
		final int search = ++_searchCount;
		// Only the newest search hides this message, because older results return before reaching
		// showMessage(null).
		getNotificationFragment(R.id.stateBarFragment).showMessage("题库检索中请稍后", NotificationFragment.EProgressState.ACTIVITY);
		new Thread(new Runnable() {
			@Override
			public void run() {
				final ArrayList<Searcher> searchers = new ArrayList<Searcher>();
				for (ChapterAdapter.Section section : _sections) {
					// Sections with order 0 are never searched.
					if(section.order == 0) continue;

					for (ChapterAdapter.Chapter chapter : section.childs) {
						StringBuilder buffer = new StringBuilder();
						InputStreamReader iStream = null;
						try {
							// readLine drops line breaks, so lines are joined with no separator;
							// if reading fails, the chapter is tested on whatever was read before
							// the error.
							iStream = new InputStreamReader(new FileInputStream(chapter.file), "UTF-8");
							BufferedReader reader = new BufferedReader(iStream);
							String line = null;
							while ((line = reader.readLine()) != null) {
								buffer.append(line);
							}
						} catch(IOException e) {
							e.printStackTrace();
						} finally {
							if(iStream != null) {
								try {
									iStream.close();
								} catch(IOException e) {
									e.printStackTrace();
								}
							}
						}
						String html = new String(buffer);
						boolean containKey = false;
						// This first test runs on the raw HTML, tags included, so it only
						// prefilters.
						for (String key : keys) {
							if (html.contains(key)) {
								containKey = true;
								break;
							}
						}
						if(!containKey) continue;

						// The plain text is escaped so that it is parsed back as text, not markup.
						html = TextUtils.htmlEncode(Html.fromHtml(html).toString().trim());
						// The second test uses the escaped plain text, which drops chapters that
						// matched only markup; for raw "<p>cat</p>" and key "p", the first test
						// passes but "cat" has no "p". Once any key is found, every key is wrapped
						// and the chapter is added at most once.
						for(String key : keys) {
							if(html.indexOf(TextUtils.htmlEncode(key)) != -1) {
								for(String eachKey : keys) {
									html = html.replace(TextUtils.htmlEncode(eachKey), "<font color='red'>" + TextUtils.htmlEncode(eachKey) + "</font>");
								}
								Searcher searcher = new Searcher();
								searcher.section = section;
								searcher.chapter = chapter;
								// Html.fromHtml turns the font tags into colour spans and the
								// escaped entities back into plain characters.
								searcher.html = Html.fromHtml(html);
								searchers.add(searcher);
								break;
							}
						}
					}
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A newer search has started since this one, so its hits are discarded.
						if (search != _searchCount) return;
						// Cleared again, so the list holds only this search's hits.
						_adapter.clear();
						_adapter.addAll(searchers);
						getNotificationFragment(R.id.stateBarFragment).showMessage(null);
						_adapter.notifyDataSetChanged();
					}
				});
			}
		}).start();
	}
}
