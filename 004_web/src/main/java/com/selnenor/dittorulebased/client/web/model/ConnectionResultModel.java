/*
 * Holds the outcome of a connection check as a status flag plus two texts, one for the record
 * count and one for the field names, all preset to failure values.
 */
package com.selnenor.dittorulebased.client.web.model;

public class ConnectionResultModel {
    
    /**
     * These defaults mean a model that is never filled in reads as a failed check with placeholder
     * messages, not as nulls.
     */
    private Boolean status = false;
	private String totalRecords = "Not Found Any Records!";
	private String fieldNames = "Not Found Any Fields!";

	public Boolean getStatus() {
		return status;
	}

	public void setStatus(Boolean status) {
		this.status = status;
	}

	public String getTotalRecords() {
		return totalRecords;
	}

	public void setTotalRecords(String totalRecords) {
		this.totalRecords = totalRecords;
	}

	public String getFieldNames() {
		return fieldNames;
	}

	public void setFieldNames(String fieldNames) {
		this.fieldNames = fieldNames;
	}
}
