/*
 * Management interface for TokenServiceInfo. Under the standard MBean naming rule each getter
 * becomes a read-only attribute; for example, getThreadPoolActiveCount appears as
 * ThreadPoolActiveCount.
 */
package com.drametix.token.tmbeans;

public interface TokenServiceInfoMBean {

	public String getTokenManagerVersion();

	public int getTVMStatementCacheSize();

	public int getThreadPoolActiveCount();

	public int getThreadPoolPoolSize();

	public int getThreadPoolRemainingQueueCapacity();

	public int getBatchInsertOpsPerSecond();

	public int getBatchGetOpsPerSecond();

	public int getBatchGetTokenOpsPerSecond();

	public int getBatchGetTokensByDateOpsPerSecond();

	public int getBatchMaskOpsPerSecond();

	public long getInsertCollisionsCount();

}
