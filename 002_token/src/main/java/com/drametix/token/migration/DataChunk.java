/*
 * Holds one chunk of rows, each an ArrayList of cell values, and later turns them into a
 * column-major String array. Rows arrive as value lists through addRow, or as text through
 * addLine, which splits by the configured delimiter or, when none is set, by configured column
 * positions. columnCount tracks the widest row so far; it pads blank and short delimited lines and
 * sizes formattedRows.
 */
package com.drametix.token.migration;

import java.util.ArrayList;

class DataChunk extends ArrayList {
	protected MigrationSettings settings	= null;
	protected int				chunkNumber	= -1;
	protected int				columnCount	= 0;
	protected String[][]		formattedRows = null;
	public DataChunk(int chunkNumber) {
		this.settings = MigrationSettings.getInstance();
		this.chunkNumber	= chunkNumber;
	}
	/**
	 * An empty line becomes columnCount empty strings, matching the widest earlier row; short
	 * lines are padded the same way.
	 */
	private ArrayList parseDelimited(String line) {

		int index=0;
		String value = null;
		ArrayList result = new ArrayList();
		CsvTokenizer tok = null;
		tok = new CsvTokenizer(settings.getColumnDelimiter(), settings.getQuoteCharacter(), settings.getEscapeCharacter());
		if (line.equalsIgnoreCase("")) {
			for(int i=0; i<columnCount; i++) {
				result.add(index,"");
				index++;
			}
			return result;
		}
		tok.setLine(line);
		while ((value = tok.nextField()) != null) {
			result.add(index,value);
			index++;
		}
		if (index < columnCount) {
			for(int i=index; i<columnCount; i++) {
				result.add(i,"");
			}
		}
		return result;
	}
	/**
	 * Column n spans getColumnStart(n) to getColumnEnd(n) inclusive, clipped to the line end:
	 * start 0 and end 4 on "HelloWorld" give "Hello". A negative start or end ends the list, but
	 * only one negative, or end below start, throws. A start beyond the line gives an empty
	 * string.
	 */
	private ArrayList parsePositional(String line) throws Exception {
		int index=0;
		int start = -1;
		int end = -1;
		String value = null;
		ArrayList result = new ArrayList();
		while(true) {
			start = settings.getColumnStart(index);
			end = settings.getColumnEnd(index);
			if(end >line.length()){
				end = line.length(); 
			}	
			if (line.length() == 0) {
				for(int i=0; i<columnCount; i++) {
					result.add(index,"");
					index++;
				}
				return result;
			}
			if ((start >=0) && (end >=0)) {
			
				try {
					if(end == line.length() ){
						value = line.substring(start, end);
					}
					else{
						value = line.substring(start, end + 1);
					}
				} catch (Exception e) {
					if (e instanceof IndexOutOfBoundsException) {
						result.add(index,"");
						index++;
					 continue;
					}
				} 
			} else {
				if ((start < 0) && (end>=0) || ((end < 0) && (start>=0)) || (end < start)) {
				 throw new Exception("Invalid positional configuration for column " + index);
				}
				break;
			}
			result.add(index,value);
			index++;
			}
		return result;
	}
	/**
	 * Inserts at the given row position and widens columnCount when this row is longer.
	 */
	public void addRow(int index,ArrayList array) throws Exception {
		if (array.size() > columnCount) {
			columnCount = array.size();
		}
		super.add(index,array);
	}
	public void addLine(int index,String line) throws Exception {
		String value = null;
		ArrayList result = null;
		if (settings.getColumnDelimiter() != null) {
			result = parseDelimited(line);
		} else {
			result = parsePositional(line);
		}
		if (result.size() > columnCount) {
			columnCount = result.size();
		}
		super.add(index,result);
	}
	public void formatRows() throws Exception {
		String value = null;
		boolean	justSpaces = false;
		ArrayList row = null;
		if (formattedRows != null) {
			throw new Exception("Chunk already formatted.");
		}
		if (columnCount == 0) {
			throw new Exception("No data found.");
		}
		// Transposes rows into formattedRows[column][row]; missing cells of short rows stay null,
		// and present cells must already be Strings.
		formattedRows = new String[columnCount][];
		for(int i=0; i<columnCount; i++) {
			formattedRows[i] = new String[size()];
			for(int j=0; j<size(); j++) {
				row = (ArrayList)get(j);
				if (i < row.size()) {
					value = (String)row.get(i);
				} else {
					value = null;
				}
				formattedRows[i][j] = value;	
			}
		}
	} 
	/**
	 * Same transposition, but cells are converted with toString, null cells become empty strings
	 * and missing cells stay null.
	 */
	public void formatRowsAsStrings() throws Exception {
		String value = null;
		boolean	justSpaces = false;
		ArrayList row = null;
		if (formattedRows != null) {
			throw new Exception("Chunk already formatted.");
		}
		if (columnCount == 0) {
			throw new Exception("No data found.");
		}
		formattedRows = new String[columnCount][];
		for(int i=0; i<columnCount; i++) {
			formattedRows[i] = new String[size()];
			for(int j=0; j<size(); j++) {
				row = (ArrayList)get(j);
				if (i < row.size()) {
					if(row.get(i)!=null)
					value = row.get(i).toString();
					else
					value ="";
				} else {
					value = null;
				}
				formattedRows[i][j] = value;	
			}
		}
	}
}
