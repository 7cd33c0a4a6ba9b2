package com.drametix.token.auth;

import java.io.Serializable;

/**
 * Contains the passphrase for the persistent key cache and login information for systems. Contains the username and
 * password for the NAE and database admin users.
 */
public final class LoginInfoPersistent implements Serializable, Cloneable {
    
	/**
	 * NAE and DB admin login info
	 */
	LoginInfo	loginInfo	= null;
	
	/**
	 * passphrase for persistent key cache
	 */
	char[]		passphrase	= null;
	
	
	LoginInfoPersistent(LoginInfo i_loginInfo) {
		this.loginInfo = i_loginInfo;
		this.passphrase = null;
	}
	
	/**
	 * Complete constructor 
	 * 
	 * @param i_naeUser
	 * @param i_naePassword
	 * @param i_dbUser
	 * @param i_dbPassword
	 * @param i_persistentPassphrase
	 */
	public LoginInfoPersistent( 
		String i_naeUser, char[] i_naePassword, String i_dbUser, char[] i_dbPassword, char[] i_persistentPassphrase
	) {
		this.loginInfo = new LoginInfo( i_naeUser, i_naePassword, i_dbUser, i_dbPassword   );
		
		this.passphrase = i_persistentPassphrase == null ? null : i_persistentPassphrase.clone();
	}
	
	/**
	 * Constructor that does not initialize the passphrase
	 * 
	 * @param i_naeUser
	 * @param i_naePassword
	 * @param i_dbUser
	 * @param i_dbPassword
	 */
	public LoginInfoPersistent( 
		String i_naeUser, char[] i_naePassword, String i_dbUser, char[] i_dbPassword 
	) {
		this.loginInfo = new LoginInfo( i_naeUser, i_naePassword, i_dbUser, i_dbPassword   );
		this.passphrase = null;
	}
	
	/**
	 * Empty constructor with blank login info.
	 */
	LoginInfoPersistent() {
		this.loginInfo = new LoginInfo( "", "".toCharArray(), "", "".toCharArray() );
	}
	
	/**
	 * @return the persistent key cache passphrase
	 */
	public char[] getPersistentPassphrase() {
		return this.passphrase;
	}
	
	/**
	 * @return the NAE user name
	 */
	public String getNaeUser() {
		return this.loginInfo.naeUser;
	}
	
	/**
	 * @return the NAE user password
	 */
	public char[] getNaePassword() {
		return this.loginInfo.naePassword;
	}
	
	/**
	 * @return the database user name
	 */
	public String getDbUser() {
		return this.loginInfo.dbUser;
	}
	
	/**
	 * @return the database password
	 */
	public char[] getDbPassword() {
		return this.loginInfo.dbPassword;
	}
	
	/**
	 * Set the persistent passphrase
	 * 
	 * @param i_passphrase
	 */
	public void setPersistentPassphrase( char[] i_passphrase ) {
		if ( i_passphrase != null )
			this.passphrase = i_passphrase.clone();
		else
			this.passphrase = null;
	}
	
	/**
	 * Set the NAE user name
	 * 
	 * @param i_naeUser
	 */
	public void setNaeUser( String i_naeUser ) {
		this.loginInfo.naeUser = i_naeUser;
	}
	
	/**
	 * Set the NAE user password
	 * 
	 * @param i_naePassword
	 */
	public void setNaePassword( char[] i_naePassword ) {
		this.loginInfo.naePassword = i_naePassword.clone();
	}
	
	/**
	 * Set the database user name
	 * 
	 * @param i_dbUser
	 */
	public void setDbUser( String i_dbUser ) {
		this.loginInfo.dbUser = i_dbUser;
	}
	
	/**
	 * Set the database password
	 * 
	 * @param i_dbPassword
	 */
	public void setDbPassword( char[] i_dbPassword ) {
		this.loginInfo.dbPassword = i_dbPassword.clone();
	}
	
	/**
	 * @return String of object
	 */
	public String toString() {
		String buffer_ = "";
		
		if ( this.passphrase != null ) {
			if ( this.loginInfo != null )
				buffer_ += this.loginInfo.toString() + 
					"[Persistent Passphrase: " +
					new String( this.passphrase ).replaceAll( ".", "*" ) + "]" ;
			else
				buffer_ += "[Persistent Passphrase: " +
					new String( this.passphrase ).replaceAll( ".", "*" ) + "]" ;
		} else {
			if ( this.loginInfo != null )
				buffer_ += this.loginInfo.toString();
			else
				buffer_ += "[Not set]";
		}
		
		return buffer_;
	}
	
	/**
	 * Clone this LoginInfoPersistent object
	 */
	public Object clone() throws CloneNotSupportedException {
		LoginInfoPersistent loginInfoPersistent = ( LoginInfoPersistent ) super.clone();
		
		if ( this.loginInfo != null )
			loginInfoPersistent.loginInfo = ( LoginInfo ) this.loginInfo.clone();
		
		if ( this.passphrase != null )
			loginInfoPersistent.passphrase = ( char[] ) this.passphrase.clone();
		
		return loginInfoPersistent;
	}
}
