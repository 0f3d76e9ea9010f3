/*
 * Pairs a status and a message with a single Opportunity as its data, all set once in the
 * constructor and only read back through getters.
 */
package com.lanvotix.salesforce.model;

public class SFOpportunityResult {
	private String status;
	private String message;
	private Opportunity data;

	public SFOpportunityResult(String status, String message, Opportunity data) {
		this.status = status;
		this.message = message;
		this.data = data;
	}

	public String getStatus() {
		return status;
	}
	public String getMessage() {
		return message;
	}
	public Opportunity getData() {
		return data;
	}
}
