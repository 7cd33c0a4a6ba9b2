package com.drametix.token.unicode;

import com.ingrian.internal.ilc.IngrianLogger;
import com.drametix.token.TokenException;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds custom blocks from a properties file. It is useful if a Unicode Block
 * does not have exactly what you want for your custom code point block
 */
public class BuildCustomCodePoint {
	private static final IngrianLogger logger = new IngrianLogger(
			"ingrian.token.BuildCustomCodePoint");

	// 10000 is the logger's debug level
	final boolean debugEnabled = logger.getLevel() == 10000;

	/**
	 * Creates a BuildCustomCodePoint instance
	 */
	BuildCustomCodePoint() {

	}

	/**
	 * Load data from a properties file. Each entry has the form
	 * BlockName.Method.Type=value. The supported methods are: Scope,
	 * Uppercase, Lowercase, Character, Alphanumeric. The supported types are:
	 * Range, Delimited, FromFile
	 * 
	 * Range values have the format hex-hex. Delimited values are a list of hex
	 * numbers each separated by a space. FromFile specifies a file to read,
	 * which has one hex code point per line.
	 * 
	 * @param fileName
	 *            The properties file name/path
	 * @return An ArrayList of CustomCodePointBlock objects
	 * @throws TokenException
	 *             If any problems are encountered
	 */
	ArrayList<CustomCodePointBlock> loadCodePoints(final String fileName)
			throws TokenException {
		if (debugEnabled) {
			logger.debug("build", "Adding entries from " + fileName);
		}
		CustomCodePointBlock codePointData = null;
		ArrayList<CustomCodePointBlock> codePointDataList = new ArrayList<CustomCodePointBlock>();
		// read file and parse each line out
		for (String line : readPropertyLines(fileName)) {
			if (debugEnabled) {
				logger.debug("build", "Processing the file entry, " + line);
			}
			// Exactly one '=' is required. A value containing '=' fails, and so does 'key=',
			// because split drops trailing empty strings.
			String[] tokens = line.split("=");
			if (tokens.length != 2) {
				throw new TokenException(
						"Invalid entry in "
								+ fileName
								+ ": '"
								+ line
								+ "' (too many '='s). Proper format is key=value");
			}
			tokens[0] = tokens[0].trim();
			tokens[1] = tokens[1].trim();

			// The key is Block.Method.Type, e.g. 'MyBlock.Uppercase.Range=41-5A', so block names
			// cannot contain '.'.
			String[] propertyKeyParts = tokens[0].split("\\.");
			if (propertyKeyParts.length != 3) {
				throw new TokenException(
						"Invalid TokenManager Unicode Property: " + line);
			}
			// get the appropriate codepoint data to apply code points to
			codePointData = null;
			// Lookup by block name is case-sensitive. Repeated lines for one block accumulate into
			// the same object, in file order.
			for (int i = 0; i < codePointDataList.size(); i++) {
				codePointData = codePointDataList.get(i);
				if (codePointData.getBlockName().compareTo(propertyKeyParts[0]) == 0) {
					break;
				} else {
					codePointData = null;
				}
			}
			if (codePointData == null) {
				codePointData = new CustomCodePointBlock(propertyKeyParts[0]);
				codePointDataList.add(codePointData);
			}
			applyProperty(codePointData, propertyKeyParts[1],
					propertyKeyParts[2], tokens[1]);
		}
		// Blocks compile only after every line is applied, so one block can be built from several
		// lines. Compile errors are reported with the file name prefixed.
		try {
			// Compile everything
			compileBlocks(codePointDataList);
		} catch (TokenException e) {
			throw new TokenException("Error in property file, " + fileName
					+ ": " + e.getLocalizedMessage());
		}

		return codePointDataList;
	}

	/**
	 * Applies code points to the block data. The value property type is one of
	 * the following: Range, Delimited, or FromFile.
	 * 
	 * With Range types, the value is hex-hex: the first hex number is the
	 * first code point, and the second hex number is the last code point. All
	 * intermediate code points are included. With Delimited types, the
	 * delimiter is a space and each hexadecimal number is a code point. With
	 * FromFile types, the value is a file with one hexadecimal code point per
	 * line.
	 * 
	 * Once the data is properly translated, it is added to the
	 * CustomCodePointBlock object for the appropriate type. If the type is not
	 * recognized, then a TokenException is thrown
	 * 
	 * @param codePointData
	 *            The block to add the data to
	 * @param typeNameProperty
	 *            The type name for the data. Valid are: Scope, Uppercase,
	 *            Lowercase, Character, Alphanumeric
	 * @param valueProperty
	 *            Range, Delimited, or FromFile
	 * @param value
	 *            The value(s) for the property
	 * @throws TokenException
	 *             If any error occurs
	 */
	private void applyProperty(final CustomCodePointBlock codePointData,
			final String typeNameProperty, final String valueProperty,
			final String value) throws TokenException {
		final String valuePropertyType = valueProperty;
		// The iterator is built before the method name is checked. A bad value type or value is
		// therefore reported ahead of an unknown method name.
		Iterator<Integer> codePointIterator = null;
		// Determine how to interpret the value property
		if (valuePropertyType.compareTo("Range") == 0) {
			// Range is inclusive at both ends: '41-43' yields 0x41, 0x42 and 0x43. Both ends must
			// be bare hex digits, with no '0x' prefix and no inner spaces.
			codePointIterator = new Iterator<Integer>() {
				private int current = 0;
				private int end = 0;
				{
					// Extract hex numbers
					Matcher hexExtractor = Pattern.compile(
							"([0-9A-Fa-f]+)-([0-9A-Fa-f]+)").matcher(value);
					// The start and end values should be hex-hex
					if (hexExtractor.matches()
							&& hexExtractor.groupCount() == 2) {
						// This initializer may throw the checked TokenException only because
						// applyProperty declares it. It runs when the iterator is created.
						current = Integer.valueOf(hexExtractor.group(1), 16);
						end = Integer.valueOf(hexExtractor.group(2), 16);
					} else {
						throw new TokenException("Invalid value for Range: "
								+ value);
					}
					if (current < 0) {
						throw new TokenException(
								"Invalid value: Must be > 0: " + current);
					}
					if (end < 0) {
						throw new TokenException("Invalid value: Must be > 0: "
								+ end);
					}
					if (current > end) {
						throw new TokenException("Invalid range value: "
								+ value + ". The first number, "
								+ String.format("%x", current)
								+ " must be less than the second number, "
								+ String.format("%x", end));
					}
				}

				public boolean hasNext() {
					return current <= end;
				}

				public Integer next() {
					return current++;
				}

				public void remove() {

				}
			};
		} else if (valuePropertyType.compareTo("Delimited") == 0) {
			// Values must be separated by single spaces, since two spaces yield an empty entry.
			// Parsing happens in next(), so a bad entry throws NumberFormatException after earlier
			// code points were already added.
			codePointIterator = new Iterator<Integer>() {
				private String values[] = null;
				private int index = 0;
				{
					values = value.split(" ");
				}

				public boolean hasNext() {
					return index < values.length;
				}

				public Integer next() {
					return Integer.valueOf(values[index++], 16);
				}

				public void remove() {

				}

			};
		} else if (valuePropertyType.compareTo("FromFile") == 0) {
			// The whole file is read while the iterator is built, so open and parse errors surface
			// before any code point is added.
			codePointIterator = new Iterator<Integer>() {
				ArrayList<Integer> codePoints = new ArrayList<Integer>();

				Iterator<Integer> codePointIterator = null;
				{
					BufferedReader in = null;
					int line = 0;
					int codePoint = 0;;

					try {
						in = new BufferedReader(new FileReader(value));
					} catch (Exception e) {
						throw new TokenException(
								"Unable to open Unicode custom code point file 'FromFile': "
										+ e.getLocalizedMessage());
					}
					String data = null;
					try {
						while ((data = in.readLine()) != null) {
							data = data.trim();
							// The counter advances before the skip check, so messages give the
							// physical line number, counting comments and blank lines.
							line++;
							if (data.startsWith("#") || (data.length() == 0)) {
								continue;
							}
							try {
								codePoint = Integer.valueOf(data, 16);
							} catch (NumberFormatException e) {
								throw new TokenException(
										"Failed to read value on line, "
												+ line
												+ ", in 'FromFile', "
												+ value
												+ ": "
												+ data
												+ ".  Each line should have one hexadecimal Unicode code point.");
							}
							codePoints.add(codePoint);
						}
						codePointIterator = codePoints.iterator();
					} catch (Exception e) {
						// This also catches the TokenException thrown above, so a parse error
						// arrives wrapped once more with the line number prefixed.
						throw new TokenException(
								"Error reading line, "
										+ line
										+ ", in 'FromFile' file, "
										+ value
										+ ": "
										+ e.getLocalizedMessage());
					} finally {
						try {
							in.close();
						} catch (IOException e) {

						}
					}
				}

				public boolean hasNext() {
					return codePointIterator.hasNext();
				}

				public Integer next() {
					return codePointIterator.next();
				}

				public void remove() {
				}

			};
		} else {
			throw new TokenException(
					"Unknown value type: "
							+ valuePropertyType
							+ ".  Valid types: Range, Delimited");
		}

		// Determine how to interpret the type name property
		if (typeNameProperty.compareTo("Scope") == 0) {
			while (codePointIterator.hasNext()) {
				codePointData.addUnicodeScope(codePointIterator.next());
			}
		} else if (typeNameProperty.compareTo("Uppercase") == 0) {
			while (codePointIterator.hasNext()) {
				codePointData.addCapitalLetterCodePoint(codePointIterator
						.next());
			}
		} else if (typeNameProperty.compareTo("Lowercase") == 0) {
			while (codePointIterator.hasNext()) {
				codePointData
						.addSmallLetterCodePoint(codePointIterator.next());
			}
		} else if (typeNameProperty.compareTo("Character") == 0) {
			while (codePointIterator.hasNext()) {
				try {
					codePointData.addCharacterCodePoint(codePointIterator
							.next());
				} catch (NumberFormatException e) {
					throw e;
				}
			}
		} else if (typeNameProperty.compareTo("Alphanumeric") == 0) {
			while (codePointIterator.hasNext()) {
				try {
					codePointData.addAlphanumericCodePoint(codePointIterator
							.next());
				} catch (NumberFormatException e) {
					throw e;
				}
			}

		} else {
			throw new TokenException(
					"Invalid method name: "
							+ typeNameProperty
							+ ". Valid method names are: Scope, Uppercase, Lowercase, Character");
		}
	}

	/**
	 * Compiles the specified CustomCodePointBlock objects
	 * 
	 * @param codePointDataList
	 *            The CustomCodePointBlock objects to compile
	 * @throws TokenException
	 *             If there are errors with the code points
	 */
	private void compileBlocks(
			ArrayList<CustomCodePointBlock> codePointDataList)
			throws TokenException {
		if (debugEnabled) {
			logger.debug("compileAll", "Compiling all custom code point blocks");
		}
		// Stops at the first block that fails to compile, and later blocks are left uncompiled.
		for (CustomCodePointBlock codePointData : codePointDataList) {
			codePointData.compile();
		}
	}

	/**
	 * Reads the properties file, extracting all of the properties
	 * 
	 * @param fileName
	 *            The file to read
	 * @return All of the non-empty, non-comment lines in the file
	 * @throws TokenException
	 *             If any problems reading the file
	 */
	private ArrayList<String> readPropertyLines(final String fileName)
			throws TokenException {
		if (debugEnabled) {
			logger.debug("getUnicodeProperties", "Reading properties file, "
					+ fileName);
		}

		BufferedReader in = null;
		try {
			in = new BufferedReader(new FileReader(fileName));
		} catch (Exception e) {
			throw new TokenException(
					"Unable to open Unicode properties file: "
							+ e.getLocalizedMessage());
		}

		// Load the property file and convert each line into a property

		String data = null;
		// Lines are trimmed. Only lines whose first non-blank character is '#' count as comments,
		// so a '#' later in a line stays part of the value.
		ArrayList<String> lines = new ArrayList<String>();
		try {
			while ((data = in.readLine()) != null) {
				data = data.trim();
				if (data.startsWith("#") || (data.length() == 0)) {
					continue;
				} else {
					lines.add(data);
				}
			}
		} catch (Exception e) {
			throw new TokenException("Error reading properties file: "
					+ e.getLocalizedMessage());
		} finally {
			try {
				in.close();
			} catch (IOException e) {

			}
		}
		return lines;
	}
}
