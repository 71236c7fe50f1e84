/*
 * Manages the floating text editor used to rename map nodes and routes UI command IDs, tap
 * actions, zooming, notes, undo and deletions to the map activity and its command controller. The
 * activity is held through a weak reference, so most entry points fetch it first, and some return
 * early when it is gone. Editing runs in order: editNodeText builds an EditText inside a
 * full-screen LinearLayout on the root layout, positions it over the node and locks the map.
 * onTextEnter then commits or discards the text, unlocks the map and removes the layout. The
 * fields renameNode and nodeText are the shared editing state, and isEditMode is derived from the
 * editor's visibility.
 */
package com.prilenex.android.mapping.controllers;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.prilenex.android.mapping.App;
import com.prilenex.android.mapping.activities.MapActivity;
import com.prilenex.android.mapping.command.RemoveCommand;
import com.prilenex.android.mapping.command.RemoveLinkCommand;
import com.prilenex.android.mapping.command.RenameCommand;
import com.prilenex.android.mapping.command.SelectNodeCommand;
import com.prilenex.android.mapping.models.LinkModel;
import com.prilenex.android.mapping.models.MapModel;
import com.prilenex.android.mapping.models.NodeModel;
import com.prilenex.android.mapping.views.MapView;
import com.prilenex.android.mapping.views.menu.MenuManager;

import java.lang.ref.WeakReference;

import net.evvonor.R;

public class UIController {
	private static final String TAG = "UIController";

	private LinearLayout nodeTextLayout;
	private EditText nodeText;
	private LinearLayout.LayoutParams nodeTextLayoutParams;
	private NodeModel renameNode;

	/**
	 * Weak so this controller does not keep the activity alive; getMapActivity can therefore
	 * return null.
	 */
	private WeakReference<MapActivity> mapActivity;
	/**
	 * One toast is reused by the zoom and text-size messages, so each new message replaces the
	 * text of the same toast.
	 */
	private Toast statusToast;

	/**
	 * True only while an editor exists and is shown; onTextEnter hides it and then clears it.
	 */
	public boolean isEditMode() {
		return (nodeText != null && nodeText.getVisibility() == View.VISIBLE);
	}

	public NodeModel getRenameNode() {
		return renameNode;
	}

	public void setRenameNode(NodeModel renameNode) {
		this.renameNode = renameNode;
	}

	public EditText getNodeText() {
		return nodeText;
	}

	public void setNodeText(EditText nodeText) {
		this.nodeText = nodeText;
	}

	/**
	 * Places the editor by setting left and top margins on its layout params, converting the
	 * node's map bounds to screen pixels as (absolute + viewport offset) * scale.
	 */
	public void positionEditText(final NodeModel node) {

		final MapActivity mAct = getMapActivity();

		if (mAct != null) {
			final MapView mapView = mAct.getMapView();
			if (nodeText != null) {

				int menuWidth = mAct.getMenuManager().getMenuBridge()
						.getVerticalWidth();

				// fix the x
				int dx = Math.round((node.absBounds.left + mapView.getViewportX())
						* mapView.getScale());
				// Example: left 50, viewport 0, scale 2 gives 100; if dpiScale(10) returns 10 this
				// is 110, and with a 200 px vertical menu the max below lifts it to 210 so the
				// editor clears the menu.
				dx += App.dpiScale(10);
				dx = Math.max(menuWidth + 10, dx);

				// fix the y
				int dy = Math.round((node.absBounds.top + mapView.getViewportY())
						* mapView.getScale());
				// The 10 px floor is applied before the text offset and half-height shift, so the
				// final margin can still go below 10. Example: 10 + text top 5 − half of a 60 px
				// editor (30) = −15.
				dy = Math.max(10, dy);
				int verticalAdjustment = nodeText.getHeight() / 2;
				dy += node.graphic.textGraphic.bounds.top - verticalAdjustment;
				nodeTextLayoutParams.setMargins(dx, dy, 0, 0);

			}
		}
	}

	public UIController(MapActivity mapActivity) {
		this.mapActivity = new WeakReference<MapActivity>(mapActivity);
	}

	private MapActivity getMapActivity() {
		return this.mapActivity.get();
	}

	public void forceFocus() {
		if (nodeText != null) {
			nodeText.requestFocus();
		}
	}

	/**
	 * Starts renaming a node. Dynamic task nodes are refused with a toast, and any edit already in
	 * progress is closed first through tidyUpNodeText.
	 */
	public void editNodeText(final NodeModel node) {

		final MapActivity mAct = getMapActivity();
		if (mAct != null) {
			if (node != null && node.hasTask() && node.getTask().isDyanmicTask()) {
				Toast.makeText(mAct,
						R.string.map_toast_task_unsupported_title_rename,
						Toast.LENGTH_SHORT).show();
				return;

			}

			final MapView mapView = mAct.getMapView();
			tidyUpNodeText();
			final RelativeLayout rootLayout = mAct.getRootLayout();

			if (node != null) {
				renameNode = node;
				// Paired with mapView.unlock in onTextEnter, which ends every edit.
				mapView.lock();
				mapView.centreOverNode(node);

				if (nodeText != null
						&& nodeText.getVisibility() == View.VISIBLE) {
					onTextEnter();
				}
				// Because nodeText is cleared here, both following branches always run, so each
				// edit gets a fresh layout and editor.
				nodeText = null;
				if (nodeText == null) {
					nodeTextLayout = new LinearLayout(
							mAct.getApplicationContext());
				}

				if (nodeText == null) {
					nodeText = (EditText) mAct.getLayoutInflater().inflate(
							R.layout.mapview_edittext, null);
					nodeText.setOnFocusChangeListener(new OnFocusChangeListener() {

						@Override
						public void onFocusChange(View v, boolean hasFocus) {

							// showIMM repeats the preference check, so gaining focus only opens
							// the soft keyboard when pShowIMM is 1, or 0 for a new node.
							if (hasFocus) {

								int pShowIMM = mAct.getPShowIMM();

								// check again if we should show the IMM
								if (pShowIMM == 0
										|| pShowIMM == 1) {
									showIMM();
								}

							}

						}
					});
					nodeText.setOnEditorActionListener(new OnEditorActionListener() {

						@Override
						public boolean onEditorAction(TextView v, int actionId,
								KeyEvent event) {
							// Returning false lets the editor's default Done handling continue
							// after the lock action.
							if (actionId == EditorInfo.IME_ACTION_DONE) {
								mAct.onLockAction();
							}
							return false;
						}

					});
					// The flags are OR-ed together, so multi-line and sentence capitalisation are
					// added on top of auto-correct text input.
					int inputType = InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
					if (App.multiLine) {
						inputType |= InputType.TYPE_CLASS_TEXT
								| InputType.TYPE_TEXT_FLAG_MULTI_LINE
								| InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE;
					}
					if (App.capitalize) {
						inputType |= InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
					}
					nodeText.setImeOptions(nodeText.getImeOptions()
							| EditorInfo.IME_ACTION_DONE);
					// Without NO_EXTRACT_UI the IME may take over the screen with its own extract
					// view.
					if (!App.fullscreenIme) {
						nodeText.setImeOptions(nodeText.getImeOptions()
								| EditorInfo.IME_FLAG_NO_EXTRACT_UI);
					}
					nodeText.setInputType(inputType);
					nodeText.setMinWidth(App.dpiScale(100));
					nodeText.setOnKeyListener(new OnKeyListener() {

						@Override
						public boolean onKey(View v, int keyCode, KeyEvent event) {
							// In single-line mode Enter is consumed on both down and up. Only the
							// up event acts: it hides a full-screen soft keyboard if one is
							// showing, and otherwise runs the lock action. In multi-line mode
							// Enter is not consumed, so it inserts a line break.
							boolean consumed = false;
							// handle the enter key
							if (keyCode == KeyEvent.KEYCODE_ENTER) {
								if (!App.multiLine) {
									if (event.getAction() != KeyEvent.ACTION_UP) {
										consumed = true;
									} else {
										final InputMethodManager imm = ((InputMethodManager) mAct
												.getSystemService(Context.INPUT_METHOD_SERVICE));
										boolean immFS = imm.isFullscreenMode();
										if (immFS
												&& mAct.isSoftKeyBoardVisible()) {
											hideIMM();
										} else {
											mAct.onLockAction();
										}
										consumed = true;
									}
								}
							} else if (event.getAction() == KeyEvent.ACTION_DOWN) {
								// use back key to end text editing
								if (keyCode == KeyEvent.KEYCODE_BACK) {
									onTextEnter();
									consumed = true;
								}
							}
							return consumed;
						}
					});
					nodeTextLayoutParams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);

					nodeTextLayout.addView(nodeText, nodeTextLayoutParams);
					int padding = App.dpiScale(10);
					nodeText.setPadding(padding, padding, padding, padding);
					// The wrapper fills the root layout so the editor's margins can place it
					// anywhere over the map.
					final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT,
							LinearLayout.LayoutParams.FILL_PARENT);
					rootLayout.addView(nodeTextLayout, layoutParams);
				}
				// Positioning uses the editor's current height, which is still 0 before its first
				// layout, so no half-height shift applies on this first pass.
				positionEditText(node);
				nodeText.setVisibility(View.VISIBLE);
				nodeText.setText(node.getText());

				boolean newText = node.isNew();

				int pShowIMM = mAct.getPShowIMM();

				// if IMM is enforced
				if (pShowIMM == 1
						|| (pShowIMM == 0 && newText)
						|| physicalKeyboardOut()) {
					nodeText.requestFocus();
				}

				// put the cursor at the end of the current text
				nodeText.setSelection(nodeText.length());

				// setting the node text hint is a bit of hack to try
				// and make it much more obvious that the user needs to edit
				// the node text
				if (node.isNew()) {
					nodeText.setHint(App.defaultNodeText);
				}
			}
		}
	}

	/**
	 * Assumes an editor exists; it requests focus and opens the soft keyboard whatever the
	 * preference says.
	 */
	public void focusEditText() {
		nodeText.requestFocus();
		forceShowIMM();
	}

	/**
	 * Ends editing. A new node left empty is removed without undo, and if nothing is selected
	 * afterwards the first floating node is selected. Otherwise the text is committed as a rename.
	 * Then the editor is hidden, any open command transaction is finished, and the layout is
	 * removed.
	 */
	public void onTextEnter() {

		final MapActivity mAct = getMapActivity();
		final MapView mapView = mAct.getMapView();
		mapView.unlock();

		final CommandController command = mAct.getNodeController()
				.getCommandController();

		if (nodeText != null && renameNode != null) {

			if (renameNode.isNew() && nodeText.length() == 0) {

				// remove the node
				final RemoveCommand rnc = new RemoveCommand(renameNode, true,
						mAct.getNodeController().getMapModel().linkStorage);
				rnc.undoable = false;
				command.execute(rnc);

				// select the next available node if possible
				if (getMapActivity().getSelectedNode() == null) {
					final SelectNodeCommand snc = new SelectNodeCommand(
							getMapActivity().getNodeController().getMapModel().floatingNodes
									.get(0));
					rnc.undoable = false;
					command.execute(snc);
				}
			} else {
				commitEditText();
			}
			// we do not want to add any subsequent text to this node
			renameNode.setNew(false);
			hideIMM();
		}

		renameNode = null;
		if (nodeText != null) {
			nodeText.setVisibility(View.GONE);
		}
		// make sure we finalize any unfinished transactions
		if (command.inTransaction()) {
			command.finished();
		}

		try {
			mAct.getRootLayout().removeView(nodeTextLayout);
			nodeText = null;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Cleared in finally so that even if removeView throws, the next editNodeText starts
			// from empty state.
			nodeTextLayout = null;
			nodeText = null;
		}
		mapView.invalidate();
	}

	/**
	 * Marks the map model as changed and runs a RenameCommand with the editor's current text, even
	 * when that text is unchanged.
	 */
	public void commitEditText() {

		if (nodeText != null && renameNode != null) {

			final MapActivity mAct = getMapActivity();
			final CommandController command = mAct.getNodeController()
					.getCommandController();

			// rename the node
			final String text = nodeText.getText().toString();
			final RenameCommand rename = new RenameCommand(renameNode, text);
			mAct.getNodeController().getMapModel().touch();
			command.execute(rename);
		}
	}

	/**
	 * Maps command IDs to actions. Only zoom in/out (1, 2) and a successful lock action (7) return
	 * true. Every other ID returns false, and IDs without a case (such as 6) do nothing.
	 */
	public boolean doUICommand(int commandID) {

		final MapActivity mAct = getMapActivity();
		final OperationController nodeController = mAct.getNodeController();
		NodeModel node;
		node = nodeController.getMapModel().state.getSelectedNode();
		switch (commandID) {
		case 1:
			zoomIn();
			return true;
		case 2:
			zoomOut();
			return true;
		case 3:
			editNodeText(node);
			break;
		case 4:
			mAct.onAddButtonClick();
			break;
		case 5:
			mAct.onRemoveButtonClick();
			break;
		case 7:

			NodeModel rename = renameNode;
			if (rename != null) {

			}
			if (mAct.onLockAction()) {
				return true;
			}
			break;
		case 8:
			showNotes(node);
			break;
		case 9:
			mAct.onLongPressClick();
			break;
		case 10:
			// The selection is read again after navigating, so the view centres on the node
			// reached rather than the starting node.
			nodeController.navigateMap(node, OperationController.LEFT);
			mAct.centreOverNode(nodeController.getMapModel().state
					.getSelectedNode(), true, false);
			break;
		case 11:
			nodeController.navigateMap(node, OperationController.RIGHT);
			mAct.centreOverNode(nodeController.getMapModel().state
					.getSelectedNode(), true, false);
			break;
		case 12:
			nodeController.navigateMap(node, OperationController.UP);
			mAct.centreOverNode(nodeController.getMapModel().state
					.getSelectedNode(), true, false);
			break;
		case 13:
			nodeController.navigateMap(node, OperationController.DOWN);
			mAct.centreOverNode(nodeController.getMapModel().state
					.getSelectedNode(), true, false);
			break;
		case 14:
			mAct.onDoubleTap(node, null);
			break;
		case 15:
			mAct.showIcons();
			break;
		case 16:
			editHyperlink(node);
			break;
		case 17:
			doStyles(node);
			break;
		case 18:
			if (mAct.getMenuManager().isShowing()) {
				mAct.getMenuManager().hideMenu();
			} else {
				mAct.getMenuManager().showMenu();
			}

			break;
		}
		return false;
	}

	private void doStyles(NodeModel node) {

		final MapActivity mAct = getMapActivity();

		mAct.nodeStyleMode();

	}

	private void editHyperlink(NodeModel node) {

		final MapActivity mAct = getMapActivity();
		mAct.doHyperlink(node);

	}

	/**
	 * Prefers non-blank HTML notes over richContent for the preview.
	 */
	public void previewNote(NodeModel node) {
		final MapActivity mAct = getMapActivity();
		if (node != null && mAct != null) {
			String note = node.richContent;
			if (node.htmlNotes != null && node.htmlNotes.trim().length() > 0) {
				note = node.htmlNotes;
			}
			mAct.showNotePreviewDialog(node.getID(), note);
		}
	}

	public void editNote(NodeModel node) {
		final MapActivity mAct = getMapActivity();
		if (node != null && mAct != null) {

			mAct.showNoteDialog(mAct.createNoteEditorDialog(node.getID(),
					node.richContent, 0));
		}
	}

	/**
	 * Shows a preview when non-blank HTML notes exist and otherwise opens the editor. The node
	 * must be non-null here.
	 */
	public void showNotes(NodeModel node) {
		if (node.htmlNotes != null && node.htmlNotes.trim().length() > 0) {
			previewNote(node);
		} else {
			editNote(node);
		}
	}

	/**
	 * True only for a QWERTY hardware keyboard whose hidden state is HARDKEYBOARDHIDDEN_NO.
	 */
	public boolean physicalKeyboardOut() {
		final MapActivity mAct = getMapActivity();
		int keyboard = mAct.getResources().getConfiguration().keyboard;
		int hardKeyboardHidden = mAct.getResources().getConfiguration().hardKeyboardHidden;
		boolean physicalKeyboardVisible = (keyboard == Configuration.KEYBOARD_QWERTY && hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO);
		return physicalKeyboardVisible;

	}

	public void showIMM() {
		final MapActivity mAct = getMapActivity();
		if (mAct != null) {
			if (nodeText != null && renameNode != null) {
				boolean newText = renameNode.isNew();
				int pShowIMM = mAct.getPShowIMM();

				// check again if we should show the IMM
				if (pShowIMM == 1
						|| (pShowIMM == 0 && newText)) {
					// if IMM is enforced
					forceShowIMM();
				}
			}
		}

	}

	public void forceShowIMM() {

		final MapActivity mAct = getMapActivity();

		int keyboard = mAct.getResources().getConfiguration().keyboard;
		int hardKeyboardHidden = mAct.getResources().getConfiguration().hardKeyboardHidden;

		// Shows the soft keyboard when there is no QWERTY keyboard or it is hidden. A QWERTY
		// keyboard in an undefined hidden state gets neither this nor physicalKeyboardOut.
		if (keyboard != Configuration.KEYBOARD_QWERTY
				|| hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
			final InputMethodManager imm = ((InputMethodManager) mAct
					.getSystemService(Context.INPUT_METHOD_SERVICE));
			imm.showSoftInput(nodeText, InputMethodManager.SHOW_FORCED);
		}
	}

	public void hideIMM() {
		if (nodeText != null) {
			final InputMethodManager imm = ((InputMethodManager) getMapActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE));
			imm.hideSoftInputFromWindow(nodeText.getWindowToken(), 0);
		}
	}

	/**
	 * The following node is read before the removal runs, so selection can move to it afterwards.
	 * If there is none, nothing is selected.
	 */
	public void removeSelectedNode() {

		final MapActivity mAct = getMapActivity();

		final OperationController nController = mAct.getNodeController();
		final MapModel mapModel = nController.getMapModel();

		if (mapModel.state.getSelectedNode() != null) {
			final NodeModel node = mapModel.state.getSelectedNode();
			if (node != null) {
				final NodeModel nNode = node.getNext();
				// Remove selected node
				final RemoveCommand rc = new RemoveCommand(node, true,
						mapModel.linkStorage);
				nController.getCommandController().execute(rc);

				// Select the next node if there is one
				if (nNode != null) {
					final SelectNodeCommand snc = new SelectNodeCommand(nNode);
					nController.getCommandController().execute(snc);
				}

				mAct.invalidateMapView();
			}
		}
	}

	public void zoomReset() {
		final MapActivity mAct = getMapActivity();
		final MapView mapView = mAct.getMapView();
		// Unlike zoomIn and zoomOut, this jumps to the configured initial scale instead of
		// stepping.
		mapView.zoomTo(App.initialScale, true);
		mapView.invalidate();
		showZoomLevel(mapView.getScale());
	}

	public void zoomIn() {

		final MapActivity mAct = getMapActivity();

		final MapView mapView = mAct.getMapView();
		// Steps by 0.1 and reports the result, e.g. scale 1.1 shows as the zoom label followed by
		// "1.1x".
		mapView.zoom(0.1f, true);
		mapView.invalidate();
		showZoomLevel(mapView.getScale());
	}

	public void zoomOut() {

		final MapActivity mAct = getMapActivity();

		final MapView mapView = mAct.getMapView();
		mapView.zoom(-0.1f, true);
		mapView.invalidate();
		showZoomLevel(mapView.getScale());

	}

	public void showZoomLevel(float scale) {
		final MapActivity mAct = getMapActivity();
		if (statusToast == null) {
			statusToast = Toast.makeText(mAct.getApplicationContext(), "abc",
					Toast.LENGTH_SHORT);
		}
		String zoomText = mAct.getApplicationContext().getResources()
				.getString(R.string.map_zoom_text);
		statusToast.setText(zoomText + " " + scale + "x");
		statusToast.show();

	}

	public void showTextSize(int size) {
		final MapActivity mAct = getMapActivity();
		if (statusToast == null) {
			statusToast = Toast.makeText(mAct.getApplicationContext(), "abc",
					Toast.LENGTH_SHORT);
		}

		String fontSizeText = mAct.getApplicationContext().getResources()
				.getString(R.string.map_font_size_text);
		// No space is added, so size 14 shows as the label directly followed by "14".
		statusToast.setText(fontSizeText + size);
		statusToast.show();
	}

	/**
	 * A long press vibrates and uses the long-press action; otherwise the double-tap action
	 * applies. Codes 0–4 first open a hidden menu. With the menu already showing, they select the
	 * node and then dispatch on the double-tap setting, even for long presses. Code 5 drags the
	 * node, or the nearest node when none was hit.
	 */
	public void doAction(final NodeModel node, final NodeModel nearestNode,
			boolean longPress) {

		int action = App.doubleTapAction;
		final MapActivity mAct = getMapActivity();

		if (longPress) {
			App.quickVibrate(mAct.getApplicationContext());
			action = App.longPressAction;
		}

		final MenuManager menuManager = mAct.getMenuManager();
		switch (action) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
			if (!menuManager.isShowing()) {
				menuManager.showMenu();
			} else {
				if (node != null) {

					// select the node
					final SelectNodeCommand snc = new SelectNodeCommand(node);
					mAct.getNodeController().getCommandController()
							.execute(snc);

					// Only 0 (edit text), 1 (add) and 2 (long-press click) act here; 3 and 4 just
					// select the node.
					switch (App.doubleTapAction) {
					case 0:
						mAct.getMenuManager().getMenuBridge().getEditMenu()
								.editNodeText();
						break;
					case 1:
						mAct.onAddButtonClick();
						break;
					case 2:
						mAct.onLongPressClick();
						break;
					}
				}
			}
			break;
		case 5:

			NodeModel model = (node == null) ? nearestNode : node;

			mAct.getMapView().dragManager.beginDrag(model, null);
			break;

		}

	}

	/**
	 * Ends an edit still on screen, so only one editor exists at a time.
	 */
	public void tidyUpNodeText() {
		if (getNodeText() != null
				&& getNodeText().getVisibility() == EditText.VISIBLE) {
			onTextEnter();
		}
	}

	public void removeSelectedLink() {

		// Get the selected link
		final MapActivity mAct = getMapActivity();
		final OperationController nController = mAct.getNodeController();
		final MapModel mapModel = nController.getMapModel();

		final LinkModel link = mapModel.state.getSelectedLink();

		if (link != null) {
			final RemoveLinkCommand rlc = new RemoveLinkCommand(link);
			nController.getCommandController().execute(rlc);

			mAct.invalidateMapView();
		}
	}

	/**
	 * Any message re-lays out the editor. Created with no looper argument, it runs on the thread
	 * that builds this controller.
	 */
	Handler handleRedraw = new Handler() {

		@Override
		public void dispatchMessage(Message msg) {
			if (nodeText != null) {
				nodeText.requestLayout();

			}
		}

	};

	/**
	 * Posts a layout pass 100 ms later, and only while the editor is visible.
	 */
	public void redraw() {
		if (nodeText != null && nodeText.getVisibility() == View.VISIBLE) {
			handleRedraw.sendEmptyMessageDelayed(0, 100);
		}
	}

	public void openQuicksearch() {

		final MapActivity mAct = getMapActivity();

		mAct.onSearchRequested();
	}

	/**
	 * Undoes the last command and redraws, or shows a toast when there is nothing to undo.
	 */
	public void doUndo() {

		MapActivity mapAct = getMapActivity();

		if (mapAct != null) {
			final CommandController command = getMapActivity()
					.getNodeController().getCommandController();
			if (command.canUndo()) {
				command.undo();
				mapAct.invalidateMapView();
			} else {
				String undoText = mapAct.getApplicationContext().getResources()
						.getString(R.string.map_undo_nothing);

				Toast.makeText(mapAct.getApplicationContext(), undoText,
						Toast.LENGTH_SHORT).show();

			}
		}

	}
}
