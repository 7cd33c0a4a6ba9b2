/*
 * Creates CryptoWorkerThread instances so that pooled jobs run with their per-thread crypto state
 * set up and then cleared.
 */
package com.drametix.token.mtops;

import java.util.concurrent.ThreadFactory;

/**
 * Factory class for creating execution unit for crypto operations.
 * 
 */ 
class WorkerThreadFactory implements ThreadFactory {
    /**
     * Constructor.
     */
    public WorkerThreadFactory() {
        super();
    }

    @Override
    public CryptoWorkerThread newThread(Runnable r) {
        CryptoWorkerThread t = null;
        try {
            t = new CryptoWorkerThread(r);
        }
        catch(Exception e) {
            // Only the message is kept; the checked exception is rethrown unchecked because
            // newThread cannot declare it.
            throw new RuntimeException(e.getLocalizedMessage());
        }
        return t;
    }    
}
