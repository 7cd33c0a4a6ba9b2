package com.drametix.token.auth;

import java.util.ArrayList;
import java.util.HashMap;

public interface ITokenServiceAuth {
	/**
     * Get login information for the specified token service username, if the password matches
     *      only function in the public interface that does not need to be executed by the tokenization admin user.
     * @param i_username    token service username
     * @param i_password    token service user password
     * @return the login information requested
     * @throws TSAGeneralException
     * @throws TSAAccountAccessException
     */
    public LoginInfo getLoginInfoForUser( String i_username, char[] i_password ) 
    		throws TSAGeneralException, TSAAccountAccessException;


    /**
     * Get persistent login information for the specified token service username, if the password matches
     *      only function in the public interface that does not need to be executed by the tokenization admin user.
     * @param i_username    token service username
     * @param i_password    token service user password
     * @return the persistent login information requested
     * @throws TSAGeneralException
     * @throws TSAAccountAccessException
     */
    public LoginInfoPersistent getLoginInfoPersistentForUser( String i_username, char[] i_password ) 
    		throws TSAGeneralException, TSAAccountAccessException;

    /**
     * Create inital user account with password the admin password
     * @param i_adminPassword
     * @throws TSAAccountAccessException
     * @throws TSAGeneralException
     */
    public void createInitialUser(char[] i_adminPassword) throws TSAAccountAccessException, TSAGeneralException;

    /**
     * validate the user's username and password
     * @param username_ user's username
     * @param password_ user's password
     * @throws TSAAccountAccessException
     * @throws TSAGeneralException
     */
    public void validateUser(String username_, char[] password_ ) throws TSAAccountAccessException, TSAGeneralException ;

    /**
     * validate the admin user
     * @param i_adminPassword admin user password
     * @throws TSAAccountAccessException
     * @throws TSAGeneralException
     */
    public void validateAdminUser( char[] i_adminPassword ) throws TSAAccountAccessException, TSAGeneralException ;

    /**
     * Reset the user's password.
     * @param i_adminPassword   admin password
     * @param i_username        username for which to reset the password
     * @param i_newPassword     new password for user
     */
    public void resetUserPassword( char[] i_adminPassword, String i_username, char[] i_newPassword ) 
    		throws TSAAccountAccessException, TSAGeneralException;


    /**
     * Create a token service user or update the NAE and DB user information for a user
     * @param i_adminPassword   admin password
     * @param i_username        new user or username to update
     * @param i_userPassword    if creating a new user, this is the new password, if updating, it is ignored
     * @param i_persistInfo     The NAE user name, password , the DB user name, password, and
     *                                the persistent key cache passphrase
     * @param i_forceUpdate     If set to false, then prompt the user for approval prior to a new user containing
     *                                an empty persistent passphrase
     * @throws TSAGeneralException
     * @throws TSAAccountAccessException
     */
    public void createOrUpdateUser(char[] i_adminPassword, String i_username, char[] i_userPassword, 
    		LoginInfoPersistent i_persistInfo, boolean i_forceUpdate) throws TSAGeneralException, TSAAccountAccessException;

    /**
     * Delete the user's account.
     * @param i_adminPassword   admin password
     * @param i_username        username for which to delete
     */
    public void deleteUser(char[] i_adminPassword, String i_username) 
    		throws TSAGeneralException, TSAAccountAccessException;

    /**
     * View all configured users and their corresponding database and security administration users, if set
     * The data returned in the map is immutable.
     * @param i_adminPassword
     * @return the user data, keyed by username
     * @throws TSAGeneralException
     * @throws TSAAccountAccessException
     */
    public HashMap getAllUserData( char[] i_adminPassword ) 
    		throws TSAGeneralException, TSAAccountAccessException;

    /**
     * View all configured users and their corresponding database and security administration users, if set
     * @param i_adminPassword
     * @throws TSAGeneralException
     * @throws TSAAccountAccessException
     */
    public void showAllUsers( char[] i_adminPassword ) 
    		throws TSAGeneralException, TSAAccountAccessException;

    /**
     * @return A list of all users in the current data store.  The list entries are of type String.
     * @throws TSAGeneralException
     */
    public ArrayList getUsersList() throws TSAGeneralException;

    /**
     * @param i_userName   Username at issue
     * @return  true if the specified username is the admin user, false if not
     * @throws TSAGeneralException
     */
    public boolean isAdminUser( String i_userName ) throws TSAGeneralException;

    /**
     * @return  true if an admin user exists, false if not
     * @throws TSAGeneralException
     */
    public boolean hasAdminUser() throws TSAGeneralException;

    /**
     * @param   i_userName  Username at issue
     * @return true if username exists, false if not
     * @throws TSAGeneralException
     */
    public boolean hasUser( String i_userName ) throws TSAGeneralException;

    /**
     * Runs some basic integrity checks against the storage system
     * @param i_adminPassword   The password of the admin user
     */
    public void checkConsistency( char[] i_adminPassword );
    
    /**
     * Sets the encrypted persistent key cache passphrase for the admin user
     * @param i_adminPassword   The password of the admin user
     * @param i_passphrase  The new persistent key cache passphrase
     * @throws TSAGeneralException
     * @throws TSAAccountAccessException
     */
    public void setPersistentPassphrase( char[] i_adminPassword, char[] i_passphrase ) 
    		throws TSAGeneralException, TSAAccountAccessException;

    /**
     * Get the persistent key cache passphrase for the admin user
     * @param i_adminPassword   The password of the admin user
     * @return the persistent key cache passphrase
     * @throws TSAGeneralException
     * @throws TSAAccountAccessException
     */
    public char[] getPersistentPassphrase( char[] i_adminPassword ) 
    		throws TSAGeneralException, TSAAccountAccessException;

    /**
     * Find out if the persistent key cache passphrase is set
     * @param i_adminPassword   The password of the admin user
     * @return true if the persistent key cache passphrase is set
     * @throws TSAGeneralException
     * @throws TSAAccountAccessException
     */
    public boolean isPersistentPassphraseSet( char[] i_adminPassword ) 
    		throws TSAGeneralException, TSAAccountAccessException;

}
