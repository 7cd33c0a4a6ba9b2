package com.drametix.token;

import java.security.SecureRandom;

/**
 * Generates random date token values in one of three formats: month-day-year
 * (1), day-month-year (2) or year-month-day (3). The year always has four
 * digits.
 * 
 */

class DateTokenGenerator
{

	/**
	 * Starting year from which to generate the dates
	 */
	private int minYear = 1800;
	/**
	 * The latest year to include.
	 */
	private int maxYear = 2500;
	/**
	 * The starting year
	 */

	private int startYear = minYear;
	/**
	 * The ending year
	 */
	private int endYear = maxYear;
	/**
	 * Ending year - starting year
	 */
	private int yearRange = (endYear - startYear);
	/**
	 * The date format.
	 */
	private int format;

	/**
	 * The array containing the days of each month. February's days are the
	 * non-leap-year assumption.
	 */
	private static final int[] daysInMonth = { 0, // first element not used
			31,
			28,
			31,
			30,
			31,
			30,
			31,
			31,
			30,
			31,
			30,
			31 };
	/**
	 * The random number generator to use for generating the date number.
	 */
	private SecureRandom random;

	/**
	 * The constructor.
	 * 
	 * @param randomNumberGenerator
	 *            The random number generator to use for generating the date
	 *            value components (Month, Day, Year).
	 * @param dateFormat
	 *            The format the date is to be returned in.
	 * @throws TokenException
	 */
	public DateTokenGenerator(SecureRandom randomNumberGenerator, int dateFormat)
			throws TokenException
	{
		// set the random number generator being used to create the date.
		random = randomNumberGenerator;
		// Invalid formats are rejected here, so every constructed instance holds 1, 2 or 3.
		setFormat(dateFormat);
	}

	/**
	 * Validating format for the setter.
	 * 
	 * @param dateFormat
	 * @throws TokenException
	 */
	private void setFormat(int dateFormat) throws TokenException
	{

		// Only 1 (month-day-year), 2 (day-month-year) and 3 (year-month-day) are accepted.
		if (dateFormat == 1
				|| dateFormat == 2
				|| dateFormat == 3)
			this.format = dateFormat;
		else
			throw new TokenException("Invalid format value: " + dateFormat);

	}

	/**
	 * Call this method to generate a random date value in the configured
	 * format.
	 * 
	 * @param separator1
	 *            The code point of the separator placed between the first and
	 *            second parts of the date, such as - or /.
	 * @param separator2
	 *            The code point of the separator placed between the second and
	 *            third parts of the date.
	 * @return A date to the caller.
	 * @throws TokenException
	 */
	public String generate(int separator1, int separator2)
			throws TokenException
	{

		// yearRange is 700, so years fall in 1800 to 2499 and the end year itself is never drawn.
		int year = random.nextInt(yearRange) + startYear;
		int month = random.nextInt(12) + 1;
		// February 29 moves the year instead of the day. February 30 or 31 redraws the day from 1
		// to 28, and the 31st of a 30-day month redraws it from 1 to 30.
		int day = random.nextInt(31) + 1;

		// Adjust the leapyears.
		// Reset the day value if it is greater than the last day of the month.
		if (day == 29 && month == 2)
			// Move the year to a leap year.
			// This is just a simple leap year calculation. The actual
			// calculation is more complicated
			year = adjustForLeapYear(year);
		else if (day > 28 && month == 2)
			day = random.nextInt(28) + 1;
		else if (day == 31
				&& day != DateTokenGenerator.daysInMonth[month])
			day = random.nextInt(30) + 1;

		switch (format)
		{
		case 1:
			return formatMonthDayYear(month, day, year, separator1, separator2);
		case 2:
			return formatDayMonthYear(day, month, year, separator1, separator2);
		case 3:
			return formatYearMonthDay(year, month, day, separator1, separator2);
		default:
			throw new TokenException("Unknown date format: " + format);
		}

	}

	/**
	 * This method formats the passed in parameters into month, day, year format
	 * '##-##-####.
	 * 
	 * @param month
	 * @param day
	 * @param year
	 * @param frstSeparator
	 * @param scnd_separator
	 * @return the formatted date.
	 */
	private String formatMonthDayYear(int month, int day, int year,
			int frstSeparator, int scnd_separator)
	{
		java.lang.StringBuilder date = new java.lang.StringBuilder();
		// pad this if need be.
		if (month < 10)
			date.append("0");
		date.append(month);
		// Separators are code points, so any character works. For example, month 3, day 7, year
		// 1999 with '-' and '/' gives "03-07/1999".
		date.appendCodePoint(frstSeparator);
		// pad this if need be.
		if (day < 10)
			date.append("0");
		date.append(day);
		date.appendCodePoint(scnd_separator);
		// year will always be four digits
		date.append(year);
		return date.toString();
	}

	/**
	 * This method formats the passed in parameters into day, month, year format
	 * '##-##-####.
	 * 
	 * @param parmDay
	 * @param parmMonth
	 * @param year
	 * @param frstSeparator
	 * @param scndSeparator
	 * @return The date value with the pieces inserted correctly according to
	 *         the format specified.
	 */
	private String formatDayMonthYear(int parmDay, int parmMonth, int year,
			int frstSeparator, int scndSeparator)
	{
		java.lang.StringBuilder date = new java.lang.StringBuilder();
		// pad this if need be.
		if (parmDay < 10)
			date.append("0");
		date.append(parmDay);
		date.appendCodePoint(frstSeparator);
		// pad this if need be.
		if (parmMonth < 10)
			date.append("0");
		date.append(parmMonth);
        date.appendCodePoint(scndSeparator);
        // year will always be four digits
		date.append(year);
		return date.toString();
	}

	/**
	 * This method formats the year, month, day where year is always four digits
	 * yyyy-mm-dd.
	 * 
	 * @param year
	 * @param parmMonth
	 * @param parmDay
	 * @param frstSeparator
	 * @param scndSeparator
	 * @return the formatted date
	 */
	private String formatYearMonthDay(int year, int parmMonth, int parmDay,
			int frstSeparator, int scndSeparator)
	{
		java.lang.StringBuilder date = new java.lang.StringBuilder();
		// year will always be four digits
		date.append(year);
		date.appendCodePoint(frstSeparator);
		// pad this if need be.
		if (parmMonth < 10)
			date.append("0");
		date.append(parmMonth);
		date.appendCodePoint(scndSeparator);
		// pad this if need be.
		if (parmDay < 10)
			date.append("0");
		date.append(parmDay);
		return date.toString();
	}

	/**
	 * This is just a simple leap year calculation
	 * 
	 * @param year
	 *            The year for which a determination is to be made.
	 * @return adjusted the value of the passed in year
	 */
	public int adjustForLeapYear(int year)
	{

		int adjusted = year;

		// Rounds down to a multiple of four. For example, 2023 becomes 2020 and 2499 becomes 2496.
		adjusted = adjusted - (adjusted % 4);

		// Below startYear + 4, which is 1804, a century year moves forward, so 1800 becomes 1808.
		// Other century years move back four, so 1900 becomes 1896 and 2000 becomes 1996.
		if ((adjusted % 100) == 0)
			// Century years are moved forward by 8 years near the start
			// year and back by 4 years otherwise.
			adjusted -= ((adjusted < (startYear + 4)) ? -8 : 4);

		return adjusted;
	}

}
