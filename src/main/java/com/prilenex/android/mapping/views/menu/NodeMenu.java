/*
 * Builds the six labelled buttons of the node menu and sends each click to a handler that logs an
 * analytics label and then acts on the map activity's selected node. The colour and shape handlers
 * copy the node's style and change one field. They pass the copy to the node controller's
 * setStyle, with StyleOptions marking that field, and follow the bridge's cascade checkbox for
 * descendants. The link, image and markers handlers hand the work to the map activity. Buttons
 * appear in the order they are added to mViews, not the order they are created.
 */
package com.prilenex.android.mapping.views.menu;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.prilenex.android.analytics.Analytics;
import com.prilenex.android.mapping.App;
import com.prilenex.android.mapping.activities.MapActivity;
import com.prilenex.android.mapping.command.CentreNodeCommand;
import com.prilenex.android.mapping.models.NodeModel;
import com.prilenex.android.mapping.models.NodeState;
import com.prilenex.android.mapping.models.NodeStyle;
import com.prilenex.android.mapping.models.StyleOptions;
import com.prilenex.android.mapping.views.ColorPickerDialog;

import net.evvonor.R;

/**
 * Class for managing the Node menu
 */
public class NodeMenu extends BaseMenu
{
    private final LabeledImageButton mAttachButton;
    private final LabeledImageButton mNodeColourButton;
    private final LabeledImageButton mNodeGraphicButton;
	private final LabeledImageButton mIconsButton;
	private final LabeledImageButton mImageButton;
	private final LabeledImageButton mStylesButton;

    /**
     * Standard Constructor
     * 
     * @param menuBridge
     *            bridge to the map activity and menus
     * @param context
     *            context used to create the buttons
     */
    public NodeMenu(final MenuBridge menuBridge, final Context context)
    {
        super(menuBridge);

		mAttachButton = new LabeledImageButton(context);
		mAttachButton.setText(R.string.menu_node_link);
		mAttachButton.setImageResource(R.drawable.menu_tools_hyperlink);
		mAttachButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onAttachClick();
			}
		});

        mNodeColourButton = new LabeledImageButton(context);
        mNodeColourButton.setText(R.string.menu_node_color);
        mNodeColourButton.setImageResource(R.drawable.menu_present_node_colour);
        mNodeColourButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                nodeColour();
            }
        });

        mNodeGraphicButton = new LabeledImageButton(context);
        mNodeGraphicButton.setText(R.string.menu_node_shape);
        mNodeGraphicButton.setImageResource(R.drawable.menu_present_node_graphic);
        mNodeGraphicButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                nodeGraphic();
            }
        });

		mIconsButton = new LabeledImageButton(context);
		mIconsButton.setText(R.string.menu_node_marker);
		mIconsButton.setImageResource(R.drawable.menu_present_icons);
		mIconsButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				nodeIcons();
			}
		});
		
		mStylesButton = new LabeledImageButton(context);
		mStylesButton.setText(R.string.menu_node_styles);
		mStylesButton.setImageResource(R.drawable.menu_tools_styles);
		mStylesButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onStylesClick();
			}
		});

		mImageButton = new LabeledImageButton(context);
		mImageButton.setText(R.string.menu_node_image);
		mImageButton.setImageResource(R.drawable.menu_present_image);
		mImageButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onImageClick();
			}
		});
		
		// Display order is fixed here: colour, shape, image, markers, styles, link, which differs
		// from the creation order above.
		mViews.add(mNodeColourButton);
        mViews.add(mNodeGraphicButton);
        mViews.add(mImageButton);
		mViews.add(mIconsButton);
		mViews.add(mStylesButton);
		mViews.add(mAttachButton);

        setButtonSizes();
    }
    
    /** Shows the styles menu */
    public void onStylesClick()
	{
		// Analytics
		Analytics.logLabel(Analytics.Label.FEATURE_UI_NODE_STYLES);
		mMenuBridge.showStylesMenu();
	}

    /**
     * Opens a colour picker seeded with the selected node's current colour and App's recent
     * colours; the chosen colour is applied later by the listener. With no selected node, no
     * dialog is shown.
     */
    public void nodeColour()
    {
        // Analytics
        Analytics.logLabel(Analytics.Label.FEATURE_UI_NODE_COLOR);
        // The activity captured here supplies the controller and map view inside the listener,
        // while the node itself is looked up again when the colour is picked.
        final MapActivity mapActivity = mMenuBridge.getMapActivity();

        ColorPickerDialog.OnColorChangedListener onChange = new ColorPickerDialog.OnColorChangedListener()
        {
            @Override
            public void colorChanged(int color)
            {
                // Re-reads the selection at pick time because it may have changed or been cleared
                // while the dialog was open; if nothing is selected, the pick is dropped and not
                // recorded as a recent colour.
                NodeModel eNode = mMenuBridge.getMapActivity().getSelectedNode();
                if (eNode == null) return;

                // Recorded before applying so the next picker, which receives App.lastNodeColours,
                // offers this colour.
                App.addNodeLastColour(color);
                // Works on a copy so the node's own style object is only changed through setStyle.
                NodeStyle style = new NodeStyle(eNode.style);
                style.colour = color;

                eNode.state = NodeState.NONE;
                boolean doSub = mMenuBridge.isCascadeChecked();

                StyleOptions styleOptions = new StyleOptions();
                // Flags the colour as the attribute being set, as the shape handler sets doGraphic
                // instead.
                styleOptions.doGraphicColour = true;
                // doSub passes the cascade checkbox through, so descendants are restyled only when
                // it is checked.
                mapActivity.getNodeController().setStyle(eNode, style, true, doSub, true, styleOptions);

                // Redraws through the controller, then invalidates the view so the new colour is
                // painted.
                mapActivity.getNodeController().redraw();
                mapActivity.getMapView().invalidate();
            }
        };

        NodeModel node = mapActivity.getSelectedNode();
        if (node != null)
        {
            Dialog colourPicker = new ColorPickerDialog(mapActivity, onChange, node.style.colour, App.lastNodeColours);
            mapActivity.safeShowDialog(colourPicker);
        }
    }

    /**
     * Each click advances the selected node to its next graphic.
     */
    public void nodeGraphic()
    {
        // Analytics
        Analytics.logLabel(Analytics.Label.FEATURE_UI_NODE_SHAPE);
        MapActivity mapActivity = mMenuBridge.getMapActivity();
        NodeModel eNode = mapActivity.getSelectedNode();
        if (mapActivity != null && eNode != null)
        {
            NodeStyle style = new NodeStyle(eNode.style);
            style.nextGraphic();

            // A root node (no parentNode) never gets graphic 3: if nextGraphic yields 3 on a root,
            // the value wraps to 0.
            if (eNode.parentNode == null && style.graphic == 3)
            {
                style.graphic = 0;
            }

            boolean doSub = mMenuBridge.isCascadeChecked();

            StyleOptions styleOptions = new StyleOptions();
            styleOptions.doGraphic = true;
            mapActivity.getNodeController().setStyle(eNode, style, false, doSub, true, styleOptions);

            // After a cascading change, the controller is marked dirty and a CentreNodeCommand for
            // the node runs through the command controller; without cascade only the view is
            // invalidated.
            if (doSub)
            {
                mapActivity.getNodeController().dirty();
                CentreNodeCommand cnc = new CentreNodeCommand(eNode);
                mapActivity.getNodeController().getCommandController().execute(cnc);
            }
            mapActivity.getMapView().invalidate();
        }
    }
    
	/**
	 * Opens the icons/markers page
	 */
	public void nodeIcons()
	{
		// Analytics
		Analytics.logLabel(Analytics.Label.FEATURE_UI_NODE_MARKERS);
		// Unlike the link and image handlers, this one does not check for a selected node before
		// delegating.
		MapActivity mapActivity = mMenuBridge.getMapActivity();
		mapActivity.showIcons();
	}

    /** Runs the link dialog */
	public void onAttachClick()
	{
		// Analytics
		Analytics.logLabel(Analytics.Label.FEATURE_UI_NODE_LINK);
		// The link dialog is requested only when a node is selected; otherwise the click just logs
		// analytics.
		MapActivity mapActivity = mMenuBridge.getMapActivity();
		NodeModel eNode = mapActivity.getSelectedNode();

		if (eNode != null)
		{
			mapActivity.doHyperlink(eNode);
		}
	}

	/** Runs the image selection */
	public void onImageClick()
	{
		// Analytics
		Analytics.logLabel(Analytics.Label.FEATURE_UI_NODE_IMAGE);
		// Same pattern as the link handler: image selection is requested only for a selected node.
		MapActivity mapActivity = mMenuBridge.getMapActivity();
		NodeModel eNode = mapActivity.getSelectedNode();

		if (eNode != null)
		{
			mapActivity.doImageSelect(eNode);
		}
	}
}
