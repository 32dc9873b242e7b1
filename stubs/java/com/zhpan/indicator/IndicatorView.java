// Stand-in for the JitPack widget zhpan IndicatorView (not served by Maven Central): draws one mark per page of
// the pager it follows, the current page's mark in the checked colour.
package com.zhpan.indicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import androidx.viewpager.widget.ViewPager;

public class IndicatorView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int sliderHeight;
    private int sliderWidth;
    private float sliderGap;
    private int normalColor;
    private int checkedColor;
    private int pageSize;
    private int currentPosition;

    public IndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IndicatorView setSliderHeight(int height) {
        sliderHeight = height;
        return this;
    }

    public IndicatorView setSliderWidth(int width) {
        sliderWidth = width;
        return this;
    }

    public IndicatorView setSliderColor(int normal, int checked) {
        normalColor = normal;
        checkedColor = checked;
        return this;
    }

    /** The number of marks; a pager given to setupWithViewPager replaces it with its page count. */
    public IndicatorView setPageSize(float size) {
        pageSize = (int) size;
        return this;
    }

    public IndicatorView setSliderGap(float gap) {
        sliderGap = gap;
        return this;
    }

    public void setupWithViewPager(ViewPager pager) {
        pageSize = pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
        currentPosition = pager.getCurrentItem();
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentPosition = position;
                invalidate();
            }
        });
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) (pageSize * sliderWidth + Math.max(0, pageSize - 1) * sliderGap);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(sliderHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int i = 0; i < pageSize; i++) {
            paint.setColor(i == currentPosition ? checkedColor : normalColor);
            float left = i * (sliderWidth + sliderGap);
            // Each mark is always a plain filled rectangle here, whereas the library draws its
            // marks in the indicator style set on it.
            canvas.drawRect(left, 0, left + sliderWidth, sliderHeight, paint);
        }
    }
}
