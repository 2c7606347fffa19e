/*
 * Callback contract for reporting a chosen product, asking for all products to be loaded into a
 * ProductFragment, and returning the list given by getHasProducts.
 */
package com.exam.reader.listener;

import com.exam.reader.ProductFragment;
import com.exam.reader.module.Product;

import java.util.ArrayList;

public interface OnProductSelectedListener {
    void OnProductSelected(Product p);
    void  getAllProducts(ProductFragment callback);
    ArrayList<Product> getHasProducts();
}
