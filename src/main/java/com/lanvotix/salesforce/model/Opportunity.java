/*
 * Holds one opportunity record as plain fields. The first nine fields (id through leadSource) are
 * final, so each of the three constructors must assign them, and they can only be read afterwards.
 * The remaining fields are mutable and have setters, so callers can fill them in after
 * construction. Which fields start out set depends on the constructor chosen: the no-argument form
 * uses blanks, the ten-argument form adds only expectedRevenue, and the full form sets every
 * field.
 */
package com.lanvotix.salesforce.model;

public class Opportunity {
	/**
	 * Fixed at construction and exposed only through getters, so changing any of these means
	 * building a new instance.
	 */
	private final String id;
	private final String url;
	private final String name;
	private final String accountId;
	private final double amount;
	private final String closeDate;
	private final String stageName;
	private final double probability;
	private final String leadSource;
	/**
	 * These start as null or 0 unless the full constructor or a setter assigns them.
	 */
	private String type;
	private String lastActivityDate;
	private String nextStep;
	private String description;
	private double expectedRevenue;
	private String fiscal;
	private int fiscalQuarter;
	private int fiscalYear;
	private String totalOpportunityQuantity;
	
	/**
	 * Sets the final fields to empty strings and 0.0, so their getters never return null here;
	 * every mutable field stays null or 0.
	 */
	public Opportunity() {
		this.id = "";
		this.url = "";
		this.name = "";
		this.accountId = "";
		this.amount = 0.0;
		this.closeDate = "";
		this.stageName = "";
		this.probability = 0.0;
		this.leadSource = "";
	}
	
	/**
	 * Assigns the nine final fields plus expectedRevenue only, so type, lastActivityDate,
	 * nextStep, description, the fiscal fields and totalOpportunityQuantity stay null or 0 until
	 * their setters run.
	 */
	public Opportunity(String id, String url, String name, String accountId, double amount, String closeDate, String stageName, double probability, String leadSource, double expectedRevenue) {
		this.id = id;
		this.url = url;
		this.name = name;
		this.accountId = accountId;
		this.amount = amount;
		this.closeDate = closeDate;
		this.stageName = stageName;
		this.probability = probability;
		this.leadSource = leadSource;
		this.expectedRevenue = expectedRevenue;
	}

	/**
	 * Assigns every field. Note that expectedRevenue sits after description in this argument list
	 * but comes last in the ten-argument form, so callers switching between them must reorder
	 * their arguments.
	 */
	public Opportunity(String id, String url, String name, String accountId, double amount, String closeDate, String stageName, double probability, String leadSource, String type,
						String lastActivityDate, String nextStep, String description, double expectedRevenue, String fiscal, int fiscalQuarter, 
						int fiscalYear, String totalOpportunityQuantity) {
		this.id = id;
		this.url = url;
		this.name = name;
		this.accountId = accountId;
		this.amount = amount;
		this.closeDate = closeDate;
		this.stageName = stageName;
		this.probability = probability;
		this.leadSource = leadSource;
		this.type = type;
		this.lastActivityDate = lastActivityDate;
		this.nextStep = nextStep;
		this.description = description;
		this.expectedRevenue = expectedRevenue;
		this.fiscal = fiscal;
		this.fiscalQuarter = fiscalQuarter;
		this.fiscalYear = fiscalYear;
		this.totalOpportunityQuantity = totalOpportunityQuantity;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getLastActivityDate() {
		return lastActivityDate;
	}

	public void setLastActivityDate(String lastActivityDate) {
		this.lastActivityDate = lastActivityDate;
	}

	public String getNextStep() {
		return nextStep;
	}

	public void setNextStep(String nextStep) {
		this.nextStep = nextStep;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public double getExpectedRevenue() {
		return expectedRevenue;
	}

	public void setExpectedRevenue(double expectedRevenue) {
		this.expectedRevenue = expectedRevenue;
	}

	public String getFiscal() {
		return fiscal;
	}

	public void setFiscal(String fiscal) {
		this.fiscal = fiscal;
	}

	public int getFiscalQuarter() {
		return fiscalQuarter;
	}

	public void setFiscalQuarter(int fiscalQuarter) {
		this.fiscalQuarter = fiscalQuarter;
	}

	public int getFiscalYear() {
		return fiscalYear;
	}

	public void setFiscalYear(int fiscalYear) {
		this.fiscalYear = fiscalYear;
	}

	public String getTotalOpportunityQuantity() {
		return totalOpportunityQuantity;
	}

	/**
	 * The quantity is kept as a String rather than a number, so callers get back exactly the text
	 * they stored.
	 */
	public void setTotalOpportunityQuantity(String totalOpportunityQuantity) {
		this.totalOpportunityQuantity = totalOpportunityQuantity;
	}

	public String getId() {
		return id;
	}

	public String getUrl() {
		return url;
	}

	public String getName() {
		return name;
	}

	public String getAccountId() {
		return accountId;
	}

	public String getCloseDate() {
		return closeDate;
	}

	public String getStageName() {
		return stageName;
	}

	public double getProbability() {
		return probability;
	}

	public String getLeadSource() {
		return leadSource;
	}

	public double getAmount() {
		return amount;
	}
}
