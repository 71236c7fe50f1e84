/*
 * Turns hardware key events on a MapView into map edits and UI requests. onKey fetches the
 * OperationController through a weak reference, along with its map model, and does not consume the
 * event if either is missing. It also passes on volume keys when App.volumeZoom is off. On key-up
 * it tests every named binding from the view's mappings with keyHit. A match either runs a command
 * through the CommandController (centre, select, collapse, style) or calls the OperationController
 * directly (shift, cut, copy, paste) and then invalidates the view; the remaining matches call
 * uiCommand with a UI_ code. On any other action only the volume and menu keys are mapped, again
 * to uiCommand.
 */
package com.prilenex.android.mapping.views;

import android.view.KeyEvent;
import android.view.View;

import com.prilenex.android.mapping.App;
import com.prilenex.android.mapping.command.CentreNodeCommand;
import com.prilenex.android.mapping.command.CollapseCommand;
import com.prilenex.android.mapping.command.SelectNodeCommand;
import com.prilenex.android.mapping.command.StyleCommand;
import com.prilenex.android.mapping.controllers.CommandController;
import com.prilenex.android.mapping.controllers.OperationController;
import com.prilenex.android.mapping.models.DockModel;
import com.prilenex.android.mapping.models.KeyBindModel;
import com.prilenex.android.mapping.models.MapModel;
import com.prilenex.android.mapping.models.NodeModel;
import com.prilenex.android.mapping.models.NodeStyle;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class MapViewKeyListener implements View.OnKeyListener {
	
	/**
	 * Request codes passed to uiCommand; onKey relies only on their being distinct.
	 */
	public static final int UI_ZOOMIN = 1;
	public static final int UI_ZOOMOUT = 2;
	public static final int UI_RENAME = 3;
	public static final int UI_ADD = 4;	
	public static final int UI_DELETE = 5;
	public static final int UI_NPROPS = 6;	
	public static final int UI_BACK = 7;	
	public static final int UI_NOTE = 8;
	public static final int UI_ADD_PARENT = 9;
	public static final int UI_NAVIGATE_LEFT = 10;
	public static final int UI_NAVIGATE_RIGHT = 11;
	public static final int UI_NAVIGATE_UP = 12;
	public static final int UI_NAVIGATE_DOWN = 13;
	public static final int UI_FAKE_DOUBLE_TAP = 14;	
	public static final int UI_ICON = 15;
	public static final int UI_HYPERLINK = 16;
	public static final int UI_STYLES = 17;
	public static final int UI_MENU = 18;	
	
	/**
	 * Held weakly so that this listener does not keep the controller alive; get() can return null,
	 * which onKey treats as "not handled".
	 */
	WeakReference<OperationController> op;
	
	public MapViewKeyListener(OperationController op) {
		this.op = new WeakReference<OperationController>(op);
	}
	
	/**
	 * In this class it ignores the code and returns false, so every uiCommand branch in onKey does
	 * nothing here, and the key-down volume and menu cases report that the event was not consumed.
	 */
	public boolean uiCommand(int command) {
		return false;
	}
	
	/**
	 * An alt binding needs only alt to be pressed and ignores shift. A non-alt binding needs alt
	 * to be up and shift to match exactly. For example, for a binding with shift=true and
	 * alt=false, shift alone gives true, while shift plus alt gives false.
	 */
	private boolean keyHit(KeyBindModel kBind, int keyCode, KeyEvent event) {
		boolean ok = true;
		
		if (kBind.keyCode == keyCode) {			
			//an alt binding only checks alt, otherwise alt must be up and shift must match
			if (kBind.alt) {
				ok = event.isAltPressed();
			} else if (event.isAltPressed()) {
				ok = false;
			} else if (kBind.shift) {
				ok = event.isShiftPressed();				
			} else if (event.isShiftPressed()) {
				ok = false;
			}
		} else {
			ok = false;
		}			
		
		return ok;
	}
	
	final int LEFT = 0;
	
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// The listener must be attached to a MapView, because the key mappings come from it;
		// attached to any other view, this cast throws ClassCastException.
		MapView mView = (MapView)v;
		
		HashMap<String, KeyBindModel> mappings = mView.mappings;
		OperationController op = this.op.get();
		
	    // Volume keys handling
		if((keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) && !App.volumeZoom){			
			// Checked before anything else, so with volume zoom off the volume keys are left
			// unconsumed for both up and down actions.
			return false;
		}
		
		//bail out if we don't have an operation controller
		if (op == null) {
			return false;
		}
		
		CommandController command = op.getCommandController();		
		
		//bail out if we don't have a map model
		final MapModel mapModel = op.getMapModel();
		if (mapModel == null) {
			return false;
		}
		
		//grab the current node
		final NodeModel sNode = mapModel.state.getSelectedNode();
				
		//key up stuff
		// Every binding is tested in turn rather than stopping at the first hit, so a key bound to
		// two actions runs both.
		if (event.getAction() == KeyEvent.ACTION_UP) {
			
			//select left
			KeyBindModel kBind = mappings.get("kbSelectLeft");			
			if (keyHit(kBind, keyCode, event)) {
				// Returning here also skips every later binding for this event; it happens only
				// when nothing is selected.
				if (sNode == null) return false;
				
				// When no node lies in that direction and null comes back, nothing is centred and
				// the view is not redrawn.
				NodeModel nextNode = op.selectLeft(sNode);
				
				if (nextNode != null) {
					CentreNodeCommand cnc = new CentreNodeCommand(nextNode);
					command.execute(cnc);
					mView.invalidate();					
				}
			}

			//select right
			kBind = mappings.get("kbSelectRight");			
			if (keyHit(kBind, keyCode, event)) {
				if (sNode == null) return false;
				
				NodeModel nextNode = op.selectRight(sNode);
				
				if (nextNode != null) {
					CentreNodeCommand cnc = new CentreNodeCommand(nextNode);
					command.execute(cnc);
					mView.invalidate();					
				}
			}

			//select up
			kBind = mappings.get("kbSelectUp");			
			if (keyHit(kBind, keyCode, event)) {
				if (sNode == null) return false;
				
				NodeModel nextNode = op.selectUp(sNode);
				
				if (nextNode != null) {
					CentreNodeCommand cnc = new CentreNodeCommand(nextNode);
					command.execute(cnc);
					mView.invalidate();					
				}
			}			

			//move up
			kBind = mappings.get("kbMoveUp");			
			if (keyHit(kBind, keyCode, event)) {
				if (sNode == null) return false;
				
				op.shiftUp(sNode);
				mView.invalidate();	
			}
			
			//move down
			kBind = mappings.get("kbMoveDown");			
			if (keyHit(kBind, keyCode, event)) {
				if (sNode == null) return false;
				
				op.shiftDown(sNode);
				mView.invalidate();
			}
			
			//select down (move down while alt is held)
			kBind = mappings.get("kbSelectDown");			
			if (keyHit(kBind, keyCode, event)) {
				if (sNode == null) return false;
				
				// keyHit lets alt be pressed here only when the binding itself is an alt binding,
				// so the shift branch depends on how kbSelectDown is bound.
				if (event.isAltPressed()) {
					op.shiftDown(sNode);
					mView.invalidate();
				} else {
					NodeModel nextNode = op.selectDown(sNode);
				
					if (nextNode != null) {
						CentreNodeCommand cnc = new CentreNodeCommand(nextNode);
						command.execute(cnc);
						mView.invalidate();					
					}
				}
			}						
						
			//add child node
			kBind = mappings.get("kbNewChildNode");			
			if (keyHit(kBind, keyCode, event)) {
				uiCommand(UI_ADD);
			}
			
			//add sibling node
			kBind = mappings.get("kbNewSiblingNode");			
			if (keyHit(kBind, keyCode, event)) {
				uiCommand(UI_ADD_PARENT);
			}

			//delete node
			kBind = mappings.get("kbDeleteNode");			
			if (keyHit(kBind, keyCode, event)) {						
				uiCommand(UI_DELETE);
			}

			//collapse node
			kBind = mappings.get("kbNodeCollapse");			
			// The collapse is skipped unless the selected node has both a parentNode and a pDock;
			// CollapseCommand is given the inverse of the dock's current collapsed flag, so each
			// press toggles it.
			if (keyHit(kBind, keyCode, event)
					&& null != mapModel.state.getSelectedNode()
					&& null != mapModel.state.getSelectedNode().parentNode
					&& null != mapModel.state.getSelectedNode().pDock) {
				DockModel dock = mapModel.state.getSelectedNode().pDock;									
				CollapseCommand collapse = new CollapseCommand(dock , !(dock.collapsed), false);
				command.execute(collapse);
				mView.invalidate();
				
			}
			
			//edit node
			kBind = mappings.get("kbEditNode");			
			if (keyHit(kBind, keyCode, event)) {
				uiCommand(UI_RENAME);				
			}
			
			//alt: cut node
			kBind = mappings.get("kbCut");			
			if (keyHit(kBind, keyCode, event)) {
				// keyHit rejects alt for non-alt bindings, so cut, and copy and paste below, can
				// only run when their binding is itself an alt binding.
				if (event.isAltPressed()) {					
					if (sNode != null) {
						op.cutNode(sNode);
						mView.invalidate();
					}
				}			
			}
			
			//alt: copy node
			kBind = mappings.get("kbCopy");			
			if (keyHit(kBind, keyCode, event)) {
				if (event.isAltPressed()) {
					if (sNode != null) {
						op.copyNode(sNode);
						mView.invalidate();
					}
				}
			}

			//alt: paste node
			//otherwise: strike through
			kBind = mappings.get("kbPaste");			
			if (keyHit(kBind, keyCode, event)) {
				if (event.isAltPressed()) {
					if (sNode != null) {
						// Pastes the node returned by getCbNode relative to the selected node.
						op.pasteNode(sNode, mapModel.state.getCbNode(), false);
						mView.invalidate();
					}
				} else {
					//style changes
					NodeModel node = mapModel.state.getSelectedNode();
					if (node != null) {
						// The change is made on a new NodeStyle built from the node's style and
						// then applied through StyleCommand, not written into node.style.
						NodeStyle style = new NodeStyle(node.style);
						style.textStrike = !(style.textStrike);//invert node state
						StyleCommand sc = new StyleCommand(node, style, false);
						command.execute(sc);
						mView.invalidate();
					}																		
				}
			}
			
			//bold
			kBind = mappings.get("kbFontBold");
			if (keyHit(kBind, keyCode, event)) {
				//style changes
				NodeModel node = mapModel.state.getSelectedNode();
				if (node != null) {
					NodeStyle style = new NodeStyle(node.style);
					style.textBold = !(style.textBold);//invert node state
					StyleCommand sc = new StyleCommand(node, style, false);
					command.execute(sc);
					mView.invalidate();
				}		
			}
			
			//italic
			kBind = mappings.get("kbFontItalic");
			if (keyHit(kBind, keyCode, event)) {
				//style changes
				NodeModel node = mapModel.state.getSelectedNode();
				if (node != null) {
					NodeStyle style = new NodeStyle(node.style);
					style.textItalic = !(style.textItalic);//invert node state
					StyleCommand sc = new StyleCommand(node, style, false);
					command.execute(sc);
					mView.invalidate();
				}		
			}
			
			//strike
			kBind = mappings.get("kbFontStrike");
			if (keyHit(kBind, keyCode, event)) {
				//style changes
				NodeModel node = mapModel.state.getSelectedNode();
				if (node != null) {
					NodeStyle style = new NodeStyle(node.style);
					style.textStrike = !(style.textStrike);//invert node state
					StyleCommand sc = new StyleCommand(node, style, false);
					command.execute(sc);
					mView.invalidate();
				}		
			}
			
			//increase font size
			kBind = mappings.get("kbFontBigger");
			if (keyHit(kBind, keyCode, event)) {
				//style changes
				NodeModel node = mapModel.state.getSelectedNode();
				if (node != null) {
					NodeStyle style = new NodeStyle(node.style);
					// The size is kept between 8 and 24: 24 goes up to 25 and is set back to 24,
					// and any size above 24 becomes 24 after one press.
					style.textSize++;
					if (style.textSize > 24) {
						style.textSize = 24;
					}
					StyleCommand sc = new StyleCommand(node, style, false);
					command.execute(sc);
					mView.invalidate();
				}		
			}
			
			//decrease font size
			kBind = mappings.get("kbFontSmaller");
			if (keyHit(kBind, keyCode, event)) {
				//style changes
				NodeModel node = mapModel.state.getSelectedNode();
				if (node != null) {
					NodeStyle style = new NodeStyle(node.style);
					style.textSize--;
					// Mirrors the upper bound: 8 goes down to 7 and is set back to 8.
					if (style.textSize < 8) {
						style.textSize = 8;
					}
					StyleCommand sc = new StyleCommand(node, style, false);
					command.execute(sc);
					mView.invalidate();
				}		
			}
						
			//note
			kBind = mappings.get("kbNotesEdit");
			if (keyHit(kBind, keyCode, event)) {
				// The note, icon, hyperlink and styles requests are only made when a node is
				// selected.
				if (mapModel.state.getSelectedNode() != null) {
					uiCommand(UI_NOTE);
				}
			}
									
			//icon
			kBind = mappings.get("kbIconEdit");
			if (keyHit(kBind, keyCode, event)) {
				if (mapModel.state.getSelectedNode() != null) {
					uiCommand(UI_ICON);
				}
			}
			
			//hyperlink
			kBind = mappings.get("kbHyperlink");
			if (keyHit(kBind, keyCode, event)) {
				if (mapModel.state.getSelectedNode() != null) {
					uiCommand(UI_HYPERLINK);
				}
			}
			
			//styles
			kBind = mappings.get("kbStyles");
			if (keyHit(kBind, keyCode, event)) {
				if (mapModel.state.getSelectedNode() != null) {
					uiCommand(UI_STYLES);
				}
			}
						
			//zoom in
			kBind = mappings.get("kbZoomIn");			
			if (keyHit(kBind, keyCode, event)) {
				uiCommand(UI_ZOOMIN);
			}

			//zoom out
			kBind = mappings.get("kbZoomOut");			
			if (keyHit(kBind, keyCode, event)) {
				uiCommand(UI_ZOOMOUT);
			}
			
			//select last created node
			kBind = mappings.get("kbSelectLastNew");
			if (keyHit(kBind, keyCode, event)) {
				NodeModel lastNewNode = mapModel.state.getLastNewNode();
				if (lastNewNode != null) {
					// Selecting asks for a quick redraw instead of a full one, and the full
					// repaint comes from the centring command and invalidate below.
					SelectNodeCommand snc = new SelectNodeCommand(lastNewNode);
					snc.isRedraw = false;
					snc.isQuickRedraw = true;
					op.getCommandController().execute(snc);
					
					CentreNodeCommand cnc = new CentreNodeCommand(lastNewNode);
					command.execute(cnc);
					mView.invalidate();										
				}
			}
		
			//volume suppression
			if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				// Reaching this point means App.volumeZoom is on, because the earlier check
				// returned otherwise; the key-up of a volume key is consumed, while zooming
				// happens in the non-up branch.
				return true;
			}
			
			// The D-pad keys are tested by raw key code, not through bindings, so they fire in
			// addition to any binding on the same key.
			if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
				uiCommand(UI_NAVIGATE_LEFT);				
			}
			
			if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
				uiCommand(UI_NAVIGATE_RIGHT);				
			}
			
			if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
				uiCommand(UI_NAVIGATE_UP);				
			}
			
			if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
				uiCommand(UI_NAVIGATE_DOWN);				
			}
			
			if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
				uiCommand(UI_FAKE_DOUBLE_TAP);
			}
			
		} else { //other actions
			
			//zoom and menu
			switch (keyCode)
			{
				case KeyEvent.KEYCODE_VOLUME_UP:
					return uiCommand(UI_ZOOMIN);

				case KeyEvent.KEYCODE_VOLUME_DOWN:
					return uiCommand(UI_ZOOMOUT);
				
				case KeyEvent.KEYCODE_MENU:
					return uiCommand(UI_MENU);
			}						
		}
		
		// Key-up events report not consumed even when a binding matched, except for the volume
		// keys handled above.
		return false;
	}
}
