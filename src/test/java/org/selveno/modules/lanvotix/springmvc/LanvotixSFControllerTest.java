/*
 * Runs the webapp's own Spring context through MockMvc and checks the JSON that each endpoint
 * returns. The checks run against a local HTTPS server that SalesforceStandIn starts once for the
 * whole class. Several tests first call the opportunity list to sign in, then pass its accessToken
 * and dataURI into the accounts and detail endpoints. Opportunities are compared by a
 * five-character slice of their ids.
 */
package org.selveno.modules.lanvotix.springmvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

import salesforce.SalesforceStandIn;

/**
 * Each job through the webapp's own Spring configuration, against the Salesforce stand-in and the
 * CMS stand-in's content (stubs/).
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration
@ContextConfiguration("file:src/main/webapp/WEB-INF/lanvotix-servlet.xml")
public class LanvotixSFControllerTest {

	/**
	 * Shared by every test: started once before the first test and stopped after the last.
	 */
	private static HttpsServer salesforce;

	@Autowired
	private WebApplicationContext context;
	private MockMvc mvc;

	@BeforeClass
	public static void startSalesforce() throws Exception {
		salesforce = SalesforceStandIn.start();
	}

	@AfterClass
	public static void stopSalesforce() {
		salesforce.stop(0);
	}

	@Before
	public void setUp() {
		// A fresh MockMvc for each test, over the one injected context.
		mvc = MockMvcBuilders.webAppContextSetup(context).build();
	}

	/**
	 * URI template variables are filled in order. Errors still come back as HTTP 200 and show only
	 * in the body's "status", which is why the tests check that field.
	 */
	private JsonNode call(String path, Object... values) throws Exception {
		String body = mvc.perform(get(path, values).accept(MediaType.APPLICATION_JSON)).andExpect(status().isOk())
				.andReturn().getResponse().getContentAsString();
		return new ObjectMapper().readTree(body);
	}

	/**
	 * The values go in template order (probability, amount, accountId, identifier), not in this
	 * method's parameter order. An empty accountId yields "accountId=".
	 */
	private JsonNode list(String identifier, String probability, String amount, String accountId) throws Exception {
		return call("/sfopportunitiesapi?probability={p}&amount={a}&accountId={id}&identifier={n}", probability, amount,
				accountId, identifier);
	}

	private static List<String> ids(JsonNode result) {
		List<String> ids = new ArrayList<>();
		// Characters 10 to 14 of each id, e.g. "0065000000Opp02AAA" gives "Opp02". Every id must
		// be at least 15 characters long.
		result.get("data").forEach(o -> ids.add(o.get("id").asText().substring(10, 15)));
		return ids;
	}

	@Test
	public void accountsWithTheTokenOfTheList() throws Exception {
		JsonNode signedIn = list("component-list", "0", "0", "");
		JsonNode accounts = call("/sfaccountsapi/{token}/{dataURI}", signedIn.get("accessToken").asText(),
				signedIn.get("dataURI").asText()).get("data");
		assertEquals(3, accounts.size());
		// The accounts data is an object from account id to name. This key and value check that
		// the quote and the ampersand survive the round trip.
		assertEquals("O'Brien & Sons", accounts.get("0015000000O'BrienA").asText());
	}

	@Test
	public void listViewBucketsAccountAndStageTotals() throws Exception {
		JsonNode result = list("component-list", "4", "0", "");
		assertEquals(Arrays.asList("Opp01", "Opp04", "Opp08"), ids(result));
		JsonNode dashboard = result.get("sfDashboard");
		assertEquals(2, dashboard.get("closedWonCount").asLong());
		assertEquals(330000, dashboard.get("closedWonAmount").asDouble(), 0);
		assertEquals(1, dashboard.get("openCount").asLong());
		assertEquals(400000, dashboard.get("openAmount").asDouble(), 0);
		assertEquals(360000, dashboard.get("expectedOpenRevenue").asDouble(), 0);
		// The totals agree with each other: 330000 closed won plus 360000 expected open gives
		// 690000.
		assertEquals(690000, dashboard.get("expectedAllRevenue").asDouble(), 0);
		assertEquals("na1.salesforce.com", result.get("dataURI").asText());

		assertEquals(Arrays.asList("Opp06"), ids(list("component-list", "2", "2", "0015000000GlobexA")));
		// Opp10 has no amount
		assertEquals(Arrays.asList("Opp03", "Opp07", "Opp10"), ids(list("component-list", "1", "0", "")));
	}

	@Test
	public void otherViewOperatorsAndCloseDateWindow() throws Exception {
		// Amount < 200000, probability > 20 (the second operators), closed within 30 days either way
		assertEquals(Arrays.asList("Opp01", "Opp02", "Opp06", "Opp07"), ids(list("component-chart", "0", "0", "")));
	}

	@Test
	public void opportunityDetailWithTheTokenOfTheList() throws Exception {
		JsonNode signedIn = list("component-list", "0", "0", "");
		JsonNode opportunity = call("/sfopportunityapi/{id}/{token}/{dataURI}", "0065000000Opp02AAA",
				signedIn.get("accessToken").asText(), signedIn.get("dataURI").asText()).get("data");
		// 72000 is the stub's ExpectedRevenue, computed as amount * probability / 100.
		assertEquals("Acme Expansion", opportunity.get("name").asText());
		// accountId is expected to hold the account's name, not its id.
		assertEquals("Acme Corporation", opportunity.get("accountId").asText());
		assertEquals(72000, opportunity.get("expectedRevenue").asDouble(), 0);
		assertEquals("Send the revised quote", opportunity.get("nextStep").asText());
		// The stub derives the close date from today, so only a positive quarter can be asserted.
		assertTrue(opportunity.get("fiscalQuarter").asInt() > 0);
		// Opp10's empty amount is loaded as null by the stub but reported as 0 here.
		assertEquals(0, call("/sfopportunityapi/{id}/{token}/{dataURI}", "0065000000Opp10AAA", signedIn.get("accessToken").asText(),
				signedIn.get("dataURI").asText()).get("data").get("amount").asDouble(), 0);
	}

	@Test
	public void greeting() throws Exception {
		mvc.perform(get("/sfdetailapi/World").accept(MediaType.APPLICATION_JSON)).andExpect(content().string("Hello World"));
	}

	// The rules the jobs rest on

	@Test
	public void accountIdWithAQuoteMatchesItsAccount() throws Exception {
		// The stub's IN literal ends at the first unescaped quote, so this match depends on the
		// query escaping the quote in the id.
		assertEquals(Arrays.asList("Opp03", "Opp04"), ids(list("component-list", "0", "0", "0015000000O'BrienA")));
	}

	@Test
	public void siteMissingSettingsTakesTheComponentsOwn() throws Exception {
		// No filters here, so all 10 opportunities come back. The "bare" case fails because the
		// stub's token endpoint refuses any grant with an empty grant_type, client_id,
		// client_secret, username or password.
		assertEquals(10, list("component-own", "0", "0", "").get("data").size());
		// Without them, the sign-in is refused
		assertEquals("error", list("component-bare", "0", "0", "").get("status").asText());
	}

	@Test
	public void tokenNotIssuedIsAnError() throws Exception {
		// "not-issued" is not in the stub's token set, so its query answers 401. The endpoint
		// still returns 200, with status "error" and null data.
		JsonNode accounts = call("/sfaccountsapi/{token}/{dataURI}", "not-issued", "na1.salesforce.com");
		assertEquals("error", accounts.get("status").asText());
		assertTrue(accounts.get("data").isNull());
		assertEquals("error", call("/sfopportunityapi/{id}/{token}/{dataURI}", "0065000000Opp02AAA", "not-issued",
				"na1.salesforce.com").get("status").asText());
	}

	@Test
	public void callsCloseTheirConnections() throws Exception {
		// Counts this process's open descriptors through /proc/self/fd, so this test needs Linux.
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 10; i++) {
			JsonNode signedIn = list("component-list", "0", "0", "");
			call("/sfaccountsapi/{token}/{dataURI}", signedIn.get("accessToken").asText(), signedIn.get("dataURI").asText());
			call("/sfopportunityapi/{id}/{token}/{dataURI}", "0065000000Opp02AAA", signedIn.get("accessToken").asText(),
					signedIn.get("dataURI").asText());
		}
		// If each of the 10 rounds leaked even one descriptor, the count would grow by at least 10
		// and fail this bound.
		assertTrue(new File("/proc/self/fd").list().length < open + 10);
	}
}
