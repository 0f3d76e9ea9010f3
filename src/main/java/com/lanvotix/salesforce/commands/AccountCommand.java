/*
 * Fetches the Id and Name of every Account the bearer token can see. It sends a fixed SOQL query
 * as the q parameter of a GET to dataURI, parses the JSON body into a raw Map, and getAccounts
 * folds its records list into an Id-to-Name map.
 */
package com.lanvotix.salesforce.commands;

import com.lanvotix.salesforce.util.SFCommandUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.message.BasicHeader;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccountCommand {

	private static final Logger logger = LoggerFactory.getLogger(AccountCommand.class);

	@SuppressWarnings("rawtypes")
	public static Map<String, String> execute(String accessToken, String dataURI) throws Exception {
		String query = "Select Id, Name FROM Account";
		logger.info("query " + query);
		RequestBuilder builder = RequestBuilder.get(dataURI).addParameter("q", query);
		builder.addHeader(new BasicHeader("Authorization", String.format("Bearer %s", accessToken)));
		String body = SFCommandUtil.execute(builder);
		Map resp = new ObjectMapper().readValue(body, Map.class);
		// A body without a done key is only logged, and getAccounts still goes on to read records
		// from it.
		if (!resp.containsKey("done"))
			logger.error("Erro getting results");
		return getAccounts(resp);
	}

	@SuppressWarnings("rawtypes")
	private static Map<String, String> getAccounts(Map response) {
		Map<String, String> accounts = new HashMap<>();
		// Each record is a JSON object read by Jackson as a Map; if an Id repeats, the later Name
		// replaces the earlier one in the result.
		for (Map attr : (List<Map>) response.get("records")) {
			accounts.put((String) attr.get("Id"),(String) attr.get("Name"));
		}
		return accounts;
	}

}
