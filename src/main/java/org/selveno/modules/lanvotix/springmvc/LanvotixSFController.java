/*
 * Spring MVC endpoints that proxy Salesforce REST queries. The account and single-opportunity
 * endpoints take an access token and a host prefix in the path. They check the prefix against
 * SALESFORCE_HOST, expand it to a full query URL and delegate to a command class. The
 * opportunities endpoint instead loads credentials and filter settings from a content-repository
 * node, fetches a fresh token, runs the query and returns the token and host so later path-based
 * calls can reuse them. Every endpoint turns exceptions into a status "error" result instead of
 * propagating them.
 */
package org.selveno.modules.lanvotix.springmvc;

import com.lanvotix.salesforce.commands.AccountCommand;
import com.lanvotix.salesforce.commands.OpportunitiesCommand;
import com.lanvotix.salesforce.commands.OpportunityCommand;
import com.lanvotix.salesforce.model.Opportunity;
import com.lanvotix.salesforce.model.SFAccountResult;
import com.lanvotix.salesforce.model.SFDashboard;
import com.lanvotix.salesforce.model.SFOpportunityResult;
import com.lanvotix.salesforce.model.SFResult;
import com.lanvotix.salesforce.util.SFCommandUtil;
import com.lanvotix.salesforce.util.SFUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.jcr.RepositoryException;

import org.apache.http.NameValuePair;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionFactory;
import org.selveno.services.content.JCRSessionWrapper;
import org.springframework.web.bind.annotation.RequestParam;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class LanvotixSFController{
	/**
	 * The logger is created for SFCommandUtil.class, so this controller's log lines appear under
	 * that class's logger name.
	 */
	private static final Logger log = LoggerFactory.getLogger(SFCommandUtil.class);
	// The dataURI of a call, before ".com": only a Salesforce host gets the access token and the query
	private static final String SALESFORCE_HOST = "([A-Za-z0-9-]+\\.)*salesforce";
	
	/**
	 * Returns an account map for a token and host prefix. The map is null when the host check
	 * fails or AccountCommand.execute throws.
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/sfaccountsapi/{accessToken}/{dataURI}",
			headers = "Accept=application/xml, application/json")	
	public @ResponseBody SFAccountResult getAccounts(@PathVariable String accessToken, @PathVariable String dataURI) {
		log.debug("getOpportunity-dataURI **** " + dataURI);
		// matches() requires the whole string to fit the pattern: "na1.salesforce" and
		// "a.b.salesforce" pass, while "salesforce.evil" or "x.com/salesforce" fail, and the
		// failure is returned before any request is made.
		if (!dataURI.matches(SALESFORCE_HOST)) {
			return new SFAccountResult("error", "not a Salesforce host: " + dataURI, null);
		}
		
		dataURI = "https://" + dataURI + ".com" + SFUtil.DATA_URI_DEFAULT;
		log.debug("getOpportunity-dataURI **** " + dataURI);
		
		Map<String, String> op = null;
		String status = "success";
		String message = "ok";
		
		try {			
			op = AccountCommand.execute(accessToken, dataURI);	
		} catch (Exception e) {
			e.printStackTrace();
			status = "error";
			message = e.getMessage();
		}
		
		return new SFAccountResult(status, message, op);
	}
	
	/**
	 * All four request parameters are required by default in Spring, so a request missing any of
	 * them is rejected before this method runs.
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/sfopportunitiesapi",
			headers = "Accept=application/xml, application/json")	
	public @ResponseBody SFResult getOpportunities(ModelMap model, 
			@RequestParam(value = "probability") String probability,
			@RequestParam(value = "amount") String amount,
			@RequestParam(value = "accountId") String accountId,
			@RequestParam(value = "identifier") String identifier) {
		// Each setting starts as an empty string, so if no node is found these blanks flow on into
		// the token request.
		String SecurityToken = "";
		String ClientID = "";
		String SFLoginID = "";
		String ClientSecret = "";
		String SFPassword = "";
		String SFDataURI = "";
		String lastNDdays = "";
		String displayView = "";
		String amountOperator = "";
		String amountValue = "";
		String amountOperator_1 = "";
		String amountValue_1 = "";
		String probabilityOperator = "";
		String probabilityValue = "";
		String probabilityOperator_1 = "";
		String probabilityValue_1 = "";
		
		try { 
			// Reads from the "live" workspace with the current user's session.
			JCRSessionWrapper session = JCRSessionFactory.getInstance().getCurrentUserSession("live");
			JCRNodeWrapper node = session.getNodeByIdentifier(identifier);
			if (node != null) {
				// Credentials are read from the site node first. The null check below treats a
				// null return as a missing setting.
				SecurityToken = node.getResolveSite().getPropertyAsString("SecurityToken");
				ClientID = node.getResolveSite().getPropertyAsString("ClientID");
				SFLoginID = node.getResolveSite().getPropertyAsString("SFLoginID");
				ClientSecret = node.getResolveSite().getPropertyAsString("ClientSecret");
				SFPassword = node.getResolveSite().getPropertyAsString("SFPassword");
				SFDataURI = node.getResolveSite().getPropertyAsString("SFDataURI");

				// site settings incomplete: take the values the component itself defines
				if (SecurityToken == null || ClientID == null || SFLoginID == null || ClientSecret == null || SFPassword == null || SFDataURI == null) {
					// Once any one site value is missing, each non-null component property
					// overrides its site value, even one the site had set; a property the
					// component lacks keeps the site value, which may be null.
					if(null != node.getPropertyAsString("SecurityToken")){
						SecurityToken = node.getPropertyAsString("SecurityToken");
					}
					if(null != node.getPropertyAsString("ClientID")){
						ClientID = node.getPropertyAsString("ClientID");
					}
					if(null != node.getPropertyAsString("SFLoginID")){
						SFLoginID = node.getPropertyAsString("SFLoginID");
					}
					if(null != node.getPropertyAsString("ClientSecret")){
						ClientSecret = node.getPropertyAsString("ClientSecret");
					}
					if(null != node.getPropertyAsString("SFPassword")){
						SFPassword = node.getPropertyAsString("SFPassword");
					}
					if(null != node.getPropertyAsString("SFDataURI")){
						SFDataURI = node.getPropertyAsString("SFDataURI");
					}
				}
				// These filter and view settings come only from the component node, never from the
				// site, and may be null.
				lastNDdays = node.getPropertyAsString("LAST_N_DAYS");
				
				displayView = node.getPropertyAsString("displayView");
				amountOperator = node.getPropertyAsString("amountOperator");
				amountValue = node.getPropertyAsString("amountValue");
				amountOperator_1 = node.getPropertyAsString("amountOperator_1");
				amountValue_1 = node.getPropertyAsString("amountValue_1");
				probabilityOperator = node.getPropertyAsString("probabilityOperator");
				probabilityValue = node.getPropertyAsString("probabilityValue");
				probabilityOperator_1 = node.getPropertyAsString("probabilityOperator_1");
				probabilityValue_1 = node.getPropertyAsString("probabilityValue_1");
			}
		} catch (RepositoryException e1) {
			e1.printStackTrace();
			// A repository failure ends the request before any token fetch, with null list, token,
			// host and dashboard.
			return new SFResult("error", e1.getMessage(), null, null, null, null);
		}
		
		log.debug("clientId **** " + ClientID);
		log.debug("username **** " + SFLoginID);
		log.debug("sFDataURI **** " + SFDataURI);
		log.debug("probability robin **** " + probability);
		log.debug("amount **** " + amount);
		log.debug("accountId **** " + accountId);		
		
		// Starts as an empty list, so a failed query still returns an empty list rather than null.
		List<Opportunity> opportuntiesList = new ArrayList<>();	
		String status = "success";
		String message = "ok";
		String[] sfAccessData = null;
		String dataURI = "";
		// Passed into getOpportunitiesList and then returned, so the totals that call sets reach
		// the response. If it fails, the fields keep whatever values were set before the failure,
		// zero by default.
		SFDashboard sfDashboard = new SFDashboard();
		
		try {
			List<NameValuePair> params = SFCommandUtil.grantTokenparamsFromPreferences(ClientID, SFLoginID, SFPassword,SecurityToken, ClientSecret, SFDataURI);	
			// The result is used as [0] = access token and [1] = instance base URL.
			sfAccessData = SFCommandUtil.fetchAccessToken(params);
			
			dataURI = sfAccessData[1] + SFUtil.DATA_URI_DEFAULT;
			
			opportuntiesList = OpportunitiesCommand.getOpportunitiesList(sfAccessData[0], dataURI, probability, amount, accountId, lastNDdays, sfDashboard, displayView, 
					   																 amountOperator, amountValue, amountOperator_1, amountValue_1, probabilityOperator, probabilityValue,
																					 probabilityOperator_1, probabilityValue_1);	
		} catch (Exception e) {
			e.printStackTrace();
			status = "error";
			message = e.getMessage();
		}
		
		return null == sfAccessData ? new SFResult(status, message, opportuntiesList, null, null, sfDashboard)
				: new SFResult(status, message, opportuntiesList, sfAccessData[0], sfAccessData[1].substring(8), sfDashboard);
	}
 
	@RequestMapping(method = RequestMethod.GET, value = "/sfdetailapi/{id}",
			headers = "Accept=application/xml, application/json")	
	public @ResponseBody String getDetail(@PathVariable String id) {
		return "Hello " + id;
	}

	@RequestMapping(method = RequestMethod.GET, value = "/sfopportunityapi/{id}/{accessToken}/{dataURI}",
			headers = "Accept=application/xml, application/json")	
	public @ResponseBody SFOpportunityResult getOpportunity(@PathVariable String id, @PathVariable String accessToken, @PathVariable String dataURI) {
		log.debug("getOpportunity-id **** " + id);
		log.debug("getOpportunity-dataURI **** " + dataURI);
		if (!dataURI.matches(SALESFORCE_HOST)) {
			return new SFOpportunityResult("error", "not a Salesforce host: " + dataURI, null);
		}
		
		dataURI = "https://" + dataURI + ".com" + SFUtil.DATA_URI_DEFAULT;
		log.debug("getOpportunity-dataURI **** " + dataURI);
		
		Opportunity op = null;
		String status = "success";
		String message = "ok";
		
		try {			
			op = OpportunityCommand.execute(accessToken, dataURI, id);	
		} catch (Exception e) {
			e.printStackTrace();
			status = "error";
			message = e.getMessage();
		}
		
		// op stays null when the host check passes but the command throws.
		return new SFOpportunityResult(status, message, op);
	}
}
