/*
 * Sorts listings in this order: entries with the "system" scheme first, then folders before other
 * types, folders by case-insensitive name, then starred entries, then the newest modification
 * first.
 */
package com.prilenex.android.manager.uri.impl;

import com.prilenex.android.manager.uri.Meta;

import java.util.Comparator;

public class MetaComparator implements Comparator<Meta> {

	@Override
	public int compare(Meta lhs, Meta rhs) {
		
		if (lhs.getUri().getScheme().equals("system") 
				&& !rhs.getUri().getScheme().equals("system"))
			return -1;
		else if (rhs.getUri().getScheme().equals("system") 
				&& !lhs.getUri().getScheme().equals("system"))
			return 1;
		else if (lhs.getType().equalsIgnoreCase("folder") 
				&& !rhs.getType().equalsIgnoreCase("folder")) 
			return -1;
		else if (rhs.getType().equalsIgnoreCase("folder") 
				&& !lhs.getType().equalsIgnoreCase("folder"))
			return 1;
		else if (lhs.getType().equalsIgnoreCase("folder") 
				&& rhs.getType().equalsIgnoreCase("folder"))
			return lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
		else if (lhs.isStarred() && !rhs.isStarred())
			return -1;
		else if (rhs.isStarred() && !lhs.isStarred())
			return 1;
		else {
			
			// The right side minus the left puts newer items first: lhs 200 and rhs 100 give -100,
			// so the method returns -1. The sign is mapped to -1, 0 or 1 so the long difference is
			// never cut down to an int.
			long v = rhs.getModified()-lhs.getModified();
			
			if (v < 0)
				return -1;
			else if (v > 0)
				return 1;
			else 
				return 0;
		}
	}

}
