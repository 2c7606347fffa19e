/*
 * Subclass of the reader's loading screen that uses its own layout, fills a version label, and
 * takes the app name from this app's string resources.
 */
package com.elvavia;

import android.os.Bundle;
import android.widget.TextView;

public class LoadingActivity extends com.exam.reader.LoadingActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_loading);

        TextView tv = (TextView) findViewById(R.id.versionNumber);

        // The layout must be set first, or findViewById has no view to find; the label is the
        // version prefix string followed by the inherited versionName.
        tv.setText(getResources().getText(R.string.version) + versionName);
    }

    @Override
    protected String getAppName() {
        return getString(R.string.app_name);
    }
}
