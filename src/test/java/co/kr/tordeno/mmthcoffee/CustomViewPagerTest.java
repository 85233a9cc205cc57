/*
 * Checks that CustomViewPager turns pages on a swipe only while paging is enabled. setUp gives it
 * a three-page adapter of plain views and shows it as an activity's content. swipeLeft feeds it a
 * synthetic leftward drag, and each test then reads the current item.
 */
package co.kr.tordeno.mmthcoffee;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import co.kr.tordeno.mmthcoffee.CustomView.CustomViewPager;

/**
 * The pager sits in a shown activity: a ViewPager makes no pages until it has a window, and a
 * drag on a pager with no pages throws.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomViewPagerTest {

    private CustomViewPager pager;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        pager = new CustomViewPager(activity, null);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Each page must be added to the container here and matched back in
                // isViewFromObject, or the pager cannot find its views.
                View page = new View(container.getContext());
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object page) {
                container.removeView((View) page);
            }

            @Override
            public boolean isViewFromObject(View view, Object page) {
                return view == page;
            }
        });
        activity.setContentView(pager);
        // Running the looper lets layout happen and gives the pager a width. With a width of 0,
        // every touch in swipeLeft would sit at x 0 and nothing would move.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger moving from right to left over most of the page, in 10 ms steps. */
    private void swipeLeft() {
        long down = SystemClock.uptimeMillis();
        float width = pager.getWidth();
        // Nine events in all: down at step 0, up at step 8, and moves in between.
        for (int step = 0; step <= 8; step++) {
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 8 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // x falls by a tenth of the width each step, from 0.9 to 0.1 of it, for example 270
            // down to 30 on a 300 px pager. y stays at 100, and event times run from 0 to 80 ms
            // after down.
            MotionEvent event = MotionEvent.obtain(down, down + step * 10, action, width * (0.9f - step * 0.1f), 100, 0);
            pager.dispatchTouchEvent(event);
            // Returns the event to MotionEvent's pool once the pager has handled it.
            event.recycle();
        }
    }

    @Test
    public void swipeWithPagingOffKeepsThePage() {
        pager.setPagingEnabled(false);
        swipeLeft();
        // Pages count from 0; with paging off, the drag must leave the pager on the first page.
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void swipeWithPagingOnTurnsThePage() {
        pager.setPagingEnabled(true);
        swipeLeft();
        // A drag over 80% of the width to the left in 80 ms must move to the next page, index 1.
        assertEquals(1, pager.getCurrentItem());
    }
}
