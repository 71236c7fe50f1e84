/*
 * Presentation toolbar of nine image buttons, each changing one aspect of the selected map node's
 * look. An action gets the MapActivity through mMenuBridge and reads the selected node. It builds
 * a new NodeStyle from that node's style, changes one field, and passes it to the node
 * controller's setStyle with a StyleOptions flag naming that field. Most actions then invalidate
 * the MapView, and some first mark the controller dirty or redraw it. The two colour actions open
 * a ColorPickerDialog whose callback does the update later, and the icons button hands the work to
 * the activity.
 */
package com.prilenex.android.mapping.views.menu;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageButton;

import com.prilenex.android.mapping.App;
import com.prilenex.android.mapping.activities.MapActivity;
import com.prilenex.android.mapping.command.CentreNodeCommand;
import com.prilenex.android.mapping.models.NodeModel;
import com.prilenex.android.mapping.models.NodeState;
import com.prilenex.android.mapping.models.NodeStyle;
import com.prilenex.android.mapping.models.StyleOptions;
import com.prilenex.android.mapping.views.ColorPickerDialog;
import com.prilenex.android.mapping.views.MapView;

import net.evvonor.R;

public class PresentationMenu extends BaseMenu {
	private final ImageButton mNodeColourButton;
	private final ImageButton mNodeGraphicButton;
	private final ImageButton mIconsButton;
	private final ImageButton mTextColourButton;
	private final ImageButton mTextBiggerButton;
	private final ImageButton mTextSmallerButton;
	private final ImageButton mTextBoldButton;
	private final ImageButton mTextItalicButton;
	private final ImageButton mTextStrikeButton;

	public PresentationMenu(final MenuBridge menuBridge, final Context context) {
		super(menuBridge);
		
		// Each button gets only a background drawable and a click handler that runs one private
		// action.
		mNodeColourButton = new ImageButton(context);
		mNodeColourButton.setBackgroundResource(R.drawable.menu_present_node_colour);
		mNodeColourButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nodeColour();
			}
		});
		
		mNodeGraphicButton = new ImageButton(context);
		mNodeGraphicButton.setBackgroundResource(R.drawable.menu_present_node_graphic);
		mNodeGraphicButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nodeGraphic();
			}
		});
		
		mIconsButton = new ImageButton(context);
		mIconsButton.setBackgroundResource(R.drawable.menu_present_icons);
		mIconsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nodeIcons();
			}
		});
		
		mTextColourButton = new ImageButton(context);
		mTextColourButton.setBackgroundResource(R.drawable.menu_present_text_colour);
		mTextColourButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				textColour();
			}
		});
		
		mTextBiggerButton = new ImageButton(context);
		mTextBiggerButton.setBackgroundResource(R.drawable.menu_present_text_bigger);
		mTextBiggerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				textBigger();
			}
		});
		
		mTextSmallerButton = new ImageButton(context);
		mTextSmallerButton.setBackgroundResource(R.drawable.menu_present_text_smaller);
		mTextSmallerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				textSmaller();
			}
		});
		
		mTextBoldButton = new ImageButton(context);
		mTextBoldButton.setBackgroundResource(R.drawable.menu_present_text_bold);
		mTextBoldButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				textBold();
			}
		});

		mTextItalicButton = new ImageButton(context);
		mTextItalicButton.setBackgroundResource(R.drawable.menu_present_text_italic);
		mTextItalicButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				textItalic();
			}
		});

		mTextStrikeButton = new ImageButton(context);
		mTextStrikeButton.setBackgroundResource(R.drawable.menu_present_text_strike);
		mTextStrikeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				textStrike();
			}
		});

		// The buttons go into the inherited mViews in this order, and setButtonSizes is called
		// only after all nine are present.
		mViews.add(mNodeColourButton);
		mViews.add(mNodeGraphicButton);
		mViews.add(mIconsButton);
		mViews.add(mTextColourButton);
		mViews.add(mTextBiggerButton);
		mViews.add(mTextSmallerButton);
		mViews.add(mTextBoldButton);
		mViews.add(mTextItalicButton);
		mViews.add(mTextStrikeButton);
		
		setButtonSizes();
	}
	
	/************
	 ************  Button Actions
	 ************/
	
	private void nodeColour() {
		final MapActivity mapActivity = mMenuBridge.getMapActivity();
		
		// The callback reads the selection again when a colour is picked. It styles whichever node
		// is selected at that time and does nothing if none is.
		ColorPickerDialog.OnColorChangedListener onChange = new ColorPickerDialog.OnColorChangedListener() {
			@Override
			public void colorChanged(int color) {
				NodeModel eNode = mMenuBridge.getMapActivity().getSelectedNode();
				if (eNode == null) return;
				// Records the colour through App.addNodeLastColour; the picker below is given
				// App.lastNodeColours.
				App.addNodeLastColour(color);
				NodeStyle style = new NodeStyle(eNode.style);
				style.colour = color;
				// Besides the style, the node's state is set back to NONE.
				eNode.state = NodeState.NONE;
				boolean doSub = false;
				StyleOptions options = new StyleOptions();
				// The options flag names the changed attribute, here the graphic colour.
				options.doGraphicColour = true;
				mapActivity.getNodeController().setStyle(eNode, style, true, doSub, true, options);
				// The controller is redrawn before the view is invalidated.
				mapActivity.getNodeController().redraw();
				mapActivity.getMapView().invalidate();
			}
		};
							
		NodeModel node = mapActivity.getSelectedNode();
		// With no node selected, no dialog is shown; otherwise the picker opens at the node's
		// current colour.
		if (node == null) return;
		Dialog colourPicker = new ColorPickerDialog(mapActivity, onChange, node.style.colour, App.lastNodeColours);
		mapActivity.safeShowDialog(colourPicker);
	}

	private void nodeGraphic() {
		MapActivity mapActivity = mMenuBridge.getMapActivity();
		
		NodeModel eNode = mapActivity.getSelectedNode();
		// A new NodeStyle is built from the node's current style, then changed and passed to
		// setStyle.
		NodeStyle style = new NodeStyle(eNode.style);

		style.nextGraphic();
		
		// The top node may not use graphic 3; fall back to graphic 0
		if (eNode.parentNode == null && style.graphic == 3) {
			style.graphic = 0;
		}
		
		boolean doSub = false;
		StyleOptions options = new StyleOptions();
		// Only the graphic option is flagged for this change.
		options.doGraphic = true;
		mapActivity.getNodeController().setStyle(eNode, style, false, doSub, true, options);
		
		if (doSub) {
			mapActivity.getNodeController().dirty();
			CentreNodeCommand cnc = new CentreNodeCommand(eNode);
			mapActivity.getNodeController().getCommandController().execute(cnc);
			mapActivity.getMapView().invalidate();
		}
		else {
			mapActivity.getMapView().invalidate();
		}
	}
	
	private void nodeIcons() {
		MapActivity mapActivity = mMenuBridge.getMapActivity();
		// The activity handles icon choice, and no style is changed here.
		mapActivity.showIcons();
	}
	
	private void textColour() {
		final MapActivity mapActivity = mMenuBridge.getMapActivity();
		// Unlike nodeColour, the node is captured here. The callback styles the node that was
		// selected when the dialog opened, even if the selection has changed since.
		final NodeModel eNode = mapActivity.getSelectedNode();
		if (eNode == null) return;
				
		ColorPickerDialog.OnColorChangedListener onChange = new ColorPickerDialog.OnColorChangedListener() {
			@Override
			public void colorChanged(int color) {
				if (eNode != null) {
					App.addTextLastColour(color);
					boolean doSub = false;
					NodeStyle style = new NodeStyle(eNode.style);
					style.textColour = color;
					StyleOptions options = new StyleOptions();
					options.doFontColour = true;
					mapActivity.getNodeController().setStyle(eNode, style, true, doSub, true, options);
					if (doSub) {
						mapActivity.getMapView().invalidate();
					}
					mapActivity.getUIController().showIMM();
				}
			}
		};

		// hideIMM is called while the picker is open, and the callback calls showIMM after a
		// colour is chosen.
		mapActivity.getUIController().hideIMM();
		Dialog colourPicker = new ColorPickerDialog(mapActivity, onChange, eNode.style.textColour, App.lastTextColours);
		mapActivity.safeShowDialog(colourPicker); 
	}
	
	private void textBigger() {
		MapActivity mapActivity = mMenuBridge.getMapActivity();
		NodeModel eNode = mapActivity.getSelectedNode();
				
		if (eNode != null) {
			NodeStyle style = new NodeStyle(eNode.style);
			// Kept at most 24: a size of 24 becomes 25 and is set back to 24, so further presses
			// change nothing.
			style.textSize++;
			if (style.textSize > 24) style.textSize = 24;
			
			// The new size is shown before the style is applied.
			mapActivity.getUIController().showTextSize(style.textSize);
			
			boolean doSub = false;
			StyleOptions options = new StyleOptions();
			options.doFontSize = true;
			mapActivity.getNodeController().setStyle(eNode, style, true, doSub, true, options);
			if (doSub) {
				mapActivity.getMapView().invalidate();
				CentreNodeCommand cnc = new CentreNodeCommand(eNode);
				mapActivity.getNodeController().getCommandController().execute(cnc);
			}
			
			// Marks the controller dirty, then invalidates the view so the resized text is drawn
			// again.
			mapActivity.getNodeController().dirty();
			mapActivity.getMapView().invalidate();
		}
	}
	
	private void textSmaller() {
		MapActivity mapActivity = mMenuBridge.getMapActivity();
		NodeModel eNode = mapActivity.getSelectedNode();
		MapView mapView = mapActivity.getMapView();
				
		if (eNode != null) {
			NodeStyle style = new NodeStyle(eNode.style);
			// Kept at least 8: a size of 8 becomes 7 and is set back to 8.
			style.textSize--;
			if (style.textSize < 8) style.textSize = 8;
			
			mapActivity.getUIController().showTextSize(style.textSize);
			
			boolean doSub = false;
			StyleOptions options = new StyleOptions();
			options.doFontSize = true;
			mapActivity.getNodeController().setStyle(eNode, style, true, doSub, true, options);
			if (doSub) {
				mapView.invalidate();
				CentreNodeCommand cnc = new CentreNodeCommand(eNode);
				mapActivity.getNodeController().getCommandController().execute(cnc);
			}
			
			mapActivity.getNodeController().dirty();
			mapActivity.getMapView().invalidate();
		}
	}
	
	private void textBold() {
		MapActivity mapActivity = mMenuBridge.getMapActivity();
		NodeModel eNode = mapActivity.getSelectedNode();
		
		if (eNode == null) return;
		NodeStyle style = new NodeStyle(eNode.style);
		// Each press flips bold, so two presses bring back the original setting.
		style.textBold = !style.textBold;
		
		doTextStyle(style);
	}
	
	private void textItalic() {
		MapActivity mapActivity = mMenuBridge.getMapActivity();
		NodeModel eNode = mapActivity.getSelectedNode();
		
		if (eNode == null) return;
		NodeStyle style = new NodeStyle(eNode.style);
		// Flipped the same way as bold and applied through doTextStyle; strike below works alike.
		style.textItalic = !style.textItalic;
		
		doTextStyle(style);
	}

	private void textStrike() {
		MapActivity mapActivity = mMenuBridge.getMapActivity();
		NodeModel eNode = mapActivity.getSelectedNode();
		
		if (eNode == null) return;
		NodeStyle style = new NodeStyle(eNode.style);
		style.textStrike = !style.textStrike;
		
		doTextStyle(style);
	}
	
	/**
	 * Used by the bold, italic and strike actions. It reads the selection again and applies the
	 * given style with the font-style option set, then marks the controller dirty and invalidates
	 * the view. It does nothing if no node is selected.
	 */
	private void doTextStyle(NodeStyle style) {
		MapActivity mapActivity = mMenuBridge.getMapActivity();
		NodeModel eNode = mapActivity.getSelectedNode();
		
		if (eNode != null) {
			boolean doSub = false;
			StyleOptions options = new StyleOptions();
			options.doFontStyle = true;
			mapActivity.getNodeController().setStyle(eNode, style, true, doSub, true, options);
			
			mapActivity.getNodeController().dirty();
			mapActivity.getMapView().invalidate();
		}
	}
}
