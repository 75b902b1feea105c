/*
 * Sends a password reset request over HTTPS and keeps the server's status fields in static
 * variables for the caller. resetPassword clears the fields and posts the body. On an HTTP 200
 * reply it parses the JSON status object into error, code and data, which getCode and getData then
 * return. Because this state is static and shared, a caller must read it after resetPassword
 * returns and before any other call clears it.
 */
package de.talrovik.android.inviu.routes.registrationprocess;

import de.talrovik.android.inviu.routes.activities.Main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordResetRequest {

	/**
	 * The endpoint is chosen once, when the class is initialized, from Main.initDone. Later
	 * changes to that flag do not change it.
	 */
	private static final String resetPasswordUrl =  Main.initDone.booleanValue() ? "https://sso.example/SSOServer/reset_password.json" :
																	"https://203.0.113.76/SSOServer/reset_password.json";

	private static String error = "";

	private static String code = "";

	private static String data = "";

	/*
	 * Posts the given body to the reset endpoint and stores the returned status.
	 * Returns false if the server does not answer with HTTP 200.
	 */
	public static boolean resetPassword(String param) throws IOException, JSONException {

		// Cleared first, so a non-200 reply or an exception leaves empty strings instead of the
		// previous call's values.
		error = "";
		code = "";
		data = "";

		URL url = new URL(resetPasswordUrl);
		HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "application/json");
		conn.setRequestProperty("Accept", "application/json");

		System.out.println("Connecting to: " + url.toString());
		conn.connect();
		// The parameter is written as UTF-8 bytes exactly as given, with no wrapping added here.
		conn.getOutputStream().write(param.getBytes("UTF-8"));
		conn.getOutputStream().flush();

		// Reading the response code completes the exchange. Any code other than 200 skips parsing
		// and returns false with the fields still empty.
		if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
			StringBuilder jsonString = new StringBuilder();

			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String line = null;
			while ((line = reader.readLine()) != null) {
				jsonString.append(line);
			}
			System.out.println("Received: " + jsonString.toString());
			conn.disconnect();

			JSONObject json = new JSONObject(jsonString.toString());
			// A reply without a status object throws JSONException. optString stores an empty
			// string for any key that is missing.
			JSONObject status = json.getJSONObject("status");

			error = status.optString("error");
			code = status.optString("code");
			data = status.optString("data");

			// getString throws JSONException if code, error or data is missing. Such a reply makes
			// the call throw after the fields were already set.
			System.out.println("Operation done!\n" + " code = " + status.getString("code") + "\n error = " + status.getString("error")
								 + "\n data = " + status.getString("data") + "\n");

			return true;
		}

		System.out.println("Unexpected HTTP response code for resetPassword: " + conn.getResponseCode());
		return false;
	}
	
	public static String getCode() {
		return code;
	}
	
	public static String getData() {
		return data;
	}
}
