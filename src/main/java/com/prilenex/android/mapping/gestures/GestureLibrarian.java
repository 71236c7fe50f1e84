/*
 * Defines the fixed catalogue of gestures and resolves incoming action strings back to them. Each
 * Gesture constant ties one or more action strings to a GestureCategory, a title string resource,
 * an optional direction resource, a mnemonic resource and a weight. get() scans these constants to
 * find the gesture for an action, and callers such as GestureOperator read the title ids back to
 * show feedback. Resource-id slots that have no value hold UNDEFINED.
 */
package com.prilenex.android.mapping.gestures;

import android.content.Context;

import net.evvonor.R;

public class GestureLibrarian
{

  /**
   * Marks a resource-id slot with no value. Only ADD_SIBLING_NODE, NODE_GRAPHIC, ARRANGE_UP and
   * ARRANGE_DOWN have a direction other than this, and notes is set to it for every gesture.
   */
  static public final int UNDEFINED = -1;

  /**
   * Map action string to the Gesture that uses it. Unmapped actions return null.
   * 
   * @param action - action string of a Gesture.
   * @return Gesture or null
   */
  static public Gesture get(String action)
  {
    // Linear scan in declaration order over every constant and each of its actions. The first
    // exact, case-sensitive match wins, so an action shared by two gestures would resolve to the
    // earlier one.
    for (Gesture gesture : Gesture.values())
    {
      for (String eAction : gesture.getActions())
      {
        // equals is called on the stored action, so a null argument never matches and falls
        // through to return null. For example, "remove_node_alt" matches the second entry of
        // REMOVE_NODE.
        if (eAction.equals(action))
        {
          return gesture;
        }
      }
    }

    return null; // not found
  }

  /**
   * All the data to manage each gesture: its category, action strings, title, direction, mnemonic and weight.
   */
  public static enum Gesture
  {
      //@formatter:off
      //
      //Operations - Actions related to manipulating the map.
      //
      ADD_NODE(					GestureCategory.OPERATIONS, new String[]{"add_node"}, R.string.gestures_title_add_node, UNDEFINED, R.string.gestures_mnemonic_operation_add, 0),
      /**
       * Weights restart at 0 in each category and order the gestures inside it. This is one of the
       * four constants with a direction resource instead of UNDEFINED.
       */
      ADD_SIBLING_NODE(	GestureCategory.OPERATIONS, new String[]{"add_sibling"}, R.string.gestures_title_add_sibling, R.string.gestures_direction_right_to_left, R.string.gestures_mnemonic_operation_add_sibling, 1),
      /**
       * Both action strings resolve to this gesture through get(), and getDefaultAction() returns
       * the first, "remove_node".
       */
      REMOVE_NODE(			GestureCategory.OPERATIONS, new String[]{"remove_node", "remove_node_alt"}, R.string.gestures_remove_node_command, UNDEFINED, R.string.gestures_mnemonic_operation_remove, 2),
      CUT_NODE(					GestureCategory.OPERATIONS, new String[]{"node_cut"}, R.string.gestures_title_cut, UNDEFINED, R.string.gestures_mnemonic_operation_cut, 3),
      COPY_NODE(				GestureCategory.OPERATIONS, new String[]{"node_copy", "node_copy_clockwise"}, R.string.gestures_title_copy, UNDEFINED, R.string.gestures_mnemonic_operation_copy, 4),
      PASTE_NODE(				GestureCategory.OPERATIONS, new String[]{"node_paste"}, R.string.gestures_title_paste, UNDEFINED, R.string.gestures_mnemonic_operation_paste, 5),
      UNDO(							GestureCategory.OPERATIONS, new String[]{"undo"}, R.string.map_menu_undo, UNDEFINED, R.string.gestures_mnemonic_operation_undo, 6),
      //
      //Text - operations that change the text of a node.
      //
      TEXT_MODE(				GestureCategory.TEXT, new String[]{"text_mode"}, R.string.gestures_title_edit_text, UNDEFINED, R.string.gestures_mnemonic_text_edit, 0),
      TEXT_COLOUR(			GestureCategory.TEXT, new String[]{"colour"}, R.string.gestures_title_text_colour, UNDEFINED, R.string.gestures_mnemonic_text_colour, 1),
      TEXT_BIGGER(			GestureCategory.TEXT, new String[]{"bigger"}, R.string.gestures_title_text_bigger, UNDEFINED, R.string.gestures_mnemonic_text_bigger, 2),
      TEXT_SMALLER( 		GestureCategory.TEXT, new String[]{"smaller"}, R.string.gestures_title_text_smaller, UNDEFINED, R.string.gestures_mnemonic_text_smaller, 3),
      TEXT_BOLD(				GestureCategory.TEXT, new String[]{"bold"}, R.string.gestures_title_text_bold, UNDEFINED, R.string.gestures_mnemonic_text_bold, 4),
      TEXT_ITALIC(			GestureCategory.TEXT, new String[]{"italic"}, R.string.gestures_title_text_italic, UNDEFINED, R.string.gestures_mnemonic_text_italic, 5),
      TEXT_STRIKE(			GestureCategory.TEXT, new String[]{"strike"}, R.string.gestures_title_text_strike, UNDEFINED, R.string.gestures_mnemonic_text_strike, 6),
      //
      //Node - operations that change Node styles.
      //
      NODE_ICONS(				GestureCategory.NODE, new String[]{"icons"}, R.string.gestures_title_node_icon, UNDEFINED, R.string.gestures_mnemonic_node_icons, 0),
      NODE_COLOUR(			GestureCategory.NODE, new String[]{"node_colour"}, R.string.gestures_title_node_color, UNDEFINED, R.string.gestures_mnemonic_node_colour, 1),
      NODE_GRAPHIC(			GestureCategory.NODE, new String[]{"node_graphic"}, R.string.gestures_title_node_graphic, R.string.gestures_direction_triangle, R.string.gestures_mnemonic_node_graphic, 2),
      NODE_NOTES(				GestureCategory.NODE, new String[]{"notes"}, R.string.gestures_title_node_notes, UNDEFINED, R.string.gestures_mnemonic_node_notes, 3),
      NODE_HYPERLINK(		GestureCategory.NODE, new String[]{"hyperlink"}, R.string.gestures_title_node_hyperlink, UNDEFINED, R.string.gestures_mnemonic_node_hyperlink, 5),
      NODE_STYLES(			GestureCategory.NODE, new String[]{"styles"}, R.string.gestures_title_node_styles, UNDEFINED, R.string.gestures_mnemonic_node_styles, 6),
      //
      //Arrange
      //
      ARRANGE_UP(  GestureCategory.ARRANGE, new String[]{"shift_up"}, R.string.gestures_title_node_shift_up, R.string.gestures_direction_bottom_to_top, R.string.gestures_mnemonic_arrange_up, 0),
      ARRANGE_DOWN( GestureCategory.ARRANGE, new String[]{"shift_down"}, R.string.gestures_title_node_shift_down, R.string.gestures_direction_top_to_bottom, R.string.gestures_mnemonic_arrange_down, 1);
      //@formatter:on

    // categorization of gestures for easier display of all possible commands
    public enum GestureCategory
    {
        //@formatter:off
        OPERATIONS(  R.string.gestures_category_operations, 2), 
        NODE(         R.string.gestures_category_node, 1), 
        TEXT(         R.string.gestures_category_text, 0), 
        ARRANGE(          R.string.gestures_category_arrange, 3);
        //@formatter:on

      private final int title;
      /**
       * Sort key for categories, independent of declaration order: TEXT 0, NODE 1, OPERATIONS 2,
       * ARRANGE 3. Ordering by weight therefore puts TEXT first, although OPERATIONS is declared
       * first.
       */
      private final int weight;

      GestureCategory(int title, int weight)
      {
        this.title = title;
        this.weight = weight;
      }

      /**
       * Resolves the title id through the given Context's resources on each call, so the text
       * follows the current configuration.
       */
      public String getTitle(Context c)
      {
        return c.getResources().getString(title);
      }

      public int getWeight()
      {
        return weight;
      }
    }

    private final GestureCategory category; // organisation
    private final String[] 				actions; // operations
    private final int title; // name
    private final int direction;
    private final int mnemonic;
    private final int weight;

    private final int notes; // always UNDEFINED

    Gesture(GestureCategory aCategory, String[] anActions, int aTitle, int aDirection, int aMnemonic, int aWeight)
    {
    	//@formatter:off
      //See Gesture enumeration for valid parameters.
      title = aTitle;
      notes = UNDEFINED;
      actions = anActions;
      category = aCategory;
      mnemonic = aMnemonic;
      direction = aDirection;
      weight = aWeight;
      //@formatter:on
    }

    /**
     * Returns the first action string. Every constant declares at least one action, so index 0 is
     * always present.
     */
    public String getDefaultAction()
    {
      return actions[0];
    }

    /**
     * Returns the stored array itself, not a copy. A caller that writes into it changes what get()
     * matches on every later lookup.
     */
    public String[] getActions()
    {
      return actions;
    }

    public int getDirection()
    {
      return direction;
    }

    public int getMnemomic()
    {
      return mnemonic;
    }

    public int getWeight()
    {
      return weight;
    }

    public String getTitle(Context c)
    {
      return c.getResources().getString(title);
    }

    /**
     * Raw resource id, for callers that resolve the text themselves, as GestureOperator.showText
     * does.
     */
    public int getTitle()
    {
      return title;
    }

    public GestureCategory getCategory()
    {
      return category;
    }

    public int getNotes()
    {
      return notes;
    }

  }

}
