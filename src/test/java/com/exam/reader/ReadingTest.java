/*
 * Exercises reading a registered subject whose data package is already unpacked: the chapter lists
 * of each home mode, paging through chapters in ReaderActivity with its drawer, buttons and hiding
 * controls, and searching questions. Each screen is reached by taking the intent the previous one
 * started, building that activity and idling the main looper. Lists are compared as text, one
 * Section:chapter,chapter; part for each group.
 */
package com.exam.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.exam.reader.adapter.ChapterAdapter;
import com.exam.reader.adapter.WebFragmentAdapter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import lib.custom.util.ZipUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReadingTest extends ServerTestSupport {
    private HomeActivity home;

    /** Begins behind the licence check: subject 101 registered, its data package unzipped. */
    @Before
    public void registeredSubjectWithData() throws Exception {
        storeCatalogue();
        storeRegistration(101);
        // The package is zipped into the cache and unzipped into files/101, where the reader later
        // loads subject 101's pages from.
        File zip = new File(context().getCacheDir(), "101.zip");
        ZipUtil.zip("stubs/data/101/package", zip.getPath());
        ZipUtil.unzip(zip.getPath(), new File(context().getFilesDir(), "101").getPath());
        home = Robolectric.buildActivity(HomeActivity.class, homeIntent(101, "1.1.0", true)).setup().get();
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // Consumes the next started intent, so two calls in a row need two started activities.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // 100 ms lets work the new screen posts during setup run before the caller checks it.
        idle(100);
        return activity;
    }

    private static void idle(long millis) {
        // Advances the paused main looper's clock, running every task posted for that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets the drawer's slide run: it moves on each frame that draws the screen. */
    private static void slide(Activity activity) {
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888));
        // 40 frames 20 ms apart give the drawer 800 ms to open or close.
        for (int i = 0; i < 40; i++) {
            activity.getWindow().getDecorView().draw(canvas);
            idle(20);
        }
    }

    private static ExpandableListView chapters(NavigationProductActivity activity) {
        // The chapter fragment's root view is the expandable list itself.
        return (ExpandableListView) activity.getSupportFragmentManager().findFragmentByTag("chapter").getView();
    }

    private static String listed(ExpandableListView view) {
        ChapterAdapter adapter = (ChapterAdapter) view.getExpandableListAdapter();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            // Every group must be expanded so every chapter is listed; group 总论 with 会计概述 and
            // 会计要素, for example, adds 总论:会计概述,会计要素; to the text.
            assertTrue(view.isGroupExpanded(i));
            sb.append(((ChapterAdapter.Section) adapter.getGroup(i)).name).append(":");
            for (int j = 0; j < adapter.getChildrenCount(i); j++) {
                sb.append(((ChapterAdapter.Chapter) adapter.getChild(i, j)).name).append(j + 1 < adapter.getChildrenCount(i) ? "," : ";");
            }
        }
        return sb.toString();
    }

    private static WebView page(ReaderActivity reader, int position) {
        // FragmentPagerAdapter tags each page fragment as android:switcher:<pager id>:<position>,
        // so this finds the page at a position.
        return (WebView) reader.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + position).getView();
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // Sends one event at 10,10 with equal down and event times; callers send DOWN and UP or
        // CANCEL as separate calls.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
    }

    @Test
    public void homeButtonsOpenEachModesChapterList() {
        home.gotoBookReaderActivity(null);
        ChapterListActivity book = next(home, ChapterListActivity.class);
        assertEquals("听书", book.getNavigationFragment(R.id.navigationBarFragment).getNavigationTitle());
        assertEquals("总论:会计概述,会计要素;资产:货币资金,应收款项;", listed(chapters(book)));

        home.gotoQuestionReaderActivity(null);
        ChapterListActivity questions = next(home, ChapterListActivity.class);
        assertEquals("我的资源库", questions.getNavigationFragment(R.id.navigationBarFragment).getNavigationTitle());
        assertEquals("说明:使用说明,答题技巧;第一章 总论:第1题,第2题;第二章 资产:第1题,第2题;", listed(chapters(questions)));

        home.gotoGuideReaderActivity(null);
        ChapterListActivity guide = next(home, ChapterListActivity.class);
        assertEquals("使用指南", guide.getNavigationFragment(R.id.navigationBarFragment).getNavigationTitle());
        assertEquals("入门:如何选择科目,如何注册;学习:听书,搜索;", listed(chapters(guide)));

        guide.onHomeButtonClicked(null);
        // 365 × 86,400,000 ms is 31,536,000,000, beyond int range, which is why the L suffix keeps
        // the product long; the toast is expected to show the date one year from today.
        String expiry = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 365 * 86400000L));
        assertEquals("当前科目：初级会计实务\n有效期至：" + expiry, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void readerPagesThroughChaptersWithDrawerButtonsAndHidingControls() throws Exception {
        home.gotoBookReaderActivity(null);
        ChapterListActivity list = next(home, ChapterListActivity.class);
        ExpandableListView listed = chapters(list);
        // With every group expanded, flat positions run 0 总论, 1 会计概述, 2 会计要素, 3 资产, 4 货币资金, so
        // position 4 opens 货币资金.
        listed.performItemClick(null, 4, 0);
        ReaderActivity reader = next(list, ReaderActivity.class);

        ScrollPagerState pager = new ScrollPagerState(reader);
        // The pager holds the four chapters in list order, so 货币资金 is page 2.
        assertEquals(4, pager.count());
        assertEquals(2, pager.current());
        assertEquals("货币资金", pager.button().getText().toString());
        File chapter = new File(reader.getFilesDir(), "101/listion/2 资产/1 货币资金.htm");
        // toASCIIString percent-encodes the Chinese path, matching the URL the page loaded.
        assertEquals(chapter.toURI().toASCIIString(), shadowOf(page(reader, 2)).getLastLoadedUrl());

        DrawerLayout drawer = reader.findViewById(R.id.drawerLayout);
        reader.onOpenDrawLayout(pager.button());
        slide(reader);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        // Position 1 in the drawer's list is 会计概述, so the drawer closes and the pager jumps to
        // page 0.
        chapters(reader).performItemClick(null, 1, 0);
        slide(reader);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertEquals(0, pager.current());
        assertEquals("会计概述", pager.button().getText().toString());
        WebFragmentAdapter pages = (WebFragmentAdapter) ((android.support.v4.view.ViewPager) reader.findViewById(R.id.viewPager)).getAdapter();
        assertSame(page(reader, 0), pages.getCurrentFragment().getView());
        assertSame(page(reader, 1), pages.getNextFragment().getView());

        reader.onPrevButtonClicked(null);
        assertEquals("已经是第一个了", ShadowToast.getTextOfLatestToast());
        // At page 0 Prev only toasts; Next then moves 0 to 1, and of three more presses the first
        // two reach 2 and 3 and the third only toasts.
        reader.onNextButtonClicked(null);
        assertEquals(1, pager.current());
        assertEquals("会计要素", pager.button().getText().toString());
        reader.onNextButtonClicked(null);
        reader.onNextButtonClicked(null);
        reader.onNextButtonClicked(null);
        assertEquals(3, pager.current());
        assertEquals("已经是最后一个了", ShadowToast.getTextOfLatestToast());

        View controls = reader.findViewById(R.id.fullscreen_content_controls);
        // A non-zero translation means the controls are moved away, 0 means they are in place.
        assertNotEquals(0f, controls.getTranslationY());
        WebView web = page(reader, 3);
        touch(web, MotionEvent.ACTION_DOWN);
        touch(web, MotionEvent.ACTION_UP);
        // A full second lets the tap be confirmed as a single tap, which happens only after the
        // double-tap timeout, and lets the change it triggers run.
        idle(1000);
        assertEquals(0f, controls.getTranslationY(), 0f);
        touch(web, MotionEvent.ACTION_DOWN);
        touch(web, MotionEvent.ACTION_UP);
        idle(1000);
        assertNotEquals(0f, controls.getTranslationY());
        touch(web, MotionEvent.ACTION_DOWN);
        touch(web, MotionEvent.ACTION_UP);
        idle(1000);
        assertEquals(0f, controls.getTranslationY(), 0f);
        touch(pager.button(), MotionEvent.ACTION_DOWN);
        touch(pager.button(), MotionEvent.ACTION_CANCEL);
        // Touching the category button keeps the controls in place: they are still there 2.5 s
        // later and moved away by 3.5 s.
        idle(2500);
        assertEquals(0f, controls.getTranslationY(), 0f);
        idle(1000);
        assertNotEquals(0f, controls.getTranslationY());
    }

    /** The reader's pager and the chapter name on its category button. */
    private static final class ScrollPagerState {
        private final ReaderActivity reader;

        ScrollPagerState(ReaderActivity reader) {
            this.reader = reader;
        }

        int count() {
            return ((android.support.v4.view.ViewPager) reader.findViewById(R.id.viewPager)).getAdapter().getCount();
        }

        int current() {
            // Idles first so a page change just requested has landed before the item is read.
            idle(100);
            return ((android.support.v4.view.ViewPager) reader.findViewById(R.id.viewPager)).getCurrentItem();
        }

        Button button() {
            return reader.findViewById(R.id.categoryButton);
        }
    }

    @Test
    public void searchListsMatchingQuestionsAndOpensTheHitHighlighted() throws Exception {
        File markupOnly = new File(home.getFilesDir(), "101/lib/1 第一章 总论/3.htm");
        // This question holds the search word only inside a tag attribute, so it must not count as
        // a hit; the three hits below exclude it.
        Files.write(markupOnly.toPath(), "<p title=\"资产\">无关</p>".getBytes(StandardCharsets.UTF_8));
        home.gotoSearchActivity(null);
        SearchActivity search = next(home, SearchActivity.class);
        ListView results = search.findViewById(android.R.id.list);
        // An empty query lists nothing.
        search.onSearchClicked(null);
        idle(100);
        assertEquals(0, results.getAdapter().getCount());

        ((android.widget.EditText) search.findViewById(R.id.searchText)).setText(" 资产  基本职能");
        // Extra spaces around and between the words give the same three hits as the single-spaced
        // query below.
        search.onSearchClicked(null);
        waitFor(() -> results.getAdapter().getCount() > 0);
        assertEquals(3, results.getAdapter().getCount());

        ((android.widget.EditText) search.findViewById(R.id.searchText)).setText("资产 基本职能");
        search.onSearchClicked(null);
        waitFor(() -> results.getAdapter().getCount() > 0);
        assertEquals(3, results.getAdapter().getCount());
        SearchActivity.Searcher first = (SearchActivity.Searcher) results.getAdapter().getItem(0);
        assertEquals("第一章 总论", first.section.name);
        assertEquals("第1题", first.chapter.name);
        // Exactly one span, opaque red 0xFFFF0000, covers the second search word in the first
        // hit's text.
        ForegroundColorSpan[] red = first.html.getSpans(0, first.html.length(), ForegroundColorSpan.class);
        assertEquals(1, red.length);
        assertEquals("基本职能", first.html.subSequence(first.html.getSpanStart(red[0]), first.html.getSpanEnd(red[0])).toString());
        assertEquals(0xFFFF0000, red[0].getForegroundColor());
        assertEquals("第二章 资产", ((SearchActivity.Searcher) results.getAdapter().getItem(2)).section.name);

        // Result 2, a question in the second section, is expected to open in the reader at page 5.
        results.performItemClick(null, 2, 2);
        ReaderActivity reader = next(search, ReaderActivity.class);
        assertEquals("第1题", ((Button) reader.findViewById(R.id.categoryButton)).getText().toString());
        WebView web = page(reader, 5);
        // onPageFinished is called by hand because the shadow web view does not load pages; the
        // reader then calls the highlight function with the query as last typed.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        assertEquals("javascript:uiWebview_HighlightAllOccurencesOfString('资产 基本职能')", shadowOf(web).getLastLoadedUrl());
        // The function the call names must have been defined through evaluated JavaScript.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("function uiWebview_HighlightAllOccurencesOfString(text)"));
    }

    @Test
    public void searchWithoutDataToasts() {
        storeRegistration(102);
        HomeActivity other = Robolectric.buildActivity(HomeActivity.class, homeIntent(102, "1.1.0", true)).setup().get();
        // The data folder holds only two empty subfolders, so search finds no subject data and
        // toasts instead.
        new File(other.getFilesDir(), "102/x").mkdirs();
        new File(other.getFilesDir(), "102/y").mkdirs();
        other.gotoSearchActivity(null);
        next(other, SearchActivity.class);
        assertEquals("科目数据丢失,请返回首页重新下载", ShadowToast.getTextOfLatestToast());
    }
}
