/*
 * Turns strokes drawn on a GestureSpace into calls on an IGestureOperator by matching them against
 * a gesture library loaded from a raw resource. A confident match runs at once. A weaker one is
 * shown on the view as a tentative label ending in "?". When the user taps that label, the view
 * calls back through onUnsureAction or onRepeatAction, and every route ends in doGesture.
 */
package com.prilenex.android.mapping.gestures;

import android.content.Context;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.GestureStore;
import android.gesture.Prediction;

import java.util.ArrayList;

import net.evvonor.R;

public class GestureResponse implements GestureOverlayView.OnGesturePerformedListener, IUnsureActionHandler {
   private IGestureOperator mGestureOp;
   private GestureLibrary mLibrary;
   
   public GestureResponse(Context ctx, IGestureOperator gestureOp) {
      super();
      mGestureOp = gestureOp;
      mLibrary = GestureLibraries.fromRawResource(ctx, R.raw.gestures);
      mLibrary.load();
   }

   public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
      // Matching takes stroke order and direction into account, so the same shape drawn rotated or
      // reversed can score differently.
      mLibrary.setSequenceType(GestureStore.SEQUENCE_SENSITIVE);
      mLibrary.setOrientationStyle(GestureStore.ORIENTATION_SENSITIVE);


      ArrayList<Prediction> predictions = mLibrary.recognize(gesture);
      // recognize returns predictions best first, so only index 0 is used, and with no prediction
      // nothing changes. Both branches cast the overlay to GestureSpace, so this listener must
      // only be attached to that view.
      if (predictions.size() > 0)  {
         String action = predictions.get(0).name;
         // A score above 2.2 runs the action and drops any pending tentative one. At a score of,
         // say, 1.5 the view instead shows the label and keeps the action until it is tapped.
         if (predictions.get(0).score > 2.2f) {
            ((GestureSpace)overlay).clearUnsure();
            doGesture(action, (GestureSpace)overlay);
         }
         else {
            ((GestureSpace)overlay).unsureCommand(
                  action,
                  getActionLabel(overlay.getContext(), action) + "?"
            );
         }
      }
   }
   
   /**
    * Unknown names do nothing. A known name is stored as the view's last action before its
    * operator method runs, so tapping the label later repeats it.
    */
   public void doGesture(String action, GestureSpace gestureView){
      GestureLibrarian.Gesture eGesture = GestureLibrarian.get(action);
      if (eGesture != null) {
         gestureView.setLastAction(action);

         switch(eGesture) {
            case ARRANGE_UP: mGestureOp.nodeShiftUp(); break;
            case ARRANGE_DOWN: mGestureOp.nodeShiftDown(); break;

            case ADD_NODE: mGestureOp.addNode(); break;
            case ADD_SIBLING_NODE: mGestureOp.addNodeSibling(); break;
            case REMOVE_NODE: mGestureOp.removeNode(); break;

            case TEXT_BIGGER: mGestureOp.textBigger(); break;
            case TEXT_SMALLER: mGestureOp.textSmaller(); break;

            case TEXT_STRIKE: mGestureOp.textStrike(); break;
            case TEXT_ITALIC: mGestureOp.textItalic(); break;
            case TEXT_BOLD: mGestureOp.textBold(); break;
            case TEXT_COLOUR: mGestureOp.textColour(); break;
            case TEXT_MODE: mGestureOp.textMode(); break;
            
            case UNDO: mGestureOp.undo(); break;

            case NODE_ICONS: mGestureOp.nodeIcons(); break;
            case NODE_COLOUR: mGestureOp.nodeColour(); break;
            case NODE_GRAPHIC: mGestureOp.nodeGraphic(); break;
            case NODE_NOTES: mGestureOp.nodeNotes(); break;
            case NODE_HYPERLINK: mGestureOp.nodeHyperlink(); break;
            case NODE_STYLES: mGestureOp.nodeStyles(); break;

            case COPY_NODE: mGestureOp.nodeCopy(); break;
            case CUT_NODE: mGestureOp.nodeCut(); break;
            case PASTE_NODE: mGestureOp.nodePaste(); break;
         }

      }

   }

   public void onUnsureAction(String action, GestureSpace gestureView) {
      doGesture(action, gestureView);
   }
   
   /**
    * A known name gives its localized title plus the padding string; any other name shows as the
    * raw name in angle brackets.
    */
   private String getActionLabel(Context ctx, String action) {
      String puncutationPadding = ctx.getString(R.string.gestures_punctuation_padding);
      GestureLibrarian.Gesture eGesture = GestureLibrarian.get(action);
      if (eGesture != null) {
         return eGesture.getTitle(ctx) + puncutationPadding;
      }
      else {
         return "<"+action+"?>";
      }
   }

   public void onRepeatAction(String action, GestureSpace gestureView) {
      doGesture(action, gestureView);
   }
}
