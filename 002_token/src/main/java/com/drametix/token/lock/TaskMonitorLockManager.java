package com.drametix.token.lock;

import com.ingrian.internal.ilc.IngrianLogger;
import com.drametix.token.TokenException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * This helper class manages a list of locks. The behavior of the locks are
 * simply created based on a base behavior. This class is for convenience.
 */
public class TaskMonitorLockManager {

		private static final IngrianLogger logger = new IngrianLogger("ingrian.token.TaskMonitorLockManager");
				
		
		/**
		 * Creates a new list of locks based on the given executor 
		 * for job submission and the base behavior for the locking 
		 * mechanism
		 * @param executor ThreadPoolExecutor used for job submission
		 * @param behavior Behavior class for the locks contained within
		 * @see TaskMonitorLock#createExecutorInstance
		 */
		public TaskMonitorLockManager(ThreadPoolExecutor executor, Behavior behavior) {
						
			// A negative count uses the default capacity. The number only presizes the list and
			// does not cap it.
			this.locks    = behavior.numberOfLocks < 0 ? new ArrayList() : new ArrayList(behavior.numberOfLocks);
			this.executor = executor;
			this.behavior = behavior;			
		}
		
		/**
		 * Creates a new TaskMonitorLock from the given parameters and adds it to
		 * this list of locks.
		 * @param lock SQL statement to use to lock
		 * @param unlock SQL statement to use to unlock
		 * @param connection a Connection used SOLELY FOR the lock in the proper database
		 * @throws TokenException On any error condition
		 */
		public void add(String lock, String unlock, Connection connection) throws TokenException {
			
			
	    	// Each lock gets its own mutex and connection, but all locks share the one executor.
	    	DatabaseMutex mutex= new DatabaseMutex(lock, unlock, connection);
			TaskMonitorLock l = new TaskMonitorLock(executor, mutex);

	    	locks.add(l);

					}// end add
		
		/**
		 * Closes all locks in this list, but does not remove them from this list
		 */
		public void closeAll() {
			
			// The locks stay in the list. With their connections closed and nulled, later lock and
			// unlock calls do nothing.
			for ( Iterator it = locks.iterator(); it.hasNext(); ) {
				TaskMonitorLock dbl = (TaskMonitorLock) it.next();
				dbl.close();
			}
		}
		
		/**
		 * Unlocks and then removes all locks from this list. This does not close anything.
		 */
		public void removeAll() {
			
			for ( Iterator it = locks.iterator(); it.hasNext(); ) {
				TaskMonitorLock dbl = (TaskMonitorLock) it.next();
				try {
					// 1000 microseconds is a 1 ms wait per lock. A timeout is logged and the list
					// is still cleared.
					dbl.unlock(1000, TimeUnit.MICROSECONDS);
				}
				catch(Exception e) {
					logger.error("removeAll", "Exception unlocking: " + e.getLocalizedMessage());
				}
			}
			locks.clear();
		}// end removeAll
		
		/**
		 * Locks all the locks contained in this list.
		 */
		public void lock() {
			
			for ( Iterator it = locks.iterator(); it.hasNext(); ) {
				TaskMonitorLock l = (TaskMonitorLock) it.next();
				try {
					// Locks are taken one after another. With the 30000 ms default, n unreachable
					// locks can hold this loop for n times 30 s, and one failure stops the rest
					// only when failureToConnectIsFatal is set.
					l.lock(behavior.connectionTimeoutMs, TimeUnit.MILLISECONDS);
				}
				catch(Exception e) {
					logger.warn("lock", "TIMED-OUT!!! ( " + l.toString() + " )");
					// release whatever the failed attempt may hold
					try {
						// This releases the lock in case the cancelled lock task still got
						// through. It can wait up to the same timeout again.
						l.unlock(behavior.connectionTimeoutMs, TimeUnit.MILLISECONDS);
					}
					catch(Exception e1) {
						logger.warn("lock","Exception unlocking: " + e1.getLocalizedMessage());
					}
					if (behavior.failureToConnectIsFatal) {
						// release the locks already taken before giving up
						for ( Iterator held = locks.iterator(); held.hasNext(); ) {
							TaskMonitorLock h = (TaskMonitorLock) held.next();
							if (h == l) break;
							try {
								h.unlock(behavior.connectionTimeoutMs, TimeUnit.MILLISECONDS);
							}
							catch(Exception e2) {
								logger.warn("lock","Exception unlocking: " + e2.getLocalizedMessage());
							}
						}
						throw new IllegalStateException("Unable to obtain lock ( " + l.toString() + " )", e);
					}
				}
			}// end for 
		}
		
		/**
		 * Unlocks all the locks contained in this list.
		 */
		public void unlock() {
			
			for ( Iterator it = locks.iterator(); it.hasNext(); ) {
				
				TaskMonitorLock l = (TaskMonitorLock) it.next();
				try {
					// Failures are only logged, so one bad lock does not leave the others held.
					l.unlock(behavior.connectionTimeoutMs, TimeUnit.MILLISECONDS);
				}
				catch(Exception e) {
					logger.warn("unlock", "Exception unlocking: " + e.getLocalizedMessage());
				}
			}
		}
		
		
		
		
		
		//******************************************************
		//***********  ATTRIBUTES  ***************************
		//******************************************************
		
		
		
		private List locks = null;
		private ThreadPoolExecutor executor = null;
		private Behavior behavior = null;
		
		
		
	/**
	 * Places the behavior of the locking mechanism under a single umbrella.
	 */
	public static class Behavior {

		/**
		 * how long to wait before timing-out
		 */
		public int connectionTimeoutMs = 30000;
		/**
		 * how many locks are expected, used to size the list of locks;
		 * a negative value means not specified
		 */
		public int numberOfLocks = -1;
		/**
		 * whether or not any attempt to connect to a lock
		 * is fatal, ie. whether the "lock" is useless to us
		 * if a connection cannot be obtained.
		 */
		public boolean failureToConnectIsFatal = true;
	}
		
}
