package de.talrovik.android.inviu.routes;

import android.net.TrafficStats;

import de.talrovik.android.inviu.routes.activities.Main;
import de.talrovik.android.inviu.routes.logging.TrafficMonitor;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Client for authentication operation.
 */
public class AuthClient {

	/**
	 * The tag for logs.
	 */
	private static final String logTag = AuthClient.class.getClass().getName();

	/**
	 * The timeout in milliseconds that a connection will block when reading.
	 * If the timeout is reached, a {@link java.net.SocketTimeoutException}
	 * will be thrown.
	 */
	public static int readTimeoutMs = 10000;

	/**
	 * The timeout in milliseconds that a connection will block when attempting to connect.
	 * If the timeout is reached, a {@link java.net.SocketTimeoutException} will be thrown.
	 */
	public static int connectTimeoutMs = 10000;

	/**
	 * Logs the user in.
	 *
	 * @param username the username
	 * @param password the password
	 * @param url      request url
	 * @return the login response
	 * @throws Exception the exception
	 */
	public static LoginResponse login(String username, String
			password, String url)
			throws Exception {
		LoginResponse response = new LoginResponse();
		long rx = 0;
		long tx = 0;
		try {
			// Received and sent bytes are sampled before and after the request so the difference
			// is logged as this call's traffic; without the class the counts stay zero.
			rx = TrafficStats.getUidRxBytes(Main.selectedIndex);
			tx = TrafficStats.getUidTxBytes(Main.selectedIndex);
		} catch (NoClassDefFoundError e) {
			AppMain.logException(e);
		}

		JSONObject jLoginCredentials = new JSONObject();
		jLoginCredentials.put("username", username);
		jLoginCredentials.put("password", password);


		//establish the http connection
		HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();
		// Timeouts are read from the static fields at each call, so changes apply to later
		// requests.
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "application/json");
		conn.setReadTimeout(readTimeoutMs);
		conn.setConnectTimeout(connectTimeoutMs);
		conn.connect();

		//Send request
		OutputStream os = conn.getOutputStream();
		os.write(jLoginCredentials.toString().getBytes("UTF-8"));
		os.flush();

		// Any status other than 200 throws, and then neither the connection is disconnected nor
		// the traffic logged.
		int responseCode = conn.getResponseCode();

		if (responseCode == 200) {
			String line;
			StringBuilder builder = new StringBuilder();
			BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			while ((line = br.readLine()) != null) {
				builder.append(line);
			}

			JSONObject jLoginResponse = new JSONObject(builder.toString());
			JSONObject jLoginResponseStatus = jLoginResponse.getJSONObject("loginStatus");

			//fill login response instance
			response.code = jLoginResponseStatus.getString("code");
			response.error = jLoginResponseStatus.getString("error");
			response.errorDescription = jLoginResponseStatus.getString("errorDescription");
			response.userId = jLoginResponseStatus.getLong("userId");
			response.username = jLoginResponseStatus.getString("username");
			response.ticket = jLoginResponseStatus.getString("ticket");
			response.role = jLoginResponseStatus.getString("role");
			response.passwordDaysLeft = jLoginResponseStatus.getInt("passwordDaysLeft");
			response.accStatus = jLoginResponseStatus.getString("accStatus");

			Language lang = new Language();
			// The language block is optional: if absent or incomplete, language is null rather
			// than failing the login.
			try {
				JSONObject jLanguage = jLoginResponseStatus.getJSONObject("language");
				lang.resourceId = jLanguage.getString("resourceId");
				lang.description = jLanguage.getString("description");
				lang.languageId = jLanguage.getInt("languageId");
			} catch (Exception e) {
				lang = null;
			}
			response.language = lang;
		} else {
			throw new Exception(
					"Unexpected HTTP response code for Login: " + responseCode);
		}
		conn.disconnect();
		try {
			rx = TrafficStats.getUidRxBytes(Main.selectedIndex) - rx;
			tx = TrafficStats.getUidTxBytes(Main.selectedIndex) - tx;
		} catch (NoClassDefFoundError e) {
			AppMain.logException(e);
		}
		TrafficMonitor.recordTraffic("loginUser()", rx, tx);

		return response;
	}

	/**
	 * Registers user on server.
	 *
	 * @param username           the username
	 * @param password           the password
	 * @param firstname          the firstname
	 * @param lastname           the lastname
	 * @param phoneNumber        the phone number
	 * @param company            the company
	 * @param languageResourceId the language resource id
	 * @param url                the url
	 * @return the signup response
	 * @throws Exception the exception
	 */
	public static SignupResponse signup(
			String username, String password, String firstname, String lastname,
			String phoneNumber, String company, String languageResourceId, String url)
			throws Exception {

		SignupResponse response = new SignupResponse();
		long rx = 0;
		long tx = 0;
		try {
			rx = TrafficStats.getUidRxBytes(Main.selectedIndex);
			tx = TrafficStats.getUidTxBytes(Main.selectedIndex);
		} catch (NoClassDefFoundError e) {
			AppMain.logException(e);
		}
		JSONObject jRegistrationData = new JSONObject();
		// The registration payload sends userId as the string "0".
		jRegistrationData.put("userId", "0");
		jRegistrationData.put("username", username);
		jRegistrationData.put("password", password);
		jRegistrationData.put("firstName", firstname);
		jRegistrationData.put("lastName", lastname);
		jRegistrationData.put("msisdn", phoneNumber);
		jRegistrationData.put("company", company);
		JSONObject language = new JSONObject();
		language.put("resourceId", languageResourceId);
		jRegistrationData.put("language", language);

		HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "application/json");
		conn.setRequestProperty("Accept", "application/json");
		conn.setRequestProperty("User-Agent", "TalroVik Webview");
		conn.setReadTimeout(readTimeoutMs);
		conn.setConnectTimeout(connectTimeoutMs);
		conn.connect();
		OutputStream os = conn.getOutputStream();
		os.write(jRegistrationData.toString().getBytes("UTF-8"));
		os.flush();

		int response_code = conn.getResponseCode();

		if (response_code == 200) {
			String line;
			StringBuilder builder = new StringBuilder();
			BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			while ((line = br.readLine()) != null) {
				builder.append(line);
			}
			// Here the connection is closed before parsing, unlike login, which closes it after
			// parsing.
			conn.disconnect();

			JSONObject jSignupResponse = new JSONObject(builder.toString());
			// The signup reply nests its fields under "status", not "loginStatus" as in login.
			JSONObject jSingupResponseStatus = jSignupResponse.getJSONObject("status");

			response.code = jSingupResponseStatus.getString("code");
			response.error = jSingupResponseStatus.getString("error");
			response.data = jSingupResponseStatus.getString("data");

		} else {
			throw new Exception(
					"Unexpected HTTP response code for signupUser: " + response_code);
		}
		try {
			rx = TrafficStats.getUidRxBytes(Main.selectedIndex) - rx;
			tx = TrafficStats.getUidTxBytes(Main.selectedIndex) - tx;
		} catch (NoClassDefFoundError e) {
			AppMain.logException(e);
		}
		TrafficMonitor.recordTraffic("signupUser()", rx, tx);
		return response;
	}

	/**
	 * Checks that the server still accepts a ticket that login handed out.
	 *
	 * @param ticket the ticket
	 * @param url    request url
	 * @throws Exception if the server does not accept the ticket
	 */
	public static void checkTicket(String ticket, String url) throws Exception {
		JSONObject jTicket = new JSONObject();
		jTicket.put("ticket", ticket);

		HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "application/json");
		conn.setReadTimeout(readTimeoutMs);
		conn.setConnectTimeout(connectTimeoutMs);
		conn.connect();
		OutputStream os = conn.getOutputStream();
		os.write(jTicket.toString().getBytes("UTF-8"));
		os.flush();

		int responseCode = conn.getResponseCode();
		if (responseCode != 200) {
			throw new Exception("Unexpected HTTP response code for checkTicket: " + responseCode);
		}
		String line;
		StringBuilder builder = new StringBuilder();
		BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
		while ((line = br.readLine()) != null) {
			builder.append(line);
		}
		conn.disconnect();

		// The answer has the form of the login answer; error "fail" rejects the ticket.
		JSONObject jStatus = new JSONObject(builder.toString()).getJSONObject("loginStatus");
		if (jStatus.getString("error").equals("fail")) {
			throw new Exception("Ticket rejected: " + jStatus.optString("code"));
		}
	}

	/**
	 * This class is just a model for json response.
	 */
	public static class SignupResponse implements Serializable {
		public String error;
		public String code;
		public String data;
	}

	/**
	 * This class is model for json response.
	 */
	public static class LoginResponse implements Serializable {
		public String error;
		public String code;
		public Long userId;
		public String errorDescription;
		public String username;
		public String ticket;
		public Language language;
		public String role;
		public int passwordDaysLeft;
		public String accStatus;
	}

	/**
	 * This class represents structure for Language json field.
	 */
	public static class Language implements Serializable {
		public Integer languageId;
		public String resourceId;
		public String description;
	}
}
