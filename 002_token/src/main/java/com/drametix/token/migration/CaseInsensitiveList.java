package com.drametix.token.migration;

import java.util.ArrayList;
import java.util.Iterator;

/*****************************************************************************
 * Data Masking Lab - CaseInsensitiveList
 * List of strings whose contains() ignores case
 * 
 *****************************************************************************/

class CaseInsensitiveList extends ArrayList {
	
	/**
	 * Overridden .contains() method
	 */
	@Override
	public boolean contains(Object arg) {
		// The argument and every element must be Strings. An empty list returns false for any
		// argument. Only contains() ignores case; other lookups such as indexOf do not.
		String arg1 = (String)arg;
		
		Iterator i = this.iterator();
		while(i.hasNext()) {
			String arg2 = (String)i.next();
			if(arg1.equalsIgnoreCase(arg2)) {
				return true;
			}
		}
		
		return false;
	}
}
