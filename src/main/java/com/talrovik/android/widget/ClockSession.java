package com.talrovik.android.widget;

import java.util.Date;

public class ClockSession {

	// serialization format: username;password;timestamp;token

	private Date timestamp;
	private String username;
	private String password;
	private String token;

	/**
	 * Get timestamp
	 * 
	 * @return timestamp
	 */
	public Date getTimestamp() {
		return timestamp;
	}

	/**
	 * Set timestamp
	 * 
	 * @param timestamp
	 */
	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * Get username
	 * 
	 * @return username
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * Set username
	 * 
	 * @param username
	 */
	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * Get password
	 * 
	 * @return password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * Set password
	 * 
	 * @param password
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	public boolean hasTimestamp() {
		return timestamp != null;
	}

	public String serialize() {
		// Requires hasTimestamp(). Example: "ann", "pw", 1000 ms, "t" give "ann;pw;1000;t". A null
		// field is written as the text "null".
		return username + ';' + password + ';' + timestamp.getTime()+';'+token;
	}

	/**
	 * Restores the fields from a serialized value; values without exactly four parts are ignored.
	 * 
	 * @param value
	 */
	public void deserialize(String value) {

		// split drops trailing empty parts, so an empty token ("a;b;1;") gives three parts and is
		// ignored. A ';' inside any field also changes the count.
		String[] split = value.split(";");
		if (split.length == 4) {
			username = split[0];
			password = split[1];
			// A non-numeric third part throws NumberFormatException after username and password
			// are already replaced.
			timestamp = new Date(Long.parseLong(split[2]));
			token = split[3];
		}
	}

	public void clear() {
		timestamp = null;
		username = null;
		password = null;
	}

	/**
	 * Get token
	 *  
	 * @return token
	 */
	public String getToken() {
		return token;
	}

	/**
	 * Set token
	 * 
	 * @param token
	 */
	public void setToken(String token) {
		this.token = token;
	}
}
