package com.drametix.token;

/**
 * Holds four optional fixed-width alphanumeric fields and an optional free-form custom property.
 * Both constructors call validate(), so every instance has at least one field set, and each set
 * fixed field has exactly its width.
 */
public class TokenProperty {
	
	private String priority;
	private String status;
	private String property1;
	private String property2;
	private String customTokenProperty;
	/**
	 * The widths 3 + 4 + 5 + 4 make up the 16-character fixed part built by toString() and
	 * searchCriteria(). Those methods repeat the same numbers as literals, so a change here must
	 * be made there as well.
	 */
	private final int priorityLength = 3;
	private final int statusLength  = 4;
	private final int property1Length =5;
	private final int property2Length =4;
		
	
	/**
	 * Main constructor which creates token properties with all token properties and user 
	 * defined custom token property.  Passing null for any of the fields is acceptable, 
	 * in which case those fields will be ignored.
	 * <p>
	 * <p>
	 * If all the fields (priority, status, property1, property2) and the user defined 
	 * custom token property are null then a TokenException is thrown.
	 * 
	 * @param priority
	 *            3 character alphanumeric field, or null if no priority is specified
	 * @param status
	 *            4 character alphanumeric field, or null if no status is specified
	 * @param property1
	 *            5 character alphanumeric field, or null if no property1 is specified
	 * @param property2
	 *            4 character alphanumeric field, or null if no property2 is specified
	 * @param customTokenProperty
	 *            up to 255 characters of user defined custom token property.
	 *            CustomTokenProperty is optional so it can be null.
	 * @exception TokenException
	 *     If all properties are null 
	 *     If specified value to any of the property is non conforming to rule 
	 */
	
	public TokenProperty(String priority, String status, String property1, String property2,
			String customTokenProperty) throws TokenException {
		this.priority = priority;
		this.status = status;
		this.property1 = property1;
		this.property2 = property2;
		if (customTokenProperty == null) {
			this.customTokenProperty = null;
		} else {
			// Only the custom property is trimmed. A blank value is stored as null, so "   " with
			// all other fields null fails the all-null check in validate().
			if ((customTokenProperty.trim().length() == 0))
				this.customTokenProperty = null;
			else
				this.customTokenProperty = customTokenProperty.trim();
		}
		validate();
		// The 255 limit applies to the trimmed text. It is checked after validate(), so a field
		// error is reported before a length error.
		if (this.customTokenProperty != null)
			if (this.customTokenProperty.length() > 255) {
				throw new TokenException("Invalid customTokenProperty length");
			}
	}
	
	/**  
	 * Constructor which creates token properties with all token properties and 
	 * and without user defined custom token property.  Passing null for any of the fields 
	 * is acceptable, in which case those fields will be ignored.
	 * <p>
	 * <p>
	 * If all the fields (priority, status, property1, property2)  are null 
	 * then a TokenException is thrown.
	 * 
	 * @param priority
	 *            3 character alphanumeric field, or null if no priority is specified
	 * @param status
	 *            4 character alphanumeric field, or null if no status is specified
	 * @param property1
	 *            5 character alphanumeric field, or null if no property1 is specified
	 * @param property2
	 *            4 character alphanumeric field, or null if no property2 is specified            
	 * @exception TokenException
	 *     If all properties are null 
	 *     If specified value to any of the property is non conforming to rule 
	 */
	
	public TokenProperty(String priority, String status, String property1, String property2)
			throws TokenException {
		this.priority = priority;
		this.status = status;
		this.property1 = property1;
		this.property2 = property2;
		this.customTokenProperty = null;
		validate();
	}
	
	/** Gets the value of priority field of {@link com.drametix.token.TokenProperty}
	 * @return 3 character priority or null.
	 */
	public String getPriority() {
		return priority;
	}

	/** Gets the value of status field of {@link com.drametix.token.TokenProperty}
	 * @return 4 character status or null
	 */
	public String getStatus() {
		return status;
	}

	/** Gets the value of property1 field of {@link com.drametix.token.TokenProperty}
	 * @return 5 character property1 or null
	 */
	public String getProperty1() {
		return property1;
	}

	/** Gets the value of property2 field of {@link com.drametix.token.TokenProperty}
	 * @return 4 character property2 or null
	 */
	public String getProperty2() {
		return property2;
	}
	
	/** Gets the value of customTokenProperty field of {@link com.drametix.token.TokenProperty}
	 * @return up to 255 characters custom token property or null.
	 */
	public String getcustomTokenProperty() {
		return customTokenProperty;
	}

		
	private void validate() throws TokenException {
		if ((priority == null) && (status == null) && (property1 == null) && (property2 == null) && (customTokenProperty == null))
			throw new TokenException(" All properties can't be null");
		
		if (priority != null) {
			// Fixed fields are not trimmed. Leading or trailing spaces count toward the length,
			// and any space then fails the alphanumeric check.
			if ((priority.length() == 0) || (priority.length() != priorityLength))
				//non conforming to rule
				throw new TokenException(" Invalid priority length");
			validateAlphanumeric(priority);
		}
		
		if (status != null) {
			if ((status.length() == 0) || status.length() != statusLength)
				//non conforming to rule
				throw new TokenException(" Invalid status length");
			validateAlphanumeric(status);
		}
		
		if (property1 != null) {
			if ((property1.length() == 0) || (property1.length() != property1Length))
				//non conforming to rule
				throw new TokenException("Invalid : Property1");
			validateAlphanumeric(property1);
		}	
		
		if (property2 != null) {
			if ((property2.length() == 0) || (property2.length() != property2Length))
				//non conforming to rule
				throw new TokenException("Invalid : Property2");
			validateAlphanumeric(property2);
		}
	}


	/**
	 * Only ASCII letters and digits pass. The pattern also accepts an empty string, but every
	 * caller has already rejected that through its length check.
	 */
	private void validateAlphanumeric(String str) throws TokenException {
		//non conforming to rule		
		if (!str.matches("^[a-zA-Z0-9]*$"))
		    throw new TokenException("Special chracters/blank spaces are not allowed in tokenproperty");		
	}
    
	/**
	 * Writes the 16-character fixed part, with '*' for each absent field, then appends the custom
	 * property if present. Example: priority "P01", property1 "ABCDE", custom "x", others null
	 * gives "P01****ABCDE****x".
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (priority != null)
			sb.append(priority);
		else
			sb.append(repeatChar(3, '*'));
		
		if (status != null)
			sb.append(status);
		else
			sb.append(repeatChar(4, '*'));
		
		if (property1 != null)
			sb.append(property1);
		else
			sb.append(repeatChar(5, '*'));
		
		if (property2 != null)
			sb.append(property2);
		else
			sb.append(repeatChar(4, '*'));
		
		if (customTokenProperty != null)
			sb.append(customTokenProperty);  //up to 255 characters
		return sb.toString();
	}
	
	/**
	 * A count of zero or less yields an empty string.
	 */
	private static String repeatChar(int count, char ch) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; ++i) {
			sb.append(ch);
		}
		return sb.toString();
	}
	
	/**
	 * Uses the same fixed layout as toString(), but pads absent fields with '_' and appends
	 * nothing for an absent custom property. Example: only status "ACTV" gives "___ACTV_________"
	 * (3 + 4 + 5 + 4 = 16 characters).
	 */
	public String searchCriteria()
	{
		int count = 0;
		int[] positions = new int[5];
		String[] values = new String[5];
		
		StringBuilder sb = new StringBuilder();
		if (priority != null)
		{
			positions[0] = ++count;
			values[0] = priority;
		}
		if (status != null)
		{
			positions[1] = ++count;
			values[1] = status;
		}
		if (property1 != null)
		{
			positions[2] = ++count;
			values[2] = property1;
		}
		if (property2 != null)
		{
			positions[3] = ++count;
			values[3] = property2;
		}
		if (customTokenProperty != null)
		{
			positions[4] = ++count;
			values[4] = customTokenProperty;
		}

		// count is always between 1 and 5, because validate() rejects an instance with every field
		// null. A count of 0 would match no case and return an empty string.
		switch(count)
		{
		case 1:
		case 2:
		case 3:
		case 4:
			case 5:
				for(int i=0;i<positions.length;i++)
				{
					// Only whether positions[i] is non-zero matters here.
					if (positions[i] != 0)
						sb.append(values[i]);
					else
					{
						// Index 4 has no padding branch, so a null custom property adds nothing.
						if (i==0)
							sb.append(repeatChar(3, '_'));
						if (i==1)
							sb.append(repeatChar(4, '_'));
						if (i==2)
							sb.append(repeatChar(5, '_'));
						if (i==3)
							sb.append(repeatChar(4, '_'));
					}
				}
		}
		return sb.toString();
	}
}
