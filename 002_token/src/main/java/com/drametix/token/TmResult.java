package com.drametix.token;

/** Class that is returned to the user in cases where statuses, row errors or batch errors are possible.<br><br> 
 * Here are the following possible states.</br>
 * StatusOk: Indicates that operations were successful, all members of TmResult are null except statusType<br>
 * StatusBatchError: Indicates that the batch operation failed. No operations were successful in the batch. Only 
 * batchErrorMessage is populated to indicate the error that caused the failure.<br> 
 * StatusRowError: Indicates that some operations in the batch were successful. The position of the output array
 * matches the position of the input array. Rows that failed will have a null at the index in the output array
 * and will have the index of the row in the batch that failed and the corresponding error message.
 * If a row succeed as indicated by having a non null value in the output array, then the corresponding errorMessage
 * will be null. If a row failed as indicated by having a null value in the output array, then the corresponding
 * errorMessage for that row will be non null. Rows that failed will have a null at the index in the output array
 * and will have the index of the row in the batch that failed and the corresponding error message.
 *  
 */
public class TmResult {
	
	// operation status types
	public static final int STATUS_OK=0;
	/**
	 * statusType is compared to these ints by unboxing. Setting the public field to null makes the
	 * getStatus* checks throw NullPointerException.
	 */
	public static final int STATUS_BATCH=1;
	public static final int STATUS_ROW=2;
	
	// the valid status types that help indicate how to parse error messages
	public Integer statusType=STATUS_OK;
	
	// error messages that accompany row errors
	public Integer[] errorIndex=null;
	public String[] errorMessage=null;
	public String[] output=null;
	
	// the error message that accompanies a batch error
	public String batchErrorMessage=null;
	
	/**
	 * Clears the row fields so only the batch message remains, matching the StatusBatchError
	 * state.
	 */
	public void setBatchError(String errorMessage) {
			this.statusType=STATUS_BATCH;
			this.errorIndex=null;
			this.errorMessage=null;
			this.output=null;
			this.batchErrorMessage=errorMessage;
	}
	
	/**
	 * Same as getBatchErrorMessage.
	 */
	public String getBatchError() {
		return getBatchErrorMessage();
	}
	
	public Integer getStatusType() {
		return this.statusType;
	}

	public Boolean getStatusOk() {
		return this.statusType==STATUS_OK;
	}

	public Boolean getStatusBatchError() {
		return this.statusType==STATUS_BATCH;
	}
	
	public Boolean getStatusRowError() {
		return this.statusType==STATUS_ROW;
	}
	
	public String getBatchErrorMessage() {
		return this.batchErrorMessage;
	}
	
	public Integer[] getErrorIndex() {
		return this.errorIndex;
	}
	
	public String[] getErrorMessage() {
		
		return this.errorMessage;
	}
	
	/**
	 * Returns the stored array, not a copy.
	 */
	public String[] getOutput() {
		return this.output;
	}
}
