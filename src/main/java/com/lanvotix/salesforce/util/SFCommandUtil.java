package com.lanvotix.salesforce.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Signs in at Salesforce with the OAuth 2 username-password flow.
 */
public class SFCommandUtil {

	public static List<NameValuePair> grantTokenparamsFromPreferences(String clientId, String username, String password,
			String securityToken, String clientSecret, String dataURI) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("grant_type", "password"));
		params.add(new BasicNameValuePair("client_id", clientId));
		params.add(new BasicNameValuePair("client_secret", clientSecret));
		params.add(new BasicNameValuePair(SFUtil.USERNAME, username));
		// Salesforce takes the security token appended to the password.
		params.add(new BasicNameValuePair(SFUtil.PASSWORD, password + securityToken));
		return params;
	}

	// Returns the access token and the instance URL, in that order
	@SuppressWarnings("rawtypes")
	public static String[] fetchAccessToken(List<NameValuePair> params) throws Exception {
		RequestBuilder builder = RequestBuilder.post(SFUtil.SALESFORCE_LOGIN).setEntity(new UrlEncodedFormEntity(params));
		String body = execute(builder);
		Map resp = new ObjectMapper().readValue(body, Map.class);
		// A refused sign-in answers with "error" and "error_description" in place of the token
		if (!resp.containsKey(SFUtil.ACCESS_TOKEN))
			throw new Exception((String) resp.get("error_description"));
		return new String[] { (String) resp.get(SFUtil.ACCESS_TOKEN), (String) resp.get(SFUtil.INSTANCE_URL) };
	}

	// Sends the request and returns the response's body; the client and the response are closed
	public static String execute(RequestBuilder builder) throws IOException {
		try (CloseableHttpClient client = HttpClients.createDefault();
				CloseableHttpResponse response = client.execute(builder.build())) {
			return EntityUtils.toString(response.getEntity());
		}
	}
}
