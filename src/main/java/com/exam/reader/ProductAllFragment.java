/*
 * Requests the full subject download from its listener on every resume.
 */
package com.exam.reader;

public class ProductAllFragment extends ProductFragment {
    @Override
    public void onResume() {
        super.onResume();
        if(_listener!=null){
            _listener.getAllProducts(this);
        }
    }
}
