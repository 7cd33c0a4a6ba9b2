/*
 * Holds an inclusive range of code points and checks whether a single code point, or both ends of
 * another range, fall inside it; the constructor rejects a start greater than the end.
 */
package com.drametix.token.unicode;

import com.drametix.token.TokenException;

public class CodePointRange {
	
	int start = 0;
	int end = 0;
	
	
	/**
	 * Equal start and end are accepted and give a one-point range; only a start above the end
	 * throws.
	 */
	CodePointRange(int rangeStart, int rangeEnd) throws TokenException {
		this.start = rangeStart;
		this.end = rangeEnd;
		if (rangeStart > rangeEnd)
			throw new TokenException (String.format("The CodePointRange.root value, 0x%x, must be less than the CodePointRange.tonic value, 0x%x.", rangeStart, rangeEnd));
		
	}
	
	/**
	 * Both bounds count as inside: for 12352 to 12447, both 12352 and 12447 return true.
	 */
	boolean includes(int cp)
	{
		return ((cp >= this.start) && (cp <= this.end));
	}

	/**
	 * Tests the other range's start first, then its end, and throws a TokenException naming
	 * blockName for the first bound outside this range. It never returns false. Checking the two
	 * ends is enough because both ranges are contiguous.
	 */
	boolean validateRangeWithin(String blockName, CodePointRange range)	throws TokenException {

		String t;
		if (this.includes(range.start) == false)
		{
			t = String.format("For the code point block, %s, the range of code points is 0x%x to 0x%x, inclusive.  ", blockName, this.start, this.end);
			t += String.format("The base CodePointRange value, 0x%x, is not within boundaries of this code point!!", range.start);
			throw new TokenException(t);
			
		}
		if (this.includes(range.end) == false)
		{
			t = String.format("For the code point block, %s, the range of code points is 0x%x and 0x%x, inclusive.  ", blockName,  this.start, this.end);
			t += String.format("The tonic CodePointRange value, 0x%x, is not within boundaries of this code point!!", range.end);
			throw new TokenException(t);
			
		}
		
		return true;
	}
}
