/*
 * Shows the user's saved node styles, kept in styles.xml in the app files directory, as preview
 * buttons drawn from a clone of the selected node. mViews is built lazily: getMenuItems rebuilds
 * it when empty, and saveStyles clears it so the next call reloads from the file. A click applies
 * a style to the selected node through a StyleCommand; a long click removes it, saves and notifies
 * the StyleChangeListener. saveSelectedStyle appends a copy of the selected node's style in the
 * same way.
 */
package com.prilenex.android.mapping.views.menu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.prilenex.android.mapping.App;
import com.prilenex.android.mapping.NodeStyleUtil;
import com.prilenex.android.mapping.activities.MapActivity;
import com.prilenex.android.mapping.command.StyleCommand;
import com.prilenex.android.mapping.models.NodeModel;
import com.prilenex.android.mapping.models.NodeStyle;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.evvonor.R;

/**
 * Style Pop up menu
 */
public class StylesMenu extends BaseMenu implements MenuProvider {

    /**
     * In-memory list mirroring the file; replaced on every rebuild and written back by saveStyles.
     */
    private ArrayList<NodeStyle> mStyles = null;
    private StyleChangeListener mOnStyleChangeListener = null;
    private final File stylesFile;

    private final View          mEmptyView;
    private final int mBgColour;

    public StylesMenu(MenuBridge bridge, final Context context, int bgColour)
	{
	    super(bridge);

		mStyles = new ArrayList<NodeStyle>();
		
		mEmptyView = new ImageView(context);
		// This spacer is placed first in every rebuilt list; its minimum width is 48 raw pixels,
		// not passed through dpiScale.
		mEmptyView.setMinimumWidth(48);
		mBgColour = bgColour;

        stylesFile = new File(context.getFilesDir(), "styles.xml");
    }

    public void buildStyleButtons() {
		// clear and rebuild our buttons
		mViews.clear();

        // A null result is replaced by an empty list so that add and remove can still work on
        // mStyles.
        mStyles = NodeStyleUtil.read(stylesFile);
        if (mStyles == null) mStyles = new ArrayList<NodeStyle>();

		mViews.add(mEmptyView);
		if (mStyles != null) {
			mViews.addAll(buildStyles(mStyles));
		}
    }

    @Override
    public List<? extends View> getMenuItems(Context context) {
        // Lazy build: a cleared or empty list triggers a reload from the file before the base
        // class returns the items.
        if (mViews == null || mViews.size() == 0) {
            buildStyleButtons();
        }
        return super.getMenuItems(context);
    }

    public void setOnStylesChangeListener(StyleChangeListener listener) {
        mOnStyleChangeListener = listener;
    }

    /**
     * Builds a preview button for each style; a click applies the style,
     * a long click removes it.
     * 
     * @return list of buttons with styles
     */
    private ArrayList<View> buildStyles(ArrayList<NodeStyle> styles)
    {
        MapActivity msa = mMenuBridge.getMapActivity();
        NodeModel eNode = msa.getSelectedNode();

        // With no selected node, no previews are made and the menu holds only the spacer.
        if (eNode == null)
        {
            return new ArrayList<View>();
        }

        // One clone is reused for every preview, so setText and setStyle below never touch the
        // real node; each loop pass overwrites its text and style.
        eNode = eNode.clone(false);

        ArrayList<View> buttons = new ArrayList<View>();

        for (final NodeStyle fStyle : styles)
        {
            ImageButton but = new ImageButton(msa.getApplicationContext());

            // Padding
            final int pad = App.dpiScale(12);
            but.setPadding(pad, pad, pad, pad);

            // Make a graphic
            String applyText = msa.getString(R.string.map_style_apply);
            eNode.setText(applyText);
            eNode.setStyle(fStyle);
            final int width = App.dpiScale(64);
            final int height = App.dpiScale(35);
            // Fits the node's height into the bitmap, less 0.1: a 35-pixel bitmap and a node 50
            // pixels tall give 0.7 - 0.1 = 0.6.
            final float scale = Float.valueOf((float) height / eNode.bounds.height()) - 0.1f;
            // RGB_565 has no alpha, so drawColor fills the whole preview with the menu background.
            final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            final Canvas canvas = new Canvas();
            canvas.setBitmap(bitmap);
            canvas.scale(scale, scale);
            canvas.drawColor(mBgColour);

            eNode.graphic.render(canvas, scale, 0, 0);

            Drawable drawable = new BitmapDrawable(mMenuBridge.getMapActivity().getResources(), bitmap);
            but.setBackgroundDrawable(drawable);
            but.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    // fStyle is the same instance held in mStyles, which removeStyle relies on
                    // when matching by identity.
                    applyStyle(fStyle);
                }
            });
            but.setOnLongClickListener(new View.OnLongClickListener()
            {
                public boolean onLongClick(View v)
                {
                    removeStyle(fStyle);
                    // Order matters: remove from the list, save (which also clears mViews), then
                    // notify the listener so the rebuilt menu reflects the file.
                    saveStyles();
                    refresh();

                    return true;
                }
            });
            buttons.add(but);
        }

        return buttons;
    }

    protected void saveStyles()
    {
        NodeStyleUtil.save(mStyles, stylesFile);

		// clear our menu
		mViews.clear();
    }

	protected void refresh()
	{
		if (mOnStyleChangeListener != null)
		{
			mOnStyleChangeListener.onStylesChange();
		}
	}

    protected void removeStyle(NodeStyle fStyle)
    {
        if (mStyles != null)
        {
            MapActivity msa = mMenuBridge.getMapActivity();
            App.slightVibrate(msa.getApplicationContext());

            Iterator<NodeStyle> iStyle = mStyles.iterator();
            while (iStyle.hasNext())
            {
                NodeStyle style = iStyle.next();
                // Compared by reference, so only that exact object is removed, even if another
                // saved style has equal values.
                if (style == fStyle)
                {
                    iStyle.remove();
                    break;
                }
            }
        }
    }

    protected void applyStyle(NodeStyle style)
    {
        final MapActivity msa = mMenuBridge.getMapActivity();
        App.quickVibrate(msa.getApplicationContext());
        // The style is applied through the command controller rather than set directly on the
        // node.
        StyleCommand sc = new StyleCommand(msa.getSelectedNode(), style, true);
        sc.isDirty = true;
        msa.getNodeController().getCommandController().execute(sc);

        msa.invalidateMapView();
    }

	public void saveSelectedStyle()
	{
		final MapActivity msa = mMenuBridge.getMapActivity();

		if (msa.getSelectedNode() != null)
		{
			// Stored as a copy so later edits to the node do not change the saved style.
			NodeStyle style = new NodeStyle(msa.getSelectedNode().style);
			mStyles.add(style);

			// Saving clears mViews, so the next getMenuItems call rebuilds with the new style
			// included.
			saveStyles();

			mMenuBridge.showTip(R.string.menu_style_saved);
			refresh();
		}

	}

	public interface StyleChangeListener
	{
		void onStylesChange();
	}
}
