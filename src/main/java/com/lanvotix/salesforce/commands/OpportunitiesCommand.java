/*
 * Builds a SOQL query over opportunities and their accounts from UI filter values, runs it against
 * dataURI with a bearer token, and turns the JSON records into Opportunity objects. In the "List
 * View" mode, numbered buckets pick the probability and amount ranges and an account id can narrow
 * the result. In any other mode, a close-date window and operator-and-value pairs set the filters
 * instead. While the records are converted, opportunity() tallies won, lost and open counts and
 * amounts and writes them into the caller's SFDashboard, so the caller gets both the list and the
 * totals from one call.
 */
package com.lanvotix.salesforce.commands;

import com.lanvotix.salesforce.model.Opportunity;
import com.lanvotix.salesforce.model.SFDashboard;
import com.lanvotix.salesforce.util.SFCommandUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.message.BasicHeader;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpportunitiesCommand {

	private static final Logger logger = LoggerFactory.getLogger(OpportunitiesCommand.class);

	@SuppressWarnings("rawtypes")
	public static List<Opportunity> getOpportunitiesList(String accessToken, String dataURI,
			String choosenProbability, String choosenAmount, String accountId, String choosenCloseDate,
			SFDashboard sfDashboard, String displayView,
			String choosenAmountOperator,String choosenAmount2,String choosenSecondAmountOperator,String choosenSecondAmount,
			String choosenProbabilityOperator,String choosenProbability2,String choosenSecondProbabilityOperator,String choosenSecondProbability) throws Exception {
		// Zero means no bucket is chosen, so List View keeps the full 0–100 probability range and
		// adds no amount filter; a non-numeric choice makes Integer.parseInt throw
		// NumberFormatException before any request is sent.
		int choosenProbabilityInt = 0;
		int choosenAmountInt = 0;
		if (null != choosenProbability) {
			choosenProbabilityInt = Integer.parseInt(choosenProbability);
		}
		if (null != choosenAmount) {
			choosenAmountInt = Integer.parseInt(choosenAmount);
		}
		// An empty accountId is what the check in List View tests for to skip the account filter.
		if (null == accountId) {
			accountId = "";
		}
		logger.info("probability " + choosenProbability);
		logger.info("amount " + choosenAmount);
		logger.info("probability " + choosenProbabilityInt);
		logger.info("amount " + choosenAmountInt);
		logger.info("accountId " + accountId);
		// The query ends in "where ", so a condition must follow. probabilityOption is appended
		// first and is never empty, because each branch replaces it with another non-empty
		// condition. The other options either start with " and" or are empty.
		String baseQuery = "Select o.AccountId, a.name, o.Id, o.Amount, o.Name, o.StageName, o.CloseDate, o.Probability, o.LeadSource, o.Type, o.ExpectedRevenue "
				+ "from Opportunity o, o.Account a where ";
		// Default used when no bucket or operator replaces it: every probability from 0 to 100.
		String probabilityOption = " o.Probability>=0 and o.Probability<=100";
		String amountOption = "";
		String closeDateOption = "";
		String accountOption = "";

		// Only List View reads the buckets and accountId. The other branch reads the close date
		// and the operator pairs and ignores both the buckets and the account.
		if ("List View".equals(displayView)) {
			// Buckets are quarter ranges, open at the bottom: choosenProbability "2" gives "
			// o.Probability>25 and o.Probability<=50". A value outside 1–4 leaves the 0–100
			// default.
			if (choosenProbabilityInt == 1) {
				probabilityOption = " o.Probability>0 and o.Probability<=25";
			} else if (choosenProbabilityInt == 2) {
				probabilityOption = " o.Probability>25 and o.Probability<=50";
			} else if (choosenProbabilityInt == 3) {
				probabilityOption = " o.Probability>50 and o.Probability<=75";
			} else if (choosenProbabilityInt == 4) {
				probabilityOption = " o.Probability>75 and o.Probability<=100";
			}

			// Amount buckets: for example "3" gives " and o.Amount>250000 and o.Amount<=1000000",
			// and "4" has no upper bound.
			if (choosenAmountInt == 1) {
				amountOption = " and o.Amount>0 and o.Amount<=50000";
			} else if (choosenAmountInt == 2) {
				amountOption = " and o.Amount>50000 and o.Amount<=250000";
			} else if (choosenAmountInt == 3) {
				amountOption = " and o.Amount>250000 and o.Amount<=1000000";
			} else if (choosenAmountInt == 4) {
				amountOption = " and o.Amount>1000000";
			}

			if (!"".equalsIgnoreCase(accountId)) {
				// The id goes inside a quoted literal, so escapeSoql backslash-escapes quotes and
				// backslashes first.
				accountOption = " and o.AccountId in ('" + escapeSoql(accountId) + "')";
			}

		} else {
			if (null != choosenCloseDate) {
				// The value is trimmed before parsing. "30" gives " and (o.CloseDate =
				// LAST_N_DAYS:30 or o.CloseDate = NEXT_N_DAYS:30)", which is a 30-day window on
				// each side of today.
				int closeDateDays = Integer.parseInt(choosenCloseDate.trim());
				closeDateOption=" and (o.CloseDate = LAST_N_DAYS:" + closeDateDays +" or o.CloseDate = NEXT_N_DAYS:" + closeDateDays + ")"; 
			}
			
			// Operators are matched by exact text. Any other value, or null, adds no amount
			// condition from this pair. For example, "greater than" with " 1e3" gives " and
			// o.Amount>1000".
			if("greater than".equals(choosenAmountOperator)) {
				amountOption = " and o.Amount>" + soqlNumber(choosenAmount2);
			} else if ("less than".equals(choosenAmountOperator)) {
				amountOption = " and o.Amount<" + soqlNumber(choosenAmount2);
			} else if ("equals".equals(choosenAmountOperator)) {
				amountOption = " and o.Amount=" + soqlNumber(choosenAmount2);
			}
			
			// Only one amount condition is kept: a recognised second operator assigns amountOption
			// again, so it replaces whatever the first pair set.
			if("greater than".equals(choosenSecondAmountOperator)) {
				amountOption = " and o.Amount>" + soqlNumber(choosenSecondAmount);
			} else if ("less than".equals(choosenSecondAmountOperator)) {
				amountOption = " and o.Amount<" + soqlNumber(choosenSecondAmount);
			} else if ("equals".equals(choosenSecondAmountOperator)) {
				amountOption = " and o.Amount=" + soqlNumber(choosenSecondAmount);
			}
		
			// The probability operator replaces the 0–100 default outright, so the result is a
			// single comparison.
			if("greater than".equals(choosenProbabilityOperator)) {
				probabilityOption = " o.Probability>" + soqlNumber(choosenProbability2);
			} else if ("less than".equals(choosenProbabilityOperator)) {
				probabilityOption = " o.Probability<" + soqlNumber(choosenProbability2);
			} else if ("equals".equals(choosenProbabilityOperator)) {
				probabilityOption = " o.Probability=" + soqlNumber(choosenProbability2);
			}
			
			// A recognised second probability operator likewise replaces the condition set by the
			// first one.
			if("greater than".equals(choosenSecondProbabilityOperator)) {
				probabilityOption = " o.Probability>" + soqlNumber(choosenSecondProbability);
			} else if ("less than".equals(choosenSecondProbabilityOperator)) {
				probabilityOption = " o.Probability<" + soqlNumber(choosenSecondProbability);
			} else if ("equals".equals(choosenSecondProbabilityOperator)) {
				probabilityOption = " o.Probability=" + soqlNumber(choosenSecondProbability);
			}
			
			
		}
		
		// Example in List View with probability "4", amount "1" and no account: "…where
		// o.Probability>75 and o.Probability<=100 and o.Amount>0 and o.Amount<=50000 ". The
		// closing space is followed by the empty closeDateOption.
		String query = baseQuery + probabilityOption + amountOption + accountOption + " " + closeDateOption;

		logger.info("query " + query);
		RequestBuilder builder = RequestBuilder.get(dataURI).addParameter("q", query);
		builder.addHeader(new BasicHeader("Authorization", String.format("Bearer %s", accessToken)));
		String body = SFCommandUtil.execute(builder);
		Map oppsReponse = new ObjectMapper().readValue(body, Map.class);
		// A body without done makes the method return null rather than a list, and sfDashboard is
		// left untouched.
		if (!oppsReponse.containsKey("done"))
			return null;// ERROR
		return opportunity(oppsReponse, sfDashboard);

	}

	// Escapes a value for use inside a quoted SOQL string literal
	private static String escapeSoql(String value) {
		// Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
		// not doubled again. For example, O'Brien becomes O\'Brien.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	// Formats a value as a SOQL numeric literal
	private static String soqlNumber(String value) {
		// A null value becomes the SOQL literal null. Otherwise BigDecimal parses the trimmed text
		// and toPlainString writes it without an exponent, so only a sign, digits and a point
		// reach the query. Text that is not numeric throws NumberFormatException.
		return null == value ? "null" : new BigDecimal(value.trim()).toPlainString();
	}

	@SuppressWarnings("rawtypes")
	private static List<Opportunity> opportunity(Map oppsResponse, SFDashboard sfDashboard) {
		List<Opportunity> opportunities = new ArrayList<Opportunity>();
		long closedWonCount = 0;
		long closedLostCount = 0;
		double closedWonAmount = 0;
		double closedLostAmount = 0;
		long openCount = 0;
		double openAmount = 0;
		double expectedAllRevenue = 0;
		double expectedOpenRevenue = 0;

		// Stage names are compared exactly and are case-sensitive. Any other stage, including a
		// null-free custom one, counts as open.
		String OPPORTUNITY_STAGE_CLOSED_WON = "Closed Won";
		String OPPORTUNITY_STAGE_CLOSED_LOST = "Closed Lost";

		for (Map opportunity : (List<Map>) oppsResponse.get("records")) {
			String oName = (String) opportunity.get("Name");
			// The account name comes from the nested Account object that the o.Account
			// relationship in the query returns.
			String oAccountName = (String) (((Map) opportunity.get("Account")).get("Name"));
			// Amount is optional, and ExpectedRevenue with it: a missing one counts as 0. Probability
			// is unboxed below, so each record must carry it.
			Double oAmount = null != opportunity.get("Amount") ? (Double) opportunity.get("Amount") : 0d;
			String oCloseDate = (String) opportunity.get("CloseDate");
			String oStageName = (String) opportunity.get("StageName");
			Double oProbability = (Double) opportunity.get("Probability");
			String oLeadSource = (String) opportunity.get("LeadSource");
			Double oExpectedRevenue = null != opportunity.get("ExpectedRevenue") ? (Double) opportunity.get("ExpectedRevenue") : 0d;
			opportunities.add(new Opportunity((String) opportunity.get("Id"), "", oName, oAccountName,
					oAmount, oCloseDate, oStageName, oProbability, oLeadSource,
					oExpectedRevenue));

			// To calculate the Count and Amounts of Opportunities
			if (oStageName.equals(OPPORTUNITY_STAGE_CLOSED_WON)) {
				closedWonCount += 1;
				closedWonAmount += oAmount;
			} else if (oStageName.equals(OPPORTUNITY_STAGE_CLOSED_LOST)) {
				closedLostCount += 1;
				closedLostAmount += oAmount;
			} else {
				openCount += 1;
				openAmount += oAmount;
				expectedOpenRevenue += oExpectedRevenue;
			}
			expectedAllRevenue += oExpectedRevenue;
			// The dashboard is written after every record, so once the loop ends it holds the
			// final totals. With no records the setters are never called, and sfDashboard keeps
			// its earlier values.
			sfDashboard.setClosedWonCount(closedWonCount);
			sfDashboard.setClosedWonAmount(closedWonAmount);
			sfDashboard.setClosedLostCount(closedLostCount);
			sfDashboard.setClosedLostAmount(closedLostAmount);
			sfDashboard.setOpenAmount(openAmount);
			sfDashboard.setOpenCount(openCount);
			sfDashboard.setExpectedOpenRevenue(expectedOpenRevenue);
			sfDashboard.setExpectedAllRevenue(expectedAllRevenue);

			logger.info("id = " + opportunity.get("Id"));
			logger.info("Name = " + opportunity.get("Name"));
			logger.info("AccountName = " + (((Map) opportunity.get("Account")).get("Name")));
			logger.info("Amount = " + opportunity.get("Amount"));
			logger.info("Probability = " + opportunity.get("Probability"));
			logger.info("CloseDate = " + opportunity.get("CloseDate"));
			logger.info("ExpectedRevenue = " + opportunity.get("ExpectedRevenue"));

		}
		logger.info("closedWonCount = " + closedWonCount);
		logger.info("closedLostCount = " + closedLostCount);
		logger.info("closedWonAmount = " + closedWonAmount);
		logger.info("closedLostAmount = " + closedLostAmount);
		logger.info("openCount = " + openCount);
		logger.info("openAmount = " + openAmount);
		logger.info("expectedAllRevenue = " + expectedAllRevenue);
		logger.info("expectedOpenRevenue = " + expectedOpenRevenue);
		return opportunities;
	}
}
