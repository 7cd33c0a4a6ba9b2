package com.drametix.token.auth;

import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class Crypto {
    /**
     * Take the password and salt and pass them through PBKDF2 to create a 128-bit
     * encryption key. PBKDF2 uses 4096 iterations of HMAC-SHA1 to increase the time
     * required for an attacker to try a brute force attack.
     * 
     * @param i_password key password
     * @param i_salt     salt used to hash the password
     * 
     * @return the derived key.
     * 
     * @throws TSAGeneralException
     * @throws TSAAccountAccessException if the password is null or empty
     */
    public byte[] makeKey(char[] i_password, byte[] i_salt) throws TSAGeneralException, TSAAccountAccessException {
        if (i_password == null || i_password.length == 0) {
            throw new TSAAccountAccessException("Invalid password value.");
        }

		SecretKeyFactory   factory = null;
		PBEKeySpec          spec = null;
		SecretKey           key = null;
		try {
            // Get factory template
            factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");

            // Create the spec for generating the key
            spec = new PBEKeySpec(i_password, i_salt, 4096, 128);

            // Generate our secret key
            key = factory.generateSecret(spec);

            // clear the password from memory
            spec.clearPassword();

        } catch (NoSuchAlgorithmException e) {
            throw new TSAGeneralException( e );
        } catch (InvalidKeySpecException e) {
            throw new TSAGeneralException(e);
        }

        // return the encoded key
        return key.getEncoded();
    }

    /**
     * Encrypt data
     * 
     * @param i_key  encryption key
     * @param i_iv   initialization vector used for CBC block chaining
     * @param i_data to be encrypted
     * 
     * @return encrypted data
     * 
     * @throws TSAGeneralException
     */
    public byte[] encrypt(byte[] i_key, byte[] i_iv, byte[] i_data) throws TSAGeneralException {

		byte[]  crypt = null;

        try {
            // Setup key and cipher
            SecretKeySpec skeySpec = new SecretKeySpec( i_key, "AES" );
            Cipher cipher = Cipher.getInstance( "AES/CBC/PKCS5Padding" );
            cipher.init( Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(i_iv) );

            // Encrypt
            crypt = cipher.doFinal( i_data  );

        } catch ( Exception ex ) {
            throw new TSAGeneralException( ex );
        }

        return crypt;
    }

    /**
     * Decrypt data
     * 
     * @param i_key  encryption key
     * @param i_iv   initialization vector used for CBC block chaining
     * @param i_data to be decrypted
     * @return decrypted data, or null if the padding is bad
     * @throws TSAGeneralException
     */
    public byte[] decrypt(byte[] i_key, byte[] i_iv, byte[] i_data) throws TSAGeneralException {

		byte[] decrypt = null;

        if (i_iv == null)
        {
            throw new InvalidParameterException("IV is null");
        }
        try {
            // Setup key and cipher
            SecretKeySpec      skeySpec = new SecretKeySpec(i_key, "AES");
            Cipher             cipher   = Cipher.getInstance("AES/CBC/PKCS5Padding");
            
            IvParameterSpec    ivSpec   = new IvParameterSpec(i_iv);

            cipher.init( Cipher.DECRYPT_MODE, skeySpec, ivSpec);

            // Decrypt Data
            decrypt = cipher.doFinal( i_data );

        } catch (BadPaddingException e) {
            // Wrong key.
            decrypt = null;
        } catch (Exception ex) {
            throw new TSAGeneralException( ex );
        }

        return decrypt;
    }

    /**
     * Create the default encryption key
     * @throws TSAGeneralException
     */
    public byte[] defaultValue() throws TSAGeneralException {
        byte[] key = null;
        char[] c_password = "DEFAULT_KEY_PASSWORD_PLACEHOLDER".toCharArray(); 
        
        try {
	        key = makeKey( c_password, "DEFAULT_KEY_SALT_PLACEHOLDER".getBytes() );
	    } catch ( TSAAccountAccessException ex ) {
	        ex.printStackTrace();
	        System.err.println( "Fatal error out of makeKey.  ABEND" );
	        System.exit( -1 );
	    }
        return key;
    }
}
