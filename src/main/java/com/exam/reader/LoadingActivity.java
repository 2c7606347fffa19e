/*
 * Shows a loading screen for 1.5 seconds, then opens HomeActivity with the name from the
 * subclass's getAppName and the installed version name, and finishes itself.
 */
package com.exam.reader;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;

/**
 * Shared loading screen: reads the installed version, then hands over to HomeActivity with the
 * app's name and version.
 */
public abstract class LoadingActivity extends Activity {
	private static final int LOADING_DELAY_MILLIS = 1500;

	protected String versionName;

	abstract protected String getAppName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// If the package lookup fails, the version becomes an empty string, so the extra never
			// carries null.
			versionName = "";
		}

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(LoadingActivity.this, HomeActivity.class);
				intent.putExtra(Const.APP_NAME, getAppName());
				intent.putExtra(Const.APP_VERSION, versionName);
				startActivity(intent);
				// Finishing takes the loading screen off the back stack, so Back from home does
				// not return to it.
				finish();
			}
		}, LOADING_DELAY_MILLIS);
	}
}
