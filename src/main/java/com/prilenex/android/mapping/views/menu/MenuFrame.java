/*
 * Builds the edit-mode menu chrome as one RelativeLayout: a bottom strip holding a sideways
 * Gallery of seven core-mode icons, a left tool column in a ScrollView, a top row in a
 * HorizontalScrollView, a cascade area, a mental-diagram strip, a MiniMenuFrame overlay and a
 * top-right panel. The constructor builds and places every pane, reading the display size first
 * because the gallery's width and offset depend on it. Getters expose the panes so callers can add
 * content. Gallery icons start grey; the selected one is swapped to its colour resource and its
 * position goes to the OnCoreClickListener.
 */
package com.prilenex.android.mapping.views.menu;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.prilenex.android.mapping.App;

import java.util.HashMap;

import net.evvonor.R;

public class MenuFrame extends RelativeLayout {

    /**
     * Defaults
     * 
     */

    private static int GALLERY_BUTTON_SIZE = App.dpiScale(48);
    /**
     * Both sizes are static, so the ldpi/mdpi overrides in the constructor change the button size
     * for every MenuFrame built afterwards; the padding feeds the gallery's width and x offset.
     */
    private static int GALLERY_PADDING = App.dpiScale(8);

    /**
     * Interface to toolbar clicking.
     * 
     */

    public interface OnCoreClickListener {
        /**
         * Receives a gallery position, which indexes ImageAdapter.mImageIds (0 to 6), on each
         * selection change and on refreshCoreSelection.
         */
        public void onCoreClick(int position);
    }

    /**
     * Storage.
     */

    private final MiniMenuFrame mMiniMenuFrame;

    private final LinearLayout mTopRight;
    private final LinearLayout mTopLayout;
    /**
     * The core-mode gallery sits inside an AbsoluteLayout so it can be wider than the screen and
     * start left of it.
     */
    private final Gallery mHorizontalLayout;
    private final LinearLayout mVerticalLayout;
    private final LinearLayout mCascadeLayout;
    private final LinearLayout mCascadeContainer;
    private final LinearLayout mMentalLayout;
    private final ImageView mHorizontalTriangle;
    /**
     * Holds the left tool scroll, its shadow and the triangle; id 2 lets the top bar and cascade
     * area anchor to its right.
     */
    private final RelativeLayout mVerticalContainer;
    /**
     * Bottom strip with id 1; the left column, cascade area and mini menu are all placed above it.
     */
    private final LinearLayout mHorizontalContainer;
    /**
     * Given id 6 so mTopRight can be placed below it.
     */
    private final LinearLayout mTopContainer;
    private final LinearLayout mVerticalShadow;
    private final LinearLayout mHorizontalShadow;
    private final LinearLayout mTopShadow;
    private final HorizontalScrollView mTopScroll;
    private final ScrollView mVerticalScroll;

    private RelativeLayout.LayoutParams verticalParams;

    /**
     * Call back.
     */

    private OnCoreClickListener mCoreClickListener = null;

    /**
     * The gallery view currently showing its colour icon; onItemSelected gives it back its grey
     * bitmap when another item is chosen.
     */
    private ImageView mLastImageView = null;

    /**
     * The grey bitmap that mLastImageView showed before it was coloured.
     */
    private Bitmap mLastImage = null;

    /**
     * Images.
     */

    private ImageAdapter mImageAdapter = null;

    /**
     * Pixel size of the default display, filled by getScreenDimensions before the gallery layout
     * math reads it.
     */
    private int mDisplayWidth, mDisplayHeight;

    public MenuFrame(Context context) {
        super(context);

        // correct sizes for ldpi/mdpi
        if (App.isLdpi()) {
            // These raw pixel values replace the scaled default in the shared static field, so
            // they must be set before horizontalHeight, the gallery params and
            // ImageAdapter.getView read it.
            GALLERY_BUTTON_SIZE = 32;
        }

        if (App.isMdpi()) {
            GALLERY_BUTTON_SIZE = 56;
        }

        // collect the display dimensions

        getScreenDimensions(context);

        // We have six panes :
        // 1. The strip at the base for the modes
        // 2. The tool area for the submenus awkwardly tunnelled off to the
        // side.
        // 3. The area at the top for the subitem menu - for controlling a
        // current selection.
        // 4. The corner area to the right for the line types.
        // 5. The add button/core tools fade in/out panel.
        // 6. Mental diagram area.

        // 1. Tool selection - bottom gallery.

        mHorizontalTriangle = new ImageView(context);
        mHorizontalTriangle.setImageResource(R.drawable.menu_decoration_triangle);

        mVerticalLayout = new LinearLayout(context);
        mHorizontalLayout = new Gallery(context);
        mTopLayout = new LinearLayout(context);

        // With this off, selection callbacks wait until a fling settles, so onCoreClick is not
        // raised for every icon passed over.
        mHorizontalLayout.setCallbackDuringFling(false);
        mHorizontalLayout.setHorizontalFadingEdgeEnabled(false);
        mHorizontalLayout.setLongClickable(false);
        mHorizontalLayout.setAnimationDuration(200);

        // 2. Horizontal strip.

        mVerticalContainer = new RelativeLayout(context);
        mHorizontalContainer = new LinearLayout(context);
        mTopContainer = new LinearLayout(context);

        // For example a 56-pixel mdpi button gives 56 pixels plus 16 dp of room; this is only a
        // minimum height for the strip.
        final int horizontalHeight = GALLERY_BUTTON_SIZE + App.dpiScale(16);

        mHorizontalContainer.setMinimumHeight(horizontalHeight);
        mHorizontalContainer.setBackgroundColor(0xffeeeeee);

        mVerticalShadow = new LinearLayout(context);
        mVerticalShadow.setMinimumWidth(2);
        mVerticalShadow.setBackgroundColor(0xffcfcfcf);

        mHorizontalShadow = new LinearLayout(context);
        mHorizontalShadow.setMinimumHeight(2);
        mHorizontalShadow.setBackgroundColor(0xffcccccc);

        mTopShadow = new LinearLayout(context);
        mTopShadow.setMinimumHeight(2);
        mTopShadow.setBackgroundColor(0x33777777);

        mVerticalLayout.setOrientation(LinearLayout.VERTICAL);

        // 3. cascade area.

        mCascadeContainer = new LinearLayout(context);
        // RelativeLayout rules refer to views by id; id 5 is the anchor for the mini menu's
        // RIGHT_OF rule.
        mCascadeContainer.setId(5);
        mCascadeLayout = new LinearLayout(context);

        // 4. top area - needs some scrolling.

        mTopScroll = new HorizontalScrollView(context);

        // 5. vertical area - needs some scrolling.

        mVerticalScroll = new ScrollView(context);

        // Containers.
        verticalParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        RelativeLayout.LayoutParams horizontalParams = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams topParams = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        // RelativeLayout.TRUE turns on a verb rule that takes no anchor.
        horizontalParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

        // Ids must be assigned before the getId() calls below, which copy the value into each
        // rule.
        mHorizontalContainer.setId(1);
        mVerticalContainer.setId(2);

        // The left column runs from the frame top down to the bottom strip, and the top bar starts
        // right of it, so the column owns the whole left side.
        verticalParams.addRule(RelativeLayout.ABOVE,
                mHorizontalContainer.getId());
        topParams.addRule(RelativeLayout.RIGHT_OF, mVerticalContainer.getId());
        topParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

        // Pad the layouts.
        final int padding = App.dpiScale(2);
        mVerticalLayout.setPadding(padding, padding, padding, padding);
        // This gallery padding is later replaced by setPadding(0, 8dp, 0, 0), since setPadding
        // always sets all four sides.
        mHorizontalLayout.setPadding(padding, padding, padding, padding);

        // Align them.

        mVerticalLayout.setGravity(Gravity.CENTER);
        mVerticalScroll.addView(mVerticalLayout,
                new RelativeLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT));
        // Id 3 lets the vertical shadow sit to the right of this scroll view inside
        // mVerticalContainer.
        mVerticalScroll.setId(3);

        // And position them.

        final RelativeLayout.LayoutParams verticalShadowParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);

        verticalShadowParams.addRule(RelativeLayout.RIGHT_OF,
                mVerticalScroll.getId());

        // Position containers vertically centred in parent

        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Centring keeps a short tool list in the middle of the column, while the triangle is
        // pinned to the column's bottom centre.
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        final RelativeLayout.LayoutParams decorationParamas = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        decorationParamas
                .addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        decorationParamas.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        mVerticalContainer.addView(mVerticalScroll, layoutParams);
        mVerticalContainer.addView(mVerticalShadow, verticalShadowParams);
        mVerticalContainer
                .addView(mHorizontalTriangle, decorationParamas);

        mHorizontalContainer.setOrientation(LinearLayout.VERTICAL);
        mHorizontalContainer.addView(mHorizontalShadow, horizontalParams);

        mTopScroll.addView(mTopLayout,
                new RelativeLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT));

        mTopContainer.setOrientation(LinearLayout.VERTICAL);
        mTopContainer.addView(mTopScroll, horizontalParams);
        mTopContainer.addView(mTopShadow, horizontalParams);
        mTopContainer.setId(6);

        final RelativeLayout.LayoutParams cascadeLayoutParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        cascadeLayoutParams.addRule(RelativeLayout.RIGHT_OF,
                mVerticalContainer.getId());
        cascadeLayoutParams.addRule(RelativeLayout.ABOVE,
                mHorizontalContainer.getId());

        // Add gallery.
        final AbsoluteLayout abs = new AbsoluteLayout(context);
        mHorizontalContainer.addView(abs, horizontalParams);
        // Nearly two screen widths, shifted left by about one screen width: with a 480-pixel
        // display, 56-pixel buttons and 8-pixel padding, width = 960 - 56 + 8 = 912 and x = 56 + 8
        // - 480 = -416, so the gallery spans -416 to 496 and its centre is at 40. Gallery centres
        // its selected item, so the selected icon sits just inside the left edge with the others
        // trailing right.
        final AbsoluteLayout.LayoutParams absoluteParams = 
                new AbsoluteLayout.LayoutParams(
                (mDisplayWidth * 2) - GALLERY_BUTTON_SIZE + GALLERY_PADDING,
                LayoutParams.WRAP_CONTENT, 0, 0);
        absoluteParams.x = GALLERY_BUTTON_SIZE + GALLERY_PADDING -
                mDisplayWidth;

        // Add our gallery.
        abs.addView(mHorizontalLayout, absoluteParams);

        // And the mini menu overlaid.

        mMiniMenuFrame = new MiniMenuFrame(context);
        mTopRight = new LinearLayout(context);

        // And the cascade container.
        mCascadeContainer.addView(mCascadeLayout);

        // Slightly ugly fix to bump the layout inside a scrollview where
        // fixed linear layouts aren't supported.

        if (!App.supportsFixedLinearLayouts()) {
            // Each empty ScrollView becomes the first child of its layout, ahead of anything
            // callers add later.
            final LayoutParams scrollViewParams = 
                    new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            final ScrollView verticalScrollView = new ScrollView(context);
            final ScrollView topScrollView = new ScrollView(context);
            final ScrollView cascadeScrollView = new ScrollView(context);
            final ScrollView topShadowScrollView = new ScrollView(context);
            final ScrollView verticalShadowScrollView = new ScrollView(context);
            final ScrollView horizontalShadowScrollView = new ScrollView(
                    context);
            mVerticalLayout.addView(verticalScrollView, scrollViewParams);
            mTopLayout.addView(topScrollView, scrollViewParams);
            mCascadeLayout.addView(cascadeScrollView, scrollViewParams);
            mTopShadow.addView(topShadowScrollView, scrollViewParams);
            mVerticalShadow.addView(verticalShadowScrollView,
                    scrollViewParams);
            mHorizontalShadow.addView(horizontalShadowScrollView,
                    scrollViewParams);
        }

        // And add them into place.
        addView(mHorizontalContainer, horizontalParams);
        // Children added later draw on top, so the mental strip, mini menu and top-right panel
        // added below overlay these four containers.
        addView(mVerticalContainer, verticalParams);
        addView(mTopContainer, topParams);
        addView(mCascadeContainer, cascadeLayoutParams);

        // Then the mental layout is added.
        mMentalLayout = new LinearLayout(context);
        final RelativeLayout.LayoutParams mentalParams = 
                new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        // Pinned to the same bottom edge as the core strip and added after it, so it is drawn over
        // that strip.
        mentalParams
                .addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

        addView(mMentalLayout, mentalParams);

        final RelativeLayout.LayoutParams miniFrameParams = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        miniFrameParams.addRule(
                RelativeLayout.ABOVE, mHorizontalContainer.getId());
        miniFrameParams.addRule(
                RelativeLayout.RIGHT_OF, mCascadeContainer.getId());
        // When the bottom strip or cascade container is GONE, as setOverlayVisibility can make
        // them, the matching rule falls back to the parent edge.
        miniFrameParams.alignWithParent = true;
        addView(mMiniMenuFrame, miniFrameParams);
        // Starts hidden; callers show it through getMiniMenu.
        mMiniMenuFrame.setVisibility(View.GONE);

        // Position the right panel.

        RelativeLayout.LayoutParams menuParams = 
                new RelativeLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT);

        // Sits under the top bar against the right edge of the frame.
        menuParams.addRule(RelativeLayout.BELOW, mTopContainer.getId());
        menuParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        addView(mTopRight, menuParams);

        // Add backgrounds.

        mTopContainer.setBackgroundResource(R.drawable.menu_frame_background_top);
        abs.setBackgroundResource(R.drawable.menu_frame_background_horizontal);
        mVerticalContainer.setBackgroundResource(R.drawable.menu_frame_background);

        // Set up the menu selection adapter.

        mImageAdapter = new ImageAdapter(context);
        mHorizontalLayout.setAdapter(mImageAdapter);

        mHorizontalLayout.setSpacing(App.dpiScale(20));
        // The 8 dp top inset pushes the icons down inside the strip.
        mHorizontalLayout.setPadding(0, App.dpiScale(8), 0, 0);

        mHorizontalLayout.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                    int position, long id) {

                // Return the last selected to normal icon.

                if (mLastImageView != null && mLastImage != null) {
                    // Restoring the previous view before colouring the new one keeps at most one
                    // icon in colour.
                    mLastImageView.setImageBitmap(mLastImage);
                }

                // The cast holds because getView returns an ImageView filled by setImageBitmap,
                // which gives a BitmapDrawable; the grey bitmap is captured before
                // setImageResource replaces it.
                mLastImageView = (ImageView) arg1;

                // Capture this as the current image and colorize.
                mLastImage = ((BitmapDrawable) mLastImageView.getDrawable()).getBitmap();
                mLastImageView.setImageResource(
                        mImageAdapter.mImageIds[position]);

                // And alert the listener.
                if (mCoreClickListener != null) {
                    mCoreClickListener.onCoreClick(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

                // Return the last selected to normal icon.

                if (mLastImageView != null && mLastImage != null) {
                    // The icon goes back to grey but mLastImageView keeps pointing at it, so the
                    // next selection restores it again.
                    mLastImageView.setImageBitmap(mLastImage);
                }
            }
        });
    }

    /**
     * Set the toolbar click listener.
     * 
     * @param listener
     */

    public void setOnCoreClickListener(OnCoreClickListener listener) {
        // Null is allowed; both places that call the listener check for it first.
        mCoreClickListener = listener;
    }

    /**
     * The bottom toolbar.
     * 
     * @return
     */

    public Gallery getHorizontalLayout() {
        return mHorizontalLayout;
    }

    /**
     * The toolbar area.
     * 
     * @return
     */

    public LinearLayout getVerticalLayout() {
        return mVerticalLayout;
    }

    /**
     * The toolbar cascade view.
     * 
     * @return
     */

    public LinearLayout getCascadeLayout() {
        return mCascadeLayout;
    }

    /**
     * The toolbar cascade view.
     * 
     * @return
     */

    public LinearLayout getCascadeContainer() {
        return mCascadeContainer;
    }

    /**
     * The top toolbar.
     * 
     * @return
     */

    public LinearLayout getTopLayout() {
        return mTopLayout;
    }

    /**
     * Get the mental diagram layout.
     * 
     * @return
     */

    public LinearLayout getMentalLayout() {
        // Not touched by setOverlayVisibility, so it stays visible when the overlay containers are
        // hidden.
        return mMentalLayout;
    }

    /**
     * Get the vertical tool container.
     * 
     * @return
     */

    public View getVerticalContainer() {
        return mVerticalContainer;
    }

    /**
     * Get the core tool menu container.
     * 
     * @return
     */

    public View getHorizontalContainer() {
        return mHorizontalContainer;
    }

    /**
     * Get the mini menu facility.
     * 
     * @return
     */

    public MiniMenuFrame getMiniMenu() {
        return mMiniMenuFrame;
    }

    /**
     * The top right layout.
     * 
     * @return
     */

    public LinearLayout getTopRightLayout() {
        return mTopRight;
    }

    /** 
     * Discover dimensions for the current display. 
     * 
     */

    private void getScreenDimensions(Context context) {

        // Uses the default display rather than this view's size because the constructor needs
        // widths before any layout pass; values are in pixels.
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();

        mDisplayWidth = d.getWidth();
        mDisplayHeight = d.getHeight();
    }

    /**
     * Get the currently selected core activry position.
     * 
     * @return
     */

    public int getCoreSelected() {
        // Returns AdapterView.INVALID_POSITION (-1) when nothing is selected.
        return mHorizontalLayout.getSelectedItemPosition();
    }

    /**
     * Switch between no edit panel and edit core visibilities.
     * 
     */

    public void setOverlayVisibility(int visibility) {
        // Only these four containers change; the mental strip, mini menu and top-right panel keep
        // their own visibility.
        mHorizontalContainer.setVisibility(visibility);
        mVerticalContainer.setVisibility(visibility);
        mTopContainer.setVisibility(visibility);
        mCascadeContainer.setVisibility(visibility);
    }

    /**
     * Select a core item.
     * 
     * @param position
     */

    public void setCoreSelected(int position) {
        // When the position changes, the gallery calls onItemSelected, which recolours the icon
        // and calls onCoreClick; use refreshCoreSelection to resend an unchanged position.
        mHorizontalLayout.setSelection(position);
    }

    /**
     * Scroll the vertical area to the bottom.
     * 
     */

    public void scrollVerticalBottom() {
        // ScrollView clamps scrollTo to its range, so the full content height lands at the end;
        // before the first measure the height is 0 and the view stays at the top.
        mVerticalScroll.scrollTo(0, mVerticalLayout.getMeasuredHeight());
    }

    /**
     * Notify the listener of the current core selection again.
     * 
     */

    public void refreshCoreSelection() {
        if (mCoreClickListener != null) {
            // Resends the current position without recolouring any icon; it may be -1 when nothing
            // is selected.
            mCoreClickListener.onCoreClick(getCoreSelected());
        }
    }

    /**
     * ImageAdapter
     * 
     * 
     */

    public class ImageAdapter extends BaseAdapter {
        /**
         * Resource id read from the Gallery1 style in the constructor, 0 when the attribute is
         * absent.
         */
        int mGalleryItemBackground;

        /**
         * Grey bitmaps keyed by drawable id, so each icon is converted once per adapter even
         * though getView builds a new ImageView each call.
         */
        HashMap<Integer, Bitmap> mGrayscaleCache = null;

        /**
         * Context of the image adapter
         * 
         */

        private Context mContext;

        /**
         * Set of imageid's for the adapter.
         * 
         */

        public Integer[] mImageIds = { R.drawable.menu_core_edit, R.drawable.menu_core_text,
                R.drawable.menu_core_node, R.drawable.menu_core_relations, R.drawable.menu_core_tools,
                R.drawable.menu_core_copy, R.drawable.menu_core_zoom };

        /**
         * Constructor.
         * 
         */

        public ImageAdapter(Context c) {
            mContext = c;
            TypedArray a = c
                    .obtainStyledAttributes(R.styleable.Gallery1);

            mGalleryItemBackground = a.getResourceId(0, 0);

            // The TypedArray must be recycled once its value has been read.
            a.recycle();

            // Prime cache.
            mGrayscaleCache = new HashMap<Integer, Bitmap>();
        }

        public int getCount() {
            // Seven icons, so valid positions are 0 to 6.
            return mImageIds.length;
        }

        public Object getItem(int position) {
            // Item and id are both the position itself.
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is not reused; every call creates a fresh ImageView.
            ImageView i = new ImageView(mContext);

            // Convert the image to grayscale and store in cache.
            if (mGrayscaleCache.containsKey(mImageIds[position])) {
                i.setImageBitmap(mGrayscaleCache.get(mImageIds[position]));
            } else {
                Bitmap b = App.getAsGrayScale(mImageIds[position], mContext);
                mGrayscaleCache.put(mImageIds[position], b);
                i.setImageBitmap(b);
            }

            // FIT_XY stretches the bitmap to the square button size, ignoring its aspect ratio.
            i.setScaleType(ImageView.ScaleType.FIT_XY);

            // GALLERY_BUTTON_SIZE is read at call time, so the ldpi/mdpi overrides apply here.
            Gallery.LayoutParams layoutParams = new Gallery.LayoutParams(
                    GALLERY_BUTTON_SIZE, GALLERY_BUTTON_SIZE);
            i.setLayoutParams(layoutParams);

            return i;
        }
    }
}
