/*
 * Carries a status, a message and a string-to-string data map, all set once in the constructor and
 * only read back through getters.
 */
package com.lanvotix.salesforce.model;

import java.util.Map;

public class SFAccountResult {
	private String status;
	private String message;
	private Map<String, String> data;

	public SFAccountResult(String status, String message, Map<String, String> data) {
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
	public Map<String, String> getData() {
		return data;
	}
}
