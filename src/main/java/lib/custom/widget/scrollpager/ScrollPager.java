/*
 * A plain ViewPager subclass whose two constructors let it be built in code or inflated from
 * layout XML.
 */
package lib.custom.widget.scrollpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The reader's page pager.
 */
public class ScrollPager extends ViewPager {
    public ScrollPager(Context context) {
        super(context);
    }

    public ScrollPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
