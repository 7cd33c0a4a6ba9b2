/*
 * Keeps per-thread AES encrypt and decrypt ciphers and an HMAC-SHA256 instance, each built from a
 * key and reused until the key changes. A thread must call initThreadState first, which gives it
 * empty holders. The refresh methods then fill those holders, the getters read them, and
 * clearThreadState drops them; CryptoWorkerThread brackets each job with the init and clear calls.
 * The refresh and getter methods are static synchronized, so they serialize across all threads on
 * the class lock even though each thread only touches its own values.
 */
package com.drametix.token.mtops;

import com.ingrian.security.nae.HmacSHA256;
import com.ingrian.security.nae.NAEAESCipher;
import com.ingrian.security.nae.NAESecretKey;
import com.ingrian.security.nae.NAESession;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

class ThreadCryptoState {
    /**
     * Last reset time in seconds since the epoch; it starts at 0, so the first refresh with a
     * nonzero expiry counts as expired.
     */
    private static final ThreadLocal keyTimestamp = new ThreadLocal();
    private static final ThreadLocal aesKeyRef = new ThreadLocal();
    private static final ThreadLocal macKeyRef = new ThreadLocal();
    private static final ThreadLocal aesEncryptCipherRef = new ThreadLocal();
    private static final ThreadLocal aesDecryptCipherRef = new ThreadLocal();
    private static ThreadLocal hmacRef = new ThreadLocal();

    /**
     * Without this call on the current thread, the ThreadLocals hold null and the refresh and
     * getter methods throw NullPointerException.
     */
    public static void initThreadState() {
        TmAsyncCryptoLogger.debug("ThreadLocal::init");
        keyTimestamp.set(new AtomicLong());
        aesKeyRef.set(new AtomicReference());
        macKeyRef.set(new AtomicReference());
        aesEncryptCipherRef.set(new AtomicReference());
        aesDecryptCipherRef.set(new AtomicReference());
        hmacRef.set(new AtomicReference());
    }
    
    public static void clearThreadState() {
        TmAsyncCryptoLogger.debug("ThreadLocal::clear");
        keyTimestamp.remove();
        aesKeyRef.remove();
        macKeyRef.remove();
        aesEncryptCipherRef.remove();
        aesDecryptCipherRef.remove();
        hmacRef.remove();
    }

    public static synchronized void refreshAesKey(NAESecretKey key) throws Exception {
        long expiry = 0;
        long now = 0;
        long reset = 0;
        boolean expired = false;
        
        NAESecretKey skey = null;
        
        // Expiry is in seconds, like now: for expiry 600, reset 1000 and now 1600 the difference
        // of 600 reaches it and the ciphers are rebuilt, while an expiry of 0 turns time-based
        // rebuilds off.
        expiry = NAESession.getKeyCacheExpiry();
        now = System.currentTimeMillis()/1000;
        
        skey = ((NAESecretKey)((AtomicReference)aesKeyRef.get()).get());
        AtomicLong timeStamp = ((AtomicLong)keyTimestamp.get());
        reset = timeStamp.get();
        
        // Ciphers are rebuilt once the key cache expiry has elapsed since the last reset
        if (expiry != 0 && (now - reset) >= expiry) {
            expired = true;
            TmAsyncCryptoLogger.debug("RESETTS=" + reset + "s, NOW=" + now + "s, EXPIRY=" + expiry + "s");
        }
        
        // A rebuild happens when the key has expired, when no key is stored yet, or when the
        // stored key's name does not match the new key's name; otherwise the existing ciphers are
        // kept.
        if (!(!expired && skey != null && (skey == null || skey.getName() == key.getName()))) {
            TmAsyncCryptoLogger.debug(new StringBuilder().append("AESRESET(").append("OLD=").append(TmAsyncCryptoLogger.getKey(skey)).append(")").append("(NEW=").append(TmAsyncCryptoLogger.getKey(key)).append(")").toString());
            java.security.SecureRandom securerandom = java.security.SecureRandom.getInstance("SHA1PRNG");
            NAEAESCipher iScipher = new NAEAESCipher("AES/CBC/PKCS5Padding");
            NAEAESCipher iSdescipher = new NAEAESCipher("AES/CBC/PKCS5Padding");
            // In the JCE Cipher constants, mode 1 is encrypt and mode 2 is decrypt; both ciphers
            // share one SHA1PRNG source.
            iScipher.engineInit(1, key, securerandom);
            iSdescipher.engineInit(2, key, securerandom);
            AtomicReference keyRef = (AtomicReference)aesKeyRef.get();
            AtomicReference encryptRef = (AtomicReference)aesEncryptCipherRef.get();
            AtomicReference decryptRef = (AtomicReference)aesDecryptCipherRef.get();
            keyRef.set(key);
            encryptRef.set(iScipher);
            decryptRef.set(iSdescipher);
            
            // The timestamp is reset only on a rebuild, so a rebuild caused by a key change also
            // restarts the expiry window.
            timeStamp.set(now);
            aesKeyRef.set(keyRef);
            aesEncryptCipherRef.set(encryptRef);
            aesDecryptCipherRef.set(decryptRef);
            keyTimestamp.set(timeStamp);
        } else {
            TmAsyncCryptoLogger.debug("AESKEEP(KEY=" + TmAsyncCryptoLogger.getKey(skey) + ")");
        }
    }

    /**
     * Unlike the AES refresh, no expiry applies here: the HMAC is rebuilt only when no key is
     * stored or the new key's name differs.
     */
    public static synchronized void refreshMacKey(NAESecretKey key) throws Exception {
        NAESecretKey skey = null;
        HmacSHA256 hmac = null;
        
        skey = ((NAESecretKey)((AtomicReference)macKeyRef.get()).get());
        
        if (skey == null || (skey != null && skey.getName() != key.getName())) {
            TmAsyncCryptoLogger.debug(new StringBuilder().append("MACRESET(").append("OLD=").append(TmAsyncCryptoLogger.getKey(skey)).append(")").append("(NEW=").append(TmAsyncCryptoLogger.getKey(key)).append(")").toString());
            hmac = new HmacSHA256(key);
            AtomicReference keyRef = (AtomicReference)macKeyRef.get();
            AtomicReference macRef = (AtomicReference)hmacRef.get();
            keyRef.set(key);
            macRef.set(hmac);
            
            macKeyRef.set(keyRef);
            hmacRef.set(macRef);
        } else {
            TmAsyncCryptoLogger.debug("MACKEEP(KEY=" + TmAsyncCryptoLogger.getKey(skey) + ")");
        }
    }

    /**
     * Returns null until refreshAesKey has run on this thread.
     */
    public static synchronized NAEAESCipher getAesEncryptCipher() {
        return (NAEAESCipher)((AtomicReference)aesEncryptCipherRef.get()).get();
    }
    
    public static synchronized NAEAESCipher getAesDecryptCipher() {
        return (NAEAESCipher)((AtomicReference)aesDecryptCipherRef.get()).get();
    }
    
    /**
     * Returns null until refreshMacKey has run on this thread.
     */
    public static synchronized HmacSHA256 getHmac() {
        return (HmacSHA256)((AtomicReference)hmacRef.get()).get();
    }
}
