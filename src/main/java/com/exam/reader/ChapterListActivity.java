/*
 * Full-screen host for the chapter list. It picks the reading mode from the launching intent,
 * while the superclass rebuilds the product from the same intent. A chapter click opens
 * ReaderActivity with the product extras plus the mode and the absolute section and chapter file
 * paths. The home button shows a toast about the subject's validity.
 */
package com.exam.reader;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.exam.reader.adapter.ChapterAdapter;
import com.exam.reader.module.EReaderMode;

import lib.custom.fragment.NavigationFragment;
import lib.custom.util.IIntentData;

public class ChapterListActivity extends NavigationProductActivity implements ChapterFragment.OnChapterClickedListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 不显示状态栏
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// The mode is stored before setContentView because the fragment reads the static value
		// when it builds its view; an absent extra falls back to QUESTION.
		ChapterFragment.mode = (EReaderMode) getIntent().getSerializableExtra(Const.FROM_MODE_KEY);
		if(ChapterFragment.mode == null) {
			ChapterFragment.mode = EReaderMode.QUESTION;
		}
		setContentView(R.layout.activity_chapter_list);
		NavigationFragment navigationBar = getNavigationFragment(R.id.navigationBarFragment);
		String title = getString(ChapterFragment.mode.titleId());
		navigationBar.setNavigationTitle(title);
		
		getNotificationFragment(R.id.stateBarFragment).showMessage(null);
	}
	
	public void onHomeButtonClicked(View v) {
		if(_product != null) {
			String info = "当前科目：" + _product.name;
			// Three outcomes: valid shows the expiry, invalid with info entries shows the expiry
			// marked expired, and no info means not yet registered.
			if(_product.isValid()) {
				info += "\n有效期至：" + _product.getExpireString();
			} else if(_product.infos != null && _product.infos.size() > 0) {//有过期信息
				info += "\n有效期至：" + _product.getExpireString() + " 已过期";
			} else {
				info += "\n尚未注册";
			}
			Toast.makeText(this, info, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onChapterClicked(final ChapterAdapter.Chapter section, final ChapterAdapter.Chapter chapter) {
		// When no product is loaded, the superclass shows a toast instead and no reader opens.
		startActivityForResult(ReaderActivity.class, new IIntentData() {

			@Override
			public void setData(Intent intent) {
				intent.putExtra(Const.FROM_MODE_KEY, ChapterFragment.mode);
				intent.putExtra(Const.FILE_SECTION_KEY, section.file.getAbsolutePath());
				intent.putExtra(Const.FILE_CHAPTER_KEY, chapter.file.getAbsolutePath());
			}

		});
	}

	/**
	 * The adapter passed by the fragment is not kept by this activity.
	 */
	@Override
	public void setAdapter(ChapterAdapter adapter) {
		
	}
}
