/*
 * Fronts the token service: each constructor builds a TokenServiceImpl, then uses Config2 settings
 * to wrap its insert, lookup, date-search, delete and property-update strategies in multi-site and
 * non-idempotent layers, and writes the wrapped strategies back into the impl. Almost every public
 * method then delegates directly to that impl. The insert overloads that take a TokenProperty
 * reject null first. The single-value tag/prefix inserts instead call the impl's current insert
 * strategy themselves, passing the property's fixed-width string form. The impl and any multi-site
 * propagator are the shared state that closeService releases, and a failed setup releases them
 * before rethrowing.
 */
package com.drametix.token;

import com.ingrian.internal.ilc.IngrianLogger;
import com.drametix.token.multisite.ITokenPropagator;
import com.drametix.token.multisite.MultiSiteConfig;
import com.drametix.token.multisite.MultiSiteFactory;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * This class is to be used as the interface to the token service.
 * <br>
 * It provides the Tokenization and Masking APIs as well as various
 * administrative-type APIs (createNewFormat, etc.)
 */
public class TokenService implements ITokenService {
	
	/**
	 * One static logger for all instances, used here only while the multi-site setup is decided.
	 */
	private static final IngrianLogger logger = new IngrianLogger("ingrian.token.TokenService");
	/**
	 * The delegate for every API call; initialize assigns it once, before any strategy wrapping,
	 * so closeService can reach it even when a later setup step fails.
	 */
	private ITokenService serviceImpl = null;
	/**
	 * Stays null unless the multi-site configuration has at least one partitioning vault;
	 * closeService and noOfConfiguredSite both test it for null.
	 */
	private ITokenPropagator propagator = null;
	/**
	 * Format ids 1 to 23 line up with TOKEN_TYPE_NAMES by index, so id n has its name at position
	 * n; for example MASK_TOKEN (6) maps to "TokenService.MASK_TOKEN".
	 */
	public static final int RANDOM_TOKEN = 1;
	public static final int SEQUENTIAL_TOKEN = 2;
	public static final int LAST_FOUR_TOKEN = 3;
	public static final int FIRST_SIX_TOKEN = 4;
	public static final int FIRST_TWO_LAST_FOUR_TOKEN = 5;
	public static final int MASK_TOKEN = 6;
	public static final int FIRST_SIX_LAST_FOUR_TOKEN = 7;
	public static final int FIXED_NINETEEN_TOKEN = 8;
	public static final int FIXED_TWENTY_LAST_FOUR_TOKEN = 9;
	public static final int EMAIL_ADDRESS_TOKEN = 10;
	public static final int DATE_MMDDYYYY_TOKEN = 11;
	public static final int DATE_DDMMYYYY_TOKEN = 12;
	public static final int DATE_YYYYMMDD_TOKEN = 13;
	public static final int FIRST_SIX_LAST_FOUR_FAIL_LUHN_TOKEN = 14;
	public static final int FIXED_FIRST_TWO_LAST_FOUR_FAIL_LUHN_TOKEN = 15;
	public static final int SHA2_256_BASE16_TOKEN = 16;
	public static final int SHA2_384_BASE16_TOKEN = 17;
	public static final int SHA2_512_BASE16_TOKEN = 18;
	public static final int SHA2_256_BASE64_TOKEN = 19;
	public static final int SHA2_384_BASE64_TOKEN = 20;
	public static final int SHA2_512_BASE64_TOKEN = 21;
	public static final int RANDOM_ALPHANUMERIC_TOKEN = 22;
	public static final int ALPHANUMERIC_TOKEN = 23;
	public static final int CREATION_DATE = 100;
	public static final int LAST_ACCESS_DATE = 101;
	// Names of the token formats, indexed by format id
	static final String[] TOKEN_TYPE_NAMES = {"", "TokenService.RANDOM_TOKEN", "TokenService.SEQUENTIAL_TOKEN",
			"TokenService.LAST_FOUR_TOKEN", "TokenService.FIRST_SIX_TOKEN", "TokenService.FIRST_TWO_LAST_FOUR_TOKEN",
			"TokenService.MASK_TOKEN", "TokenService.FIRST_SIX_LAST_FOUR_TOKEN", "TokenService.FIXED_NINETEEN_TOKEN",
			"TokenService.FIXED_TWENTY_LAST_FOUR_TOKEN", "TokenService.EMAIL_ADDRESS_TOKEN",
			"TokenService.DATE_MMDDYYYY_TOKEN", "TokenService.DATE_DDMMYYYY_TOKEN", "TokenService.DATE_YYYYMMDD_TOKEN",
			"TokenService.FIRST_SIX_LAST_FOUR_FAIL_LUHN_TOKEN",
			"TokenService.FIXED_FIRST_TWO_LAST_FOUR_FAIL_LUHN_TOKEN", "TokenService.SHA2_256_BASE16_TOKEN",
			"TokenService.SHA2_384_BASE16_TOKEN", "TokenService.SHA2_512_BASE16_TOKEN",
			"TokenService.SHA2_256_BASE64_TOKEN", "TokenService.SHA2_384_BASE64_TOKEN",
			"TokenService.SHA2_512_BASE64_TOKEN", "TokenService.RANDOM_ALPHANUMERIC_TOKEN",
			"TokenService.ALPHANUMERIC_TOKEN"};
	
	/**
	 * The four constructors differ only in whether a tag and a kek are supplied, passing null for
	 * the missing ones; note that initialize takes the tag before the key, unlike the
	 * constructors.
	 */
	public TokenService(String ipAddress, char[] kekInput, String key, char[] userKey) throws TokenException 
	{
		initialize(ipAddress, kekInput, null, key, userKey, null);
	}

	public TokenService(String ipAddress, char[] kekInput, String key, char[] userKey, String tag) throws TokenException 
	{
		initialize(ipAddress, kekInput, tag, key, userKey, null);
	}

	public TokenService(String ipAddress, char[] kekInput, String key, char[] userKey, char[] kek) throws TokenException 
	{
		initialize(ipAddress, kekInput, null, key, userKey, kek);
	}

	public TokenService(String ipAddress, char[] kekInput, String key, char[] userKey, char[] kek, String tag) throws TokenException 
	{
		initialize(ipAddress, kekInput, tag, key, userKey, kek);
	}

	/**
	 * The order matters: the impl is built first, its default strategies are read, multi-site
	 * wrappers go around them, the non-idempotent wrapper goes around those, and only then are the
	 * results stored back, so the impl ends up holding the outermost layers.
	 */
	private void initialize(String ipAddress, char[] kekInput, String tag, String key, char[] userKey, char[] kek) throws TokenException {
		// Blanks this JVM-wide system property before the impl is constructed; it affects every
		// other code in the process that reads it.
		System.setProperty("sun.java.command", "");
		// Construction happens outside the try, so an exception here propagates as is; only
		// failures after it reach the catch blocks that call closeService.
		serviceImpl = new TokenServiceImpl(ipAddress, kekInput, tag, key, userKey, kek);
		try {
			// The strategy getters and setters exist only on TokenServiceImpl, hence the cast of
			// the interface-typed field.
			TokenServiceImpl s = (TokenServiceImpl)serviceImpl;
			// These locals start as the impl's own strategies and are reassigned as each wrapper
			// is layered on, so the later steps always wrap whatever the previous step produced.
			TokenOperations insertForToken = s.getInsertStrategy();
			SiteTokenAccessor getToken = s.getGetStrategy();
			TokenRetriever getByToken = s.getGetTokenStrategy();
			TokenDateSearch getTokensByDate = s.getTokensByDateStrategy();
			IStrategyDeleteToken deleteToken = s.getDeleteTokenStrategy();
			ValueDeleter deleteValue = s.getDeleteValueStrategy();
			IStrategySearch search = s.getSearchStrategy();
			IStrategyUpdateTokenProperty updateTokenProperty = s.getUpdatePropertyStrategy();
			
			// The vault manager is read directly from the impl and is needed only to build the
			// propagator.
			TokenVaultManager mgr = ((TokenServiceImpl)serviceImpl).vaultManager;
					
				// Multi-site strategies are set up only when multi-site properties are configured
				MultiSiteConfig config = null;
				// Multi-site runs only when the property is non-blank. The value "local", in any
				// case, means the settings come from Config2.configFilename (flag true); any other
				// value is itself handed to createConfig as the source (flag false).
				if (Config2.multiSiteProperties != null && Config2.multiSiteProperties.trim().length() > 0) {
					if (Config2.multiSiteProperties.compareToIgnoreCase("local") == 0) {
						logger.debug("createService", "Initializing for multi-site operations using " + Config2.configFilename);
						config = MultiSiteFactory.createConfig(Config2.configFilename, true, getDbConfig());
					} else {
						logger.debug("createService", "Initializing for multi-site operations using " + Config2.multiSiteProperties);
						config = MultiSiteFactory.createConfig(Config2.multiSiteProperties, false, getDbConfig());
					}

					// Only partitioning vaults trigger the multi-site wrappers; a configuration
					// with none leaves every strategy local and propagator null.
					boolean hasPartitioningVaults = (config.countPartitioningVaults() > 0);
					boolean hasDBLockingVaults = (config.countDbLockingVaults() > 0);
					
					if (hasPartitioningVaults) {
						// The propagator gets the same connection credentials as this service, so
						// it can reach the other sites; its size is the site count used below.
						propagator = MultiSiteFactory.createPropagator(serviceImpl, mgr, config, ipAddress, kekInput, key, userKey, kek);
						//get a class hashing algorithm to generate Hash-Digit when applicable
						IHashSiteIdGenerator hashSiteIdGen = null;
						String customClassName = config.get_customHashSiteIDGeneratorClassName();
						// A null or empty custom class name selects the built-in
						// SitePartitionStrategy; otherwise CustomSiteIDGenerator is given the
						// class name. Both are sized by propagator.getSize().
						if (customClassName == null || customClassName.length() == 0){
							hashSiteIdGen = new SitePartitionStrategy(propagator.getSize());
						}
						else{
							hashSiteIdGen = new CustomSiteIDGenerator(customClassName, propagator.getSize());
						}
						// Each multi-site wrapper receives the strategy it replaces, so a call
						// passes through the multi-site layer first and then through the local
						// implementation it holds.
						getToken = new MultiSiteGetStrategy(getToken, config, propagator);
						getByToken = new StrategyMultiSiteGetToken(getByToken, config, propagator, hashSiteIdGen);
						deleteToken = new StrategyMultiSiteDelete(deleteToken, deleteValue, config, propagator);
						// From here, value deletion and token deletion share the one
						// StrategyMultiSiteDelete object; if that class did not implement
						// ValueDeleter, the cast would fail and the catch at 426 would wrap the
						// error.
						deleteValue = (ValueDeleter)deleteToken;
						search = new StrategyMultisiteSearch(search, config, propagator);
						// The insert wrapper receives the already wrapped getByToken and the same
						// hash generator, so the get-by-token wrapping must stay ahead of this
						// line.
						insertForToken = new MultiSitePartitionStrategy(insertForToken, getByToken, config, propagator, hashSiteIdGen);
						updateTokenProperty = new StrategyMultiSiteUpdateTokenProperty(updateTokenProperty, config, propagator);
					}
				} else {
					logger.info("createService", "Multi-site not defined");
				}
				// Vault names are colon-delimited, e.g. "cards:ssn" gives a two-name set; a blank
				// property, or one that yields an empty set, leaves the strategies as they are.
				if (Config2.nonIdempotentVaults != null && Config2.nonIdempotentVaults.trim().length() > 0) {
					Set<String> idempotentVaults = Utils.delimitedStringToSet(":", Config2.nonIdempotentVaults);
					if (idempotentVaults.size() > 0) {
						// The non-idempotent wrapper sits outside everything built so far,
						// including any multi-site insert, and takes a secure random source.
						insertForToken = new StrategyNonIdempotent(insertForToken, getByToken, getTokensByDate, deleteValue, 
								idempotentVaults, Utils.getSecureRandom());
						// These reassignments make one StrategyNonIdempotent object serve insert,
						// get-by-token, date search and value deletion, so the object must
						// implement all four types.
						getByToken = (TokenRetriever)insertForToken;
						getTokensByDate = (TokenDateSearch)insertForToken;
						deleteValue = (ValueDeleter)insertForToken;
					}
				}


				// Storing the final layers back is what makes the impl's later calls, and the
				// strategy-level inserts in this class, go through the wrappers; leaving out a
				// setter keeps that role on its default strategy.
				s.setInsertStrategy(insertForToken);
				s.setGetStrategy(getToken);
				s.setGetTokenStrategy(getByToken);
				s.setGetTokensByDateStrategy(getTokensByDate);
				s.setDeleteTokenStrategy(deleteToken);
				s.setDeleteValueStrategy(deleteValue);
				s.setUpdatePropertyStrategy(updateTokenProperty);
				
		} catch (TokenException te) {
			closeService();
			throw te;
		} catch (Exception e) {
			closeService();
			throw new TokenException(e);
		}
		
	}

	/**
	 * Collects the Config2 database settings under fixed key names for
	 * MultiSiteFactory.createConfig; values are put in as read, including nulls.
	 */
	private Map getDbConfig() {
		Map m = new HashMap();
		m.put("DatabaseType", Config2.databaseType);
		m.put("DatabaseName", Config2.databaseName);
		m.put("DatabaseLibraryPath", Config2.databaseLibraryPath);
		m.put("PortNumber", Config2.portNumber);
		m.put("MaxDbConnectionIdleTime", Config2.maxIdleTime);
		return m;
	}

	/**
	 * Releases the impl first and then the propagator, skipping whichever is null; an exception
	 * from the impl's close ends the method before the propagator is closed.
	 */
	@Override
	public void closeService() throws TokenException {
		if (serviceImpl != null) {
			serviceImpl.closeService();
		}
		if (propagator != null) {
			propagator.close();
		}
	}
	
	/**
	 * This older form fixes the salt type at 0 and otherwise matches the five-argument overload.
	 */
	@Override
	public int createNewFormat(int tokenType, int tokenLength,
			String prefix, int digitsAtEnd) throws TokenException {
		return serviceImpl.createNewFormat(tokenType, tokenLength,
				prefix, digitsAtEnd, 0);
	}//createNewFormat
	
	@Override
	public int createNewFormat(int tokenType, int tokenLength, String prefix, 
			int digitsAtEnd, int saltType) throws TokenException {
		return serviceImpl.createNewFormat(tokenType, tokenLength, prefix, digitsAtEnd, saltType);
	}//createNewFormat
	
	@Override
	public int createNewFormat(String tokenFormatName,
			String tokenFormatSpecFilename, String tokenID) throws TokenException {
		return serviceImpl.createNewFormat(tokenFormatName, tokenFormatSpecFilename, tokenID);
	}//createNewFormat
	
	@Override
	public int createNewFormat(String tokenFormatName, String tokenFormatSpecFilename, int tokenFormatID) throws TokenException {
		return serviceImpl.createNewFormat(tokenFormatName, tokenFormatSpecFilename, tokenFormatID);
	}//createNewFormat
	
	@Override
	public int createNewFormat(int srcTokenFormatID, int leadPadLengthAtStart,
			int leadPadLengthAtEnd, String tokenFormatName) throws TokenException {
		return serviceImpl.createNewFormat(srcTokenFormatID, 
				leadPadLengthAtStart, leadPadLengthAtEnd, tokenFormatName);
	}//createNewFormat

	/**
	 * From here to the delete methods, most overloads pass their arguments straight to the impl,
	 * so any wrapping installed by initialize applies through the impl's own strategies.
	 */
	@Override
	public String getToken(String vaultName, String value, String tag)
			throws TokenException {
		return serviceImpl.getToken(vaultName, value, tag);
	}

	@Override
	public String[] getToken(String[] tokens, String[] tags, String vaultName)
			throws TokenException {
		return serviceImpl.getToken(tokens, tags, vaultName);
	}//getToken
	
	@Override
	public String[] getTokensByDate(String vaultName, Calendar startDate,
			String columnToCheck) throws TokenException {
		return serviceImpl.getTokensByDate(vaultName, startDate, columnToCheck);
	}

	@Override
	public String[] getTokensByDate(String vaultName, Calendar startDate,
			Calendar endDate, String columnToCheck, int maxRowsToReturn)
			throws TokenException {
		return serviceImpl.getTokensByDate(vaultName, startDate, endDate, columnToCheck, maxRowsToReturn);
	}

	/**
	 * The masking overloads are also pure delegation; mask type, vault and the encrypt flag are
	 * interpreted only by the impl.
	 */
	@Override
	public String[] mask(String[] origValues, int maskType, String vaultName,
			boolean encrypt) throws TokenException {
		return serviceImpl.mask(origValues, maskType, vaultName, encrypt);
	}//mask

	@Override
	public String[] mask(String[] origValues, ITokenGenerator gen)
			throws TokenException {
		return serviceImpl.mask(origValues, gen);
	}
	
	@Override
	public String[] mask(String[] origValues, String vaultName) throws TokenException {
		return serviceImpl.mask(origValues, vaultName);
	}
	
	@Override
	public String[] insert(String[] values, String tag, int tokenID, boolean caseSensitive)
			throws TokenException {
		return serviceImpl.insert(values, tag, tokenID, caseSensitive);
	}
	

	/**
	 * The property-taking inserts check for a null TokenProperty themselves and throw before
	 * reaching the impl, whereas their property-less twins never build a property at all.
	 */
	@Override
	public String[] insert(String[] values, String tag, int tokenID, boolean caseSensitive, TokenProperty tokenProperty)
			throws TokenException {
		if(tokenProperty == null)
			throw new TokenException("TokenProperty can't be null");
		else
			return serviceImpl.insert(values, tag, tokenID, caseSensitive, tokenProperty);                
	}
				
	@Override
	public String[] insert(String[] values, String[] prefixes, String tag, int tokenID, boolean caseSensitive)
			throws TokenException {
		return serviceImpl.insert(values, prefixes, tag, tokenID, caseSensitive);
	}
	

	@Override
	public String[] insert(String[] values, String[] prefixes, String tag, int tokenID, boolean caseSensitive, TokenProperty tokenProperty)
			throws TokenException {
		if(tokenProperty == null)
			throw new TokenException("TokenProperty can't be null");
		else
			return serviceImpl.insert(values, prefixes, tag, tokenID, caseSensitive, tokenProperty);
	}
	
	@Override
	public TmResult insert(String[] values, String[] prefixes, String tag,
			int tokenID, boolean caseSensitive, boolean ignoreBlanks) throws TokenException {
		return serviceImpl.insert(values, prefixes, tag, tokenID, caseSensitive, ignoreBlanks);
	}
	
	@Override
	public TmResult insert(String[] values, String[] prefixes, String tag, 
			int tokenID, boolean caseSensitive, boolean ignoreBlanks, TokenProperty tokenProperty)  throws TokenException
	{
		if(tokenProperty == null)
			throw new TokenException("TokenProperty can't be null");
		else
			return serviceImpl.insert(values, prefixes, tag, tokenID, caseSensitive, ignoreBlanks, tokenProperty);
	}
			
	@Override
	public TmResult insert(String[] values, String[] prefixes, String tag,
			int tokenID, boolean cs, ITokenValidator validator,
			boolean ignoreBlanks) throws TokenException {
		return serviceImpl.insert(values, prefixes, tag, tokenID, cs, validator, ignoreBlanks);
	}
	
		
	@Override
	public TmResult insert(String[] values, String[] prefixes, String tag,
			int tokenID, boolean caseSensitive, ITokenValidator validator,
			boolean ignoreBlanks, TokenProperty tokenProperty) throws TokenException {
		if(tokenProperty == null)
			throw new TokenException("TokenProperty can't be null");
		else
			return serviceImpl.insert(values, prefixes, tag, tokenID, caseSensitive, validator, ignoreBlanks, tokenProperty);
	}
	
	@Override
	public TmResult insert(String[] prefixes, String[] issuerIDs, 
			String tokenKey, ITokenGenerator generator, boolean ignoreBlanks)
			throws TokenException {
		return serviceImpl.insert(prefixes, issuerIDs, tokenKey, generator, ignoreBlanks);
	}
	
	@Override
	public TmResult insert(String[] prefixes, String[] issuerIDs, 
			String tokenKey, ITokenGenerator generator, boolean ignoreBlanks, TokenProperty tokenProperty)
			throws TokenException {
		if(tokenProperty == null)
			throw new TokenException("TokenProperty can't be null");
		else
			return serviceImpl.insert(prefixes, issuerIDs, tokenKey, generator, ignoreBlanks, tokenProperty);
	}
	
	@Override
	public String insert(String tag, String issuerID, String tokenKey,
			ITokenGenerator generator) throws TokenException {
		return serviceImpl.insert(tag, issuerID, tokenKey, generator);
	}

	@Override
	public String insert(String tag, String issuerID, String tokenKey,
			ITokenGenerator generator, TokenProperty tokenProperty) throws TokenException {
		if(tokenProperty == null)
			throw new TokenException("TokenProperty can't be null");
		else
			return serviceImpl.insert(tag, issuerID, tokenKey, generator, tokenProperty);
	}
	
	@Override
	public String insert(String tag, String issuerID, String tokenKey,
			int tokenID, boolean caseSensitive, ITokenValidator validator) throws TokenException {
		return serviceImpl.insert(tag, issuerID, tokenKey, tokenID, caseSensitive, validator);
	}
	
	@Override
	public String insert(String tag, String issuerID, String tokenKey,
			int tokenID, boolean caseSensitive, ITokenValidator validator, TokenProperty tokenProperty) throws TokenException {
		if(tokenProperty == null)
			throw new TokenException("TokenProperty can't be null");
		else
			return serviceImpl.insert(tag, issuerID, tokenKey, tokenID, caseSensitive, validator, tokenProperty);
	}
	
	/**
	 * Skips the impl and calls the current insert strategy directly. singleSiteMode is true only
	 * when the outermost layer is MultiSitePartitionStrategy; with the non-idempotent wrapper on
	 * top, or no multi-site, it stays false.
	 */
	@Override
	public String insert(String tag, String prefix, int tokenID, boolean caseSensitive)
			throws TokenException {

		TokenOperations insertStrategy = ((TokenServiceImpl)serviceImpl).getInsertStrategy();
		boolean singleSiteMode = false;
		if (insertStrategy instanceof MultiSitePartitionStrategy) {
			singleSiteMode = true;
		}
		// The sixteen asterisks match TokenProperty.toString when the four fixed fields are absent
		// and no custom property is set (3+4+5+4 positions), so property-less tokens carry the
		// same fixed-width layout.
		return insertStrategy.tokenize(tag, prefix, tokenID, caseSensitive, singleSiteMode, "****************");
	}

	@Override
	public String insert(String tag, String prefix, int tokenID, boolean caseSensitive, TokenProperty tokenProperty)
			throws TokenException {
		if(tokenProperty == null)
			throw new TokenException("TokenProperty can't be null");
		TokenOperations insertStrategy = ((TokenServiceImpl)serviceImpl).getInsertStrategy();
		boolean singleSiteMode = false;
		if (insertStrategy instanceof MultiSitePartitionStrategy) {
			singleSiteMode = true;
		}
		// toString fills missing fields with asterisks and appends any custom text, e.g. priority
		// "P01", status null, property1 "ABCDE", property2 null and custom "x" give
		// "P01****ABCDE****x".
		return insertStrategy.tokenize(tag, prefix, tokenID, caseSensitive, singleSiteMode, tokenProperty.toString());
	}
	
	@Override
	public String insert(String tag, String issuerID, String prefix, int tokenID, boolean caseSensitive)
			throws TokenException {
		
		TokenOperations insertStrategy = ((TokenServiceImpl)serviceImpl).getInsertStrategy();
		boolean singleSiteMode = false;
		if (insertStrategy instanceof MultiSitePartitionStrategy) {
			singleSiteMode = true;
		}
		// Same strategy lookup and mode rule as the tag/prefix insert above, but this path also
		// passes the issuer id to tokenizeWithPrefix.
		return insertStrategy.tokenizeWithPrefix(tag, issuerID, prefix, tokenID, caseSensitive, singleSiteMode, "****************");
	}
	
	@Override
	public String insert(String tag, String issuerID, String prefix, int tokenID, boolean caseSensitive, TokenProperty tokenProperty)
			throws TokenException {
		TokenOperations insertStrategy = ((TokenServiceImpl)serviceImpl).getInsertStrategy();
		boolean singleSiteMode = false;
		if (insertStrategy instanceof MultiSitePartitionStrategy) {
			singleSiteMode = true;
		}
		// The null check runs after the strategy lookup, which has no side effects, so a null
		// property still fails before anything is tokenized.
		if(tokenProperty == null)
			throw new TokenException("TokenProperty can't be null");
		else
			return insertStrategy.tokenizeWithPrefix(tag, issuerID, prefix, tokenID, caseSensitive, singleSiteMode, tokenProperty.toString());
	}
	
	/**
	 * The get overloads pass only values, tag and mask type (plus ignoreBlanks where given) to the
	 * impl.
	 */
	@Override
	public String[] get(String[] values, String tag, int maskType) throws TokenException {
		return serviceImpl.get(values, tag, maskType);
	}//get
	
	@Override
	public String[] get(String[] values, String[] prefixes, String tag, int maskType) throws TokenException {
		return serviceImpl.get(values, tag, maskType);
	}//get

	@Override
	public String get(String value, String tag, int maskType) throws TokenException {
		return serviceImpl.get(value, tag, maskType);
	}	

	@Override
	public String get(String value, String prefix, String tag, int maskType) throws TokenException {
		return serviceImpl.get(value, tag, maskType);
	}//get
	
	@Override
	public TmResult get(String[] values, String[] prefixes, String tag, int maskType, 
			boolean ignoreBlanks) throws TokenException {
		return serviceImpl.get(values, tag, maskType, ignoreBlanks);
	}
	
	@Override
	public TmResult get(String[] values, String tag, int maskType, 
			boolean ignoreBlanks) throws TokenException {
		return serviceImpl.get(values, tag, maskType, ignoreBlanks);
	}
	
	/**
	 * Deletes the value corresponding to the token in the specified vault.
	 * @param vaultName
	 * @param tokenValue
	 * @param prefix
	 * @throws TokenException
	 */
	@Override
	public void deleteToken(String vaultName, String tokenValue, String prefix) throws TokenException {
		serviceImpl.deleteToken(vaultName, tokenValue, prefix);
	}

	/**
	 * Deletes the value corresponding to the token in the specified vault.
	 * @param vaultName
	 * @param tokenValue
	 * @throws TokenException
	 */
	@Override
	public void deleteToken(String vaultName, String tokenValue) throws TokenException {
		serviceImpl.deleteToken(vaultName, tokenValue);
	}
	
	/**
	 * Deletes the values of the tokens in the specified vault.
	 * @param tokenValues
	 * @param vaultName
	 * @throws TokenException
	 */
	@Override
	public void deleteToken(String[] tokenValues, String vaultName) throws TokenException {
		serviceImpl.deleteToken(tokenValues, vaultName);
	}

	/**
	 * Deletes the value corresponding to the specified tokens in the specified vault.
	 * @param tokenValues
	 * @param prefixes
	 * @param vaultName
	 * @throws TokenException
	 */
	@Override
	public void deleteToken(String[] tokenValues, String[] prefixes, String vaultName) throws TokenException {
		serviceImpl.deleteToken(tokenValues, prefixes, vaultName);
	}

	/**
	 * The delete-by-property and Ex variants return SiteBean arrays from the impl, whereas the
	 * plain deletes return nothing.
	 */
	@Override
	public SiteBean[] deleteTokenByTokenProperty(String vaultName, TokenProperty tokenProperty) throws TokenException
	{
		return serviceImpl.deleteTokenByTokenProperty(vaultName, tokenProperty);
	}
	
	@Override
	public SiteBean[] deleteTokenEx(String tag, String token) throws TokenException
	{
		return serviceImpl.deleteTokenEx(tag, token);
	}
	
	@Override
	public SiteBean[] deleteTokenEx(String[] tokens, String tag) throws TokenException
	{
		return serviceImpl.deleteTokenEx(tokens, tag);
	}
	
	/**
	 * Deletes the value of the token in the specified vault.
	 * 
	 * @param vaultName
	 * @param tokenValue
	 * @throws TokenException
	 */
	@Override
	public void deleteValue(String vaultName, String tokenValue) throws TokenException {
		serviceImpl.deleteValue(vaultName, tokenValue);
	}

	/**
	 * Deletes the value of the token in the specified vault.
	 * 
	 * @param vaultName
	 * @param tokenValue
	 * @param prefix
	 * @throws TokenException
	 */
	@Override
	public void deleteValue(String vaultName, String tokenValue, String prefix) throws TokenException {
		serviceImpl.deleteValue(vaultName, tokenValue, prefix);
	}

	/**
	 * Deletes the value of the tokens in the specified vault.
	 * 
	 * @param tokenValues
	 * @param vaultName
	 * @throws TokenException
	 */
	@Override
	public void deleteValue(String[] tokenValues, String vaultName) throws TokenException {
		serviceImpl.deleteValue(tokenValues, vaultName);
	}

	/**
	 * Deletes the value of the tokens with corresponding prefixes 
	 * in the specified vault.
	 * 
	 * @param tokenValues
	 * @param prefixes
	 * @param vaultName
	 * @throws TokenException
	 */
	@Override
	public void deleteValue(String[] tokenValues, String[] prefixes, String vaultName) throws TokenException {
		serviceImpl.deleteValue(tokenValues, prefixes, vaultName);
	}

	/**
	 * Looks up tokens by the given property through the impl; how the property is matched is
	 * decided there.
	 */
	@Override
	public String[] getByTokenProperty(String vaultName, TokenProperty tokenprop) throws TokenException {
		return serviceImpl.getByTokenProperty(vaultName, tokenprop);
	}
	
	/**
	 * This method updates the token property corresponding to input tokens.
	 * 
	 * @param vaultName
	 * 	, Vault name for the tokens
	 * @param tokens 
	 * 	, one or more tokens (input) for the which token property has to be updated
	 * @param tokenProperty
	 *  the token property to apply
	 * @return status object {@link com.drametix.token.SiteBean}. 
	 * @exception TokenException
	 */
	@Override
	public  SiteBean[] updateTokenProperty(String vaultName, String[] tokens, TokenProperty tokenProperty) throws TokenException {
		// The single-property form applies one property to every listed token, while the array
		// form pairs tokens with properties; both return the impl's SiteBean status array.
		return serviceImpl.updateTokenProperty(vaultName, tokens, tokenProperty);
	}
	
	/**
	 * This method updates the token properties corresponding to input tokens.
	 * 
	 * @param vaultName
	 * 	, Vault name for the tokens
	 * @param tokens 
	 * 	, one or more tokens (input) for the which token property has to be updated
	 * @param tokenProperties
	 *  the token properties to apply
	 * @return status object {@link com.drametix.token.SiteBean}. 
	 * @exception TokenException
	 */
	@Override
	public SiteBean[] updateTokenProperty(String vaultName, String[] tokens, TokenProperty[] tokenProperties) throws TokenException {
		return serviceImpl.updateTokenProperty(vaultName, tokens, tokenProperties);
	}
	
	
	/**
	 * Gets the build version number.
	 * <br>
	 * @return the build version.
	 */
	public static String getVersion() {
		// Reads a static value, so it needs no service instance.
		return VersionInfo.getVersion();
	}
	
	/**
	 * setBusy, setFree, the logging helpers and tvmCtrl act only when the delegate is a
	 * TokenServiceImpl; otherwise they return false or 0, or do nothing.
	 */
	public boolean setBusy() {
		if (serviceImpl instanceof TokenServiceImpl) {
			return ((TokenServiceImpl)serviceImpl).setBusy();
		}
		return false;
	}

	public void setFree() {
		if (serviceImpl instanceof TokenServiceImpl) {
			((TokenServiceImpl)serviceImpl).setFree();
		}
	}

	/**
	 * This method is used to retrieve the logging level 
	 * 
	 * @return loggingLevel, or 0 if it is not available
	 */
	public int getLoggingLevel()
	{
		if (serviceImpl instanceof TokenServiceImpl) {
			return ((TokenServiceImpl)serviceImpl).getLoggingLevel(); 
		}
		else return 0;
	}
	
	/**
	 * This method is used to check the logging level is "Debug" or not 
	 * 
	 * @return boolean "true" if the loggingLevel is Debug
	 */
	public boolean isDebugLevelLogging()
	{
	
		if (serviceImpl instanceof TokenServiceImpl) {
			return ((TokenServiceImpl)serviceImpl).isDebugLevelLogging(); 
		}
		else return false; 
	}
	
	/**
	 * This method is used to put an item into the log files.
	 * 
	 * @param  argName  Name of the item
	 * @param  argValue Value of the item   
	 * 
	 */

	public void logItem(String argName, String argValue)
	{ 
		
		if (serviceImpl instanceof TokenServiceImpl) {
			((TokenServiceImpl)serviceImpl).logItem(argName, argValue); 
		}  
	}
	
	/**
	 * Passes the given control map to the token service implementation.
	 * 
	 * @param map
	 * @exception TokenException
	 */
	public void tvmCtrl(HashMap map) throws TokenException{
		if (serviceImpl instanceof TokenServiceImpl) {
			((TokenServiceImpl)serviceImpl).tvmCtrl(map); 
		}
	}

	/**
	 * Reports the propagator's site count when partitioning vaults were configured; with no
	 * propagator the service counts as one site.
	 */
	@Override
	public int noOfConfiguredSite(){
		if(propagator != null)
			return propagator.getSize();
		return 1;
	}
		
}//class TokenService
