/*
 * Keeps one lazily built c3p0 connection pool per token vault manager, keyed by the manager's
 * hashCode in a shared static map. registerManager puts an empty PoolState in the map; the first
 * getConnection2 call for that manager loads the c3p0 settings file once, builds the pool from the
 * manager's driver, URL and filtered properties, and hands out a connection. When c3p0 reports a
 * closed or broken pool, getConnection2 tracks how long the pool has been down and rebuilds it
 * only after the configured retry time. destroyPool tears a pool down and drops its map entry.
 */
package com.drametix.token;

import com.ingrian.internal.ilc.IngrianLogger;
import com.mchange.v2.c3p0.DataSources;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

/**
 * Manage pools of JDBC connections.  Each token vault manager has
 * its own pool of connections.
 */
class TokenDataSource {
    private static final IngrianLogger logger = new IngrianLogger(
            "ingrian.token.TokenDataSource");

    /**
     * Keys are boxed Integer hash codes, so two managers with equal hashCode values share one
     * PoolState and one pool.
     */
    private static final Map poolsByManager = new HashMap();

    /**
     * Whitelist of c3p0 settings: it filters a manager's own properties and limits which keys from
     * the settings file become system properties.
     */
    private static Set allowedProperties = new HashSet();
    /**
     * Set only after loadConfigFile finishes without error, so a failed load is attempted again on
     * the next pool creation.
     */
    private static boolean propertiesLoaded = false;
    private static final boolean debugEnabled = TokenDataSource.logger
            .isDebugEnabled();

    static {
	allowedProperties.add("c3p0.initialPoolSize");
	allowedProperties.add("c3p0.maxStatementsPerConnection");
	allowedProperties.add("c3p0.acquireRetryAttempts");
	allowedProperties.add("c3p0.checkoutTimeout");

	allowedProperties.add("c3p0.minPoolSize");
	allowedProperties.add("c3p0.maxPoolSize");
	allowedProperties.add("c3p0.maxIdleTime");
	allowedProperties.add("c3p0.breakAfterAcquireFailure");
                
	allowedProperties.add("c3p0.testConnectionOnCheckin");
	allowedProperties.add("c3p0.acquireRetryDelay");
	allowedProperties.add("c3p0.idleConnectionTestPeriod");
	allowedProperties.add("c3p0.maxConnectionAge");
	allowedProperties.add("c3p0.maxIdleTimeExcessConnections");
	allowedProperties.add("c3p0.preferredTestQuery");
	allowedProperties.add("c3p0.automaticTestTable");
        allowedProperties.add("c3p0.maxConnectionAge");
        allowedProperties.add("c3p0.numHelperThreads");
        allowedProperties.add("c3p0.unreturnedConnectionTimeout");
    }

    /**
     * Must run before getConnection2 or destroyPool for this manager, since both look the entry up
     * and use it without a null check. An existing entry is kept, so registering twice does not
     * drop a live pool.
     */
    public static void registerManager(TokenVaultManager tvm) {
        // lazilly create the pool in getConnection
        Object tmIndex = tvm.hashCode();
        if (poolsByManager.get(tmIndex) == null) {
            PoolState ps = new PoolState();
            poolsByManager.put(tmIndex, ps);
        }
    }

    private static DataSource createPooledDataSource(String username,
            char[] password, TokenVaultManager tvm)
            throws SQLException, TokenException {
        
        
        
        // removeUnallowedProperties edits the object getProperties returned in place.
        Properties props = tvm.getProperties();
	if (props == null) {
	    props = new Properties();
	} else {
	    removeUnallowedProperties(props);
	}
        
        
        String driverClass = tvm.getDriverClass();
        String connectString = tvm.getConnectionString();
        
        // Driver and URL overrides, when set, replace the manager's own driver class and
        // connection string.
        if (tvm.getJdbcDriverOverride() != null) {
            driverClass = tvm.getJdbcDriverOverride();
            logger.debug("createPooledDataSource",
                    "JDBC Driver Override: " + driverClass);
        }
        if (tvm.getJdbcUrlOverride() != null) {
            connectString = tvm.getJdbcUrlOverride();
            logger.debug("createPooledDataSource",
                    "JDBC URL Override: " + connectString);
        }

        try {
            // A missing driver class is reported as an SQLException rather than a
            // ClassNotFoundException.
            Class.forName(driverClass);
        } catch (ClassNotFoundException ex) {
            throw new SQLException(
                    "JDBC driver not found : " + ex.getMessage());
        }

        // c3p0 wraps an unpooled source built from the URL and credentials, applying the filtered
        // properties to the new pool.
        return DataSources.pooledDataSource(DataSources.unpooledDataSource(
                connectString, username, String.copyValueOf(password)), props);
    }

    private static Connection getPooledConnection(String username,
            char[] password, TokenVaultManager tvm)
                    throws SQLException, TokenException {
        DataSource ds = null;
        Connection pooledConnection = null;

        int tmHash = tvm.hashCode();
        PoolState ps = (PoolState) poolsByManager.get(tmHash);
        // The pool is built on first use, so creation cost and any driver or file error show up on
        // the first connection request, not at registration. The settings file is read before the
        // first pool of the process is built.
        if (ps.getDataSource() == null) {
            logger.debug("getPooledConnection",
                    "Creating a new data source for TVM hash, " + tmHash);
            if (!propertiesLoaded) {
                loadConfigFile();
            }

            ds = createPooledDataSource(username, password, tvm);
            logger.info("getPooledConnection",
                    "Pooled datasource is created for" + tmHash
                            + " with properties ->  " + ds);
            if (ds == null) {
                throw new SQLException("Cannot create connection pool");
            }
            ps.setDataSource(ds);
        }
        else {
            logger.debug("getPooledConnection",
                    "Found pooled DS with hash, " + tmHash);
        }

        if (username.contains("\\")) {
            
            
            pooledConnection = ps.getDataSource().getConnection(
                    username.substring(username.indexOf("\\") + 1),
                    new String(password));
            pooledConnection.setAutoCommit(false);
        } else {
            pooledConnection = ps.getDataSource().getConnection(username,
                    new String(password));
        }

        return pooledConnection;
        
    }

    /**
     * Destroys this manager's pool, then removes its entry from the map, so this manager must be
     * registered again before its next connection.
     */
    public static void destroyPool(TokenVaultManager tvm) throws SQLException {
        // The map entry is dereferenced directly, so the manager must still be registered when
        // this runs.
        int tmHash = tvm.hashCode();
        DataSource ds = ((PoolState) poolsByManager.get(tmHash))
                .getDataSource();
        if (ds != null) {
            ((PoolState) poolsByManager.get(tmHash)).setDataSource(null);
            DataSources.destroy(ds);
        }
        poolsByManager.remove(tmHash);
    }

    /**
     * Hands out a connection while holding the manager's PoolState lock, so concurrent callers for
     * one manager are serialized, including any pool rebuild. Only the c3p0 closed-or-broken-pool
     * error gets special handling; any other SQLException is rethrown unchanged.
     */
    public static Connection getConnection2(String username, char[] password,
            TokenVaultManager tvm) throws SQLException, TokenException {
        boolean needsReinit = false;
        Long downTime = 0L;
        boolean allowRetry = false;

        Connection conn = null;
        int tmHash = tvm.hashCode();
        PoolState ps = (PoolState) poolsByManager.get(tmHash);
        synchronized (ps) {
            try {

                conn = getPooledConnection(username, password, tvm);
            } catch (SQLException ex) {
                if (ex.getLocalizedMessage().endsWith(
                        "com.mchange.v2.resourcepool.ResourcePoolException: Attempted to use a closed or broken resource pool")) {
                    needsReinit = true;
                    // downSince marks the start of an outage and is set only by the first failure,
                    // so later failures measure time from that point.
                    if (ps.getDownSince() == 0) {
                        ps.setDownSince(System.currentTimeMillis());
                    }
                    logger.debug("getConnection", " TVM " + tmHash + " downtime "
                            + ps.getDownSince());

                    // Downtime is in whole seconds. Example: with a retry time of 30, a failure 10
                    // seconds into the outage rethrows at once, while one at 45 seconds falls
                    // through to rebuild the pool.
                    downTime = TimeUnit.MILLISECONDS
                            .toSeconds(System.currentTimeMillis() - ps
                                    .getDownSince());
                    if (downTime < Config2.databaseRetryTime) {
                        throw ex;
                    }
                    allowRetry = true;
                    // Resetting downSince before the rebuild starts a new outage window if the
                    // retry also fails.
                    ps.setDownSince(0);
                    if (debugEnabled) {
                        logger.debug("getConnection DBRetryTime passed ",
                                downTime + " LastDownTime : " + ps.getDownSince());
                        logger.debug("getConnection",
                                "Removing existing Pooled Datasource for " + tmHash);
                    }
                    // destroyPool removes the map entry, so the same PoolState, now with no data
                    // source, is put back for getPooledConnection to rebuild.
                    destroyPool(tvm);
                    poolsByManager.put(tmHash, ps);
                } else {
                    throw ex;
                }
            }

            // Exactly one retry follows a rebuild; if it also fails with the broken-pool error,
            // downSince restarts at now, so the next rebuild waits a full retry time.
            if (needsReinit && allowRetry) {
                try {

                    conn = getPooledConnection(username, password, tvm);
                } catch (SQLException ex) {
                    if (ex.getLocalizedMessage().endsWith(
                            "com.mchange.v2.resourcepool.ResourcePoolException: Attempted to use a closed or broken resource pool")) {
                        ps.setDownSince(System.currentTimeMillis());
                    }
                    if (debugEnabled)
                        logger.debug("getConnection", " TVM " + tmHash + " downtime "
                            + ps.getDownSince());
                    throw ex;
                }
            }

            return conn;
        }
    }

    /**
     * Return a connection to the pool. This method is meant to be called after
     * database operations are completed. This does not necessarily close the
     * connection, it will make it available to the pool.
     *
     * @param conn
     *            the connection to close/return
     * @throws SQLException
     */
    public static void closeConnection(Connection conn) throws SQLException {
        if (conn != null) {
            conn.close();
        }
    }
    
    


    /**
     * Uses the file named by system property com.drametix.SfntDbp_Properties_Conf_Filename, else
     * looks for SfntDbp.properties near TokenService.class.
     */
    private static void loadConfigFile() throws SQLException {
        // The system property, when set, names the file directly and skips the classpath search.
        String fileName = "SfntDbp.properties";
        String DrameTixConfigFilename = System
                .getProperty("com.drametix.SfntDbp_Properties_Conf_Filename");
        ClassLoader loader = null;
        if (DrameTixConfigFilename == null) {
            try {
                loader = Class.forName("com.drametix.token.TokenService")
                        .getClassLoader();

                // The path of the loaded TokenService class file, with encoded spaces restored, is
                // used to find a properties file placed beside the jar.
                String pathForResource = loader.getResource(
                        "com/drametix/token/TokenService.class").getFile()
                        .replaceAll("%20", " ");
                // For "file:/opt/lib/DrameTixTokenService-8.5.0.000.jar!/com/...", substring(5)
                // drops "file:" and gives "/opt/lib/SfntDbp.properties".
                int index = pathForResource.lastIndexOf("DrameTixTokenService-8.5.0.000");

                if (index > 0) {

                    DrameTixConfigFilename = pathForResource.substring(5, index)
                            + fileName;
                }
                else {
                    // When the jar name is not in the path, the file is looked for in the same
                    // directory as TokenService.class.
                    index = pathForResource.lastIndexOf("TokenService.class");

                    if (index > 0) {
                        DrameTixConfigFilename = pathForResource.substring(0, 
                                index) + fileName;
                    }

                }

            } catch (ClassNotFoundException e) {
                throw new SQLException("Invalid file name. " + e.getMessage());
            }
        }
        logInfo("Filename = " + DrameTixConfigFilename);
        Properties allowedProps = null;
        try {
            if (DrameTixConfigFilename != null) {
                File f = new File(DrameTixConfigFilename);
                // A named file that does not exist is an error, wrapped together with any read
                // error into one SQLException naming the file.
                if (f.exists()) {
                    allowedProps = new Properties();
                    InputStream fs = new FileInputStream(DrameTixConfigFilename);
                    try {
                        allowedProps.load(fs);
                    } finally {
                        fs.close();
                    }

                } // if exists
                else {
                    throw new SQLException("FILE NOT FOUND");
                }
            } // != null

        } catch (Exception ex) {
            throw new SQLException("Problem loading property file : "
                    + DrameTixConfigFilename + " : " + ex.getMessage());
        }

        Enumeration e = allowedProps.propertyNames();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            logInfo(key + " dbool.property -- "
                    + allowedProps.getProperty(key));
            // A value already present as a system property wins over the file. Only c3p0 logging
            // keys and whitelisted c3p0 keys are copied; everything else in the file is logged but
            // ignored.
            if (null == System.getProperty(key)) {
                if (key.startsWith("com.mchange.v2.log")) {
                    System.setProperty(key, allowedProps.getProperty(key));
                } else if (allowedProperties.contains(key)) {
                    System.setProperty(key, allowedProps.getProperty(key));
                }
            } else {
                logInfo(key + " Drametix.dbool.property ALREADY SET="
                        + System.getProperty(key));
            }
        }

        propertiesLoaded = true;
        disableManagementOnOldJava();
    }

    /**
     * Switch c3p0 to its null management coordinator when running on Java 1.4.
     */
    private static void disableManagementOnOldJava() {
        String version = System.getProperty("java.version");
        if (version == null) {
            return;
        }

        if (version.startsWith("1.4")) {
            System.setProperty("com.mchange.v2.c3p0.management.ManagementCoordinator", "com.mchange.v2.c3p0.management.NullManagementCoordinator");
        }
    }

    static void logInfo(String logmessage) {
        // Index 2 skips the getStackTrace and logInfo frames, so the log entry carries the calling
        // method's name.
        StackTraceElement[] stacks = Thread.currentThread().getStackTrace();
        logger.info(stacks[2].getMethodName(), logmessage);
    }

    /**
     * Remove any properties that are not specifically allowed to be used by
     * c3p0.
     *
     * @param props
     *            the properties
     */
    private static void removeUnallowedProperties(Properties props) {
        // Only whitelisted c3p0 keys survive; a manager property named user, for example, is
        // dropped before the properties reach c3p0.
        Enumeration propertyNames = props.propertyNames();
        while (propertyNames.hasMoreElements()) {
            String key = (String) propertyNames.nextElement();
            if (!allowedProperties.contains(key)) {
                props.remove(key);
            }
        }
    }
}
