/*
 * Wraps a TVM implementation class loaded from a library path and forwards each public operation
 * to it by reflection. Construction loads the class and builds two name-keyed MethodEntry tables;
 * initialize then creates the implementation instance from connection parameters and sets the
 * hash. Plain calls go through invokeMethod, which invokes the cached Method on the instance.
 * Connection calls go through invokeRawConnectionMethod, which opens a pooled connection with the
 * stored credentials, runs the method as a C3P0 raw connection operation and releases the
 * connection. Method lookups are resolved on first use and cached in the entry, so instance calls
 * need initialize first, and connection calls also need setCredentials.
 */
package com.drametix.token;

import com.mchange.v2.c3p0.C3P0ProxyConnection;
import com.drametix.token.tvm.TVMClassLoader;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

/**
 * Loads a TVM implementation class from a library path and forwards calls to it
 * by reflection. Methods without a connection are invoked directly on the
 * implementation instance; connection methods are run as a raw connection
 * operation on a pooled C3P0 connection.
 */
public class TokenVaultManager {

    /**
     * Built from tvmPackage in the constructor as "com.drametix.token.tvm.TVM". It is used both as
     * the prefix for the class to load and as the name its parent or grandparent must have.
     */
    private String                   tvmClassName          = null;
    private String                   tvmPackage            = null;
    /**
     * Returned by hashCode; stays 0 until initialize derives it from the URL override or from the
     * connection parameters.
     */
    private int                      hash                  = 0;
    /**
     * Properties given to the three-argument constructor, or null; getProperties hands out copies
     * of them.
     */
    private Properties               properties            = null; 
    /**
     * Name-keyed MethodEntry table for calls made directly on implInstance through invokeMethod;
     * each loadMethods call replaces it, which discards any Method cached in the old entries.
     */
    private HashMap                  methodsByName         = null;
    /**
     * Name-keyed MethodEntry table for calls run through C3P0 rawConnectionOperation; in each
     * entry the first parameter type is the slot that receives the raw connection.
     */
    private HashMap                  connectionMethodsByName = null;
    /**
     * Class loaded by loadImplementation; every reflective lookup and the constructor search in
     * initialize read it.
     */
    private Class                    implClass             = null;
    /**
     * Instance created by initialize and null before that, so instance methods reached through
     * either table have no target until then.
     */
    private Object                   implInstance          = null;

    /**
     * Set only by setCredentials; openConnection rejects a null or empty value, so connection
     * methods need setCredentials to run first.
     */
    private String                   userName              = null;
    /**
     * Char copy of the String given to setCredentials, handed as is to TokenDataSource for every
     * pooled connection.
     */
    private char[]                   password              = null;
    private String                   jdbcDriverOverride    = null; 
    private String                   jdbcUrlOverride       = null;
    
    /**
     * Gets the name of the JDBC Driver class to use.
     *
     * @return the name of the JDBC Driver
     */
    public String getJdbcDriverOverride() {
	// null until initialize stores the override given to it.
	return jdbcDriverOverride;	
    }

    /**
     * Gets the URL String to use to connect to the database.
     *
     * @return the URL to the database
     */
    public String getJdbcUrlOverride() {
	return jdbcUrlOverride;
    }

    /**
     * Constructs an instance that wraps a TVM implementation.
     * 
     * @param dependencyPath the path of the TVM library.
     * @param implName the suffix appended to the TVM class name
     */
	public TokenVaultManager(String dependencyPath, String implName) {
	    // Both fields must be set before loadImplementation, which appends implName to
	    // tvmClassName and checks the loaded class's ancestry against it.
	    tvmPackage   = "com.drametix.token.tvm";
	    tvmClassName = tvmPackage + ".TVM";

	    // Builds the method tables right away so lookups by name work, although the instance they
	    // target is only created by initialize.
	    loadImplementation(dependencyPath, implName);
	    loadMethods(); // method references
	}
	
	public TokenVaultManager(String dependencyPath, String implName, Properties props) {
	    this(dependencyPath, implName);
	    // Assigned after the delegated constructor has already loaded the class and built the
	    // tables, so class loading never sees these properties.
	    properties = props;
	}
	
	public void setCredentials(String userName, String password) throws TokenException {		
		this.userName = userName;
		// A null password fails here with NullPointerException before anything is forwarded; the
		// char copy is what openConnection later validates and passes on.
		this.password = password.toCharArray();
		// The implementation receives the original String, not the char copy.
		invokeMethod("setCredentials", new Object[]{userName, password});
	}

	public String getConnectionString() throws TokenException {
	  // Method.invoke accepts a null argument array for a method with no parameters.
	  return (String)invokeMethod("getConnectionString", null);
	}

	public String getDriverClass() throws TokenException {
	    return (String)invokeMethod("getDriverClass", null);
	}

	public String getLockObjectSql(String lockObjectName) throws TokenException {
	    return (String)invokeMethod("getLockObjectSql", new Object[]{lockObjectName});
	}

	public String getUnlockObjectSql(String lockObjectName) throws TokenException {
	    return (String)invokeMethod("getUnlockObjectSql", new Object[]{lockObjectName});
	}

	public void createLockableObject(Connection conn, String lockObjectName ) throws TokenException {
	        // RAW_CONNECTION is the C3P0 marker that rawConnectionOperation replaces with the
	        // pool's underlying physical connection before invoking; conn itself must be null,
	        // because invokeRawConnectionMethod refuses any non-null connection.
	        invokeRawConnectionMethod("createLockableObject", conn, new Object[] { C3P0ProxyConnection.RAW_CONNECTION, lockObjectName });
	}

  /**
   * Closes the implementation.
   * @throws TokenException 
   */
  public void close() throws TokenException {
	invokeMethod("close", null); 
        
	return;      
  }

  public void debug() throws TokenException {
	invokeMethod("debug", null);
  }

  public Integer getStatementCacheSize() throws TokenException {
	// The cast expects an Integer or null; tvmCtrl calls toString on this result, so a null there
	// throws NullPointerException.
	return (Integer)invokeMethod("getStatementCacheSize", null);
  }

  public Integer getStatementCacheParseCount() throws TokenException {
	return (Integer)invokeMethod("getStatementCacheParseCount", null);
  }

  public void exec(HashMap command) throws TokenException {
	// The table registers HashMap as the exact parameter type, so the implementation's method must
	// declare HashMap, not Map, for getDeclaredMethod or getMethod to find it.
	invokeMethod("exec", new Object[]{command});
  }

  //
  // These are implementation specific control methods implemeted directly in TVM
  // as necessary to make component-specific functions available to Java.
  //
  public void getConnectionProperties(HashMap props) throws TokenException {
	// The map is passed by reference, so the caller sees any entries the implementation puts into
	// it.
	invokeMethod("getConnectionProperties", new Object[]{props});
  }

  public void install(HashMap props) throws TokenException {
	invokeMethod("install", new Object[]{props});
  }

  public void upgrade(HashMap props) throws TokenException {
	invokeMethod("upgrade", new Object[]{props});
  }

  public void uninstall(HashMap props) throws TokenException {
	invokeMethod("uninstall", new Object[]{props});
  }

  public void create(HashMap props) throws TokenException {
	invokeMethod("create", new Object[]{props});
  }

  public void drop(HashMap props) throws TokenException {
	invokeMethod("drop", new Object[]{props});
  }

  public void setTokenVaultInfo(String tokenVaultName, HashMap props) throws TokenException {
	invokeMethod("setTokenVaultInfo", new Object[]{tokenVaultName, props});
  }

  public void getTokenVaultListExt(HashMap props) throws TokenException {
	invokeMethod("getTokenVaultListExt", new Object[]{props});
  }

  public void getBaselineTokenData(Connection[] conns, PreparedStatement[] sts, String tokenVaultName, String keyTokenVaultName, String baseline, ResultSet[] rs) throws TokenException {
	// Arrays are passed by reference, so whatever the implementation stores into conns, sts or rs
	// is visible to the caller after return.
	invokeMethod("getBaselineTokenData", new Object[]{conns, sts, tokenVaultName, keyTokenVaultName, baseline, rs});
  }

  public void updateTokens(Connection[] conns, PreparedStatement[] sts, String tokenVaultName, String[] tokens, String[] cipherText) throws TokenException {
	invokeMethod("updateTokens", new Object[]{conns, sts, tokenVaultName, tokens, cipherText});
  }


  /*
   * The following are end user methods.
   */

   public void getTokenVaultInfoExt(String vaultName, String baseline, HashMap props) throws TokenException {
	invokeMethod("getTokenVaultInfoExt", new Object[]{vaultName, baseline, props});
   }

  public void renameTokenVault(String oldVaultName, String newVaultName, Boolean cacheCiphers, Boolean deleteGlobalSequences, Integer cachedCiphersCount) throws TokenException {
	// The boxed Boolean and Integer objects are passed unchanged; the table declares boxed types,
	// so the implementation's parameters must be boxed too.
	invokeMethod("renameTokenVault", new Object[]{oldVaultName, newVaultName, cacheCiphers, deleteGlobalSequences, cachedCiphersCount});
  }

  public void getDatabaseMetaInfo(String decoration, HashMap props) throws TokenException {
	invokeMethod("getDatabaseMetaInfo", new Object[]{decoration, props});
  }

  public void rekey(String tokenVaultName, Connection[] conns, PreparedStatement[] sts, ResultSet[] rsts, byte[][] blocks, String[] rekeyClause, Integer[] updateCount) throws TokenException {
	invokeMethod("rekey", new Object[]{tokenVaultName, conns, sts, rsts, blocks, rekeyClause, updateCount});
  }

  public void setTraceInSession(Connection conn, String onFlag) throws TokenException {
	invokeRawConnectionMethod("setTraceInSession", conn, new Object[]{C3P0ProxyConnection.RAW_CONNECTION, onFlag});
  }

  public void getSessionInfo(Connection conn) throws TokenException {
	invokeRawConnectionMethod("getSessionInfo", conn, new Object[]{C3P0ProxyConnection.RAW_CONNECTION});
  }

  public void getTokenVaultInfo(Connection conn, String tokenVaultName, String baseline, HashMap props) throws TokenException {
	invokeRawConnectionMethod("getTokenVaultInfo", conn, new Object[]{C3P0ProxyConnection.RAW_CONNECTION, tokenVaultName, baseline, props});
  }
 
  public void setTokenFormatInfo(Connection conn, HashMap props) throws TokenException {
	invokeRawConnectionMethod("setTokenFormatInfo", conn, new Object[]{C3P0ProxyConnection.RAW_CONNECTION, props});
  }
 
  public void getTokenFormatInfo(Connection conn, HashMap props) throws TokenException {
	invokeRawConnectionMethod("getTokenFormatInfo", conn, new Object[]{C3P0ProxyConnection.RAW_CONNECTION, props});
  }

  /*
   * Looks up the cipher text for the given tokens.
   */
  public void getCipherTextByToken(Connection conn, String aliasName, String[] cipherTextValues, String[] clientAuthArray, byte[][] clientAuthBlocks) throws TokenException { 
	// Any return value from the implementation is dropped, so results reach the caller only
	// through the arrays passed in.
	invokeRawConnectionMethod("getCipherTextByToken", conn, new Object[]{C3P0ProxyConnection.RAW_CONNECTION, aliasName, cipherTextValues, clientAuthArray, clientAuthBlocks});
  }

  /*
   * Looks up the cipher text for the given tokens, collecting errors in the result.
   * @return the result holding the output array
   */
  public TmResult getCipherTextByTokenWithErrors(Connection conn, String aliasName, String[] cipherTextValues, String[] clientAuthArray, byte[][] clientAuthBlocks) throws TokenException { 
	TmResult result = new TmResult();
	// output refers to the caller's own array, not a copy, so whatever the implementation writes
	// through result.output lands in clientAuthArray; that array is not otherwise among the
	// arguments.
	result.output = clientAuthArray;
	invokeRawConnectionMethod("getCipherTextByTokenWithErrors", conn, new Object[]{C3P0ProxyConnection.RAW_CONNECTION, aliasName, cipherTextValues, clientAuthBlocks, result});
	// Returned after the pooled connection has been released.
	return result;
  }

  /*
   * Looks up the tokens for the given MAC values.
   */
  public void getTokenByMACValue(Connection conn, String aliasName, String[] tokenValuesOut, byte[][] macValueInputBlocks, String[] outputArray) throws TokenException { 
	invokeRawConnectionMethod("getTokenByMACValue", conn, new Object[]{C3P0ProxyConnection.RAW_CONNECTION, aliasName, tokenValuesOut, macValueInputBlocks, outputArray});
  }

  public void getTokenByTokenProperty(Connection conn, String[] tokens, String[] properties, String propName, String propValue) throws TokenException { 
	invokeRawConnectionMethod("getTokenByTokenProperty", conn, new Object[]{C3P0ProxyConnection.RAW_CONNECTION, tokens, properties, propName, propValue});
  }

  public void getTokenByDate(Connection conn, String aliasName, String[] outputValuesArray, String startDate, String endDate, String[] inputArray) throws TokenException { 
	invokeRawConnectionMethod("getTokenByDate", conn, new Object[]{C3P0ProxyConnection.RAW_CONNECTION, aliasName, outputValuesArray, startDate, endDate, inputArray});
  }

  public void getTokenByRangeDate(Connection conn, String aliasName, String[] outputValuesArray, String startDate, String endDate, String[] inputArray, int rows) throws TokenException { 
	// rows is boxed for the argument array; Method.invoke unboxes it for the int.class parameter
	// registered in the table.
	invokeRawConnectionMethod("getTokenByRangeDate", conn, new Object[]{C3P0ProxyConnection.RAW_CONNECTION, aliasName, outputValuesArray, startDate, endDate, inputArray, Integer.valueOf(rows)});
  }

  public int deleteTokens(Connection conn, String aliasName, String[] tokenValues, String[] keySequences) throws TokenException {
	// A non-null return from the implementation is cast to Integer; a null return, as from a void
	// method, yields 0.
	return invokeRawConnectionMethod("deleteTokens", conn, new Object[]{C3P0ProxyConnection.RAW_CONNECTION, aliasName, tokenValues, keySequences});
  }

  /** 
   * Deletes the tokens that have the given token property.
   * @return the count returned by the implementation
   */
  public int deleteTokenByTokenProperty(Connection conn, String propName, String propValue) throws TokenException {
	return invokeRawConnectionMethod("deleteTokenByTokenProperty", conn, new Object[]{C3P0ProxyConnection.RAW_CONNECTION, propName, propValue});
  }

  public void deleteValues(Connection conn, String aliasName, String[] tokenArray, byte[][] dataArray) throws TokenException {
	invokeRawConnectionMethod("deleteValues", conn, new Object[]{C3P0ProxyConnection.RAW_CONNECTION, aliasName, tokenArray, dataArray});
  }

  public int updateTokenProperty(Connection conn, String aliasName, String[] token, String[] tokenClass, boolean deleteIfZero) throws TokenException {
	// deleteIfZero is autoboxed into the argument array and unboxed again against the
	// boolean.class parameter type.
	return invokeRawConnectionMethod("updateTokenProperty", conn, new Object[]{C3P0ProxyConnection.RAW_CONNECTION, aliasName, token, tokenClass, deleteIfZero});
  }

  public void tokenize(Connection conn, String aliasName, Integer offset, String[] toks, String[] sensitiveData, byte[][] rds, byte[][] dws, byte[][] tks, String[] cipherTexts, boolean reverse, String tokenClass) throws TokenException {
	// The argument count and order must match the eleven types registered for tokenize in
	// loadMethods exactly, with the marker standing in the Connection slot.
	invokeRawConnectionMethod("tokenize", conn, new Object[]{C3P0ProxyConnection.RAW_CONNECTION, aliasName, offset, toks, sensitiveData, rds, dws, tks, cipherTexts, reverse, tokenClass});
  }

  /**
   * Performs a tokenization operation, collecting errors in the result.
   * @return the result holding the output array
   */
  public TmResult tokenizeWithErrors(Connection conn, String aliasName, Integer offset, String[] clientToks, String[] clientPlaintext, byte[][] rds, byte[][] dws, byte[][] tks, String[] serverToks, boolean reverse, String tokenClass) throws TokenException {
	TmResult result = new TmResult();
	// As above, output refers to the caller's serverToks array, which reaches the implementation
	// only through the result object.
	result.output = serverToks;
	invokeRawConnectionMethod("tokenizeWithErrors", conn, new Object[]{C3P0ProxyConnection.RAW_CONNECTION, aliasName, offset, clientToks, clientPlaintext, rds, dws, tks, result, reverse, tokenClass});
	return result;
  }

  public void initialize(String serverName, String serverPort, String userName, String password) {
	// Fills the last three arguments from the static Config2 values.
	initialize(serverName,
		   serverPort,
		   userName,
		   password,
		   Config2.jdbcDriverOverride,
		   Config2.jdbcUrlOverride,
		   Config2.maxIdleTime);
	return;
  }
    
  public void initialize(String serverName, String serverPort, String userName, String password, String jdbcDriverOverride, String jdbcUrlOverride, String sidOverride) {
	// A URL override wins and the hash then depends on that URL alone, so two managers with the
	// same URL hash alike whatever their server or user; otherwise the four hashCodes are summed,
	// wrapping on int overflow, and a null among them throws NullPointerException.
	if (jdbcUrlOverride != null) {
	   // Override the hash computed for the provider with the hash computed for the URL
	   hash = jdbcUrlOverride.hashCode();
	} else {
	  // Base the hash on the connectivity parameters.
	  hash = serverName.hashCode()+serverPort.hashCode()+userName.hashCode()+password.hashCode(); 
	}
	// Stored before the instance is built, so the getters report these values even if construction
	// then fails.
	this.jdbcDriverOverride = jdbcDriverOverride;
	this.jdbcUrlOverride = jdbcUrlOverride;
	
    Object instance = null;
    
	// Prefer the five-argument constructor, fall back to the four-argument one.
	try {
		// getConstructor finds only a public constructor with exactly these five String parameter
		// types; the fifth argument is sidOverride.
		Constructor cons = implClass.getConstructor(new Class[]{String.class, String.class, String.class, String.class, String.class});
		instance = cons.newInstance(new Object[]{serverName, serverPort, userName, password, sidOverride});
	} 
	catch (NoSuchMethodException x) {
		// Reached only when no public five-String constructor exists; any failure here, including
		// an exception thrown by the constructor itself, becomes an IllegalArgumentException
		// carrying the original's toString.
		try {
			Constructor cons = implClass.getConstructor(new Class[]{String.class, String.class, String.class, String.class});
			instance = cons.newInstance(new Object[]{serverName, serverPort, userName, password});
		} 
		catch (Exception y) {
		  throw new IllegalArgumentException(y.toString());
		}
	} 
	catch (IllegalArgumentException x) { throw x; }
	catch (Exception x) { 
	  // Other failures of the five-argument attempt, such as an InvocationTargetException from the
	  // constructor, are printed and wrapped; the IllegalArgumentException catch just above passes
	  // those through unwrapped.
	  x.printStackTrace();
	  throw new IllegalArgumentException(x.toString()); 
	}

	// Set only after a constructor succeeded; on failure any previous instance stays in place.
	implInstance = instance;
	
	// Registration happens only once the instance and hash are in place.
	TokenDataSource.registerManager(this);

	// Rebuilding the tables clears every cached Method, so the next call of each name looks it up
	// again on implClass.
	loadMethods();
  }
    
    
    /**
     *  Loads the methods that are available to be thunked against.
     */
    public void loadMethods() {
	// placeholders to generate class type.
	String[]             atom1 = new String[1];
	// Each array exists only so getClass() yields its array type: atom1 gives String[], dragon1
	// byte[][], and so on; props1.getClass() gives HashMap.
	byte[][]                 dragon1 = new byte[1][1];
	Connection[]             connection1 = new Connection[1];
	PreparedStatement[]      preparedStatement1 = new PreparedStatement[1];
	ResultSet[]              results1 = new ResultSet[1];
	HashMap                  props1 = new HashMap();
	Integer[]                integer1 = new Integer[1];

	// Keys are the names callers pass to invokeMethod; types must match the implementation's
	// declarations exactly, and a null array means no parameters.
	methodsByName = new HashMap();

	//
	// METHODS
	//

	methodsByName.put("setCredentials", new MethodEntry(this, "setCredentials", new Class[] {String.class, String.class}));
	methodsByName.put("getConnectionString", new MethodEntry(this, "getConnectionString", null));
	methodsByName.put("getDriverClass", new MethodEntry(this, "getDriverClass", null));
	methodsByName.put("getLockObjectSql", new MethodEntry(this, "getLockObjectSql", new Class[] {String.class}));
	methodsByName.put("getUnlockObjectSql", new MethodEntry(this, "getUnlockObjectSql", new Class[] {String.class}));
	methodsByName.put("close", new MethodEntry(this, "close", null));
        methodsByName.put("debug", new MethodEntry(this, "debug", null));
	methodsByName.put("getStatementCacheSize", new MethodEntry(this, "getStatementCacheSize", null));
	methodsByName.put("getStatementCacheParseCount", new MethodEntry(this, "getStatementCacheParseCount", null));
	methodsByName.put("exec", new MethodEntry(this, "exec", new Class[] {props1.getClass()}));
	methodsByName.put("getConnectionProperties", new MethodEntry(this, "getConnectionProperties", new Class[] {props1.getClass()}));
	methodsByName.put("install", new MethodEntry(this, "install", new Class[] {props1.getClass()}));
	methodsByName.put("upgrade", new MethodEntry(this, "upgrade", new Class[] {props1.getClass()}));
	methodsByName.put("uninstall", new MethodEntry(this, "uninstall", new Class[] {props1.getClass()}));
	methodsByName.put("create", new MethodEntry(this, "create", new Class[] {props1.getClass()}));
	methodsByName.put("drop", new MethodEntry(this, "drop", new Class[] {props1.getClass()}));
	methodsByName.put("setTokenVaultInfo", new MethodEntry(this, "setTokenVaultInfo", new Class[] {String.class, props1.getClass()}));
	methodsByName.put("getTokenVaultListExt", new MethodEntry(this, "getTokenVaultListExt", new Class[]{props1.getClass()}));
	methodsByName.put("getBaselineTokenData", new MethodEntry(this, "getBaselineTokenData", new Class[]{connection1.getClass(), preparedStatement1.getClass(), String.class, String.class, String.class, results1.getClass()}));
	methodsByName.put("updateTokens", new MethodEntry(this, "updateTokens", new Class[]{connection1.getClass(), preparedStatement1.getClass(), String.class, atom1.getClass(), atom1.getClass()}));
	methodsByName.put("getTokenVaultInfoExt", new MethodEntry(this, "getTokenVaultInfoExt", new Class[]{String.class, String.class, props1.getClass()}));
	methodsByName.put("renameTokenVault", new MethodEntry(this, "renameTokenVault", new Class[]{String.class, String.class, Boolean.class, Boolean.class, Integer.class}));
	methodsByName.put("getDatabaseMetaInfo", new MethodEntry(this, "getDatabaseMetaInfo", new Class[]{String.class, props1.getClass()}));
	methodsByName.put("rekey", new MethodEntry(this, "rekey", new Class[]{String.class, connection1.getClass(), preparedStatement1.getClass(), results1.getClass(), dragon1.getClass(), atom1.getClass(), integer1.getClass()}));

	// Connection.class in the first slot is where rawConnectionOperation puts the raw connection
	// in place of the RAW_CONNECTION marker.
	connectionMethodsByName = new HashMap();

	connectionMethodsByName.put("setTraceInSession", new MethodEntry(this, "setTraceInSession", new Class[]{Object.class, Object.class}));
	connectionMethodsByName.put("getSessionInfo", new MethodEntry(this, "getSessionInfo", new Class[]{Connection.class}));
	connectionMethodsByName.put("getTokenVaultInfo", new MethodEntry(this, "getTokenVaultInfo", new Class[]{Connection.class, String.class, String.class, props1.getClass()}));
	connectionMethodsByName.put("setTokenFormatInfo", new MethodEntry(this, "setTokenFormatInfo", new Class[]{Connection.class, props1.getClass()}));
 	connectionMethodsByName.put("getTokenFormatInfo", new MethodEntry(this, "getTokenFormatInfo", new Class[]{Connection.class, props1.getClass()}));
 	connectionMethodsByName.put("getCipherTextByToken", new MethodEntry(this, "getCipherTextByToken", new Class[]{Connection.class, String.class, atom1.getClass(), atom1.getClass(), dragon1.getClass()}));
 	connectionMethodsByName.put("getCipherTextByTokenWithErrors", new MethodEntry(this, "getCipherTextByTokenWithErrors", new Class[]{Connection.class, String.class, atom1.getClass(), dragon1.getClass(), TmResult.class}));
 	connectionMethodsByName.put("getTokenByMACValue", new MethodEntry(this, "getTokenByMACValue", new Class[]{Connection.class, String.class, atom1.getClass(), dragon1.getClass(), atom1.getClass()}));
 	connectionMethodsByName.put("getTokenByDate", new MethodEntry(this, "getTokensByDate", new Class[]{Connection.class, String.class, atom1.getClass(), String.class, String.class, atom1.getClass()}));
 	connectionMethodsByName.put("getTokenByTokenProperty", new MethodEntry(this, "getTokenByTokenProperty", new Class[]{Connection.class, atom1.getClass(), atom1.getClass(), String.class, String.class}));
 	connectionMethodsByName.put("updateTokenProperty", new MethodEntry(this, "updateTokenProperty", new Class[]{Connection.class, String.class, atom1.getClass(), atom1.getClass(), boolean.class}));
 	connectionMethodsByName.put("getTokenByRangeDate", new MethodEntry(this, "getTokenByRangeDate", new Class[]{Connection.class, String.class, atom1.getClass(), String.class, String.class, atom1.getClass(), int.class}));
 	connectionMethodsByName.put("deleteTokens", new MethodEntry(this, "deleteTokens", new Class[]{Connection.class, String.class, atom1.getClass(), atom1.getClass()}));
	connectionMethodsByName.put("deleteTokenByTokenProperty", new MethodEntry(this, "deleteTokenByTokenProperty", new Class[] { Connection.class, String.class, String.class }));
 	connectionMethodsByName.put("deleteValues", new MethodEntry(this, "deleteValues", new Class[]{Connection.class, String.class, atom1.getClass(), dragon1.getClass()}));
   	connectionMethodsByName.put("tokenize", new MethodEntry(this, "tokenize", new Class[]{Connection.class, String.class, Integer.class, atom1.getClass(), atom1.getClass(), dragon1.getClass(), dragon1.getClass(), dragon1.getClass(), atom1.getClass(), boolean.class, String.class}));
 	connectionMethodsByName.put("tokenizeWithErrors", new MethodEntry(this, "tokenizeWithErrors", new Class[]{Connection.class, String.class, Integer.class, atom1.getClass(), atom1.getClass(), dragon1.getClass(), dragon1.getClass(), dragon1.getClass(), TmResult.class, boolean.class, String.class}));
  	connectionMethodsByName.put("createLockableObject", new MethodEntry(this, "createLockableObject", new Class[] {Connection.class, String.class}));
  }


	/**
	 *  Invokes an implementation method as a raw operation on a pooled connection.
	 */
    private int invokeRawConnectionMethod(String methodName, Connection conn, Object[] parms) throws TokenException { 
    	Connection _conn_ = null;
    	Integer returnCode = 0;
	
	// Callers must pass null: the connection is always drawn from the pool below, so any supplied
	// one is refused with IllegalArgumentException.
	if (conn != null) {
	    throw new IllegalArgumentException("Token vault method " + methodName + " passed a connection object; null is expected.");
        }

	// The reflective lookup below uses methodName, the key, not the methodName stored in the
	// entry.
	MethodEntry ce = (MethodEntry)connectionMethodsByName.get(methodName);

	if (ce==null) {
	    throw new IllegalArgumentException("Token vault method " + methodName + " not found.");
	}
		
	// Resolved once per entry and cached: first among methods declared on implClass, then among
	// those declared directly on its superclass, one level up only; any lookup failure becomes an
	// IllegalArgumentException.
	if (ce.cachedMethod==null) {
	    try {
		try {
		    ce.cachedMethod = implClass.getDeclaredMethod(methodName, ce.parameterTypes);
		} catch (NoSuchMethodException x) {
		    ce.cachedMethod = implClass.getSuperclass().getDeclaredMethod(methodName, ce.parameterTypes);
		}
	    } 
	    catch (Exception x) {
		throw new IllegalArgumentException("Failed to load method " + methodName + "(" + x.getMessage() + ").");
	    }
	}

	try {  
	    // Throws before any invocation unless setCredentials supplied a non-empty user name and
	    // password; on such a failure _conn_ is still null, so the finally block releases nothing.
	    _conn_ = openConnection(userName, password, this, methodName);

	    // The connection may have been a C3P0 wrapped connection. 
	    // The following (cast) will throw a runtime exception if it isn't
	    Object call = ((C3P0ProxyConnection)_conn_).rawConnectionOperation(ce.cachedMethod, implInstance, parms);
	    // A non-null result that is not an Integer raises ClassCastException, reported as
	    // IllegalArgumentException; a null result leaves returnCode at 0.
	    if (call != null) returnCode = (Integer)call;
	} catch (InvocationTargetException x) {
	    // Exceptions thrown by the implementation are unwrapped into TokenException; every other
	    // exception, including those from opening the connection, becomes
	    // IllegalArgumentException.
	    throw new TokenException(x.getTargetException());
	} catch (Exception x) {
	    throw new IllegalArgumentException(x.toString());
	} finally {
	    if (_conn_ != null) {
	        // Runs on success and on failure alike, so each connection opened here goes back to
	        // the pool once.
	        releaseConnection(_conn_, methodName);
	    }
	}
	return returnCode;
    }


    
	/**
	 *  Invokes an implementation method directly on the implementation instance.
	 */
    private Object invokeMethod(String methodName, Object[] parms) throws TokenException { 
	Object retVal = null;

	// An unknown name is printed to standard output and refused with IllegalArgumentException.
	MethodEntry ce = (MethodEntry)methodsByName.get(methodName);
	if (ce==null) {
	    System.out.println("No method");
	    throw new IllegalArgumentException("Method " + methodName + " is not found.");
	}

	try {
	        // On first use a method declared on implClass itself wins; otherwise getMethod finds a
	        // public one, inherited ones included. The Method stays cached until loadMethods
	        // rebuilds the table.
	        if (ce.cachedMethod == null) {
			try {
			    ce.cachedMethod = implClass.getDeclaredMethod(methodName, ce.parameterTypes);
			} catch (NoSuchMethodException x) {
			    ce.cachedMethod = implClass.getMethod(methodName, ce.parameterTypes);
			}
		}
	    // parms must match the registered types in count and type; a mismatch, or a null
	    // implInstance for an instance method, fails here and is re-wrapped by the generic catch
	    // as IllegalArgumentException.
	    retVal = ce.cachedMethod.invoke(implInstance, parms);
	} catch (InvocationTargetException x) {
	    // Only exceptions thrown inside the implementation become TokenException, with the
	    // original as the cause.
	    throw new TokenException(x.getTargetException());
	} catch (Exception x) {
	    throw new IllegalArgumentException(x.toString());
	}

	return retVal;
    }


	/**
	 * Loads the TVM implementation class through a class loader built from
	 * the given library path. Meant to be called from within the constructor.
	 *
	 * @param dependencyPath the path to the required class dependencies (e.g. JAR files)
	 * @param implName       the suffix appended to the TVM class name
	 */
    private void loadImplementation(String dependencyPath, String implName) {
    	URL[] urls = null;
        Class retObj = null;
	Class retObj2 = null;
	Class rootClass = null;
	ClassLoader loader = null;
	String fullname = null;

	// Only the existence of the path is checked here; TVMClassLoader.makeClassPath turns it into
	// the URLs to load from.
	File d = new File(dependencyPath);
	if (!d.exists()) {
	    throw new IllegalArgumentException("Token vault management library: " +
					       dependencyPath  + " does not exist.");
	}
	try {
		// The implName suffix is appended as is. An implName of "X" loads
		// com.drametix.token.tvm.TVMX.
		fullname = tvmClassName + implName;
		urls = TVMClassLoader.makeClassPath(dependencyPath);
		loader = new TVMClassLoader(urls, getClass().getClassLoader());
		rootClass = loader.loadClass(fullname);
		retObj = rootClass;
		retObj2 = rootClass.getSuperclass();

		// The implementation must extend TVM directly or through its base class
		if (retObj2.getName().compareTo(tvmClassName) != 0 &&
			(retObj2.getSuperclass() == null || retObj2.getSuperclass().getName().compareTo(tvmClassName) != 0)) {
			// This rejection is itself caught by the catch below, so callers see it nested inside
			// a "Failed to load" IllegalArgumentException.
			throw new IllegalArgumentException( retObj.getName() + " " +
		    	    "is not considered a valid TVM implementation as it " +
		    	    "and its based class do not extend " + tvmClassName);
		}

		// Assigned only after the ancestry check passes, so on any failure implClass keeps its
		// previous value, which is null during construction.
		implClass = retObj;
	}
	catch (Exception x) { throw new IllegalArgumentException("Failed to load " + fullname + "(" + x + ")"); }
        return;
    }


  /**
   * Runs the TVM control commands given as keys and adds their results to the map.
   */
  public void tvmCtrl(Connection conn, HashMap props) throws TokenException {
	HashMap newProps = null;
	String propValue = null; // temp
        String key = null; // temp
	
        // A null map is refused with TokenException before any command runs.
        if (props==null) { throw new TokenException("Invalid TVM control call."); }
	else {
	   // This method iterates over the supplied set of Key-value pairs
	   // and makes the appropriate implement-specific TVM calls
           newProps = new HashMap();
	   // Keys and values are cast to String; commands run in HashMap iteration order, which is not
	   // fixed.
	   for (Iterator iter = props.keySet().iterator(); iter.hasNext(); ) {
		key = (String)iter.next();
		propValue = (String)props.get(key);
		// perform a different operation based on the contents of the key
		if (key.compareTo("debug")==0) {
		  this.debug();
		} else if (key.compareTo("trace")==0) {
		   // Goes through setTraceInSession, so conn must be null here too; the key's value is
		   // passed on as the flag.
		   this.setTraceInSession(conn, propValue);
		} else if (key.compareTo("getStatementCacheSize")==0) {
		   // Results are gathered in newProps rather than props, because adding to props while
		   // iterating its keySet would throw ConcurrentModificationException. Example: a map
		   // holding only the key getStatementCacheSize ends up also holding StatementCacheSize
		   // with the implementation's Integer as text.
		   newProps.put("StatementCacheSize", this.getStatementCacheSize().toString());
		} else if (key.compareTo("getStatementCacheParseCount")==0) {
		   newProps.put("StatementCacheParseCount", this.getStatementCacheParseCount().toString());
		} else {
		   // An unknown key stops the loop; commands already run keep their effects, but none of
		   // the collected results are copied into props.
		   throw new TokenException("Unsupported TVM control command: " + key); 
		} 
	     }

	     // populate all the new key-value pairs
	     for (Iterator iter = newProps.keySet().iterator(); iter.hasNext(); ) {
		key = (String)iter.next();
		propValue = (String)newProps.get(key);
		// Safe now that props is no longer being iterated; an existing key with the same name is
		// overwritten.
		props.put(key, propValue);
	     }
        }
  }
    
	/**
	 * Opens a connection to the database
	 * @throws TokenException 
	 */
    private static Connection openConnection(String userName, char[] password, TokenVaultManager mgr, String callerName) throws SQLException, TokenException {
    	Connection conn = null;
		// A null or empty user name or password is refused with IllegalArgumentException before
		// the pool is asked.
		if (userName == null || (userName != null && userName.length() == 0)) {
		    throw new IllegalArgumentException("Illegal database user name.");
		} else if (password == null || (password != null && password.length == 0)) {
	    	throw new IllegalArgumentException("Illegal database password.");
		} 
		conn = TokenDataSource.getConnection2(userName, password, mgr);
		return conn;
    }
    
	/**
	 * Checks out a database connection from the pool.
	 * @throws TokenException 
	 */
	public Connection checkoutConnection() throws SQLException, TokenException {
		// Unlike openConnection, no credential check happens here; the caller must hand the
		// connection back through checkinConnection.
		return TokenDataSource.getConnection2(userName, password, this);
		
    }

	/**
	 * Returns a database connection back to the pool.
	 * @throws TokenException 
	 */
	public void checkinConnection(Connection conn) throws TokenException {
		// Passes an empty caller name; a null connection is refused with IllegalArgumentException.
		releaseConnection(conn, "");
    }
    
    /**
     * Returns a database connection back to the pool.
     * @param callerName the calling method name (debugging)
     * @throws TokenException 
     */
    private static void releaseConnection(Connection conn, String callerName) throws TokenException {
    	if (conn == null) {
    		throw new IllegalArgumentException("Invalid connection object.");
    	}
		conn.toString();
		try {
			TokenDataSource.closeConnection(conn); // should return the connection back to the pool
		} catch (SQLException x) {
			// Only the SQLException's message is kept, not the exception itself as cause.
			throw new TokenException(x.getMessage());
		}
	    return;
	}
  
	/*
	 * Returns a copy of the properties given at construction.
	 */
	public Properties getProperties() {
		Iterator iter = null;
		String key = null, value = null;
		Properties props = null;
		
		// Returns null, not an empty Properties, when none were given.
		if (this.properties==null) { return null; }
		// keySet covers only the entries held directly, so defaults chained into the given
		// Properties are not copied.
		iter = this.properties.keySet().iterator();
		props = new Properties();
		
		while (iter.hasNext()) {
			key = (String)iter.next();
			// Keys and values are cast to String, so a non-String entry fails with
			// ClassCastException.
			value = (String)this.properties.get(key);
			props.setProperty(key, value);
		}
		// The copy is a separate object, so changes to it leave the stored properties untouched.
		return props;
	}
  
	@Override
	public int hashCode() {
		// Returns the value set by initialize, or 0 before it; different managers sharing a URL
		// override get the same value.
		return hash;
	}

}
