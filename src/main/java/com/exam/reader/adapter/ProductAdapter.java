/*
 * Shows products in groups; each child row gives a product's name, its validity text and an icon,
 * read from a cache file or downloaded in the background. getChildView first resets the row to a
 * plain state and then fills it. If the icon is not cached, it queues a job that builds a URL for
 * the screen density, downloads into the cache file and, on success, sets the image on the UI
 * thread. The product stored as the icon's tag ties that late result to the row, so a recycled row
 * is not given another product's icon.
 */
package com.exam.reader.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.exam.reader.R;
import com.exam.reader.module.Product;

import java.io.File;
import java.net.URLEncoder;
import java.util.List;

import lib.custom.adapter.GroupAdapter;
import lib.custom.net.HttpRequest;
import lib.custom.queue.ThreadQueue;

public class ProductAdapter extends GroupAdapter<Product, Product> 
{
    /**
     * Download jobs for missing icons are queued here; the queue is created with 1 and lives as
     * long as the adapter.
     */
    private ThreadQueue queue = new ThreadQueue(1) ;
    
    public ProductAdapter(Context context, List<Product> products) 
    {
        super(context, products) ;
    }

    @Override
    public boolean isEnabled(int position)
    {
        Product product = getItem(position);
        return product.isOver() ;
    }
    
    @Override
    public View getGroupView(int groupPosition, View convertView, ViewGroup parent) 
    {
        Product product = getGroupItem(groupPosition) ;
        // Group rows are a bare TextView, so a recycled child layout is inflated over rather than
        // reused. The check in getChildView is the mirror of this one.
        if (convertView == null || ! (convertView instanceof TextView))
        {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.cell_product_group, null) ;
        }
        
        TextView textView = (TextView) convertView ;
        textView.setText(product.name) ;
        
        return convertView ;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, View convertView, ViewGroup parent) 
    {
        final Product product = getChildItem(groupPosition, childPosition);
        if (convertView == null || convertView instanceof TextView)
        {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.cell_product, null) ;
        }
        TextView text1 = (TextView) convertView.findViewById(android.R.id.text1);
        TextView text2 = (TextView) convertView.findViewById(android.R.id.text2);
        
        // The gray is reset first because a recycled row keeps the colour of its last product;
        // only the first and last branches below change it.
        text2.setTextColor(getContext().getResources().getColor(R.color.main_gray_color)) ;
        
        text1.setText(product.name) ;
        // A valid product shows its expiry date in the tint colour. An invalid one with null or
        // empty infos shows its remark. Any other product shows the date marked as expired, in
        // purple.
        if (product.isValid()) {
            text2.setText("有效期至:" + product.getExpireString());
            text2.setTextColor(getContext().getResources().getColor(R.color.main_tint_color)) ;
        }else if (product.infos == null || product.infos.size() == 0) {
            text2.setText(product.remark);
        }else {
            text2.setText("有效期至:" + product.getExpireString() + " 已过期") ;
            text2.setTextColor(getContext().getResources().getColor(android.R.color.holo_purple));
        }
        
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        final float density = metrics.density ;
        final ImageView icon = (ImageView) convertView.findViewById(android.R.id.icon);
        // The placeholder is set before any lookup, so a recycled row does not show the previous
        // product's icon while this one loads.
        icon.setImageResource(R.drawable.front_page);
        // The row's current product; a download finished for another product leaves the row alone.
        icon.setTag(product);
        // Icons are cached per product id in the app's cache folder, and the download writes to
        // this same file, so later rows read it from disk.
        final File iconFile = new File(getContext().getCacheDir().getAbsoluteFile(), product.id + ".png") ;
        if (iconFile.exists()) 
        {
            Drawable cachedDrawable = Drawable.createFromPath(iconFile.getAbsolutePath());
            if (cachedDrawable != null) {
                // Width and height are both the minimum height scaled by density, which gives
                // square bounds.
                cachedDrawable.setBounds(0, 0, (int) (cachedDrawable.getMinimumHeight() * density), (int) (cachedDrawable.getMinimumHeight() * density));
                icon.setImageDrawable(cachedDrawable);
            }
        }else {
            queue.addRunnableInNewThread(new Runnable() {
                @Override
                public void run() {
                    String iconName ;
                    // The file variant follows screen density: 3.5 takes @4x, exactly 3 takes @3x,
                    // 2.75 takes @2x, 1.5 up to under 2 takes @1.5x, and anything below 1.5 takes
                    // the plain .png.
                    if (density > 3) {
                        iconName = product.iconPath + "@4x.png" ;
                    }else if (density >= 3) {
                        iconName = product.iconPath + "@3x.png" ;
                    }else if (density >= 2) {
                        iconName = product.iconPath + "@2x.png" ;
                    }else if (density >= 1.5) {
                        iconName = product.iconPath + "@1.5x.png" ;
                    }else iconName = product.iconPath + ".png" ;
                    iconName = URLEncoder.encode(iconName) ;
                    String url = "http://app.reader.example:8080/data/" + product.id + "/ico/" + iconName ;
                    new HttpRequest() {
                        @Override
                        public void complete(HttpRequest.Response response) 
                        {
                            if (response.state == 200) {
                                System.out.println("下载完成:" + response.content) ;
                                // On status 200, response.content is used as the path of the saved
                                // file and decoded from there.
                                final Drawable drawable = Drawable.createFromPath(response.content);
                                if (drawable != null) {
                                    drawable.setBounds(0, 0, (int) (drawable.getMinimumHeight() * density), (int) (drawable.getMinimumHeight() * density));
                                    ((Activity) ProductAdapter.this.getContext()).runOnUiThread(new Runnable() {
										@Override
										public void run() {
										    if (drawable != null && icon.getTag() == product) {
										    	icon.setImageDrawable(drawable);
										    }
										}
									});
                                }
                            }
                        }
                    }.downloadFile(url, iconFile, null) ;
                }
            });
        }
        return convertView ;
    }
}
