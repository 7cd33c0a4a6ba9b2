package com.drametix.token.mtops;

import com.ingrian.internal.ilc.IngrianLogger;
import com.drametix.token.TokenException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Manages workers using a ThreadPoolExecutor.
 * 
 * @see TmThreadOpManager
 * 
 */
public class TmThreadOpPoolManager extends TmThreadOpManager {
    /** Logger use for logging messages. */
    private static final IngrianLogger logger = new IngrianLogger(
            "ingrian.token.TmThreadOpPoolManager");

    /** Service to use for executing jobs */
    private ThreadPoolExecutor executor = null;

    /**
     * Factory method for creating a thread pool execturo to process the crypto operations.  A block queue can be set as 
     * bounded to the maximum size of the thread pool or it can be unbounded. 
     * 
     * @param coreSize
     * 		Number of threads to keep in the pool
     * @param maxSize
     * 		Max size of thread pool and queue if bounded
     * @param keepAliveTime
     * 		Time in seconds for thread to time out when not in use and queue is also empty
     * @param unboundedQueue
     * 		Set to true to make queue unbounded
     * @return
     * 		Thread pool executor for executing crypto operations
     */
    public static ThreadPoolExecutor createExecutorInstance(int coreSize, int maxSize, long keepAliveTime, boolean unboundedQueue) {
        logger.debug("createExecutorInstance",
                "Starting the thread pool service");
        // With a bounded queue, the queue holds at most maxSize jobs. With an unbounded queue the
        // pool never grows past coreSize, because ThreadPoolExecutor adds threads beyond the core
        // only when the queue refuses a task.
        return new ThreadPoolExecutor(coreSize, maxSize, keepAliveTime, TimeUnit.SECONDS, 
                unboundedQueue ?
                        new LinkedBlockingQueue<Runnable>()
                        :
                            new ArrayBlockingQueue<Runnable>(maxSize), new RejectedExecutionHandler() {

                    // Runs when both the pool and the bounded queue are full. It blocks the
                    // submitting thread until the queue has room instead of throwing.
                    @Override
                    public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
                        try {
                            logger.error("rejectedExecution", "Resubmitting job: " + r.getClass().getCanonicalName());

                            e.getQueue().put(r);
                        }
                        catch (InterruptedException ie) {
                            // If the wait is interrupted, the job is not queued and the
                            // submission is rejected so the caller does not wait on it.
                            logger.error("rejectedExecution", "InterruptedException for job: " + 
                                    r.getClass().getCanonicalName() + 
                                    ": " + ie.getLocalizedMessage());
                            Thread.currentThread().interrupt();
                            throw new RejectedExecutionException(ie);
                        }
                    }
                });
    }

    /**
     * Constructor for creating manager for executing crypto operations.
     * 
     * @param executor
     * 		Thread pool service
     * @param threadData
     *		Object for providing TM specific data and logic
     * @param numberOfPartitions
     * 		Number of threads to use
     * @param values
     * 		Data to prform crypto operations on
     * @param customData
     * 		Data to pass to implementing class for tracking crypto metadata
     */
    public TmThreadOpPoolManager(ThreadPoolExecutor executor, 
            TmCallableOp.TMThreadData threadData, 
            int numberOfPartitions, String[] values, String[] customData)  {
        super(threadData,numberOfPartitions,values,customData);
        this.executor = executor;
    }

    /**
     * Runs and waits for worker threads to completed.
     * 
     * @return
     * 		Processed data
     */
    @SuppressWarnings("unchecked")
    @Override
    public String[] runAndWait() throws TokenException {
        // The slices are kept so that their offsets can place each worker's result back into
        // outval.
        com.drametix.token.mtops.PartitionedValues.Slice slicedValue[] = new PartitionedValues.Slice[_numberOfPartitions];
        PartitionedValues.Slice slicedValData[] = new PartitionedValues.Slice[_numberOfPartitions];

        List thdList = new ArrayList();

        // All workers are submitted before any result is awaited, so the partitions run
        // concurrently.
        for ( int i = 0 ; i < _numberOfPartitions; i++) {
            slicedValue[i] = _sapValues.getSlice(i);
            slicedValData[i] = _sapCustomData.getSlice(i);

            // For empty input, or null or empty customData, the slice's values are null and are
            // passed to the worker as they are.
            Callable worker = _threadData.createWorker(slicedValue[i].values,slicedValData[i].values);
            Future cf = executor.submit(worker);
            thdList.add(cf);
        }

        String outval[] = new String[_values.length];

        int i = 0;
        boolean executeError = false;
        Exception exception = null;

        // Futures are read in submission order. Every future is awaited even after one fails, and
        // only the first exception is kept.
        Iterator thdIter = thdList.iterator();
        while (thdIter.hasNext()) {
            Future cf = (Future)thdIter.next();
            try {
                // The returned array replaces the slice's input. Its length decides how many
                // entries are written into outval at the slice's offset.
                slicedValue[i].values = (String[]) cf.get();
                _sapValues.mergeSlice(outval, slicedValue[i]);

                i++;
            }
            catch (InterruptedException ie) {
                logger.error("runAndWait", "Thread was interrupted: " + ie.getLocalizedMessage());
                executeError = true;
                if(exception == null) {
                    exception = ie;
                }
            }
            catch (ExecutionException ee) {
                executeError = true;
                logger.error("runAndWait", "Thread failed: " + ee.getLocalizedMessage());
                if(exception == null) {
                    exception = ee;
                }
            }
        }

        if(executeError) {
            // Only the first failure is reported. An ExecutionException is replaced by the
            // worker's own exception.
            throw new TokenException(unwrapCause(exception));
        }

        return outval;
    }

    /**
     * Unwrap the cause from exception.
     * 
     * @param e
     * 		Exception to unwrap
     * 
     * @return
     * 		The cause
     */
    private Throwable unwrapCause(Throwable e) {
        // Unwraps only one level. An exception without a cause is returned as it is.
        Throwable exException = null;
        if(e.getCause()!= null) {
            //Exception is wrapped.Retrive the actual cause
            exException = e.getCause();
        } 
        else {
            //Not wrapped; use the exception itself
            exException = e;
        }

        return exException;
    }
}
