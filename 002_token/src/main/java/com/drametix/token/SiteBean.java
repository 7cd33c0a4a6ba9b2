package com.drametix.token;

import java.io.Serializable;

/**
 * Result of an operation at one site: status, error message, site ID and
 * number of rows updated.
 */

public final class SiteBean implements Serializable {

	public static final String STATUS_OK = "SUCCESS";
	public static final String STATUS_FAIL = "FAILURE";

	/**
	 * Defaults to success with "N/A" as the message. Callers change them only on failure and
	 * compare status case-insensitively against STATUS_FAIL.
	 */
	private String status = STATUS_OK;
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
		}
	public String getErrorMessage() {
		return errorMessage;
	}
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	private String errorMessage = "N/A";
	private int siteID;
	private int rowsUpdated;

	public void setSiteID(int i) {
		siteID = i;
	}
	public void setRowsUpdated(int i) {
		rowsUpdated = i;
	}

	public int getSiteID() {
		return siteID;
	}
	public int getRowsUpdated() {
		return rowsUpdated;
	}
}
