/*
 * Command-line tool that searches or purges entries in one token vault through a TokenService,
 * choosing entries either from lines of an input file (by Value, Token or TokenProperty) or by a
 * date range. main reads two passwords from the console, then loadProperties fills the static
 * configuration fields; runSearch and runPurge read those fields and must run only after both
 * steps. The output file is deleted and recreated, then filled through append streams by the write
 * helpers. File-driven modes read input in batches of 10000 lines; Token search and
 * Token/TokenProperty purge gather results across batches and write them once input runs out. Both
 * run methods end the process with System.exit.
 */
package com.drametix.token;

import com.ingrian.internal.ilc.IngrianLogger;

import java.io.BufferedReader;
import java.io.Console;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class SearchPurgeUtility {
	private static final IngrianLogger logger = new IngrianLogger(
			"ingrian.token." + "SearchPurgeUtility");
	/**
	 * Configuration shared by every method: loadProperties sets these from the properties file,
	 * except naePassword and dbPassword, which main sets from the console.
	 */
	private static String tokenVaultName = null;
	private static String dbUser = null;
	private static String dbPassword = null;
	private static String naeUser = null;
	private static String naePassword = null;
	private static String operation = null;
	private static String criteria = null;
	private static String dateType = null;
	private static String startDate = null;
	private static String endDate = null;
	private static String inFilePath = null;
	private static String format = null;
	private static String outFilePath = null;
	private static String customData = null;
	/**
	 * Holds the last line read by either run method's batch loop; it is null once the reader
	 * reaches end of input.
	 */
	private static String currentLine = "";
	/**
	 * Added to batch-relative error indexes and advanced by 10000 per collectErrorMessages call.
	 * For example, an error at index 3 in the second Token-search batch is reported as index
	 * 10003.
	 */
	static int indexOffset = 0;

	/**
	 * Splits a 16-character line into fields of 3, 4, 5 and 4 characters; an all-'*' field becomes
	 * null. For example, "AB1****xyz12****" gives priority "AB1", status null, property1 "xyz12",
	 * property2 null. On any failure it writes a "Tokens for <line> : <reason>" line to fos and
	 * returns null, so callers skip that line.
	 */
	private static TokenProperty parseTokenProperty(String tempData,
			FileOutputStream fos) {

		TokenProperty tokenPro = null;
		String exception = "";
		try {

			// A null line fails here too, so the substring calls below always get exactly 16
			// characters.
			if ((tempData == null || tempData.length() != 16))
			{
				exception = "Null or invalid length of TokenProperty";
				throw new TokenException(
						"Null or invalid length of TokenProperty");
			}

			String priority = tempData.substring(0, 3);
			String status = tempData.substring(3, 7);
			String property1 = tempData.substring(7, 12);
			String property2 = tempData.substring(12, 16);

			// each part is either alphanumeric or all '*' (meaning "any")
			if (priority.matches("^[a-zA-Z0-9]*$")) {

			} else if (priority.matches("\\*\\*\\*")) {
				priority = null;
			} else {
				exception = "Either all alphanumeric or all * allowed for TokenProperty priority";
				throw new TokenException(
						"Either all alphanumeric or all * allowed for TokenProperty priority");
			}
			if (status.matches("^[a-zA-Z0-9]*$")) {

			} else if (status.matches("\\*\\*\\*\\*")) {
				status = null;
			} else {
				exception = "Either all alphanumeric or all * allowed for TokenProperty status";
				throw new TokenException(
						"Either all alphanumeric or all * allowed for TokenProperty status");
			}
			if (property1.matches("^[a-zA-Z0-9]*$")) {

			} else if (property1.matches("\\*\\*\\*\\*\\*")) {
				property1 = null;
			} else {
				exception = "Either all alphanumeric or all * allowed for TokenProperty property1";
				throw new TokenException(
						"Either all alphanumeric or all * allowed for TokenProperty property1");
			}
			if (property2.matches("^[a-zA-Z0-9]*$")) {

			} else if (property2.matches("\\*\\*\\*\\*")) {
				property2 = null;
			} else {
				exception = "Either all alphanumeric or all * allowed for TokenProperty property2";
				throw new TokenException(
						"Either all alphanumeric or all * allowed for TokenProperty property2");
			}

			// If this constructor throws, exception is still empty, so the catch writes the
			// generic "can't be null" text rather than a field-specific reason.
			tokenPro = new TokenProperty(priority, status, property1, property2);

		}

		catch (Exception e) {

			try {
				// exception is set just before each explicit throw, so a non-empty value names the
				// check that failed; any other exception falls to the generic message.
				if (!exception.equalsIgnoreCase("")
						&& !exception.equalsIgnoreCase("null")) {
					fos.write(("Tokens for " + tempData + " : " + exception)
							.getBytes());
					fos.write("\n".getBytes());
				} else {
					fos.write(("Tokens for " + tempData + " : "
							+ "All token properties can't be null").getBytes());
					fos.write("\n".getBytes());
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			// null tells both run methods to skip this line and go on to the next one.
			return null;

		}
		return tokenPro;
	}

	/**
	 * Loads the properties file, copies the keys into the static fields and checks the required
	 * ones in order, throwing for the first that is missing. An unreadable file prints the
	 * exception and exits with status -1.
	 */
	private static Properties loadProperties(String filePath)
			throws TokenException {
		FileInputStream commandFile = null;
		Properties prop = null;
		try {
			commandFile = new FileInputStream(filePath);
			prop = new Properties();
			prop.load(commandFile);
			commandFile.close();
		} catch (Exception e) {
			System.out.println("Exception " + e.toString());
			System.exit(-1);
		}
		tokenVaultName = prop.getProperty("TokenVaultName");
		dbUser = prop.getProperty("DBUser");
		naeUser = prop.getProperty("NaeUser");
		operation = prop.getProperty("Operation");
		criteria = prop.getProperty("Criteria");
		dateType = prop.getProperty("DateType");
		startDate = prop.getProperty("StartDate");
		endDate = prop.getProperty("EndDate");
		format = prop.getProperty("Format");
		inFilePath = prop.getProperty("InFilePath");
		outFilePath = prop.getProperty("OutFilePath");
		customData = prop.getProperty("CustomData");

		if (tokenVaultName == null || tokenVaultName.equals("")) {
			logger.error("SearchPurgeUtility", "Table name is missing.");
			throw new TokenException("Table name is missing.");
		}
		// naePassword comes from the console, not the file, so main must set it before calling
		// this method.
		if (naeUser == null || naeUser.equals("") || naePassword == null
				|| naePassword.equals("")) {
			logger.error("SearchPurgeUtility", "Nae login info is invalid/missing.");
			throw new TokenException("Nae login info is invalid/missing.");
		}
		if (dbUser == null || dbUser.equals("")) {
			logger.error("SearchPurgeUtility", "Database info is invalid/missing.");
			throw new TokenException("Database info is invalid/missing.");
		}
		if (operation == null || operation.equals("")) {
			logger.error("SearchPurgeUtility", "Operation is invalid/missing.");
			throw new TokenException("Operation is invalid/missing.");
		}
		// DateType, EndDate, InFilePath and Format are not checked here; the run methods check
		// them only on the paths that use them.
		if (criteria == null || criteria.equals("")) {
			logger.error("SearchPurgeUtility", "Criteria is not specified.");
			throw new TokenException("Criteria is not specified.");
		}

		return prop;
	}

	/**
	 * Validates the inputs for the chosen criteria, recreates the output file, then runs one
	 * search mode. Date mode writes the tokens found; Value and TokenProperty write results batch
	 * by batch; Token mode gathers TmResults across batches and writes them all at end of input.
	 */
	private static void runSearch(TokenService tokenService)
			throws TokenException, Exception {

		String[] results = null;
		// Batch buffers are reused between batches; each batch is copied into arrays of exact size
		// before it reaches the service.
		int sizeOfArray = 10000;
		String[] token = new String[sizeOfArray];
		String[] customdata = new String[sizeOfArray];
		String[] dateResults = null;
		BufferedReader br = null;
		int i = 0;
		String operatio = null;
		boolean write = true;
		ArrayList<TmResult> result = new ArrayList<TmResult>();
		ArrayList<String> output = new ArrayList<String>();
		ArrayList<String> errorMsg = new ArrayList<String>();
		ArrayList<String> indexMsg = new ArrayList<String>();
		TokenProperty tp = null;

		// Criteria is matched case-insensitively; any other value prints a message and exits with
		// status 0 before any output file is touched.
		if (criteria.equalsIgnoreCase("Value") || criteria.equalsIgnoreCase("Token")
				|| criteria.equalsIgnoreCase("TokenProperty")) {
			operatio = "value_token_tokenproperty";

			if (inFilePath.equals("") || inFilePath.equals(null)) {
				logger.error("SearchPurgeUtility", "Input file path is not specified.");
				throw new TokenException("Input file path is not specified.");
			} else {
				File file = new File(inFilePath);
				// An existing but empty input file is rejected just like a missing one.
				if (!file.exists() || file.length() == 0) {

					throw new TokenException("Input file does not exists or is empty");
				}

			}
		} else if (criteria.equalsIgnoreCase("Date")) {
			operatio = "date";
			if (endDate.equals("") || endDate.equals(null)) {
				logger.error("SearchPurgeUtility", "EndDate is not specified.");
				throw new TokenException("EndDate is not specified.");
			}
		} else {
			System.out.println("Invalid Criteria: " + criteria);
			System.exit(0);

		}
		File file = null;
		FileOutputStream outputStream = null;

		// With no OutFilePath, Output.csv is created in the working directory.
		if (outFilePath.equals("") || outFilePath.equals(null)) {
			String currentDir = System.getProperty("user.dir");
			file = new File(currentDir, "Output.csv");
		} else {
			file = new File(outFilePath);
		}
		// Deleting first means each run starts from an empty file; if the delete fails the run
		// stops before any service call.
		if (file.exists() && !file.delete()) {
			throw new Exception(
					file.getAbsoluteFile() + " already exists, please delete manually and retry");
		}
		file.createNewFile();
		if (criteria.equalsIgnoreCase("Date")) {

			outputStream = null;
			Calendar start = null;
			Calendar end = null;
			// When StartDate is null or empty, the one-date overload is used with EndDate alone
			// and DateType is not needed.
			if (endDate != null && (startDate == null || startDate.equals(""))) {

				Date endingDate = null;
				end = Calendar.getInstance();
				SimpleDateFormat endingDateFormat = new SimpleDateFormat(
						"yyyy-MM-dd");
				// Non-lenient parsing makes an out-of-range month or day throw a ParseException
				// instead of rolling over into the next month.
				endingDateFormat.setLenient(false);
				try {
					outputStream = new FileOutputStream(file, true);
					endingDate = endingDateFormat.parse(endDate);
					end.setLenient(false);
					end.setTime(endingDate);
					// The literal text "null" in any case is treated as no custom data.
					if (customData == null || customData.equalsIgnoreCase("null"))
						customData = null;
					String[] dataResult = tokenService
							.getTokensByDate(customData, end, tokenVaultName);
					writeTokenResults(file, dataResult);

				} catch (Exception e) {
					outputStream.write(e.toString().getBytes());
					outputStream.write("\n".getBytes());
				}
				outputStream.close();
			} else {
				if (dateType.equals("") || dateType.equals(null)) {
					logger.error("SearchPurgeUtility", "DateType is invalid/missing.");
					throw new TokenException("DateType is invalid/missing.");
				}

				outputStream = null;
				start = Calendar.getInstance();
				end = Calendar.getInstance();
				Date startingDate = null;
				Date endingDate = null;
				SimpleDateFormat startingDateFormat = new SimpleDateFormat(
						"yyyy-MM-dd");
				startingDateFormat.setLenient(false);
				try {
					outputStream = new FileOutputStream(file, true);
					startingDate = startingDateFormat.parse(startDate);
					endingDate = startingDateFormat.parse(endDate);
					start.setLenient(false);
					start.setTime(startingDate);
					end.setLenient(false);
					end.setTime(endingDate);
					if (customData == null || customData.equalsIgnoreCase("null"))
						customData = null;
					// DateType is matched case-sensitively and picks 100 or 101, which is passed
					// through unchanged to the service; any other value exits with status 0.
					if (dateType.equals("CREATION_DATE")) {

						dateResults = tokenService.getTokensByDate(customData,
								start, end, tokenVaultName,
								100);
					} else if (dateType.equals("LAST_ACCESS_DATE")) {

						dateResults = tokenService.getTokensByDate(customData,
								start, end, tokenVaultName,
								101);

					} else {
						System.out.println("Invalid date type");
						System.exit(0);
					}

					// writeTokenResults appends through its own stream; outputStream here carries
					// only the text of a caught exception.
					writeTokenResults(file, dateResults);
				} catch (Exception e) {
					outputStream.write(e.toString().getBytes());
					outputStream.write("\n".getBytes());
				}
				outputStream.close();
			}

		} else if (operatio.equalsIgnoreCase("value_token_tokenproperty")) {
			br = new BufferedReader(new FileReader(inFilePath));
			// the input file is processed in batches of sizeOfArray lines
			while (true) {
				int j = 0;

				while ((currentLine = br.readLine()) != null) {
					String[] temp = null;
					// "abc,xyz" gives token "abc" and custom data "xyz"; "abc,null" gives custom
					// data null; "abc,x,y" has three fields, so custom data is null and the rest
					// is dropped. "abc," also gives null, because split drops trailing empty
					// strings and leaves one field.
					if (currentLine.contains(",")) {
						temp = currentLine.split(",");
						if (temp[0].equalsIgnoreCase("null"))
							token[j] = null;
						else
							token[j] = temp[0];
						if (temp.length == 2) {
							if (temp[1].equalsIgnoreCase("null")
									|| temp[1].length() == 0)
								customdata[j] = null;
							else
								customdata[j] = temp[1];
						} else
							customdata[j] = null;

					} else {
						// Without a comma only the exact lowercase "null" becomes a null token,
						// unlike the case-insensitive test above.
						if (currentLine.equals("null"))
							token[j] = null;
						else
							token[j] = currentLine;
						customdata[j] = null;
					}
					j++;

					// Stopping at the array size keeps the batch within the buffers; the next pass
					// goes on from the reader's current position.
					if (j >= sizeOfArray) {
						break;
					}

				}

				if (j == 0) {
					br.close();

					// Only Token mode defers its output; Value and TokenProperty have already
					// written theirs batch by batch.
					if (criteria.equalsIgnoreCase("Token")) {
						outputStream = new FileOutputStream(file, true);
						writeSearchResults(outputStream, output, indexMsg,
								errorMsg);
					}
					break;
				}

				// Exact-size copies keep stale entries left by an earlier, larger batch out of the
				// service call.
				String token1[] = new String[j];
				String customdata1[] = new String[j];

				for (i = 0; i < j; i++) {
					token1[i] = token[i];
					customdata1[i] = customdata[i];
				}

				if (criteria.equalsIgnoreCase("Value")) {
					results = tokenService.getToken(token1, customdata1,
							tokenVaultName);
					writeTokenResults(file, results);
				} else if (criteria.equalsIgnoreCase("Token")) {
					if (format.equals("") || format.equals(null)) {
						logger.error("SearchPurgeUtility", "Format is invalid/missing.");
						throw new TokenException("Format is invalid/missing.");
					}

					// A non-numeric Format throws NumberFormatException, which reaches main's
					// catch; only 0 and 6 pass, anything else exits with status -1.
					int formatTemp = Integer.valueOf(format);
					if (formatTemp != 0 && formatTemp != 6) {
						System.out.println("Format is invalid.");
						System.exit(-1);
					}

					TmResult results1 = tokenService.get(token1, tokenVaultName, formatTemp, write);
					// Both collectors must run for every batch so that indexOffset stays in step
					// with the batch count.
					collectTokenOutput(results1, result, output);
					collectErrorMessages(results1, errorMsg, indexMsg);

					continue;
				} else if (criteria.equalsIgnoreCase("TokenProperty")) {
					// One append stream per batch carries both parse-error lines and lookup
					// results, so entries appear in input order.
					outputStream = new FileOutputStream(file, true);
					String[] outputTemp = null;

					for (int k = 0; k < token1.length; k++) {
						tp = parseTokenProperty(token1[k], outputStream);
						if (tp != null) {

							outputTemp = tokenService.getByTokenProperty(
									tokenVaultName, tp);

							writeTokensForValue(outputStream, outputTemp,
									token1[k]);

						}

					}
					outputStream.close();

				}

			}
		}

		System.out.println("Search operation is complete, please check the output file");
		System.exit(0);
	}

	/**
	 * Writes each gathered value as "Value : <value>", then the error messages. errorMsg holds
	 * null padding from collectErrorMessages, which the null check skips.
	 */
	private static void writeSearchResults(FileOutputStream outputStream,
			ArrayList<String> output, ArrayList<String> indexMsg,
			ArrayList<String> errorMsg) {

		try {
			Iterator<String> outIterator = output.iterator();

			while (outIterator.hasNext()) {

				outputStream.write(("Value : " + outIterator.next() + "\n")
						.getBytes());

			}

			Iterator<String> msgIter2 = errorMsg.iterator();

			while (msgIter2.hasNext()) {
				String getMessage = msgIter2.next();
				if (getMessage != null) {
					outputStream.write(getMessage.getBytes());
				}

			}
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	/**
	 * Builds one "Error at Index-<n> : <message>" line per reported error, shifting each index by
	 * indexOffset. For example, with indexOffset 10000, index 5 and message "bad" give "Error at
	 * Index-10005 : bad". The array always has 10000 slots, so unused slots are added to errorMsg
	 * as nulls.
	 */
	private static void collectErrorMessages(TmResult results1,
			ArrayList<String> errorMsg, ArrayList<String> indexMsg) {
		try {
			Integer errorIndex[] = results1.getErrorIndex();
			String errorMessage[] = results1.getErrorMessage();

			String errorMsgs[] = new String[10000];

			if (errorIndex != null) {
				for (int i = 0; i < errorIndex.length; i++) {
					errorMsgs[i] = ("Error at Index-"
							+ (errorIndex[i] + indexOffset) + " : "
							+ errorMessage[i] + "\n");
				}
				errorMsg.addAll(Arrays.asList(errorMsgs));
			}
			// indexes reported by the service are relative to the current batch
			indexOffset = indexOffset + 10000;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keeps the whole TmResult and appends its output strings in order; a null output array adds
	 * nothing.
	 */
	private static void collectTokenOutput(TmResult results1,
			ArrayList<TmResult> result, ArrayList<String> output) {
		result.add(results1);

		String tokenOut[] = results1.getOutput();

		if (tokenOut != null) {
			output.addAll(Arrays.asList(tokenOut));
		}

	}

	/**
	 * Writes a "Tokens for <line> :  " header, then either "no value" or each result on its own
	 * line, so the first result shares the header's line.
	 */
	private static void writeTokensForValue(FileOutputStream outputstream,
			String[] outPutTemp, String token1) {
		try {
			outputstream.write(("Tokens for " + token1 + " :  ").getBytes());
			if (outPutTemp.length == 0) {
				outputstream.write(("no value ").getBytes());
				outputstream.write("\n".getBytes());
			} else {
				for (int i = 0; i < outPutTemp.length; i++) {
					outputstream.write(outPutTemp[i].getBytes());
					outputstream.write("\n".getBytes());
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shares runSearch's validation, output setup and line parsing, but deletes. Date mode looks
	 * up tokens by date, deletes them at once and writes per-site results. Value deletes batch by
	 * batch and writes one success line at end of input; Token and TokenProperty fold per-site
	 * results into three maps across batches and write one summary at end of input.
	 */
	private static void runPurge(TokenService tokenService)
			throws TokenException, Exception {

		int sizeOfArray = 10000;
		String[] token = new String[sizeOfArray];
		String[] customdata = new String[sizeOfArray];
		String[] dateResults = null;
		BufferedReader br = null;
		int i = 0;
		String operatio = null;
		HashMap<String, String> getStatus = new HashMap<String, String>();
		HashMap<String, Integer> getRowsUpdated = new HashMap<String, Integer>();
		HashMap<String, String> getErrorMessage = new HashMap<String, String>();
		TokenProperty tp = null;

		if (criteria.equalsIgnoreCase("Value") || criteria.equalsIgnoreCase("Token")
				|| criteria.equalsIgnoreCase("TokenProperty")) {
			operatio = "value_token_tokenproperty";

			if (inFilePath.equals("") || inFilePath.equals(null)) {

				logger.error("SearchPurgeUtility", "Input file path is not specified.");
				throw new TokenException("Input file path is not specified.");
			} else {
				File file = new File(inFilePath);
				if (!file.exists() || file.length() == 0) {

					throw new TokenException("Input file does not exists or is empty");
				}

			}
		} else if (criteria.equalsIgnoreCase("Date")) {
			operatio = "date";
			if (endDate.equals("") || endDate.equals(null)) {
				logger.error("SearchPurgeUtility", "EndDate is not specified.");
				throw new TokenException("EndDate is not specified.");
			}
		} else {
			System.out.println("Invalid Criteria: " + criteria);
			System.exit(0);

		}
		File file = null;
		FileOutputStream outputStream = null;

		// The default file created here is then deleted and recreated by the next check, the same
		// end state as with an explicit path.
		if (outFilePath.equals("") || outFilePath.equals(null)) {
			String currentDir = System.getProperty("user.dir");
			file = new File(currentDir, "Output.csv");
			file.createNewFile();

		} else {
			file = new File(outFilePath);
		}
		if (file.exists() && !file.delete()) {
			throw new Exception(
					file.getAbsoluteFile() + " already exists, please delete manually and retry");
		}
		file.createNewFile();

		if (criteria.equalsIgnoreCase("Date")) {

			outputStream = null;
			Calendar start = null;
			Calendar end = null;
			if (endDate != null && (startDate == null || startDate.equals(""))) {
				Date endingDate = null;
				end = Calendar.getInstance();
				SimpleDateFormat endingDateFormat = new SimpleDateFormat(
						"yyyy-MM-dd");
				endingDateFormat.setLenient(false);
				try {
					outputStream = new FileOutputStream(file, true);
					endingDate = endingDateFormat.parse(endDate);
					end.setLenient(false);
					end.setTime(endingDate);
					if (customData == null || customData.equalsIgnoreCase("null"))
						customData = null;
					String[] dataResult = tokenService
							.getTokensByDate(customData, end, tokenVaultName);
					// The tokens found by date go straight into deletion; the search result itself
					// is not written.
					SiteBean[] siteBean = tokenService.deleteTokenEx(dataResult,
							tokenVaultName);
					writeSiteResults(file, siteBean);

				} catch (Exception e) {
					outputStream.write(e.toString().getBytes());
					outputStream.write("\n".getBytes());
				}
				outputStream.close();
			} else {
				if (dateType.equals("") || dateType.equals(null)) {
					logger.error("SearchPurgeUtility", "DateType is invalid/missing.");
					throw new TokenException("DateType is invalid/missing.");
				}

				outputStream = null;
				start = Calendar.getInstance();
				end = Calendar.getInstance();
				Date startingDate = null;
				Date endingDate = null;
				SimpleDateFormat startingDateFormat = new SimpleDateFormat(
						"yyyy-MM-dd");
				startingDateFormat.setLenient(false);
				try {
					outputStream = new FileOutputStream(file, true);
					startingDate = startingDateFormat.parse(startDate);
					endingDate = startingDateFormat.parse(endDate);
					start.setLenient(false);
					start.setTime(startingDate);
					end.setLenient(false);
					end.setTime(endingDate);
					if (customData == null || customData.equalsIgnoreCase("null"))
						customData = null;
					if (dateType.equals("CREATION_DATE")) {

						dateResults = tokenService.getTokensByDate(customData,
								start, end, tokenVaultName,
								100);
					} else if (dateType.equals("LAST_ACCESS_DATE")) {

						dateResults = tokenService.getTokensByDate(customData,
								start, end, tokenVaultName,
								101);

					} else {
						System.out.println("Invalid date type");
						System.exit(0);
					}
					SiteBean[] siteBean = tokenService.deleteTokenEx(
							dateResults, tokenVaultName);
					writeSiteResults(file, siteBean);
				} catch (Exception e) {
					outputStream.write(e.toString().getBytes());
					outputStream.write("\n".getBytes());
				}
				outputStream.close();
			}

		} else if (operatio.equalsIgnoreCase("value_token_tokenproperty")) {
			br = new BufferedReader(new FileReader(inFilePath));
			// the input file is processed in batches of sizeOfArray lines
			while (true) {
				int j = 0;

				while ((currentLine = br.readLine()) != null) {
					String[] temp = null;
					if (currentLine.contains(",")) {
						temp = currentLine.split(",");
						if (temp[0].equalsIgnoreCase("null"))
							token[j] = null;
						else
							token[j] = temp[0];
						if (temp.length == 2) {
							if (temp[1].equalsIgnoreCase("null")
									|| temp[1].length() == 0)
								customdata[j] = null;
							else
								customdata[j] = temp[1];
						} else
							customdata[j] = null;
					} else {
						if (currentLine.equals("null"))
							token[j] = null;
						else
							token[j] = currentLine;
						customdata[j] = null;
					}
					j++;
					if (j >= sizeOfArray) {
						break;
					}
				}

				if (j == 0) {
					br.close();

					// Value purge writes one fixed line with no per-item details and no trailing
					// newline.
					if (criteria.equalsIgnoreCase("Value")) {
						outputStream = new FileOutputStream(file, true);
						outputStream
								.write("SUCCESS: Value(s) Deleted.".getBytes());
						outputStream.close();
					}
					if (criteria.equalsIgnoreCase("Token")
							|| criteria.equalsIgnoreCase("TokenProperty")) {

						// The maps hold totals from every batch, so the summary is written once,
						// after any parse-error lines written during the batches.
						writePurgeSummary(file, getRowsUpdated, getStatus,
								getErrorMessage);

					}

					break;
				}

				String token1[] = new String[j];
				String customdata1[] = new String[j];

				for (i = 0; i < j; i++) {
					token1[i] = token[i];
					customdata1[i] = customdata[i];
				}
				if (criteria.equalsIgnoreCase("Value")) {

					tokenService.deleteValue(token1, customdata1, tokenVaultName);
				} else if (criteria.equalsIgnoreCase("Token")) {

					// Each batch's per-site results are merged into the running maps rather than
					// written right away.
					SiteBean[] siteBeans = tokenService.deleteTokenEx(token1,
							tokenVaultName);
					accumulateSiteResults(siteBeans, getRowsUpdated, getStatus,
							getErrorMessage);

				} else if (criteria.equalsIgnoreCase("TokenProperty")) {
					// This stream receives only parseTokenProperty error lines; the deletion
					// results go into the maps for the final summary.
					outputStream = new FileOutputStream(file, true);
					SiteBean[] sBeans = null;
					for (int k = 0; k < token1.length; k++) {
						tp = parseTokenProperty(token1[k], outputStream);
						if (tp != null) {

							sBeans = tokenService.deleteTokenByTokenProperty(
									tokenVaultName, tp);

							accumulateSiteResults(sBeans, getRowsUpdated,
									getStatus, getErrorMessage);

						}

					}
					outputStream.close();

				}

			}
		}

		System.out.println("Purge operation is complete, please check the output file");
		System.exit(0);

	}

	/**
	 * Writes "Rows Deleted" per site from getRowsUpdated, then an "Error Messages" block from
	 * getErrorMessage. HashMap order is unspecified, so sites are not listed in any set order.
	 */
	private static void writePurgeSummary(File file,
			HashMap<String, Integer> getRowsUpdated,
			HashMap<String, String> getstatus,
			HashMap<String, String> getErrorMessage) {

		FileOutputStream outputStream = null;
		try {
			outputStream = new FileOutputStream(file, true);

			Iterator<Map.Entry<String, Integer>> iterator = getRowsUpdated
					.entrySet().iterator();

			while (iterator.hasNext()) {
				Map.Entry<String, Integer> mEntry = iterator.next();
				outputStream.write(("Site " + mEntry.getKey() + ":"
						+ " Rows Deleted : " + mEntry.getValue() + "\n")
						.getBytes());

			}

			outputStream.write(("\n" + "  Error Messages:" + "\n").getBytes());

			Iterator<Map.Entry<String, String>> iterator2 = getErrorMessage
					.entrySet().iterator();
			while (iterator2.hasNext()) {
				Map.Entry<String, String> mEntry2 = iterator2.next();

				outputStream.write(("Site " + mEntry2.getKey() + ":"
						+ " Error Message: " + mEntry2.getValue() + "\n")
						.getBytes());
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Folds one array of per-site results into maps keyed by site ID as a string. Rows are summed,
	 * so a site with 40 that reports 15 more ends at 55. FAILURE sticks: once any result for a
	 * site fails, later successes do not replace it. An exception, such as from a null array, is
	 * printed and the rest of that array is skipped.
	 */
	private static void accumulateSiteResults(SiteBean[] siteBeans,
			HashMap<String, Integer> getRowsUpdated,
			HashMap<String, String> getstatus,
			HashMap<String, String> getErrorMessage) {
		try {
			int rowDeleted;
			String errorMessage = "";
			String status = "";

			for (int i = 0; i < siteBeans.length; i++) {
				rowDeleted = 0;
				String siteID = siteBeans[i].getSiteID() + "";
				if (getRowsUpdated.containsKey(siteID)) {
					rowDeleted = getRowsUpdated.get(siteID);

				}
				getRowsUpdated.put(siteID,
						siteBeans[i].getRowsUpdated() + rowDeleted);
				status = siteBeans[i].getStatus();
				if (getstatus.containsKey(siteID)) {
					status = getstatus.get(siteID);
					// Otherwise the status becomes the newest result's status.
					if (status.equals("FAILURE")
							|| siteBeans[i].getStatus().equals("FAILURE")) {
						getstatus.put(siteID, "FAILURE");
					} else {
						getstatus.put(siteID, siteBeans[i].getStatus());
					}

				} else {
					getstatus.put(siteID, siteBeans[i].getStatus());
				}

				errorMessage = "";

				// the first real error message recorded for a site is kept
				if (getErrorMessage.containsKey(siteID)) {
					errorMessage = getErrorMessage.get(siteID);
					// "N/A" acts as a placeholder: stored "N/A" followed by "timeout" becomes
					// "timeout", and a later "x" leaves "timeout" in place.
					if (errorMessage.equals("N/A")) {
						getErrorMessage.put(siteID, siteBeans[i]
								.getErrorMessage());
					} else {
						getErrorMessage.put(siteID, errorMessage);
					}

				} else {
					getErrorMessage.put(siteID, siteBeans[i].getErrorMessage());

				}

			}

		} catch (Exception e) {

			e.printStackTrace();
		}

	}

	/**
	 * Labels each site by its position in the array, not by getSiteID. Only an exact "SUCCESS"
	 * status prints a row count; any other status prints the bean's error message.
	 */
	private static void writeSiteResults(File file, SiteBean[] siteBean) {

		FileOutputStream outputStream = null;

		try {
			outputStream = new FileOutputStream(file, true);

			int rowUpdated[] = new int[siteBean.length];
			String[] errorMessage = new String[siteBean.length];

			for (int i = 0; i < siteBean.length; i++) {
				if ("SUCCESS".equals(siteBean[i].getStatus())) {
					rowUpdated[i] = siteBean[i].getRowsUpdated();
					outputStream.write(("Site " + i + ":" + " Rows Deleted : "
							+ rowUpdated[i] + "\n").getBytes());
				} else {
					errorMessage[i] = siteBean[i].getErrorMessage();
					outputStream.write(("Site " + i + ":"
							+ " Error Message : " + errorMessage[i] + "\n")
							.getBytes());
				}

			}

			outputStream.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Appends one line per result: "no token found" for an empty array, a fixed placeholder for a
	 * null entry, and otherwise the value itself. A null array throws inside the try and is only
	 * printed.
	 */
	private static void writeTokenResults(File file, String[] results) {

		FileOutputStream outputStream = null;

		try {
			outputStream = new FileOutputStream(file, true);
			if (results.length == 0) {
				outputStream.write("no token found".getBytes());
				outputStream.write("\n".getBytes());
			}

			else {
				for (int i = 0; i < results.length; i++) {
					// A write failure on one entry is printed and the loop goes on to the next
					// entry.
					try {
						if (results[i] == null) {
							outputStream
									.write("Invalid/Null Value or empty value found.\n"
											.getBytes());
						} else {
							outputStream.write((results[i] + "\n").getBytes());
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// close the stream
			outputStream.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Expects the properties file path as its first argument. Both passwords are read before
	 * loadProperties because that method checks naePassword. loadProperties runs outside the try,
	 * so its TokenException leaves main directly. Operation is matched case-insensitively; any
	 * other value prints "Invalid Operation" and returns without exiting.
	 */
	public static void main(String[] args) throws TokenException, Exception {
		if (args.length < 1) {
			System.out.println("Usage: "
					+ "com.drametix.token.SearchPurgeUtility" + " fileName");
			return;
		}

		Console console = System.console();
		char[] passwordArr = console.readPassword("Enter the nae password:");
		char[] dbPassArr = console
				.readPassword("Enter the database password:");
		naePassword = String.valueOf(passwordArr);
		dbPassword = String.valueOf(dbPassArr);
		loadProperties(args[0]);

		try {
			// Failures from building the service or from either run are printed and end the
			// process with status -1.
			TokenService tokenService = new TokenService(naeUser,
					naePassword.toCharArray(), dbUser, dbPassword.toCharArray());
			if (operation.equalsIgnoreCase("Search")) {
				runSearch(tokenService);
			} else if (operation.equalsIgnoreCase("Purge")) {
				runPurge(tokenService);
			} else {
				System.out.println("Invalid Operation");
			}

		} catch (Exception e) {
			e.printStackTrace();
			System.exit(-1);
		}
	}

}
