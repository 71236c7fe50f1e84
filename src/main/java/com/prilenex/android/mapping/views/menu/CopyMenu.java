/*
 * Builds five labelled buttons: cut, copy, paste, and moving the selected node up or down. Each
 * button's click calls one handler here. Each handler gets the activity from the bridge and, when
 * it acts, changes the selected node through the activity's node controller, marks the controller
 * dirty and redraws the map view. Copy, cut and paste then show a tip. Paste reads the node held
 * in the map model's state and shows a toast when that is empty.
 */
package com.prilenex.android.mapping.views.menu;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.prilenex.android.mapping.App;
import com.prilenex.android.mapping.activities.MapActivity;
import com.prilenex.android.mapping.models.MapModel;
import com.prilenex.android.mapping.models.NodeModel;

import net.evvonor.R;

public class CopyMenu extends BaseMenu implements MenuProvider {
    private final LabeledImageButton mCopyButton;
    private final LabeledImageButton mCutButton;
    private final LabeledImageButton mPasteButton;
    private final LabeledImageButton mNodeUpButton;
    private final LabeledImageButton mNodeDownButton;

    public CopyMenu(final MenuBridge menuBridge, final Context context) {
        super(menuBridge);
        mCopyButton = new LabeledImageButton(context);
        mCopyButton.setText(R.string.menu_arrange_copy);
        mCopyButton.setImageResource(R.drawable.menu_copy_copy);
        mCopyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onCopyClick();
            }
        });

        mCutButton = new LabeledImageButton(context);
        mCutButton.setText(R.string.menu_arrange_cut);
        mCutButton.setImageResource(R.drawable.menu_copy_cut);
        mCutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onCutClick();
            }
        });

        mPasteButton = new LabeledImageButton(context);
        mPasteButton.setText(R.string.menu_arrange_paste);
        mPasteButton.setImageResource(R.drawable.menu_copy_paste);
        mPasteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onPasteClick();
            }
        });

        mNodeUpButton = new LabeledImageButton(context);
        mNodeUpButton.setText(R.string.menu_arrange_up);
        mNodeUpButton.setImageResource(R.drawable.menu_edit_node_up);
        mNodeUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                nodeUp();
            }
        });

        mNodeDownButton = new LabeledImageButton(context);
        mNodeDownButton.setText(R.string.menu_arrange_down);
        mNodeDownButton.setImageResource(R.drawable.menu_edit_node_down);
        mNodeDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                nodeDown();
            }
        });

        // Display order follows these add calls, not creation order, so cut appears before copy.
        mViews.add(mCutButton);
        mViews.add(mCopyButton);
        mViews.add(mPasteButton);
        mViews.add(mNodeUpButton);
        mViews.add(mNodeDownButton);
        // Called once every button is in mViews. The base implementation does nothing.
        setButtonSizes();
    }

    public void onCopyClick() {
        final MapActivity mapActivity = mMenuBridge.getMapActivity();
        final NodeModel node = mapActivity.getSelectedNode();
        mapActivity.getNodeController().copyNode(node);
        // Successful actions all follow the same order: controller change, dirty flag, map redraw,
        // then the tip.
        mapActivity.getNodeController().dirty();
        mapActivity.invalidateMapView();
        mMenuBridge.showTip(R.string.menu_copy);
    }

    public void onCutClick() {
        final MapActivity mapActivity = mMenuBridge.getMapActivity();
        final NodeModel node = mapActivity.getSelectedNode();
        // With nothing selected the click does nothing: there is no change, no redraw and no tip.
        if (node != null) {
            mapActivity.getNodeController().cutNode(node);
            mapActivity.getNodeController().dirty();
            mapActivity.invalidateMapView();
            mMenuBridge.showTip(R.string.menu_cut);
        }
    }

    public void onPasteClick() {
        final MapActivity mapActivity = mMenuBridge.getMapActivity();
        final NodeModel node = mapActivity.getSelectedNode();
        final MapModel mapModel = mapActivity.getNodeController().getMapModel();
        // A selected node is needed as the paste target. Without one the click is ignored
        // silently, and even the empty-clipboard toast is skipped.
        if (node != null) {
            // The node to paste is read from the map model's state, not from this menu.
            final NodeModel pasteNode = mapModel.state.getCbNode();
            // Empty clipboard: a short toast says there is nothing to paste, and the map is left
            // untouched.
            if (pasteNode == null) {
                final String aPaste = mapActivity.getApplicationContext().getResources()
                    .getString(R.string.map_toolbar_arrange_paste_nothing);
                Toast.makeText(mapActivity.getApplicationContext(), aPaste, Toast.LENGTH_SHORT).show();
            }
            else {
                // The selected node is the target and the clipboard node is the source. The third
                // argument is passed as false.
                mapActivity.getNodeController().pasteNode(node, pasteNode, false);
                mapActivity.getNodeController().dirty();
                mapActivity.invalidateMapView();
                mMenuBridge.showTip(R.string.menu_paste);
            }
        }
    }

    private void nodeUp() {
        final MapActivity mapActivity = mMenuBridge.getMapActivity();
        final MapModel mapModel = mapActivity.getNodeController().getMapModel();
        // Unlike copy, cut and paste, the selection here is read from the map model's state rather
        // than from the activity.
        final NodeModel node = mapModel.state.getSelectedNode();
        // The device vibrates on every tap, even when no node is selected and nothing moves.
        App.quickVibrate(mapActivity.getApplicationContext());
        if (node != null) {
            mapActivity.getNodeController().shiftUp(node);
            mapActivity.getNodeController().dirty();
            mapActivity.invalidateMapView();
        }
    }

    /**
     * Mirror of nodeUp that calls shiftDown instead, with the same vibration and null handling.
     */
    private void nodeDown() {
        final MapActivity mapActivity = mMenuBridge.getMapActivity();
        final MapModel mapModel = mapActivity.getNodeController().getMapModel();
        final NodeModel node = mapModel.state.getSelectedNode();
        App.quickVibrate(mapActivity.getApplicationContext());
        if (node != null) {
            mapActivity.getNodeController().shiftDown(node);
            mapActivity.getNodeController().dirty();
            mapActivity.invalidateMapView();
        }
    }
}
