/*
 * Loads the settings shared by the token command-line tools into static fields. It first reads a
 * database-pool properties file, then finds the token properties file, either from a system
 * property or beside the jar or class directory of TokenService, and reads it. Every key goes
 * through getConfigValue, so a system property with the token prefix overrides the file and a
 * missing required key fails at once. Port, retry time and thread settings are validated, and two
 * settings are written back as system properties. Callers must call loadConfig before reading any
 * field.
 */
package com.drametix.token;

import com.ingrian.internal.ilc.IngrianLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Properties;

class Config2 {
    /**
     * Both are required keys. portNumber stays a string, but loadConfig rejects anything that is
     * not an integer from 0 to 65535.
     */
    protected static String hostName = null;
    protected static String portNumber = null;
    
    /**
     * Required database keys. The tools in this package pass databaseLibraryPath and databaseType
     * to the TokenVaultManager constructor, and these values to its initialize call.
     */
    protected static String databaseType = null;
    protected static String databaseLibraryPath = null;
    protected static String databaseName = null;
    /**
     * Only a non-negative integer passes loadConfig; 0 is allowed.
     */
    protected static int databaseRetryTime = 0;

    /**
     * The initial "no" values hold only until loadConfig replaces them with the required file or
     * system-property values.
     */
    protected static String logToServer = "no";
    protected static String logToken = "no";

    /**
     * Filled by loadDbProperties. Only the c3p0.maxIdleTime entry is read here. It stays null when
     * no file location could be worked out or loading failed.
     */
    private static Properties dbProperties = null;

    /**
     * Kept as a string. It is "60" when dbProperties is null or lacks the entry.
     */
    protected static String maxIdleTime = null;

    /**
     * These defaults apply until loadThreadConfig validates the configured values: 1 to 100
     * threads, and a threshold of at least 1000.
     */
    protected static int numTMThreads = 8;
    protected static int batchSizeThreshold = 2000;
    protected static String unicodeCodePointProperties = null;

    /**
     * The path loadConfig computed for the token properties file, recorded even when that file did
     * not exist. It is null when no location was found.
     */
    protected static String configFilename = null;
    protected static String multiSiteProperties = null;
    protected static String nonIdempotentVaults = null;

    /**
     * Optional keys; they stay null unless the file or a system property sets them.
     */
    protected static String jdbcUrlOverride = null;
    protected static String jdbcDriverOverride = null;

    /**
     * Set only after every step of loadConfig succeeds. A call that throws leaves it false, so the
     * next call reloads everything.
     */
    private static boolean initialized = false;
    
    /**
     * Written to the UpdateLastAccessDate system property when that key is not configured.
     */
    protected static String defaultUpdateLastAccessDate = "yes";
    public static String sharedValue = null;
    
    /**
     * Overwritten by loadConfig with the optional key's value; the tools compare it
     * case-insensitively with "true".
     */
    protected static String passwordObfuscation = "false";
    protected static String checkTokenHash = "false";

    private static final IngrianLogger logger = new IngrianLogger("ingrian.token.Config");

    /**
     * Order matters here. The database properties are read first so maxIdleTime can be taken from
     * them. The port is validated before the database and thread keys are read, so a bad port is
     * reported before them.
     */
    protected static void loadConfig() throws TokenException {
        if (initialized) {
            // Already done
            return;
        }

        try
        {
            // A failure here is only printed. Loading continues with dbProperties possibly null,
            // which leads to the default maxIdleTime.
            loadDbProperties();
        }
        catch(SQLException e)
        {
            e.printStackTrace();
        }

        // When this system property is set, it names the file directly and the search beside the
        // class is skipped.
        String filename = System.getProperty("com.drametix.DrameTixToken_Properties_Conf_Filename");
        if (filename == null) {
            try {
                // Finds the loaded class file through its class loader. Replacing "%20" turns
                // URL-encoded spaces back into spaces so File can open the path; other escapes
                // stay as they are.
                String s = Class.forName("com.drametix.token.TokenService")
                    .getClassLoader()
                    .getResource("com/drametix/token/TokenService.class")
                    .getFile().replaceAll("%20", " ");
    		    // The class location may be a jar URL path such as
    		    // "file:/opt/lib/DrameTixTokenService-8.5.0.000.jar!/com/drametix/token/TokenService.class".
    		    // substring(5) drops the leading "file:", so the properties file is looked up
    		    // beside the jar as "/opt/lib/DrameTixToken.properties".
    		    int index = s.lastIndexOf("DrameTixTokenService-8.5.0.000");
    		    if (index > 0) {
    			    filename = s.substring(5, index)
    			        + "DrameTixToken.properties";
    		    } else {
                    // The class was loaded from a directory, so the URL path has no "file:" prefix
                    // and the file is placed in the class's own directory. For example,
                    // "/app/classes/com/drametix/token/TokenService.class" gives
                    // "/app/classes/com/drametix/token/" plus the properties file name.
                    index = s.lastIndexOf("TokenService.class");
                    if (index > 0) {
                        filename = s.substring(0, index) + "DrameTixToken.properties";
                    } else {
                        // No location was found, so nothing is read and every required key must
                        // then come from a system property.
                        filename = null;
                    }
    		    }
            } catch (ClassNotFoundException e1) {
                throw new TokenException("Invalid file name. ", e1);
            }
        }
        
        Properties pr = null;
        
        try {
            if(filename != null){
                // A missing file only warns. pr stays null, and getConfigValue then reports that
                // the file was not found for the first required key not set as a system property.
                if(new File(filename).exists()){
                    pr = new Properties();
                    InputStream stream = new FileInputStream(filename);
                    try {
                        pr.load(stream);
                    } finally {
                        stream.close();
                    }
                }else{
                    System.err.println("Warning: Property file " + filename + " is missing");
                }
            }
        } catch (Exception e) {
            System.err.println("Warning: Property file can't be loaded.");
            // Read errors, unlike a missing file, stop loading.
            throw new TokenException("Property file can't be loaded.", e);
        }
        
        // Recorded before any key is checked, so the path is kept even if a later required key
        // fails.
        configFilename = filename;
        
        logToServer = getConfigValue(pr, "Log_To_Server", true);

        logToken = getConfigValue(pr, "Log_Token", true);
        
        hostName = getConfigValue(pr, "HostName", true);

        portNumber = getConfigValue(pr, "PortNumber", true);

        //// Get database connection info
        maxIdleTime = dbProperties != null ? dbProperties.getProperty("c3p0.maxIdleTime") : null;
        // if maxIdleTime is null ( removed from SfntDbp.properties file)
        // then set it to 60 seconds
        if(maxIdleTime == null) {
        	maxIdleTime = "60";
        }
            

        jdbcUrlOverride = getConfigValue(pr, "_JdbcUrlOverride", false);
        jdbcDriverOverride = getConfigValue(pr, "_JdbcDriverOverride", false);

        unicodeCodePointProperties = getConfigValue(pr,
            "UnicodeCodePointProperties", true);
        
        multiSiteProperties = getConfigValue(pr,
                "MultiSiteProperties", false);
        
        nonIdempotentVaults = getConfigValue(pr,
                "NonIdempotentVaults", false);

        passwordObfuscation = getConfigValue(pr, "PasswordObfuscation", false);

        checkTokenHash = getConfigValue(pr, "CheckTokenHash", false);

        // If UpdateLastAccessDate is not specified (updateDate = null), then
        // the default value "yes" is used.
        // The non-null value of UpdateLastAccessDate system property functions as the default
        // value for the StringTable/RawTable/inline search methods.
        String updateDate = getConfigValue(pr, "UpdateLastAccessDate", false);
        if (updateDate != null) {
            System.setProperty("UpdateLastAccessDate", updateDate);
        } else
            System.setProperty("UpdateLastAccessDate", defaultUpdateLastAccessDate);

        // Set value for thread regulation
        if (getConfigValue(pr, "regulateThread", false) != null)
            System.setProperty("s_regulateThread", "true");
        else
            System.setProperty("s_regulateThread", "false");


        Integer ix = null;
        try {
            // Parses the required port. "8443" passes, "70000" or "-1" fail the range check below,
            // and "abc" fails here and is wrapped with its cause.
            ix = new Integer(portNumber);
        } catch (Exception e) {
            throw new TokenException("Invalid port in DrameTixToken.properties",
                e);
        }
        if (ix.intValue() < 0 || ix.intValue() > 65535) {
            throw new TokenException("Invalid port in DrameTixToken.properties");
        }

        // Get Database Properties
        databaseType = getConfigValue(pr, "DatabaseType", true);
        databaseLibraryPath = getConfigValue(pr, "DatabaseLibraryPath", true);
        databaseName = getConfigValue(pr, "DatabaseName", true);
        try {
            // Parse failures, including an empty value, produce the "empty or string" message. A
            // negative number throws from inside the try; the NumberFormatException handler does
            // not catch it, so its own message survives.
            String temp = getConfigValue(pr, "DatabaseRetryTime", true);
            databaseRetryTime = Integer.parseInt(temp);
            if ( databaseRetryTime < 0 )
                throw new TokenException("DataBaseRetryTime can't be negative number");
        } catch (NumberFormatException e){
            throw new TokenException("DatabaseRetryTime can't be empty or string value");
        }
        // Reads its keys from the same properties, so system-property overrides apply to the
        // thread settings too.
        loadThreadConfig(pr);
 
        initialized = true;
        
    }

    /**
     * A system property "com.drametix.token." + key always wins over the file. The value is
     * trimmed, and a blank entry comes back as "" rather than null, so it passes the required
     * check. A required key that is missing from both sources throws, and the message says whether
     * any file was loaded.
     */
    private static String getConfigValue(Properties prop, String key,
        boolean required) throws TokenException {
        String mesg = null;

        String value = System.getProperty("com.drametix.token." + key);
        if (value == null && prop != null) {
            value = prop.getProperty(key);
        }
        if (value == null && required) {
            if (prop == null) {
               mesg = "System property com.drametix.token." + key
                   + " is not set and com.drametix.DrameTixToken_Properties_Conf_Filename file is not found.";
               }
            else {
               mesg = "Invalid or missing " + key + " property in " +
                   "DrameTixToken.properties" + ".";
            }
            throw new TokenException(mesg);
        }
        if (value != null)
            value = value.trim();

        return value;
    }

    /**
     * Validates the two required thread keys in order and throws on the first bad one, logging the
     * error before each throw. The closing debug message says whether more than one thread will be
     * used.
     */
    private static void loadThreadConfig(Properties prop) throws TokenException {
        String mesg = null;

        
        // BatchSizeThresholdToThread 
        String value = getConfigValue(prop, "BatchSizeThresholdToThread", true);
        if (value == null) {
            batchSizeThreshold = 2000;
        } else {
            try {
                logger.debug("setThreadConfigProperties", "BatchSizeThresholdToThread: " + value);
                
                batchSizeThreshold = Integer.parseInt(value);
                // Example: "500" parses but is below 1000, so this TokenException propagates past
                // the NumberFormatException handler.
                if (batchSizeThreshold < 1000) {
                    mesg = "Invalid value for property: " +
                        "BatchSizeThresholdToThread: " +
                        batchSizeThreshold + ". The minimum value is " +
                        1000 + ".";
                        
                   logger.error("setThreadConfigProperties",mesg);    
                    throw new TokenException(mesg);
                }
            } catch (NumberFormatException e) {
            	
                // A blank entry arrives here as "" because getConfigValue trims it; it is shown as
                // "(empty)" so the message stays readable.
                if (value.length() == 0) {
                    value = "(empty)";
                }
                
                mesg = "Invalid integer value for BatchSizeThresholdToThread: " +
                    value + ". Expecting an integer of at least " +
                    1000 + ".";
                    
                logger.error("setThreadConfigProperties",mesg);    
                
                throw new TokenException(mesg);
            }
        }

        // NumTMThreads
        value = getConfigValue(prop, "NumTMThreads", true);
        if (value == null) {
            numTMThreads = 8;
        } else {
            try {
                logger.debug("setThreadConfigProperties", "NumTMThreads: " + value);
            	
                numTMThreads = Integer.parseInt(value);
                // Accepts 1 to 100 inclusive. "0" and "101" are rejected here, and "eight" by the
                // handler below.
                if (numTMThreads < 1 || 
                    numTMThreads > 100) {
                    mesg = "Invalid value for property: " +
                        "NumTMThreads: " + numTMThreads + ". The valid range is " +
                        1 + " to " + 100 +
                        ".";
                     
                     logger.error("setThreadConfigProperties",mesg);
                     throw new TokenException(mesg);
                }
            } catch (NumberFormatException e) {
                if (value.length() == 0) {
                    value = "(empty)";
                }
                mesg = "Invalid integer value for NumTMThreads: " + value +
                    ". The valid range is " + 1 + " to " +
                    100 + ".";
                
                logger.error("setThreadConfigProperties",mesg);
                throw new TokenException(mesg);
            }
        }

        // A value of 1 means no threading. With 8 threads and a threshold of 2000, the message
        // reports 8 threads for arrays of at least 2000 elements.
        if (numTMThreads > 1) {
            mesg = "The TokenService will use " + numTMThreads +
              " threads when String arrays contain at least " +
              batchSizeThreshold + " elements.";
            logger.debug("setThreadConfigProperties", mesg);
        } else {
            mesg = "The TokenService will not use threads.";
            logger.debug("setThreadConfigProperties", mesg);
        }
      
    }

    /**
     * This uses the same location rules as DrameTixToken.properties, with its own system property
     * override. Unlike that file, a missing SfntDbp.properties raises an error.
     */
    private static void loadDbProperties() throws SQLException{

        String filename = System.getProperty("com.drametix.SfntDbp_Properties_Conf_Filename");
        
        if (filename == null) {

            try {
                String s = Class.forName("com.drametix.token.TokenService")
                        .getClassLoader()
                        .getResource("com/drametix/token/TokenService.class")
                        .getFile().replaceAll("%20", " ");
                int index = s.lastIndexOf("DrameTixTokenService-8.5.0.000");
                if (index > 0) {
                    filename = s.substring(5, index) + "SfntDbp.properties";
                } else {
                    index = s.lastIndexOf("TokenService.class");
                    if (index > 0) {
                        filename = s.substring(0, index) + "SfntDbp.properties";
                    } else {
                        filename = null;
                    }
                }
            } catch (ClassNotFoundException e1) {
                throw new SQLException("Invalid file name. " + e1.getMessage());
            }
        }
        // Logs the computed path, or null when no location was found.
        Config2.logInfo("Filename = " + filename);
        
       
        try {
            
            // A null filename skips loading without error and leaves dbProperties unchanged.
            if (filename != null) {

                if (!(new File(filename).exists())) {
                    // This exception is caught just below and rethrown with the file name added.
                    throw new SQLException("FILE NOT FOUND");
                }else{
                    dbProperties = new Properties();
                    InputStream stream = new FileInputStream(filename);
                    try {
                        dbProperties.load(stream);
                    } finally {
                        stream.close();
                    }
                }

            }
        } catch (Exception e) {
            throw new SQLException("Problem loading property file : " + filename + " : " + e.getMessage());
        }

    }
    
    /**
     * With the usual stack layout, element 0 is getStackTrace and element 1 is logInfo. Element 2
     * is therefore the caller, so each log entry carries the calling method's name, such as
     * loadDbProperties.
     */
    static void logInfo(String msg) {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        logger.info(stackTrace[2].getMethodName(), msg );
    }
}
