/*
 * Shows a modal colour picker: a hue ring with a centre swatch, an intensity bar beneath it and a
 * column of five recent-colour buttons. Touching the ring picks a hue, and the wrapper's override
 * of setColor reshapes its saturation and value from the bar's position before the swatch is
 * painted. The colour is reported through the listener given to the dialog when the user releases
 * on the swatch, taps a recent-colour button, presses back or lifts a touch that no view in the
 * window handles. The dialog dismisses itself after each report.
 */
package com.prilenex.android.mapping.views;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.prilenex.android.mapping.App;

import java.util.List;

import net.evvonor.R;

public class ColorPickerDialog
    extends Dialog
{
    
    /**
     * Caller's listener; the back key and unhandled touches call it directly, and every other path
     * reaches it through the wrapper built in onCreate.
     */
    private OnColorChangedListener mListener;
    private int                    mInitialColor;
    
    /**
     * Static, so each new dialog replaces the list for all readers; getLastColour reads it from
     * the end.
     */
    public static List<Integer>    lastColours;
    
    /**
     * Counts from the end of the list: with three entries, i = 0 gives index 2 and i = 1 gives
     * index 1. Returns 0 when the list is null or has no entry at that position, and the button
     * click handler treats 0 as "nothing to pick".
     */
    private static int getLastColour( int i )
    {
        return lastColours != null && lastColours.size() > i ? lastColours
                .get( lastColours.size() - i - 1 ) : 0;
    }
    
    public interface OnColorChangedListener
    {
        void colorChanged( int color );
    }
    
    /**
     * Draws the hue ring and the centre swatch and turns touches into colours; the swatch paint's
     * colour is the picker's current result, read by the wrapper and the dialog.
     */
    public static class ColorPickerView
        extends View
    {
        private Paint               mPaint;
        private Paint               mCenterPaint;
        private final int[]         mColors;
        private OnColorChangedListener mListener;
        
        /**
         * All three sizes are scaled once for the screen density, and onMeasure sizes the view to
         * twice the centre offsets.
         */
        private static int          CENTER_X       = App.dpiScale( 90 );
        private static int          CENTER_Y       = App.dpiScale( 90 );
        private static int          CENTER_RADIUS  = App.dpiScale( 32 );
        
        ColorPickerView( Context c, OnColorChangedListener l, int color )
        {
            super( c );
            mListener = l;
            // The first and last stops are equal, so the sweep closes without a seam and
            // interpColor returns the same colour at unit 0 and unit 1.
            mColors = new int[] { 0xFFFF0000, 0xFFFF00FF, 0xFF0000FF,
                    0xFF00FFFF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000 };
            // Centred at 0,0 because onDraw translates the canvas to the view centre before
            // drawing the ring.
            Shader s = new SweepGradient( 0, 0, mColors, null );
            
            mPaint = new Paint( Paint.ANTI_ALIAS_FLAG );
            mPaint.setShader( s );
            mPaint.setStyle( Paint.Style.STROKE );
            mPaint.setStrokeWidth( 32 );
            
            mCenterPaint = new Paint( Paint.ANTI_ALIAS_FLAG );
            
            // In the wrapper's subclass this runs the override with initialColor true, which sets
            // the intensity bar from the starting colour.
            setColor( color, true );
            
            mCenterPaint.setStrokeWidth( 5 );
        }
        
        /**
         * Set on a down inside the swatch; while true, moves only toggle the halo and an up inside
         * the swatch commits the colour.
         */
        private boolean mTrackingCenter;
        /**
         * Chooses between a fully opaque halo and a half-transparent one while the swatch is
         * tracked.
         */
        private boolean mHighlightCenter;
        
        /**
         * Base version only stores the colour in the swatch paint; subclasses adjust the colour
         * first and then call this.
         */
        protected void setColor( int col, boolean initialColor )
        {
            mCenterPaint.setColor( col );
        }
        
        @SuppressLint("DrawAllocation")
        @Override
        protected void onDraw( Canvas canvas )
        {
            // Pulls the ring in by half the stroke so the stroke's outer edge stays inside the
            // measured box, e.g. CENTER_X 90 and stroke 32 give r = 74.
            float r = CENTER_X - mPaint.getStrokeWidth() * 0.5f;
            
            canvas.translate( CENTER_X, CENTER_X );
            
            canvas.drawOval( new RectF( -r, -r, r, r ), mPaint );
            canvas.drawCircle( 0, 0, CENTER_RADIUS, mCenterPaint );
            
            // Draws a halo ring just outside the swatch, using the same paint switched to stroke
            // style.
            if( mTrackingCenter )
            {
                int c = mCenterPaint.getColor();
                mCenterPaint.setStyle( Paint.Style.STROKE );
                if( mHighlightCenter )
                {
                    mCenterPaint.setAlpha( 0xFF );
                }
                else
                {
                    mCenterPaint.setAlpha( 0x80 );
                }
                canvas.drawCircle( 0, 0, CENTER_RADIUS
                        + mCenterPaint.getStrokeWidth(), mCenterPaint );
                
                mCenterPaint.setStyle( Paint.Style.FILL );
                // Restores the colour read before the alpha change, directly on the paint so it
                // does not pass through the intensity mapping again.
                mCenterPaint.setColor( c );
            }
        }
        
        @Override
        protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
        {
            // Ignores the parent's measure specs and always asks for the fixed square that the
            // ring needs.
            setMeasuredDimension( CENTER_X * 2, CENTER_Y * 2 );
        }
        
        /**
         * Linear blend of one channel: s = 255, d = 0, p = 0.5 gives 255 + round(-127.5) = 128.
         */
        private int ave( int s, int d, float p )
        {
            return s + Math.round( p * ( d - s ) );
        }
        
        /**
         * Maps unit 0..1 onto the colour stops and blends the two neighbours channel by channel;
         * values outside the range clamp to the end stops.
         */
        private int interpColor( int colors[], float unit )
        {
            if( unit <= 0 )
            {
                return colors[0];
            }
            if( unit >= 1 )
            {
                return colors[colors.length - 1];
            }
            
            // With seven stops, unit 0.25 gives p = 1.5, so i = 1, the fraction is 0.5 and the
            // result lies halfway between stops 1 and 2.
            float p = unit * ( colors.length - 1 );
            int i = (int)p;
            p -= i;
            
            // now p is just the fractional part [0...1) and i is the index
            int c0 = colors[i];
            int c1 = colors[i + 1];
            int a = ave( Color.alpha( c0 ), Color.alpha( c1 ), p );
            int r = ave( Color.red( c0 ), Color.red( c1 ), p );
            int g = ave( Color.green( c0 ), Color.green( c1 ), p );
            int b = ave( Color.blue( c0 ), Color.blue( c1 ), p );
            
            return Color.argb( a, r, g, b );
        }
        
        @Override
        public boolean onTouchEvent( MotionEvent event )
        {
            // Touch position relative to the ring centre; inCenter tests the distance against the
            // swatch radius.
            float x = event.getX() - CENTER_X;
            float y = event.getY() - CENTER_Y;
            boolean inCenter = Math.sqrt( x * x + y * y ) <= CENTER_RADIUS;
            
            switch( event.getAction() )
            {
            // A down inside the swatch starts tracking; a down anywhere else falls through to the
            // move case, so the first touch on the ring already picks a colour.
            case MotionEvent.ACTION_DOWN:
                mTrackingCenter = inCenter;
                if( inCenter )
                {
                    mHighlightCenter = true;
                    invalidate();
                    break;
                }
            case MotionEvent.ACTION_MOVE:
                // While tracking the swatch, redraw only when the finger crosses the swatch edge.
                if( mTrackingCenter )
                {
                    if( mHighlightCenter != inCenter )
                    {
                        mHighlightCenter = inCenter;
                        invalidate();
                    }
                }
                else
                {
                    // Screen y grows downward; atan2 gives -PI..PI, and negatives wrap, e.g. -PI/2
                    // gives -0.25 and then 0.75.
                    float angle = (float)Math.atan2( y, x );
                    // need to turn angle [-PI ... PI] into unit [0....1]
                    float unit = angle / ( 2 * PI );
                    if( unit < 0 )
                    {
                        unit += 1;
                    }
                    int col = interpColor( mColors, unit );
                    setColor( col, false );
                    invalidate();
                }
                break;
            // Commits only when a tracked swatch touch is released inside the swatch; releasing
            // outside just removes the halo.
            case MotionEvent.ACTION_UP:
                if( mTrackingCenter )
                {
                    if( inCenter )
                    {
                        mListener.colorChanged( mCenterPaint.getColor() );
                    }
                    mTrackingCenter = false; // so we draw w/o halo
                    invalidate();
                }
                break;
            }
            // Consuming every event keeps this view receiving the move and up events of each
            // gesture.
            return true;
        }
        
        private static final float PI = 3.1415926f;
        
    }
    
    /**
     * Lays out the recent-colour buttons beside the picker, then a label and the intensity bar,
     * all inside a vertical scroll view.
     */
    protected static class ColorPickerWrapper
        extends LinearLayout
    {
        public LinearLayout          headerLayout;
        private ColorPickerView      cpView;
        private SeekBar              satBar;
        /**
         * Intensity position 0..98; below 50 it sets value with full saturation, and from 50 up it
         * lowers saturation with full value.
         */
        private int                  satProgress;
        /**
         * Last hue seen in a colour that had one, reused when a grey, black or white colour has
         * lost its hue.
         */
        private float                centreHue;
        private android.widget.SeekBar.OnSeekBarChangeListener sChanged;
        
        private Button               lastColour1;
        private Button               lastColour2;
        private Button               lastColour3;
        private Button               lastColour4;
        private Button               lastColour5;
        
        protected static int         PADDING = App.dpiScale( 10 );
        
        @SuppressWarnings("deprecation")
        ColorPickerWrapper( Context c, OnColorChangedListener l,
                int initialColor )
        {
            super( c );
            
            ScrollView vScroll = new ScrollView( c );
            LinearLayout vLayout = new LinearLayout( c );
            vScroll.addView( vLayout );
            vLayout.setOrientation( VERTICAL );
            setOrientation( VERTICAL );
            setMinimumWidth( ColorPickerView.CENTER_X * 2 );
            
            // Must exist before cpView is built, because the picker's constructor calls the
            // setColor override, which moves this bar.
            satBar = new SeekBar( c );
            // The range 0..98 splits at 50 between the darkening half and the whitening half used
            // by setColor.
            satBar.setMax( 98 );
            
            LinearLayout lastColoursLayout = new LinearLayout( c );
            lastColoursLayout.setOrientation( VERTICAL );
            lastColoursLayout.setPadding( 0, 0, PADDING, 0 );
            
            headerLayout = new LinearLayout( c );
            vLayout.addView( headerLayout );
            
            LinearLayout colourChoosers = new LinearLayout( c );
            colourChoosers.setPadding( PADDING, PADDING, PADDING, PADDING );
            
            createButtons( c );
            
            lastColoursLayout.addView( lastColour1 );
            lastColoursLayout.addView( lastColour2 );
            lastColoursLayout.addView( lastColour3 );
            lastColoursLayout.addView( lastColour4 );
            lastColoursLayout.addView( lastColour5 );
            
            colourChoosers.addView( lastColoursLayout );
            
            // Every colour set by the picker goes through this override, so ring touches and bar
            // moves both apply the intensity rule.
            cpView = new ColorPickerView( getContext(), l, initialColor )
            {
                
                @Override
                protected void setColor( int col, boolean initialColor )
                {
                    float[] hsv = new float[] { 0f, 0f, 0f };
                    Color.colorToHSV( col, hsv );
                    if( initialColor )
                    {
                        // Inverts the bar mapping: full saturation and value give 50*(0) + 50*(1)
                        // = 50, and saturation 0.5 with value 1 gives 25 + 50 = 75.
                        satProgress = Float.valueOf( ( 50f * ( 1 - hsv[1] ) ) + 50f * ( hsv[2] ) ).intValue();
                        satBar.setProgress( satProgress );
                    }
                    else
                    {
                        // Keeps the hue of the last coloured pick, so moving the bar away from
                        // black or white brings back a real colour.
                        if( hsv[1] == 0f || hsv[2] == 0f )
                        {
                            hsv[0] = centreHue;
                        }
                        else
                        {
                            centreHue = hsv[0];
                        }
                        // E.g. progress 24 gives value 25/49, about 0.51; progress 75 gives
                        // saturation 0.99 - 26/50 = 0.47 with value 0.99.
                        if( satProgress < 50 )
                        {
                            hsv[1] = 0.99f;
                            hsv[2] = ( Float.valueOf( satProgress + 1 ) / Float.valueOf( 49f ) );
                        }
                        else
                        {
                            hsv[1] = ( 0.99f - Float.valueOf( satProgress - 49 ) / Float.valueOf( 50f ) );
                            hsv[2] = 0.99f;
                        }
                        // Snaps the ends to opaque black or white; progress 0 gives value 1/49,
                        // about 0.02, so it becomes black.
                        if( hsv[1] >= 0.99 && hsv[2] <= 0.03 )
                        {
                            col = 0xff000000;
                        }
                        else if( hsv[1] <= 0.01 && hsv[2] >= 0.99 )
                        {
                            col = 0xffffffff;
                        }
                        else
                        {
                            col = Color.HSVToColor( hsv );
                        }
                    }
                    
                    super.setColor( col, initialColor );
                }
            };
            
            colourChoosers.addView( cpView );
            vLayout.addView( colourChoosers );
            
            sChanged = new SeekBar.OnSeekBarChangeListener()
            {
                
                @Override
                public void onStopTrackingTouch( SeekBar seekBar )
                {
                }
                
                @Override
                public void onStartTrackingTouch( SeekBar seekBar )
                {
                }
                
                @Override
                public void onProgressChanged( SeekBar seekBar, int progress,
                        boolean fromUser )
                {
                    // Stores the new position and re-applies it to the current swatch colour,
                    // keeping its hue but changing saturation or value.
                    satProgress = progress;
                    int col = cpView.mCenterPaint.getColor();
                    cpView.setColor( col, false );
                    cpView.invalidate();
                }
            };
            
            // Attached after the picker is built, so the setProgress call inside its constructor
            // does not run this listener.
            satBar.setOnSeekBarChangeListener( sChanged );
            
            TextView sText = new TextView( c );
            sText.setText( R.string.map_colour_intensity );
            sText.setPadding( PADDING, PADDING, 0, 0 );
            
            vLayout.addView( sText );
            vLayout.addView( satBar, new LinearLayout.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT ) );
            satBar.setPadding( PADDING, 0, PADDING, PADDING );
            
            addView( vScroll );
        }
        
        private void createButtons( Context c )
        {
            // Shared by the five buttons; each button's tag is its offset from the end of the
            // recent list.
            View.OnClickListener onClick = new OnClickListener()
            {
                
                @Override
                public void onClick( View v )
                {
                    int colour = getLastColour( (Integer)v.getTag() );
                    if( colour != 0 )
                    {
                        // Goes to the listener given to the picker, which in this dialog reports
                        // the colour and dismisses.
                        cpView.mListener.colorChanged( colour );
                    }
                }
            };
            
            lastColour1 = createLastColourButton( c, 0, onClick );
            lastColour2 = createLastColourButton( c, 1, onClick );
            lastColour3 = createLastColourButton( c, 2, onClick );
            lastColour4 = createLastColourButton( c, 3, onClick );
            lastColour5 = createLastColourButton( c, 4, onClick );
        }
        
        private Button createLastColourButton( Context c, int index,
                View.OnClickListener onClick )
        {
            Button lastColour = new Button( c );
            // The button colour is read once at creation, so the dialog's constructor must set the
            // list before the wrapper is built.
            lastColour.setMinimumWidth( App.dpiScale( 54 ) );
            lastColour.setTag( index );
            lastColour.setBackgroundColor( getLastColour( index ) );
            lastColour.setOnClickListener( onClick );
                
            return lastColour;
        }
    }
    
    @SuppressWarnings("deprecation")
    public ColorPickerDialog( Context context,
            OnColorChangedListener listener, int initialColor,
            List<Integer> lastColours )
    {
        super( context );
        
        mListener = listener;
        mInitialColor = initialColor;
        // Written to the static field before onCreate builds the buttons that read it.
        ColorPickerDialog.lastColours = lastColours;
    }
    
    protected ColorPickerWrapper cpWrapper;
    
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        
        // Requested before setContentView, since the platform rejects window features requested
        // after content is added.
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        
        // Wraps the caller's listener so each pick from the swatch or a recent button also closes
        // the dialog.
        OnColorChangedListener l = new OnColorChangedListener()
        {
            public void colorChanged( int color )
            {
                mListener.colorChanged( color );
                dismiss();
            }
        };
        
        cpWrapper = new ColorPickerWrapper( getContext(), l, mInitialColor );
        setContentView( cpWrapper );
        
        // In back button we want to simulate colour selection
        setOnKeyListener( new OnKeyListener()
        {
            
            @Override
            public boolean onKey( DialogInterface dialog, int keyCode,
                    KeyEvent event )
            {
                boolean consumed = false;
                // Back reports the swatch's current colour instead of cancelling; other keys
                // return false and keep their default handling.
                if( keyCode == KeyEvent.KEYCODE_BACK )
                {
                    mListener.colorChanged( cpWrapper.cpView.mCenterPaint.getColor() );
                    dismiss();
                    consumed = true;
                }
                return consumed;
            }
        } );
    }
    
    /**
     * Runs only for touches that no view in the window consumed; the picker always consumes its
     * own, so only other areas commit the colour here.
     */
    @Override
    public boolean onTouchEvent( MotionEvent event )
    {
        boolean consumed = false;
        if( event.getAction() == MotionEvent.ACTION_UP )
        {
            mListener.colorChanged( cpWrapper.cpView.mCenterPaint.getColor() );
            dismiss();
            consumed = true;
        }
        return consumed;
    }
}
