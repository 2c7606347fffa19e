/*
 * On every resume, gets the obtained-subjects group from its listener and binds a new adapter to
 * it; nothing happens without a listener.
 */
package com.exam.reader;

import com.exam.reader.adapter.ProductAdapter;
import com.exam.reader.module.Product;

import java.util.ArrayList;

public class ProductHasFragment extends ProductFragment {
    @Override
    public void onResume() {
        super.onResume();
        if(_listener!=null){
            ArrayList<Product> products = _listener.getHasProducts();
            _adapter = new ProductAdapter(getActivity(), products);
            setAdapter(_adapter);
        }
    }
}
