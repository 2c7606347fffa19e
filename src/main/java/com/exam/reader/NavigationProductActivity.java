/*
 * Loads the current product from the launching intent when the activity is created.
 */
package com.exam.reader;

import android.os.Bundle;

public class NavigationProductActivity extends NavigationProductBaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_product = getProductFromIntent(getIntent());
	}
}
