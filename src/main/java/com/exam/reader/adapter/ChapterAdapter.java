/*
 * Builds a two-level chapter list from a folder on disk and serves it to an expandable list. Each
 * visible, non-empty subfolder of the root becomes a Section, and each .htm file in it becomes a
 * Chapter. Both parse a leading number from their name to sort by, and a title to show. Everything
 * is read and sorted once in the constructor, so later changes on disk are not seen. getPosition
 * and getAllCount flatten the tree into one running index over every chapter, section by section,
 * so a pager can treat the book as a flat list.
 */
package com.exam.reader.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.exam.reader.R;
import com.exam.reader.module.EReaderMode;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

import lib.custom.util.FileUtil;
import lib.custom.util.NumberUtil;

public class ChapterAdapter extends BaseExpandableListAdapter
{
	private Context _context ;
	private File _rootFile ;
	private EReaderMode _mode ;
	private Section[] _sections ;
	
	public static class Chapter
	{
		public String name ;
		public int order ;
		public File file ;
		
		public Chapter(File file, EReaderMode mode)
		{
			this.file = file ;
			// file names look like "<number> <title>[.ext]"
			String title = file.getName().trim() ;
			// The first space splits the number from the title; with no space, the whole name is
			// the number part. For "12 Intro.htm", pos is 2, so the number part is "12".
			int pos = title.indexOf(" ") ;
			if (pos == -1) pos = title.length() ;
			// The number part goes through NumberUtil and is parsed with 0 as the default; this
			// value is what sections and chapters are sorted by.
			order = NumberUtil.parseInt(NumberUtil.onlyNumber(title.substring(0, pos),true), 0) ;
			int front = pos + 1 ;
			if (front > title.length()) {
				name = order == 0 ? "序言":"第"+order+"题" ;
			}else {
				// Files drop their extension but folders keep the rest of the name, so a dot in a
				// folder title survives. For "12 Intro.htm" the last dot is at 8, front is 3, and
				// name becomes "Intro".
				if (file.isFile())
					pos = title.lastIndexOf(".") ;
				else pos = title.length() ;
				if (pos == -1) pos = title.length() ;
				name =  title.substring(front, pos).trim() ;
				if (order == 0 && name.length() == 0 && file.isDirectory()) {
					name = "序言";
				}
			}
		}
	}
	
	public static final class Section extends Chapter
	{
		public Chapter[] childs ;
		
		public Section(File file, EReaderMode mode)
		{
			super(file, mode) ;
			// Only regular files whose extension equals htm, ignoring case, become chapters;
			// subfolders are skipped, so a folder with no such file gives a section with no
			// children.
			File[] files = file.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) 
				{
					String extensionName = FileUtil.getFileExtensionName(pathname);
					return pathname.isFile() && extensionName.equalsIgnoreCase("htm");
				}
			});
			
			childs = new Chapter[files.length] ;
			for(int i = 0 ; i < childs.length ; i++) {
				childs[i] = new Chapter(files[i], mode);
			}
			Arrays.sort(childs, new Comparator<Chapter>() {
				@Override
				public int compare(Chapter lhs, Chapter rhs) {
					return lhs.order - rhs.order ;
				}
			});
		}
	}
	
	public ChapterAdapter(Context context, File rootFile, EReaderMode mode)
	{
		_context = context ;
		_rootFile = rootFile ;
		// Sections come from non-hidden subfolders holding at least one entry of any kind; loose
		// files in the root are ignored.
		File[] roots = _rootFile.listFiles(new FileFilter()
		{
			@Override
			public boolean accept(File pathname) {
				return pathname.isDirectory() && ! pathname.isHidden() && pathname.listFiles().length > 0 ;
			}
		});
		
		_sections = new Section[roots.length] ;
		for(int i = 0 ; i < _sections.length ; i++) {
			_sections[i] = new Section(roots[i], mode) ;
		}
		Arrays.sort(_sections, new Comparator<Section>() {
			@Override
			public int compare(Section lhs, Section rhs) {
				return lhs.order - rhs.order ;
			}
		});
		_mode = mode ;
	}
	
	/**
	 * Returns the chapter's index in the flat list that runs through each section's chapters in
	 * turn, or -1 if the pair is not found. Section and chapter are each matched by order and file
	 * together. With sections of 3 and 4 chapters, child 1 of the second section gives 3 + 1 = 4;
	 * WebFragmentAdapter maps page numbers back by walking the same counts.
	 */
	public int getPosition(Chapter section, Chapter chapter)
	{
		int position  = 0 ;
		for(int i = 0 ; i < getGroupCount() ; i++) {
			Section s = _sections[i] ;
			if (s.order == section.order && s.file.equals(section.file)) {
				for(int j = 0; j < s.childs.length ; j++) {
					if (s.childs[j].order == chapter.order && s.childs[j].file.equals(chapter.file)) {
						return position + j ;
					}
				}
			}
			position += s.childs.length ;
		}
		return -1 ;
	}
	
	public int getAllCount()
	{
		int count = 0 ;
		for(int i = 0 ; i < getGroupCount() ; i++) {
			count += getChildrenCount(i) ;
		}
		return count ;
	}

	@Override
	public int getGroupCount() {
		return _sections.length ;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return _sections[groupPosition].childs.length ;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return _sections[groupPosition] ;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return _sections[groupPosition].childs[childPosition] ;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return _sections[groupPosition].order ;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return _sections[groupPosition].childs[childPosition].order ;
	}

	@Override
	public boolean hasStableIds() {
		return false ;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) 
	{
		if (convertView == null)
		{
			LayoutInflater inflater = LayoutInflater.from(_context) ;
			convertView = inflater.inflate(R.layout.cell_chapter_group, null) ;
		}
		
		Section section = _sections[groupPosition] ;
		
		// Rows alternate between two colours by even or odd position. The colour is set on every
		// call because a recycled view keeps its last one.
		int colorId = groupPosition % 2 == 0 ? R.color.cell_chapter_group_single_color : R.color.cell_chapter_group_double_color ;
		convertView.setBackgroundColor(_context.getResources().getColor(colorId)) ;
		
		TextView textView = (TextView) convertView.findViewById(android.R.id.text1) ;
		textView.setText(section.name) ;
		
		View imageView = convertView.findViewById(android.R.id.selectedIcon) ;
		imageView.setSelected(isExpanded) ;
		
		return convertView ;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			LayoutInflater inflater = LayoutInflater.from(_context) ;
			convertView = inflater.inflate(R.layout.cell_chapter, null) ;
		}
		
		int colorId = childPosition % 2 == 0 ? R.color.cell_chapter_single_color : R.color.cell_chapter_double_color ;
		convertView.setBackgroundColor(_context.getResources().getColor(colorId)) ;
		
		Chapter chapter = _sections[groupPosition].childs[childPosition] ;
		
		TextView textView = (TextView) convertView.findViewById(android.R.id.text1) ;
		textView.setText(chapter.name) ;
		
		return convertView ;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true ;
	}
}
