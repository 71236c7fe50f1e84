/*
 * Builds a menu of six labeled image buttons that restyle the text of the map's selected node:
 * colour, larger, smaller, bold, italic and strikethrough. Each handler gets the activity through
 * the menu bridge and reads its selected node. It copies that node's NodeStyle, changes one field,
 * and hands the copy to the node controller's setStyle with a StyleOptions flag naming the
 * attribute to apply. The bridge's cascade checkbox decides whether subnodes are styled too, and
 * the map view is invalidated afterwards so it redraws. The bold, italic and strike toggles share
 * doTextStyle, while colour and size handle their own apply steps.
 */
package com.prilenex.android.mapping.views.menu;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.prilenex.android.mapping.App;
import com.prilenex.android.mapping.activities.MapActivity;
import com.prilenex.android.mapping.command.CentreNodeCommand;
import com.prilenex.android.mapping.models.NodeModel;
import com.prilenex.android.mapping.models.NodeStyle;
import com.prilenex.android.mapping.models.StyleOptions;
import com.prilenex.android.mapping.views.ColorPickerDialog;
import com.prilenex.android.mapping.views.MapView;

import net.evvonor.R;

public class TextMenu extends BaseMenu	{

	private final LabeledImageButton mTextColourButton;	
	private final LabeledImageButton mTextBiggerButton;
	private final LabeledImageButton mTextSmallerButton;
	private final LabeledImageButton mTextBoldButton;
	private final LabeledImageButton mTextItalicButton;
	private final LabeledImageButton mTextStrikeButton;
			
	public TextMenu(MenuBridge menuBridge, Context context)	{
		super(menuBridge);
		
		mTextColourButton = new LabeledImageButton(context);
		mTextColourButton.setText(R.string.menu_text_color);
		mTextColourButton.setImageResource(R.drawable.menu_present_text_colour);
		mTextColourButton.setOnClickListener(new View.OnClickListener()   {
			@Override
			public void onClick(View view)	{
				textColour();
			}
		});
		
		mTextBiggerButton = new LabeledImageButton(context);
		mTextBiggerButton.setText(R.string.menu_text_bigger);
		mTextBiggerButton.setImageResource(R.drawable.menu_present_text_bigger);
		mTextBiggerButton.setOnClickListener(new View.OnClickListener()	{
			@Override
			public void onClick(View view)	{
				textBigger();
			}
		});
		
		mTextSmallerButton = new LabeledImageButton(context);
		mTextSmallerButton.setText(R.string.menu_text_smaller);
		mTextSmallerButton.setImageResource(R.drawable.menu_present_text_smaller);
		mTextSmallerButton.setOnClickListener(new View.OnClickListener()	{
			@Override
			public void onClick(View v)	{
				textSmaller();
			}
		});
		
		mTextBoldButton = new LabeledImageButton(context);
		mTextBoldButton.setText(R.string.menu_text_bold);
		mTextBoldButton.setImageResource(R.drawable.menu_present_text_bold);
		mTextBoldButton.setOnClickListener(new View.OnClickListener()	{
			@Override
			public void onClick(View view)	{
				textBold();
			}
		});
		
		mTextItalicButton = new LabeledImageButton(context);
		mTextItalicButton.setText(R.string.menu_text_italic);
		mTextItalicButton.setImageResource(R.drawable.menu_present_text_italic);
		mTextItalicButton.setOnClickListener(new View.OnClickListener()	{
			@Override
			public void onClick(View view)	{
				textItalic();
			}
		});
		
		mTextStrikeButton = new LabeledImageButton(context);
		mTextStrikeButton.setText(R.string.menu_text_strike);
		mTextStrikeButton.setImageResource(R.drawable.menu_present_text_strike);
		mTextStrikeButton.setOnClickListener(new View.OnClickListener()	{
			@Override
			public void onClick(View view)	{
				textStrike();
			}
		});

		// The buttons are held in mViews in the order they are added here, and setButtonSizes is
		// called only once all six are in the list.
		mViews.add(mTextColourButton);
		mViews.add(mTextBiggerButton);
		mViews.add(mTextSmallerButton);
		mViews.add(mTextBoldButton);
		mViews.add(mTextItalicButton);
		mViews.add(mTextStrikeButton);
		setButtonSizes();			
	}	
	
	/**
	 * Opens a colour picker seeded with the node's current text colour and App.lastTextColours,
	 * and applies the chosen colour in the listener below; unlike the other handlers it is public.
	 */
	public void textColour()	{
		final MapActivity mapActivity = mMenuBridge.getMapActivity();
		final NodeModel eNode = mapActivity.getSelectedNode();
                
		if (mapActivity != null && eNode != null) {
			// The listener captures the final eNode and mapActivity, so the colour goes to the
			// node that was selected when the picker opened, even if the selection changes while
			// the dialog is up.
			ColorPickerDialog.OnColorChangedListener onChange = new ColorPickerDialog.OnColorChangedListener()	{
				@Override
				public void colorChanged(int color) {
					if (eNode != null) {
						// Records the picked colour through App.addTextLastColour before applying
						// it to the node.
						App.addTextLastColour(color);
						boolean doSub = mMenuBridge.isCascadeChecked();
						// The copy differs from the node's style only in textColour, and
						// doFontColour tells setStyle which attribute to apply, to this node and,
						// when cascading, to its subnodes.
						NodeStyle style = new NodeStyle(eNode.style);
						style.textColour = color;
						StyleOptions options = new StyleOptions();
						options.doFontColour = true;
						mapActivity.getNodeController().setStyle(eNode, style, true, doSub, true, options);
						if (doSub)	{
							mapActivity.getMapView().invalidate();
						}
						mapActivity.getUIController().showIMM();
						mapActivity.getMapView().invalidate();
					}
				}
			};
                        // The input method is hidden before the picker is shown; showIMM is called
                        // again only inside colorChanged.
                        mapActivity.getUIController().hideIMM();
			Dialog colourPicker = new ColorPickerDialog(mapActivity, onChange, eNode.style.textColour, App.lastTextColours);
			mapActivity.safeShowDialog(colourPicker);
		}
	}
	
	private void textBigger()	{
		final MapActivity mapActivity = mMenuBridge.getMapActivity();
		NodeModel eNode = mapActivity.getSelectedNode();
		
		
		if (mapActivity != null && eNode != null && eNode != null) {
			NodeStyle style = new NodeStyle(eNode.style);
			// Size is capped at 24, so a node already at 24 goes to 25 and back to 24; the
			// unchanged size is still shown and applied.
			style.textSize++;
			if (style.textSize > 24)	{
				style.textSize = 24;
			}
			// Shows the clamped new size before it is applied to the node.
			mapActivity.getUIController().showTextSize(style.textSize);
			boolean doSub = mMenuBridge.isCascadeChecked();
			StyleOptions options = new StyleOptions();
			options.doFontSize = true;			
			mapActivity.getNodeController().setStyle(eNode, style, true, doSub, true, options);
			// When cascading, the whole subtree's text size changes, and a CentreNodeCommand for
			// this node is run through the command controller after the redraw is requested.
			if (doSub)	{
				mapActivity.getMapView().invalidate();
				CentreNodeCommand cnc = new CentreNodeCommand(eNode); 
				mapActivity.getNodeController().getCommandController().execute(cnc);
			}
			// dirty() is called on the node controller after every size change, whether or not
			// cascading is on.
			mapActivity.getNodeController().dirty();
			mapActivity.getMapView().invalidate();
		}
	}
	
	private void textSmaller()	{
		final MapActivity mapActivity = mMenuBridge.getMapActivity();
		NodeModel eNode = mapActivity.getSelectedNode();		
		MapView mapView = mapActivity.getMapView();
		if (eNode != null) {
			NodeStyle style = new NodeStyle(eNode.style);
			// Size has a floor of 8, so a node at 8 goes to 7 and back to 8.
			style.textSize--;
			if (style.textSize < 8)	{
				style.textSize = 8;
			}
			mapActivity.getUIController().showTextSize(style.textSize);
			boolean doSub = mMenuBridge.isCascadeChecked();
			StyleOptions options = new StyleOptions();
			options.doFontSize = true;	
			mapActivity.getNodeController().setStyle(eNode, style, true, doSub, true, options);
			if (doSub)	{
				mapView.invalidate();
				CentreNodeCommand cnc = new CentreNodeCommand(eNode); 
				mapActivity.getNodeController().getCommandController().execute(cnc);
			}
			mapActivity.getNodeController().dirty();
			mapActivity.getMapView().invalidate();
		}		
	}
	
	private void textBold()	{
		final MapActivity mapActivity = mMenuBridge.getMapActivity();
		NodeModel eNode = mapActivity.getSelectedNode();		
		if (mapActivity != null && eNode != null) {
			NodeStyle style = new NodeStyle(eNode.style);
			// Flips the current flag, so pressing the button twice returns the node to its earlier
			// state.
			style.textBold = !style.textBold;
			doTextStyle(style);
		}
	}
	
	private void textItalic()	{
		final MapActivity mapActivity = mMenuBridge.getMapActivity();
		NodeModel eNode = mapActivity.getSelectedNode();		
		if (mapActivity != null && eNode != null) {
                	NodeStyle style = new NodeStyle(eNode.style);
                	style.textItalic = !style.textItalic;
	                doTextStyle(style);
		}
	}
	
	private void textStrike()	{
		final MapActivity mapActivity = mMenuBridge.getMapActivity();
		NodeModel eNode = mapActivity.getSelectedNode();		
		if (mapActivity != null && eNode != null) {
			NodeStyle style = new NodeStyle(eNode.style);
			style.textStrike = !style.textStrike;
			doTextStyle(style);
		}
	}
	
	/**
	 * Reads the selected node again instead of taking it as a parameter. The style passed in was
	 * copied from that same node by the caller. The single doFontStyle flag covers bold, italic
	 * and strike, and unlike the size handlers no re-centring command is run when cascading.
	 */
	private void doTextStyle(NodeStyle style)	{
		final MapActivity mapActivity = mMenuBridge.getMapActivity();
		NodeModel eNode = mapActivity.getSelectedNode();	
		if (mapActivity != null && eNode != null && eNode!= null) {
			boolean doSub = mMenuBridge.isCascadeChecked();
			StyleOptions options = new StyleOptions();
			options.doFontStyle = true;
			mapActivity.getNodeController().setStyle(eNode, style, true, doSub, true, options);
			mapActivity.getNodeController().dirty();
			mapActivity.getMapView().invalidate();
		}
	}
}
