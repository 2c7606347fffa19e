package com.exam.reader;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.exam.reader.adapter.ChapterAdapter;
import com.exam.reader.adapter.WebFragmentAdapter;
import com.exam.reader.module.EReaderMode;
import com.exam.reader.util.SystemUiHider;

import java.io.File;

import lib.custom.fragment.NavigationFragment;
import lib.custom.fragment.INotificationFragment;
import lib.custom.widget.scrollpager.ScrollPager;

/**
 * Reader screen that shows one chapter per pager page, keeps the chapter list in a drawer, and
 * hides its overlay controls after a delay.
 */
public class ReaderActivity extends NavigationProductActivity implements ChapterFragment.OnChapterClickedListener {

    /**
     * Whether or not the system UI should be auto-hidden after {@link com.exam.reader.ReaderActivity #AUTO_HIDE_DELAY_MILLIS} milliseconds.
     */
    private static final boolean               AUTO_HIDE                 = true;
    /**
     * If {@link com.exam.reader.ReaderActivity #AUTO_HIDE} is set, the number of milliseconds to wait after user interaction before
     * hiding the system UI.
     */
    private static final int                   AUTO_HIDE_DELAY_MILLIS    = 3000;
    /**
     * If set, will toggle the system UI visibility upon interaction. Otherwise, will show the system UI visibility upon interaction.
     */
    private static final boolean               TOGGLE_ON_CLICK           = true;
    /**
     * The flags to pass to {@link SystemUiHider #getInstance}.
     */
    private static final int                   HIDER_FLAGS               = 1;

    private ScrollPager                        _viewPager                = null;
    private DrawerLayout                       _drawer                   = null;
    private ChapterAdapter                     _adapter                  = null;

    private long                               lastTimestamp             = 0;
    private boolean                            isVisible                 = false;

    /**
     * The instance of the {@link SystemUiHider} for this activity.
     */
    private SystemUiHider                      mSystemUiHider;
    /**
     * This reader's page click listener, kept in WebFragment.listener until the reader is destroyed.
     */
    private View.OnClickListener               mPageClickListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        EReaderMode mode = (EReaderMode) intent.getSerializableExtra(Const.FROM_MODE_KEY);
        // These targets are static, so every ChapterFragment and WebFragment sees them, and the
        // next reader opened overwrites them. They are set before any page view exists because
        // WebFragment reads them in onCreateView.
        ChapterFragment.mode = mode;

        WebFragment.searchText = intent.getStringExtra(Const.SEARCH_TEXT_KEY);

        // Both extras are required: new File(null) throws NullPointerException.
        final ChapterAdapter.Chapter section = new ChapterAdapter.Chapter(new File(intent.getStringExtra(Const.FILE_SECTION_KEY)), mode);
        final ChapterAdapter.Chapter chapter = new ChapterAdapter.Chapter(new File(intent.getStringExtra(Const.FILE_CHAPTER_KEY)), mode);
        WebFragment.listener = mPageClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener can fire before the hider is assigned further down, hence the null
                // check.
                if (mSystemUiHider != null) {
                    mSystemUiHider.toggle();
                }
            }
        };

        setContentView(R.layout.activity_reader);

        _drawer = (DrawerLayout) findViewById(R.id.drawerLayout);

        final View contentView = findViewById(R.id.content_frame);
        final View controlsView = findViewById(R.id.fullscreen_content_controls);
        final NavigationFragment navigationBar = getNavigationFragment(R.id.navigationBarFragment);
        // Any mode other than BOOK, null included, gets the second title.
        final String title = getString(ChapterFragment.mode == EReaderMode.BOOK ? R.string.home_main_button1 : R.string.home_main_button2);
        navigationBar.setNavigationTitle(title);
        navigationBar.setOtherButtonName("目录");

        // Partly transparent so the page shows through the bar.
        navigationBar.getView().setAlpha(0.85f);

        // Set up an instance of SystemUiHider to control the system UI for
        // this activity.
        mSystemUiHider = SystemUiHider.getInstance(this, contentView, HIDER_FLAGS);
        mSystemUiHider.setup();
        // Touching the in-layout controls delays the auto-hide.
        for (int i = 0; i < ((ViewGroup) controlsView).getChildCount(); i++) {
            ((ViewGroup) controlsView).getChildAt(i).setOnTouchListener(mDelayHideTouchListener);
        }
        mSystemUiHider.setOnVisibilityChangeListener(new SystemUiHider.OnVisibilityChangeListener() {
            // Cached values.
            int     mControlsHeight;
            int     mNavigationHeight;
            int     mShortAnimTime;

            @Override
            @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
            public void onVisibilityChange(boolean visible) {
                // A repeat of the current state within 600 ms of the last accepted call is dropped,
                // including the auto-hide rescheduling. isVisible follows the visible argument.
                long thisTimestamp = System.currentTimeMillis();
                if (visible == isVisible && thisTimestamp - lastTimestamp < 600) { return; }
                lastTimestamp = thisTimestamp;
                isVisible = visible;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                    // If the ViewPropertyAnimator API is available
                    // (Honeycomb MR2 and later), use it to animate the
                    // in-layout UI controls at the bottom of the
                    // screen.
                    if (mNavigationHeight == 0) {
                        mNavigationHeight = navigationBar.getView().getHeight();
                    }
                    if (mControlsHeight == 0) {
                        mControlsHeight = controlsView.getHeight();
                    }
                    if (mShortAnimTime == 0) {
                        mShortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
                    }

                    // When hidden, the controls slide down by their own height and the bar slides
                    // up by its height.
                    controlsView.animate().translationY(isVisible ? 0 : mControlsHeight).setDuration(mShortAnimTime);
                    navigationBar.getView().animate().translationY(isVisible ? 0 : -mNavigationHeight).setDuration(mShortAnimTime);
                } else {
                    // If the ViewPropertyAnimator APIs aren't
                    // available, simply show or hide the in-layout UI
                    // controls.
                    navigationBar.getView().setVisibility(isVisible ? View.VISIBLE : View.GONE);
                    controlsView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
                }

                if (visible && AUTO_HIDE) {
                    // Schedule a hide().
                    delayedHide(AUTO_HIDE_DELAY_MILLIS);
                }
            }
        });

        // onChapterClicked below needs both _viewPager and _adapter. _adapter is assigned only by
        // setAdapter, so it must have been called by this point.
        updateWebPager();

        final INotificationFragment notificationFragment = getNotificationFragment(R.id.stateBarFragment);
        notificationFragment.showMessage(null);

        onChapterClicked(section, chapter);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Trigger the initial hide() shortly after the activity has been
        // created, to briefly hint to the user that UI controls
        // are available.
        delayedHide(1000);
    }

    /**
     * The no-argument Handler binds to the creating thread's Looper, so the hide runs on the UI
     * thread.
     */
    Handler  mHideHandler      = new Handler();
    Runnable mHideRunnable     = new Runnable() {
                                   @Override
                                   public void run() {
                                       // isVisible is forced to true so that the listener never
                                       // drops this hide as a repeat.
                                       isVisible = true;
                                       mSystemUiHider.hide();
                                   }
                               };

    /**
     * Touch listener to use for in-layout UI controls to delay hiding the system UI. This is to prevent the jarring behavior of
     * controls going away while interacting with activity UI.
     */
    View.OnTouchListener mDelayHideTouchListener = new View.OnTouchListener() {
                                                     @Override
                                                     public boolean onTouch(View view, MotionEvent motionEvent) {
                                                         if (AUTO_HIDE) {
                                                             delayedHide(AUTO_HIDE_DELAY_MILLIS);
                                                         }
                                                         // Returning false leaves the touch to the view's own
                                                         // handling.
                                                         return false;
                                                     }
                                                 };

    /**
     * Schedules a call to hide() in [delay] milliseconds, canceling any previously scheduled calls.
     */
    private void delayedHide(int delayMillis) {
        // Removing first keeps at most one pending hide, so each interaction restarts the full
        // delay.
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, delayMillis);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A newer reader may have set its own listener already.
        if (WebFragment.listener == mPageClickListener) {
            WebFragment.listener = null;
        }
    }

    @Override
    public void onChapterClicked(ChapterAdapter.Chapter section, ChapterAdapter.Chapter chapter) {
        _drawer.closeDrawer(Gravity.START);

        // -1 means the pair is not in the adapter. The page stays where it is.
        final int position = _adapter.getPosition(section, chapter);
        if (position == -1) {
            Toast.makeText(this, "找不到『" + section.name + "』『" + chapter.name + "』", Toast.LENGTH_LONG).show();
        } else {
            _viewPager.setCurrentItem(position);
            updateChapterName(section, chapter);
        }
    }

    public void updateChapterName(ChapterAdapter.Chapter section, ChapterAdapter.Chapter chapter) {
        Button button = (Button) findViewById(R.id.categoryButton);
        button.setText(chapter.name);
    }

    @Override
    public void setAdapter(ChapterAdapter adapter) {
        _adapter = adapter;
        // Before onCreate has set _viewPager there is nothing to rebuild, and onCreate calls
        // updateWebPager itself.
        if (_viewPager != null) {
            updateWebPager();
        }
    }

    @Override
    public void onNavigationButtonClick(Button button) {
        _drawer.openDrawer(Gravity.START);
    }

    public void onOpenDrawLayout(View v) {
        if (_drawer != null) {
            _drawer.openDrawer(Gravity.START);
        }
    }

    public void onPrevButtonClicked(View v) {
        if (_viewPager != null) {
            // Only the lower bound is checked. Index 0 is the first page.
            int position = _viewPager.getCurrentItem() - 1;
            if (position < 0) {
                Toast.makeText(this, "已经是第一个了", Toast.LENGTH_LONG).show();
            } else {
                _viewPager.setCurrentItem(position);
            }
        }
    }

    public void onNextButtonClicked(View v) {
        if (_viewPager != null) {
            int position = _viewPager.getCurrentItem() + 1;
            // The upper bound is the flat count of all chapters across sections.
            if (position >= _adapter.getAllCount()) {
                Toast.makeText(this, "已经是最后一个了", Toast.LENGTH_LONG).show();
            } else {
                _viewPager.setCurrentItem(position);
            }
        }
    }

    /**
     * 刷新View Pager的内容
     */
    public void updateWebPager() {
        WebFragmentAdapter adapter = new WebFragmentAdapter(getSupportFragmentManager(), _adapter);
        // Each call gives the pager a new adapter built from the current _adapter.
        _viewPager = (ScrollPager) findViewById(R.id.viewPager);
        _viewPager.setAdapter(adapter);
        _viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Map the flat page index to a group/child pair
                int allPosition = position;
                int groupPosition = 0;
                int childPosition = 0;
                for (int i = 0; i < _adapter.getGroupCount(); i++) {
                    int count = _adapter.getChildrenCount(i);
                    if (allPosition < count) {
                        groupPosition = i;
                        childPosition = allPosition;
                        break;
                    }
                    allPosition -= count;
                }

                ChapterAdapter.Chapter section = (ChapterAdapter.Chapter) _adapter.getGroup(groupPosition);
                ChapterAdapter.Chapter chapter = (ChapterAdapter.Chapter) _adapter.getChild(groupPosition, childPosition);
                updateChapterName(section, chapter);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }
}
