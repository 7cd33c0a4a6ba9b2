package com.drametix.token.mtops;

import com.ingrian.security.nae.NAESecretKey;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs crypto operations on CryptoWorkerThreads, which keep their keys, ciphers and HMAC in
 * ThreadCryptoState between jobs. Used when the session does its crypto locally.
 * 
 * @see WorkerThreadFactory
 */
public class TmAsyncCrypto {
    /**
     * Operation enumeration.
     * 
     */
    public enum Operation {
      /**
       * Unknown.
       */
      Unknown,
      /**
       * Encrypt.
       */
      Encrypt,
      /**
       * MAC.
       */
      Mac,
      /**
       * Encrypt and MAC.
       */
      EncryptAndMac,
      /**
       * Decrypt.
       */
      Decrypt
    }

    /**
     * Output of an operation.
     */
    public static class Result {
        private final byte[][] mac;

        Result(byte[][] mac) {
            this.mac = mac;
        }

        /**
         * @return The MAC of each input, in input order
         */
        public byte[][] getMac() {
            return mac;
        }
    }

    /** Worker threads; a thread idle for 60 seconds ends and clears its crypto state. */
    private ExecutorService executor = null;

    /**
     * Constructor.
     */
    public TmAsyncCrypto() {
        executor = Executors.newCachedThreadPool(new WorkerThreadFactory());
    }

    /**
     * Computes the HMAC-SHA256 of each value on a worker thread and waits for the result.
     * 
     * @param values
     * 		Data to MAC
     * @param key
     * 		HMAC key
     * @return
     * 		The result holding the MACs
     * @throws Exception
     * 		The exception thrown by the worker
     */
    public Result mac(final byte[][] values, final NAESecretKey key) throws Exception {
        TmAsyncCryptoLogger.debug(Operation.Mac + ": " + values.length + " values");
        try {
            return executor.submit(new Callable<Result>() {
                @Override
                public Result call() throws Exception {
                    ThreadCryptoState.refreshMacKey(key);
                    return new Result(ThreadCryptoState.getHmac().doFinalBulk(values));
                }
            }).get();
        }
        catch (ExecutionException e) {
            // Rethrow the worker's own exception.
            if (e.getCause() instanceof Exception) {
                throw (Exception)e.getCause();
            }
            throw e;
        }
    }

    /**
     * Stops the worker threads once their running jobs are done.
     */
    public void close() {
        executor.shutdown();
    }
}
