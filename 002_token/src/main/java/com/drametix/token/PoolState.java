/*
 * Holds one manager's c3p0 data source and the millisecond time its pool was first seen broken,
 * where zero means no outage is being tracked.
 */
package com.drametix.token;

import javax.sql.DataSource;

class PoolState
{

	private DataSource dataSource = null;
	private long downSince = 0;
	
	public PoolState(){
		

	}
	
	public void setDownSince(long downSince) {
		this.downSince = downSince;
	}
	
	public long getDownSince() {
		return downSince;
	}
	
	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}
	
	public DataSource getDataSource() {
		return dataSource;
	}
}
