/*
 * Prepares text for drawing a task's details. applyStyle copies a NodeStyle's text size and colour
 * into the paint, and setDisplayText turns the task's start and end dates into the lines kept in
 * displayText.
 */
package net.evvonor.views.graphics;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.text.DateFormat;
import java.util.ArrayList;

import net.evvonor.App;
import net.evvonor.models.NodeStyle;
import net.evvonor.models.TaskModel;

public class TaskGraphic extends Graphic {

  /**
   * Computed once when the class loads, from 4 scaled by App.dpiScale.
   */
  private static int MULTILINE_SPACING = App.dpiScale(4);

  private TaskModel mTask;
  private String[] displayText;
  private int mTextColour;
  private int mTextSize;
  private Paint mPaint;

  /**
   * Constructor
   */
  public TaskGraphic(TaskModel task) {
    mTask = task;
    bounds = new Rect();
    mPaint = new Paint();


    mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    mPaint.setSubpixelText(true);
    mPaint.setTypeface(Typeface.DEFAULT);
    // Dark grey is used until applyStyle sets the style's colour.
    mPaint.setColor(0xFF333333);
  }

  public void applyStyle(NodeStyle style) {
    mTextSize = style.textSize;
    mTextColour = style.textColour;
    mPaint.setColor(mTextColour);
    // The paint size is the style size minus 5, scaled, and never below 4. For example, textSize
    // 12 gives dpiScale(7), and textSize 5 gives max(dpiScale(0), 4) = 4.
    mPaint.setTextSize(Math.max(App.dpiScale(mTextSize - 5), 4));
    
    
  }

  public void calcRect() {
    
    
    
    
  }

  private void draw(Canvas canvas, Rect offset) {
    
  }
  
  public void setDisplayText() {
    ArrayList<String> list = new ArrayList<String>();
    
    // Make start and end dates 
    if (mTask.getStart() != null) {
      // Dates use the default locale's date format.
      DateFormat df = DateFormat.getDateInstance();
      String start = df.format(mTask.getStart());
      list.add("Start: " + start);
    }
    
    if (mTask.getEnd() != null) {
      DateFormat df = DateFormat.getDateInstance();
      String end = df.format(mTask.getEnd());
      list.add("End: " + end);
    }
    
    // The array holds 0, 1 or 2 lines, and is empty when the task has neither date.
    displayText = new String[list.size()];
    int i = 0;
    for (String s : list) {
      displayText[i] = s;
      i++;
    }
  }
  
}
