package com.drametix.token.mtops;

/**
 * Executor that is thread aware and can provide specialized functionality for each worker thread.
 * 
 * @see WorkerThreadFactory
 * 
 */ 
class CryptoWorkerThread extends Thread {
    /**
     * Constructor.
     * 
     * @param r
     * 		Job to run
     * 
     * @throws Exception 
     * 		Exception that may occur when creating the thread
     */
    public CryptoWorkerThread(Runnable r) throws Exception {
        super(r);
        TmAsyncCryptoLogger.debug("Created thread: " + getName());
    }

    /**
     * Sets up the per-thread crypto state, runs the job and then clears the state.
     */
    @Override
    public void run() {
        // Set up here on the worker thread itself, because ThreadLocal values set in the
        // constructor would belong to the creating thread.
        ThreadCryptoState.initThreadState();

        TmAsyncCryptoLogger.debug("run");
        super.run();

        ThreadCryptoState.clearThreadState();
    }
}
