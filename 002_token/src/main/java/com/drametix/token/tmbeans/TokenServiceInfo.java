/*
 * Holds live statistics that BeanFactory registers as com.drametix.token:type=TokenServiceInfo.
 * Thread-pool and TVM figures are read on demand from the executor and TokenServiceImpl given to
 * the constructor. The per-second rates and the collision total are pushed in through the
 * InfoSetters methods and kept in fields. Setters synchronize on this instance, while getters read
 * without locking.
 */
package com.drametix.token.tmbeans;

import com.ingrian.internal.ilc.IngrianLogger;
import com.drametix.token.TokenService;
import com.drametix.token.TokenServiceImpl;

import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

public class TokenServiceInfo extends AbstractTokenServiceInfo {

	private final TokenServiceImpl service;

	private final ThreadPoolExecutor pool;

	private int batchInsertOpsPerSecond = 0;

	private int batchGetOpsPerSecond = 0;

	private int batchGetTokenOpsPerSecond = 0;

	private int batchGetTokensByDateOpsPerSecond = 0;

	private int maskOpsPerSecond = 0;

	/**
	 * Volatile so that the unlocked getter sees the latest total and reads the long in one piece.
	 * The += in addToInsertCollisionsCount still relies on the lock, because volatile does not
	 * make it atomic.
	 */
	private volatile long insertCollisionsCount = 0;

	private static final IngrianLogger logger = new IngrianLogger(
			"ingrian.token.tmbeans.TokenServiceInfo");

	public TokenServiceInfo(final TokenServiceImpl service,
			final ThreadPoolExecutor pool) {
		this.service = service;
		this.pool = pool;
	}

	public String getTokenManagerVersion() {
		return TokenService.getVersion();
	}

	public int getTVMStatementCacheSize() {
		try {
			// tvmCtrl gets a request map and the answer is read back from that same map under
			// StatementCacheSize, so tvmCtrl must write the size there.
			HashMap<String, String> parameters = new HashMap<String, String>(1);
			parameters.put("getStatementCacheSize", "getStatementCacheSize");
			service.tvmCtrl(parameters);
			return Integer
					.valueOf(parameters.get("StatementCacheSize"));
		} catch (Exception e) {
			// A missing StatementCacheSize key makes Integer.valueOf(null) throw
			// NumberFormatException. That lands here like any tvmCtrl failure, and the method
			// returns 0.
			logger.error("getTVMStatementCacheSize",
					"Unable to return cache size: " + e.getLocalizedMessage());
		}
		return 0;
	}

	public int getThreadPoolActiveCount() {
		return pool.getActiveCount();
	}

	public int getThreadPoolPoolSize() {
		return pool.getPoolSize();
	}

	public int getThreadPoolRemainingQueueCapacity() {
		BlockingQueue<Runnable> queue = pool.getQueue();
		if (queue != null) {
			return queue.remainingCapacity();
		}
		return 0;
	}

	public synchronized void setBatchInsertOpsPerSecond(
			int batchInsertOpsPerSecond) {
		this.batchInsertOpsPerSecond = batchInsertOpsPerSecond;
	}

	public int getBatchInsertOpsPerSecond() {
		return batchInsertOpsPerSecond;
	}

	public synchronized void setBatchGetOpsPerSecond(int batchGetOpsPerSecond) {
		this.batchGetOpsPerSecond = batchGetOpsPerSecond;
	}

	public int getBatchGetOpsPerSecond() {
		return batchGetOpsPerSecond;
	}

	public synchronized void setBatchGetTokenOpsPerSecond(
			int batchGetTokenOpsPerSecond) {
		this.batchGetTokenOpsPerSecond = batchGetTokenOpsPerSecond;
	}

	public int getBatchGetTokenOpsPerSecond() {
		return batchGetTokenOpsPerSecond;
	}

	public synchronized void setBatchGetTokensByDateOpsPerSecond(
			int batchGetTokensByDateOpsPerSecond) {
		this.batchGetTokensByDateOpsPerSecond = batchGetTokensByDateOpsPerSecond;
	}

	public int getBatchGetTokensByDateOpsPerSecond() {
		return batchGetTokensByDateOpsPerSecond;
	}

	public synchronized void setMaskOpsPerSecond(int maskOpsPerSecond) {
		this.maskOpsPerSecond = maskOpsPerSecond;
	}

	/**
	 * Returns the value stored by setMaskOpsPerSecond.
	 */
	public int getBatchMaskOpsPerSecond() {
		return maskOpsPerSecond;
	}

	public long getInsertCollisionsCount() {
		return insertCollisionsCount;
	}

	@Override
	public synchronized void addToInsertCollisionsCount(int num) {
		this.insertCollisionsCount += num;
	}

}
