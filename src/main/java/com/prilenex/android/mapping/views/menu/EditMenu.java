/*
 * Builds six labelled buttons for editing the map: add sibling, add subnode, delete, edit text,
 * edit note and background colour. Each click handler first logs an analytics label and then
 * delegates to the map activity or its UI controller. The menu therefore holds no editing logic of
 * its own. Display order is set by the add calls at the end of the constructor, not by the order
 * the buttons are created.
 */
package com.prilenex.android.mapping.views.menu;

import android.content.Context;
import android.view.View;

import com.prilenex.android.analytics.Analytics;
import com.prilenex.android.mapping.views.MapViewKeyListener;

import net.evvonor.R;

public class EditMenu extends BaseMenu {
    private final LabeledImageButton mAddSiblingButton;
    private final LabeledImageButton mAddSubnodeButton;
    private final LabeledImageButton mRemoveButton;
    private final LabeledImageButton mTextButton;
    private final LabeledImageButton mNotesButton;
    private final LabeledImageButton mBackgroundColorButton;

    public EditMenu(final MenuBridge menuBridge, final Context context) {
        super(menuBridge);
        mAddSiblingButton = new LabeledImageButton(context);
        mAddSiblingButton.setText(R.string.menu_edit_add_sibling);
        mAddSiblingButton.setImageResource(R.drawable.menu_core_add);
        mAddSiblingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                addSiblingNode();
            }
        });
        mAddSubnodeButton = new LabeledImageButton(context);
        mAddSubnodeButton.setText(R.string.menu_edit_add_subtopic);
        mAddSubnodeButton.setImageResource(R.drawable.menu_core_add_subnode);
        mAddSubnodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                addSubNode();
            }
        });
        mRemoveButton = new LabeledImageButton(context);
        mRemoveButton.setText(R.string.menu_edit_delete_topic);
        mRemoveButton.setImageResource(R.drawable.menu_core_remove);
        mRemoveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                removeNode();
            }
        });
        mTextButton = new LabeledImageButton(context);
        mTextButton.setText(R.string.menu_edit_edit_text);
        mTextButton.setImageResource(R.drawable.menu_edit_text);
        mTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                editNodeText();
            }
        });
        mNotesButton = new LabeledImageButton(context);
        mNotesButton.setText(R.string.menu_edit_edit_note);
        mNotesButton.setImageResource(R.drawable.menu_edit_note);
        mNotesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                editNodeNotes();
            }
        });
        mBackgroundColorButton = new LabeledImageButton(context);
        mBackgroundColorButton.setText(R.string.menu_edit_background);
        mBackgroundColorButton.setImageResource(R.drawable.menu_edit_background);
        mBackgroundColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onBackgroundColorClick();
            }
        });
        // Text and note come first, then subnode, sibling, delete and background. Reorder these
        // adds to change the menu layout.
        mViews.add(mTextButton);
        mViews.add(mNotesButton);
        mViews.add(mAddSubnodeButton);
        mViews.add(mAddSiblingButton);
        mViews.add(mRemoveButton);
        mViews.add(mBackgroundColorButton);
        setButtonSizes();
    }

    private void addSubNode() {
        Analytics.logLabel(Analytics.Label.FEATURE_UI_ADD_SUB_TOPIC);
        // In every handler here the label is logged before the activity call.
        mMenuBridge.getMapActivity().onAddButtonClick();
    }

    private void addSiblingNode() {
        Analytics.logLabel(Analytics.Label.FEATURE_UI_ADD_TOPIC);
        // A sibling is added by calling the activity's long-press handler rather than a dedicated
        // add method, so changes to that handler also change this button.
        mMenuBridge.getMapActivity().onLongPressClick();
    }

    private void removeNode() {
        Analytics.logLabel(Analytics.Label.FEATURE_UI_DELETE_TOPIC);
        mMenuBridge.getMapActivity().onRemoveButtonClick();
    }

    /**
     * Public, unlike the other handlers, so other code can start text editing. Editing starts on
     * the bridge's selected node, and only then are forceFocus and forceShowIMM called, in that
     * order.
     */
    public void editNodeText() {
        Analytics.logLabel(Analytics.Label.FEATURE_UI_EDIT_TEXT);
        // The node comes from the bridge, not from the activity.
        mMenuBridge.getMapActivity().getUIController().editNodeText(mMenuBridge.getSelectedNode());
        mMenuBridge.getMapActivity().getUIController().forceFocus();
        mMenuBridge.getMapActivity().getUIController().forceShowIMM();
    }

    /**
     * Goes through the UI controller's command dispatch, using a constant defined on
     * MapViewKeyListener, rather than calling an editor method directly.
     */
    private void editNodeNotes() {
        Analytics.logLabel(Analytics.Label.FEATURE_UI_EDIT_NOTE);
        // UI command for editing the node note
        mMenuBridge.getMapActivity().getUIController().doUICommand(MapViewKeyListener.UI_NOTE);
    }

    /**
     * Choosing the colour is left entirely to the activity. This menu only logs and forwards.
     */
    private void onBackgroundColorClick() {
        Analytics.logLabel(Analytics.Label.FEATURE_UI_EDIT_BACKGROUND);
        mMenuBridge.getMapActivity().chooseBackgroundColor();
    }
}
