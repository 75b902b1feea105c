/*
 * Holds one read tag: its id and content fixed at construction, an optional type and tech list,
 * and records grouped by type and then id in a nested map. The nested map is created on the first
 * putRecord, so getRecords returns null until then.
 */
package com.obrolio.android.nfcservice;

import java.util.HashMap;

public class NfcTagData {
	private String tagId;
	private String content;
	private String type;
	private String[] techList;
	private HashMap<String, HashMap<String, String>> records;
	
	public NfcTagData(String tagId, String content) {
		super();
		this.tagId = tagId;
		this.content = content;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String[] getTechList() {
		return techList;
	}

	public void setTechList(String[] techList) {
		this.techList = techList;
	}
	
	/**
	 * The outer map and each inner map are created on demand. A repeated type and id pair
	 * overwrites the earlier content.
	 */
	public void putRecord(String type, String id, String content) {
		if (records == null)
			records = new HashMap<String, HashMap<String,String>>();
		
		if (records.get(type) == null)
			records.put(type, new HashMap<String, String>());

		records.get(type).put(id, content);
	}
	
	/**
	 * Returns null when records, the type map or the id entry is missing.
	 */
	public String getRecord(String type, String id) {
		if (records == null)
			return null;
		
		if (records.get(type) == null)
			return null;
		
		if (records.get(type).get(id) == null)
			return null;
		
		return records.get(type).get(id);
	}
	
	public HashMap<String, HashMap<String, String>> getRecords() {
		return records;
	}
	
	public String getTagId() {
		return tagId;
	}

	public String getContent() {
		return content;
	}

}
