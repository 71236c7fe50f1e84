/*
 * Six-button menu that edits the text style of the selected node: colour, larger, smaller, bold,
 * italic and strikethrough. Each action copies the node's NodeStyle and changes one field. It then
 * passes the copy to the node controller's setStyle, together with StyleOptions naming the changed
 * attribute and whether the menu bridge's cascade box is checked. When cascading, size changes
 * also run a CentreNodeCommand on the node. The bold, italic and strike toggles share doTextStyle,
 * which looks up the selected node again instead of taking it as an argument.
 */
package net.evvonor.views.menu;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageButton;

import net.evvonor.App;
import net.evvonor.R;
import net.evvonor.activities.MapActivity;
import net.evvonor.command.CentreNodeCommand;
import net.evvonor.models.NodeModel;
import net.evvonor.models.NodeStyle;
import net.evvonor.models.StyleOptions;
import net.evvonor.views.ColorPickerDialog;
import net.evvonor.views.MapView;

public class TextMenu extends BaseMenu {


	private final ImageButton mTextColourButton;
	private final ImageButton mTextBiggerButton;
	private final ImageButton mTextSmallerButton;
	private final ImageButton mTextBoldButton;
	private final ImageButton mTextItalicButton;
	private final ImageButton mTextStrikeButton;
	
	

	
	
	// Constructor
	public TextMenu(final MenuBridge menuBridge, final Context context) {
		super(menuBridge);
		
		mTextColourButton = new ImageButton(context);
		mTextColourButton.setBackgroundResource(R.drawable.menu_present_text_colour);
		mTextColourButton.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						textColour();
					}
				}
		);
		
		mTextBiggerButton = new ImageButton(context);
		mTextBiggerButton.setBackgroundResource(R.drawable.menu_present_text_bigger);
		mTextBiggerButton.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						textBigger();
					}
				}
		);
		
		mTextSmallerButton = new ImageButton(context);
		mTextSmallerButton.setBackgroundResource(R.drawable.menu_present_text_smaller);
		mTextSmallerButton.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						textSmaller();
					}
				}
		);
		
		mTextBoldButton = new ImageButton(context);
		mTextBoldButton.setBackgroundResource(R.drawable.menu_present_text_bold);
		mTextBoldButton.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						textBold();
					}
				}
		);
		
		mTextItalicButton = new ImageButton(context);
		mTextItalicButton.setBackgroundResource(R.drawable.menu_present_text_italic);
		mTextItalicButton.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						textItalic();
					}
				}
		);
		
		mTextStrikeButton = new ImageButton(context);
		mTextStrikeButton.setBackgroundResource(R.drawable.menu_present_text_strike);
		mTextStrikeButton.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						textStrike();
					}
				}
		);
		
		// The order of insertion sets the button order: colour, bigger, smaller, bold, italic,
		// strike.
		this.mViews.add(mTextColourButton);
		this.mViews.add(mTextBiggerButton);
		this.mViews.add(mTextSmallerButton);
		this.mViews.add(mTextBoldButton);
		this.mViews.add(mTextItalicButton);
		this.mViews.add(mTextStrikeButton);
		
		this.setButtonSizes();
		
	}
	
	public void textColour() {
		
		final MapActivity mapActivity = this.mMenuBridge.getMapActivity();
		final NodeModel eNode = mapActivity
			.getSelectedNode();
		
		if ( mapActivity != null &&
				eNode != null ) {
			// This listener runs later, when the user picks a colour. It captures eNode, so the
			// colour goes to the node that was selected when the dialog opened.
			final ColorPickerDialog.OnColorChangedListener onChange = 
				new ColorPickerDialog.OnColorChangedListener() {
					public void colorChanged(int color) {
						
						if ( eNode != null ) {
							
							App.addTextLastColour(color);
							boolean doSub = mMenuBridge.isCascadeChecked();
							NodeStyle style = new NodeStyle(eNode.style);
							style.textColour = color;
							// Only doFontColour is set on the options, which marks the text colour
							// as the single attribute being changed.
							final StyleOptions options = new StyleOptions();
							options.doFontColour = true;
							mapActivity.getNodeController().setStyle(eNode, style, true, doSub,
									true, options);
							
							// update display:
							if ( doSub ) {
								mapActivity.getMapView().invalidate();
							}
							// showIMM here pairs with the hideIMM call made just before the picker
							// opened.
							mapActivity.getUIController().showIMM();
							mapActivity.getMapView().invalidate();
						}
						
						
					};
			};
			
			// hideIMM runs before the dialog is shown; the listener calls showIMM again after a
			// colour is chosen.
			mapActivity.getUIController().hideIMM();
			// The picker opens on the node's current text colour and offers App.lastTextColours as
			// the recent choices.
			final Dialog colourPicker = new ColorPickerDialog(
					mapActivity, 
					onChange, 
					eNode.style.textColour,
					App.lastTextColours);
			mapActivity.safeShowDialog(colourPicker);
		}
		
	}
	
	private void textBigger() {
		final MapActivity mapActivity = this.mMenuBridge.getMapActivity();
		final NodeModel eNode = mapActivity
			.getSelectedNode();
		
		if ( mapActivity != null &&
				eNode != null ) {
			if ( eNode != null )
			{
				// set the text size for all selected node
				NodeStyle style = new NodeStyle(eNode.style);
				// The size grows by one and is capped at 24. For example, 23 becomes 24, and 24
				// stays 24.
				style.textSize += 1;
				if ( style.textSize > 24 ) style.textSize = 24;
				
				
				// show text size on UI
				mapActivity.getUIController().showTextSize(style.textSize);
				
				boolean doSub = this.mMenuBridge.isCascadeChecked();
				
				final StyleOptions options = new StyleOptions();
				options.doFontSize = true;
				mapActivity.getNodeController().setStyle(eNode, style, true, doSub,
						true, options);
				if (doSub) {
					mapActivity.getMapView().invalidate();
					// also recentre node
					final CentreNodeCommand cnc = new CentreNodeCommand(eNode);
					mapActivity.getNodeController()
						.getCommandController()
						.execute(cnc);
				}
				// dirty and invalidate run in both cases, whether or not cascading is on.
				mapActivity.getNodeController().dirty();
				mapActivity.getMapView().invalidate();
			}
		}
		
	}
	
	private void textSmaller() {
		
		final MapActivity mapActivity = this.mMenuBridge.getMapActivity();
		final NodeModel eNode = mapActivity
			.getSelectedNode();
		final MapView mapView = mapActivity.getMapView();
		
		if ( eNode != null )
		{
			// set the text size for all selected node
			NodeStyle style = new NodeStyle(eNode.style);
			// The size shrinks by one with a floor of 8. For example, 9 becomes 8, and 8 stays 8.
			style.textSize -= 1;
			if ( style.textSize < 8 ) style.textSize = 8;
			
			
			// show text size on UI
			mapActivity.getUIController().showTextSize(style.textSize);
			
			boolean doSub = this.mMenuBridge.isCascadeChecked();
			
			final StyleOptions options = new StyleOptions();
			options.doFontSize = true;
			mapActivity.getNodeController().setStyle(eNode, style, true, doSub,
					true, options);
			if (doSub) {
				mapView.invalidate();
				// also recentre node
				final CentreNodeCommand cnc = new CentreNodeCommand(eNode);
				mapActivity.getNodeController()
					.getCommandController()
					.execute(cnc);
			}
			mapActivity.getNodeController().dirty();
			mapActivity.getMapView().invalidate();
		}
	}
	
	private void textBold() {
		final MapActivity mapActivity = this.mMenuBridge.getMapActivity();
		final NodeModel eNode = mapActivity
			.getSelectedNode();
		
		if ( mapActivity != null &&
				eNode != null ) {
			NodeStyle style = new NodeStyle(eNode.style);
			// Only the copy's flag is flipped; doTextStyle then applies the copy to the node.
			style.textBold = !style.textBold;
			doTextStyle(style);
		}
		
	}
	
	private void textItalic() {
		final MapActivity mapActivity = this.mMenuBridge.getMapActivity();
		final NodeModel eNode = mapActivity
			.getSelectedNode();
		
		if ( mapActivity != null &&
				eNode != null ) {
			NodeStyle style = new NodeStyle(eNode.style);
			style.textItalic = !style.textItalic;
			doTextStyle(style);
		}
	}
	
	private void textStrike() {
		final MapActivity mapActivity = this.mMenuBridge.getMapActivity();
		final NodeModel eNode = mapActivity
			.getSelectedNode();
		
		if ( mapActivity != null &&
				eNode != null ) {
			NodeStyle style = new NodeStyle(eNode.style);
			style.textStrike = !style.textStrike;
			doTextStyle(style);
		}
	}
	
	/**
	 * Applies style to the node that is selected now, with only doFontStyle set on the options.
	 * Callers build style from that same selected node, because this method looks the selection up
	 * again.
	 */
	private void doTextStyle(
			final NodeStyle style) {
		
		final MapActivity mapActivity = this.mMenuBridge.getMapActivity();
		final NodeModel eNode = mapActivity
			.getSelectedNode();
		
		if ( mapActivity != null &&
				eNode != null ) {
			if ( eNode != null ) {
								
				boolean doSub = this.mMenuBridge.isCascadeChecked();
				final StyleOptions options = new StyleOptions();
				options.doFontStyle = true;
				mapActivity.getNodeController().setStyle(eNode, style, true, doSub,
						true, options);
							
				mapActivity.getNodeController().dirty();
				mapActivity.getMapView().invalidate();
			}
		}
		
	}
	
}
