// Stand-in for the ViewPagerIndicator fork's tab strip (com.viewpagerindicator.TabPageIndicator),
// written from this app's calls: one tab per page title, each with a progress mark.
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A scrolling row of tabs for a ViewPager: each tab shows the page's title (from the adapter, a
 * TitleProvider; the current page's in bold) and a small progress wheel, hidden until
 * setProgressWheel(tab, true). Tapping a tab shows its page. The tabs are built from the adapter
 * by setViewPager. The strip is the pager's page-change listener and hands every event on to the
 * listener given to setOnPageChangeListener.
 */
public class TabPageIndicator extends HorizontalScrollView implements ViewPager.OnPageChangeListener {
    private final LinearLayout tabs;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;

    public TabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        tabs = new LinearLayout(context);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabs, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        pager.setOnPageChangeListener(this);
        tabs.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            tabs.addView(createTab(i, ((TitleProvider) adapter).getTitle(i)), new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }
        selectTab(pager.getCurrentItem());
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    public void setCurrentItem(int item) {
        viewPager.setCurrentItem(item);
        selectTab(item);
    }

    private void selectTab(int item) {
        for (int i = 0; i < tabs.getChildCount(); i++) {
            LinearLayout tab = (LinearLayout) tabs.getChildAt(i);
            tab.setSelected(i == item);
            ((TextView) tab.getChildAt(0)).setTypeface(null, i == item ? Typeface.BOLD : Typeface.NORMAL);
            if (i == item) {
                smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
            }
        }
    }

    /** Shows (on) or hides the progress wheel of a tab. */
    public void setProgressWheel(int tab, boolean on) {
        if (tab >= 0 && tab < tabs.getChildCount()) {
            ((LinearLayout) tabs.getChildAt(tab)).getChildAt(1).setVisibility(on ? View.VISIBLE : View.GONE);
        }
    }

    private View createTab(final int index, CharSequence title) {
        LinearLayout tab = new LinearLayout(getContext());
        tab.setOrientation(LinearLayout.HORIZONTAL);
        tab.setGravity(Gravity.CENTER_VERTICAL);
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        tab.setPadding(pad, pad / 2, pad, pad / 2);
        tab.setFocusable(true);
        TextView text = new TextView(getContext());
        text.setText(title);
        text.setSingleLine(true);
        tab.addView(text);
        ProgressBar wheel = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleSmall);
        wheel.setIndeterminate(true);
        wheel.setVisibility(View.GONE);
        tab.addView(wheel);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setCurrentItem(index);
            }
        });
        return tab;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        selectTab(position);
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
