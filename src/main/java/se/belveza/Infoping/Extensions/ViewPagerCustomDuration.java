/*
 * Lets a ViewPager's page-change animation be stretched or shortened, and its touch paging be
 * switched off. The constructor puts a DurationScroller in place of the pager's own scroller, so
 * every startScroll the pager makes has its duration multiplied by the current factor.
 * setScrollDurationFactor may be called at any time and takes effect from the next scroll.
 */
package se.belveza.Infoping.Extensions;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * A ViewPager whose page change takes scrollDurationFactor times as long, and whose swiping can be
 * turned off. The ViewPager's private scroller is swapped by reflection.
 */
public class ViewPagerCustomDuration extends ViewPager {

    private final DurationScroller scroller;
    private boolean swipingEnabled = true;

    public ViewPagerCustomDuration(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new DurationScroller(context);
        // If the field lookup or set fails, the exception is only printed and the pager keeps its
        // own scroller, so setScrollDurationFactor then changes nothing.
        try {
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            field.set(this, scroller);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setScrollDurationFactor(double factor) {
        scroller.factor = factor;
    }

    public void setSwipingEnabled(boolean enabled) {
        swipingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With swiping off, the && skips super entirely, so the pager neither intercepts its
        // children's touches nor follows a drag.
        return swipingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return swipingEnabled && super.onTouchEvent(ev);
    }

    private static class DurationScroller extends Scroller {
        /**
         * The default of 1 keeps the pager's own durations. A factor of 2.0 turns a 600 ms scroll
         * into 1200 ms, and values below 1 shorten it.
         */
        double factor = 1;

        DurationScroller(Context context) {
            // The same quintic ease-out as ViewPager's own scroller.
            super(context, t -> {
                // Maps progress t from 0 to 1 onto (t-1)^5+1. For example, t=0.5 gives
                // 1-0.03125=0.96875, so most of the distance is covered early in the animation.
                t -= 1.0f;
                return t * t * t * t * t + 1.0f;
            });
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // The int cast truncates: 333 ms at factor 1.5 is 499.5 and becomes 499.
            super.startScroll(startX, startY, dx, dy, (int) (duration * factor));
        }
    }
}
