/*
 * Replacement for the carousel library (com.synnapps:carouselview), which is not served here: a view
 * for layouts that shows the pages that its ViewListener builds, one at a time, swiped through in
 * order. androidx.viewpager's ViewPager does the paging.
 */
package com.synnapps.carouselview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Fills itself with a ViewPager whose adapter asks the ViewListener for each page as it comes into
 * view. Each setter call made after the listener is set replaces the adapter, and a page count set
 * earlier is kept.
 */
public class CarouselView extends FrameLayout {
    private final ViewPager viewPager;
    private int pageCount;
    private ViewListener viewListener;

    public CarouselView(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewPager = new ViewPager(context);
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
        setAdapter();
    }

    public void setViewListener(ViewListener viewListener) {
        this.viewListener = viewListener;
        setAdapter();
    }

    private void setAdapter() {
        if (viewListener == null) {
            return;
        }
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pageCount;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = viewListener.setViewForPosition(position);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });
    }
}
