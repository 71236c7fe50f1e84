/*
 * Builds a vertical LinearLayout, using the activity's application context, that holds one button
 * whose click handler does nothing.
 */
package com.prilenex.android.mapping.views;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class TaskDialog {
	
	public boolean cancelled = false;
	
	
	
	@SuppressWarnings("unused")
	private static final String TAG = "TaskDialog";

	public static View createView(Activity act) {
		
		Context ctx = act.getApplicationContext();
		
		LinearLayout layout = new LinearLayout(ctx);
		layout.setOrientation(LinearLayout.VERTICAL);
		
		Button startDateButton = new Button(ctx);
		startDateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
			}
		});
		
		layout.addView(startDateButton);
        
		
		
		return layout;
	}
}
