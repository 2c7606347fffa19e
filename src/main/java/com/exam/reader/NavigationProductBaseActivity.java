/*
 * Passes a product between activities as separate intent extras. startActivityForResult writes
 * every field under the Const keys and getProductFromIntent reads them back under the same keys.
 * Subclasses store the result in the shared _product field, which gates navigation.
 */
package com.exam.reader;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.exam.reader.module.Product;

import java.util.Date;

import lib.custom.fragment.NavigationActivity;
import lib.custom.util.IIntentData;

public class NavigationProductBaseActivity extends NavigationActivity {
	protected Product _product;

	public static final int FROM_HOME_WITH_PRODUCT = 10000;

	public Product getProduct() {
		return _product;
	}

	public Product getProductFromIntent(Intent intent) {
		Product product = new Product();
		// Missing extras default to id 0 and pid -1.
		product.id = intent.getLongExtra(Const.PRODUCT_ID_KEY, 0L);
		product.pid = intent.getLongExtra(Const.PRODUCT_PID_KEY, -1L);
		product.name = intent.getStringExtra(Const.PRODUCT_NAME_KEY);
		product.remark = intent.getStringExtra(Const.PRODUCT_MARK_KEY);
		product.iconPath = intent.getStringExtra(Const.PRODUCT_ICON_KEY);
		// A missing time gives the epoch, so updateTime is never null here.
		product.updateTime = new Date(intent.getLongExtra(Const.PRODUCT_TIME_KEY, 0L));
		product.infos = intent.getParcelableArrayListExtra(Const.PRODUCT_INFO_KEY);
		
		// An intent without id or name, such as one with no extras, yields null, which callers
		// treat as no subject.
		if(product.id == 0L || product.name == null) {
			product = null;
		}
		return product;
	}

	/**
	 * 跳转到其它界面，并带着product信息
	 * @param clazz 跳转到那个类界面
	 * @param callback 数据回调，往Intent里塞值，可以null。
	 */
	public void startActivityForResult(Class<? extends Activity> clazz, IIntentData callback) {
		Product product = _product;
		if(product == null) {
			Toast.makeText(this, "暂无科目,请点『选择科目』获取！", Toast.LENGTH_LONG).show();
		} else {
			Intent intent = new Intent(this, clazz);
			intent.putExtra(Const.PRODUCT_ID_KEY, product.id);
			intent.putExtra(Const.PRODUCT_PID_KEY, product.pid);
			intent.putExtra(Const.PRODUCT_NAME_KEY, product.name);
			intent.putExtra(Const.PRODUCT_MARK_KEY, product.remark);
			intent.putExtra(Const.PRODUCT_ICON_KEY, product.iconPath);
			// Requires a non-null updateTime; getProductFromIntent always sets one.
			intent.putExtra(Const.PRODUCT_TIME_KEY, product.updateTime.getTime());
			intent.putParcelableArrayListExtra(Const.PRODUCT_INFO_KEY, product.infos);
			// The callback runs after the product extras, so it can add keys or overwrite them.
			if(callback != null) {
				callback.setData(intent);
			}
			startActivityForResult(intent, FROM_HOME_WITH_PRODUCT);
		}
	}
}
