/*
 * Lays out and draws a node's title text as one or more lines. setDiplayText splits the node text
 * at line breaks, optionally word-wraps each line, and substitutes default topic text for blank
 * input. calcRect measures those lines with the styled paint to size bounds, adding room for a
 * note marker. draw(canvas, x, y) then writes each line on its baseline, using the lines calcRect
 * left in displayText, so calcRect must run first.
 */
package com.prilenex.android.mapping.views.graphics;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.prilenex.android.mapping.App;
import com.prilenex.android.mapping.models.NodeModel;
import com.prilenex.android.mapping.models.NodeStyle;

import java.util.ArrayList;
import java.util.Arrays;

public class TextGraphic extends Graphic
{
    /**
     * Extra width reserved right of the text when the node has a note.
     */
    private static final int NOTE_SPACE = App.dpiScale(16);
    public Paint mPaint;
    public NodeModel node;
    private String[] displayText;
    /**
     * Gap between consecutive lines: n lines get n - 1 gaps in calcRect.
     */
    public static int MULTILINE_SPACING = App.dpiScale(4);

    public TextGraphic(NodeModel node)
    {
    	super();
        this.node = node;
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setSubpixelText(true);
        
        // The typeface and a fixed grey are set after the style; calcRect puts the style colour
        // back when it measures.
        applyStyle(node.style);
        
        mPaint.setTypeface(Typeface.DEFAULT);
        mPaint.setColor(0xFF333333);

        bounds = new Rect();
        absBounds = new Rect();
    }
    
    public void applyStyle(NodeStyle style)
    {
    	mPaint.setFakeBoldText(style.textBold);
        mPaint.setStrikeThruText(style.textStrike);

    	mPaint.setTextSize(App.dpiScale(style.textSize));
    	mPaint.setColor(style.textColour);

    	// Italic is simulated by skewing the glyphs; -0.25 leans them to the right.
    	if (style.textItalic)
    		mPaint.setTextSkewX(-0.25f);
    	else
    		mPaint.setTextSkewX(0);
    }

    public void calcRect()
    {
    	Rect newBounds = new Rect();
    	setDiplayText();

    	bounds.setEmpty();

    	for (int i = 0; i < displayText.length; i++)
        {
            // Spaces are replaced so that their width is measured too.
            String measure = new String(displayText[i]).replaceAll(" ", "_");

            if (measure.length() == 0)
            {
                measure = "a";
            }

            mPaint.getTextBounds(measure, 0, measure.length(), newBounds);
            mPaint.setColor(node.style.textColour);
            
            int width = newBounds.width() + App.dpiScale(2); // +(2) adds one pixel left and right padding
            // Only the part above the baseline counts: with bounds top -20 and bottom 5, height 25
            // minus 5 gives 20.
            int height = newBounds.height() - newBounds.bottom;

            if (width > bounds.width())
            {
                bounds.right = bounds.left + width;
            }

            bounds.bottom += height;
        }
    	// Example: three lines add two gaps plus one scaled unit.
    	bounds.bottom += MULTILINE_SPACING * (displayText.length - 1) + App.dpiScale(1);
    	
    	if (node.hasNote())
    	{
    		bounds.right += NOTE_SPACE;
    	}
    }


	@Override
	public void draw(Canvas canvas)
	{
		// prevent base class from displaying text
	}
    /**
     * Each baseline sits at the running total of line ascents (-top) plus gaps, so the first
     * baseline is one ascent below bounds.top + y.
     */
    public void draw(Canvas canvas, int x, int y)
    {
        Rect newBounds = new Rect();
        int cHeight = 0;
        int dx = 0; // no horizontal offset

        if (displayText != null)
        {
            for (int i = 0; i < displayText.length; i++)
            {
                String measure = displayText[i];

                // Empty lines are measured with a placeholder so they still take up height.
                if (measure.length() == 0)
                {
                    measure = "a";
                }

                mPaint.getTextBounds(measure, 0, measure.length(), newBounds);
                // Bottom can be negative, so the offset adds on the height.
                int baseOffset = -newBounds.bottom + newBounds.height();
                baseOffset += i > 0 ?
                              MULTILINE_SPACING :
                              0;
                cHeight += baseOffset;
                canvas.drawText(displayText[i], bounds.left + dx + x, bounds.top + cHeight + y, mPaint);
            }
        }
    }

    public void setDiplayText()
    {
        String text = node.getText();

        // Whitespace-only text shows a default: main topic text when sDock is set, sub-topic text
        // otherwise.
        if (text.trim().length() == 0)
        {
            text = App.defaultSubTopicText;

            if (node.sDock != null)
            {
                // Main topics use their own default text.
                text = App.defaultMainTopicText;
            }
        }
        displayText = App.lineBreak(text);

        // With word wrap on, each line is wrapped on its own and the pieces are collected in
        // order, then copied back into displayText.
        if(App.wordWrap) {
            ArrayList<String> lines = new ArrayList<String>();
            for(String line : displayText) {
                displayText = App.wordWrap(line);
                lines.addAll(Arrays.asList(displayText));
            }
            displayText = new String[lines.size()];
            int i = 0;
            for(String line : lines) {
                displayText[i++] = line;
            }
             
        }
    }
}
