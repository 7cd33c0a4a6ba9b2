/*
 * Holds an NAE login and a database login, with passwords kept as char arrays that the constructor
 * and clone copy, so neither the caller nor a clone shares password storage with this object.
 */
package com.drametix.token.auth;

import java.io.Serializable;

public final class LoginInfo implements Serializable, Cloneable {

	/**
	 * NAE username
	 */
	public String naeUser;
	
	/**
	 * NAE password
	 */
	public char[] naePassword;
	
	/**
	 * DB username
	 */
	public String dbUser;
	
	/**
	 * DB password
	 */
	public char[] dbPassword;
	
	/**
	 * Both password arrays must be non-null, because each is cloned without a check.
	 */
	public LoginInfo( String i_naeUser, char[] i_naePassword, String i_dbUser, char[] i_dbPassword ) {
		this.naeUser = i_naeUser;
		this.naePassword = i_naePassword.clone();
		
		this.dbUser = i_dbUser;
		this.dbPassword = i_dbPassword.clone();
	}
	
	public LoginInfo() {}
		
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// Each password character becomes "*", so "abc" prints as "***" and only its length shows.
		return "[NAE User: " + this.naeUser + "; NAE Password: " +
			( this.naePassword == null ? "null" : new String(this.naePassword).replaceAll(".", "*") ) +
			"; DB User: " + this.dbUser + "; DB Password: " +
			( this.dbPassword == null ? "null" : new String(this.dbPassword).replaceAll(".", "*") ) +
			"]";
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
	public Object clone() throws CloneNotSupportedException {
		LoginInfo loginInfo = ( LoginInfo ) super.clone();
		
		loginInfo.naeUser = this.naeUser;
		// super.clone copies references only, so the arrays are cloned again here, while the
		// immutable strings stay shared.
		loginInfo.naePassword = this.naePassword == null ? null : this.naePassword.clone();
		
		loginInfo.dbUser = this.dbUser;
		loginInfo.dbPassword = this.dbPassword == null ? null : this.dbPassword.clone();
		
		return loginInfo;
	}
}
