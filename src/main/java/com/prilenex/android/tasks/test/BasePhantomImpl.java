package com.prilenex.android.tasks.test;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
Implementation class for a phantom test menu. Subclasses add their own
test controls to the menu.
**/
public class BasePhantomImpl implements PhantomBridge{
	
	
	//TODO: add sub components to this, instead of adding sub components to MapPhantomImpl,
	// if possible
	
	Activity activity = null;
	ViewGroup parent = null;
	
	public BasePhantomImpl(Activity act
			              ,final ViewGroup parent){
		activity = act;	
		this.parent = parent;
		Button testButton = new Button(act);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 60);
		testButton.setLayoutParams(lp);
		testButton.setText("PHANTOM");
		testButton.setBackgroundColor(Color.GRAY);
		// The button starts as GONE, so it takes no space in the parent until something makes it
		// visible.
		testButton.setVisibility(View.GONE);
		testButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View baseStem) {
				// Each click makes a new MapPhantomImpl, whose constructor adds another PHANTOM
				// button to parent, and a new menu layout. This only works when the activity is a
				// MapActivity.
				MapPhantomImpl mapPhantom = new MapPhantomImpl(activity, parent);
				mapPhantom.buildPhantom(new LinearLayout(activity));
			}
			
		});		
		parent.addView(testButton);
	}


	/**
	Builds a menu system in test mode. Adds the menu layout to the parent
	view group together with a control to hide it.
	@param layout the menu layout to add controls to.
	**/	
	@Override
	public void buildPhantom(final LinearLayout layout){		
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.DKGRAY);
		parent.addView(layout);
		// Add control to hide menu
		Button hideMenuButton = new Button(activity);
		View.OnClickListener hideMenuButtonListener = new View.OnClickListener() { // Hide Phantom button click handler
			@Override
			public void onClick(View v) {
				// Hiding only sets the menu to GONE. The layout stays attached to parent and is
				// not reused.
				layout.setVisibility(View.GONE);				
			}				
		};		
		hideMenuButton.setOnClickListener(hideMenuButtonListener);
		hideMenuButton.setText("HIDE PHANTOM");
		layout.addView(hideMenuButton);
	}
}
