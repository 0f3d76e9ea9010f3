/*
 * Loads one opportunity, with its account name and detail fields, by Id. It builds a SOQL query
 * with the escaped Id in a quoted literal, sends it as the q parameter of an authorised GET to
 * dataURI, and converts the parsed JSON records with opportunity().
 */
package com.lanvotix.salesforce.commands;

import com.lanvotix.salesforce.model.Opportunity;
import com.lanvotix.salesforce.util.SFCommandUtil;

import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.message.BasicHeader;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpportunityCommand {

	private static final Logger logger = LoggerFactory.getLogger(OpportunityCommand.class);

	@SuppressWarnings("rawtypes")
	public static Opportunity execute(String accessToken, String dataURI, String id) throws Exception {

		// A null id is replaced by "0", so the query stays well formed and simply asks for that
		// literal Id.
		id = null != id ? id : "0";
		logger.info("id " + id);

		String query = "Select o.AccountId, a.name, o.Id, o.Amount, o.Name, o.StageName, o.CloseDate, o.Probability, o.LeadSource, o.Type, o.LastActivityDate, o.NextStep, o.Description, o.ExpectedRevenue, o.Fiscal, o.FiscalQuarter, o.FiscalYear, o.TotalOpportunityQuantity "
				+ "from Opportunity o, o.Account a where o.Id in('" + escapeSoql(id) + "')";
		
		logger.info("query " + query);
		RequestBuilder builder = RequestBuilder.get(dataURI).addParameter("q", query);
		builder.addHeader(new BasicHeader("Authorization", String.format("Bearer %s", accessToken)));
		String body = SFCommandUtil.execute(builder);
		Map oppsReponse = new ObjectMapper().readValue(body, Map.class);
		// A body without done is only logged, and conversion still runs on it. The else branch
		// logs a fixed message with no size appended.
		if (!oppsReponse.containsKey("done"))
			logger.error("Error :   Failed to fetch the opportunities. ");
		else {
			logger.info("return value Map size : ");
		}
		return opportunity(oppsReponse);

	}

	// Escapes a value for use inside a quoted SOQL string literal
	private static String escapeSoql(String value) {
		// Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
		// not doubled again.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	@SuppressWarnings("rawtypes")
	private static Opportunity opportunity(Map oppsResponse) {
		Opportunity opportunity = null;
		// Each record overwrites opportunity, so the last record wins. The method returns null
		// when the records list is empty.
		for (Map opportunityMap : (List<Map>) oppsResponse.get("records")) {
			String oName = (String) opportunityMap.get("Name");
			String oAccountName = (String) (((Map) opportunityMap.get("Account")).get("Name"));
			// Amount is optional, and ExpectedRevenue with it: a missing one counts as 0.
			Double oAmount = null != opportunityMap.get("Amount") ? (Double) opportunityMap.get("Amount") : 0d;
			String oCloseDate = (String) opportunityMap.get("CloseDate");
			String oStageName = (String) opportunityMap.get("StageName");
			Double oProbability = (Double) opportunityMap.get("Probability");
			String oLeadSource = (String) opportunityMap.get("LeadSource");
			// Optional text fields become "" when missing, so the Opportunity never holds null for
			// them.
			String oType = null != opportunityMap.get("Type") ? (String) opportunityMap.get("Type") : "";
			String oLastActivityDate = null != opportunityMap.get("LastActivityDate")
					? (String) opportunityMap.get("LastActivityDate")
					: "";
			String oNextStep = null != opportunityMap.get("NextStep") ? (String) opportunityMap.get("NextStep") : "";
			String oDescription = null != opportunityMap.get("Description")
					? (String) opportunityMap.get("Description")
					: "";
			Double oExpectedRevenue = null != opportunityMap.get("ExpectedRevenue") ? (Double) opportunityMap.get("ExpectedRevenue") : 0d;
			String oFiscal = (String) opportunityMap.get("Fiscal");
			// The fiscal fields are unboxed into int, so each record must carry FiscalQuarter and
			// FiscalYear as integer JSON values.
			int oFiscalQuarter = (Integer) opportunityMap.get("FiscalQuarter");
			int oFiscalYear = (Integer) opportunityMap.get("FiscalYear");
			String oTotalOpportunityQuantity = null != opportunityMap.get("TotalOpportunityQuantity")
					? (String) opportunityMap.get("TotalOpportunityQuantity")
					: "";
			opportunity = new Opportunity((String) opportunityMap.get("Id"), "", oName, oAccountName,
					oAmount, oCloseDate, oStageName, oProbability, oLeadSource, oType,
					oLastActivityDate, oNextStep, oDescription, oExpectedRevenue, oFiscal, oFiscalQuarter,
					oFiscalYear, oTotalOpportunityQuantity);
		}
		return opportunity;
	}
	
}
