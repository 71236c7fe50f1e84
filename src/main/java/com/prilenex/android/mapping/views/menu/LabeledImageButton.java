/*
 * Lays out an image above a text label in a vertical LinearLayout used as a menu button. setText
 * makes the label wrap only between words by capping its width at the widest word, then measures
 * and stores the label's full height. setLabelVisible uses that stored height to grow or shrink
 * the label with a DropDownAnim. The AnimationEvents listener sets the label's visibility at the
 * start and end of each animation. The inner ImageButton is not clickable, so taps reach the click
 * listener set on this layout.
 */
package com.prilenex.android.mapping.views.menu;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prilenex.android.mapping.App;
import com.prilenex.android.ui.DropDownAnim;

import net.evvonor.R;

public class LabeledImageButton extends LinearLayout {

    /**
     * Puts a view into one visibility when an animation starts and another when it ends, changing
     * it only if it differs.
     */
    private static class AnimationEvents implements Animation.AnimationListener {

        private final int startVisibility, endVisibility;
        private final View v;

        public AnimationEvents(final View v, final int startVisibility, final int endVisibility) {
            this.startVisibility = startVisibility;
            this.endVisibility = endVisibility;
            this.v = v;
        }

        @Override
        public void onAnimationEnd(final Animation animation) {
            if (v.getVisibility() != endVisibility) {
                v.setVisibility(endVisibility);
            }
        }

        @Override
        public void onAnimationRepeat(final Animation animation) {
        }

        @Override
        public void onAnimationStart(final Animation animation) {
            if (v.getVisibility() != startVisibility) {
                v.setVisibility(startVisibility);
            }
        }

    }
    private final ImageButton button;
    private final TextView label;
    /**
     * Full label height recorded by the last setText. It stays zero until setText is called and is
     * the size passed to DropDownAnim in setLabelVisible.
     */
    private int height;

    public LabeledImageButton(final Context context) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);
        button = new ImageButton(context);

        // A null background leaves only the image, with no button frame around it.
        button.setBackgroundDrawable(null);
        button.setClickable(false);
        final int width = App.dpiScale(58);
        // This local shadows the height field and sizes only the image area, scaled from 58 by 50.
        final int height = App.dpiScale(50);
        label = new TextView(context);
        label.setGravity(Gravity.CENTER);

        LayoutParams layoutParams;

        layoutParams = new LayoutParams(width, height);

        label.setTextAppearance(context, R.style.menu_toolbar_tip_text);
        label.setSingleLine(false);
        // Up to five lines, so labels with several words wrap instead of being cut to one line.
        label.setMaxLines(5);
        label.setVisibility(View.VISIBLE);

        addView(button, layoutParams);

        layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        addView(label, layoutParams);
    }

    public void setText(final String s) {
        label.setText(s);
        final int w = getMaxWidth(s);
        // Example: if the widest word measures 40 px, the cap is 40 plus dpiScale(5). Every line
        // then fits at least that word, and longer phrases wrap between words.
        label.setMaxWidth(w + App.dpiScale(5));
        // Measure the text view to remember its full height for the drop-down animation
        label.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        // Runs after the width cap is set, so the stored height matches the wrapped text.
        this.height = label.getMeasuredHeight();
    }

    public void setText(final int ires) {
        final String s = getResources().getString(ires);
        setText(s);
    }

    public void setLabelVisible(final boolean visible, final boolean animate) {
        if (!animate) {
            if (visible)
                label.setVisibility(View.VISIBLE);
            else
                label.setVisibility(View.GONE);
        }
        else {
            if (visible) {
                // The label is hidden, any running animation is cancelled and the height is set to
                // zero before the drop-down starts with the stored height. The listener makes the
                // label visible when the animation starts.
                label.setVisibility(View.INVISIBLE);
                final DropDownAnim seekAnimation = new DropDownAnim(label, height, true);
                // Set the animation's parameters
                seekAnimation.setDuration(300); // in ms

                // Start the animation
                seekAnimation.setAnimationListener(new AnimationEvents(label, View.VISIBLE, View.VISIBLE));
                if (label.getAnimation() != null)
                    label.getAnimation().cancel();
                label.setHeight(0);
                label.startAnimation(seekAnimation);
            }
            else {
                // The collapse keeps the label visible while it runs and sets it GONE at the end.
                // Unlike the expand path, it does not cancel a running animation first.
                final DropDownAnim seekAnimation = new DropDownAnim(label, height, false);
                // Set the animation's parameters
                seekAnimation.setDuration(300); // in ms

                // Start the animation
                seekAnimation.setAnimationListener(new AnimationEvents(label, View.VISIBLE, View.GONE));
                label.startAnimation(seekAnimation);
            }
        }
    }

    // width of the widest single word, so the label wraps only between words
    private int getMaxWidth(final String s) {
        // Splits on single spaces only. An empty string gives one empty word and a width of 0, and
        // repeated spaces add empty words that measure 0.
        final String[] words = s.split(" ");
        float max = 0;
        for (int i = 0; i < words.length; i++) {
            final float cur = label.getPaint().measureText(words[i]);
            if (cur > max)
                max = cur;
        }
        // Rounded up so the cap never falls below a measured word width; for example, 40.2 becomes
        // 41.
        return (int) Math.ceil(max);
    }

    public void setImageResource(final int v) {
        button.setImageResource(v);
    }

    /**
     * Overload that takes a ready drawable instead of a resource id.
     */
    public void setImageResource(final BitmapDrawable newBmp) {
        button.setImageDrawable(newBmp);
    }
}
