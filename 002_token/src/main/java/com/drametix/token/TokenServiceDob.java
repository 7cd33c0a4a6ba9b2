package com.drametix.token;

import com.drametix.token.auth.Crypto;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;

/**
 * Obfuscates passwords for configuration files and command lines, and turns them back into clear
 * text. The obfuscated form is hex of a 16-byte IV followed by the AES/CBC ciphertext under a key
 * derived from a fixed in-code passphrase. This hides passwords from casual view; it is not
 * protection against anyone holding this class.
 * 
 * Usage: java com.drametix.token.TokenServiceDob password
 */
public class TokenServiceDob {
    private static final char[] PASSPHRASE = "TokenServiceDob-obfuscation".toCharArray();
    private static final byte[] SALT = "com.drametix.token".getBytes(StandardCharsets.UTF_8);
    private static final int IV_LENGTH = 16;

    private final Crypto crypto = new Crypto();

    public TokenServiceDob() {
    }

    /**
     * @return the clear password, or null if the input is not in the obfuscated form.
     */
    public String processString(String obfuscated) throws Exception {
        byte[] data;
        try {
            data = HexFormat.of().parseHex(obfuscated);
        } catch (IllegalArgumentException e) {
            return null;
        }
        // AES/CBC ciphertext is a non-empty multiple of the block size.
        if (data.length <= IV_LENGTH || (data.length - IV_LENGTH) % IV_LENGTH != 0) {
            return null;
        }
        byte[] clear = crypto.decrypt(crypto.makeKey(PASSPHRASE, SALT), Arrays.copyOfRange(data, 0, IV_LENGTH),
                Arrays.copyOfRange(data, IV_LENGTH, data.length));
        return clear == null ? null : new String(clear, StandardCharsets.UTF_8);
    }

    /**
     * Remote site database passwords are decoded when they are in the obfuscated form and used as
     * given otherwise, since they reach the remote sites whatever PasswordObfuscation says.
     */
    public String processStringMultiSite(String password) throws Exception {
        String clear = processString(password);
        return clear == null ? password : clear;
    }

    /**
     * @return the obfuscated form of the clear password.
     */
    String obfuscate(String clear) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        byte[] crypt = crypto.encrypt(crypto.makeKey(PASSPHRASE, SALT), iv, clear.getBytes(StandardCharsets.UTF_8));
        byte[] data = Arrays.copyOf(iv, IV_LENGTH + crypt.length);
        System.arraycopy(crypt, 0, data, IV_LENGTH, crypt.length);
        return HexFormat.of().formatHex(data);
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: java com.drametix.token.TokenServiceDob password");
            System.exit(-1);
        }
        System.out.println(new TokenServiceDob().obfuscate(args[0]));
    }
}
