/*
 * Walks the app screen by screen under Robolectric, with a ReaderServer serving stubs/data for the
 * whole walk. It builds the activity the launcher intent resolves to, then in a loop lets the
 * screen settle, prints the texts of its visible views, saves a PNG of its window, waits for it to
 * start another activity and builds that one. The walk ends at the first screen that starts
 * nothing within two seconds.
 */
package com.elvavia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stub.ReaderServer;

/**
 * Starts the app under Robolectric, its host here: the activity that the launcher intent resolves
 * to, then each screen it hands over to, with the server stand-in of stubs/ running. Prints what
 * each screen shows and writes a PNG of it under target/screens. Not part of the test run: README
 * names the command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class Start {
    @Test
    public void start() throws Exception {
        ReaderServer server = new ReaderServer(new File("stubs/data"));
        server.start(ReaderServer.PORT);
        try {
            launch();
        } finally {
            // stop sits in finally, so the server is stopped even when a screen throws.
            server.stop();
        }
    }

    private static void launch() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Only the first activity that matches the launcher intent is used; if none matches,
        // get(0) throws IndexOutOfBoundsException.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0).get(0);
        Class<? extends Activity> first = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        int screen = 1;
        Activity activity = Robolectric.buildActivity(first, intent).setup().get();
        while (activity != null) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            show(activity, screen++);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            // Only the next intent this screen started is followed; any later one it started is
            // not.
            Intent next = shadowOf(activity).getNextStartedActivity();
            activity = next == null ? null
                    : Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
    }

    private static void show(Activity activity, int screen) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + screen + ": " + activity.getClass().getName());
        print(root);
        // The decor view must already have a size, because a width or height of 0 makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        // Files are numbered in walk order, so screen 2 when it is a HomeActivity is written as
        // 2-HomeActivity.png.
        File png = new File(dir, screen + "-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screenshot: " + png.getPath());
    }

    private static void print(View view) {
        // A view that is not VISIBLE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are TextViews too, so their texts are printed as well; empty
        // texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
