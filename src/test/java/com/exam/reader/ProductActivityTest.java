/*
 * Covers the subject catalogue in ProductActivity: choosing a subject and carrying it back to
 * HomeActivity, icons in recycled rows, the tab of owned subjects and the first-load request for
 * earlier registrations. ProductFragment tabs are found by their tag, and list contents are
 * compared as comma-joined product names.
 */
package com.exam.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.exam.reader.adapter.ProductAdapter;
import com.exam.reader.db.UserDataBaseHelper;
import com.exam.reader.module.Product;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ProductActivityTest extends ServerTestSupport {

    /**
     * Joins the Product names of every row with commas and no trailing comma, so rows a, b and c
     * give a,b,c.
     */
    private static String names(ListAdapter adapter) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            sb.append(((Product) adapter.getItem(i)).name).append(i + 1 < adapter.getCount() ? "," : "");
        }
        return sb.toString();
    }

    private static ProductFragment tab(ProductActivity activity, String tag) {
        // Gives null until that tab's fragment has been created, which is why one test waits on
        // it.
        return (ProductFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static String stateBarText(android.app.Activity activity) {
        View bar = activity.findViewById(R.id.stateBarFragment);
        return ((TextView) bar.findViewById(android.R.id.title)).getText().toString();
    }

    @Test
    public void choosingASubjectFromTheCatalogueCarriesItHomeAndKeepsIt() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, homeIntent(0, "1.1.0", true)).setup().get();
        home.onHomeButtonClicked(null);
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(ProductActivity.class.getName(), request.intent.getComponent().getClassName());

        ProductActivity products = Robolectric.buildActivity(ProductActivity.class, request.intent).setup().get();
        final ProductFragment all = tab(products, "全部科目");
        // The catalogue arrives from the server later, so the test waits for all six rows.
        waitFor(() -> all.getListAdapter().getCount() == 6);
        assertEquals("会计类,初级会计实务,经济法基础,建筑工程类,建设工程法规,建设工程项目管理", names(all.getListAdapter()));
        // Row 0 cannot be tapped, while row 1, a subject, can.
        assertTrue(all.getListAdapter().isEnabled(1));
        assertTrue(!all.getListAdapter().isEnabled(0));

        ListView list = all.getListView();
        // Laying the list out at 480 by 1600 pixels makes the ListView ask the adapter for its row
        // views, which is expected to start fetching row icons into the cache.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        final File icon = new File(products.getCacheDir(), "101.png");
        waitFor(() -> icon.exists());

        // Tapping row 1 with id 1 picks subject 101, and the catalogue finishes with
        // RESULT_PRODUCT_CHANGED.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertTrue(products.isFinishing());
        assertEquals(ProductActivity.RESULT_PRODUCT_CHANGED, shadowOf(products).getResultCode());
        // Robolectric does not pass results between activities built separately, so the result is
        // handed to home by hand.
        shadowOf(home).receiveResult(request.intent, shadowOf(products).getResultCode(), shadowOf(products).getResultIntent());

        assertEquals("初级会计实务", home.getNavigationFragment(R.id.navigationBarFragment).getNavigationTitle());
        assertEquals(101, home.getSharedPreferences(Const.CURRENT_PREFERENCES, Context.MODE_PRIVATE).getLong(Const.CURRENT_PRODUCT, 0));
        assertEquals(View.VISIBLE, home.findViewById(R.id.productBackground).getVisibility());

        // A fresh HomeActivity given only a version extra still shows subject 101, as saved above.
        Intent restart = new Intent(context(), HomeActivity.class).putExtra(Const.APP_VERSION, "1.1.0");
        HomeActivity again = Robolectric.buildActivity(HomeActivity.class, restart).setup().get();
        assertEquals("初级会计实务", again.getNavigationFragment(R.id.navigationBarFragment).getNavigationTitle());
    }

    @Test
    public void aRecycledRowKeepsTheIconOfItsNewSubject() throws Exception {
        storeCatalogue();
        SQLiteDatabase db = new UserDataBaseHelper(context()).getReadableDatabase();
        ArrayList<Product> products = UserDataBaseHelper.getAllSubjects(db);
        db.close();
        android.app.Activity activity = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        // Only row 2's icon, 102.png, is in the cache beforehand, so row 1's icon has to be
        // fetched.
        Files.copy(new File("stubs/data/102/ico/economic.png").toPath(), new File(activity.getCacheDir(), "102.png").toPath());
        ProductAdapter adapter = new ProductAdapter(activity, products);
        assertEquals("初级会计实务,经济法基础", ((Product) adapter.getItem(1)).name + "," + ((Product) adapter.getItem(2)).name);

        // Row 2 is bound into the view first made for row 1, the way a ListView recycles rows.
        View row = adapter.getView(2, adapter.getView(1, null, null), null);
        ImageView icon = row.findViewById(android.R.id.icon);
        Drawable cached = icon.getDrawable();
        File fetched = new File(activity.getCacheDir(), "101.png");
        waitFor(() -> fetched.exists());
        // After row 1's fetch completes, another 500 ms pass so any late update could land; the
        // recycled view must still hold row 2's cached icon.
        long settled = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > settled);
        assertSame(cached, icon.getDrawable());
    }

    @Test
    public void ownedTabListsSubjectsWithDataOrRegistration() throws Exception {
        storeCatalogue();
        storeRegistration(102);
        // Subject 102 is owned through its registration and 201 only through its data folder; both
        // must show in the owned tab after its first row.
        new File(context().getFilesDir(), "201").mkdirs();
        homeIntent(0, "1.1.0", true);
        ProductActivity products = Robolectric.buildActivity(ProductActivity.class).setup().get();
        ((TabHost) products.findViewById(R.id.tabHost)).setCurrentTab(0);
        // The first tab's fragment and adapter appear later, hence the wait.
        waitFor(() -> tab(products, "已有科目") != null && tab(products, "已有科目").getListAdapter() != null);
        assertEquals("已获取的科目,经济法基础,建设工程法规", names(tab(products, "已有科目").getListAdapter()));
    }

    @Test
    public void firstCatalogueLoadAsksForEarlierRegistrationsAndShowsTheRefusal() throws Exception {
        homeIntent(0, "1.1.0", true);
        // NOT_FIRST set to false makes this the first catalogue load, which asks the server for
        // the device's earlier registrations.
        context().getSharedPreferences(Const.CURRENT_PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(Const.NOT_FIRST, false).commit();
        ProductActivity products = Robolectric.buildActivity(ProductActivity.class).setup().get();
        waitFor(() -> stateBarText(products).equals("本设备没有注册记录"));
    }
}
