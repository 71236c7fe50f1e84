/*
 * Arranges child views in wrapped rows. onMeasure walks the visible children to find the widest
 * row and the total height, and onLayout repeats the same walk to place each child. The two passes
 * share no fields, so they agree on where rows break only because they use the same rule against
 * the same usable width. Children marked GONE take no space in either pass.
 */
package com.prilenex.android.mapping.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right in rows, starting a new row when the next child does not fit
 * the width. Each row is as tall as its tallest child.
 */
public class PredicateLayout extends ViewGroup {

	public PredicateLayout(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int mode = MeasureSpec.getMode(widthMeasureSpec);
		// With no width limit the wrap test never passes, so every child stays on one row.
		int maxWidth = (mode == MeasureSpec.UNSPECIFIED) ? Integer.MAX_VALUE
				: MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		// Children are measured with no limit, so each reports its natural size and may be wider
		// than a row.
		int childSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

		int x = 0;
		int y = 0;
		int rowHeight = 0;
		int usedWidth = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			child.measure(childSpec, childSpec);
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			// Example with a usable width of 100 and children 40×10, 40×20 and 40×15: x goes 40,
			// then 80, then 120 > 100, so it wraps with y = 20 and x = 40, giving a height of 35
			// and a used width of 80. The x > 0 test keeps an oversized child on an empty row
			// instead of opening an empty row above it.
			if (x > 0 && x + w > maxWidth) {
				x = 0;
				y += rowHeight;
				rowHeight = 0;
			}
			x += w;
			rowHeight = Math.max(rowHeight, h);
			usedWidth = Math.max(usedWidth, x);
		}

		// EXACTLY keeps the parent's width; otherwise the widest row plus padding goes through
		// resolveSize, which caps it under AT_MOST.
		int width = (mode == MeasureSpec.EXACTLY) ? MeasureSpec.getSize(widthMeasureSpec)
				: resolveSize(usedWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
		int height = resolveSize(y + rowHeight + getPaddingTop() + getPaddingBottom(),
				heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int maxX = r - l - getPaddingRight();
		int x = getPaddingLeft();
		int y = getPaddingTop();
		int rowHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			// Same wrap rule as onMeasure, offset by the left padding.
			if (x > getPaddingLeft() && x + w > maxX) {
				x = getPaddingLeft();
				y += rowHeight;
				rowHeight = 0;
			}
			child.layout(x, y, x + w, y + h);
			x += w;
			rowHeight = Math.max(rowHeight, h);
		}
	}
}
