/*
 * Provides cut, copy, paste, move-up and move-down buttons for the selected node. Each click
 * handler gets the MapActivity from the menu bridge, asks its node controller to act on the node,
 * marks the map dirty and invalidates the map view so it redraws. Cut, copy and paste then show a
 * tip through the bridge. Paste takes its source from the clipboard node kept in the map model's
 * state.
 */
package net.evvonor.views.menu;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import net.evvonor.App;
import net.evvonor.R;
import net.evvonor.activities.MapActivity;
import net.evvonor.models.MapModel;
import net.evvonor.models.NodeModel;

public class CopyMenu extends BaseMenu implements MenuProvider {
  private final ImageButton mCopyButton;
  private final ImageButton mCutButton;
  private final ImageButton mPasteButton;
  private final ImageButton mNodeUpButton;
  private final ImageButton mNodeDownButton;

  public CopyMenu(MenuBridge menuBridge, Context c) {
    super(menuBridge);

    mCopyButton = new ImageButton(c);
    mCopyButton.setBackgroundResource(R.drawable.menu_copy_copy);
    mCopyButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onCopyClick();
      }
    });

    mCutButton = new ImageButton(c);
    mCutButton.setBackgroundResource(R.drawable.menu_copy_cut);
    mCutButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onCutClick();
      }
    });

    mPasteButton = new ImageButton(c);
    mPasteButton.setBackgroundResource(R.drawable.menu_copy_paste);
    mPasteButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onPasteClick();
      }
    });

    mNodeUpButton = new ImageButton(c);
    mNodeUpButton.setBackgroundResource(R.drawable.menu_edit_node_up);
    mNodeUpButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        nodeUp();
      }
    });

    mNodeDownButton = new ImageButton(c);
    mNodeDownButton.setBackgroundResource(R.drawable.menu_edit_node_down);
    mNodeDownButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        nodeDown();
      }
    });

    // The order of these calls, not the order of construction, sets each button's place in mViews,
    // with cut first.
    mViews.add(mCutButton);
    mViews.add(mCopyButton);
    mViews.add(mPasteButton);
    mViews.add(mNodeUpButton);
    mViews.add(mNodeDownButton);
    setButtonSizes();
  }

  /**
   * The node comes from the activity's selection, and the three steps run in order: copy, mark
   * dirty, redraw.
   */
  public void onCopyClick() {
    MapActivity mapActivity = mMenuBridge.getMapActivity();
    NodeModel node = mapActivity.getSelectedNode();
    mapActivity.getNodeController().copyNode(node);
    mapActivity.getNodeController().dirty();
    mapActivity.invalidateMapView();
    this.mMenuBridge.showTip(R.string.menu_copy);
  }

  /**
   * Nothing happens when no node is selected, and no tip is shown.
   */
  public void onCutClick() {
    MapActivity mapActivity = mMenuBridge.getMapActivity();
    NodeModel node = mapActivity.getSelectedNode();
    if (node != null) {
      mapActivity.getNodeController().cutNode(node);
      mapActivity.getNodeController().dirty();
      mapActivity.invalidateMapView();
      this.mMenuBridge.showTip(R.string.menu_cut);
    }
  }

  /**
   * The selected node is the paste target. Without a selection nothing happens. When the clipboard
   * node is null, a short toast says there is nothing to paste and the map is left unchanged.
   */
  public void onPasteClick() {
    MapActivity mapActivity = mMenuBridge.getMapActivity();
    NodeModel node = mapActivity.getSelectedNode();
    MapModel mapModel = mapActivity.getNodeController().getMapModel();

    if (node != null) {
      NodeModel pasteNode = mapModel.state.getCbNode();
      if (pasteNode == null) {
        String aPaste = mapActivity.getApplicationContext().getResources().getString(
            R.string.map_toolbar_arrange_paste_nothing);
        Toast.makeText(
            mapActivity.getApplicationContext(),
            aPaste,
            Toast.LENGTH_SHORT).show();
      }
      else {
        mapActivity.getNodeController().pasteNode(node, pasteNode, false);
        mapActivity.getNodeController().dirty();
        mapActivity.invalidateMapView();
        this.mMenuBridge.showTip(R.string.menu_paste);
      }
    }
  }

  /**
   * The device vibrates before the selection is checked, so a tap gives feedback even when there
   * is no node to move. The node is read from the map model's state rather than from the activity.
   */
  private void nodeUp() {
    MapActivity mapActivity = mMenuBridge.getMapActivity();
    MapModel mapModel = mapActivity.getNodeController().getMapModel();
    NodeModel node = mapModel.state.getSelectedNode();
    App.quickVibrate(mapActivity.getApplicationContext());
    if (node != null) {
      mapActivity.getNodeController().shiftUp(node);
      mapActivity.getNodeController().dirty();
      mapActivity.invalidateMapView();
    }
  }

  /**
   * Works like nodeUp, with the same vibration before the check, but calls shiftDown.
   */
  private void nodeDown() {
    MapActivity mapActivity = mMenuBridge.getMapActivity();
    MapModel mapModel = mapActivity.getNodeController().getMapModel();
    NodeModel node = mapModel.state.getSelectedNode();
    App.quickVibrate(mapActivity.getApplicationContext());
    if (node != null) {
      mapActivity.getNodeController().shiftDown(node);
      mapActivity.getNodeController().dirty();
      mapActivity.invalidateMapView();
    }
  }
}
