/*
 * Splits one delimited text line into fields, where a quote character hides delimiters and an
 * escape character makes the next quote or escape literal. setLine must be called before
 * nextField, which is then called repeatedly until it returns null. The position and the quote and
 * escape flags carry over between calls and are reset only by setLine.
 */
package com.drametix.token.migration;

class CsvTokenizer {
	private char	delimiter	= ',';
	private char	quoteChar	= '"';
	private char	escapeChar	= '\\';

	private boolean debugEnabled = false;

	private void debug(String msg) {
		if (debugEnabled) {
			printDebug(msg);
		}
	}
	private void printDebug(String msg) {
		System.out.println(msg);
	}

	private String	line 		= null;
	private int		position	= 0;
	private boolean	inQuotes	= false;
	private boolean	escaped		= false;

	public CsvTokenizer(String delimiter, String quoteChar, String escapeChar) { 
		this.delimiter	= delimiter.charAt(0);
		this.quoteChar	= quoteChar.charAt(0);
		this.escapeChar	= escapeChar.charAt(0);
	}
	public void setLine(String newLine) {
		debug("Input: [" + newLine + "]");
		this.line	= newLine;
		position	= 0;
		inQuotes	= false;
		escaped		= false;
	}
	/**
	 * With the default characters, the line a,"b,c",d\"e yields a, then b,c, then d"e, then null.
	 * Quote characters are dropped, and a trailing delimiter yields no empty last field.
	 */
	public String nextField() {
		String	result	= "";
		char	c			= (char)32;
		if (position >= line.length()) {
			debug("End of line detected at " + position);
			return null;
		}
		while (position < (line.length())) {
			c = line.charAt(position);
			debug("[" + position + "]=" + c);
			// Process the character
			if (c == delimiter) {
				if (! inQuotes) {
					position++;
					break;
				} else {
					// Inside of quotes, so save the char
					result += c;
				}
			} else if (c == quoteChar) {
				if ((! escaped) && inQuotes) {
					// This is the end of a quoted string
					inQuotes = false;
				} else if (! escaped) {
					// This is the start of a quoted string
					inQuotes = true;
				} else if (escaped) {
					// Actual quote character
					escaped = false;
					result += c;
				}
			} else if (c == escapeChar) {

					if (escaped) {
						escaped = false;
						result += c;
					}
					else {
					escaped = true;
					}
				
			} else {
				escaped = false;
				result += c;
			}
			position++;
		}
		debug("[" + result + "]");
		return result;
	}
}
