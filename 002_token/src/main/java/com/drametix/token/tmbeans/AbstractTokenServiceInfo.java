/*
 * Gives the Token Manager one type for its statistics object by joining the read-only JMX
 * attributes with the write-side setters. BeanFactory.create returns either a registered
 * TokenServiceInfo or a do-nothing NullInfo through this type, so callers update rates and
 * counters without checking which one they hold.
 */
package com.drametix.token.tmbeans;

public abstract class AbstractTokenServiceInfo implements TokenServiceInfoMBean, InfoSetters {

	public abstract void setBatchInsertOpsPerSecond(int ops);
	public abstract void setBatchGetOpsPerSecond(int ops);
	public abstract void setBatchGetTokenOpsPerSecond(int ops);
	public abstract void setBatchGetTokensByDateOpsPerSecond(int ops);
	public abstract void setMaskOpsPerSecond(int ops);
	public abstract String getTokenManagerVersion();
	public abstract int getTVMStatementCacheSize();
	public abstract int getThreadPoolActiveCount();
	public abstract int getThreadPoolPoolSize();
	public abstract int getThreadPoolRemainingQueueCapacity();
	public abstract int getBatchInsertOpsPerSecond();
	public abstract int getBatchGetOpsPerSecond();
	public abstract int getBatchGetTokenOpsPerSecond();
	public abstract int getBatchGetTokensByDateOpsPerSecond();
	public abstract int getBatchMaskOpsPerSecond();
	public abstract long getInsertCollisionsCount();
	public abstract void addToInsertCollisionsCount(int num);
	
}
