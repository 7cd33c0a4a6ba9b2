/*
 * Do-nothing implementation that BeanFactory.create returns when the com.drametix.token.MBean
 * property is n or no, or when creating or registering the real bean throws. Every setter discards
 * its value and every getter returns 0, so callers can record statistics unconditionally.
 */
package com.drametix.token.tmbeans;

/**
 * A null MBean. It is just a placeholder in case the user doesn't want to use
 * MBeans.
 */
public class NullInfo extends AbstractTokenServiceInfo {

	public void setBatchGetOpsPerSecond(int batchGetOpsPerSecond) {		
	}

	public void setBatchGetTokenOpsPerSecond(int batchGetTokenOpsPerSecond) {
	}

	public void setBatchGetTokensByDateOpsPerSecond(
			int batchGetTokensByDateOpsPerSecond) {		
	}

	public void setBatchInsertOpsPerSecond(int batchInsertOpsPerSecond) {		
	}

	public void setMaskOpsPerSecond(int maskOpsPerSecond) {		
	}

	/**
	 * Unlike the other getters, this returns null, so any code that reads the version must allow
	 * for null.
	 */
	public String getTokenManagerVersion() {
		return null;
	}

	public int getTVMStatementCacheSize() {
		return 0;
	}

	public int getThreadPoolActiveCount() {
		return 0;
	}

	public int getThreadPoolPoolSize() {
		return 0;
	}

	public int getThreadPoolRemainingQueueCapacity() {
		return 0;
	}

	public int getBatchInsertOpsPerSecond() {
		return 0;
	}

	public int getBatchGetOpsPerSecond() {
		return 0;
	}

	public int getBatchGetTokenOpsPerSecond() {
		return 0;
	}

	public int getBatchGetTokensByDateOpsPerSecond() {
		return 0;
	}

	public int getBatchMaskOpsPerSecond() {
		return 0;
	}

	public long getInsertCollisionsCount() {
		return 0;
	}

	@Override
	public void addToInsertCollisionsCount(int num) {		
	}

}
