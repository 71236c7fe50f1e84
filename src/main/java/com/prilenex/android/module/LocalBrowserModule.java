/*
 * Sets up the file browser's list. The subclass first adds the operator bindings through
 * bindOperator, then this module binds the text view resource id, the list adapter and one shared
 * empty list of Meta items.
 */
package com.prilenex.android.module;

import android.widget.ListAdapter;

import com.google.inject.AbstractModule;
import com.google.inject.TypeLiteral;
import com.prilenex.android.manager.uri.Meta;
import com.prilenex.android.manager.uri.UriOperator;
import com.prilenex.android.ui.impl.MetaAdapterImpl;

import java.util.ArrayList;
import java.util.List;

import net.evvonor.R;

/**
 * Guice module for the file browser
 *
 */
public abstract class LocalBrowserModule extends AbstractModule {

	@Override
	protected void configure() {
		bindOperator();
        
        // This int binding has no annotation, so any int injection point in this injector receives
        // this resource id.
        bind(int.class).toInstance(R.id.file_browser_list_textview1);
        bind(ListAdapter.class).to(MetaAdapterImpl.class);
        List<Meta> items = new ArrayList<Meta>();
        bind(new TypeLiteral<List<Meta>>() {}).toInstance(items);
	     
		
	}

	public abstract void bindOperator();
	
	public abstract UriOperator getOperator();
	
}
