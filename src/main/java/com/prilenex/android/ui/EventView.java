/*
 * A TextView that shows the name of the state carried by each state enter or exit event it
 * observes; it also holds a URI set through setRepresents.
 */
package com.prilenex.android.ui;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.TextView;

import com.prilenex.android.manager.state.event.OnEnterStateEvent;
import com.prilenex.android.manager.state.event.OnExitStateEvent;

import roboguice.event.Observes;

public class EventView extends TextView {

	@SuppressWarnings("unused")
	Uri represents;

	public EventView(Context ctx) {
		super(ctx);
	}

	public EventView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
	}

	public void setRepresents(Uri represents) {
		this.represents = represents;
	}

	/**
	 * Enter and exit both show the event's state name, so the text follows the last state event
	 * received.
	 */
	public void onEnter(@Observes OnEnterStateEvent event) {
		setText(event.getState().getName());
	}

	public void onExit(@Observes OnExitStateEvent event) {
		setText(event.getState().getName());
	}

}
