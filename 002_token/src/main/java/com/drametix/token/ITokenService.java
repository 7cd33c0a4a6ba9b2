package com.drametix.token;

import java.util.Calendar;

/**
 * The public token-service contract: format creation, insert, get, search, mask, delete and
 * property updates. Many overloads share String and String[] positions with different meanings. A
 * swapped argument still compiles, so check each parameter name when choosing an overload.
 */
public interface ITokenService
{
	/**
	 * The returned int is the format key that insert and get take as format_id or
	 * getTokenFormatKey.
	 */
	int createNewFormat(int positionsToReveal, int revealStartPosition, String alphabet, int tokenLength) throws TokenException;
	
	int createNewFormat(int positionsToReveal, int revealStartPosition, String alphabet, int tokenLength, int numberOfSpecialElements) throws TokenException;

	int createNewFormat(String type, String description, String alphabet) throws TokenException;

	int createNewFormat(String type, String description, int tokenLength) throws TokenException;
	
	int createNewFormat(int positionsToReveal, int schemeType, int revealStartPosition, String alphabet) throws TokenException;
	
	/**
	 * site_id and username/password overloads differ only in arity. The format key and flag follow
	 * in the same order.
	 */
	String insert(String data, String site_id, int format_id, boolean isLuhnOrCheckDigit) throws TokenException;
	
	String insert(String data, String site_id, int format_id, boolean isLuhnOrCheckDigit, TokenProperty tokenProperty) throws TokenException;

	String insert(String data, String username, String password, int format_id, boolean isLuhnOrCheckDigit) throws TokenException;
	
	String insert(String data, String username, String password, int format_id, boolean isLuhnOrCheckDigit, TokenProperty tokenProperty) throws TokenException;
	
	String[] insert(String [] data, String site_id, int format_id, boolean isLuhnOrCheckDigit) throws TokenException;

	String[] insert(String [] data, String site_id, int format_id, boolean isLuhnOrCheckDigit, TokenProperty tokenProperty) throws TokenException;

	/**
	 * The second array holds caller-chosen tokens, not custom data. Compare the customData array
	 * in the same position at 244.
	 */
	String[] insert(String [] data, String [] token, String site_id, int format_id, boolean isLuhnOrCheckDigit) throws TokenException;

	String[] insert(String [] data, String[] token, String site_id, int format_id, boolean isLuhnOrCheckDigit, TokenProperty tokenProperty) throws TokenException;

	/**
	 * cleartextInException is passed through as given, and validator is the callback at insert
	 * time.
	 */
	TmResult insert(String [] data, String [] customData, String site_id, int format_id, boolean isLuhnOrCheckDigit, ITokenValidator validator, boolean cleartextInException) throws TokenException;

	TmResult insert(String [] data, String [] customData, String site_id, int format_id, boolean isLuhnOrCheckDigit, ITokenValidator validator, boolean cleartextInException, TokenProperty tokenProperty) throws TokenException;
	
	/**
	 * Inserts a cleartext value.
	 * @param cleartext - cleartext value being inserted.
	 * @param customData - Custom data associated with the cleartext value.
	 * @param tokenTable - name of table (i.e., token vault) for the value.
	 * @param generator - implementation of the user defined callback interface for token generation. 
	 * @return 	Token of the cleartext value being inserted.
	 * @throws TokenException - if error encountered during insertion. 
	 */
	String insert(String cleartext, String customData, String tokenTable, ITokenGenerator generator) throws TokenException;
	
	/**
	 * Inserts a cleartext value using customer defined token generation or property.
	 * @param cleartext - cleartext value to be inserted.
	 * @param customData - Custom data associated with the cleartext value.
	 * @param tokenTable - Name of table (i.e., token vault) for the value.
	 * @param generator - implementation of the user defined callback interface for token generation.
	 * @param tokenProperty
	 * @return Token of the cleartext value being inserted.
	 * @throws TokenException - if error encountered during insertion. 
	 
	 */
	String insert(String cleartext, String customData, String tokenTable,  ITokenGenerator generator, TokenProperty tokenProperty) throws TokenException;
	
	/**
	 * The second String here is a token. The overload below has custom data in that position and
	 * differs only by the trailing TokenProperty.
	 */
	String insert(String cleartext, String token, String tokenTable, int getTokenFormatKey, boolean isLuhnOrCheckDigit, ITokenValidator validator)  throws TokenException;

	/**
	 * Inserts a cleartext value using customer defined token generation.
	 * @param cleartext - Cleartext value to be inserted.
	 * @param customData - Custom data associated with the cleartext value.
	 * @param tokenTable - Name of table (i.e., token vault) for the value.
	 * @param getTokenFormatKey - Identifies the token format, previously generated using createNewFormat().
	 * @param isLuhnDigit - Indicates if a Luhn check digit is required for the token.
	 * @param validator - Implementation of the user defined callback interface for cryptogram validation.
	 * @return Token of the cleartext value being inserted.
	 * @throws TokenException - If error encountered during insertion.
	 */
	String insert(String cleartext, String customData, String tokenTable, int getTokenFormatKey, boolean isLuhnDigit, ITokenValidator validator, TokenProperty tokenProperty)  throws TokenException;

	/**
	 * The second array is named token here but custom_data in the next overload, which adds only a
	 * TokenProperty.
	 */
	TmResult insert (String [] data, String[] token, String site_id, int format_id, boolean isLuhnOrCheckDigit, boolean isExceptionEnabled) throws TokenException;
	
	TmResult insert (String [] data, String[] custom_data, String site_id, int format_id, boolean isLuhnOrCheckDigit, boolean isExceptionEnabled, TokenProperty tokenProperty) throws TokenException;
	
	String get(String token, String site_id, int format_id) throws TokenException;

	String get(String token, String site_id, String username, int format_id) throws TokenException;
	
	String [] get(String [] token, String site_id, int format_id) throws TokenException;
	
	/**
	 * customData pairs with token by index, and formatKey comes from createNewFormat.
	 */
	String [] get(String [] token, String [] customData, String tableName, int formatKey) throws TokenException ;
	
	TmResult get(String [] token, String [] custom_data, String site_id, int format_id, boolean isExceptionEnabled) throws TokenException;
	
	TmResult get(String [] cleartext, String site_id, int format_id, boolean isExceptionEnabled) throws TokenException;
	
	String getToken(String data, String userName, String password)throws TokenException;

	String [] getToken(String [] data, String [] userName, String password)throws TokenException;
	
	/**
	 * relativeToNow is passed through as given. The startDate/endDate range is only one of two
	 * forms, the other being a single date below.
	 */
	String[] getTokensByDate(String site_id, Calendar startDate, Calendar endDate, String userName, int relativeToNow) throws TokenException ;
		
	String[] getTokensByDate(String site_id, Calendar date, String userName) throws TokenException ;
	
	String[] mask(String [] plainText, int format_id,  String userName, boolean isExceptionEnabled) throws TokenException;

	String[] mask(String [] plainText, ITokenGenerator tokenFormatCallback) throws TokenException;
	
	String[] mask(String [] plainText, String userName) throws TokenException;	

	/**
	 * Argument order differs between these two overloads: (username, token) versus (site_id,
	 * token, username).
	 */
	void deleteToken(String  username, String token) throws TokenException;

	void deleteToken(String site_id, String token, String username) throws TokenException;

	void deleteToken(String [] tokens, String username) throws TokenException;

	void deleteToken(String[] tokens, String[] customData, String tableName) throws TokenException;

	SiteBean[] deleteTokenByTokenProperty(String vaultName, TokenProperty tokenProperty) throws TokenException;

	SiteBean[] deleteTokenEx(String vaultName, String tokenParam) throws TokenException;
	
	SiteBean[] deleteTokenEx(String tokenValues[], String vaultName)throws TokenException;
	
	/**
	 * Deletes by cleartext value. StrategyDeleteValueSink rejects a null table name and null or
	 * empty data.
	 */
	void deleteValue(String data, String tableName) throws TokenException;

	void deleteValue(String data, String customData, String tableName) throws TokenException;
	
	void deleteValue(String [] data, String tableName)throws TokenException;
	
	void deleteValue(String [] data, String [] customData, String tableName)throws TokenException;
	
	TmResult insert(String [] data, String [] custom_data, String tableName, ITokenGenerator tokenFormatCallback, boolean isExceptionEnabled)throws TokenException;
	
	TmResult insert(String [] data, String [] custom_data, String tableName, ITokenGenerator tokenFormatCallback, boolean isExceptionEnabled, TokenProperty tokenProperty)throws TokenException;
	
	int noOfConfiguredSite();
	
	SiteBean[] updateTokenProperty(String vaultName, String[] tokens, TokenProperty tokenProperty) throws TokenException;

	SiteBean[] updateTokenProperty(String vaultName, String[] tokens, TokenProperty [] tokenProperty) throws TokenException;
	
	/**
	 * A property-only lookup, and the result is the matching tokens.
	 */
	String [] getByTokenProperty(String vaultName, TokenProperty tokenProperty) throws TokenException ;
	
	void closeService() throws TokenException;
}
