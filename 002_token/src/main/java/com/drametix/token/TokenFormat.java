/*
 * Holds the parameters of one tokenization format and moves them to and from the vault as a map of
 * string keys. Each constructor fills a different group of fields through initialize and sets the
 * rest to values such as null, -1 or 0. The is/has methods read those values to tell a
 * masked-number, split-and-splice, custom tokenizer/validator or format-for-token format apart.
 * store writes all fields through TokenVaultManager.setTokenFormatInfo and then takes the id from
 * the map, while load reads them back through getTokenFormatInfo; formatId stays 0 until one of
 * them succeeds.
 */
package com.drametix.token;

import java.sql.Connection;
import java.util.HashMap;

/**
 * 
 * This is a class for specifying and reading and writing token formats, which
 * are the parameters used in tokenization.
 */
class TokenFormat
{
    /**
     * Ignored by initialize whenever a lead mask is present, so it keeps its prior value, which is
     * 0 on a new object.
     */
    private int leadPositions = 0;
    private int trailPositions = 0;
    private String leadMask = null;
    private int luhnCheck = 0;

    private int tokenLength = 0;
    private String formatDescription = null;
    private int formatId = 0;
    private String splitter = null;
    private String splicer = null;
    /**
     * Built on first use by transform and then reused; it is not part of what store writes.
     */
    private FormatSplicer formatter = null;
    private String customTokenizer = null;
    private String customValidator = null;
    private int formatWithValidator = 0;
    private int minLength = 0;
    private int maxLength = 0;
    /**
     * isFormatForToken is true only when this is above 0; the other three constructors set -1, and
     * load uses -1 when the key is absent.
     */
    private int formatForToken = 0;


    /**
     * Intended for reading existing formats from the vault
     */
    TokenFormat(TokenVaultManager m, Connection connection, int tokenFormatId) throws TokenException
    {
        load(m, connection, tokenFormatId);
    }

    /**
     * Constructor for 'number-with-mask' formats
     */
    TokenFormat(int leadPositions, int trailPositions, String leadMask,
            int luhnCheck, int tokenLength)
    {
        // Only this constructor passes luhnCheck and tokenLength through; if leadMask is
        // non-empty, initialize drops leadPositions.
        initialize(null, leadPositions, trailPositions, leadMask, luhnCheck,
                tokenLength, null, null, null, null, 0, -1, 0, 0);
    }

    /**
     * Constructor for dissection-based tokenization(SPLITTER)
     */
    TokenFormat(String formatDescription, String splitter, String splicer)
    {
        initialize(formatDescription, -1, -1, "", 0, -1, splitter, splicer, null, null, 0, -1, 0, 0);
    }

    /**
     * Constructor for custom tokenizers
     */
    TokenFormat(String customTokenizer, String customValidator, int validate)
    {
        initialize(null, -1, -1, "", 0, -1, null, null, customTokenizer, customValidator, validate, -1, 0, 0);
    }

    /**
     * Constructor for format for token
     */
    public TokenFormat(int formatForToken, int minLength, int maxLength, String leadMask)
    {
        // Sets luhnCheck and validate to -1; as with any format, a non-empty leadMask leaves
        // leadPositions at 0.
        initialize(null, -1, -1, leadMask, -1, -1, null, null, null, null, -1, formatForToken, minLength, maxLength);
    }

    private void initialize(String formatDescription, int leadPositions,
            int trailPositions, String leadMask, int luhnCheck, int tokenLength,
            String splitter, String splicer, String customTokenizer, String customValidator, int validate, int formatForToken, int minLength, int maxLength)
    {

        this.splitter = splitter;
        this.splicer = splicer;

        // A non-empty mask leaves leadPositions untouched: with leadMask "****" and leadPositions
        // 4, the field stays 0 on a new object.
        if (leadMask == null || leadMask.length() == 0)
            this.leadPositions = leadPositions;

        this.trailPositions = trailPositions;
        this.leadMask = leadMask;
        this.luhnCheck = luhnCheck;
        this.tokenLength = tokenLength;
        this.formatDescription = formatDescription;
        this.customTokenizer = customTokenizer;
        this.customValidator = customValidator;
        this.formatWithValidator = validate;
        this.formatForToken = formatForToken;
        this.minLength = minLength;
        this.maxLength = maxLength;

        formatId = 0; // not a known format id unless we're reading or updating
    }

    int getLeadPositions()
    {
        return leadPositions;
    }

    int getTrailPositions()
    {
        return trailPositions;
    }

    String getLeadMask()
    {
        return leadMask;
    }

    int getLuhnCheck()
    {
        return luhnCheck;
    }

    int getTokenLength()
    {
        return tokenLength;
    }

    int getFormatWithValidator()
    {
        return formatWithValidator;
    }
    
    int getMinLength()
    {
        return minLength;
    }
    
    int getMaxLength()
    {
        return maxLength;
    }
    
    int getFormatForToken()
    {
        return formatForToken;
    }
    
    int getFormatId()
    {
        return formatId;
    }

    boolean isSplittable()
    {
        // Both parts are required; a format with only one of them cannot transform.
        return splitter != null && splicer != null;
    }

    boolean hasCustomTokenizer()
    {
        return customTokenizer != null && customTokenizer.length() > 0;
    }
    
    boolean hasCustomValidator()
    {
        return customValidator != null && customValidator.length() > 0;
    }
    
    String getCustomValidator()
    {
        return customValidator;
    }

    String getCustomTokenizer()
    {
        return customTokenizer;
    }
    
    boolean isFormatForToken() 
    {
        return formatForToken > 0;
    }

    /**
     * Transforms a value using the format's splitter and splicer.
     */
    String transform(String value, boolean tokenize) throws TokenException
    {
        // Checked first so FormatSplicer is never built with a null splitter or splicer; the
        // message shows formatId, which is 0 if the format was never stored or loaded.
        if (!isSplittable())
            throw new TokenException("Format " + formatId
                    + " does not support this operation.");

        if (formatter == null)
        {
            formatter = new FormatSplicer(splitter, splicer);
        }
        return formatter.transform(value, tokenize);
    }

    /**
     * Saves the format to the database for use in tokenizing a column .
     */
    void store(TokenVaultManager tokenManager, Connection connection, int maxAllowedId) throws TokenException
    {
        HashMap<String, String> map = new HashMap<String, String>(16);
        // FormatId is sent as maxAllowedId and MinimumFormatId as 101 along with every field; null
        // fields go in as null values.
        map.put("FormatId", new Integer(maxAllowedId).toString());
        map.put("MinimumFormatId", new Integer(101).toString());
        map.put("FormatDescription", formatDescription);
        map.put("LeadPositions", new Integer(leadPositions).toString());
        map.put("TrailPositions", new Integer(trailPositions).toString());
        map.put("LeadMask", leadMask);
        map.put("LuhnCheck", new Integer(luhnCheck).toString());
        map.put("TokenLength", new Integer(tokenLength).toString());
        map.put("Splitter", splitter);
        map.put("Splicer", splicer);
        map.put("CustomTokenizer", customTokenizer);
        map.put("CustomValidator", customValidator);
        map.put("FormatWithValidator", String.valueOf(formatWithValidator));
        map.put("FormatForToken", String.valueOf(formatForToken));
        map.put("MinLength", String.valueOf(minLength));
        map.put("MaxLength", String.valueOf(maxLength));
        
        // pass in a new token format map to the api to add to the db
        tokenManager.setTokenFormatInfo(connection, map);

        // The id is read back from the map after the call, so it is maxAllowedId unless
        // setTokenFormatInfo replaced the FormatId entry; a missing or non-numeric entry throws
        // NumberFormatException.
        formatId = Integer.parseInt((map.get("FormatId")));
    }

    /**
     * Loads a preexisting format
     */
    void load(TokenVaultManager tokenManager, Connection connection,
            int formatId) throws TokenException
    {

        HashMap<String, String> map = new HashMap<String, String>();
        // The requested id is the only input; getTokenFormatInfo is left to fill in the other
        // keys.
        map.put("FormatId", String.valueOf(formatId));

        // fill the map with the stored format values
        tokenManager.getTokenFormatInfo(connection, map);
        String fStr = (String) map.get("FormatId");

        // Because FormatId was put in before the call, it is null only when the call removed it,
        // which counts as not found: formatId becomes 0 and no other field changes.
        if (fStr == null)
        {
            this.formatId = 0; // the format could not be found
        } else
        {
            // These three keys are optional, with -1, 0 and 0 when absent. The keys read inside
            // the initialize call are required, and a missing one makes Integer.parseInt throw
            // NumberFormatException.
            int formatForTokenParsed = -1;
            int minLengthParsed = 0;
            int maxLengthParsed = 0;
            if (map.get("FormatForToken") != null) {
                formatForTokenParsed = Integer.parseInt((String) map.get("FormatForToken"));
            }
            if (map.get("MinLength") != null) {
                minLengthParsed = Integer.parseInt((String) map.get("MinLength"));
            }
            if (map.get("MaxLength") != null) {
                maxLengthParsed = Integer.parseInt((String) map.get("MaxLength"));
            }

            initialize((String) map.get("FormatDescription"),
                    Integer.parseInt((String) map.get("LeadPositions")),
                    Integer.parseInt((String) map.get("TrailPositions")),
                    (String) map.get("LeadMask"),
                    Integer.parseInt((String) map.get("LuhnCheck")),
                    Integer.parseInt((String) map.get("TokenLength")),
                    (String) map.get("Splitter"),
                    (String) map.get("Splicer"),
                    (String) map.get("CustomTokenizer"),
                    (String) map.get("CustomValidator"),
                    Integer.parseInt((String) map.get("FormatWithValidator")),
                    formatForTokenParsed,
                    minLengthParsed,
                    maxLengthParsed);

            // Set after initialize, which resets formatId to 0.
            this.formatId = Integer.parseInt(fStr);
        }
    }
}
