/*
 * Provides a fixed row of six labelled image buttons for map navigation: quick search, zoom in,
 * zoom out, zoom reset, collapse all and expand all. The constructor builds each button and adds
 * it to the shared view list in display order, then sizes them. Each click handler calls a public
 * method that only forwards to the map activity reached through the menu bridge. Zoom and search
 * go through the activity's UI controller, while collapse and expand are called on the activity
 * itself.
 */
package com.prilenex.android.mapping.views.menu;

import android.content.Context;
import android.view.View;

import net.evvonor.R;

public class ZoomMenu extends BaseMenu implements MenuProvider
{

	private final LabeledImageButton mQuickSearchButton;
	private final LabeledImageButton mZoomInButton;
	private final LabeledImageButton mZoomOutButton;
	private final LabeledImageButton mZoomResetButton;
	private final LabeledImageButton mCollapseAllButton;
	private final LabeledImageButton mExpandAllButton;

	public ZoomMenu(MenuBridge menuBridge, Context context)
	{
		super(menuBridge);

		mQuickSearchButton = new LabeledImageButton(context);
		mQuickSearchButton.setText(R.string.menu_zoom_search);
		mQuickSearchButton.setImageResource(R.drawable.menu_quicksearch);
		mQuickSearchButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onQuickSearchClick();
			}
		});

		mZoomInButton = new LabeledImageButton(context);
		mZoomInButton.setText(R.string.menu_zoom_zoomin);
		mZoomInButton.setImageResource(R.drawable.menu_zoom_in);
		mZoomInButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onZoomInClick();
			}
		});

		mZoomOutButton = new LabeledImageButton(context);
		mZoomOutButton.setText(R.string.menu_zoom_zoomout);
		mZoomOutButton.setImageResource(R.drawable.menu_zoom_out);
		mZoomOutButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onZoomOutClick();
			}
		});

		mZoomResetButton = new LabeledImageButton(context);
		mZoomResetButton.setText(R.string.menu_zoom_equalize);
		mZoomResetButton.setImageResource(R.drawable.menu_zoom_reset);
		mZoomResetButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onZoomResetClick();
			}
		});

		mCollapseAllButton = new LabeledImageButton(context);
		mCollapseAllButton.setText(R.string.menu_zoom_collapse_all);
		mCollapseAllButton.setImageResource(R.drawable.menu_zoom_collapse);
		mCollapseAllButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onCollapseAllClick();
			}
		});

		mExpandAllButton = new LabeledImageButton(context);
		mExpandAllButton.setText(R.string.menu_zoom_expand_all);
		mExpandAllButton.setImageResource(R.drawable.menu_zoom_expand);
		mExpandAllButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onExpandAllClick();
			}
		});

		// The add order here is the on-screen order; setButtonSizes runs after all six are added
		// so every button is sized.
		mViews.add(mQuickSearchButton);
		mViews.add(mZoomInButton);
		mViews.add(mZoomOutButton);
		mViews.add(mZoomResetButton);
		mViews.add(mCollapseAllButton);
		mViews.add(mExpandAllButton);

		setButtonSizes();
	}

	/**
	 * Handlers look up the map activity through the bridge on each click instead of keeping a
	 * reference from construction.
	 */
	public void onCollapseAllClick()
	{
		mMenuBridge.getMapActivity().collapseAll();
	}

	public void onExpandAllClick()
	{
		mMenuBridge.getMapActivity().expandAll();
	}

	public void onZoomInClick()
	{
		mMenuBridge.getMapActivity().getUIController().zoomIn();
	}

	public void onZoomOutClick()
	{
		mMenuBridge.getMapActivity().getUIController().zoomOut();
	}

	public void onZoomResetClick()
	{
		mMenuBridge.getMapActivity().getUIController().zoomReset();
	}

	public void onQuickSearchClick()
	{
		mMenuBridge.getMapActivity().getUIController().openQuicksearch();
	}
}
