package com.drametix.token.lock;

import com.ingrian.internal.ilc.IngrianLogger;
import com.drametix.token.TokenException;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

	/**
	 * Represents an NAE Token lock using the Task monitor mechanism. A
	 * simple Task is kicked off to lock and unlock the object. The thread
	 * is monitored in order to specify a time-out period. In the case of a 
	 * fault-tolerant implementation, the lock and unlock calls can be made
	 * with a zero (0) timeout so that the calls last a lifetime.
	 */
public class TaskMonitorLock {

		private static final IngrianLogger logger = new IngrianLogger("ingrian.token.TaskMonitorLock");
		
		public TaskMonitorLock(ThreadPoolExecutor executor, DatabaseMutex mutex) {
			this.executor = executor;
			this.mutex    = mutex;
		}
		
		/**
		 * Locks the object with zero (0) timeout
		 * @return true if successful
		 * @throws TokenException Thrown on any error condition
		 */
		public boolean lock() throws TokenException {
			// A zero timeout means the caller waits as long as the lock statement takes.
			return lock(0,TimeUnit.SECONDS);
		}
		
		/**
		 * Locks the object with given Timeout
		 * @param timeout The amount of time, see next parameter, to wait before
		 *        the TimeoutException is thrown
		 * @param tu The time unit of measurement, such as: TimeUnit.SECONDS
		 * @return true if successful
		 * @throws TokenException Thrown on any error condition
		 */
		public boolean lock(long timeout, TimeUnit tu) throws TokenException {
			
			// The statement runs on a pool thread so the caller can stop waiting after the timeout
			// while the database call continues.
			final AtomicBoolean settled = new AtomicBoolean(false);
			Future<Boolean> mutexTaskFuture =  executor.submit(new Callable<Boolean>() {
				public Boolean call() throws Exception {
					mutex.lock();
					if (!settled.compareAndSet(false, true)) {
						// the caller has already stopped waiting, so release the lock again
						mutex.unlock();
					}
					return true;
				}
			});

		    try  {
		    	boolean result = false;
		    	// Any timeout below 1, negative values included, waits without limit.
		    	if ( timeout < 1 ) {
		    	  result = mutexTaskFuture.get(); // no timeout						
		    	}
		    	else {
		    	  result = mutexTaskFuture.get(timeout, tu);	// timeout after this time                        						
		    	}
		        // The task only ever returns true, so this method returns true or throws.
		        return result;
		     } 
		    catch (Exception e) {
		        logger.error("lock", "Exception locking: " + describeFailure("locking", e));
		        // cancel(true) interrupts the pool thread. That alone does not stop a blocking
		        // JDBC call, so a lock taken after this method has thrown is released again.
		        mutexTaskFuture.cancel(true);
		        if (!settled.compareAndSet(false, true)) {
		            // the lock was already taken; release it without waiting
		            executor.submit(new Callable<Boolean>() {
		                public Boolean call() throws Exception {
		                    mutex.unlock();
		                    return true;
		                }
		            });
		        }
		        // A failure inside mutex.lock arrives wrapped in an ExecutionException, and is
		        // wrapped again here.
		        throw new TokenException(e);
		    }		      		    
		}
		
		/**
		 * Unlocks the object with zero (0) timeout
		 * @return true if successful
		 * @throws TokenException Thrown on any error condition
		 */
		public boolean unlock() throws TokenException {
			return unlock(0, TimeUnit.SECONDS);
		}
		
		/**
		 * Unlocks the object with given Timeout
		 * @param timeout The amount of time, see next parameter, to wait before
		 *        the TimeoutException is thrown
		 * @param tu The time unit of measurement, such as: TimeUnit.SECONDS
		 * @return true if successful
		 * @throws TokenException Thrown on any error condition
		 */
		public boolean unlock(long timeout, TimeUnit tu) throws TokenException {

			Future<Boolean> mutexTaskFuture =  executor.submit(new Callable<Boolean>() {
				public Boolean call() throws Exception {
					mutex.unlock();
					return true;
				}
			});

		    try  {
		    	boolean result = false;
		    	if ( timeout < 1 ) {
		    	  result = mutexTaskFuture.get(); // no timeout						
		    	}
		    	else {
		    	  result = mutexTaskFuture.get(timeout, tu);	// timeout after this time                        						
		    	}
		        return result;
		     } 
		    catch (Exception e) {
		        // Unlike lock, an unlock failure is rethrown without being logged here.
		        mutexTaskFuture.cancel(true);
		        throw new TokenException(e);
		    }		      			   
			
		}
		
		/**
		 * Closes the lock and its associated connection
		 */
		public void close() {
			
			mutex.close();
		}
		
		
		/**
		 * Creates a new ThreadPoolExecutor for accepting jobs for this
		 * lock mechanism.
		 * @param coreThreads The minumum number of threads to keep alive
		 * @param maximumThreads The maximum number of threads; also the queue capacity when the queue is bounded
		 * @param keepAliveThreads The number of seconds to keep threads alive before timeout
		 * @param unbounded Boolean indicating whether maximum thread should utilize an unbounded queue
		 * @return A configured ThreadPoolExecutor for this locking mechanism
		 */
		public static ThreadPoolExecutor createExecutorInstance(int coreThreads, int maximumThreads, long keepAliveThreads, boolean unbounded) {

			// the object to return
			ThreadPoolExecutor pool = null;

			// The bounded queue's capacity equals maximumThreads. For example, with core 2 and max
			// 4, four tasks can run and four wait before rejection. With the unbounded queue the
			// pool never grows past coreThreads, because the queue never fills.
			BlockingQueue sq = unbounded ? new LinkedBlockingQueue() : new ArrayBlockingQueue(maximumThreads);

			pool = new ThreadPoolExecutor(coreThreads, maximumThreads, keepAliveThreads, TimeUnit.SECONDS,
					sq,
					new RejectedExecutionHandler() {

				public void rejectedExecution(Runnable r,
						ThreadPoolExecutor executor) {

					try {

						logger.warn("rejectedExecution","Resubmitting job: " + r.getClass().getCanonicalName());
						// we want to re-submit failed jobs into the queue for processing
						executor.getQueue().put(r);

					} catch (InterruptedException e) {
						// An interrupted put drops the job, so the submitter is told the job was rejected.
						logger.warn("rejectedExecution","InterruptedException for job: " + r.getClass().getCanonicalName() + ": " + e.getLocalizedMessage());
						Thread.currentThread().interrupt();
						throw new java.util.concurrent.RejectedExecutionException(e);

					}
				}}
			);
			return pool;

		}// end createExecutorInstance
		
		
		
		// ************************************************************
		// ************************************************************
		// **********  PRIVATE UTILITIES  *****************************
		// ************************************************************
		// ************************************************************
		
		
		/**
		 * Helper method to make a cleaner message for each task error
		 * @param opnName name of the operation that failed
		 * @param e the exception thrown by the task
		 * @return the error message
		 */
	    private String describeFailure(String opnName, Exception e) {
	        String errMesg = "Execution exception executing task.";
	        // Future.get wraps task failures in ExecutionException, so a TokenException from the
	        // mutex falls to the last branch.
	        if (e instanceof TimeoutException) {
	            errMesg = "Sorry, took too long trying to " + opnName + " lock. Canceling: ";
	        } 
	        else if (e instanceof InterruptedException) {
	            errMesg = "Execution iterrupted. Canceling: ";            
	        } 
	        else {
	            String excpMesg = e.getLocalizedMessage();
	            if (excpMesg == null) {
	                errMesg = "Execution exception executing task.";
	            } 
	            else {
	                errMesg = "Execution exception executing task: " + excpMesg;
	            }
	        }    
	        return errMesg;
	    }		
		
		
		
		//******************************************************
		//***********  ATTRIBUTES  ***************************
		//******************************************************
		
		
		private DatabaseMutex mutex = null;
		private ThreadPoolExecutor executor = null;
		
		
}
