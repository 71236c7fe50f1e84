/*
 * Carries out recognised gesture commands on the map shown by a MapActivity and reports each one
 * on a GestureSpace. Handlers that fetch the selected node do nothing when it is null; otherwise
 * they apply one change through the activity's node controller and show the gesture's title
 * through showText. Style edits also call onComplete(NONE) after applying the change. Handlers
 * that need further input, such as text mode, colours, icons and styles, change nothing themselves
 * and pass a mode code to onComplete instead. onComplete does nothing in this class, but a
 * subclass can override it.
 */
package com.prilenex.android.mapping.gestures;

import com.prilenex.android.mapping.activities.MapActivity;
import com.prilenex.android.mapping.command.SelectNodeCommand;
import com.prilenex.android.mapping.models.NodeModel;
import com.prilenex.android.mapping.models.NodeStyle;
import com.prilenex.android.mapping.models.StyleOptions;
import com.prilenex.android.mapping.views.MapViewKeyListener;

import java.lang.ref.WeakReference;

import net.evvonor.R;

public class GestureOperator implements IGestureOperator
{

  /**
   * Mode codes handed to onComplete. NONE follows a finished edit; the others are passed when a
   * gesture only opens a mode that needs more input, as textColour does with EDIT_TEXT_COLOR.
   */
  static public final int NONE = 0;
  static public final int EDIT_NODE_TEXT = 1;
  static public final int EDIT_TEXT_COLOR = 2;
  static public final int EDIT_NODE_COLOR = 3;
  static public final int EDIT_NODE_ICONS = 4;
  static public final int NODE_LINK_MODE = 5;
  static public final int NODE_STYLE_MODE = 6;

  /**
   * Weak references leave the activity and the view collectable, so this operator does not keep
   * them alive; get() returns null once they are collected.
   */
  private WeakReference<MapActivity> mapActivityRef;
  private WeakReference<GestureSpace> gestureViewRef;

  public GestureOperator(MapActivity mapActivity, GestureSpace gestureView)
  {
      mapActivityRef = new WeakReference<MapActivity>(mapActivity);
      gestureViewRef = new WeakReference<GestureSpace>(gestureView);
  }

  public MapActivity getMapActivity()
  {
    return mapActivityRef.get();
  }

  public GestureSpace getGestureView()
  {
    return gestureViewRef.get();
  }

  /**
   * Hook for subclasses that does nothing here. Handlers call it after applying their edit, with
   * NONE, or in place of an edit, with a mode code.
   */
  public void onComplete(int action)
  {

  }

  /**
   * Returns the activity's getCBNode() result, which nodePaste uses as the node to paste.
   */
  protected NodeModel getCBNode()
  {
    return getMapActivity().getCBNode();
  }

  protected NodeModel getNode()
  {
    return getMapActivity().getSelectedNode();
  }

  @Override
  public void finalize()
  {

  }

  @Override
  public void textBigger()
  {

    MapActivity mapActivity = getMapActivity();

    NodeModel node = getNode();
    if (node != null)
    {
      // The edit goes into a new NodeStyle built from the node's style, and that object is handed
      // to setStyle together with the options below.
      NodeStyle style = new NodeStyle(node.style);
      style.textSize += 2;
      // Caps the size at 24. From 22 it becomes 24; from 23 the step to 25 is clamped back to 24;
      // at 24 it stays at 24.
      if (style.textSize > 24)
      {
          style.textSize = 24;

      }

      StyleOptions options = new StyleOptions();
      // Only doFontSize is set, marking the size as the changed attribute in the options passed to
      // setStyle.
      options.doFontSize = true;

      mapActivity.getNodeController().setStyle(node, style, false, false, true, options);

      onComplete(NONE);
      showText(GestureLibrarian.Gesture.TEXT_BIGGER.getTitle());
    }
  }

  @Override
  public void textColour()
  {

    showText(GestureLibrarian.Gesture.TEXT_COLOUR.getTitle());

    // No style is changed here; the code passed to onComplete names the text-colour editing mode.
    onComplete(EDIT_TEXT_COLOR);

  }

  @Override
  public void nodeColour()
  {
    showText(GestureLibrarian.Gesture.NODE_COLOUR.getTitle());

    onComplete(EDIT_NODE_COLOR);

    // Node Fill
  }

  @Override
  public void nodeGraphic()
  {
    MapActivity mapActivity = getMapActivity();

    // graphic
    NodeModel node = getNode();
    if (node != null)
    {
      // style
      NodeStyle style = new NodeStyle(node.style);
      // nextGraphic runs first, so the root check below sees the newly advanced value.
      style.nextGraphic();

      // check if topic
      if (node.parentNode == null)
      {
        if (style.graphic == 3)
          style.graphic = 0; // no graphic 3 for the root topic
      }

      // options
      StyleOptions options = new StyleOptions();
      options.doGraphic = true;

      mapActivity.getNodeController().setStyle(node, style, false, false, true, options);

      onComplete(NONE);

      showText(GestureLibrarian.Gesture.NODE_GRAPHIC.getTitle());
    }
  }

  @Override
  public void textSmaller()
  {

    MapActivity mapActivity = getMapActivity();
    NodeModel node = getNode();
    if (node != null)
    {
      NodeStyle style = new NodeStyle(node.style);
      style.textSize -= 2;
      // Floor of 8, mirroring the cap in textBigger. From 10 it becomes 8; from 9 the step to 7 is
      // raised back to 8.
      if (style.textSize < 8)
        style.textSize = 8;

      StyleOptions options = new StyleOptions();
      options.doFontSize = true;

      mapActivity.getNodeController().setStyle(node, style, false, false, true, options);

      onComplete(NONE);

      showText(GestureLibrarian.Gesture.TEXT_SMALLER.getTitle());
    }
  }

  @Override
  public void textStrike()
  {
    MapActivity mapActivity = getMapActivity();

    NodeModel node = getNode();

    if (node != null)
    {
      NodeStyle style = new NodeStyle(node.style);
      // A toggle, so a second strike gesture restores the previous setting. doFontStyle marks a
      // font-style change rather than a size change.
      style.textStrike = !style.textStrike;

      StyleOptions options = new StyleOptions();
      options.doFontStyle = true;

      mapActivity.getNodeController().setStyle(node, style, false, false, true, options);

      mapActivity.invalidateMapView();
      onComplete(NONE);

      showText(GestureLibrarian.Gesture.TEXT_STRIKE.getTitle());
    }
  }

  @Override
  public void textItalic()
  {
    MapActivity mapActivity = getMapActivity();

    NodeModel node = getNode();
    if (node != null)
    {
      NodeStyle style = new NodeStyle(node.style);
      style.textItalic = !style.textItalic;

      StyleOptions options = new StyleOptions();
      options.doFontStyle = true;

      mapActivity.getNodeController().setStyle(node, style, false, false, true, options);

      mapActivity.invalidateMapView();

      onComplete(NONE);

      showText(GestureLibrarian.Gesture.TEXT_ITALIC.getTitle());
    }
  }

  @Override
  public void textBold()
  {
    MapActivity mapActivity = getMapActivity();

    NodeModel node = getNode();
    if (node != null)
    {
      NodeStyle style = new NodeStyle(node.style);
      style.textBold = !style.textBold;
      StyleOptions options = new StyleOptions();
      options.doFontStyle = true;

      mapActivity.getNodeController().setStyle(node, style, false, false, true, options);
      mapActivity.invalidateMapView();

      onComplete(NONE);

      showText(GestureLibrarian.Gesture.TEXT_BOLD.getTitle());
    }
  }

  @Override
  public void nodeNotes()
  {
    MapActivity mapActivity = getMapActivity();

    // Unlike the style handlers, no selected-node check is made before UI_NOTE is dispatched to
    // the UI controller.
    mapActivity.getUIController().doUICommand(MapViewKeyListener.UI_NOTE);
    mapActivity.invalidateMapView();

    onComplete(NONE);

    showText(GestureLibrarian.Gesture.NODE_NOTES.getTitle());
  }

  @Override
  public void nodeHyperlink()
  {
    MapActivity mapActivity = getMapActivity();

    mapActivity.getUIController().doUICommand(MapViewKeyListener.UI_HYPERLINK);
    mapActivity.invalidateMapView();

    onComplete(NONE);

    showText(GestureLibrarian.Gesture.NODE_HYPERLINK.getTitle());
  }

  @Override
  public void nodeLinks()
  {

  }

  @Override
  public void nodeShiftDown()
  {
    MapActivity mapActivity = getMapActivity();

    NodeModel node = getNode();

    if (node != null)
    {
      mapActivity.getNodeController().shiftDown(node);

      mapActivity.getNodeController().dirty();
      mapActivity.invalidateMapView();

      onComplete(NONE);

      showText(GestureLibrarian.Gesture.ARRANGE_DOWN.getTitle());
    }

  }

  @Override
  public void nodeShiftUp()
  {
    MapActivity mapActivity = getMapActivity();

    NodeModel node = getNode();

    if (node != null)
    {
      mapActivity.getNodeController().shiftUp(node);

      mapActivity.getNodeController().dirty();
      mapActivity.invalidateMapView();

      onComplete(NONE);

      showText(GestureLibrarian.Gesture.ARRANGE_UP.getTitle());
    }
  }

  @Override
  public void textMode()
  {
    onComplete(EDIT_NODE_TEXT);

    showText(GestureLibrarian.Gesture.TEXT_MODE.getTitle());
  }

  @Override
  public void repeat()
  {

  }

  @Override
  public void undo()
  {
    MapActivity mapActivity = getMapActivity();

    // The undo runs through the command controller, and saveMap() is called only afterwards, so
    // the save sees the state with the undo already applied.
    mapActivity.getNodeController().getCommandController().undo();

    mapActivity.saveMap();

    mapActivity.invalidateMapView();

    // Passes the same string id that the UNDO gesture uses as its title.
    showText(R.string.map_menu_undo);
  }

  public void showText(int rid)
  {
    MapActivity mapActivity = getMapActivity();
    String commandName = mapActivity.getResources().getString(rid);
    GestureSpace gestureView = getGestureView();
    gestureView.showText(commandName);
  }

  @Override
  public void removeNode()
  {
    MapActivity mapActivity = getMapActivity();
    // Removal goes through the activity's remove-button handler, the same path a button press
    // takes, so this method makes no selected-node check.
    mapActivity.onRemoveButtonClick();

    showText(GestureLibrarian.Gesture.REMOVE_NODE.getTitle());
  }

  @Override
  public void nodeIcons()
  {
    onComplete(EDIT_NODE_ICONS);

    showText(GestureLibrarian.Gesture.NODE_ICONS.getTitle());
  }

  @Override
  public void nodeCopy()
  {

    MapActivity mapActivity = getMapActivity();

    NodeModel node = getNode();

    if (node != null)
    {
      // Copy and cut do not call onComplete; they only redraw the map and show the title.
      mapActivity.getNodeController().copyNode(node);

      mapActivity.invalidateMapView();

      showText(GestureLibrarian.Gesture.COPY_NODE.getTitle());
    }
  }

  @Override
  public void nodeCut()
  {
    MapActivity mapActivity = getMapActivity();

    NodeModel node = getNode();

    if (node != null)
    {
      mapActivity.getNodeController().cutNode(node);

      mapActivity.invalidateMapView();

      showText(GestureLibrarian.Gesture.CUT_NODE.getTitle());
    }
  }

  @Override
  public void nodePaste()
  {
    MapActivity mapActivity = getMapActivity();

    NodeModel node = getNode();

    if (node != null)
    {
      NodeModel pasteNode = getCBNode();
      // pasteNode receives the selected node first and the getCBNode() node second. When there is
      // no node to paste, nothing changes, but the title below is still shown because a node is
      // selected.
      if (pasteNode != null)
      {
        mapActivity.getNodeController().pasteNode(node, pasteNode, false);

        mapActivity.getNodeController().dirty();

        mapActivity.invalidateMapView();
      }

      showText(GestureLibrarian.Gesture.PASTE_NODE.getTitle());
    }
  }

  @Override
  public void addNode()
  {
    MapActivity mapActivity = getMapActivity();

    NodeModel node = getNode();

    if (node != null)
    {

      // add
      NodeModel newNode = mapActivity.getNodeController().addNode(node);

      // The node returned by addNode(node) is passed to editNodeText right after the redraw, which
      // opens text editing on it.
      mapActivity.invalidateMapView();

      // edit
      mapActivity.editNodeText(newNode);

      // show command
      showText(GestureLibrarian.Gesture.ADD_NODE.getTitle());
    }
  }

  @Override
  public void addNodeSibling()
  {
    MapActivity mapActivity = getMapActivity();

    NodeModel node = getNode();

    if (node != null)
    {
      // A root node has no parent, so no sibling is added, yet the title below is still shown.
      if (node.parentNode != null)
      {

        // add
        NodeModel newNode = mapActivity.getNodeController().addNode(node.parentNode);

        mapActivity.invalidateMapView();

        // select
        SelectNodeCommand snc = new SelectNodeCommand(newNode);
        // The new node is selected by executing a SelectNodeCommand through the command
        // controller, not by setting the selection directly.
        mapActivity.getNodeController().getCommandController().execute(snc);

        // edit
        mapActivity.editNodeText(newNode);
      }

      // show command
      showText(GestureLibrarian.Gesture.ADD_SIBLING_NODE.getTitle());
    }
  }

  @Override
  public void nodeStyles()
  {

    showText(GestureLibrarian.Gesture.NODE_STYLES.getTitle());

    // No style changes here; NODE_STYLE_MODE is passed to onComplete after the title is shown.
    onComplete(NODE_STYLE_MODE);
  }
}
