package com.drametix.token.mtops;

import java.util.concurrent.Callable;

/**
 * Callable crypto operation run by TmThreadOpManager on one slice of the data.
 * 
 * @see TmThreadOpPoolManager
 */
public abstract class TmCallableOp {
    /**
     * Provides the TM specific data and logic: creates the worker for each slice.
     */
    public interface TMThreadData {
        /**
         * Creates the worker for one slice. Its call() returns a String[] with one entry per
         * value of the slice, which is merged back at the slice's offset.
         * 
         * @param values
         * 		Slice of the data to process (null for empty input)
         * @param customData
         * 		Matching slice of the custom data (null when there is none)
         * @return
         * 		The worker to run
         */
        Callable createWorker(String[] values, String[] customData);
    }
}
