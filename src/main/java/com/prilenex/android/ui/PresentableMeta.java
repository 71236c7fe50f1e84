/*
 * Wraps a Meta with modified and local flags and a set of State classes that starts empty. getUri
 * and getCheckedOut read through to the wrapped item.
 */
package com.prilenex.android.ui;

import android.net.Uri;

import com.prilenex.android.manager.state.State;
import com.prilenex.android.manager.uri.Meta;

import java.util.HashSet;
import java.util.Set;

/**
 * This is container for presentation only options over basic Meta object
 * 
 */
public class PresentableMeta {

	private Meta item;
	boolean modified;
	final Set<Class<? extends State>> states;
	boolean local;

	public PresentableMeta(Meta item, boolean modified, boolean local) {
		this.item = item;
		this.modified = modified;
		this.states = new HashSet<Class<? extends State>>();
		this.local = local;
	}
	
	/**
	 * Copies the Meta via Meta.copy and puts the states into a new HashSet, so later changes to
	 * the copy's states do not reach the source.
	 */
	public PresentableMeta(PresentableMeta presentableItem) {
		this.item = Meta.copy(presentableItem.getItem());
		this.modified = presentableItem.isModified();
		this.states = new HashSet<Class<? extends State>>(presentableItem.getStates());
		this.local = presentableItem.isLocal();
	}

	public Meta getItem() {
		return item;
	}

	public Uri getUri() {
		return item.getUri();
	}

	/**
	 * Returns the live set; callers add and remove states on it directly.
	 */
	public Set<Class<? extends State>> getStates() {
		return states;
	}

	public void setItem(Meta item) {
		this.item = item;
	}

	public boolean isModified() {
		return modified;
	}
	
	public boolean getCheckedOut() {
		return item.isCheckedOut();
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}
	
	public void setLocal(boolean isLocal) {
		this.local = isLocal;
	}

	public boolean isLocal() {
		return local;
	}
}
