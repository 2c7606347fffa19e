/*
 * Lists products through a ProductAdapter and passes the tapped row's product to the host
 * activity, which is held as the listener only between attach and detach.
 */
package com.exam.reader;

import android.app.Activity;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import com.exam.reader.adapter.ProductAdapter;
import com.exam.reader.listener.OnProductSelectedListener;

/**
 * A list of products whose tapped row goes to the host activity's OnProductSelectedListener.
 */
public class ProductFragment extends ListFragment {
    protected OnProductSelectedListener _listener;
    protected ProductAdapter _adapter;

    /**
     * Use this rather than setListAdapter: clicks look the product up in _adapter, and only this
     * method sets it.
     */
    public void setAdapter(ProductAdapter adapter) {
        _adapter = adapter;
        setListAdapter(adapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (_listener != null) {
            _listener.OnProductSelected(_adapter.getItem(position));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement OnProductSelectedListener; any other activity fails here with a
        // ClassCastException.
        _listener = (OnProductSelectedListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        _listener = null;
    }
}
