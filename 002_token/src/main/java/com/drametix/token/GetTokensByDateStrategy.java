/*
 * Looks up tokens in a token vault by custom data and by creation date, or by a date range on a
 * chosen date column, for a TokenServiceImpl. Both lookups follow the same path. They check the
 * input, turn each Calendar into a java.sql.Date string in yyyy-mm-dd form, and have the service's
 * vault manager fill a fixed buffer of 10000 slots. They then compact that buffer into the result
 * array. The service supplies the length limit, vault names, logging flags, session and service
 * info. After each call, the service info holds the throughput of the last call.
 */
package com.drametix.token;

import com.ingrian.internal.ilc.IngrianLogger;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Class to do getTokensByDate functionality in Token service
 */

class GetTokensByDateStrategy implements TokenDateSearch
{
    private static final IngrianLogger log = new IngrianLogger("ingrian.token.StrategyGetTokensByDateSink");
    /**
     * Owned by the caller; every limit, flag, logger session and statistic used below is read from
     * or written to this service.
     */
    private TokenServiceImpl service = null;
    private Connection sqlConnection = null;

    public GetTokensByDateStrategy(TokenServiceImpl service)
    {
        log.info("StrategyGetTokensByDateSink.<init>", "Initializing for getToken activities");
        this.service = service;
    }

    /*
     * This method gets tokens by custom data and creation date.
     */
    @Override
    public String[] findTokens(String customData, Calendar calendarDate, String tableName)
        throws TokenException
    {
        // Read again in the finally block to work out tokens per second for this call.
        long startTime = System.currentTimeMillis();
        String[] tokens = null;
        try
        {
            // validate custom data
            if(customData != null &&
                customData.length() > service.getMaxTokenLength())
            {
                log.error("getToken", "Custom data exceeds the maximum custom data length of " + service.getMaxTokenLength());
                throw new TokenException("Custom data exceeds the maximum custom data length of " + service.getMaxTokenLength());
            }
            // The vault manager takes an array of custom data values; here it always has one
            // element, which may be null because a null customData passes the length check.
            String[] customDatas = new String[1];
            customDatas[0] = customData;

            // The buffer size caps the result at 10000 tokens; the vault manager is expected to
            // fill slots from index 0 upward.
            String[] arrToken = new String[10000];
            // Left null; this lookup passes only the single creation date, as the upper bound
            // argument.
            String minCreationDate = null;
            String creationDate = null;

            // validate calendar object
            if(calendarDate == null)
            {
                log.error("getTokensByDate", "calendarDate is missing.");
                throw new TokenException("calendarDate is missing.");
            }
            // convert to date
            creationDate = new java.sql.Date(calendarDate.getTimeInMillis()).toString();

            // validate the table
            if(tableName == null)
            {
                log.error("getTokensByDate", "Table name is missing.");
                throw new TokenException("Table name is missing.");
            }

            for(int i = 0; i < 10000; i++)
                arrToken[i] = null;

            // Uses the third name that the service maps the table name to.
            service.vaultManager.getTokenByDate(sqlConnection, service.getVaultNames(tableName)[2], customDatas, minCreationDate,
                creationDate, arrToken);

            // Copying stops at the first null slot, so a token placed after a gap in the buffer is
            // not returned.
            ArrayList temp = new ArrayList();
            for(int i = 0; i < 10000; i++)
            {
                if(arrToken[i] == null)
                    break;
                temp.add(arrToken[i]);
            }

            // No match gives an empty array, not null, so the finally block still records a rate
            // for it.
            tokens = new String[temp.size()];
            for(int i = 0; i < temp.size(); i++)
                tokens[i] = (String)temp.get(i);

            int numTokens = tokens.length;
            // A session event always carries the count; a token value is added only when exactly
            // one token came back and token values are configured to be logged.
            if(service.logMaskOperations)
            {
                String details = "GetTokensByDate: got " + numTokens + " tokens.";
                // log the tokens if specified in the config file
                if(service.logTokenValues && numTokens == 1)
                    details = details.concat("Token: " + service.escapeUnicode(tokens[0]));
                service.getSession().logEvent(details);
            }
            if(service.debugLogging)
            {
                String currTime = new java.util.Date().toString();
                String logStatement = "GetTokensByDate : IP address " + service.ipAddress + " : User "
                    + service.userName + " :  Time " + currTime + " : " + numTokens + " tokens.";
                log.info("getTokensByDate: ", logStatement);

                // Because a newline follows index 10, 20 and so on, the first line holds 11 tokens
                // and each later line holds 10.
                String tokensPrinted = "\nTokens : \n";
                // only prints the tokens if logging of token values is set
                // to yes in the config file
                if(service.logTokenValues)
                {

                    for(int i = 0; i < numTokens; i++)
                    {
                        tokensPrinted = tokensPrinted.concat(tokens[i] + "; ");
                        // add a newline after every 10 tokens
                        if((i > 0) && (i % 10 == 0))
                        {
                            tokensPrinted = tokensPrinted.concat("\n ");
                        }
                    }
                    log.info("getTokensByDate", tokensPrinted);
                }
            }
        }
        catch(Exception e)
        {
            log.error("getTokenByDate ", "Error: " + e.getMessage());
            // Every failure, including the validation TokenExceptions thrown above, is rethrown
            // with this prefix, so a caller sees, for example, "Crypto error: Table name is
            // missing."
            throw new TokenException("Crypto error: " + e.getMessage());
        }
        finally
        {
            // tokens is non-null only once the result array has been built; an earlier failure
            // records 0. For example, 500 tokens in 250 ms gives 500 / 0.25 = 2000 operations per
            // second.
            if(tokens != null)
            {
                long endTime = System.currentTimeMillis();
                long timeLapsed = endTime - startTime;
                double opsPerSec = tokens.length / (timeLapsed / 1000.0);
                service.getServiceInfo().setBatchGetTokensByDateOpsPerSecond((int)opsPerSec);
            }
            else
            {

                service.getServiceInfo().setBatchGetTokensByDateOpsPerSecond(0);
            }
        }
        // May return an empty array but never null, since every failure path throws.
        return tokens;
    }

    /*
     * This method gets tokens by custom data and a date range on the
     * creation date or the last access date.
     */
    @Override
    public String[] findTokens(String customData, Calendar calendarDate, Calendar calendarDate2, String tableName, int positionOfDate)
        throws TokenException
    {
        // Same timing as the single-date lookup; here the finally block only covers the try below.
        long startTime = System.currentTimeMillis();
        String[] tokens = null;

        // validate column: 100 is the creation date, 101 the last access date

        if(positionOfDate != 100 && positionOfDate != 101)
        {
            // This check runs before the try, so its exception reaches the caller without the
            // "Crypto error" prefix and leaves the ops-per-second value unchanged.
            log.error("getTokenByDate",
                "invalid column identifier please use either either TokenService.CREATION_DATE or TokenService.LAST_ACCESS_DATE");
            throw new TokenException("Inavlid column to search in TokenVault");
        }

        try
        {
            // validate custom data
            if(customData != null && customData.length() > service.getMaxTokenLength())
            {
                log.error("getTokenByDate", "Custom data exceeds the maximum custom data length of " + service.getMaxTokenLength());
                throw new TokenException("Custom data exceeds the maximum custom data length of " + service.getMaxTokenLength());
            }
            // Same one-element wrapping as the single-date lookup; null custom data is passed
            // through.
            String[] customDatas = new String[1];
            customDatas[0] = customData;

            String[] arrToken = new String[10000];
            String minCreationDate = null;
            // Both bounds are filled from the two Calendars; the shown code does not check that
            // the first is on or before the second.
            String maxCreationDate = null;
            // validate calendar object
            if(calendarDate == null || calendarDate2 == null)
            {
                // One message covers a missing start or end date.
                log.error("getTokensByDate", "calendarDate is missing.");
                throw new TokenException("calendarDate is missing.");
            }
            // convert to date
            minCreationDate = new java.sql.Date(calendarDate.getTimeInMillis()).toString();
            maxCreationDate = new java.sql.Date(calendarDate2.getTimeInMillis()).toString();

            // validate the table
            if(tableName == null)
            {
                log.error("getTokensByDate", "Table name is missing.");
                throw new TokenException("Table name is missing.");
            }

            for(int i = 0; i < 10000; i++)
                arrToken[i] = null;

            // positionOfDate, already limited to 100 or 101, tells the vault manager which date
            // column to compare with the range.
            service.vaultManager.getTokenByRangeDate(sqlConnection, service.getVaultNames(tableName)[2], customDatas, minCreationDate,
                maxCreationDate, arrToken, positionOfDate);

            // As in the single-date lookup, tokens after the first null slot are ignored.
            ArrayList temp = new ArrayList();
            for(int i = 0; i < 10000; i++)
            {
                if(arrToken[i] == null)
                    break;
                temp.add(arrToken[i]);
            }

            tokens = new String[temp.size()];
            for(int i = 0; i < temp.size(); i++)
                tokens[i] = (String)temp.get(i);

            int numTokens = tokens.length;
            // Logging is driven by the same service flags as the single-date lookup, under the
            // same GetTokensByDate labels.
            if(service.logMaskOperations)
            {
                String details = "GetTokensByDate: got " + numTokens + " tokens.";
                // log the tokens if specified in the config file
                if(service.logTokenValues && numTokens == 1)
                    details = details.concat("Token: " + service.escapeUnicode(tokens[0]));
                service.getSession().logEvent(details);
            }
            if(service.debugLogging)
            {
                String currTime = new java.util.Date().toString();
                String logStatement = "GetTokensByDate : IP address " + service.ipAddress + " : User "
                    + service.userName + " :  Time " + currTime + " : " + numTokens + " tokens.";
                log.info("getTokensByDate: ", logStatement);

                // The token list is built only when both debug logging and token value logging are
                // on.
                String tokensPrinted = "\nTokens : \n";
                // only prints the tokens if logging of token values is set
                // to yes in the config file
                if(service.logTokenValues)
                {

                    for(int i = 0; i < numTokens; i++)
                    {
                        tokensPrinted = tokensPrinted.concat(tokens[i] + "; ");
                        // add a newline after every 10 tokens
                        if((i > 0) && (i % 10 == 0))
                        {
                            tokensPrinted = tokensPrinted.concat("\n ");
                        }
                    }
                    log.info("getTokensByDate", tokensPrinted);
                }
            }
        }
        catch(Exception e)
        {
            log.error("getTokenByDate ", "Error: " + e.getMessage());
            // Rewraps every exception thrown inside the try, including the custom data, date and
            // table name checks.
            throw new TokenException("Crypto error: " + e.getMessage());
        }
        finally
        {
            // Both lookups write the same batch statistic, so the last call of either kind
            // determines the stored value.
            if(tokens != null)
            {
                long endTime = System.currentTimeMillis();
                long timeLapsed = endTime - startTime;
                double opsPerSec = tokens.length / (timeLapsed / 1000.0);
                service.getServiceInfo().setBatchGetTokensByDateOpsPerSecond((int)opsPerSec);
            }
            else
            {

                service.getServiceInfo().setBatchGetTokensByDateOpsPerSecond(0);
            }
        }
        // Returns the compacted tokens, at most 10000 of them.
        return tokens;

    }
}
