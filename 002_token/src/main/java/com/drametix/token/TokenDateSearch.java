package com.drametix.token;

import java.util.Calendar;

/**
 * Finds tokens by creation date for one creator and one token kind.
 */
interface TokenDateSearch {

	/** 
	 * A search for tokens having a given creation date
	 */
	String [] findTokens ( String creatorID, Calendar theDate, String tokenKind )
		throws TokenException;

	/** 
	 * A search for tokens having a given creation date range
	 */
	String [] findTokens ( String creatorID, Calendar startDate,
			       Calendar endDate, String tokenKind, int timeOutMilliSeconds )
		throws TokenException;

	

}
