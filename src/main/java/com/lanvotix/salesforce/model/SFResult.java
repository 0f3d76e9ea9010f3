/*
 * Response envelope returned by the opportunities endpoint. It bundles a status and message with
 * the opportunity list, the access token, a host string and the dashboard totals. The controller
 * leaves the token and host null when no token was fetched, and passes null for the list and
 * dashboard as well when a repository read fails.
 */
package com.lanvotix.salesforce.model;

import java.util.List;

public class SFResult {
	private String status;
	private String message;
	private List<Opportunity> data;
	/**
	 * Set by the controller only when a token was fetched; otherwise null.
	 */
	private String accessToken;
	private String dataURI;
	private SFDashboard sfDashboard;

	/**
	 * Stores each argument as given. The list and dashboard are kept by reference, so later
	 * changes to them by the caller show up in this result.
	 */
	public SFResult(String status, String message, List<Opportunity> data, String accessToken, String dataURI, SFDashboard sfDashboard) {
		this.status = status;
		this.message = message;
		this.data = data;
		this.accessToken = accessToken;
		this.dataURI = dataURI;
		this.sfDashboard = sfDashboard;
	}
	public String getDataURI() {
		return dataURI;
	}
	public void setDataURI(String dataURI) {
		this.dataURI = dataURI;
	}
	
	public String getAccessToken() {
		return accessToken;
	}
	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}
	
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public List<Opportunity> getData() {
		return data;
	}
	public void setData(List<Opportunity> data) {
		this.data = data;
	}

	public SFDashboard getSfDashboard() {
		return sfDashboard;
	}
	public void setSfDashboard(SFDashboard sfDashboard) {
		this.sfDashboard = sfDashboard;
	}
	
	
}
