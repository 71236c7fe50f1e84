/*
 * Shows the saved node styles as preview buttons drawn from the selected node. The list is read
 * from the file at App.stylePath and turned into buttons lazily, whenever getMenuItems finds the
 * view list empty. Saving or removing a style rewrites that file and clears the views, so the next
 * getMenuItems call rebuilds them; the StyleChangeListener is then notified. A tap applies a style
 * to the selected node through a StyleCommand, and a long press deletes it.
 */
package net.evvonor.views.menu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.evvonor.App;
import net.evvonor.NodeStyleUtil;
import net.evvonor.R;
import net.evvonor.activities.MapActivity;
import net.evvonor.command.StyleCommand;
import net.evvonor.models.NodeModel;
import net.evvonor.models.NodeStyle;

public class StylesMenu extends BaseMenu 
	implements MenuProvider {
	
	private ArrayList<NodeStyle> mStyles = null;
	private final int mBgColour;
	
	/**
	 * This spacer is always the first view and is added ahead of the style buttons on every
	 * rebuild.
	 */
	private final View mEmptyView;	
	
	private StyleChangeListener mOnStyleChangeListener = null;
	
	
	
	// Constructor
	public StylesMenu(final MenuBridge menuBridge, final Context context, int bgColour) {
		
		super(menuBridge);
		
		mStyles = new ArrayList<NodeStyle>();
		
		mEmptyView = new ImageView(context);
		mEmptyView.setMinimumWidth(48);
		
		mBgColour = bgColour;
	}
	
	public void buildStyleButtons() {
		// read from file
		mViews.clear();
		
		// mStyles is replaced by whatever the file read returns; if that is null, only the spacer
		// is listed.
		mStyles = NodeStyleUtil.read(new File(App.stylePath));
		mViews.add(mEmptyView);
		if (mStyles != null) {
			mViews.addAll(buildStyles(mStyles));
		}
	}
	
	@Override
	public List<? extends View> getMenuItems() {
		
		// An empty view list is the signal to rebuild. saveStyles clears mViews, so the first call
		// after a save or removal reads the file again.
		if ( mViews == null 
				|| mViews.size() == 0 ) {
			this.buildStyleButtons();
		}
		
		return super.getMenuItems();
	}
	
	public void setOnStylesChangeListener(
			final StyleChangeListener listener) {
		
		this.mOnStyleChangeListener = listener;
	}

	// Build styles for running map activity:
	private ArrayList<View> buildStyles(final ArrayList<NodeStyle> styles) {
		final MapActivity activity = this.mMenuBridge.getMapActivity();
		NodeModel eNode = activity.getSelectedNode();
		
		ArrayList<View> buttons = null;
		
		// With no selected node there is nothing to preview, so no style buttons are made and only
		// the spacer remains.
		if ( eNode == null ) {
			buttons = new ArrayList<View>();
			return buttons;
		}
		
		// The previews are drawn from a clone, so setting their text and style never changes the
		// node on the map.
		eNode = eNode.clone(false);
		buttons = new ArrayList<View>();
		
		for (final NodeStyle style : styles) {
			final ImageButton button = new ImageButton(activity.getApplicationContext());
			button.setPadding(App.dpiScale(12), App.dpiScale(12), App.dpiScale(12), App.dpiScale(12));
			
			// text to show:
			final String applyText = activity.getString(R.string.map_style_apply);

			eNode.setText(applyText);
			eNode.setStyle(style);
			final int width = App.dpiScale(64);
			final int height = App.dpiScale(35);
			// The scale fits the clone's height into the 35dp tile, less 0.1. For example, a node
			// 70 px tall in a 35 px tile gives 0.5 - 0.1 = 0.4.
			final float scale = new Float((float) height / eNode.bounds.height()) - 0.1f;

			final Bitmap bitmap = Bitmap.createBitmap(width, height, 
					Bitmap.Config.RGB_565);

			Canvas canvas = new Canvas();
			canvas.setBitmap(bitmap);

			// scale:
			canvas.scale(scale, scale);

			// paint background
			canvas.drawColor(mBgColour);

			// Rendering happens after the canvas is scaled and filled, so the node is drawn over
			// the background at the origin, shrunk by scale.
			eNode.graphic.render(canvas, scale, 0, 0);

			final Drawable drawable = new BitmapDrawable(bitmap);

			button.setBackgroundDrawable(drawable);

			final NodeStyle fStyle = style;

			//add listeners
			button.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {

					applyStyle(fStyle);
				}
			});

			button.setOnLongClickListener(
					new View.OnLongClickListener() {
						// The order is remove, then save, which rewrites the file and clears the
						// views, then refresh. This way the listener runs only after both the file
						// and the view list are updated.
						public boolean onLongClick(View v) {
							removeStyle(fStyle);
							saveStyles();
							refresh();
							return true;
						}
					}
			);
			buttons.add(button);
		}
		return buttons;
	}

	protected void saveStyles() {
		NodeStyleUtil.save(mStyles, new File(App.stylePath));
		this.mViews.clear();
	}

	protected void refresh() {
		if (mOnStyleChangeListener != null) {
			mOnStyleChangeListener.onStylesChange();
		}
	}

	protected void removeStyle(NodeStyle fStyle) {
		if (mStyles != null) {
			MapActivity activity = mMenuBridge.getMapActivity();
			App.slightVibrate(activity.getApplicationContext());
			Iterator<NodeStyle> iStyle = mStyles.iterator();
			NodeStyle style = null;
			while (iStyle.hasNext()) {
				style = iStyle.next();
				// Matching is by reference, so only the object behind the pressed button is
				// removed, even when another saved style has equal values. The loop stops at the
				// first match.
				if (style == fStyle) {
					iStyle.remove();
					break;
				}
			}
		}
	}

	protected void applyStyle(NodeStyle style) {
		MapActivity mapActivity = mMenuBridge.getMapActivity();
		App.quickVibrate(mapActivity
				.getApplicationContext());
		// The style change goes through the command controller instead of being set on the node
		// directly. The command is marked dirty before it runs, and the map view is redrawn
		// afterwards.
		final StyleCommand sc = new StyleCommand(
				mapActivity.getSelectedNode(),
				style,
				true);
		sc.isDirty = true;
		mapActivity.getNodeController()
			.getCommandController()
			.execute(sc);
		mapActivity.invalidateMapView();
	}
	
	public void saveSelectedStyle() {
		
		final MapActivity mapActivity = this.mMenuBridge.getMapActivity();
		
		if ( mapActivity.getSelectedNode() != null ) {
			// A new NodeStyle is built from the selected node's style, so the saved entry is a
			// separate object from the node's own style.
			NodeStyle style = new NodeStyle(mapActivity.getSelectedNode().style);
			// mStyles can be null after a rebuild whose file read returned null, so it is
			// recreated here before the add.
			if (mStyles == null) {
				mStyles = new ArrayList<NodeStyle>();
			}
			mStyles.add(style);
			saveStyles();
			this.mMenuBridge.showTip(R.string.menu_style_saved);
			refresh();
		}
	}
	
	public interface StyleChangeListener {
		public void onStylesChange();
	}

	
	
}
