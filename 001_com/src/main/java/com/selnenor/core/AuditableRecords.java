/*
 * Holds who created a record and who last changed it, and when, as user id strings and SQL
 * timestamps for subclasses to carry. Nothing here fills these values in: each one stays null
 * until a caller sets it, and the setters store exactly what they are given.
 */
package com.selnenor.core;

import java.sql.Timestamp;

public abstract class AuditableRecords {

	private String createdUserId;
	private Timestamp createdTimestamp;
	private String lastUpdatedUserId;
	private Timestamp lastUpdatedTimestamp;


	public String getCreatedUserId() {
		return this.createdUserId;
	}

	public void setCreatedUserId(String createdUserId) {
		this.createdUserId = createdUserId;
	}

	public Timestamp getCreatedTimestamp() {
		return this.createdTimestamp;
	}

	public void setCreatedTimestamp(Timestamp createdTimestamp) {
		this.createdTimestamp = createdTimestamp;
	}

	public String getLastUpdatedUserId() {
		return this.lastUpdatedUserId;
	}

	public void setLastUpdatedUserId(String lastUpdatedUserId) {
		this.lastUpdatedUserId = lastUpdatedUserId;
	}

	public Timestamp getLastUpdatedTimestamp() {
		return this.lastUpdatedTimestamp;
	}

	public void setLastUpdatedTimestamp(Timestamp lastUpdatedTimestamp) {
		this.lastUpdatedTimestamp = lastUpdatedTimestamp;
	}

}
