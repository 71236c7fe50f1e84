/*
 * Lays out and paints a node's task details: a task icon, optional priority and progress marker
 * icons, and bold-labelled detail lines for assignee, project, start and end. applyStyle sets the
 * text paint from a NodeStyle. calcRect then builds the detail lines and fills taskIconRect,
 * priorityIconRect, progressIconRect, textRect and the overall bounds. draw paints into those
 * rects, shifted by bounds.left and bounds.top, so calcRect has to run before draw and again
 * whenever the task changes. Marker tasks get only the marker icons.
 */
package com.prilenex.android.mapping.views.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Layout;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.prilenex.android.mapping.App;
import com.prilenex.android.mapping.models.NodeModel;
import com.prilenex.android.mapping.models.NodeStyle;
import com.prilenex.android.mapping.models.TaskModel;
import com.prilenex.android.util.Logger;

import java.text.DateFormat;
import java.util.ArrayList;

/**
 * Draws a node's task information: priority and progress markers,
 * the task icon and the detail lines.
 */
public class TaskGraphic extends Graphic
{
	
	/**
	 * Spacing and marker slot sizes are scaled from density-independent units per instance;
	 * ICON_WIDTH and ICON_HEIGHT size the priority and progress slots, while the task icon's size
	 * comes from its bitmap.
	 */
	private int MULTILINE_SPACING = App.dpiScale(2);
	private int ICON_SPACING = App.dpiScale(3);
	private int ICON_WIDTH = App.dpiScale(16);
	private int ICON_HEIGHT = App.dpiScale(16);
	
	private final NodeModel node;
	private TextGraphic title;
	private Bitmap taskIcon;
	private Bitmap taskChangedIcon;
	private Rect taskIconRect;
	private Rect priorityIconRect;
	private Rect progressIconRect;
	private Rect textRect;
	/**
	 * Detail lines rebuilt by setDisplayText on each calcRect; draw walks the same array, so
	 * layout and painting stay line for line in step.
	 */
	private Spanned[] displayText;
	private int mTextSize;
	private int mTextColour;
	
	private Paint mPaint;

    public TaskGraphic(NodeModel node)
    {
        super();
        this.node = node;
        bounds = new Rect();
        taskIconRect = new Rect();
        priorityIconRect = new Rect();
        progressIconRect = new Rect();
        textRect = new Rect();
        // Both bitmaps come from the shared icon cache; calcRect reads taskIcon's size, and draw
        // uses the changed variant when the task's change mask is non-zero.
        taskIcon = App.iconBitmaps.get("internal_dynamic_task");
        taskChangedIcon = App.iconBitmaps.get("internal_dynamic_task_changed");
        mPaint = new Paint();
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setSubpixelText(true);
        mPaint.setTypeface(Typeface.DEFAULT);
        mPaint.setColor(0xFF333333);
    }
    
    public void applyStyle(NodeStyle style)
    {
        mTextSize = style.textSize;
        mTextColour = style.textColour;
        mPaint.setColor(mTextColour);
        // Detail text is 2 units smaller than the node text but never below 12: a style size of 18
        // gives dpiScale(16), a size of 10 gives dpiScale(12).
        mPaint.setTextSize(Math.max(App.dpiScale(mTextSize - 2), App.dpiScale(12)));
    }
    
    public void calcRect()
    {
    	setDisplayText();
    	Rect newBounds = new Rect();
    	
    	// Every rect is reset on each call because the steps below grow them with += and offset
    	// them relative to each other.
    	bounds.setEmpty();
    	taskIconRect.setEmpty();
        priorityIconRect.setEmpty();
        progressIconRect.setEmpty();
        textRect.setEmpty();
        
        // Marker tasks have no task icon.
        if (!getTask().isMarkerTask())
        {
	        taskIconRect.right = taskIcon.getWidth();
	        taskIconRect.bottom = taskIcon.getHeight() + ICON_SPACING;
        }

		// The marker row starts directly under the task icon, or at 0 for marker tasks; each
		// marker slot is one icon plus spacing, and stays empty when its field is null.
		priorityIconRect.offset(0, taskIconRect.bottom);
		
		if (getTask().getPriority() != null)
		{
			priorityIconRect.right += ICON_WIDTH + ICON_SPACING;
			priorityIconRect.bottom += ICON_HEIGHT + ICON_SPACING;
		}
	
		// Progress sits right of the priority slot, so with both present the row is 2 *
		// (ICON_WIDTH + ICON_SPACING) wide.
		progressIconRect.offset(priorityIconRect.right, priorityIconRect.top);

	    if (getTask().getProgress() != null)
	    {
	    	progressIconRect.right += ICON_WIDTH + ICON_SPACING;
			progressIconRect.bottom += ICON_HEIGHT + ICON_SPACING;
	    }

	    int deltaX;
		
		// Width difference between the marker row and the task icon.
		deltaX = Math.abs(progressIconRect.right - taskIconRect.right);
		
		if (progressIconRect.right > taskIconRect.right)
		{
			// Markers are wider; centre the task icon above them.
			taskIconRect.offset(deltaX/2, 0);
		}
		else
		{
			progressIconRect.offset(deltaX, 0);
		}
	    
		// Text starts right of whichever of the icon or the marker row reaches further, plus
		// spacing.
		textRect.offset(Math.max(progressIconRect.right, taskIconRect.right) + ICON_SPACING, 0);
		
		// Marker tasks show no assignee, project or start/end details.
		if (!getTask().isMarkerTask())
		{
			for (int i = 0; i < displayText.length; i++)
			{
				String measure = displayText[i].toString();

				// Empty lines are measured with a placeholder so they still take up height.
				if (displayText[i].length() == 0)
					measure = "a";

				// Lines are measured with fake bold on so the bold labels are not under-measured,
				// then bold is switched back off for the paint's normal state.
				mPaint.setFakeBoldText(true);
				mPaint.getTextBounds(measure, 0, measure.length(), newBounds);
				mPaint.setFakeBoldText(false);

				// One scaled unit of padding; textRect widens to the longest line and grows in
				// height by each line plus spacing.
				int width = newBounds.width() + App.dpiScale(2);
				int height = newBounds.height();

				if (textRect.width() < width)
					textRect.right = textRect.left + width;

				textRect.bottom += MULTILINE_SPACING + App.dpiScale(1);
				textRect.bottom += height;
			}
		}
		
        // Set the rect width.
        bounds.right = bounds.left + textRect.right;

		// Set the bottom level of the 'bounds'.
		int markerBottom = Math.max(priorityIconRect.bottom, progressIconRect.bottom);
		// Example: markers reach 38 and text 26, so bounds is 38 high and the text block is then
		// moved down (38 - 26) / 2 = 6 to centre it.
		bounds.bottom = bounds.top + Math.max(markerBottom, textRect.bottom);
        
		// Put the text rect in the centre.
		textRect.offset( 0, bounds.top + (bounds.height() - textRect.height()) / 2 );
    }
    
    /**
     * Paints the progress and priority markers, then for ordinary tasks the task icon and each
     * detail line, at the positions calcRect left in the rects.
     */
    public void draw(Canvas canvas, int x, int y)
    {
       	Rect newBounds = new Rect();

    	// Markers and Progress Icons
    	int cHeight = 0;
    	Bitmap markerBmp = null;
    	
    	Integer prog = getTask().getProgress();
    	
	    if (prog != null)
	    {
	    	// Progress and priority map to an icon key; a null key or a key with no cached bitmap
	    	// skips that marker, though its slot still takes space in the layout.
	    	String percentMarker = TaskModel.getPercentageMarker(prog);
	    	
	    	if (percentMarker != null)
	    		markerBmp = App.iconBitmaps.get(percentMarker);
	    		
	    	if (markerBmp != null)
	    		drawIcon(canvas, markerBmp, progressIconRect.left, progressIconRect.top);
	    }
	    
	    // Cleared so the progress bitmap is not drawn again in the priority slot when the priority
	    // lookup finds nothing.
	    markerBmp = null;
	    
	    if (getTask().getPriority() != null)
	    {
	    	String priorityMarker = TaskModel.getPriorityMarker(getTask().getPriority());
	    	
	    	if (priorityMarker != null)
	    		markerBmp = App.iconBitmaps.get(priorityMarker);
	
	        if (markerBmp != null)
	        	drawIcon(canvas, markerBmp, priorityIconRect.left, priorityIconRect.top);
	    }
	    
	    // Marker tasks show no task icon or detail lines.
	    if (!getTask().isMarkerTask())
	    {
	    	// Task Icon
	    	if (getTask().getChangeMask() == 0)
	    		drawIcon(canvas, taskIcon, taskIconRect.left, taskIconRect.top);
	    	else
	    		drawIcon(canvas, taskChangedIcon, taskIconRect.left, taskIconRect.top);

	    	// Text details
	    	if (displayText != null)
			{
				for (int i = 0; i < displayText.length; i++)
				{
					String measure = displayText[i].toString();
					Logger.log("Measure",  "measuring: " + measure);

					// Empty lines are measured with a placeholder so they still take up height.
					if (measure.length() == 0)
						measure = "a";   
					mPaint.setFakeBoldText(true);
					mPaint.getTextBounds(measure, 0, measure.length(), newBounds);
					mPaint.setFakeBoldText(false);
					// Bottom can be negative, so the offset adds on the height.
					int baseOffset = -newBounds.bottom + newBounds.height();
					
					int lineSpacing = i > 0 ?
							MULTILINE_SPACING :
							0;
					baseOffset += lineSpacing; 
					
					// Render the line off-screen first, with some headroom for the bold text.
					Bitmap temp = Bitmap.createBitmap(
							(int)(newBounds.width() * 1.2), 
							(int)(newBounds.height() * 1.2),
							Bitmap.Config.ARGB_8888);
					
					// The off-screen bitmap takes the target canvas density so drawBitmap does not
					// rescale it.
					temp.setDensity(canvas.getDensity());
					Canvas tempCanvas = new Canvas(temp);
					
					TextPaint textPaint = new TextPaint();
			        textPaint.set(mPaint);

			        // StaticLayout renders the Spanned so the bold label span shows; its wrap
			        // width is the temp bitmap width, 1.2 times the measured line.
			        StaticLayout layout = new StaticLayout(displayText[i], textPaint, temp.getWidth(),
			        		Layout.Alignment.ALIGN_NORMAL, (float)1.0, (float)0.0, false);
			        layout.draw(tempCanvas);

					// Lines stack downward from textRect.top; cHeight grows by each line's
					// measured height plus spacing.
					canvas.drawBitmap(temp, textRect.left + bounds.left,
							textRect.top + cHeight + bounds.top, mPaint);
					cHeight += newBounds.height() + MULTILINE_SPACING;
				}
			}
				
	    } 
    }
    
    /**
     * Returns false without drawing when the bitmap is missing; x and y are relative to bounds,
     * and the icon takes the canvas density first.
     */
    private boolean drawIcon(Canvas canvas, Bitmap icon, int x, int y)
    {
		if (icon == null)
			return false;

		icon.setDensity(canvas.getDensity());
		canvas.drawBitmap(icon, bounds.left + x, bounds.top + y, mPaint);

		return true;
	}
    
    private TaskModel getTask()
    {
    	return node.getTask();
    }
    
    // Builds the bold-labelled detail lines for the task's optional fields.
    private void setDisplayText()
    {
    	ArrayList<Spanned> lines = new ArrayList<Spanned>();
    	
    	// Assignee (optional)
    	if (getTask().getAssigneeName() != null)
    	{
    		// Each line is a bold label from App followed by the value, parsed by Html.fromHtml
    		// into a Spanned.
    		String assignee = String.format("<b>%s</b> %s", App.sendToTaskAssignee, getTask().getAssigneeName());
    		lines.add(Html.fromHtml(assignee));
    	}
    	
    	// Project (optional)
    	if (getTask().getContainingProjectId() != null)
    	{
    		// Presence is decided by the project id, but the line shows the project name.
    		String project = String.format("<b>%s</b> %s", App.sendToTaskProject, getTask().getContainingProjectName());
    		lines.add(Html.fromHtml(project));
    	}
    	
    	// Start (optional)
    	if (getTask().getStart() != null)
    	{
    		// Dates use the default locale's default date style.
    		String start = DateFormat.getDateInstance().format(getTask().getStart());
    		lines.add(Html.fromHtml(String.format("<b>%s</b> %s", App.sendToTaskStart, start)));
    	}
    	
    	// End (optional)
    	if (getTask().getEnd() != null)
    	{
    		String end = DateFormat.getDateInstance().format(getTask().getEnd());
    		lines.add(Html.fromHtml(String.format("<b>%s</b> %s", App.sendToTaskEnd, end)));
    	}
    	
    	// Lines are copied into a fixed array in the order added: assignee, project, start, end.
    	displayText = new Spanned[lines.size()];
        
        int i = 0;
        for (Spanned line : lines)
        	displayText[i++] = line;
    }
}
