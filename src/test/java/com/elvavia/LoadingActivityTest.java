/*
 * Checks that the app's launcher screen shows its version, hands over to HomeActivity with that
 * version, and that HomeActivity then shows the app's title.
 */
package com.elvavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.exam.reader.Const;
import com.exam.reader.HomeActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {
    @Test
    public void launcherHandsOverToHomeWithVersionAndName() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.elvavia");
        // setup runs the activity through create, start, resume and visible, so its views exist
        // for the version check.
        ActivityController<LoadingActivity> loading = Robolectric.buildActivity(LoadingActivity.class, launcher).setup();
        TextView version = loading.get().findViewById(R.id.versionNumber);
        assertEquals("版本：1.0.0", version.getText().toString());

        // The main looper is paused, so the delayed hand-over only runs once this advances its
        // clock by two seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent home = shadowOf(loading.get()).getNextStartedActivity();
        assertNotNull(home);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("1.0.0", home.getStringExtra(Const.APP_VERSION));

        // HomeActivity is built from the captured intent itself, so it sees exactly what the
        // loading screen passed on.
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        assertEquals("考试阅读器", activity.getNavigationFragment(R.id.navigationBarFragment).getNavigationTitle());
    }
}
