package com.drametix.token.migration;

import com.drametix.token.Utils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

/**
 * All settings for migration utility. Most settings are loaded from a properties file.
 * Credentials are supplied separately or requested from the console.
 */
final class MigrationSettings extends Properties {
	
	/**
	 * Map of Tokenization Types for Mask
	 */
	private static Hashtable tokenFormatCodes = null;

	/**
	 * Map of Log Levels
	 */
	private static Hashtable logLevelCodes = null;

	/**
	 * All settings must be requested from this singleton class
	 */
	private static MigrationSettings instance = null;

	/**
	 * Credentials are static and stay null until set from the command line or a prompt. The
	 * resolve methods treat null as not supplied.
	 */
	private static String dataSecureUser = null;

	private static String dataSecurePassword = null;

	private static String databaseUser = null;

	private static String databasePassword = null;
	
	private static String keyStorePassword = null;

	/**
	 * Cache for getOutputSequence; null until the first successful parse.
	 */
	private static int[] outputSequence = null;

	private static int defaultLogLevel = 10;
	
	/**
	 * Source and destination database credentials are filled only by the -dtd path of
	 * resolveCredentialsForMode.
	 */
	private static String sourceDbUser = null;
	private static String sourceDbPassword = null;
	private static String destDbUser = null;
	private static String destDbPassword = null;

	/**
	 * List of Integers. These are indexes of columns defined in blocks of Decryptor, Tokenizer, Detokenizer and
	 * Mask portions in the configuration file.
	 */
	private static List columnIndexes = new ArrayList();

	/**
	 * Thread limit.
	 */
	private static int threadLimit = 0;
	
	/**
	 * Batch limit.
	 */
	private static int batchLimit = 0;	
	
	/**
	 * Command line arguments, in the order given to addArgument.
	 */
	private static List arguments = new ArrayList();
	
  /**<p>
   * Locks for synchronization
   * </p>
   */
	public static final Lock lock = new ReentrantLock(true);

	static {
		
		logLevelCodes = new Hashtable();
		// Keys are matched exactly by getLogLevel; the values are the levels it returns.
		logLevelCodes.put("None", new Integer(0));
		logLevelCodes.put("Normal", new Integer(10));
		logLevelCodes.put("Verbose", new Integer(50));
		
		/**
		 * Initialize all MaskType message format types selection for
		 * Tokenization, Masking and Detokenization
		 */
		
		tokenFormatCodes = new Hashtable();
		// Names map to the numeric codes returned by the format getters, so a setting may give
		// either the name or the number.
		tokenFormatCodes.put("RANDOM_TOKEN",                             new Integer(1));
		tokenFormatCodes.put("SEQUENTIAL_TOKEN",                         new Integer(2));
		tokenFormatCodes.put("LAST_FOUR_TOKEN",                          new Integer(3));
		tokenFormatCodes.put("FIRST_SIX_TOKEN",                          new Integer(4));
		tokenFormatCodes.put("FIRST_TWO_LAST_FOUR_TOKEN",                new Integer(5));
		tokenFormatCodes.put("MASK_TOKEN",                               new Integer(6));
		tokenFormatCodes.put("FIRST_SIX_LAST_FOUR_TOKEN",                new Integer(7));
		tokenFormatCodes.put("FIXED_NINETEEN_TOKEN",                     new Integer(8));
		tokenFormatCodes.put("FIXED_TWENTY_LAST_FOUR_TOKEN",             new Integer(9));
		tokenFormatCodes.put("EMAIL_ADDRESS_TOKEN",                      new Integer(10));
		tokenFormatCodes.put("DATE_MMDDYYYY_TOKEN",                      new Integer(11));
		tokenFormatCodes.put("DATE_DDMMYYYY_TOKEN",                      new Integer(12));
		tokenFormatCodes.put("DATE_YYYYMMDD_TOKEN",                      new Integer(13));
		tokenFormatCodes.put("FIRST_SIX_LAST_FOUR_FAIL_LUHN_TOKEN",      new Integer(14));
		tokenFormatCodes.put("FIXED_FIRST_TWO_LAST_FOUR_FAIL_LUHN_TOKEN",new Integer(15));
		
		/**
    * Tokenization types for digest function profiling
    */
		tokenFormatCodes.put("SHA2_256_BASE16_TOKEN",                    new Integer(16));
		tokenFormatCodes.put("SHA2_384_BASE16_TOKEN",                    new Integer(17));
		tokenFormatCodes.put("SHA2_512_BASE16_TOKEN",                    new Integer(18));
		tokenFormatCodes.put("SHA2_256_BASE64_TOKEN",                    new Integer(19));
		tokenFormatCodes.put("SHA2_384_BASE64_TOKEN",                    new Integer(20));
		tokenFormatCodes.put("SHA2_512_BASE64_TOKEN",                    new Integer(21));
		
		
		
	} // End of static initialization

	/**
	 * Singleton constructor; use MigrationSettings.getInstance() instead.
	 *
	 * @see #getInstance()
	 */
	private MigrationSettings() {
	}

	/**
	 * Loads settings from the specified file.
	 * @param fileName Name of file to load settings from.
	 * @throws Exception The file does not exist or cannot be read.
	 */
	public void loadFromFile(String fileName) throws Exception {
		FileInputStream inputStream = new FileInputStream(fileName);
		try {
			load(inputStream);
		} finally {
			inputStream.close();
		}

		// Input.Type is checked before any prompt, so a bad settings file fails before the user is
		// asked for credentials.
		validateInputType();
		resolveCredentials();
	} // End of loadFromFile


	/**
	 * Loads settings from the specified file and resolves credentials for the given mode option.
	 * @param fileName Name of file to load settings from.
	 * @param option Mode option, e.g. -dtd.
	 * @throws Exception The file does not exist or cannot be read.
	 */
	public void loadFromFileAndMode(String fileName, String option) throws Exception{
		FileInputStream inputStream = new FileInputStream(fileName);
		try {
			load(inputStream);
		} finally {
			inputStream.close();
		}

		// This path does not check Input.Type, so getters that read it can meet a null value.
		resolveCredentialsForMode(option);
	}

	/**
	 * Validates the input type; either Delimited or Positional.
	 * @throws Exception Invalid input type.
	 */
	private void validateInputType() throws Exception {
		// Required by loadFromFile; the match below is exact.
		String key = "Input.Type";
		String value = null;

		value = (String) get(key);

		if ((value == null) || (value.length() == 0)) {
			throw new Exception(key + " must be specified.");
		}

		// Exact, case-sensitive match; "delimited" is rejected.
		if ((value.compareTo("Delimited") != 0)
				&& (value.compareTo("Positional") != 0)) {
			throw new Exception("Invalid value of " + key + " (" + value
					+ "). Expected Delimited or Positional.");
		}
	} // End of validateInputType

	/**
	 * Makes sure a key string in an command line argument begins with the correct prefix, then returns just the
	 * value string with the prefix omitted.
	 *
	 * @param arg Argument from command line
	 * @param keyName Key prefix including equals sign, e.g. DSU=
	 * @return Value of argument with the key omitted.
	 */
	public String stripKeyPrefix(String arg, String keyName) throws Exception { 
		String keyPrefix = null;
		String value = null;
		int length = 0;

		length = keyName.length();
		// An argument shorter than the key throws StringIndexOutOfBoundsException before the
		// prefix is compared. The match is case-sensitive; "DSU=admin" with key "DSU=" yields
		// "admin".
		keyPrefix = arg.substring(0, length);
		value = arg.substring(length);

		if (keyPrefix.compareTo(keyName) != 0) {
			throw new Exception("Invalid key '" + keyPrefix + "' in argument '" + arg + "'; expected: " + keyName);
		}

		return value;		
	}

	/**
	 * Sets all of the required credentials for Data Secure and for the Database.
	 *
	 * @param dsu Data Secure user name from command line.
	 * @param dsp Data Secure password from command line.
	 * @param dbu Database user from command line.
	 * @param dbp Database password from command line.
	 * @param psp Key store password from command line, or null.
	 * @throws Exception Key string did not match expected values (e.g. DSU= instead of DS=)
	 */
	public void setCredentials(String dsu, String dsp, String dbu, String dbp, String psp) throws Exception {
		dataSecureUser = stripKeyPrefix(dsu, "DSU=");
		dataSecurePassword = stripKeyPrefix(dsp, "DSP=");
		databaseUser = stripKeyPrefix(dbu, "DBU=");
		databasePassword = stripKeyPrefix(dbp, "DBP=");
		// A null key store argument leaves any earlier keyStorePassword unchanged.
		if ((psp != null)){
			keyStorePassword = stripKeyPrefix(psp, "PSP=");
		}		
	} // end of setCredentials

	/**
	 * Sets the required credentials for Data Secure.
	 *
	 * @param dsu Data Secure user name from command line.
	 * @param dsp Data Secure password from command line.
	 * @param psp Key store password from command line, or null.
	 * @throws Exception Key string did not match expected values (e.g. DSU= instead of DS=)
	 */
	public void setDataSecureCredentials(String dsu, String dsp, String psp) throws Exception {
		dataSecureUser = stripKeyPrefix(dsu, "DSU=");
		dataSecurePassword = stripKeyPrefix(dsp, "DSP=");
		if ((psp != null)){
			keyStorePassword = stripKeyPrefix(psp, "PSP=");
		}		
	} // end of setDataSecureCredentials

	/**
	 * Requests credentials from the user if they were not specified from the command line.
	 * @throws Exception There was a problem requesting credentials.
	 */
	private void resolveCredentials() throws Exception {
		// Prompting happens only when all four credentials are null. If any one came from the
		// command line, nothing is prompted and the rest stay null, and the summary below prints
		// "null" for them.
		if ( (databaseUser == null) && (databasePassword == null) &&
				 (dataSecureUser == null) && (dataSecurePassword == null) ) {
			System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
			System.out.println("!!! You will now be prompted for DataSecure and Database credentials !!!");
			System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
			System.out.println("");

			dataSecureUser = promptLine("Enter Data Secure user name: ");

			char[] password = Utils.readPassword("Enter Data Secure password:  ");

			if ((password != null && password.length > 0)) {
				dataSecurePassword = new String(password);
			}

			databaseUser = promptLine("Enter database user name:    ");

			char[] password1 = Utils.readPassword("Enter database password:     ");

			if ((password1 != null && password1.length > 0)) {
				databasePassword = new String(password1);
			}

		} else {
			System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
			System.out.println("!!! Credentials were obtained from command line                      !!!");
			System.out.println("!!! Do not use this feature in production                            !!!");
			System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
			System.out.println("");
			System.out.println("Data Secure user name: " + dataSecureUser);
			// Passwords are never echoed; a null one prints as "null".
			System.out.println("Data Secure password:  " + (dataSecurePassword == null ? null : "********"));
			System.out.println("Database user name:    " + databaseUser);
			System.out.println("Database password:     " + (databasePassword == null ? null : "********"));
			
			if (keyStorePassword != null){
				System.out.println("Key store password:    ********");
			}				
			
		}
	} // end of resolveCredentials



	/**
	 * Requests credentials from the user if they were not specified from the command line.
	 * With the -dtd option, source and destination database credentials are requested as well.
	 * @throws Exception There was a problem requesting credentials.
	 */
	private void resolveCredentialsForMode(String option) throws Exception {
		if ( (dataSecureUser == null) && (dataSecurePassword == null) ) {
			System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
			System.out.println("!!! You will now be prompted for DataSecure credentials !!!");
			System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
			System.out.println("");

			dataSecureUser = promptLine("Enter Data Secure user name: ");

			char[] password = Utils.readPassword("Enter Data Secure password:  ");

			if ((password != null && password.length > 0)) {
				dataSecurePassword = new String(password);
			}
		} else {
			System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
			System.out.println("!!! Credentials were obtained from command line                      !!!");
			System.out.println("!!! Do not use this feature in production                            !!!");
			System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
			System.out.println("");
			System.out.println("Data Secure user name: " + dataSecureUser);
			System.out.println("Data Secure password:  " + (dataSecurePassword == null ? null : "********"));

			if (keyStorePassword != null){
				System.out.println("Key store password:    ********");
			}
		}
		
		// The option is compared case-sensitively and must not be null. With -dtd, source and
		// destination database credentials are always prompted, even when Data Secure credentials
		// came from the command line.
		if(option.equals("-dtd")){
			
			sourceDbUser = promptLine("Enter Source DataBase user name: ");
	
			char[] password = Utils.readPassword("Enter Source Database password:  ");
	
			if ((password != null && password.length > 0)) {
				sourceDbPassword = new String(password);
			}
			
			destDbUser = promptLine("Enter Destination Database user name: ");
			
			char[] password1 = Utils.readPassword("Enter  Destination Database password:  ");
	
			if ((password1 != null && password1.length > 0)) {
				destDbPassword = new String(password1);
			}

		}
		
	} // end of resolveCredentialsForMode

	/**
	 * Prompts for console input and returns the string entered by the user, or an empty
	 * string at end of input.
	 *
	 * @param prompt Prompt to display on the screen.
	 * @return String typed in by the user.
	 * @throws Exception I/O Error
	 */
	private String promptLine(String prompt) throws Exception {
		System.out.print(prompt);
		BufferedReader console = null;
		String value = null;

		console = new BufferedReader(new InputStreamReader(System.in));

		value = console.readLine();

		// End of input gives an empty string, so callers never receive null from here.
		if (value == null) {
			value = "";
		}

		return value;
	} // end of promptLine


	/**
	 * Gets the instance of MigrationSettings.
	 * @return An instance of MigrationSettings.
	 */
	public static MigrationSettings getInstance() {
		// Created on first call. All state except the loaded properties lives in static fields
		// shared by the class.
		if (instance == null) {
			instance = new MigrationSettings();
		}

		return instance;
	} // end of getInstance

	/**
	 * Gets the poll timeout threshold for multi-threaded tokenization before interrupting a thread.
	 * @return Poll timeout in seconds.
	 */
	public int getPollTimeout() {
		// A missing or non-numeric value throws NumberFormatException.
		return Integer.parseInt( (String) get("Threads.PollTimeout"));
	} // end of getPollTimeout

	/**
	 * Gets the number of database records to put on a request.
	 * @return Batch size.
	 */
	public int getBatchSize() {
		return Integer.parseInt( (String) get("Threads.BatchSize"));
	} // end of getBatchSize

	/**
	 * Gets the number of crypto threads to use
	 * @return Crypto threads to use
	 */
	public int getCryptoThreads() {
		return Integer.parseInt( (String) get("Threads.CryptoThreads"));
	} // end of getCryptoThreads

	/**
	 * Gets the number of formatter threads to use
	 * @return Formatter threads to use
	 */
	public int getFormatterThreads() throws Exception{
		String value = null;

		value = (String) get("Threads.FormatterThreads");
		// The emptiness check gives a clearer message than parseInt would. Non-numeric text still
		// throws NumberFormatException.
		if ((value == null) || (value.length() == 0)) {
			throw new Exception("Provide parameter Threads.FormatterThreads");
		}
		return Integer.parseInt( (String) get("Threads.FormatterThreads"));
	} // end of getFormatterThreads

	// BEGIN FOR TOKENIZATION MEASUREMENT

	/**
	 * Gets the number of tokenize threads to use
	 * @return Tokenize threads to use
	 */
	public int getTokenThreads() {
		return Integer.parseInt( (String) get("Threads.TokenThreads"));
	} // end of getTokenThreads

	/**
	 * Gets the number of detokenize threads to use
	 * @return Detokenize threads to use
	 */
	public int getDetokenThreads() throws Exception{
		String value = null;

		value = (String) get("Threads.DetokenThreads");
		if ((value == null) || (value.length() == 0)) {
			throw new Exception("Provide parameter Threads.DetokenThreads");
		}
		return Integer.parseInt( (String) get("Threads.DetokenThreads"));
	} // end of getDetokenThreads

	/**
	 * Gets the format of the input data
	 * @return Input format type
	 */
	public String getInputType() {
		return (String) get("Input.Type");
	}

	/**
	 * Gets the Token separator
	 * @return String of token separator
	 */
	public String getTokenSeparator() {
		return (String) get("TokenSeparator");
	}
	/**
	 * Gets the stream tokenize Input data
	 * @return String of true or false
	 */
	public String getStreamInputData() {
		return (String) get("StreamInputData");
	}
	
	// Gets the code page used
	public String getCodePage() {
		return (String) get("CodePageUsed");
	}
	
	// True if the regulateThread setting is present
	public boolean isThreadRegulated() {
		// Only the presence of the key matters, so regulateThread=false still returns true.
		if(containsKey("regulateThread")){
			return true;
		}else{
			return false;
		}
	}

	// END FOR TOKENIZATION MEASUREMENT

	/**
	 * Gets the number of columns in the input data
	 * @return Total number of columns
	 */
	public int getInputColumnCount() {
		int count = 0;

		// Counts Input.ColumnN.Start keys from 0 upward and stops at the first gap. With Column0,
		// Column1 and Column3 defined, the result is 2. Only the Start key is checked, whatever
		// the input type.
		while (containsKey("Input.Column" + count + ".Start")) {
			count++;
		}
		return count;
	}

	/**
	 * Gets the column delimiter for delimited input data
	 * @return Column delimiter
	 */
	public String getColumnDelimiter() {
		String inputType = getInputType();
		String value = (String) get("Input.ColumnDelimiter");

		// Input.Type must be set, since compareTo is called on it; a null type throws
		// NullPointerException. For any type other than Delimited the result is null, even when
		// the key is set.
		if (inputType.compareTo("Delimited") != 0) {
			return null;
		}

		if (value == null || value.length() == 0) {
			return null;
		}

		return value;
	}

	/**
	 * Gets the escape character for delimited input data
	 * @return Escape character
	 */
	public String getEscapeCharacter() {
		String inputType = getInputType();
		String value = (String) get("Input.EscapeCharacter");

		if (inputType.compareTo("Delimited") != 0) {
			return null;
		}

		if (value == null || value.length() == 0) {
			return null;
		}

		return value;
	}

	/**
	 * Gets the quote character for delimited input data
	 * @return Quote character
	 */
	public String getQuoteCharacter() {
		String inputType = getInputType();
		String value = (String) get("Input.QuoteCharacter");

		if (inputType.compareTo("Delimited") != 0) {
			return null;
		}

		if (value == null || value.length() == 0) {
			return null;
		}

		return value;
	}

	/**
	 * Column start position for positional data
	 * @param column One of several index values for static list.
	 * @return Integer based start position
	 */
	public int getColumnStart(int column) {
		String inputType = getInputType();
		String value = (String) get("Input.Column" + column + ".Start");

		if (inputType.compareTo("Positional") != 0) {
			return -1;
		}

		// -1 marks either non-positional input or a missing setting. Non-numeric text throws
		// NumberFormatException.
		if (value == null || value.length() == 0) {
			return -1;
		}

		return Integer.parseInt(value);
	}

	/**
	 * Column end position for positional data
	 * @param column One of several index values for static list.
	 * @return Integer based end position
	 */
	public int getColumnEnd(int column) {
		String inputType = getInputType();
		String value = (String) get("Input.Column" + column + ".End");

		if (inputType.compareTo("Positional") != 0) {
			return -1;
		}

		// Same rules as getColumnStart: -1 for non-positional input or a missing value.
		if (value == null || value.length() == 0) {
			return -1;
		}

		return Integer.parseInt(value);
	}

	/**
	 * File path of the input data
	 * @return The file that contains the input data
	 */
	public String getInputFilePath() {
		return (String) get("Input.FilePath");
	}

	/**
	 * Adds an index to the list of static column code indexes.
	 * @param index Column index to add.
	 */
	public void addColumnIndex(int index) {
		columnIndexes.add(Integer.valueOf(index));
	}

	/**
	 * Gets the list of static column code indexes.
	 * @return List of indexes.
	 */
	public List getColumnIndexes() {
		// Returns the static list itself, so indexes added through addColumnIndex are visible to
		// every holder of it.
		return columnIndexes;
	}

	/**
	 * Output file path from the properties file, or null if it is not set.
	 * @return The path to write output data to
	 */
	public String getOutputFilePath() {
		String value = null;

		value = (String) get("Output.FilePath");

		if ((value == null) || (value.length() == 0)) {
			return null;
		}

		return value;
	}

	/**
	 * Gets the Data Secure user name
	 * @return DataSecure user name
	 */
	public String getDataSecureUser() {
		return dataSecureUser;
	}

	/**
	 * Sets the thread limit.
	 * @param limit Thread limit.
	 */
	public void setThreadLimit(int limit) {
		threadLimit = limit;
	}

	/**
	 * Gets the thread limit.
	 * @return Thread limit.
	 */
	public int getThreadLimit() {
		return threadLimit;
	}

	/**
	 * Sets the batch limit.
	 * @param limit Batch limit.
	 */
	public void setBatchLimit(int limit) {
		batchLimit = limit;
	}

	/**
	 * Gets the batch limit.
	 * @return Batch limit.
	 */
	public int getBatchLimit() {
		return batchLimit;
	}
	
	
	public void addArgument(String obj) {
		arguments.add(obj);
	}
	
	public String getArgument(int index) {
		// Arguments keep the order in which they were added. An index past the end throws
		// IndexOutOfBoundsException.
		return (String)arguments.get(index);
	}

	/**
	 * @return the dataSecurePassword
	 */
	public String getDataSecurePassword() {
		return dataSecurePassword;
	}

	/**
	 * @return the databaseUser
	 */
	public String getDatabaseUser() {
		return databaseUser;
	}

	/**
	 * @return the databasePassword
	 */
	public String getDatabasePassword() {
		return databasePassword;
	}

	public String getSourceDbUser(){
		return sourceDbUser;
	}
	
	public String getSourceDbPassword(){
		return sourceDbPassword;
	}
	
	public String getDestDbUser(){
		return destDbUser;
	}
	
	public String getDestDbPassword(){
		return destDbPassword;
	}
	
	public String getKeyStorePassword(){
		return keyStorePassword;
	}

	/**
	 * Gets the encryption key name to use for a specified column.
	 * @param column Column index to decrypt.
	 * @return Key name to use, or null if the column should not be decrypted.
	 */
	public String getDecryptorKey(int column) {
		String value = null;

		value = (String) get("Decryptor.Column" + column + ".Key");

		if ((value == null) || (value.length() == 0)) {
			return null;
		}

		// Only the key name is trimmed. Algorithm and encoding are compared exactly as written.
		return value.trim();
	}

	/**
	 * Gets the encryption algorithm to use for the specified column.
	 * @param column Column index to decrypt.
	 * @return Encryption algorithm name.
	 */
	public String getDecryptorAlgorithm(int column) {
		String value = null;

		value = (String) get("Decryptor.Column" + column + ".Algorithm");

		if ((value == null) || (value.length() == 0)) {
			return null;
		}

		return value;
	}

	/**
	 * Gets the encoding type to use for the specified column.
	 * @param column Column index to decrypt.
	 * @return Encoding type; either Base16 or Base64.
	 */
	public String getDecryptorEncoding(int column) {
		String value = null;

		value = (String) get("Decryptor.Column" + column + ".Encoding");

		if ((value == null) || (value.length() == 0)) {
			return null;
		}

		return value;
	}

	/**
	 * Determines if the specified column should be decrypted.
	 * @param column Column index to decrypt.
	 * @return True or false whether the column should be decrypted.
	 */
	public boolean hasDecryptor(int column) {
		String key = null;
		String algorithm = null;
		String encoding = null;

		key = getDecryptorKey(column);
		algorithm = getDecryptorAlgorithm(column);
		encoding = getDecryptorEncoding(column);

		// Any one of the three settings marks the column as decrypted, and validateDecryptor then
		// requires all three.
		if ((key == null) && (algorithm == null) && (encoding == null)) {
			return false;
		}

		return true;
	}

	/**
	 * Validates the encryption elements for the specified column. If the column is not to be
	 * decrypted, then no validation is performed.
	 * @param column Column index to decrypt.
	 * @throws Exception Invalid parameters.
	 */
	public void validateDecryptor(int column) throws Exception {
		String key = null;
		String algorithm = null;
		String encoding = null;

		key = getDecryptorKey(column);
		algorithm = getDecryptorAlgorithm(column);
		encoding = getDecryptorEncoding(column);

		if ((key == null) && (algorithm == null) && (encoding == null)) {
			return;
		}

		if (key == null) {
			throw new Exception("Missing encryption key name for column " + column);
		}

		if (algorithm == null) {
			throw new Exception("Missing encryption algorithm name for column " + column);
		}
		else if (algorithm.compareTo("AES/CBC/PKCS5Padding") != 0) {
			throw new Exception("Unsupported encryption algorithm " + algorithm + " for column " + column);
		}

		if (encoding == null) {
			throw new Exception("Missing encoding type for column " + column);
		}
		else if ((encoding.compareTo("Base16") != 0) && (encoding.compareTo("Base64") != 0)) {
			throw new Exception("Invalid encoding type " + encoding + " for column " + column
				+ ". Expected Base16 or Base64.");
		}

	} // end of validateDecryptor

	/**
	 * Determines if the specified column should be tokenized.
	 * @param column Column index to tokenize.
	 * @return True or false whether the column should be tokenized.
	 */
	public boolean hasTokenizer(int column) throws Exception {
		Integer format = null;
		String tokenVault = null;
		Boolean luhnCheck = null;
		Integer customColumn = null;

		format = getTokenizerFormat(column);
		tokenVault = getTokenizerVault(column);
		luhnCheck = getTokenizerLuhnCheck(column);
		customColumn = getTokenizerCustomColumn(column);

		// Any one of the four settings marks the column as tokenized. Because the format and
		// custom column getters parse numbers, this check can itself throw NumberFormatException.
		if ((tokenVault == null) && (luhnCheck == null) && (format == null) && (customColumn == null)) {
			return false;
		}

		return true;
	}

	/**
	 * Determines if the specified column should be masked.
	 * @param column Column index to mask.
	 * @return True or false whether the column should be masked.
	 */
	public boolean hasMask(int column) throws Exception {
		Integer format = null;
		Boolean luhnCheck = null;

		format = getMaskFormat(column);
		luhnCheck = getMaskLuhnCheck(column);

		if ((luhnCheck == null) && (format == null)) {
			return false;
		}

		return true;
	}
	

	/**
	 * Determines if the specified column should be de-tokenized.
	 * @param column Column index to de-tokenize.
	 * @return True or false whether the column should be de-tokenized.
	 */
	public boolean hasDetokenizer(int column) throws Exception {
		Integer format = null;
		String tokenVault = null;

		format = getDetokenizerFormat(column);
		tokenVault = getDetokenizerVault(column);

		if ((tokenVault == null) && (format == null)) {
			return false;
		}

		return true;
	} // end of hasDetokenizer

	/**
	 * Validates the de-tokenization elements for the specified column. If the column is not to be
	 * de-tokenized, then this method returns without exception or action. If the column is to be
	 * de-tokenized, and the user has not provided a value for a required parameter, then this method
	 * will throw an exception.
	 * @param column Column index to de-tokenize.
	 * @throws Exception Invalid parameters.
	 */
	public void validateDetokenizer(int column) throws Exception {
		Integer format = null;
		String tokenVault = null;

		format = getDetokenizerFormat(column);
		tokenVault = getDetokenizerVault(column);

		// Either setting being present makes both required.
		if (hasDetokenizer(column) == false) {
			return;
		}

		if (tokenVault == null) {
			throw new Exception("Missing token vault name for column " + column);
		}

		if (format == null) {
			throw new Exception("Missing token format for column " + column);
		}

	} // end of validateDetokenizer

	/**
	 * Validates the tokenization elements for the specified column. If the column is not to be
	 * tokenized, then this method returns without exception or action. If the column is to be
	 * tokenized, and the user has not provided a value for a required parameter, then this method
	 * will throw an exception.
	 * @param column Column index to tokenize.
	 * @throws Exception Invalid parameters.
	 */
	public void validateTokenizer(int column) throws Exception {
		Integer format = null;
		String tokenVault = null;
		Boolean luhnCheck = null;
		Integer customColumn = null;

		format = getTokenizerFormat(column);
		tokenVault = getTokenizerVault(column);
		luhnCheck = getTokenizerLuhnCheck(column);
		customColumn = getTokenizerCustomColumn(column);

		if (hasTokenizer(column) == false) {
			return;
		}

		if (tokenVault == null) {
			throw new Exception("Missing token vault name for column " + column);
		}

		if (format == null) {
			throw new Exception("Missing token format for column " + column);
		}

		if (luhnCheck == null) {
			throw new Exception("Missing or invalid luhn check value for column " + column
				+ ". Expected true or false.");
		}

		if (customColumn == null) {
			throw new Exception("Missing or invalid custom value column index for column " + column
				+ "; expected valid column index or -1.");
		}

	} // end of validateTokenizer

	/**
	 * Validates the masking elements for the specified column. If the user has not provided
	 * a value for a required parameter, then this method will throw an exception.
	 * @param column Column index to mask.
	 * @throws Exception Invalid parameters.
	 */
	public void validateMask(int column) throws Exception {
		// Unlike the other validators, this one does not return early for a column without masking
		// settings. It throws unless the caller checked hasMask first.
		Integer format = null;
		Boolean luhnCheck = null;

		format = getMaskFormat(column);
		luhnCheck = getMaskLuhnCheck(column);

		if (format == null) {
			throw new Exception("Missing token format for column " + column);
		}

		if (luhnCheck == null) {
			throw new Exception("Missing or invalid luhn check value for column " + column
					+ ". Expected true or false.");
		}

	} // end of validateMask

	/**
	 * Gets the token format provider for tokenizing data. If the format is not in the
	 * list of known formats, e.g. not "LAST_FOUR_TOKEN" or "SEQUENTIAL_TOKEN", then it will be passed along
	 * as a numeric value. If a value cannot be determined to be a named format or numeric,
	 * then an exception is thrown.
	 *
	 * @param column Column index to tokenize.
	 * @return Token format provider as a numeric value.
	 * @throws Exception Invalid numeric format.
	 */
	public Integer getTokenizerFormat(int column) throws Exception {
		String value = null;
		Integer intValue = null;

		value = (String) get("Tokenizer.Column" + column + ".TokenFormat");
		intValue = null;

		// An empty value counts as unset, just like a missing key.
		if ((value == null) || (value.length() == 0)) {
			return null;
		}

		// Named formats are looked up first, then the raw value is parsed as a number.
		// "LAST_FOUR_TOKEN" and "3" both yield 3. Names are case-sensitive, so "last_four_token"
		// throws NumberFormatException.
		intValue = (Integer) tokenFormatCodes.get(value);

		if (intValue == null) {
			intValue = Integer.parseInt(value);
		}

		return intValue;
	} // end of getTokenizerFormat

	/**
	 * Gets the masking format.
	 *
	 */
	public Integer getMaskFormat(int column) throws Exception {
		String value = null;
		Integer intValue = null;

		// Same name-then-number lookup as getTokenizerFormat.
		value = (String) get("Mask.Column" + column + ".TokenFormat");
		intValue = null;

		if ((value == null) || (value.length() == 0)) {
			return null;
		}

		intValue = (Integer) tokenFormatCodes.get(value);

		if (intValue == null) {
			intValue = Integer.parseInt(value);
		}

		return intValue;
	} // end of getMaskFormat


	public String getMaskInputDataLength(int column) throws Exception {
		String value = null;

		value = (String) get("Mask.Column" + column + ".InputDataLength");

		if ((value == null) || (value.length() == 0)) {
			return null;
		}

		return value;
	} // end of getMaskInputDataLength


	public String getMaskStartToken(int column) throws Exception {
		String value = null;

		value = (String) get("Mask.Column" + column + ".StartToken");

		if ((value == null) || (value.length() == 0)) {
			return null;
		}

		return value;
	} // end of getMaskStartToken


	public boolean isSequentialMask(int column) throws Exception {
		String format = (String) get("Mask.Column" + column + ".TokenFormat");

		// Matches only the exact strings "2" or "SEQUENTIAL_TOKEN". getMaskFormat parses numbers,
		// so "02" gives format 2 there but false here.
		if ((format != null)  &&  (format.length() != 0)  &&
				(format.equals("2") || format.equals("SEQUENTIAL_TOKEN"))) {
			return true;
		}

		return false;
	} // end of isSequentialMask

	
	/**
	 * Gets the token format provider for de-tokenizing data. If the format is not in the
	 * list of known formats, e.g. not "LAST_FOUR_TOKEN" or "SEQUENTIAL_TOKEN", then it will be passed along
	 * as a numeric value. If a value cannot be determined to be a named format or numeric,
	 * then an exception is thrown.
	 *
	 * @param column Column index to de-tokenize.
	 * @return Token format provider as a numeric value.
	 * @throws Exception Invalid numeric format.
	 */
	public Integer getDetokenizerFormat(int column) throws Exception {
		String value = null;
		Integer intValue = null;

		// The prefix is DeTokenizer with a capital T, unlike Tokenizer and Mask.
		value = (String) get("DeTokenizer.Column" + column + ".TokenFormat");
		intValue = null;

		if ((value == null) || (value.length() == 0)) {
			return null;
		}

		// Same name-then-number lookup as getTokenizerFormat.
		intValue = (Integer) tokenFormatCodes.get(value);

		if (intValue == null) {
			intValue = Integer.parseInt(value);
		}

		return intValue;
	} // end of getDetokenizerFormat

	/**
	 * Gets the token vault name used to tokenize data for the specified column.
	 * @param column Column index to tokenize.
	 * @return Token vault name.
	 */
	public String getTokenizerVault(int column) throws Exception {
		String value = null;

		value = (String) get("Tokenizer.Column" + column + ".TokenVault");

		if ((value == null) || (value.length() == 0)) {
			return null;
		}

		return value;
	} // end of getTokenizerVault

	/**
	 * Gets the token vault name used to de-tokenize data for the specified column.
	 * @param column Column index to de-tokenize.
	 * @return Token vault name.
	 */
	public String getDetokenizerVault(int column) throws Exception {
		String value = null;

		value = (String) get("DeTokenizer.Column" + column + ".TokenVault");

		if ((value == null) || (value.length() == 0)) {
			return null;
		}

		return value;
	} // end of getDetokenizerVault

	/**
	 * Gets the boolean value for passing the luhn check when tokenizing.
	 * @param column Column index to tokenize.
	 * @return True or False if the data should pass the luhn check, or null if the value was not properly entered.
	 */
	public Boolean getTokenizerLuhnCheck(int column) throws Exception {
		String value = null;

		value = (String) get("Tokenizer.Column" + column + ".LuhnCheck");

		// Only lower-case "true" and "false" are accepted. Any other text yields null, which
		// hasTokenizer treats as absent and validateTokenizer reports as missing or invalid.
		if ((value == null) || (value.length() == 0)) {
			return null;
		}
		else if (value.compareTo("true") == 0) {
			// Returns a new Boolean each time, so callers must compare by value, not identity.
			return new Boolean(true);
		}
		else if (value.compareTo("false") == 0) {
			return new Boolean(false);
		}
		else {
			return null;
		}

	} // end of getTokenizerLuhnCheck


	/**
	 * Gets the boolean value for passing the luhn check when masking.
	 * @param column Column index to mask.
	 * @return True or False if the data should pass the luhn check, or null if the value was not properly entered.
	 */
	public Boolean getMaskLuhnCheck(int column) throws Exception {
		String value = null;

		value = (String) get("Mask.Column" + column + ".LuhnCheck");

		if ((value == null) || (value.length() == 0)) {
			return null;
		}
		else if (value.compareTo("true") == 0) {
			return new Boolean(true);
		}
		else if (value.compareTo("false") == 0) {
			return new Boolean(false);
		}
		else {
			return null;
		}

	} // end of getMaskLuhnCheck

	
	/**
	 * Gets the numeric index of the custom data column. Custom values will be inserted as Clear Text
	 * for the specified column when tokenizing the value.
	 * @param column Column index to tokenize.
	 * @return The numeric index of the column, or null if the value is not set.
	 */
	public Integer getTokenizerCustomColumn(int column) throws Exception {
		String value = null;

		value = (String) get("Tokenizer.Column" + column + ".CustomDataColumnIndex");

		if ((value == null) || (value.length() == 0)) {
			return null;
		}

		// No range check is made here; the validation message allows -1 besides a column index.
		// Non-numeric text throws NumberFormatException.
		return Integer.parseInt(value);
	} // end of getTokenizerCustomColumn



	// BEGIN FOR DETOKENIZATION MEASUREMENT - get column settings

	/**
	 * Gets the hostname from database section
	 * @return The db hostname, or null if it is not a valid IPv4 address
	 */
	public String getHostName(String datasource) {
		String hostname = (String) get(datasource + ".HostName");

		//check if valid IP
		Pattern ipPattern = Pattern.compile("(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])",Pattern.CASE_INSENSITIVE);

		if (hostname == null) {
			return null;
		}
		else if (ipPattern.matcher(hostname).matches()) {
			return hostname;
		}
		else {
			System.out.println(datasource + ".hostname not valid");
			return null;
		}
	} 

	/**
	 * Gets the port number from database section
	 * @return The db port number
	 */
	public String getPortNumber(String datasource) {
		String portnumber = (String) get(datasource + ".PortNumber");

		if ((portnumber == null) || (portnumber.length() == 0)) {
			// Missing values are reported on the console and returned as null, so callers must
			// check for null.
			System.out.println(datasource + ".PortNumber not valid");	
			return null;
		}
		else
			return portnumber;
	}

	/**
	 * Gets the DatabaseType from database section
	 * @return The Database Type
	 */
	public String getDatabaseType(String datasource) {
		String dbtype = (String) get(datasource + ".DatabaseType");

		if ((dbtype == null) || (dbtype.length() == 0)) {
			System.out.println(datasource + ".DatabaseType not valid");
			return null;
		}
		else
			return dbtype;
	}

	/**
	 * Gets the database name from database section
	 * @return The Database Name
	 */
	public String getDatabaseName(String datasource) {
		String dbname = (String) get(datasource + ".DatabaseName");

		if ((dbname == null) || (dbname.length() == 0)) {
			System.out.println(datasource + ".DatabaseName not valid");
			return null;
		}
		else
			return dbname;
	}

	/**
	 * Gets the table name from database section
	 * @return The Table Name
	 */
	public String getTableName(String datasource) {
		String tabename = (String) get(datasource + ".TableName");

		if ((tabename == null) || (tabename.length() == 0)) {
			System.out.println(datasource + ".TableName not valid");
			return null;
		}
		else
			return tabename;
	}

	/**
	 * Gets the column name
	 * @return Column Name where data to be retrieved for detokenization
	 */
	public String getColumnName(String datasource, int column) {
		// Builds a key such as Source.Column2 from datasource "Source" and column 2. Unlike the
		// other datasource getters, it prints nothing when the value is missing.
		String colname = (String) get(datasource + "." + "Column" + column);

		if ((colname == null) || (colname.length() == 0)) {
			return null;
		}
		else
			return colname;
	} // end of getColumnName


	// END FOR DETOKENIZATION MEASUREMENT  - get column settings


	/**
	 * Column output sequence
	 * @return An array of output sequence
	 */
	public int[] getOutputSequence() throws Exception {
		String line = null;
		CsvTokenizer tok = null;
		ArrayList seqList = null;
		String value = null;
		int count = 0;

		// Output.Sequence is parsed only on the first call and kept in a static field, so later
		// changes to the property are not seen. For example "2, 0, 1" yields {2, 0, 1}. A field
		// that is not an integer after trimming throws NumberFormatException.
		if (outputSequence == null) {
			line = (String) get("Output.Sequence");
			// A value of only whitespace counts as undefined.
			if ((line == null) || (line.trim().equals(""))) {
				throw new Exception("Output sequence is not defined.");
			}
			tok = new CsvTokenizer(",", "\"", "\\");
			seqList = new ArrayList();

			tok.setLine(line);
			while ((value = tok.nextField()) != null) {
				// count always equals the list size, so each call appends.
				seqList.add(count++, new Integer(value.trim()));
			}

			outputSequence = new int[seqList.size()];
			for (int i = 0; i < seqList.size(); i++) {
				outputSequence[i] = ((Integer)seqList.get(i)).intValue();
			}
		}

		return outputSequence;
	}


	/**
	 * Gets the default log level from the settings file
	 * @return The logging level: None (0), Normal (10) or Verbose (50); Normal if not set or unknown
	 */
	public int getLogLevel() {
		String key = "Logger.LogLevel";
		String value = null;
		Integer intValue = null;		
		
		value = (String) get(key);

		// A missing or unknown level falls back to Normal (10). Names match exactly, so "verbose"
		// also gives 10.
		if (value == null) {
			return 10;
		}
		
		intValue = (Integer) logLevelCodes.get(value);
		if (intValue == null) {
			return 10;
		}

		return ((Integer) intValue).intValue();
	}

  /**
   * <p>
   * Gets the password obfuscation setting.
   * </p>
   * @return Password obfuscation setting.
   */
  public String getPasswordObfuscation() {
    return (String) get("PasswordObfuscation");
  } // End of getPasswordObfuscation
	
} // end of class MigrationSettings
