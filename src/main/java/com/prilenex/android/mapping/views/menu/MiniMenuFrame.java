package com.prilenex.android.mapping.views.menu;

import android.content.Context;
import android.view.Display;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * Overlay holding the menu layout and the gateway layout. Both are pinned to the bottom, and the
 * mode picks their horizontal sides.
 */
public class MiniMenuFrame extends RelativeLayout {

    /**
     * Values for setMode. Any other value adds no horizontal rule, leaving both layouts
     * bottom-left.
     */
    public static final int CENTRE = 0;
    public static final int CENTRE_LEFT = 1;
    public static final int CENTRE_RIGHT = 2;

    /**
     * Layout.
     */

    private final LinearLayout mMiniLayout;

    private final LinearLayout mGatewayLayout;

    private RelativeLayout.LayoutParams mMiniLayoutParams;

    private RelativeLayout.LayoutParams mMiniGatewayParams;

    /**
     * State.
     */

    private int mMode = CENTRE;

    /**
     * Field for managing resizing.
     */

    private int mOldLayoutWidth = 0;

    private int mOldLayoutHeight = 0;

    /**
     * Display dimensions.
     */

    private int mDisplayWidth, mDisplayHeight;

    /**
     * Constructor.
     *
     * @param context
     */

    public MiniMenuFrame(Context context) {
        super(context);

        mMiniLayout = new LinearLayout(context) {

            /**
             * Report non-empty size changes to the frame.
             */

            @Override
            protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                super.onSizeChanged(w, h, oldw, oldh);

                // Zero-width or zero-height changes are dropped, so only real sizes are recorded.
                if (w > 0 && h > 0) {
                    onMiniLayoutSizeChanged(w, h);
                }
            }
        };

        mGatewayLayout = new LinearLayout(context);

        // Initialise params.
        mMiniLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);

        mMiniGatewayParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);

        // Default.
        setMode(CENTRE);

        // Add to group.
        addView(mMiniLayout, mMiniLayoutParams);
        addView(mGatewayLayout, mMiniGatewayParams);
    }

    /**
     * On resize.
     *
     * @param w
     * @param h
     */

    private void onMiniLayoutSizeChanged(int w, int h) {
        if (w != mOldLayoutWidth || h != mOldLayoutHeight) {
            mOldLayoutWidth = w;
            mOldLayoutHeight = h;
        }
    }

    /**
     * Set the position of the menu overlay - CENTRE, CENTRE_LEFT, CENTRE_RIGHT.
     *
     * @param mode
     */

    public void setMode(int mode) {
        setMargins(mode);
    }

    /**
     * Set the margins appropriate to the mode.
     *
     * @param mode
     */

    public void setMargins(final int mode) {
        if (getSpacing() + getSpacingOffset()
                + mMiniLayout.getMeasuredWidth() > mDisplayWidth) {
        }

        // Fresh LayoutParams are built each time because addRule accumulates. Reusing the old ones
        // would keep the previous mode's alignment rules.
        final Runnable resizer = new Runnable() {
            public void run() {
                mMiniLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT);

                mMiniGatewayParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT);

                mMiniLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                mMiniGatewayParams
                        .addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                // Align horizontally according to the mode.

                switch (mode) {
                    case CENTRE:
                        mMiniLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        // The gateway goes to the side opposite the menu in CENTRE_LEFT. In CENTRE
                        // and CENTRE_RIGHT it sits on the left.
                        mMiniGatewayParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        break;
                    case CENTRE_LEFT:
                        mMiniLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        mMiniGatewayParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        break;
                    case CENTRE_RIGHT:
                        mMiniLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        mMiniGatewayParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        break;
                }

                mMiniLayout.setLayoutParams(mMiniLayoutParams);
                mGatewayLayout.setLayoutParams(mMiniGatewayParams);
            }
        };

        post(resizer);
    }

    /**
     * Get the layout for the menu.
     *
     * @return
     */

    public LinearLayout getLayout() {
        return mMiniLayout;
    }

    /**
     * Get the layout for the gateway.
     *
     * @return
     */

    public LinearLayout getGatewayLayout() {
        return mGatewayLayout;
    }

    /**
     * Get the offset in pixels of the menu relative to half the screen.
     *
     * @return
     */

    public int getSpacingOffset() {
        // Re-reads the display each call, so a rotation is picked up.
        getScreenDimensions(getContext());

        int halfScreen = mDisplayWidth / 2;
        int menuSize = mMiniLayout.getMeasuredWidth() + getSpacing();

        // With half=240 and measured=300, spacing is 20 and menuSize is 320, giving an offset of
        // 240-80=160. With measured=500 the offset becomes -40, so it can go negative.
        if (menuSize > halfScreen) {
            // Mirror the overflow on the left hand size.
            return halfScreen - (menuSize - halfScreen);
        }

        return Math.min(halfScreen, menuSize);
    }

    /**
     * Get the spacing in pixels between the items.
     *
     * @return
     */

    public int getSpacing() {
        getScreenDimensions(getContext());

        int halfScreen = mDisplayWidth / 2;

        // requestLayout does not measure synchronously. The width below is from the last pass and
        // is 0 before the first one.
        mMiniLayout.requestLayout();

        int menuSize = mMiniLayout.getMeasuredWidth();

        // Spacing is at least 20 raw pixels, not dpi-scaled. For example, half=240 and
        // measured=100 give 70.
        return Math.max((halfScreen - menuSize) / 2, 20);
    }

    /**
     * Discover dimensions for the current display.
     * 
     */

    private void getScreenDimensions(Context context) {

        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);

        Display d = wm.getDefaultDisplay();

        mDisplayWidth = d.getWidth();
        mDisplayHeight = d.getHeight();
    }
}
