/*
 * Checks vault locking on MariaDB. A lock object made by TokenVaultManager is locked through
 * TaskMonitorLock or TaskMonitorLockManager, and a second JDBC session probes whether it can take
 * a write lock on the same table. Each test builds its own manager and executor, then shuts the
 * executor down and closes the manager in finally.
 */
package com.drametix.token.lock;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.jupiter.api.Test;

import com.drametix.token.TokenException;
import com.drametix.token.TokenVaultManager;
import com.drametix.token.Vaults;

/**
 * TaskMonitorLockManager with DatabaseMutex locks take and release a lock object that
 * TokenVaultManager.createLockableObject made on MariaDB, as a multi-site setup locks a vault.
 */
public class TaskMonitorLockManagerTest {
	static final String LOCK_OBJECT = "T5_LOCKOBJ_lock";

	static TokenVaultManager manager() throws Exception {
		TokenVaultManager tvm = new TokenVaultManager(System.getProperty("com.drametix.token.DatabaseLibraryPath"), "MySQL");
		tvm.initialize("127.0.0.1", "3306", "tokenvault", "MySQL", null, null, "60");
		tvm.setCredentials(Vaults.DB_USER, Vaults.DB_PASSWORD);
		return tvm;
	}

	static Connection db() throws SQLException {
		return DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/tokenvault", Vaults.DB_USER, Vaults.DB_PASSWORD);
	}

	/** Another session tries to lock the object, waiting at most a second. */
	static boolean othersCanLock() throws SQLException {
		try (Connection c = db(); Statement s = c.createStatement()) {
			// A 1-second lock_wait_timeout makes LOCK TABLES fail fast instead of waiting while
			// the table is held.
			s.execute("SET SESSION lock_wait_timeout = 1");
			try {
				// A failure to take the write lock is read as another session holding it; on
				// success the lock is dropped at once, so the probe leaves none behind.
				s.execute("LOCK TABLES " + LOCK_OBJECT + " WRITE");
			} catch (SQLException e) {
				return false;
			}
			s.execute("UNLOCK TABLES");
			return true;
		}
	}

	@Test
	void locksAndUnlocksALockObjectOfTheVault() throws Exception {
		TokenVaultManager tvm = manager();
		ThreadPoolExecutor executor = TaskMonitorLock.createExecutorInstance(1, 4, 10, false);
		try (Connection c = db()) {
			// Dropped first so that createLockableObject starts with no table.
			c.createStatement().execute("DROP TABLE IF EXISTS " + LOCK_OBJECT);
			tvm.createLockableObject(null, LOCK_OBJECT);
			TaskMonitorLockManager locks = new TaskMonitorLockManager(executor, new TaskMonitorLockManager.Behavior());
			// The lock uses its own checked-out connection; table locks belong to a session, so
			// othersCanLock's session is kept out only while that connection holds the lock.
			locks.add(tvm.getLockObjectSql(LOCK_OBJECT), tvm.getUnlockObjectSql(LOCK_OBJECT), tvm.checkoutConnection());
			assertTrue(othersCanLock());
			locks.lock();
			assertFalse(othersCanLock());
			locks.unlock();
			assertTrue(othersCanLock());
			locks.closeAll();
		} finally {
			executor.shutdown();
			tvm.close();
		}
	}

	@Test
	void aLockOnAMissingObjectFails() throws Exception {
		TokenVaultManager tvm = manager();
		ThreadPoolExecutor executor = TaskMonitorLock.createExecutorInstance(1, 4, 10, false);
		// A DatabaseMutex on a table that does not exist; lock fails with the SQL it tried.
		TaskMonitorLock lock = new TaskMonitorLock(executor, new DatabaseMutex(tvm.getLockObjectSql("T5_NO_SUCH_lock"),
				tvm.getUnlockObjectSql("T5_NO_SUCH_lock"), tvm.checkoutConnection()));
		try {
			TokenException e = assertThrows(TokenException.class, () -> lock.lock());
			assertTrue(e.getMessage().contains("Failed executing: LOCK TABLES T5_NO_SUCH_lock"), e.getMessage());
		} finally {
			lock.close();
			executor.shutdown();
			tvm.close();
		}
	}

	@Test
	void aFailedLockStopsTheManagerWhenFailureIsFatal() throws Exception {
		TokenVaultManager tvm = manager();
		ThreadPoolExecutor executor = TaskMonitorLock.createExecutorInstance(1, 4, 10, false);
		TaskMonitorLockManager locks = new TaskMonitorLockManager(executor, new TaskMonitorLockManager.Behavior());
		locks.add(tvm.getLockObjectSql("T5_NO_SUCH_lock"), tvm.getUnlockObjectSql("T5_NO_SUCH_lock"), tvm.checkoutConnection());
		try {
			// Through the manager with a default Behavior, the same failure surfaces as
			// IllegalStateException rather than TokenException.
			assertThrows(IllegalStateException.class, () -> locks.lock());
		} finally {
			locks.closeAll();
			executor.shutdown();
			tvm.close();
		}
	}
}
