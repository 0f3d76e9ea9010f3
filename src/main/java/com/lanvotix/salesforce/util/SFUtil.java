/*
 * Constants only, with no methods. They cover preference key names, the default REST query path,
 * two shared-key names derived from other constants, and the OAuth token endpoint.
 */
package com.lanvotix.salesforce.util;

public interface SFUtil {
	
	public static final String CLIENT_ID = "clientId";
	public static final String CLIENT_SECRET = "clientSecret";
	public static final String USERNAME = "username";
	public static final String PASSWORD = "password";
	public static final String SECURITY_TOKEN = "securityToken";
	public static final String DATA_URI = "dataURI";
	public static final String DATA_URI_DEFAULT = "/services/data/v34.0/query";
	/**
	 * Unlike the camelCase preference keys above, these two are snake_case names.
	 */
	public static final String ACCESS_TOKEN = "access_token";
	public static final String INSTANCE_URL = "instance_url";
	/**
	 * Built by concatenation from a fixed prefix, "salesforce" and the key constant, so renaming
	 * DATA_URI or ACCESS_TOKEN also changes these shared-key names.
	 */
	public static final String DATA_URI_SKEY = "LIFERAY_SHARED_" + "salesforce" + "_" + DATA_URI;
	public static final String ACCESSTOKEN_SKEY = "LIFERAY_SHARED_" + "salesforce" + "_" + ACCESS_TOKEN;
	public static final String ERROR_MESSAGE = "errorMessage";
	public static final String SALESFORCE_LOGIN = "https://login.salesforce.com/services/oauth2/token";
}
