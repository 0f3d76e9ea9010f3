/*
 * Mutable set of pipeline totals: counts (long) and amounts (double) for won, lost and open items,
 * plus two expected-revenue figures. Every value starts at zero and is changed only through the
 * setters. The controller creates one, passes it to OpportunitiesCommand.getOpportunitiesList and
 * returns it inside SFResult, so whatever that call sets is what the client sees.
 */
package com.lanvotix.salesforce.model;

public class SFDashboard {
	private long closedWonCount;
	private long closedLostCount;
	private double closedWonAmount;
	private double closedLostAmount;
	private long openCount;
	private double openAmount;
	private double expectedAllRevenue;
	private double expectedOpenRevenue;
	
	/**
	 * These explicit zeros equal Java's field defaults; a dashboard that no one fills reports all
	 * eight values as 0.
	 */
	public SFDashboard() {
		this.closedWonCount = 0;
		this.closedLostCount = 0;
		this.closedWonAmount = 0;
		this.closedLostAmount = 0;
		this.openCount = 0;
		this.openAmount = 0;
		this.expectedAllRevenue = 0;
		this.expectedOpenRevenue = 0;
	}
	
	public long getClosedWonCount() {
		return closedWonCount;
	}
	public void setClosedWonCount(long closedWonCount) {
		this.closedWonCount = closedWonCount;
	}
	public long getClosedLostCount() {
		return closedLostCount;
	}
	public void setClosedLostCount(long closedLostCount) {
		this.closedLostCount = closedLostCount;
	}
	public double getClosedWonAmount() {
		return closedWonAmount;
	}
	public void setClosedWonAmount(double closedWonAmount) {
		this.closedWonAmount = closedWonAmount;
	}
	public double getClosedLostAmount() {
		return closedLostAmount;
	}
	public void setClosedLostAmount(double closedLostAmount) {
		this.closedLostAmount = closedLostAmount;
	}
	public long getOpenCount() {
		return openCount;
	}
	public void setOpenCount(long openCount) {
		this.openCount = openCount;
	}
	public double getOpenAmount() {
		return openAmount;
	}
	public void setOpenAmount(double openAmount) {
		this.openAmount = openAmount;
	}
	public double getExpectedAllRevenue() {
		return expectedAllRevenue;
	}
	/**
	 * The parameter is named allRevenue, but it is written to expectedAllRevenue and read back
	 * through getExpectedAllRevenue.
	 */
	public void setExpectedAllRevenue(double allRevenue) {
		this.expectedAllRevenue = allRevenue;
	}
	public double getExpectedOpenRevenue() {
		return expectedOpenRevenue;
	}
	public void setExpectedOpenRevenue(double expectedOpenRevenue) {
		this.expectedOpenRevenue = expectedOpenRevenue;
	}

	/**
	 * Prints all eight values in declaration order as name=value pairs inside "SFDashboard [...]",
	 * which is useful in debug logs.
	 */
	@Override
	public String toString() {
		return "SFDashboard [closedWonCount=" + closedWonCount + ", closedLostCount=" + closedLostCount
				+ ", closedWonAmount=" + closedWonAmount + ", closedLostAmount=" + closedLostAmount + ", openCount="
				+ openCount + ", openAmount=" + openAmount + ", expectedAllRevenue=" + expectedAllRevenue
				+ ", expectedOpenRevenue=" + expectedOpenRevenue + "]";
	}
	
}
