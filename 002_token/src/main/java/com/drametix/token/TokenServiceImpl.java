/*
 * Provides the tokenization service. Construction logs into an NAE session, opens the token vault
 * manager, builds a thread pool and a service info bean, and wires default strategy objects that
 * the insert, get, delete, search and update calls forward to. Format creation checks its
 * arguments, stores a TokenFormat through the vault manager and caches it in a class-wide table
 * keyed by id, and getFormat loads unknown custom ids from the vault. Masking does not go through
 * the insert strategy: it collapses duplicate inputs, makes one token per distinct value and
 * copies it back to every position. Formats, per-table key and vault names and the SecureRandom
 * are static, so every instance in the JVM shares them, and closeService releases the session,
 * vault manager, pool and async engine.
 */
package com.drametix.token;

import com.ingrian.internal.config.Config;
import com.ingrian.internal.ilc.IngrianLogger;
import com.ingrian.security.nae.HmacSHA256;
import com.ingrian.security.nae.NAEAESCipher;
import com.ingrian.security.nae.NAESession;
import com.ingrian.security.nae.SessionLevelConfig;
import com.drametix.token.BatchErrorHandler.ErrorHandler;
import com.drametix.token.mtops.TmAsyncCrypto;
import com.drametix.token.mtops.TmThreadOpPoolManager;
import com.drametix.token.tmbeans.AbstractTokenServiceInfo;
import com.drametix.token.tmbeans.BeanFactory;

import java.math.BigInteger;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Public operations either check their arguments and do the work here (format creation, mask) or
 * forward to a strategy object that createStrategies builds with a reference to this instance.
 * Setters let those strategies be replaced after construction, and the insert overloads change
 * their useStrategy flag according to the type of the current insert strategy.
 */
public class TokenServiceImpl
implements ITokenService {
    /**
     * Created and configured in initialize, closed if a later step of initialize throws one of the
     * exceptions caught there, and closed then set to null by closeService.
     */
    TokenVaultManager vaultManager = null;
    /**
     * Opened in initialize from the NAE login arguments, used by maskBatch for server-side event
     * logging and exposed through getSession; closeService closes it and sets it to null.
     */
    private NAESession session = null;
    /**
     * Passed to every vault-manager call in this class; no code here assigns it, so it keeps its
     * initial null.
     */
    private Connection connection = null;
    private IHashSiteIdGenerator hashSiteIdGenerator;
    /**
     * Class-wide cache from Integer id to TokenFormat, shared by every instance; its size also
     * sets the id proposed for the next created format.
     */
    private static Hashtable formats = new Hashtable();
    /**
     * This cache and the two below are class-wide, keyed by table name, and getVaultNames fills
     * all three together, only after a vault lookup returns every name non-empty.
     */
    private static Hashtable cryptoKeyNameCache = new Hashtable();
    private static Hashtable hmacKeyNameCache = new Hashtable();
    private static Hashtable tokenVaultNameCache = new Hashtable();
    /**
     * True when Config2.logToServer is exactly "yes"; each mask call is then written to the NAE
     * session's event log.
     */
    boolean logMaskOperations = false;
    /**
     * True when Config2.logToken is exactly "yes"; lets mask logging include token values: one
     * escaped token in the server log, or the whole list in the debug log.
     */
    boolean logTokenValues = false;
    /**
     * Local host address and NAE user name, captured in initialize and written into the debug log
     * line of each mask call.
     */
    String ipAddress = null;
    String userName = null;
    /**
     * Vendor flags set from the prefix of the database type string; isOracle restricts batching
     * for some formats, and the MySQL and SQL Server flags change the length limits.
     */
    private boolean isOracle = false;
    private boolean isMySql = false;
    private boolean isSqlServer = false;
    final int defaultRetryCount = 10;
    /**
     * Set when Config.logLevel is HIGH or DEBUG, ignoring case; adds a detailed local log entry to
     * each mask call.
     */
    boolean debugLogging = false;
    /**
     * Flag toggled only by setBusy and setFree.
     */
    private boolean busy = false;
    /**
     * Executor created in initialize, handed to BeanFactory and exposed through getThreadPool;
     * closeService shuts it down and clears it.
     */
    private ThreadPoolExecutor threadPool = null;
    /**
     * Created only when NAESession.isLocalCrypto() is true during initialize, otherwise left null;
     * closeService closes it when present.
     */
    TmAsyncCrypto asyncCrypto = null;
    private AbstractTokenServiceInfo serviceInfo = null;
    /**
     * Shared by all instances; set from Utils.getSecureRandom on the first initialize and returned
     * by the static getSecureRandom.
     */
    private static SecureRandom secureRandom = null;
    /**
     * insertStrategy, getStrategy and tokenStrategy start out as the same objects as insertSink,
     * getSink and getTokenSink. Only the strategy fields have setters, so the St methods and
     * getTokenSt keep using the original sinks after a replacement.
     */
    private TokenOperations insertStrategy = null;
    private InsertTokenSink insertSink = null;
    private SiteTokenAccessor getStrategy = null;
    private GetSiteTokenSink getSink = null;
    private TokenRetriever tokenStrategy = null;
    private GetTokenSink getTokenSink = null;
    private ValueDeleter deleteValueStrategy = null;
    private IStrategyDeleteToken deleteTokenStrategy = null;
    private TokenDateSearch tokensByDateStrategy = null;
    private IStrategySearch searchStrategy = null;
    private IStrategyUpdateTokenProperty updatePropertyStrategy = null;
    /**
     * Same boundary as the literal 100 used in getFormat and in the next format id: ids up to 100
     * are never looked up as custom formats.
     */
    public static final int MAX_POSSIBLE_PREDEFINED_FORMATS_NUM = 100;
    private static final IngrianLogger logger = new IngrianLogger("ingrian.token.TokenServiceImpl");

    /**
     * Convenience form with no key name and no session password; every database setting then comes
     * from Config2 through the next constructor.
     */
    public TokenServiceImpl(String userName, char[] password, String tokenAdminUserName, char[] tokenAdminPassword) throws TokenException {
        this(userName, password, null, tokenAdminUserName, tokenAdminPassword, null);
    }

    /**
     * Loads Config2, may preprocess both passwords, then takes every database setting (type,
     * library path, host, port, name, driver and URL overrides, idle time) from Config2 rather
     * than from arguments.
     */
    public TokenServiceImpl(String userName, char[] password, String keyname, String tokenAdminUserName, char[] tokenAdminPassword, char[] sessionPassword) throws TokenException {
        Config2.loadConfig();
        // When the Config2 password flag is "true", ignoring case, the NAE and database passwords
        // are replaced by the result of TokenServiceDob.processString before use; the session
        // password is passed on untouched. Any failure there becomes a TokenException carrying
        // only the message.
        if (Config2.passwordObfuscation.equalsIgnoreCase("true")) {
            char[] decodePass1 = null;
            char[] decodePass2 = null;
            TokenServiceDob tsdc = new TokenServiceDob();
            try {
                if (password != null) {
                    decodePass1 = tsdc.processString(new String(password)).toCharArray();
                    password = decodePass1;
                }
                if (tokenAdminPassword != null) {
                    decodePass2 = tsdc.processString(new String(tokenAdminPassword)).toCharArray();
                    tokenAdminPassword = decodePass2;
                }
            }
            catch (Exception e1) {
                throw new TokenException(e1.getMessage());
            }
        }
        this.initialize(userName, password, keyname, tokenAdminUserName, tokenAdminPassword, sessionPassword, Config2.databaseType, Config2.databaseLibraryPath, Config2.hostName, Config2.portNumber, Config2.databaseName, Config2.jdbcDriverOverride, Config2.jdbcUrlOverride, Config2.maxIdleTime, null);
    }

    /**
     * Same password handling as the constructor above, but the JDBC settings come from the
     * arguments, extra Properties go to TokenVaultManager, and the session is opened without a key
     * name.
     */
    public TokenServiceImpl(String userName, char[] password, String tokenAdminUserName, char[] tokenAdminPassword, char[] sessionPassword, String jdbcDatabaseName, String jdbcLibraryPath, String jdbcHostName, String jdbcPort, String jdbcDatabaseInstance, String jdbcDriverOverride, String jdbcUrlOverride, String jdbcMaxIdleTime, Properties info) throws TokenException {
        Config2.loadConfig();
        if (Config2.passwordObfuscation.equalsIgnoreCase("true")) {
            char[] decodePass1 = null;
            char[] decodePass2 = null;
            TokenServiceDob tsdc = new TokenServiceDob();
            try {
                if (password != null) {
                    decodePass1 = tsdc.processString(new String(password)).toCharArray();
                    password = decodePass1;
                }
                if (tokenAdminPassword != null) {
                    decodePass2 = tsdc.processString(new String(tokenAdminPassword)).toCharArray();
                    tokenAdminPassword = decodePass2;
                }
            }
            catch (Exception e1) {
                throw new TokenException(e1.getMessage());
            }
        }
        this.initialize(userName, password, null, tokenAdminUserName, tokenAdminPassword, sessionPassword, jdbcDatabaseName, jdbcLibraryPath, jdbcHostName, jdbcPort, jdbcDatabaseInstance, jdbcDriverOverride, jdbcUrlOverride, jdbcMaxIdleTime, info);
    }

    /**
     * Same as the previous constructor, except that null is passed in place of a Properties
     * object.
     */
    public TokenServiceImpl(String userName, char[] password, String tokenAdminUserName, char[] tokenAdminPassword, char[] sessionPassword, String jdbcDatabaseName, String jdbcLibraryPath, String jdbcHostName, String jdbcPort, String jdbcDatabaseInstance, String jdbcDriverOverride, String jdbcUrlOverride, String jdbcMaxIdleTime) throws TokenException {
        Config2.loadConfig();
        if (Config2.passwordObfuscation.equalsIgnoreCase("true")) {
            char[] decodePass1 = null;
            char[] decodePass2 = null;
            TokenServiceDob tsdc = new TokenServiceDob();
            try {
                if (password != null) {
                    decodePass1 = tsdc.processString(new String(password)).toCharArray();
                    password = decodePass1;
                }
                if (tokenAdminPassword != null) {
                    decodePass2 = tsdc.processString(new String(tokenAdminPassword)).toCharArray();
                    tokenAdminPassword = decodePass2;
                }
            }
            catch (Exception e1) {
                throw new TokenException(e1.getMessage());
            }
        }
        this.initialize(userName, password, null, tokenAdminUserName, tokenAdminPassword, sessionPassword, jdbcDatabaseName, jdbcLibraryPath, jdbcHostName, jdbcPort, jdbcDatabaseInstance, jdbcDriverOverride, jdbcUrlOverride, jdbcMaxIdleTime, null);
    }

    /**
     * Order matters: argument checks run before any connection is opened, the NAE session is
     * created before the vault manager, and the vault manager is closed when a later step throws
     * one of the exceptions caught below.
     */
    private void initialize(String userName, char[] password, String keyname, String tokenAdminUserName, char[] tokenAdminPassword, char[] sessionPassword, String jdbcDatabaseName, String jdbcLibraryPath, String jdbcHostName, String jdbcPort, String jdbcDatabaseInstance, String jdbcDriverOverride, String jdbcUrlOverride, String jdbcMaxIdleTime, Properties info) throws TokenException {
        Config2.loadConfig();
        logger.info("TokenService", "provides tokenization services \nand uses DrameTix Network Attached Encryption device");
        TokenServiceImpl tokenServiceImpl = this;
        // secureRandom is static, so the first initialize in the JVM creates it and every later
        // instance reuses it.
        synchronized (tokenServiceImpl) {
            if (secureRandom == null) {
                secureRandom = Utils.getSecureRandom();
            }
        }
        // Database type and management library path must both be non-null and non-empty; an empty
        // string fails the same way as null.
        if (jdbcDatabaseName == null || jdbcDatabaseName != null && jdbcDatabaseName.length() == 0) {
            throw new TokenException("Token Vault database type must be specified.");
        }
        if (jdbcLibraryPath == null || jdbcLibraryPath != null && jdbcLibraryPath.length() == 0) {
            throw new TokenException("Token Vault management library must be specified.");
        }
        // Vendor detection is a case-sensitive prefix match. For example "Oracle12" sets isOracle,
        // while "oracle" sets none of the flags and so falls back to the default limits in
        // getMaxCleartextLength.
        this.isOracle = jdbcDatabaseName.startsWith("Oracle");
        this.isMySql = jdbcDatabaseName.startsWith("MySQL");
        this.isSqlServer = jdbcDatabaseName.startsWith("SQLServer");
        // Both NAE user name and password are required, and after them both database credentials;
        // a null in any of the four stops construction before a session is opened.
        if (userName == null || password == null) {
            throw new TokenException("NAE login info is missing.");
        }
        if (tokenAdminUserName == null || tokenAdminPassword == null) {
            throw new TokenException("Database login info is missing.");
        }
        try {
            // Four login variants: with a non-empty keyname a SessionLevelConfig carries it, plus
            // the session password when one is given; without a keyname the session password, if
            // any, is passed directly. Any failure is wrapped in the NAE connection message.
            if (sessionPassword == null) {
                if (keyname != null && keyname.compareTo("") != 0) {
                    this.session = NAESession.getSession(userName, password, new SessionLevelConfig(keyname));
                } else {
                    this.session = NAESession.getSession(userName, password);
                }
            } else if (keyname != null && keyname.compareTo("") != 0) {
                this.session = NAESession.getSession(userName, password, new SessionLevelConfig(keyname, sessionPassword));
            } else {
                this.session = NAESession.getSession(userName, password, sessionPassword);
            }
        }
        catch (Exception e) {
            throw new TokenException("TokenService cannot get NAE connection:" + e.getMessage());
        }
        // The async crypto engine exists only when NAESession reports local crypto, so code that
        // uses asyncCrypto has to allow for null.
        if (NAESession.isLocalCrypto()) {
            this.asyncCrypto = new TmAsyncCrypto();
        } else {
            this.asyncCrypto = null;
        }
        // Vault manager set-up, credentials, logging flags and the local IP lookup share one try
        // block. Any exception here closes the vault manager if it was already created and
        // surfaces as a TokenException whose text names the local IP lookup and appends the
        // original message.
        try {
            this.vaultManager = new TokenVaultManager(jdbcLibraryPath, jdbcDatabaseName, info);
            this.vaultManager.initialize(jdbcHostName, jdbcPort, jdbcDatabaseInstance, jdbcDatabaseName, jdbcDriverOverride, jdbcUrlOverride, jdbcMaxIdleTime);
            // The database password reaches the vault manager as a String built from the char
            // array.
            this.vaultManager.setCredentials(tokenAdminUserName, new String(tokenAdminPassword));
            // Exact, case-sensitive comparison with "yes", so "YES" leaves server logging off; the
            // same holds for logToken below.
            if (Config2.logToServer.equals("yes")) {
                this.logMaskOperations = true;
            }
            if (Config2.logToken.equals("yes")) {
                this.logTokenValues = true;
            }
            this.ipAddress = InetAddress.getLocalHost().getHostAddress();
            this.userName = userName;
            if (Config.logLevel.equalsIgnoreCase("HIGH") || Config.logLevel.equalsIgnoreCase("DEBUG")) {
                this.debugLogging = true;
            }
        }
        catch (Exception e) {
            if (this.vaultManager != null) {
                this.vaultManager.close();
            }
            throw new TokenException("TokenService cannot determine IP address of the local machine (" + e.getMessage() + "). Check network configuration.");
        }
        logger.info("", "*****************************************");
        logger.info("", "* Starting DrameTix Tokenization Manager *");
        logger.info("", "*****************************************");
        logger.info("", "DrameTix Tokenization Manager " + VersionInfo.getMajorVersion() + " provides tokenization services\n" + " and uses DrameTix Network Attached Encryption device");
        // The pool, the service info bean, the internal generators and the strategies are created
        // last. A TokenException from any of them closes the vault manager before it is rethrown.
        try {
            this.threadPool = TmThreadOpPoolManager.createExecutorInstance(32, 256, 60L, false);
            this.serviceInfo = BeanFactory.create(this, this.threadPool);
            InternalTokenGenerators.initialize();
            this.createStrategies();
        }
        catch (TokenException exc) {
            this.vaultManager.close();
            throw exc;
        }
    }

    /**
     * Builds the default strategies, each constructed with this instance. The insert,
     * get-site-token and get-token strategies are the sink objects that are also kept in their own
     * fields.
     */
    private void createStrategies() throws TokenException {
        this.insertSink = new InsertTokenSink(this);
        this.getSink = new GetSiteTokenSink(this);
        this.getTokenSink = new GetTokenSink(this);
        this.insertStrategy = this.insertSink;
        this.getStrategy = this.getSink;
        this.tokenStrategy = this.getTokenSink;
        this.deleteTokenStrategy = new StrategyDeleteTokenSink(this);
        this.deleteValueStrategy = new StrategyDeleteValueSink(this);
        this.tokensByDateStrategy = new GetTokensByDateStrategy(this);
        this.searchStrategy = new StrategySearchSink(this);
        this.updatePropertyStrategy = new StrategyUpdateTokenPropertySink(this);
    }

    public TokenOperations getInsertStrategy() {
        return this.insertStrategy;
    }

    /**
     * Replacing the insert strategy affects every insert overload; if the new object is a
     * MultiSitePartitionStrategy, those calls pass useStrategy as true. insertSt keeps calling the
     * original sink.
     */
    public void setInsertStrategy(TokenOperations insertStrategy) {
        this.insertStrategy = insertStrategy;
    }

    public SiteTokenAccessor getGetStrategy() {
        return this.getStrategy;
    }

    /**
     * Replaces the strategy behind every get overload; getSt still goes to the original
     * GetSiteTokenSink.
     */
    public void setGetStrategy(SiteTokenAccessor getStrategy) {
        this.getStrategy = getStrategy;
    }

    public TokenRetriever getGetTokenStrategy() {
        return this.tokenStrategy;
    }

    /**
     * Replaces the strategy behind both getToken overloads; getTokenSt still uses the original
     * GetTokenSink.
     */
    public void setGetTokenStrategy(TokenRetriever tokenStrategy) {
        this.tokenStrategy = tokenStrategy;
    }

    public IStrategyDeleteToken getDeleteTokenStrategy() {
        return this.deleteTokenStrategy;
    }

    /**
     * Replaces the strategy behind every deleteToken and deleteTokenEx overload and
     * deleteTokenByTokenProperty.
     */
    public void setDeleteTokenStrategy(IStrategyDeleteToken deleteStrategy) {
        this.deleteTokenStrategy = deleteStrategy;
    }

    public ValueDeleter getDeleteValueStrategy() {
        return this.deleteValueStrategy;
    }

    /**
     * Replaces the strategy behind all four deleteValue overloads.
     */
    public void setDeleteValueStrategy(ValueDeleter deleteValueStrategy) {
        this.deleteValueStrategy = deleteValueStrategy;
    }

    /**
     * Replaces the strategy behind both getTokensByDate overloads.
     */
    public void setGetTokensByDateStrategy(TokenDateSearch tokensByDateStrategy) {
        this.tokensByDateStrategy = tokensByDateStrategy;
    }

    public TokenDateSearch getTokensByDateStrategy() {
        return this.tokensByDateStrategy;
    }

    IStrategySearch getSearchStrategy() {
        return this.searchStrategy;
    }

    IStrategyUpdateTokenProperty getUpdatePropertyStrategy() {
        return this.updatePropertyStrategy;
    }

    /**
     * Replaces the strategy behind both updateTokenProperty overloads.
     */
    void setUpdatePropertyStrategy(IStrategyUpdateTokenProperty updatePropertyStrategy) {
        this.updatePropertyStrategy = updatePropertyStrategy;
    }

    @Override
    public synchronized void closeService() throws TokenException {
        logger.debug("closeService", "Closing Token Service.");
        if (this.session != null) {
            this.session.closeSession();
            this.session = null;
        } else {
            logger.warn("closeService", "Session already closed.");
        }
        if (this.vaultManager != null) {
            logger.debug("closeService", "Shutting down Token Vault Manager.");
            try {
                // A failing vault close is logged, not thrown, so the pool and the async engine
                // are still shut down.
                this.vaultManager.close();
            }
            catch (Exception e) {
                logger.error("closeService", "Error shutting down Token Vault Manager: " + e.getLocalizedMessage());
            }
            this.vaultManager = null;
            this.hashSiteIdGenerator = null;
        }
        if (this.threadPool != null) {
            logger.debug("closeService", "Shutting down the thread pool service.");
            // ThreadPoolExecutor.shutdown refuses new tasks but lets tasks already submitted run;
            // it does not wait for them to finish.
            this.threadPool.shutdown();
            this.threadPool = null;
        }
        if (this.asyncCrypto != null) {
            logger.debug("closeService", "Shutting down async crypto engine.");
            this.asyncCrypto.close();
            this.asyncCrypto = null;
        }
    }

    @Override
    public int createNewFormat(int start, int end, String mask, int luhnCheck) throws TokenException {
        return this.createNewFormat(start, end, mask, luhnCheck, 0);
    }

    @Override
    public synchronized int createNewFormat(int start, int end, String mask, int luhnCheck, int maxlength) throws TokenException {
        if (start < 0 || end < 0) {
            logger.error("CreateNewFormat", "Lead and Trail positions values cannot be negative.");
            throw new TokenException("CreateNewFormat: Lead and Trail positions values cannot be negative.");
        }
        if (luhnCheck > 1 || luhnCheck < -1) {
            logger.error("CreateNewFormat", "luhnCheck valid values are -1, 0, 1.");
            throw new TokenException("CreateNewFormat: luhnCheck valid values are -1, 0, 1.");
        }
        if (maxlength < 0) {
            logger.error("CreateNewFormat", "Token length cannot be negative.");
            throw new TokenException("CreateNewFormat: Token length cannot be negative.");
        }
        // The limit depends on the database type: 255 for MySQL, 256 for SQL Server, 1983
        // otherwise.
        if (maxlength > this.getMaxCleartextLength()) {
            logger.error("CreateNewFormat", "Token cannot be longer than 256 characters.");
            throw new TokenException("CreateNewFormat: Token cannot be longer than 256 characters.");
        }
        if (maxlength > 0 && start + end > maxlength) {
            logger.error("CreateNewFormat", "(leadPositions + trailPositions) cannot be more than token length");
            throw new TokenException("CreateNewFormat:(leadPositions + trailPositions) cannot be more than token length");
        }
        if (maxlength > 0 && mask != null && mask.length() > maxlength) {
            logger.error("CreateNewFormat", "The length of leadMask cannot be more than token length.");
            throw new TokenException("CreateNewFormat: The length of leadMask cannot be more than token length.");
        }
        if (maxlength > 0 && luhnCheck != 0 && mask != null && mask.length() == maxlength) {
            logger.error("CreateNewFormat", "The length of leadMask cannot be equal to token length when luhnCheck is -1 or 1.");
            throw new TokenException("CreateNewFormat: The length of leadMask cannot be equal to token length when luhnCheck is -1 or 1.");
        }
        // The proposed id is 100 plus the number of cached formats plus one; with 3 cached formats
        // it is 104. store receives it, and the id read back from the format afterwards is the one
        // cached and returned.
        int formatId = 100 + formats.size() + 1;
        TokenFormat format = new TokenFormat(start, end, mask, luhnCheck, maxlength);
        format.store(this.vaultManager, this.connection, formatId);
        int format_id = format.getFormatId();
        formats.put(new Integer(format_id), format);
        return format_id;
    }

    @Override
    public synchronized int createNewFormat(String validator, String generator, String pattern) throws TokenException {
        if (pattern == null || generator == null) {
            logger.error("CreateNewRegExFormat", "Both splitter and splicer must be specified.");
            throw new TokenException("CreateNewRegExFormat: Both splitter and splicer must be specified.");
        }
        int formatId = 100 + formats.size() + 1;
        TokenFormat format = new TokenFormat(validator, generator, pattern);
        format.store(this.vaultManager, this.connection, formatId);
        int format_id = format.getFormatId();
        formats.put(new Integer(format_id), format);
        return format_id;
    }

    @Override
    public synchronized int createNewFormat(String customTokenGenerator, String customTokenValidator, int formatForValidator) throws TokenException {
        int formatId;
        boolean isGenerator;
        // Both names null is rejected here and both non-empty is rejected next. An empty string
        // counts as absent only in the second test, so a generator of "" with a null validator
        // gets past both and takes the generator path.
        if (customTokenGenerator == null && customTokenValidator == null) {
            logger.error("createNewFormat", "Either a customTokenGenerator or a customTokenValidator must be specified.");
            throw new TokenException("Either a customTokenGenerator or a customTokenValidator must be specified.");
        }
        if (customTokenGenerator != null && customTokenGenerator.length() > 0 && customTokenValidator != null && customTokenValidator.length() > 0) {
            logger.error("createNewFormat", "Either a customTokenGenerator or a customTokenValidator must be specified, but not both.");
            throw new TokenException("Either a customTokenGenerator or a customTokenValidator must be specified, but not both.");
        }
        isGenerator = true;
        if (customTokenValidator == null || customTokenValidator.length() <= 0) {
            if (formatForValidator != 0) {
                logger.error("createNewFormat", "Invalid value for formatForValidator: " + formatForValidator + ". Set " + "formatForValidator" + " = 0 when specifying a " + "customTokenGenerator");
                throw new TokenException("Invalid value for formatForValidator: " + formatForValidator + ". Set " + "formatForValidator" + " = 0 when specifying a " + "customTokenGenerator");
            }
        } else {
            isGenerator = false;
            if (formatForValidator == 2) {
                logger.error("createNewFormat", "The TokenService.SEQUENTIAL_TOKEN format cannot be used with a token validator");
                throw new TokenException("The TokenService.SEQUENTIAL_TOKEN format cannot be used with a token validator");
            }
            // For ids above 23 this loads the base format and rejects it if it names a custom
            // validator; built-in ids pass unchecked.
            this.checkFormatNotValidator(formatForValidator);
            ErrorHandler ewmh = BatchErrorHandler.Create(false);
            InternalTokenGenerators itgc = new InternalTokenGenerators(this);
            // Runs prepareFormat for the base format with filterDups false, so any problem it
            // reports arises before anything is stored.
            itgc.prepareFormat("createNewFormat", ewmh, formatForValidator, false);
        }
        try {
            // Instantiated only to verify that the custom class can be loaded
            if (isGenerator) {
                new CustomTokenGenerator(customTokenGenerator);
            } else {
                new CustomTokenValidator(customTokenValidator);
            }
        }
        catch (TokenException te) {
            // A load failure is rethrown as a new TokenException with the class-loading message
            // prefixed; nothing has been stored by this point.
            String errMsg = "Unable create new token format: " + te.getLocalizedMessage();
            logger.error("createNewFormat", errMsg);
            throw new TokenException(errMsg);
        }
        // Same id scheme as the other overloads: 100 plus the cached count plus one, and the
        // stored format's id is returned.
        formatId = 100 + formats.size() + 1;
        TokenFormat format = new TokenFormat(customTokenGenerator, customTokenValidator, formatForValidator);
        format.store(this.vaultManager, this.connection, formatId);
        int format_id = format.getFormatId();
        formats.put(new Integer(format_id), format);
        return format_id;
    }

    @Override
    public int createNewFormat(int baseFormat, int minLength, int maxLength, String leadMask) throws TokenException {
        this.checkFormatNotSameKind(baseFormat);
        if (minLength < -1 || minLength == 0) {
            throw new TokenException("minLength must be either -1, or greater than 0.");
        }
        if (maxLength < -1 || maxLength == 0) {
            throw new TokenException("maxLength must be either -1, or greater than 0.");
        }
        if (minLength > 0 && maxLength > 0 && minLength > maxLength) {
            throw new TokenException("minLength, " + minLength + ", must be less than, or equal to," + "maxLength, " + maxLength + ".");
        }
        // Only a positive maxLength limits the mask, so a leadMask of any length passes this check
        // when maxLength is -1.
        if (maxLength > 0 && leadMask != null && leadMask.length() > maxLength) {
            logger.error("createNewFormat", "The length of leadMask cannot be more than maxLength.");
            throw new TokenException("CreateNewFormat: The length of leadMask cannot be more than maxLength.");
        }
        // Only built-ins 1, 10, 22 and 23 pass, so a custom base id is refused here even after it
        // passed checkFormatNotSameKind.
        this.checkCustomFormatSupported(baseFormat);
        if (maxLength > 0 && maxLength > this.getMaxCleartextLength()) {
            logger.error("createNewFormat", "Token's maxLength cannot be greater than " + this.getMaxCleartextLength() + " characters.");
            throw new TokenException("CreateNewFormat: Token's maxLength cannot be greater than " + this.getMaxCleartextLength() + " characters.");
        }
        // The base format is prepared after every argument check and before the new format is
        // stored.
        ErrorHandler ewmh = BatchErrorHandler.Create(false);
        InternalTokenGenerators itgc = new InternalTokenGenerators(this);
        itgc.prepareFormat("createNewFormat", ewmh, baseFormat, false);
        int formatId = 100 + formats.size() + 1;
        TokenFormat format = new TokenFormat(baseFormat, minLength, maxLength, leadMask);
        format.store(this.vaultManager, this.connection, formatId);
        int format_id = format.getFormatId();
        formats.put(new Integer(format_id), format);
        return format_id;
    }

    @Override
    public String getToken(String input, String tableName, String colName) throws TokenException {
        // Forwarded unchanged to the current token strategy.
        return this.tokenStrategy.getToken(input, tableName, colName);
    }

    public String[] getTokenSt(String[] input, String[] token, String tableName) throws TokenException {
        // Uses the original GetTokenSink every time, even if setGetTokenStrategy replaced the
        // strategy.
        return this.getTokenSink.getSiteTokens(input, token, tableName);
    }

    @Override
    public String[] getToken(String[] inputArray, String[] outputArray, String tableName) throws TokenException {
        // Batch form, forwarded unchanged to the current token strategy.
        return this.tokenStrategy.getToken(inputArray, outputArray, tableName);
    }

    @Override
    public String[] getTokensByDate(String tbl, Calendar startDate, String colName) throws TokenException {
        // Single-date form: only a start date is passed to the date search strategy.
        return this.tokensByDateStrategy.findTokens(tbl, startDate, colName);
    }

    @Override
    public String[] getTokensByDate(String tbl, Calendar startDate, Calendar endDate, String colName, int maxRows) throws TokenException {
        // Date-range form with a row cap, forwarded unchanged to the date search strategy.
        return this.tokensByDateStrategy.findTokens(tbl, startDate, endDate, colName, maxRows);
    }

    @Override
    public String[] mask(String[] dataToMask, int dataType, String initSeq, boolean filterDups) throws TokenException {
        ErrorHandler ewmh = BatchErrorHandler.Create(false);
        InternalTokenGenerators itgc = new InternalTokenGenerators(this);
        itgc.prepareFormat("mask", ewmh, dataType, filterDups);
        return this.maskWithTiming(dataToMask, dataType, initSeq, filterDups, itgc);
    }

    @Override
    public String[] mask(String[] dataToMask, ITokenGenerator generator) throws TokenException {
        // Passes -1 as the type and no start sequence, so every token comes from the caller's
        // generator; if that generator also implements ITokenValidator, each input is validated
        // first.
        return this.maskWithTiming(dataToMask, -1, null, false, generator);
    }

    @Override
    public String[] mask(String[] dataToMask, String pattern) throws TokenException {
        // Builds a CustomTokenGenerator from the pattern and masks with it the same way as the
        // overload above.
        return this.maskWithTiming(dataToMask, -1, null, false, new CustomTokenGenerator(pattern));
    }

    /**
     * Records throughput on serviceInfo after each call. Example: 500 tokens in 250 ms gives 0.25
     * s and 2000 ops per second. A batch that ends within the same millisecond divides by zero in
     * double arithmetic, giving Infinity, which the int cast turns into Integer.MAX_VALUE; if
     * maskBatch throws, no rate is recorded.
     */
    private String[] maskWithTiming(String[] dataToMask, int dataType, String initSeq, boolean filterDups, ITokenGenerator generator) throws TokenException {
        long start = System.currentTimeMillis();
        String[] tokens = this.maskBatch(dataToMask, dataType, initSeq, filterDups, generator);
        if (tokens != null && tokens.length > 0) {
            long finish = System.currentTimeMillis();
            double timeElapsed = (double)(finish - start) / 1000.0;
            double opsPerSecond = (double)tokens.length / timeElapsed;
            this.serviceInfo.setMaskOpsPerSecond((int)opsPerSecond);
        } else {
            this.serviceInfo.setMaskOpsPerSecond(0);
        }
        return tokens;
    }

    /**
     * Works in three passes: collect distinct values while checking each input, make one token per
     * distinct value, then copy each token to every position where its value appeared. Duplicate
     * inputs therefore get identical tokens, and the generator sees each distinct value once.
     */
    private String[] maskBatch(String[] dataToMask, int dataType, String initSeq, boolean filterDups, ITokenGenerator generator) throws TokenException {
        // A null or empty array is rejected here; inside the loop a null element is rejected, and
        // so is any element longer than getMaxCleartextLength, numbered from 1 in the message.
        if (dataToMask == null || dataToMask.length == 0) {
            logger.error("mask", "No values are passed in.");
            throw new TokenException("No values are passed in.");
        }
        ITokenValidator validator = null;
        // A generator that also implements ITokenValidator checks each input; the return value of
        // isValid is not used here, so only an exception from it stops the batch.
        if (generator instanceof ITokenValidator) {
            validator = (ITokenValidator)generator;
        }
        // Maps each distinct value to [index in values, positions in dataToMask...]
        HashMap valuesMap = new HashMap();
        ArrayList mapList = null;
        Vector values = new Vector();
        int[] dupIndexes = new int[dataToMask.length];
        int dupsCount = 0;
        try {
            for (int i = 0; i < dataToMask.length; ++i) {
                if (dataToMask[i] == null) {
                    throw new TokenException("Input values cannot be empty.");
                }
                if (dataToMask[i].length() > this.getMaxCleartextLength()) {
                    logger.error("mask", "Input data for element " + (i + 1) + " exceeds the maximum cleartext length of " + this.getMaxCleartextLength());
                    throw new TokenException("Input data for element " + (i + 1) + " exceeds the maximum cleartext length of " + this.getMaxCleartextLength());
                }
                if (validator != null) {
                    validator.isValid(dataToMask[i]);
                }
                // Example: inputs A, B, A give A -> [0, 0, 2] and B -> [1, 1] with values [A, B];
                // the second A only appends its position 2 to A's list.
                mapList = (ArrayList)valuesMap.get(dataToMask[i]);
                if (mapList != null) {
                    mapList.add(mapList.size(), new Integer(i));
                    dupIndexes[dupsCount++] = i;
                    continue;
                }
                ArrayList al = new ArrayList();
                al.add(0, new Integer(values.size()));
                al.add(1, new Integer(i));
                valuesMap.put(dataToMask[i], al);
                values.add(dataToMask[i]);
            }
            // Distinct values in first-seen order; the Vector is cleared because only the array is
            // read from here on.
            Object[] valuesNoDuplicates = values.toArray();
            values.clear();
            String[] tokensNoDuplicates = new String[valuesNoDuplicates.length];
            // For sequential type 2 without initSeq, the start is "0" followed by len-1 ones, len
            // being the length of the first distinct value, so "12345" gives "01111". A given
            // initSeq is used as is and must parse as a BigInteger below; len then becomes the
            // start string's length, the width every token is padded to.
            String initSequence = "0";
            int len = 0;
            if (dataType == 2) {
                if (initSeq == null) {
                    len = ((String)valuesNoDuplicates[0]).length();
                    int i = 0;
                    while (i < len - 1) {
                        initSequence = initSequence + "1";
                        ++i;
                    }
                } else {
                    initSequence = initSeq;
                }
                len = initSequence.length();
            }
            for (int i = 0; i < valuesNoDuplicates.length; ++i) {
                if (dataType == 2) {
                    // Sequential tokens: start value plus index, left-padded with zeros
                    BigInteger bi = new BigInteger(initSequence);
                    Integer index = new Integer(i);
                    BigInteger sum = bi.add(new BigInteger(index.toString()));
                    String stringSum = String.valueOf(sum.toString());
                    // With start "01111", index 2 gives 1113, padded to "01113". When the sum has
                    // more digits than len, offset is negative, no padding happens and the token
                    // is simply longer.
                    int offset = len - stringSum.length();
                    if (offset != 0) {
                        int j = 0;
                        while (j < offset) {
                            stringSum = "0" + stringSum;
                            ++j;
                        }
                    }
                    tokensNoDuplicates[i] = stringSum;
                    continue;
                }
                // Other types call the generator once per distinct value, in first-seen order.
                tokensNoDuplicates[i] = generator.generateToken((String)valuesNoDuplicates[i]);
            }
            // Element 0 of each list indexes tokensNoDuplicates and elements 1..n are output
            // positions, so each slot of tokens is filled exactly once.
            Iterator it = valuesMap.values().iterator();
            String[] tokens = new String[dataToMask.length];
            while (it.hasNext()) {
                mapList = (ArrayList)it.next();
                Integer firstOccurence = (Integer)mapList.get(0);
                for (int j = 1; j < mapList.size(); ++j) {
                    tokens[((Integer)mapList.get(j)).intValue()] = tokensNoDuplicates[firstOccurence];
                }
                mapList.clear();
            }
            valuesMap.clear();
            int numberOfTokens = tokens.length;
            // Server-side event log: the count only, plus the single token with characters above
            // 255 escaped when logTokenValues is set and the batch holds exactly one token.
            if (this.logMaskOperations) {
                StringBuilder logMsg = new StringBuilder("Mask data: ").append(numberOfTokens).append(" tokens.");
                if (this.logTokenValues && numberOfTokens == 1) {
                    logMsg.append("Token: ").append(this.escapeUnicode(tokens[0]));
                }
                this.session.logEvent(logMsg.toString());
            }
            if (this.debugLogging) {
                String dateStr = new Date().toString();
                StringBuilder logMsg = new StringBuilder("Mask data : IP address ").append(this.ipAddress).append(" : User ").append(this.userName).append(" :  Time ").append(dateStr).append(" : ").append(numberOfTokens).append(" tokens.");
                logger.info("mask", logMsg.toString());
                if (this.logTokenValues) {
                    logMsg = new StringBuilder("\nTokens : \n");
                    int j = 0;
                    while (j < numberOfTokens) {
                        logMsg.append(tokens[j]).append("; ");
                        if (j > 0 && j % 10 == 0) {
                            logMsg.append("\n ");
                        }
                        ++j;
                    }
                    logger.info("mask", logMsg.toString());
                }
            }
            String[] stringArray = tokens;
            return stringArray;
        }
        finally {
            valuesMap = null;
            values = null;
        }
    }

    @Override
    public String[] insert(String[] inputArray, String colName, int dataType, boolean uniqueCheck) throws TokenException {
        // Each insert overload follows this pattern: useStrategy is true only when the current
        // insert strategy is a MultiSitePartitionStrategy, and the property string is either null
        // or tp.toString().
        boolean useStrategy = false;
        if (this.insertStrategy instanceof MultiSitePartitionStrategy) {
            useStrategy = true;
        }
        return this.insertStrategy.tokenizeArray(inputArray, colName, dataType, uniqueCheck, useStrategy, null);
    }

    @Override
    public String[] insert(String[] inputArray, String colName, int dataType, boolean uniqueCheck, TokenProperty tp) throws TokenException {
        boolean useStrategy = false;
        if (this.insertStrategy instanceof MultiSitePartitionStrategy) {
            useStrategy = true;
        }
        return this.insertStrategy.tokenizeArray(inputArray, colName, dataType, uniqueCheck, useStrategy, tp.toString());
    }

    @Override
    public String[] insert(String[] plainTextArray, String[] tokenArray, String tableName, int formatId, boolean uniqueCheck) throws TokenException {
        boolean useStrategy = false;
        if (this.insertStrategy instanceof MultiSitePartitionStrategy) {
            useStrategy = true;
        }
        return this.insertStrategy.tokenizeArrays(plainTextArray, tokenArray, tableName, formatId, uniqueCheck, useStrategy, null);
    }

    @Override
    public String[] insert(String[] plainTextArray, String[] tokenArray, String tableName, int formatId, boolean uniqueCheck, TokenProperty tp) throws TokenException {
        boolean useStrategy = false;
        if (this.insertStrategy instanceof MultiSitePartitionStrategy) {
            useStrategy = true;
        }
        return this.insertStrategy.tokenizeArrays(plainTextArray, tokenArray, tableName, formatId, uniqueCheck, useStrategy, tp.toString());
    }

    @Override
    public TmResult insert(String[] plainTextArray, String[] tokenArray, String tableName, int formatId, boolean uniqueCheck, boolean failFast) throws TokenException {
        boolean useStrategy = false;
        if (this.insertStrategy instanceof MultiSitePartitionStrategy) {
            useStrategy = true;
        }
        return this.insertStrategy.tokenizeBatch(plainTextArray, tokenArray, tableName, formatId, uniqueCheck, failFast, useStrategy, null);
    }

    @Override
    public TmResult insert(String[] plainTextArray, String[] tokenArray, String tableName, int formatId, boolean uniqueCheck, boolean failFast, TokenProperty tp) throws TokenException {
        boolean useStrategy = false;
        if (this.insertStrategy instanceof MultiSitePartitionStrategy) {
            useStrategy = true;
        }
        return this.insertStrategy.tokenizeBatch(plainTextArray, tokenArray, tableName, formatId, uniqueCheck, failFast, useStrategy, tp.toString());
    }

    @Override
    public TmResult insert(String[] plainTextArray, String[] tokenArray, String tableName, int formatId, boolean uniqueCheck, ITokenValidator tokenValidator, boolean failFast) throws TokenException {
        boolean useStrategy = false;
        if (this.insertStrategy instanceof MultiSitePartitionStrategy) {
            useStrategy = true;
        }
        return this.insertStrategy.tokenizeBatchValidated(plainTextArray, tokenArray, tableName, formatId, uniqueCheck, tokenValidator, failFast, useStrategy, null);
    }

    @Override
    public TmResult insert(String[] plainTextArray, String[] tokenArray, String tableName, int formatId, boolean uniqueCheck, ITokenValidator tokenValidator, boolean failFast, TokenProperty tp) throws TokenException {
        boolean useStrategy = false;
        if (this.insertStrategy instanceof MultiSitePartitionStrategy) {
            useStrategy = true;
        }
        return this.insertStrategy.tokenizeBatchValidated(plainTextArray, tokenArray, tableName, formatId, uniqueCheck, tokenValidator, failFast, useStrategy, tp.toString());
    }

    @Override
    public TmResult insert(String[] plainTextArray, String[] tokenArray, String tableName, ITokenGenerator generator, boolean uniqueCheck) throws TokenException {
        boolean useStrategy = false;
        if (this.insertStrategy instanceof MultiSitePartitionStrategy) {
            useStrategy = true;
        }
        return this.insertStrategy.tokenizeBatchGenerated(plainTextArray, tokenArray, tableName, generator, uniqueCheck, useStrategy, null);
    }

    @Override
    public TmResult insert(String[] plainTextArray, String[] tokenArray, String tableName, ITokenGenerator generator, boolean uniqueCheck, TokenProperty tp) throws TokenException {
        boolean useStrategy = false;
        if (this.insertStrategy instanceof MultiSitePartitionStrategy) {
            useStrategy = true;
        }
        return this.insertStrategy.tokenizeBatchGenerated(plainTextArray, tokenArray, tableName, generator, uniqueCheck, useStrategy, tp.toString());
    }

    /**
     * Goes straight to the original InsertTokenSink rather than the replaceable insert strategy,
     * although the useStrategy flag is still taken from the current strategy.
     */
    public TmResult insertSt(String[] plainTextArray, String[] tokenArray, String tableName, ITokenGenerator generator, boolean uniqueCheck) throws TokenException {
        boolean useStrategy = false;
        if (this.insertStrategy instanceof MultiSitePartitionStrategy) {
            useStrategy = true;
        }
        return this.insertSink.tokenizeBatchGeneratedSt(plainTextArray, tokenArray, tableName, generator, uniqueCheck, useStrategy, null);
    }

    /**
     * Same as above, but takes the property string directly instead of a TokenProperty, so no
     * toString() call is made here.
     */
    public TmResult insertSt(String[] plainTextArray, String[] tokenArray, String tableName, ITokenGenerator generator, boolean uniqueCheck, String desiredPropertyString) throws TokenException {
        boolean useStrategy = false;
        if (this.insertStrategy instanceof MultiSitePartitionStrategy) {
            useStrategy = true;
        }
        return this.insertSink.tokenizeBatchGeneratedSt(plainTextArray, tokenArray, tableName, generator, uniqueCheck, useStrategy, desiredPropertyString);
    }

    @Override
    public String insert(String inputText, String inputTextColName, String srcTableName, ITokenGenerator tokenGenerator) throws TokenException {
        boolean useStrategy = false;
        if (this.insertStrategy instanceof MultiSitePartitionStrategy) {
            useStrategy = true;
        }
        return this.insertStrategy.tokenizeGenerated(inputText, inputTextColName, srcTableName, tokenGenerator, useStrategy, null);
    }

    @Override
    public String insert(String inputText, String inputTextColName, String srcTableName, ITokenGenerator tokenGenerator, TokenProperty tp) throws TokenException {
        boolean useStrategy = false;
        if (this.insertStrategy instanceof MultiSitePartitionStrategy) {
            useStrategy = true;
        }
        return this.insertStrategy.tokenizeGenerated(inputText, inputTextColName, srcTableName, tokenGenerator, useStrategy, tp.toString());
    }

    @Override
    public String insert(String inputText, String colName, String tableName, int dataType, boolean uniqueCheck, ITokenValidator validator) throws TokenException {
        boolean useStrategy = false;
        if (this.insertStrategy instanceof MultiSitePartitionStrategy) {
            useStrategy = true;
        }
        return this.insertStrategy.tokenizeValidated(inputText, colName, tableName, dataType, uniqueCheck, validator, useStrategy, null);
    }

    @Override
    public String insert(String inputText, String colName, String tableName, int dataType, boolean uniqueCheck, ITokenValidator validator, TokenProperty tp) throws TokenException {
        boolean useStrategy = false;
        if (this.insertStrategy instanceof MultiSitePartitionStrategy) {
            useStrategy = true;
        }
        return this.insertStrategy.tokenizeValidated(inputText, colName, tableName, dataType, uniqueCheck, validator, useStrategy, tp.toString());
    }

    @Override
    public String insert(String inputTextColName, String srcTableName, int dataType, boolean uniqueCheck) throws TokenException {
        boolean useStrategy = false;
        if (this.insertStrategy instanceof MultiSitePartitionStrategy) {
            useStrategy = true;
        }
        return this.insertStrategy.tokenize(inputTextColName, srcTableName, dataType, uniqueCheck, useStrategy, null);
    }

    @Override
    public String insert(String inputTextColName, String srcTableName, int dataType, boolean uniqueCheck, TokenProperty tp) throws TokenException {
        boolean useStrategy = false;
        if (this.insertStrategy instanceof MultiSitePartitionStrategy) {
            useStrategy = true;
        }
        return this.insertStrategy.tokenize(inputTextColName, srcTableName, dataType, uniqueCheck, useStrategy, tp.toString());
    }

    @Override
    public String insert(String prefix, String inputText, String srcTableName, int dataType, boolean uniqueCheck) throws TokenException {
        boolean useStrategy = false;
        if (this.insertStrategy instanceof MultiSitePartitionStrategy) {
            useStrategy = true;
        }
        return this.insertStrategy.tokenizeWithPrefix(prefix, inputText, srcTableName, dataType, uniqueCheck, useStrategy, null);
    }

    @Override
    public String insert(String prefix, String inputText, String srcTableName, int dataType, boolean uniqueCheck, TokenProperty tp) throws TokenException {
        boolean useStrategy = false;
        if (this.insertStrategy instanceof MultiSitePartitionStrategy) {
            useStrategy = true;
        }
        return this.insertStrategy.tokenizeWithPrefix(prefix, inputText, srcTableName, dataType, uniqueCheck, useStrategy, tp.toString());
    }

    @Override
    public String[] get(String[] input, String tableName, int formatId) throws TokenException {
        // Forwards the inputs, table and format to the current get strategy.
        return this.getStrategy.getSiteTokens(input, tableName, formatId);
    }

    @Override
    public String[] get(String[] tokenArray, String[] plainTextArray, String tableName, int formatId) throws TokenException {
        return this.getStrategy.getSiteTokens(tokenArray, tableName, formatId);
    }

    public String[] getSt(String[] input, String[] tokens, String tableName, int dataType) throws TokenException {
        // Uses the original GetSiteTokenSink with failFast false and returns only the output array
        // of the TmResult.
        return this.getSink.getSiteTokenResultSt(input, tokens, tableName, dataType, false).getOutput();
    }

    /**
     * Sends one bulk call to an NAEAESCipher or a HmacSHA256. Any other type, and any exception
     * from the call, ends as a TokenException carrying only the message; the unexpected-type
     * exception is caught by the same handler and rethrown with its text kept.
     */
    public byte[][] doFinalBulkEx(Object crypto, byte[][] inputs) throws TokenException {
        byte[][] outputs = null;
        try {
            if (crypto instanceof NAEAESCipher) {
                outputs = ((NAEAESCipher)crypto).doFinalBulk(inputs);
            } else if (crypto instanceof HmacSHA256) {
                outputs = ((HmacSHA256)crypto).doFinalBulk(inputs);
            } else {
                throw new TokenException("doFinalBulk: unexpected type - " + crypto.getClass().getName());
            }
        }
        catch (Exception e) {
            throw new TokenException(e.getMessage());
        }
        return outputs;
    }

    /**
     * Variant that reports errors. Without uniqueCheck a bulk failure is recorded as a batch error
     * and rethrown; with uniqueCheck it falls back to one call per row, so each failing row is
     * recorded on its own and the others still produce output. An unsupported crypto type records
     * a batch error and returns null without throwing.
     */
    public byte[][] doFinalBulkEx(Object crypto, byte[][] inputs, String[] plainTexts, boolean uniqueCheck, ErrorHandler ewmh, int tokenOffset) throws TokenException {
        byte[][] outputs = null;
        boolean retry = false;
        try {
            if (crypto instanceof NAEAESCipher) {
                outputs = ((NAEAESCipher)crypto).doFinalBulk(inputs);
            } else if (crypto instanceof HmacSHA256) {
                outputs = ((HmacSHA256)crypto).doFinalBulk(inputs);
            } else {
                ewmh.setBatchError("doFinalBulk: unexpected type - " + crypto.getClass().getName());
                return null;
            }
        }
        catch (Exception e) {
            if (!uniqueCheck) {
                ewmh.setBatchError(e.getLocalizedMessage());
                throw new TokenException(e);
            }
            retry = true;
        }
        if (retry) {
            // Bulk call failed: process row by row so the failing rows can be reported
            outputs = new byte[inputs.length][];
            int i = 0;
            while (i < inputs.length) {
                // Null or empty input rows are not sent and become row errors. Row numbers are
                // shifted by tokenOffset, so offset 200 and i 3 record row 203.
                if (inputs[i] != null && inputs[i].length != 0) {
                    try {
                        byte[] out = null;
                        byte[][] input = new byte[][]{inputs[i]};
                        byte[][] finalOutput = new byte[][]{null};
                        if (crypto instanceof NAEAESCipher) {
                            finalOutput = ((NAEAESCipher)crypto).doFinalBulk(input);
                        } else if (crypto instanceof HmacSHA256) {
                            finalOutput = ((HmacSHA256)crypto).doFinalBulk(input);
                        } else {
                            throw new TokenException("doFinalBulk: unexpected type - " + crypto.getClass().getName());
                        }
                        out = finalOutput[0];
                        outputs[i] = out;
                    }
                    catch (Exception e) {
                        // A failing row leaves a null output and a recorded error, and the loop
                        // goes on to the next row.
                        ewmh.setRowError(tokenOffset + i, e.getLocalizedMessage());
                        outputs[i] = null;
                    }
                } else {
                    // "Token cannot be null." is used when the matching plain text is null;
                    // "Invalid token" is used otherwise, including when no plainTexts array is
                    // given.
                    if (plainTexts != null && plainTexts[i] == null) {
                        logger.error("getSt", "Token cannot be null.");
                        ewmh.setRowError(tokenOffset + i, "Token cannot be null.");
                    } else {
                        logger.error("get", "Invalid token");
                        ewmh.setRowError(tokenOffset + i, "Invalid token");
                    }
                    outputs[i] = null;
                }
                ++i;
            }
        }
        return outputs;
    }

    public TmResult getSt(String[] input, String[] tokens, String tableName, int dataType, boolean failFast) throws TokenException {
        // Uses the original GetSiteTokenSink with the caller's failFast and returns the full
        // TmResult.
        return this.getSink.getSiteTokenResultSt(input, tokens, tableName, dataType, failFast);
    }

    @Override
    public String get(String input, String tableName, int formatId) throws TokenException {
        // Single-value lookup through the current get strategy.
        return this.getStrategy.getSiteToken(input, tableName, formatId);
    }

    @Override
    public String get(String tokenColName, String tableName, String plainTextCol, int dataType) throws TokenException {
        // Forwards the token column, plain-text column and type; the strategy call takes no table
        // name.
        return this.getStrategy.getSiteToken(tokenColName, plainTextCol, dataType);
    }

    @Override
    public TmResult get(String[] tokenArray, String[] plainTextArray, String tableName, int formatId, boolean returnFullSiteBeans) throws TokenException {
        // Forwards tokenArray, the table, the format and returnFullSiteBeans; plainTextArray is
        // not passed on.
        return this.getStrategy.getSiteTokenResult(tokenArray, tableName, formatId, returnFullSiteBeans);
    }

    @Override
    public TmResult get(String[] plainTextArray, String tableName, int formatId, boolean returnFullSiteBeans) throws TokenException {
        // Forwards the plain texts with the table, format and returnFullSiteBeans flag.
        return this.getStrategy.getSiteTokenResult(plainTextArray, tableName, formatId, returnFullSiteBeans);
    }

    @Override
    public void deleteToken(String colToDelete, String tableName, String srcCol) throws TokenException {
        // Forwards colToDelete and srcCol to deleteTokenEx and drops its SiteBean[] result.
        this.deleteTokenStrategy.deleteTokenEx(colToDelete, srcCol);
    }

    @Override
    public void deleteToken(String srcCol, String colToDelete) throws TokenException {
        // Arguments go to deleteTokenEx in the order received, and its result is dropped.
        this.deleteTokenStrategy.deleteTokenEx(srcCol, colToDelete);
    }

    @Override
    public void deleteToken(String[] tokenArray, String[] inputArray, String colToDelete) throws TokenException {
        // Forwards tokenArray and colToDelete; inputArray is not passed on, and the SiteBean[]
        // result is dropped.
        this.deleteTokenStrategy.deleteTokenEx(tokenArray, colToDelete);
    }

    @Override
    public void deleteToken(String[] inputArray, String colToDelete) throws TokenException {
        // Batch form whose SiteBean[] result from deleteTokenEx is dropped.
        this.deleteTokenStrategy.deleteTokenEx(inputArray, colToDelete);
    }

    @Override
    public SiteBean[] deleteTokenByTokenProperty(String table, TokenProperty property) throws TokenException {
        // Returns what the delete strategy reports for the rows matching the property.
        return this.deleteTokenStrategy.deleteTokenByTokenProperty(table, property);
    }

    @Override
    public SiteBean[] deleteTokenEx(String colToDelete, String srcCol) throws TokenException {
        // Same call as the void form above, but the SiteBean[] result is returned.
        return this.deleteTokenStrategy.deleteTokenEx(colToDelete, srcCol);
    }

    @Override
    public SiteBean[] deleteTokenEx(String[] inputArray, String colToDelete) throws TokenException {
        // Batch form that returns the strategy's SiteBean[] result.
        return this.deleteTokenStrategy.deleteTokenEx(inputArray, colToDelete);
    }

    @Override
    public void deleteValue(String tableName, String colName) throws TokenException {
        // Each deleteValue overload forwards its arguments unchanged to the current value-delete
        // strategy.
        this.deleteValueStrategy.deleteValue(tableName, colName);
    }

    @Override
    public void deleteValue(String tableName, String colName, String colName2) throws TokenException {
        this.deleteValueStrategy.deleteValue(tableName, colName, colName2);
    }

    @Override
    public void deleteValue(String[] inputArray, String colToDelete) throws TokenException {
        this.deleteValueStrategy.deleteValue(inputArray, colToDelete);
    }

    @Override
    public void deleteValue(String[] tokenArray, String[] plainTextArray, String tableName) throws TokenException {
        this.deleteValueStrategy.deleteValue(tokenArray, plainTextArray, tableName);
    }

    @Override
    public String[] getByTokenProperty(String tableName, TokenProperty tp) throws TokenException {
        // Searches the table by token property, passing null as the strategy's middle argument.
        return this.searchStrategy.getByTokenProperty(tableName, null, tp);
    }

    /**
     * Returns [encryption key name, HMAC key name, vault name] for a table. A cache hit needs all
     * three static caches to hold the table; otherwise the vault manager is queried, and each name
     * must be non-null and non-empty or the call throws without caching anything.
     */
    synchronized String[] getVaultNames(String tblName) throws TokenException {
        String cryptoKeyName = (String)cryptoKeyNameCache.get(tblName);
        String hmacKeyName = (String)hmacKeyNameCache.get(tblName);
        String tokenVaultName = (String)tokenVaultNameCache.get(tblName);
        if (cryptoKeyName != null && hmacKeyName != null && tokenVaultName != null) {
            String[] stringArray = new String[]{cryptoKeyName, hmacKeyName, tokenVaultName};
            return stringArray;
        }
        HashMap info = new HashMap();
        // Fills info under the keys CryptoKeyName, HMACKeyName and TokenVaultName.
        this.vaultManager.getTokenVaultInfo(this.connection, null, tblName, info);
        cryptoKeyName = (String)info.get("CryptoKeyName");
        hmacKeyName = (String)info.get("HMACKeyName");
        tokenVaultName = (String)info.get("TokenVaultName");
        if (cryptoKeyName == null || cryptoKeyName.equals("")) {
            logger.error("getTokenVaultInfo", "Encryption key is not set for table " + tblName);
            throw new TokenException("Encryption key is not set for table " + tblName);
        }
        if (hmacKeyName == null || hmacKeyName.equals("")) {
            logger.error("getTokenVaultInfo", "HMAC key is not set for table " + tblName);
            throw new TokenException("HMAC key is not set for table " + tblName);
        }
        if (tokenVaultName == null || tokenVaultName.equals("")) {
            logger.error("getTokenVaultInfo", "Token vault name is not set for table " + tblName);
            throw new TokenException("Token vault name is not set for table " + tblName);
        }
        // The three names are cached only after all three checks pass, so the caches stay in step
        // for every table.
        cryptoKeyNameCache.put(tblName, cryptoKeyName);
        hmacKeyNameCache.put(tblName, hmacKeyName);
        tokenVaultNameCache.put(tblName, tokenVaultName);
        String[] stringArray = new String[]{cryptoKeyName, hmacKeyName, tokenVaultName};
        return stringArray;
    }

    // Custom formats have ids above 100; they are loaded from the vault on first use and cached
    TokenFormat getFormat(int formatId, boolean allowInvalid) throws TokenException {
        // The cache is read first, but ids of 100 or below are refused, or yield null with
        // allowInvalid, whatever the cache holds.
        TokenFormat toReturn = (TokenFormat)formats.get(new Integer(formatId));
        if (formatId <= 100) {
            if (allowInvalid) {
                return null;
            }
            logger.error("getFormat", "Invalid format value: " + formatId);
            throw new TokenException("Invalid format value: " + formatId);
        }
        if (toReturn == null) {
            // Loads the format from the vault through the TokenFormat constructor.
            toReturn = new TokenFormat(this.vaultManager, this.connection, formatId);
            // A format that reads back with id 0 was not found in the vault. With allowInvalid it
            // is returned but not cached, so later calls query the vault again.
            if (!allowInvalid && toReturn.getFormatId() == 0) {
                logger.error("getFormat", "Invalid format value: " + formatId);
                throw new TokenException("Invalid format value: " + formatId);
            }
            if (toReturn.getFormatId() != 0) {
                formats.put(new Integer(formatId), toReturn);
            }
        }
        return toReturn;
    }

    /**
     * Strict lookup: unknown ids and ids up to 100 throw.
     */
    TokenFormat getFormat(int formatId) throws TokenException {
        return this.getFormat(formatId, false);
    }

    /**
     * Ids up to 23 count as built-in and are not checked; above that the format is loaded
     * strictly, so an unknown id throws.
     */
    void checkFormatNotValidator(int formatId) throws TokenException {
        if (formatId <= 23) {
            return;
        }
        TokenFormat tf = this.getFormat(formatId);
        if (tf.hasCustomValidator()) {
            String errMsg = "The format is for a token validator implementation, and refers to a token validator, '" + tf.getCustomValidator() + "', which is not allowed.";
            logger.error("checkFormatRefersToTokenValidator", errMsg);
            throw new TokenException(errMsg);
        }
    }

    /**
     * Refuses a base format that is itself a format-for-token; used at the start of
     * createNewFormat(baseFormat, ...).
     */
    void checkFormatNotSameKind(int formatId) throws TokenException {
        if (formatId <= 23) {
            return;
        }
        TokenFormat tf = this.getFormat(formatId);
        if (tf.isFormatForToken()) {
            logger.error("checkIfFormatRefersToFormatForToken", "The format refers to the same kind of token format, which is not allowed.");
            throw new TokenException("The format refers to the same kind of token format, which is not allowed.");
        }
    }

    /**
     * Three ranges: 0..23 allows only 1, 10, 22 and 23 and names any other from
     * TokenService.TOKEN_TYPE_NAMES; 24..100 are invalid ids; above 100 every custom format is
     * refused.
     */
    void checkCustomFormatSupported(int formatId) throws TokenException {
        if (formatId <= 23) {
            if (formatId != 1 && formatId != 22 && formatId != 10 && formatId != 23) {
                throw new TokenException("Format, " + TokenService.TOKEN_TYPE_NAMES[formatId] + ", is not supported for this custom format.");
            }
            return;
        }
        if (formatId > 23 && formatId <= 100) {
            throw new TokenException("Invalid format value: " + formatId);
        }
        throw new TokenException("Custom formats are not supported for this feature.");
    }

    boolean isBatchAllowed(String[] arrayA, String[] arrayB) {
        // Delegates with type 0, which isRestrictedFormat does not match.
        return this.isBatchAllowed(arrayA, arrayB, 0);
    }

    /**
     * Batching needs arrayA at least Config2.batchSizeThreshold long and at least two configured
     * threads; arrayB may be null, empty or the same length. On Oracle, formats 11, 12 and 13
     * never batch. Example: threshold 1000 with 1500 inputs and an 800-element arrayB gives false.
     */
    boolean isBatchAllowed(String[] arrayA, String[] arrayB, int tokenTypeId) {
        if (arrayA == null || arrayA.length < Config2.batchSizeThreshold || Config2.numTMThreads < 2) {
            return false;
        }
        if (arrayB != null && arrayB.length != arrayA.length && arrayB.length != 0) {
            return false;
        }
        if (this.isOracle) {
            if (this.isRestrictedFormat(tokenTypeId)) {
                return false;
            }
        }
        return true;
    }

    boolean isRestrictedFormat(int formatId) {
        return formatId == 12 || formatId == 11 || formatId == 13;
    }

    NAESession getSession() {
        return this.session;
    }

    ThreadPoolExecutor getThreadPool() {
        return this.threadPool;
    }

    AbstractTokenServiceInfo getServiceInfo() {
        return this.serviceInfo;
    }

    static SecureRandom getSecureRandom() {
        return secureRandom;
    }

    /**
     * Per-vendor cleartext limit: MySQL 255, SQL Server 256, otherwise 1983. Both createNewFormat
     * and maskBatch check input against it.
     */
    int getMaxCleartextLength() {
        if (this.isMySql) {
            return 255;
        }
        if (this.isSqlServer) {
            return 256;
        }
        return 1983;
    }

    /**
     * MySQL allows 255 characters, every other database type 256.
     */
    int getMaxTokenLength() {
        if (this.isMySql) {
            return 255;
        }
        return 256;
    }

    public static String getVersion() {
        return VersionInfo.getVersion();
    }

    public int getLoggingLevel() {
        return logger.getLevel();
    }

    public boolean isDebugLevelLogging() {
        return logger.getLevel() == 10000;
    }

    /**
     * Logs at debug level under the given method name.
     */
    public void logItem(String method, String message) {
        logger.debug(method, message);
    }

    String escapeUnicode(String unicode) {
        if (unicode == null || unicode.length() == 0) {
            return unicode;
        }
        int len = unicode.length();
        StringBuilder result = new StringBuilder();
        int i = 0;
        while (i < len) {
            int codePoint = unicode.charAt(i);
            if (codePoint > 255) {
                result.append(String.format("\\u%04X", codePoint));
            } else {
                result.appendCodePoint(codePoint);
            }
            ++i;
        }
        return result.toString();
    }

    /**
     * Test-and-set on busy: returns true only for the caller that changes it from false to true;
     * setFree clears it no matter who calls.
     */
    public boolean setBusy() {
        if (!this.busy) {
            this.busy = true;
            return true;
        }
        return false;
    }

    public void setFree() {
        this.busy = false;
    }

    public void tvmCtrl(HashMap controlMap) throws TokenException {
        // Forwards the control map to the vault manager together with the connection field.
        this.vaultManager.tvmCtrl(this.connection, controlMap);
    }

    @Override
    public int noOfConfiguredSite() {
        return 1;
    }

    @Override
    public SiteBean[] updateTokenProperty(String tableName, String[] userText, TokenProperty[] tokenPropertyList) throws TokenException {
        // The local flag is set to true, so this forwards userText unchanged to the update
        // strategy with isDummyImplementation true.
        boolean isDummyImplementation = true;
        if (isDummyImplementation) {
            return this.updatePropertyStrategy.updateTokenProperty(tableName, userText, tokenPropertyList, isDummyImplementation);
        }
        String[] tokens = this.getTokenSink.getToken(userText, null, tableName);
        if (tokens[0] == null) {
            System.out.println("Values must be valid plain text values");
        }
        return this.updatePropertyStrategy.updateTokenProperty(tableName, tokens, tokenPropertyList, isDummyImplementation);
    }

    @Override
    public SiteBean[] updateTokenProperty(String tableName, String[] userText, TokenProperty tokenProperty) throws TokenException {
        // Same as the list form above: userText and the single property go straight to the update
        // strategy with the flag true.
        boolean isDummyImplementation = true;
        if (isDummyImplementation) {
            return this.updatePropertyStrategy.updateTokenProperty(tableName, userText, tokenProperty, isDummyImplementation);
        }
        String[] tokens = this.getTokenSink.getToken(userText, null, tableName);
        if (tokens[0] == null) {
            System.out.println("Values must be valid plain text values");
        }
        return this.updatePropertyStrategy.updateTokenProperty(tableName, tokens, tokenProperty, isDummyImplementation);
    }
}
