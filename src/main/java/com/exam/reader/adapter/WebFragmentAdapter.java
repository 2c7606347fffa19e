package com.exam.reader.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.exam.reader.WebFragment;

public class WebFragmentAdapter extends FragmentPagerAdapter
{
	/**
	 * The shown page and the page after it, set when the pager shows a page; until then, the two
	 * first created.
	 */
	private WebFragment _nextFragment ;
	private WebFragment _webFragment ;
	private ChapterAdapter _adapter ;
	private int _primaryPosition = -1 ;
	
	public WebFragmentAdapter(FragmentManager fm, ChapterAdapter adapter) 
	{
		super(fm) ;
		_adapter = adapter ;
	}

	/**
	 * 获取当前Fragment
	 */
	public WebFragment getCurrentFragment() 
	{
		return _webFragment ;
	}
	
	/**
	 * 获取下一个Fragment
	 */
	public WebFragment getNextFragment() 
	{
		return _nextFragment ;
	}

	@Override
	public Fragment getItem(int position) 
	{
		WebFragment webFragment = new WebFragment() ;
		
		// The first fragment created becomes the current one and the second becomes the next.
		// After that, each new fragment becomes next and the previous next moves to current.
		if (_webFragment == null) {
			_webFragment = webFragment ;
		}else if (_nextFragment == null) {
			_nextFragment = webFragment ;
		}else {
			_webFragment = _nextFragment ;
			_nextFragment = webFragment ;
		}
		
		// map the flat page position to a group/child pair
		int group = 0, child = 0 ;
		for(int i = 0 ; i < _adapter.getGroupCount() ; i++) {
			int count = _adapter.getChildrenCount(i) ;
			if (position < count) {
				group = i ;
				child = position ;
				break ;
			}
			position -= count ;
		}
		ChapterAdapter.Chapter section = ( ChapterAdapter.Chapter ) _adapter.getGroup(group) ;
		ChapterAdapter.Chapter chapter = ( ChapterAdapter.Chapter ) _adapter.getChild(group, child) ;
		
		webFragment.loadContent(section, chapter);
		return webFragment ;
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object)
	{
		super.setPrimaryItem(container, position, object) ;
		// The pager calls this on every layout; the pages are looked up only when the shown one
		// changes. It keeps the next page beside the shown one, so instantiateItem finds it.
		if (object != _webFragment || position != _primaryPosition) {
			_primaryPosition = position ;
			_webFragment = (WebFragment) object ;
			_nextFragment = position + 1 < getCount() ? (WebFragment) instantiateItem(container, position + 1) : null ;
		}
	}

	@Override
	public int getCount() 
	{
		// There is one page for every chapter across all groups.
		return _adapter.getAllCount() ;
	}
}
