/*
 * Reads command-line options into a map, validates the vault name, database login and numeric
 * sizes, then hands a property map to TokenVaultManager.create to build the vault and its metadata
 * tables. parseArgs turns the argument array into flag/value pairs, and matchOption maps each flag
 * case-insensitively onto the canonical spellings held in tokenOptions, which initOptions fills
 * once. Connection settings come from Config2, which is loaded before the password step and again
 * before the manager is built. Usage errors print help and end the JVM with status -1, while
 * invalid values are logged and raised as TokenException.
 */
package com.drametix.token;

import com.ingrian.internal.ilc.IngrianLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * Command-line tool that creates a token vault together with its metadata tables through TokenVaultManager.
 * */
public class SetupDB {

	private static final IngrianLogger logger = new IngrianLogger("ingrian.token.SetupDB");
	/**
	 * Canonical option spellings, built lazily by initOptions on the first matchOption call and
	 * null until then.
	 */
	private static Vector tokenOptions = null;

	private static void initOptions() {
		// Repeated matchOption calls reuse the list built on the first call.
		if (tokenOptions != null)
			return;

		tokenOptions = new Vector();

		tokenOptions.add("-tn"); // token vault name
		tokenOptions.add("-dbu"); // database user name
		tokenOptions.add("-dbp"); // database password
		tokenOptions.add("-dbo"); // database owner
		tokenOptions.add("-tokenSize"); // token size
		tokenOptions.add("-sequential"); // is token sequential
		tokenOptions.add("-dlen"); // input data length
		tokenOptions.add("-vaultTS"); // table space name for token vault
		tokenOptions.add("-vaultITS"); // index table space name for token
										// vault
		tokenOptions.add("-keyTS"); // table space name for key table
		tokenOptions.add("-keyITS"); // index table space name for key table
		tokenOptions.add("-debug"); // debug flag
	}

	public static void main(String[] args) throws TokenException {
		// Format for non-seq vault: java SetupDB -tn tokenVaultName -dbu
		// dbUser -dbp dbPswd -dbo owner
		// Format for seq vault: java SetupDB -tn tokenVaultName -dbu dbUser
		// -dbp dbPswd -dbo owner -tokenSize sizeTokenColumn
		// -sequential isTokenSequential -dlen inputDataLen

		if (args.length < 1) {
			printUsage();
			System.exit(-1);
		}

		// Null here means a bare value appeared without a preceding flag; an unknown flag has
		// already ended the process inside matchOption.
		HashMap options = parseArgs(args);
		if (options == null) {
			printUsage();
			System.exit(-1);
		}

		// Defaults are a 20-character TOKEN column and an input length of 0, which is the value a
		// non-sequential vault passes on.
		int tokenSize = 20;
		int inputDataLength = 0;
		String tokenVaultName = (String) options.get("-tn");

		if (tokenVaultName == null) {
			logger.error("SetupDB", "Table name is missing.");

			throw new TokenException("Table name is missing.");
		}

		// Each character must be a letter, a digit or an underscore as judged by
		// Character.isLetterOrDigit, so MY_VAULT1 passes and MY-VAULT fails at the hyphen.
		char[] ch = tokenVaultName.toCharArray();
		for (int i = 0; i < ch.length; i++) {
			if (!Character.isLetterOrDigit(ch[i]) && ch[i] != '_') {
				logger.error("SetupDB", "Table name can only contain letters, numbers and underscores.");
				throw new TokenException("Table name can only contain letters, numbers and underscores.");
			}
		}

		Config2.loadConfig();

		String dbUser = (String) options.get("-dbu");
		String dbPswd = (String) options.get("-dbp");

		// When this Config2 flag equals "true" in any case, the supplied password is replaced by
		// the result of TokenServiceDob.processString. A missing password stays null and fails the
		// login check below, and any processing error becomes a TokenException with the same
		// message.
		if (Config2.passwordObfuscation.equalsIgnoreCase("true")) {
			String dbPwd = null;
			TokenServiceDob tsDob = new TokenServiceDob();
			try {
				if (dbPswd != null) {
					dbPwd = tsDob.processString(dbPswd);
				}
				dbPswd = dbPwd;

			} catch (Exception e) {
				String errorMsg = e.getMessage();
				throw new TokenException(errorMsg);
			}
		}

		// The user and password are both required, but -dbo is optional and may stay null.
		if (dbUser == null || dbPswd == null) {
			logger.error("SetupDB", "Database login info is invalid/missing.");
			throw new TokenException("Database login info is invalid/missing.");
		}

		String dbOwner = (String) options.get("-dbo");

		try {
			String tokenSizeStr = (String) options.get("-tokenSize");
			if (tokenSizeStr != null) {
				// Values such as 0 or -3 are rejected, although a value that begins with '-' never
				// reaches this line because parseArgs reads it as a flag.
				tokenSize = Integer.parseInt(tokenSizeStr);

				if (tokenSize < 1) {
					logger.error("SetupDB", "Size of the TOKEN column should be positive.");
					throw new TokenException("Size of the TOKEN column should be positive.");
				}
			}
		} catch (NumberFormatException nfe) {
			logger.error("SetupDB", "Size of the TOKEN column is invalid integer.");
			throw new TokenException("Size of the TOKEN column is invalid integer.");
		}

		// Only the presence of -sequential matters; any value given after it is never read.
		boolean isSequential = options.containsKey("-sequential");

		try {
			if (isSequential) {
				String dataLen = (String) options.get("-dlen");
				if (dataLen == null) {
					logger.error("SetupDB", "Input data length should be provided.");
					throw new TokenException("Input data length should be provided.");
				}
				inputDataLength = Integer.parseInt(dataLen);

				// The check uses tokenSize as parsed above, so the input length must lie in
				// 1..tokenSize. With -tokenSize 16, -dlen 16 passes and -dlen 17 is rejected.
				if (inputDataLength < 1) {
					logger.error("SetupDB", "Input data length should be positive.");
					throw new TokenException("Input data length should be positive.");
				} else if (inputDataLength > tokenSize) {
					logger.error("SetupDB", "Input data length cannot be greater than token column size.");
					throw new TokenException("Input data length cannot be greater than token column size.");
				}
			}
		} catch (NumberFormatException nfe) {
			logger.error("SetupDB", "Input data length is invalid integer.");
			throw new TokenException("Input data length is invalid integer.");
		}

		try {
			String tokenSizeStr = (String) options.get("-tokenSize");
			if (tokenSizeStr != null) {
				tokenSize = Integer.parseInt(tokenSizeStr);

				if (tokenSize < 1) {
					logger.error("SetupDB", "Size of the TOKEN column should be positive.");
					throw new TokenException("Size of the TOKEN column should be positive.");
				}
			}
		} catch (NumberFormatException nfe) {
			logger.error("SetupDB", "Size of the TOKEN column is invalid integer.");
			throw new TokenException("Size of the TOKEN column is invalid integer.");
		}

		String tokenVaultTS = (String) options.get("-vaultTS");
		String tokenVaultITS = (String) options.get("-vaultITS");

		String keyTableTS = (String) options.get("-keyTS");
		String keyTableITS = (String) options.get("-keyITS");

		boolean isDebug = options.containsKey("-debug");

		// The key table uses the vault's tablespaces when -keyTS or -keyITS is absent, and either
		// entry can still be null if neither pair was given.
		if (keyTableTS == null)
			keyTableTS = tokenVaultTS;
		if (keyTableITS == null)
			keyTableITS = tokenVaultITS;

		int cipherTextLength = 275;

		Config2.loadConfig();

		// The manager is constructed, initialized with host, port, database and type, and given
		// credentials, and only then is create called.
		TokenVaultManager tvm = new TokenVaultManager(Config2.databaseLibraryPath, Config2.databaseType);
		tvm.initialize(Config2.hostName, Config2.portNumber, Config2.databaseName, Config2.databaseType);
		tvm.setCredentials(dbUser, dbPswd);

		// Every value is a string, so booleans and ints are rendered as text such as "true" and
		// "20". The key and format table names are fixed, while the schema and storage entries may
		// be null.
		HashMap createMap = new HashMap();
		createMap.put("TokenVaultMasterTableName", "SFNT_KEY_TABLE");
		createMap.put("TokenFormatTableName", "SFNT_TOKEN_FORMAT");
		createMap.put("TokenVaultTableName", tokenVaultName);
		createMap.put("TokenVaultSchemaName", dbOwner);
		createMap.put("IsTokenSequential", new Boolean(isSequential).toString());
		createMap.put("TokenSize", new Integer(tokenSize).toString());
		createMap.put("InputDataLength", new Integer(inputDataLength).toString());
		createMap.put("CipherTextLength", new Integer(cipherTextLength).toString());
		createMap.put("TokenVaultMasterTableDataStorage", keyTableTS);
		createMap.put("TokenVaultMasterTableIndexStorage", keyTableITS);
		createMap.put("TokenVaultTableDataStorage", tokenVaultTS);
		createMap.put("TokenVaultTableIndexStorage", tokenVaultITS);
		createMap.put("Debug", new Boolean(isDebug).toString());

		tvm.create(createMap);
	}

	/**
	 * Walks the arguments with currentOpt holding a flag that still waits for its value. A token
	 * that starts with '-' either begins a new flag or, when a flag is pending, stores that flag
	 * with a null value first; a plain token becomes the pending flag's value. For example, "-tn V
	 * -sequential -dlen 8" yields {-tn=V, -sequential=null, -dlen=8}. A plain token with no
	 * pending flag returns null, and a repeated flag keeps its last value.
	 */
	private static HashMap parseArgs(String[] args) {
		int index = 0;
		if (args.length == 0) {
			System.err.println("Empty arguments");
			return null;
		}

		HashMap options = new HashMap();
		String currentOpt = null;

		while (index < args.length) {
			if (currentOpt != null) {
				if (args[index].startsWith("-")) {
					options.put(currentOpt, null);
					currentOpt = matchOption(args[index]);
					index++;
				} else {
					options.put(currentOpt, args[index]);
					currentOpt = null;
					index++;
				}
			} else {
				if (args[index].startsWith("-")) {
					currentOpt = matchOption(args[index]);
					index++;
				} else {
					System.err.println("Invalid argument " + args[index]);
					return null;
				}
			}
		}
		// A flag at the very end, such as a trailing -debug, is recorded with a null value so that
		// containsKey still finds it.
		if (currentOpt != null)
			options.put(currentOpt, null);
		return options;
	}

	private static void printUsage() {

		System.err
				.println("Usage: java com.drametix.token.SetupDB " + "-tn <tokenVaultName> -dbu <dbUser> -dbp <dbPswd> " + "[-dbo <dbOwner>] "
						+ "-tokenSize <sizeTokenColumn> -sequential <isTokenSequential> -dlen <inputDataLen> "
						+ "-vaultTS <tokenVaultTableSpace> -vaultITS <tokenVaultIndextableSpace> " + "-keyTS <keyTableSpace> -keyITS <keyIndexTableSpace>");

		System.err.println();
		System.err.println("Required parameters:");
		System.err.println("  -tn token vault name");
		System.err.println("  -dbu database username");
		System.err.println("  -dbp database password");

		System.err.println();
		System.err.println("Supported options:");
		System.err.println("  -dbo owner of the metadata tables ");
		System.err.println("  -tokenSize size of the TOKEN column");
		System.err.println("  -sequential create vault for sequential tokens");
		System.err.println("  -dlen length of the input data");
		System.err.println("  -vaultTS tablespace name for token vault");
		System.err.println("  -vaultITS index tablespace name for token vault");
		System.err.println("  -keyTS tablespace name for 'sfnt_key_table'");
		System.err.println("  -keyITS index tablespace name for 'sfnt_key_table'");
	}

	/**
	 * Compares ignoring case and returns the canonical spelling, so "-TOKENSIZE" yields
	 * "-tokenSize" and the lookups in main match. An unknown flag prints usage and exits with
	 * status -1.
	 */
	private static String matchOption(String option) {
		initOptions();
		String matchedOption;
		for (Iterator iter = tokenOptions.iterator(); iter.hasNext();) {
			matchedOption = (String) iter.next();
			if (matchedOption.compareToIgnoreCase(option) == 0)
				return matchedOption;
		}
		System.err.println("Invalid parameter: " + option);
		printUsage();
		System.exit(-1);
		return option;
	}
}
