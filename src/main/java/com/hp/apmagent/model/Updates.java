/*
 * One operation of a change list sent as JSON: an op, the path it applies to, and a value.
 * OP_CHANGE, OP_ADD and OP_DELETE give the op strings defined here.
 */
package com.hp.apmagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Updates {

	@Expose
	@SerializedName("op")
	private String mOp;
	@Expose
	@SerializedName("path")
	private String mPath;
	/**
	 * Typed as Object so Gson serializes whatever runtime value is given, such as
	 * UPDATE_VALUE_ADMIN_UNLOCKED or a nested object; under Gson's default, null leaves the key
	 * out.
	 */
	@Expose
	@SerializedName("value")
	private Object mValue = null;
	
	public static final String OP_CHANGE = "change";
	public static final String OP_ADD = "add";
	public static final String OP_DELETE = "delete";
	public static final String UPDATE_VALUE_ADMIN_UNLOCKED = "unlocked";
	
	public Updates(String op, String path, Object value) {
		this.mOp = op;
		this.mPath = path;
		this.mValue = value;
	}
	
	public void setOp(String op) {
		this.mOp = op;
	}
	
	public void setPath(String path) {
		this.mPath = path;
	}
	
	public void setValue(Object value) {
		this.mValue = value;
	}
	
	public String getOp() {
		return this.mOp;
	}
	
	public String getPath() {
		return this.mPath;
	}
	
	public Object getValue() {
		return this.mValue;
	}
	
	
}
