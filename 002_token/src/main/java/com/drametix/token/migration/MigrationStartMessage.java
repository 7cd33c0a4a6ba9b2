package com.drametix.token.migration;

/********************************************************************************
 * Data Masking Lab - MigrationStartMessage
 * Message to tell what kind of data is about to be migrated
 * 
 ******************************************************************************/	
class MigrationStartMessage extends Message {
	/**
	 * Both fields are set only in the constructor and never changed. rowCount is approximate and
	 * may be null.
	 */
	private String tableName = null;
	private Long rowCount = null;

	/**
	 * Constructor
	 * @param tableName Name of the table
	 * @param rowCount Approx number of rows this will encompass
	 */
	public MigrationStartMessage(String tableName, Long rowCount) {
		// The MigrationStartMessage type lets receivers tell this message apart before casting.
		super(MessageType.MigrationStartMessage);
		this.tableName = tableName;
		this.rowCount = rowCount;
	}
	
	/**
	 * Read a row count
	 * @return a row count
	 */
	public Long getRowCount() {
		return this.rowCount;
	}
	
	/**
	 * Read the table name
	 * @return a table name
	 */
	public String getTableName() {
		return this.tableName;
	}
}
