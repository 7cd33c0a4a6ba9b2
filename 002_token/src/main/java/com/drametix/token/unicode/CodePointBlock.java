package com.drametix.token.unicode;

import com.drametix.token.TokenException;

import java.security.SecureRandom;
import java.util.ArrayList;

/**
 * Stores Code Point Data. It is used for validating and manipulating code
 * points encoded in Unicode. CodePointBlock encompasses another class called,
 * CodePointRange.
 */
public abstract class CodePointBlock implements ICodePointBlock {

	/**
	 * Base range of the block. Its start also determines the name returned by getBlockName.
	 */
	private CodePointRange range = null;

	/**
	 * Pool for getRandomCharacter and the fallback for letter picks. Small and capital letter adds
	 * also land here.
	 */
	private ArrayList<CodePointRange> characterRanges = null;

	/**
	 * Values excluded from every random pick. Each range added here must lie within the base
	 * range.
	 */
	private ArrayList<CodePointRange> undefinedRanges = null;

	private ArrayList<CodePointRange> capitalLetterRanges = null;

	private ArrayList<CodePointRange> smallLetterRanges = null;

	private ArrayList<CodePointRange> alphanumericRanges = null;


	/**
	 * Initializes the CodePointBlock with the first and last code point of the
	 * base range.
	 * 
	 * @param start
	 *            The start of the base range
	 * @param end
	 *            The end of the base range
	 * @throws TokenException
	 *             If there are any problems with the arguments
	 */
	CodePointBlock(final int start, final int end) throws TokenException {
		this.range = new CodePointRange(start, end);
		// All lists start empty. A pick from an empty list throws TokenException rather than
		// returning a value.
		this.characterRanges = new ArrayList<CodePointRange>();
		this.undefinedRanges = new ArrayList<CodePointRange>();
		this.capitalLetterRanges = new ArrayList<CodePointRange>();
		this.smallLetterRanges = new ArrayList<CodePointRange>();

		this.alphanumericRanges = new ArrayList<CodePointRange>();
	}

	/**
	 * Determines if the code point is in the base range of the block
	 * 
	 * @param codePoint
	 *            The code point to check
	 * @return True if the code point is in the block. False otherwise
	 */
	public boolean includes(int codePoint) {
		return range.includes(codePoint);
	}

	/**
	 * Adds a range of code points to the character code point set.
	 * 
	 * @param start
	 *            The start of the range
	 * @param end
	 *            The end of the range
	 * @throws TokenException
	 *             If there is an error with the range
	 */
	protected void addCharacterCodePoint(final int start, final int end)
			throws TokenException {
		// Character and alphanumeric ranges are not checked against the base range; only undefined
		// ranges are.
		final CodePointRange range = new CodePointRange(start, end);
		characterRanges.add(range);
	}

	/**
	 * Adds a code point to the character code point set.
	 * 
	 * @param value
	 *            The value to add
	 * @throws TokenException
	 *             If there is an error
	 */
	protected void addCharacterCodePoint(int value) throws TokenException {
		final CodePointRange range = new CodePointRange(value, value);
		characterRanges.add(range);
	}

	/**
	 * Adds a code point as a 'small letter' code point
	 * 
	 * @param value
	 *            The value to add
	 * @throws TokenException
	 *             If there are any problems with the range
	 */
	protected void addSmallLetterCodePoint(int value) throws TokenException {
		this.addSmallLetterCodePoint(value, value);
	}

	/**
	 * Adds a range as a 'small letter' code point
	 * 
	 * @param start
	 *            The start of the range to add
	 * @param end
	 *            The end of the range to add
	 * @throws TokenException
	 *             If there are any problems with the range
	 */
	protected void addSmallLetterCodePoint(final int start, final int end)
			throws TokenException {
		// Also added to the character ranges, so getRandomCharacter can return any small letter.
		final CodePointRange range = new CodePointRange(start, end);
		smallLetterRanges.add(range);
		this.addCharacterCodePoint(start, end);
	}

	/**
	 * Adds code point value as a 'capital letter'
	 * 
	 * @param value
	 *            The value to add
	 * @throws TokenException
	 *             If there are any problems
	 */
	protected void addCapitalLetterCodePoint(int value) throws TokenException {
		this.addCapitalLetterCodePoint(value, value);
	}

	/**
	 * Adds a range as a 'capital letter' to the block
	 * 
	 * @param start
	 *            The start of the range to add
	 * @param end
	 *            The end of the range to add
	 * @throws TokenException
	 *             If there are any problems with the range
	 */
	protected void addCapitalLetterCodePoint(final int start, final int end)
			throws TokenException {
		// Also added to the character ranges, so getRandomCharacter can return any capital letter.
		final CodePointRange range = new CodePointRange(start, end);
		capitalLetterRanges.add(range);
		this.addCharacterCodePoint(start, end);
	}

	/**
	 * Adds a range of code points to the alphanumeric set
	 * 
	 * @param start
	 *            The start of the range to add
	 * @param end
	 *            The end of the range to add
	 * @throws TokenException
	 *             If there are any problems
	 */
	protected void addAlphanumericCodePoint(final int start, final int end)
			throws TokenException {
		final CodePointRange range = new CodePointRange(start, end);
		alphanumericRanges.add(range);
	}

	/**
	 * Adds a code point to the alphanumeric set
	 * 
	 * @param value
	 *            The value to add
	 * @throws TokenException
	 *             If there are any problems
	 */
	protected void addAlphanumericCodePoint(int value) throws TokenException {
		final CodePointRange range = new CodePointRange(value, value);
		alphanumericRanges.add(range);
	}

	/**
	 * Adds a code point as an undefined value
	 * 
	 * @param value
	 *            The value to add
	 * @throws TokenException
	 *             If there are any problems
	 */
	protected void addUndefinedCodePoint(int value) throws TokenException {
		this.addUndefinedCodePoint(value, value);
	}

	/**
	 * Adds a range as an undefined code point value to the block.
	 * 
	 * @param start
	 *            The start of the range to add
	 * @param end
	 *            The end of the range to add
	 * @throws TokenException
	 *             If there are any problems with the range
	 */
	protected void addUndefinedCodePoint(final int start, final int end)
			throws TokenException {
		final CodePointRange range = new CodePointRange(start, end);
		// The range must lie within the base range
		this.range.validateRangeWithin(this.getBlockName(), range);
		undefinedRanges.add(range);
	}

	/**
	 * Is the codePoint an undefined code point.
	 * 
	 * @param codePoint
	 *            The code point to check
	 * @return True if the code point is undefined. False otherwise
	 */
	protected boolean isUndefinedCodePoint(int codePoint) {
		return isInRanges(codePoint, undefinedRanges);

	}

	/**
	 * Determines if a code point is in the range
	 * 
	 * @param codePoint
	 *            The code point to check
	 * @param ranges
	 *            The ranges to check
	 * @return True if the code point is in a range
	 */
	private boolean isInRanges(int codePoint,
			final ArrayList<CodePointRange> ranges) {
		if (ranges.size() == 0) {
			return false;
		}
		for (CodePointRange range : ranges) {
			if (range.includes(codePoint)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the name of the Unicode Block that this object is interested
	 * about
	 * 
	 * @return The Unicode Block of the field 'range'
	 */
	public String getBlockName() {
		// Only the start is looked up. A base range starting at 0x41 gives 'BASIC_LATIN', even if
		// the range runs into a later Unicode block.
		return Character.UnicodeBlock.of(range.start).toString();
	}

	/**
	 * Generates a random Capital Letter within the block
	 * 
	 * @param random
	 *            A secure random object to use for generating the value
	 * @return The random capital letter
	 * @throws TokenException
	 *             If any problems are encountered
	 */
	public int getRandomCapitalLetter(SecureRandom random)
			throws TokenException {
		// With no capital ranges, any character of the block is used instead.
		if (capitalLetterRanges.size() == 0) {
			return getRandomCharacter(random);
		} else {
			return pickRandomFromRanges(capitalLetterRanges, random);
		}
	}

	/**
	 * Generates a random small letter within the block
	 * 
	 * @param random
	 *            A secure random object to use for generating the value
	 * @return The random small letter
	 * @throws TokenException
	 *             If any problems are encountered
	 */
	public int getRandomSmallLetter(SecureRandom random) throws TokenException {
		// With no small letter ranges, any character of the block is used instead.
		if (smallLetterRanges.size() == 0) {
			return getRandomCharacter(random);
		} else {
			return pickRandomFromRanges(smallLetterRanges, random);
		}
	}

	/**
	 * Generates a random character within the block
	 * 
	 * @param random
	 *            A secure random object to use for generating the value
	 * @return The random character
	 * @throws TokenException
	 *             If any problems are encountered
	 */
	public int getRandomCharacter(SecureRandom random) throws TokenException {
		return pickRandomFromRanges(characterRanges, random);
	}

	/**
	 * Generates a random alpha numeric character within the block
	 * 
	 * @param random
	 *            A secure random object to use for generating the value
	 * @return The random alpha numeric value
	 * @throws TokenException
	 *             If any problems are encountered
	 */
	public int getRandomAlphanumeric(SecureRandom random) throws TokenException {
		// There is no fallback here, so with no alphanumeric ranges this throws TokenException.
		return pickRandomFromRanges(alphanumericRanges, random);
	}

	/**
	 * Picks a random value in the set of ranges. First a range is randomly
	 * picked, then a value is randomly picked in the range and returned
	 * 
	 * @param list
	 *            The range of values to choose from
	 * @param random
	 *            A secure random object to use for generating the value
	 * @return The random value
	 * @throws TokenException
	 *             If the range has no values
	 */
	private int pickRandomFromRanges(ArrayList<CodePointRange> list,
			SecureRandom random) throws TokenException {
		// A range is chosen uniformly before a value is drawn in it, so each range has equal
		// weight whatever its size. With ranges 0x41-0x5A and 0x61-0x62, each range is picked half
		// the time, so 0x61 comes up far more often than 0x41. Size 1 skips nextInt, and size 0
		// becomes -1 and throws.
		int index = list.size();
		if (index > 1) {
			index = random.nextInt(index);
		} else {
			index--;
		}
		if (index < 0) {
			throw new TokenException("CodePointBlock not defined for "
					+ getBlockName());
		}
		return pickRandomInRange(list.get(index), random);
	}

	/**
	 * Picks a random value within the range that is not undefined
	 * 
	 * @param range
	 *            The range to pick from
	 * @param random
	 *            A secure random object to generate the value
	 * @return The random value
	 */
	private int pickRandomInRange(CodePointRange range, SecureRandom random) {
		int value = 0;
		do {
			// Redraws until the value lies outside every undefined range.
			value = (int) (range.start + random.nextInt(range.end
					- range.start + 1));
		} while (this.isUndefinedCodePoint(value));

		return value;
	}

}
