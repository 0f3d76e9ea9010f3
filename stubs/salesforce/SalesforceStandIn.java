// Stand-in for Salesforce, which can't be reached here: an HTTPS server on 127.0.0.1:443 with the
// certificate of stubs/salesforce.p12, answering the OAuth 2 username-password sign-in and the REST
// query API over the records of stubs/salesforce.txt. The back end reaches it through
// stubs/hosts. Start it from the project's root: java stubs/salesforce/SalesforceStandIn.java
package salesforce;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SalesforceStandIn {

	static final String INSTANCE_URL = "https://na1.salesforce.com";
	static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();
	static final String[] OPPORTUNITY_COLUMNS = { "Id", "AccountId", "Name", "Amount", "StageName", "CloseDate",
			"Probability", "LeadSource", "Type", "LastActivityDate", "NextStep", "Description", "TotalOpportunityQuantity" };

	// "from Opportunity o, o.Account a where ...": group 2 the object, group 3 the account's alias
	static final Pattern SELECT = Pattern.compile(
			"(?is)select\\s+(.+?)\\s+from\\s+(\\w+)(?:\\s+\\w+)?(?:\\s*,\\s*\\w+\\.Account\\s+(\\w+))?(?:\\s+where\\s+(.*))?");
	/**
	 * Only these three condition forms, joined by "and", are understood. Any other valid SOQL (or,
	 * not, !=, like, a multi-value IN) gives a 400 MALFORMED_QUERY here, where Salesforce would
	 * accept it.
	 */
	static final Pattern CONDITION = Pattern.compile("(?i)\\s*(?:"
			+ "\\(\\w+\\.(\\w+)\\s*=\\s*LAST_N_DAYS:(\\d+)\\s+or\\s+\\w+\\.\\w+\\s*=\\s*NEXT_N_DAYS:(\\d+)\\)"
			+ "|\\w+\\.(\\w+)\\s*in\\s*\\('((?:[^'\\\\]|\\\\.)*)'\\)"
			+ "|\\w+\\.(\\w+)\\s*(>=|<=|>|<|=)\\s*(null|-?[\\d.]+))\\s*(?:and\\b|$)");

	/**
	 * Tokens are kept for the life of the process and never expire here, unlike Salesforce
	 * sessions, which time out.
	 */
	static final Set<String> tokens = ConcurrentHashMap.newKeySet();
	static Map<String, List<Map<String, Object>>> tables;

	public static void main(String[] args) throws Exception {
		start();
	}

	public static HttpsServer start() throws Exception {
		tables = load();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(Paths.get("stubs/salesforce.p12"))) {
			keyStore.load(in, KEYSTORE_PASSWORD);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, KEYSTORE_PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/services/oauth2/token", SalesforceStandIn::token);
		server.createContext("/services/data/v34.0/query", SalesforceStandIn::query);
		server.start();
		return server;
	}

	// Reads the records; dates are given in days from today, and the derived fields are computed
	static Map<String, List<Map<String, Object>>> load() throws IOException {
		Map<String, List<Map<String, Object>>> tables = new HashMap<>();
		for (String line : Files.readAllLines(Paths.get("stubs/salesforce.txt"), UTF_8)) {
			if (line.isBlank() || line.startsWith("#")) {
				continue;
			}
			String[] cells = line.split("\\|", -1);
			Map<String, Object> record = new LinkedHashMap<>();
			if (cells[0].equals("Account")) {
				record.put("Id", cells[1]);
				record.put("Name", cells[2]);
			} else {
				for (int i = 0; i < OPPORTUNITY_COLUMNS.length; i++) {
					record.put(OPPORTUNITY_COLUMNS[i], cells[i + 1].isEmpty() ? null : cells[i + 1]);
				}
				LocalDate close = LocalDate.now().plusDays(Long.parseLong(cells[6]));
				Double amount = cells[4].isEmpty() ? null : Double.valueOf(cells[4]);
				double probability = Double.parseDouble(cells[7]);
				int quarter = (close.getMonthValue() + 2) / 3;
				record.put("Amount", amount);
				record.put("CloseDate", close.toString());
				record.put("Probability", probability);
				record.put("ExpectedRevenue", amount == null ? null : amount * probability / 100);
				if (record.get("LastActivityDate") != null) {
					record.put("LastActivityDate", LocalDate.now().plusDays(Long.parseLong(cells[10])).toString());
				}
				record.put("Fiscal", close.getYear() + " " + quarter);
				record.put("FiscalQuarter", quarter);
				record.put("FiscalYear", close.getYear());
			}
			tables.computeIfAbsent(cells[0].toLowerCase(), k -> new ArrayList<>()).add(record);
		}
		return tables;
	}

	// The sign-in: any complete username-password grant gets a new access token
	static void token(HttpExchange exchange) throws IOException {
		Map<String, String> form = decode(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
		for (String name : new String[] { "grant_type", "client_id", "client_secret", "username", "password" }) {
			if (form.getOrDefault(name, "").isEmpty()) {
				answer(exchange, 400, "{\"error\":\"invalid_grant\",\"error_description\":\"" + name + " is missing\"}");
				return;
			}
		}
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.add(token);
		// Only access_token, instance_url and token_type are sent; Salesforce also returns id,
		// issued_at and signature.
		answer(exchange, 200, "{\"access_token\":\"" + token + "\",\"instance_url\":\"" + INSTANCE_URL
				+ "\",\"token_type\":\"Bearer\"}");
	}

	static void query(HttpExchange exchange) throws IOException {
		String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
		if (!tokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
			// A single error object here, whereas Salesforce's REST API answers errors with a JSON
			// array of such objects.
			answer(exchange, 401, "{\"errorCode\":\"INVALID_SESSION_ID\",\"message\":\"Session expired or invalid\"}");
			return;
		}
		try {
			answer(exchange, 200, select(decode(exchange.getRequestURI().getRawQuery()).get("q")));
		} catch (RuntimeException e) {
			answer(exchange, 400, "{\"errorCode\":\"MALFORMED_QUERY\",\"message\":" + json(e.getMessage()) + "}");
		}
	}

	static String select(String soql) {
		Matcher query = SELECT.matcher(soql.trim());
		if (!query.matches() || !tables.containsKey(query.group(2).toLowerCase())) {
			throw new IllegalArgumentException("unexpected query: " + soql);
		}
		List<Predicate<Map<String, Object>>> conditions = new ArrayList<>();
		String where = query.group(4) == null ? "" : query.group(4);
		Matcher condition = CONDITION.matcher(where);
		for (int at = 0; at < where.length(); at = condition.end()) {
			condition.region(at, where.length());
			if (!condition.lookingAt()) {
				throw new IllegalArgumentException("unexpected condition: " + where.substring(at));
			}
			conditions.add(condition(condition));
		}
		StringBuilder records = new StringBuilder();
		int size = 0;
		for (Map<String, Object> record : tables.get(query.group(2).toLowerCase())) {
			if (conditions.stream().allMatch(c -> c.test(record))) {
				records.append(size++ == 0 ? "" : ",").append(json(fields(record, query.group(1), query.group(3))));
			}
		}
		// Records carry no "attributes" object, unlike Salesforce's. Results are never paged: done
		// is always true and there is no nextRecordsUrl.
		return "{\"totalSize\":" + size + ",\"done\":true,\"records\":[" + records + "]}";
	}

	// The selected fields under their Salesforce names; those of the account's alias go under "Account"
	static Map<String, Object> fields(Map<String, Object> record, String selected, String accountAlias) {
		Map<String, Object> out = new LinkedHashMap<>();
		for (String field : selected.split(",")) {
			String[] path = field.trim().split("\\.");
			String name = path[path.length - 1];
			if (path.length == 2 && path[0].equalsIgnoreCase(accountAlias)) {
				Map<String, Object> account = row("account", "Id", record.get("AccountId"));
				Map<String, Object> into = new LinkedHashMap<>();
				into.put(canonical(account, name), account.get(canonical(account, name)));
				out.put("Account", into);
			} else {
				out.put(canonical(record, name), record.get(canonical(record, name)));
			}
		}
		return out;
	}

	static Map<String, Object> row(String table, String field, Object value) {
		return tables.get(table).stream().filter(r -> r.get(field).equals(value)).findFirst()
				.orElseThrow(() -> new IllegalArgumentException("no " + table + " " + value));
	}

	static String canonical(Map<String, Object> record, String name) {
		return record.keySet().stream().filter(name::equalsIgnoreCase).findFirst()
				.orElseThrow(() -> new IllegalArgumentException("No such column '" + name + "'"));
	}

	static Predicate<Map<String, Object>> condition(Matcher m) {
		if (m.group(1) != null) {
			LocalDate today = LocalDate.now();
			LocalDate from = today.minusDays(Long.parseLong(m.group(2)));
			LocalDate to = today.plusDays(Long.parseLong(m.group(3)));
			String field = m.group(1);
			return r -> {
				LocalDate date = LocalDate.parse((String) r.get(canonical(r, field)));
				return !date.isBefore(from) && !date.isAfter(to);
			};
		}
		if (m.group(4) != null) {
			String field = m.group(4);
			String value = m.group(5).replaceAll("\\\\(.)", "$1");
			return r -> value.equals(r.get(canonical(r, field)));
		}
		String field = m.group(6);
		String operator = m.group(7);
		String literal = m.group(8);
		return r -> {
			Object value = r.get(canonical(r, field));
			if (literal.equalsIgnoreCase("null") || value == null) {
				return operator.equals("=") && literal.equalsIgnoreCase("null") && value == null;
			}
			int c = Double.compare(((Number) value).doubleValue(), Double.parseDouble(literal));
			switch (operator) {
			case ">=": return c >= 0;
			case "<=": return c <= 0;
			case ">": return c > 0;
			case "<": return c < 0;
			default: return c == 0;
			}
		};
	}

	static Map<String, String> decode(String form) {
		Map<String, String> values = new HashMap<>();
		for (String pair : String.valueOf(form).split("&")) {
			String[] nameValue = pair.split("=", 2);
			values.put(URLDecoder.decode(nameValue[0], UTF_8), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], UTF_8) : "");
		}
		return values;
	}

	@SuppressWarnings("unchecked")
	static String json(Object value) {
		if (value instanceof Map) {
			StringBuilder out = new StringBuilder("{");
			for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
				out.append(out.length() > 1 ? "," : "").append(json(e.getKey())).append(':').append(json(e.getValue()));
			}
			return out.append('}').toString();
		}
		if (!(value instanceof String)) {
			return String.valueOf(value);
		}
		StringBuilder out = new StringBuilder("\"");
		for (char c : ((String) value).toCharArray()) {
			out.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		}
		return out.append('"').toString();
	}

	static void answer(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
