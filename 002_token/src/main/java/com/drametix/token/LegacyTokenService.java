package com.drametix.token;

import com.ingrian.internal.ilc.IngrianLogger;
import com.ingrian.security.nae.IngrianProvider;
import com.ingrian.security.nae.NAEAESCipher;
import com.ingrian.security.nae.NAEKey;
import com.ingrian.security.nae.NAESecretKey;
import com.ingrian.security.nae.NAESession;

import java.net.InetAddress;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

import javax.crypto.Cipher;

/**
 * Legacy detokenization service backed by a DrameTix Network Attached
 * Encryption device.
 */
class LegacyTokenService
{

    private TokenVaultManager tvManager = null;
    private PreparedStatement selectStatement = null;
    private NAESession nae_session = null;
    private Connection sqlConnection = null;
    private HashSet uniqueTokens = new HashSet();

    private static Hashtable encKeyNameCache = new Hashtable();
    private static Hashtable hmacKeyNameCache = new Hashtable();

    private boolean logMaskOperations = false;
    private boolean logTokenValues = false;
    private String ipAddress = null;
    private String userName = null;
    private final int maxNumToken = 10000;
    private boolean debugLogging = false;

    private static final IngrianLogger log = new IngrianLogger(
            "ingrian.token.TokenService");

    /**
     * Loads config, checks that both credential pairs are present, opens the NAE session and then
     * the database connection. Either failure is rethrown as a TokenException carrying only the
     * cause's message.
     */
    public LegacyTokenService(String user, char[] password, String sqlUser,
            char[] sqlPassword) throws TokenException
    {
        // Initialize config data, if necessary.
        Config2.loadConfig();
        log.info("XTokenService", "provides legacy tokenization services \nand uses DrameTix Network Attached Encryption device");

        // Both credential checks run before any connection is attempted.
        if (user == null || password == null)
            throw new TokenException("NAE login info is missing.");
        if (sqlUser == null || sqlPassword == null)
            throw new TokenException("Database login info is missing.");

        try
        {
            nae_session = NAESession.getSession(user, password);
        }
        catch (Exception e)
        {
            throw new TokenException("TokenService cannot get NAE connection:"
                    + e.getMessage());
        }

        try
        {
            // These two flags match the exact, case-sensitive value "yes", while the log level
            // check below ignores case.
            if (Config2.logToServer.equals("yes"))
                logMaskOperations = true;
            if (Config2.logToken.equals("yes"))
                logTokenValues = true;
            // Resolved once here and reused in every debug log line.
            ipAddress = InetAddress.getLocalHost().getHostAddress();
            userName = user;
            if (com.ingrian.internal.config.Config.logLevel
                    .equalsIgnoreCase("HIGH")
                    || com.ingrian.internal.config.Config.logLevel
                            .equalsIgnoreCase("DEBUG"))
                debugLogging = true;
            //get connection to database using TokenVaultManager
            tvManager = new TokenVaultManager(Config2.databaseLibraryPath,
                    Config2.databaseType);
            tvManager.initialize(Config2.hostName, Config2.portNumber,
                    Config2.databaseName, Config2.databaseType);
            tvManager.setCredentials(sqlUser, new String(sqlPassword));
            // This connection and the prepared statement below stay open for the life of the
            // service and are released in close().
            sqlConnection = TokenDataSource.getConnection2(sqlUser, sqlPassword,
                    tvManager);

            // to get encryption key name from sfnt_key_table
            selectStatement = sqlConnection
                    .prepareStatement("select enckey, hmackey from sfnt_key_table where tablename = ?");
        }
        catch (Exception e)
        {
            nae_session.closeSession();
            throw new TokenException("TokenService cannot get DB connection:"
                    + e.getMessage());
        }

        log
                .info("",
                        "*****************************************");
        log.info("", "* Starting DrameTix Tokenization Manager *");
        log
                .info("",
                        "*****************************************");

        log.info("",
                "DrameTix Tokenization Manager 5.3.0 provides tokenization services\nand uses DrameTix Network Attached Encryption device");

    }

    /**
     * Close all connections and clean up.
     */
    public void close() throws TokenException
    {
        // The NAE session is closed before the database resources. A SQLException while closing is
        // logged and rethrown.
        log.debug("closeService", "Closing Token Service.");
        if (nae_session != null)
            nae_session.closeSession();
        try
        {
            // Release all resource.
            if (selectStatement != null)
                selectStatement.close();

            if (sqlConnection != null)
                sqlConnection.close();
        }
        catch (SQLException e)
        {
            log.error("closeService", e.getMessage());
            throw new TokenException(e);
        }
    }

    /**
     * 
     * Return the encryption and HMAC key names associated with a given table
     * name. The names are taken from the cache; if they are not cached, they
     * are read from sfnt_key_table and cached.
     * 
     * @return encryption key name. The first element in the array is the
     *         encryptpion key name. The second is the HMAC key name.
     */
    private synchronized String[] getKeyNames(String tableName)
            throws TokenException
    {

        // Synchronized so that calls on one instance cannot interleave setting the parameter and
        // executing the shared prepared statement. The two caches are static and shared by every
        // instance.
        String[] keyNames = new String[2];

        // Both names must be cached to skip the query. The two entries are always stored together
        // below.
        keyNames[0] = (String) encKeyNameCache.get(tableName);
        keyNames[1] = (String) hmacKeyNameCache.get(tableName);

        // We found the encyryption and HMAC key names in the cache.
        // No need to query the database.
        if (keyNames[0] != null && keyNames[1] != null)
            return keyNames;

        ResultSet rs = null;
        try
        {
            // execute a query to get the encrption key name from SFNT_KEY_TABLE
            selectStatement.setString(1, tableName);
            rs = selectStatement.executeQuery();

            // Only the first matching row is read. With no row, both names stay null and the call
            // fails below.
            if (rs.next())
            {
                keyNames[0] = rs.getString(1);

                // Trimmed before validation and caching, so a whitespace-only name becomes empty
                // and is rejected.
                if (keyNames[0] != null)
                    keyNames[0] = keyNames[0].trim();

                keyNames[1] = rs.getString(2);

                if (keyNames[1] != null)
                    keyNames[1] = keyNames[1].trim();
            }

            // A missing or empty name throws before anything is cached, so the next call queries
            // the table again.
            if (keyNames[0] == null || keyNames[0].equals(""))
            {
                log.error("getKeyName", "Encryption key is not set for table "
                        + tableName);
                throw new TokenException("Encryption key is not set for table "
                        + tableName);
            }

            if (keyNames[1] == null || keyNames[1].equals(""))
            {
                log.error("getKeyName", "HMAC key is not set for table "
                        + tableName);
                throw new TokenException("HMAC key is not set for table "
                        + tableName);
            }

            // The cache is filled only after both names pass validation.
            encKeyNameCache.put(tableName, keyNames[0]);
            hmacKeyNameCache.put(tableName, keyNames[1]);

            return keyNames;
        }
        catch (SQLException e)
        {
            log.error("getKeyName", "Database error: " + e.getMessage());
            throw new TokenException("Database error in getKeyName():"
                    + e.getMessage());
        }
        finally
        {
            try
            {
                if (rs != null)
                    rs.close(); // selectStatement.close() not used because a preparedStatement is reused.
                rs = null;
            }
            catch (SQLException e1)
            {
                log.error("getKeyName", e1.getMessage());
                throw new TokenException(e1.getMessage());
            }
        }

    }

    /**
     * This method strips out all non-digit characters.
     * 
     * @param s
     *            the string containing the numbers and some other characters.
     * @return a string containing no characters other than 0-9.
     */
    private String stripNonDigits(String s)
    {
        // Deleting a character shifts the rest left, so the bound shrinks and the index steps back
        // to re-examine the same position. For example, "4111-1111" becomes "41111111".
        // Character.isDigit also accepts non-ASCII decimal digits.
        StringBuffer newBuffer = new StringBuffer(s);
        int bufferSize = s.length();
        for (int index = 0; index < bufferSize; index++)
        {
            if (!Character.isDigit(newBuffer.charAt(index)))
            {
                newBuffer.deleteCharAt(index);
                bufferSize--;
                index--;
            }
        }
        return newBuffer.toString();
    }

    /**
     * Mask all but the last 4 characters of the passed string.
     * 
     * @param s
     *            the string to convert.
     * @return a masked string of the same length.
     */
    static String maskAllButLastFour(String s)
    {
        // Requires at least four characters. For example, "1234567890" becomes "XXXXXX7890", and a
        // four-character string comes back unchanged.
        String masked = "";
        int numXes = s.length() - 4;
        int i = 0;
        for (i = 0; i < numXes; i++)
        {
            masked += "X";
        }
        masked += s.substring(numXes);
        return masked;
    }

    /**
     * Lays out the given cleartext in the format of the given token: dashes
     * and whitespace of the token are kept, every other position takes the
     * next character of the cleartext.
     * 
     * @param token
     * @param cleartxt
     * @return The cleartext in the format of the token
     */
    private String formatToken(String token, String cleartxt)
            throws TokenException
    {

        String formattedToken = null;
        int cleartxtLen = cleartxt.length();
        int tokenLen = token.length();
        char[] tempToken = new char[tokenLen];
        int j = 0;

        // A cleartext longer than the token is rejected. A shorter one is accepted only if it fills
        // every position that is not a dash or whitespace.
        if (cleartxtLen > tokenLen)
        {
            log.error("formatToken",
                    "Token and cleartext should be the same length.");
            throw new TokenException(
                    "Token and cleartext should be the same length.");
        }

        for (int i = 0; i < tokenLen; i++)
        {
            if (token.charAt(i) == '-')
                tempToken[i] = '-';
            else if (Character.isWhitespace(token.charAt(i)))
                tempToken[i] = ' ';
            else if (j >= cleartxtLen)
            {
                log.error("formatToken",
                        "Token and cleartext should be the same length.");
                throw new TokenException(
                        "Token and cleartext should be the same length.");
            }
            else
            {
                tempToken[i] = cleartxt.charAt(j);
                j = j + 1;
            }
        }

        formattedToken = String.valueOf(tempToken);

        return formattedToken;
    }

    /**
     * Detokenizes the given tokens with the ciphertext stored for them in the
     * given token table.
     * 
     * @param tokens
     *            the tokens to detokenize.
     * @param tablename
     *            the token table.
     * @param format
     *            6 to mask all but the last four characters, or 0.
     * @return the cleartext values, in the order of the passed tokens.
     * @throws TokenException
     */
    public String[] detokenize(String[] tokens, String tablename, int format)
            throws TokenException
    {

        if (tablename == null)
        {
            log.error("get", "Table name is missing.");
            throw new TokenException("Table name is missing.");
        }
        // only masked (6) or plain (0) output is supported
        if (format != 6 &&
                format != 0)
        {
            log
                    .error("get",
                            "Invalid format: only MASK_TOKEN is allowed.");
            throw new TokenException("Invalid format:" + format);
        }
        // A null or empty array is rejected before any database or NAE work.
        if (tokens == null || tokens.length == 0)
        {
            log.error("get", "No tokens passed in.");
            throw new TokenException("No tokens passed in.");
        }

        // optimization for removing duplicates from the tokens array
        Vector uniqueVals = new Vector();
        // uniqueVals keeps first occurrences in input order. dups records, in ascending order, the
        // input index of every repeat. For ["a","b","a"], uniqueVals is [a,b], dups[0] is 2 and
        // count is 1. Vector.contains is linear, so this pass is quadratic in the number of
        // tokens.
        int[] dups = new int[tokens.length];
        int count = 0;
        for (int i = 0; i < tokens.length; i++)
        {
            if (tokens[i] == null)
            {
                log.error("get", "Token cannot be null.");
                throw new TokenException("Token cannot be null.");
            }

            if (uniqueVals.contains(tokens[i]))
            {
                dups[count] = i;
                count++;
            }
            else
                uniqueVals.add(tokens[i]);
        }
        // count contains the number of duplicate values and becomes the size of
        // the valid values in dups
        int numDups = count;
        // This local array shadows the field of the same name.
        Object[] uniqueTokens = uniqueVals.toArray();
        uniqueVals.clear();

        int batchLength;
        int numberTokens = uniqueTokens.length;
        int numDecryptedTokens = 0;
        // The first batch holds min(unique count, 10000) tokens. Later batches are never larger,
        // so ciphertextBatch is sized once.
        if (numberTokens < maxNumToken)
        {
            batchLength = uniqueTokens.length;

        }
        else
        {
            batchLength = maxNumToken;

        }
        byte[][] ciphertextBatch = new byte[batchLength][];
        String[] cleartxt = new String[uniqueTokens.length];
        ResultSet rs = null;
        PreparedStatement statement = null;
        int start = 0;
        int index = 0;
        try
        {
            SecureRandom randomSpec = SecureRandom.getInstance("SHA1PRNG");
            NAESecretKey key = null;
            // getKeyNames also requires the table's HMAC key name to be set, though only the
            // encryption key name is used here.
            key = NAEKey.getSecretKey(getKeyNames(tablename)[0], nae_session);

            // One cipher instance decrypts every batch of this call.
            NAEAESCipher cipher = new NAEAESCipher("AES/CBC/PKCS5Padding");
            cipher.engineInit(Cipher.DECRYPT_MODE, key, randomSpec);
            // retrieve table name exactly as it was created
            if (Config2.databaseType.equalsIgnoreCase("SQLServer"))
                statement = sqlConnection
                        .prepareStatement("select ciphertext from ["
                                + tablename.replace("]", "]]") + "] where token = ? ");
            else
                statement = sqlConnection
                        .prepareStatement("select ciphertext from \""
                                + tablename.replace("\"", "\"\"") + "\" where token = ? ");

            log.debug("getToken", "Getting decrypted value.");

            while (start < uniqueTokens.length)
            {

                // Prep the ciphertext
                for (int i = 0; i < batchLength; i++)
                {
                    index = start + i;

                    // Tokens are looked up with non-digits removed, so "4111-1111" and "41111111"
                    // query the same row while remaining separate entries here.
                    statement.setString(1, stripNonDigits((String) uniqueTokens[index]));
                    // drop the ciphertext left over from the previous batch
                    ciphertextBatch[i] = null;

                    // Get the data from the resultset.
                    if (rs != null)
                    {
                        rs.close();
                        rs = null;
                    }

                    // One query runs per token. Only the first row is used, and a missing row or
                    // empty ciphertext aborts the whole call.
                    rs = statement.executeQuery();

                    if (rs.next())
                        ciphertextBatch[i] = rs
                                .getBytes(1);
                    // release resource
                    rs.close();
                    rs = null;
                    if (ciphertextBatch[i] == null
                            || ciphertextBatch[i].length == 0)
                    {
                        log.error("get", "Invalid token");
                        throw new TokenException("Invalid token");
                    }
                }

                // Cleartext i is read back at the same index as ciphertext i.
                byte[][] cleartxtBatch = cipher.doFinalBulk(ciphertextBatch);
                // load clear value from cleartextBatch array to cleartxt
                // There may be additional bytes in the array if zero padding
                // was turned on
                // so trim theString after converting it from the byte array;

                for (int i = 0; i < batchLength; i++)
                {

                    index = start + i;
                    cleartxt[index] = IngrianProvider.toString(cleartxtBatch[i]);
                    cleartxt[index] = cleartxt[index].trim();

                    // Masking happens before formatting, so the X's are laid into the token's
                    // layout. For example, "4111111111111111" masked into token
                    // "1234-5678-9012-3456" gives "XXXX-XXXX-XXXX-1111".
                    switch (format)
                    {
                        case 6:
                            cleartxt[index] = maskAllButLastFour(cleartxt[index]);
                            break;
                        case 0:
                            // no additional assignment needed.
                            break;
                    }

                    // 19-character tokens starting with 77777, and 20-character
                    // tokens without '-' or ' ' whose length differs from the
                    // cleartext, are returned without formatting
                    if ((((String) uniqueTokens[index]).startsWith("77777") && ((String) uniqueTokens[index])
                            .length() == 19)
                            || (((String) uniqueTokens[index]).length() == 20
                                    && ((String) uniqueTokens[index]).length() != cleartxt[index]
                                            .length()
                                    && ((String) uniqueTokens[index]).indexOf('-') == -1 && ((String) uniqueTokens[index])
                                    .indexOf(' ') == -1))
                    {
                        // do nothing
                    }
                    else
                    {
                        // lay out the cleartext in the format of the token
                        cleartxt[index] = formatToken((String) uniqueTokens[index],
                                cleartxt[index]);
                        if (cleartxt[index].length() != ((String) uniqueTokens[index])
                                .length())
                            throw new TokenException(
                                    "Token length should be the same as the decrypted value.");
                    }
                }// end of inner-for loop/batch decryption

                // The next batch takes min(remaining, 10000). For example, 25000 unique tokens run
                // as 10000, 10000 and 5000, and the loop ends when none remain.
                start = start + batchLength;
                numDecryptedTokens = numDecryptedTokens + batchLength;
                if ((uniqueTokens.length - numDecryptedTokens)
                        < this.maxNumToken)
                    batchLength = (uniqueTokens.length - numDecryptedTokens);
                else
                    batchLength = maxNumToken;
            }// end of batch loop

            // Logging happens only after every token was decrypted. Counts include duplicates,
            // since they use the original array.
            if (logMaskOperations || debugLogging)
            {
                int numTokens = tokens.length;
                if (debugLogging)
                {
                    String currTime = new Date().toString();
                    String logStatement = "Detokenize data : IP address "
                            + ipAddress + " : User " + userName + " :  Time "
                            + currTime + " : " + numTokens + " tokens.";
                    log.info("get", logStatement);
                    String tokensPrinted = "\nTokens : \n";
                    // only prints the tokens if logging of token values is
                    // set to yes in the config file
                    if (logTokenValues)
                    {

                        // A line break follows indices 10, 20 and so on, so the first line holds
                        // 11 tokens and later lines hold 10.
                        for (int i = 0; i < numTokens; i++)
                        {
                            tokensPrinted = tokensPrinted.concat(tokens[i]
                                    + "; ");
                            // add a newline after every 10 tokens
                            if ((i > 0) && (i % 10 == 0))
                                tokensPrinted = tokensPrinted.concat("\n ");
                        }
                        log.info("get", tokensPrinted);
                    }
                }
                if (logMaskOperations)
                {
                    String details = "Detokenize data: " + numTokens + " tokens.";
                    // log the tokens if specified in the config file
                    if (logTokenValues && numTokens == 1)
                        details = details.concat("Token: " + tokens[0]);
                    nae_session.logEvent(details);

                }
            }

        }
        catch (Exception e)
        {
            // Every failure, including an invalid token or a SQL error, is rewrapped here, so
            // callers see only a TokenException with the cause's message.
            log.error("get", "Cannot decrypt the value: " + e.getMessage());
            throw new TokenException("Cannot decrypt the value:"
                    + e.getMessage());

        }
        finally
        {
            // A SQLException thrown from this finally block replaces any exception already
            // propagating from the try block.
            try
            {
                if (statement != null)
                    statement.close();
                if (rs != null)
                    rs.close();
                rs = null;
                ciphertextBatch = null;
            }
            catch (SQLException e1)
            {
                log.error("get", "Database error: " + e1.getMessage());
                throw new TokenException("Database error:" + e1.getMessage());
            }
        }

        // Without repeats, the unique order is the input order, so cleartxt is already aligned
        // with tokens.
        if (numDups == 0)
            return cleartxt;
        else
        // we have some duplicates therefore need to put the values back
        // according to their order in the original array, which is kept in the
        // dups array values
        {
            Vector tempFinal2 = new Vector(uniqueTokens.length);
            for (int i = 0; i < uniqueTokens.length; i++)
            {
                tempFinal2.add(uniqueTokens[i]);
            }
            Vector finaltxt = new Vector(tokens.length);
            for (int i = 0; i < cleartxt.length; i++)
            {
                finaltxt.add(cleartxt[i]);
            }
            // create an object for the final array which will be used to pass
            // back to the calling method or system
            String[] finalArray = null;
            // find the index of the cleartext value that is a duplicate. then
            // add that value via the index at the duplicate value's spot in the
            // original array.
            // in other words the duplicate is added to the appropriate spot.
            int temp = 0;
            String replaceValue = "";// the duplicate value that we are looking
            // for; could be ignored as we get the
            // value from cleartxt instead.
            for (int i = 0; i < numDups; i++)
            {
                // temp is the position of the token's first occurrence in the unique list, which
                // is also its index in cleartxt.
                temp = tempFinal2.indexOf(tokens[dups[i]]);

                if (temp != dups[i])// need to find the matching indices and add
                // the value from one index to the other using
                // dups as the markers to show where the
                // values are in relation to each other
                {
                    replaceValue = (String) cleartxt[temp];
                    // Insertions run in ascending input order, so each earlier slot is already
                    // filled when a later one is inserted. For ["a","b","a"], [A,B] becomes
                    // [A,B,A].
                    finaltxt.add(dups[i], replaceValue);

                }
            }

            // The final size equals tokens.length, because one value is inserted per recorded
            // repeat.
            int size = finaltxt.size();
            finalArray = new String[size];

            for (int i = 0; i < size; i++)
            {
                finalArray[i] = (String) finaltxt.elementAt(i);
            }
            tempFinal2.clear();
            finaltxt.clear();

            return finalArray;
        }
    }
}
