/*
 * Provides five buttons that edit the map's nodes. Each one forwards to MapActivity or its UI
 * controller and keeps no state of its own.
 */
package net.evvonor.views.menu;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;

import net.evvonor.R;

public class EditMenu extends BaseMenu {
  private final ImageButton mAddSiblingButton;
  private final ImageButton mAddSubnodeButton;
  private final ImageButton mRemoveButton;
  private final ImageButton mTextButton;
  private final ImageButton mNotesButton;

  public EditMenu(MenuBridge menuBridge, Context c) {
    super(menuBridge);

    mAddSiblingButton = new ImageButton(c);
    mAddSiblingButton.setBackgroundResource(R.drawable.menu_core_add);
    mAddSiblingButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        addSiblingNode();
      }
    });

    mAddSubnodeButton = new ImageButton(c);
    mAddSubnodeButton.setBackgroundResource(R.drawable.menu_core_add_subnode);
    mAddSubnodeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        addSubNode();
      }
    });

    mRemoveButton = new ImageButton(c);
    mRemoveButton.setBackgroundResource(R.drawable.menu_core_remove);
    mRemoveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        removeNode();
      }
    });

    mTextButton = new ImageButton(c);
    mTextButton.setBackgroundResource(R.drawable.menu_edit_text);
    mTextButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        editNodeText();
      }
    });

    mNotesButton = new ImageButton(c);
    mNotesButton.setBackgroundResource(R.drawable.menu_edit_note);
    mNotesButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        editNodeNotes();
      }
    });

    // This order sets each button's place in mViews, which differs from the order they were built
    // in.
    mViews.add(mTextButton);
    mViews.add(mNotesButton);
    mViews.add(mAddSubnodeButton);
    mViews.add(mAddSiblingButton);
    mViews.add(mRemoveButton);
    setButtonSizes();
  }

  /**
   * The subnode button reuses the activity's add-button handler.
   */
  private void addSubNode() {
    mMenuBridge.getMapActivity().onAddButtonClick();
  }

  /**
   * Adding a sibling goes through the activity's long-press handler.
   */
  private void addSiblingNode() {
    mMenuBridge.getMapActivity().onLongPressClick();
  }

  private void removeNode() {
    mMenuBridge.getMapActivity().onRemoveButtonClick();
  }

  /**
   * The steps run in order: start editing the bridge's selected node, force focus, then force the
   * on-screen keyboard to show.
   */
  public void editNodeText() {
    mMenuBridge.getMapActivity().getUIController().editNodeText(
        mMenuBridge.getSelectedNode());
    mMenuBridge.getMapActivity().getUIController().forceFocus();
    mMenuBridge.getMapActivity().getUIController().forceShowIMM();
  }

  private void editNodeNotes() {
    // UI command 8 opens the node notes editor
    mMenuBridge.getMapActivity().getUIController().doUICommand(8);
  }
}
