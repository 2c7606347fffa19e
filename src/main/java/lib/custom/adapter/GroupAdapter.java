/*
 * Adapter that shows a two-level tree as one flat list. Each group is followed directly by its
 * children, using the IChilds links on the items. The constructors fill the ArrayAdapter with that
 * flat order and keep the groups in _datas. getView maps a flat position back to a group or child
 * and hands it to the subclass's getGroupView or getChildView.
 */
package lib.custom.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class GroupAdapter<G extends T,T extends GroupAdapter.IChilds<T>>
		extends ArrayAdapter<T> {

	public interface IChilds<T>
	{
		void addChild(T ele);
		boolean isOver();
		void setParent(T ele);
		T getParent();
		ArrayList<T> childs();
	}
	
	
	protected List<G> _datas;

	public GroupAdapter(Context context, G[] datas) {
		super(context, 0, new ArrayList<T>());
		// The array constructor copies the groups into a new list.
		_datas = new ArrayList<G>();
		for (G v : datas) {
			add(v);
			_datas.add(v);
			if (v.childs() != null) {
				for (T b : v.childs()) {
					add(b);
				}
			}
		}
	}

	public GroupAdapter(Context context, List<G> datas) {
		super(context, 0, new ArrayList<T>());
		for (G v : datas) {
			add(v);
			if (v.childs() != null) {
				for (T b : v.childs()) {
					add(b);
				}
			}
		}
		// The list constructor keeps the caller's list itself, so later changes to it affect the
		// group counts and lookups.
		_datas = datas;
	}

	public abstract View getGroupView(int position, View convertView, ViewGroup parent);

	public abstract View getChildView(int groupPosition, int childPosition, View convertView, ViewGroup parent);

	public int getGroupCount() {
		return _datas.size();
	}

	public int getChildCount(int groupPosition) {
		ArrayList<T> childs = _datas.get(groupPosition).childs();
		
		return  (childs == null) ? 0 : childs.size();
	}

	public G getGroupItem(int groupPosition) {
		return _datas.get(groupPosition);
	}

	public T getChildItem(int groupPosition, int childPosition) {
		ArrayList<T> childs = _datas.get(groupPosition).childs();
		// Returns null when the group has no child list; an index past the end throws.
		return (childs == null) ? null : childs.get(childPosition);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Counts positions in the same order as the constructors. With group 0 holding two
		// children, position 0 is group 0, positions 1 and 2 are its children, and position 3 is
		// group 1.
		int current = 0;
		for (int i = 0; i < this.getGroupCount(); i++) {
			if (current++ == position) {
				return this.getGroupView(i, convertView, parent);
			}
			for (int j = 0; j < this.getChildCount(i); j++) {
				if (current++ == position) {
					return this.getChildView(i, j, convertView, parent);
				}
			}
		}
		// Reached only when the position lies past every group and child.
		return super.getView(position, convertView, parent);
	}

}
