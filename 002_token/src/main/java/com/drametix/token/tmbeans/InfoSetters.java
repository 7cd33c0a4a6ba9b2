/*
 * Write-side of the statistics object. It is kept out of TokenServiceInfoMBean so that the JMX
 * management interface built from that interface carries no setters.
 */
package com.drametix.token.tmbeans;

public interface InfoSetters {
	public abstract void setBatchInsertOpsPerSecond(int batchInsertOpsPerSecond);
	public abstract void setBatchGetOpsPerSecond(int batchGetOpsPerSecond);
	public abstract void setBatchGetTokenOpsPerSecond(int batchGetTokenOpsPerSecond);
	public abstract void setBatchGetTokensByDateOpsPerSecond(int batchGetTokensByDateOpsPerSecond);
	public abstract void setMaskOpsPerSecond(int maskOpsPerSecond);
	public abstract void addToInsertCollisionsCount(int num);
}
