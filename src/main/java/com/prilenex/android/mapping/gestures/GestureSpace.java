/*
 * A resizable, minimizable gesture overlay that draws a rounded frame, a resize dot, the current
 * command text and a help label, and routes taps on those areas. A GestureDetector fed from
 * onTouchEvent drives resizing (onDown, then onScroll, ended by ACTION_UP), minimizing and
 * restoring (onSingleTapUp), and the taps that confirm a tentative action, repeat the last one or
 * open the help dialog. GestureResponse sets the tentative and last actions, and taps hand them
 * back through a weakly held IUnsureActionHandler. onSizeChanged feeds layout into gestureRect,
 * the grab square and measureText, which sizes and places both texts.
 */
package com.prilenex.android.mapping.gestures;

import android.app.Dialog;
import android.content.Context;
import android.gesture.GestureOverlayView;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.prilenex.android.mapping.App;
import com.prilenex.android.mapping.activities.GestureHelpActivity;
import com.prilenex.android.mapping.activities.MapActivity;

import java.lang.ref.WeakReference;

import net.evvonor.R;

public class GestureSpace extends GestureOverlayView implements GestureDetector.OnGestureListener {
   private static final int GRAB_HEIGHT = App.dpiScale(40);
   private static final int COMMAND_TEXT_SIZE = App.dpiScale(20);
   private static final int HELP_TEXT_SIZE = App.dpiScale(16);

   public enum GestureState {
      MINIMIZED, NORMAL
   }

   private String unsureAction;
   private String lastAction;

   private GestureState state = GestureState.NORMAL;

   /**
    * A tap within this distance of a label's centre counts as hitting that label, even if it falls
    * outside the label's bounds.
    */
   private final int FAT_FINGER_RADIUS = App.dpiScale(32);
   private final int MINIMUM_SIZE = App.dpiScale(48);
   /**
    * Two and a half times MINIMUM_SIZE, so a MINIMUM_SIZE of 48 px gives 120 px. This is the
    * smallest side allowed while the view is not minimized.
    */
   private final int MINIMUM_COMFORTABLE_SIZE = Double.valueOf(Float.valueOf(MINIMUM_SIZE) * 2.5).intValue();

   private GestureDetector gestureDetector;
   private Paint mPaint;
   private Paint hPaint;
   private Paint grabPaint;

   private int trackingHeight;
   private boolean isResizing;
   /**
    * The activity is held weakly so the view does not keep it alive, which means getMapActivity
    * can return null.
    */
   private WeakReference<MapActivity> mapActivityRef;

   private Rect grabRect;
   private Rect gestureResizeDisplayRect;

   private Rect gestureRect;
   private Rect gestureNormalRect;
   private Paint gestureOuterPaint;
   private Paint gestureInnerPaint;

   private ShapeDrawable gestureOuterShape;
   private ShapeDrawable gestureInnerShape;

   private ShapeDrawable gestureResizeShape;

   private String showText;
   private Rect showTextBounds;

   private String helpText;
   private Rect helpTextBounds;
   private int viewHeight;
   private int viewWidth;

   private WeakReference<IUnsureActionHandler> gestureHandler;

   public GestureSpace(Context context, AttributeSet attrs, MapActivity mapActivity) {
      super(context, attrs);

      setEventsInterceptionEnabled(true);
      // Starts from the stored size. Any side smaller than MINIMUM_SIZE falls back to four times
      // MINIMUM_SIZE.
      int width = App.gestureSizePortrait.width();
      int height = App.gestureSizePortrait.height();
      if (width < MINIMUM_SIZE) {
         width = MINIMUM_SIZE * 4;
      }
      if (height < MINIMUM_SIZE) {
         height = MINIMUM_SIZE * 4;
      }
      setSize(width, height);
      setGestureStrokeAngleThreshold(360f);
      gestureDetector = new GestureDetector(context, this);

      mPaint = new Paint();
      mPaint.setFakeBoldText(true);
      mPaint.setShadowLayer(2, 2, 2, 0x55777777);
      mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
      mPaint.setTextSize(COMMAND_TEXT_SIZE);

      hPaint = new Paint();
      hPaint.setFakeBoldText(true);
      hPaint.setShadowLayer(2, 2, 2, 0x55777777);
      hPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
      hPaint.setTextSize(HELP_TEXT_SIZE);
      hPaint.setColor(0x773333ff);

      grabPaint = new Paint();
      grabPaint.setColor(0x773333ff);
      grabPaint.setStrokeWidth(2);
      grabPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
      grabPaint.setShadowLayer(2, 2, 2, 0x55777777);

      trackingHeight = 0;
      isResizing = false;
      mapActivityRef = new WeakReference<MapActivity>(mapActivity);

      grabRect = new Rect(0, 0, GRAB_HEIGHT, GRAB_HEIGHT);
      gestureResizeDisplayRect = new Rect(0, 0, GRAB_HEIGHT / 3, GRAB_HEIGHT / 3);

      gestureRect = new Rect();
      // Holds the frame size to restore when the view leaves the minimized state.
      gestureNormalRect = new Rect();
      gestureNormalRect.right = width;
      gestureNormalRect.bottom = height;

      gestureOuterPaint = new Paint();
      gestureOuterPaint.setStyle(Paint.Style.FILL);
      gestureOuterPaint.setShadowLayer(2, 2, 2, 0x55777777);
      gestureOuterPaint.setColor(0x773333ff);
      gestureOuterPaint.setStrokeWidth(2);
      gestureOuterPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

      gestureInnerPaint = new Paint();
      gestureInnerPaint.setStyle(Paint.Style.FILL);
      gestureInnerPaint.setColor(0x110000ff);

      int bezel = App.dpiScale(24);
      int deflate = App.dpiScale(4);
      int reflate = App.dpiScale(18);

      float[] outerR = new float[] { bezel, bezel, bezel, bezel, bezel, bezel, bezel, bezel };
      RectF inset = new RectF(deflate, deflate, deflate, deflate);
      float[] innerR = new float[] { reflate, reflate, reflate, reflate, reflate, reflate, reflate, reflate };

      gestureOuterShape = new ShapeDrawable(new RoundRectShape(outerR, inset, innerR));
      gestureOuterShape.getPaint().set(gestureOuterPaint);

      gestureInnerShape = new ShapeDrawable(new RoundRectShape(outerR, null, null));
      gestureInnerShape.getPaint().set(gestureInnerPaint);

      gestureResizeShape = new ShapeDrawable(new OvalShape());
      gestureResizeShape.setBounds(gestureResizeDisplayRect);
      gestureResizeShape.getPaint().set(gestureOuterPaint);

      showText = new String();
      showTextBounds = new Rect();

      helpText = context.getResources().getString(R.string.map_menu_help);
      helpTextBounds = new Rect();

      // Sets the normal text colour and measures the empty text. The view width is still 0 at this
      // point, so onSizeChanged measures the text again.
      showText(""); // also does measureText();
      clearUnsure();
      clearLast();
   }

   /**
    * Clamps both sides to the minimum for the current state and applies them as the view's minimum
    * size, so the state must already be set before this is called. Example: in NORMAL with a
    * comfortable minimum of 120, setSize(50, 400) becomes 120 x 400.
    */
   public void setSize(int width, int height) {

      int minSize = MINIMUM_COMFORTABLE_SIZE;
      if (state == GestureState.MINIMIZED) {
         minSize = MINIMUM_SIZE;
      }

      if (height < minSize) {
         height = minSize;
      }
      if (width < minSize) {
         width = minSize;
      }
      setMinimumWidth(width);
      setMinimumHeight(height);
      requestLayout();
   }

   /**
    * Minimizing saves the current frame rect and shrinks the view to a MINIMUM_SIZE square.
    * Restoring copies the saved rect back and requests that size again. Setting the state the view
    * already has does nothing.
    */
   public void setState(GestureState state) {
      if (this.state != state) {
         this.state = state;

         switch (this.state) {
            case MINIMIZED:
               gestureNormalRect.set(gestureRect);
               setSize(0, 0);
               break;

            case NORMAL:
               gestureRect.set(gestureNormalRect);
               setSize(gestureRect.width(), gestureRect.height());
               break;
         }
      }
   }

   private MapActivity getMapActivity() {
      return mapActivityRef == null ? null : mapActivityRef.get();
   }

   @Override
   protected void onDraw(Canvas canvas) {

      // All three shapes are drawn in both states; only the two texts are hidden while minimized.
      gestureInnerShape.draw(canvas);
      gestureOuterShape.draw(canvas);
      gestureResizeShape.draw(canvas);

      if(state == GestureState.NORMAL) {
         // The top of each bounds rect holds the baseline that measureText computed, not the top
         // of the glyphs.
         canvas.drawText(showText, showTextBounds.left, showTextBounds.top, mPaint);
         canvas.drawText(helpText, helpTextBounds.left, helpTextBounds.top, hPaint);
      }
   }

   /**
    * A press inside the top-right grab square starts resizing. The overlay stops intercepting
    * events and hides strokes until onTouchEvent sees ACTION_UP.
    */
   public boolean onDown(MotionEvent e) {
      int x = Math.round(e.getX());
      int y = Math.round(e.getY());
      if (grabRect.contains(x, y)) {
         isResizing = true;
         setEventsInterceptionEnabled(false);
         setGestureVisible(false);
      }
      return false;
   }

   public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
      return false;
   }

   public void onLongPress(MotionEvent e) {
   }

   /**
    * While resizing, the width is twice the finger's horizontal distance from the map's centre,
    * and the height is the map height minus the finger's raw Y; both add GRAB_HEIGHT. Example: a
    * 1000 x 1200 map with the finger at raw (800, 900) gives 600 + GRAB_HEIGHT by 300 +
    * GRAB_HEIGHT. The state field is set directly here, which leaves gestureNormalRect unchanged.
    */
   public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
      boolean handled = false;
      MapActivity mapActivity = getMapActivity();
      if (mapActivity != null && isResizing) {
         state = GestureState.NORMAL;

         int width = Math
               .round(Math.abs(e2.getRawX() - mapActivity.getMapViewWidth() / 2)) * 2
               + GRAB_HEIGHT;
         int height = mapActivity.getMapViewHeight() - Math.round(e2.getRawY()) + GRAB_HEIGHT;
         setSize(width, height);
         try {
            // Pauses the UI thread for 12 ms after each resize step; an interrupt only ends the
            // pause early.
            Thread.sleep(12);
         } catch (InterruptedException e) {

         }

         handled = true;
      }
      return handled;
   }

   public void onShowPress(MotionEvent e) {
   }

   /**
    * A tap restores a minimized view; otherwise a tap on the grab square minimizes it. A tap near
    * the command text runs the tentative action if there is one, or else repeats the last action.
    * A tap near the help label opens the help dialog, and any other tap returns false.
    */
   public boolean onSingleTapUp(MotionEvent e) {
      boolean consumed = true;

      if (state == GestureState.MINIMIZED) {
         setState(GestureState.NORMAL);
      }
      else {
         int x = Math.round(e.getX());
         int y = Math.round(e.getY());
         if (grabRect.contains(x, y)) {
            setState(GestureState.MINIMIZED);
         }
         else {
            if (unsureAction != null || lastAction != null) {
               int centreX = showTextBounds.left + showTextBounds.width() / 2;
               int centreY = showTextBounds.top + showTextBounds.height() / 2;
               long distance = Math.round(Math.hypot(x - centreX, y - centreY));
               if (showTextBounds.contains(x, y) || distance < FAT_FINGER_RADIUS) {
                  if (unsureAction != null) {
                     onForceGesture(unsureAction);
                     return consumed;
                  }
                  else if (lastAction != null) {
                     onRepeatAction(lastAction);
                     return consumed;
                  }
               }
            }

            {
               // This check still runs when the tap missed the command text, or when no action is
               // stored.
               int centreX = helpTextBounds.left + helpTextBounds.width() / 2;
               int centreY = helpTextBounds.top + helpTextBounds.height() / 2;
               long distance = Math.round(Math.hypot(x - centreX, y - centreY));
               if (helpTextBounds.contains(x, y) || distance < FAT_FINGER_RADIUS) {
                  // Choosing a gesture in the help dialog forces it, just as tapping its tentative
                  // label would, and then redraws the map.
                  GestureHelpActivity.OnGestureSelectedListener onSelected
                        = new GestureHelpActivity.OnGestureSelectedListener() {
                     @Override
                     public void gestureSelected(String action) {
                        onForceGesture(action);
                        getMapActivity().invalidateMapView();
                     }
                  };
                  Dialog gestureHelp = new GestureHelpActivity(getMapActivity(), onSelected);
                  getMapActivity().safeShowDialog(gestureHelp);
               }
                  else {
                     consumed = false;
                  }
            }
         }
      }

      return consumed;
   }

   @Override
   public boolean onTouchEvent(MotionEvent event) {
      // Resizing ends when the finger lifts. Interception and stroke display come back, and
      // cancelClearAnimation stops any pending fade of the overlay.
      if (isResizing) {
         if (event.getAction() == MotionEvent.ACTION_UP) {
            isResizing = false;
            setEventsInterceptionEnabled(true);
            setGestureVisible(true);
            cancelClearAnimation();
         }
      }
      return gestureDetector.onTouchEvent(event);
   }

   @Override
   protected void onSizeChanged(int width, int height, int oldw, int oldh) {
      super.onSizeChanged(width, height, oldw, oldh);

      // Zero sizes are ignored, so the layout fields keep their last real values.
      if (width < 1 || height < 1)
         return;

      viewHeight = height;
      viewWidth = width;

      // The frame is inset by the shadow border on its right and bottom edges.
      gestureRect.right = width - App.SHADOW_BORDER;
      gestureRect.bottom = height - App.SHADOW_BORDER;
      // Only sizes larger than MINIMUM_SIZE are stored globally, so the minimized square never
      // overwrites the saved size.
      if(width > MINIMUM_SIZE && height > MINIMUM_SIZE) {
         App.gestureSizePortrait.set(gestureRect);
      }

      gestureInnerShape.setBounds(gestureRect);
      gestureOuterShape.setBounds(gestureRect);

      if (trackingHeight == 0) {
         trackingHeight = viewHeight;
      }
      // The grab square sits in the top-right corner. The resize dot is centred horizontally
      // within it, a quarter of GRAB_HEIGHT from the top.
      grabRect.offsetTo(viewWidth - grabRect.width(), 0);

      gestureResizeDisplayRect.offsetTo(
            viewWidth - GRAB_HEIGHT / 2 - gestureResizeDisplayRect.width() / 2,
            GRAB_HEIGHT / 4 + 0
      );
      gestureResizeShape.setBounds(gestureResizeDisplayRect);

      measureText();
   }

   public void finalizeMapActivity() {

   }

   /**
    * Shrinks the command text in steps of 0.2 until it fits within 80% of the view width, or at
    * least 80% of MINIMUM_SIZE, stopping once the size is no longer above 0.4. Example: a 500 px
    * view allows 400 px. The help text keeps its set size.
    */
   private void measureText() {
      mPaint.setTextSize(COMMAND_TEXT_SIZE);
      mPaint.getTextBounds(showText, 0, showText.length(), showTextBounds);
      float m = 0.8f;
      float prettyWidth = viewWidth * m;
      prettyWidth = Math.max(prettyWidth, MINIMUM_SIZE * m);
      if (showTextBounds.width() > prettyWidth) {
         float textSize = mPaint.getTextSize();
         while (showTextBounds.width() > prettyWidth && textSize > 0.4f) {
            textSize -= 0.2f;
            mPaint.setTextSize(textSize);
            mPaint.getTextBounds(showText, 0, showText.length(), showTextBounds);
         }
      }

      hPaint.getTextBounds(helpText, 0, helpText.length(), helpTextBounds);

      // getTextBounds reports the ascent as a negative top, so the new top serves as a baseline.
      // The command text's glyphs start 10 dp below the view top, and the help baseline sits its
      // own ascent plus 2 dp above the bottom. Both texts are centred horizontally.
      showTextBounds.offsetTo(viewWidth / 2 - showTextBounds.width() / 2, Math.abs(showTextBounds.top)
            + App.dpiScale(10));

      helpTextBounds.offsetTo(viewWidth / 2 - helpTextBounds.width() / 2, Math.abs(viewHeight + helpTextBounds.top)
            - App.dpiScale(2));
   }

   public void setShowText(String text) {
      showText = text;
      measureText();
   }

   public void showText(String text) {
      mPaint.setColor(0x773333ff);
      setShowText(text);
   }

   public void setGestureHandler(IUnsureActionHandler gestureHandler) {
      this.gestureHandler = new WeakReference<IUnsureActionHandler>(gestureHandler);
   }

   /**
    * Stores the action that a tap on the text will confirm, and shows its label in a different
    * colour from the one showText sets.
    */
   public void unsureCommand(String action, String text) {
      unsureAction = action;
      mPaint.setColor(0xBB00CC00);
      setShowText(text);
   }

   /**
    * Appends to the current text and switches back to the normal text colour.
    */
   public void appendText(String extra) {
      showText(showText += extra);
   }

   /**
    * setGestureHandler must have been called, and the handler must still be reachable. The
    * tentative action is cleared only after the handler has run.
    */
   public void onForceGesture(String action) {
      IUnsureActionHandler gestureHandler = this.gestureHandler.get();
      gestureHandler.onUnsureAction(action, this);
      clearUnsure();
   }

   public void onRepeatAction(String action) {
      IUnsureActionHandler gestureHandler = this.gestureHandler.get();
      gestureHandler.onRepeatAction(action, this);
   }

   public void clearUnsure() {
      unsureAction = null;
   }

   public void clearLast() {
      lastAction = null;
   }

   public void setLastAction(String action) {
      lastAction = action;
   }
}
