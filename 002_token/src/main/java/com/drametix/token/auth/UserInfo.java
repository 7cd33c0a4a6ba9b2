package com.drametix.token.auth;

import java.io.Serializable;

/**
 * Stores a user's encrypted private information together with the salt
 * used to derive the user's key.
 */
public final class UserInfo implements Serializable {
    /**
     * User's encrypted private information
     */
    public byte[] ciphertext = null;

    /**
     * salt used to derive the user's key.
     */
    public byte[] salt       = null;

    /**
     * UserInfo constructor.
     * 
     * @param i_ciphertext user's encrypted private information
     * 
     * @param i_salt       salt for deriving the user's key
     */
    public UserInfo(byte[] i_ciphertext, byte[] i_salt) {
        this.ciphertext = i_ciphertext.clone();
        this.salt = i_salt.clone();
    }
}
