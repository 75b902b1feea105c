/*
 * Carries one staff member's data as returned by PinCodeDatabase.findPinAssignment; only the names
 * can be read back.
 */
package com.talrovik.android.widget;

public class StaffRecord {
	int staffId;
	String firstName;
	String lastName;
	String department;
	String role;
	String email;
	long timestamp;

	public void setStaffId(int staffId) {
		this.staffId = staffId;
	}

	/**
	 * The widget joins first and last name with a space and compares that string at clock-out.
	 */
	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
