/*
 * Turns the horizontal pager into a vertical one by swapping touch axes before the superclass sees
 * events and by transforming pages so they stack vertically. The constructor installs the
 * transformer and turns off overscroll effects.
 */
package com.mivotor.tlmutils.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class VerticalViewPager extends ViewPager {

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPageTransformer(true, new SlidePageTransformer());
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    /**
     * Swaps the X and Y coordinates of your touch event.
     */
    public final MotionEvent swapCoordinates(MotionEvent ev) {
        final float width = getWidth();
        final float height = getHeight();

        // Coordinates are rescaled as well as swapped, so on a 1080x1920 view a touch at (0, 1920)
        // becomes (1080, 0), which turns a vertical drag into a horizontal one.
        final float newX = (ev.getY() / height) * width;
        final float newY = (ev.getX() / width) * height;
        ev.setLocation(newX, newY);
        return ev;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        swapCoordinates(ev);
        boolean intercepted = super.onInterceptTouchEvent(ev);
        // Swapped back because, if the pager does not intercept, the same event continues to child
        // views and they need the true coordinates.
        swapCoordinates(ev);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(swapCoordinates(ev));
    }

    public class SlidePageTransformer implements ViewPager.PageTransformer {
        @Override
        public void transformPage(View view, float position) {
            if (position < -1) {
                view.setAlpha(0);
            }
            else if (position <= 1) {
                view.setAlpha(1);
                // The X translation cancels the pager's horizontal page offset and the Y
                // translation moves the page by its own height, so neighbours sit above and below.
                view.setTranslationX(view.getWidth() * -position);
                view.setTranslationY(view.getHeight() * position);
            }
            else {
                view.setAlpha(0);
            }
        }
    }
}
