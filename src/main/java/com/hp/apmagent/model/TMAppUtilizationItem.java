/*
 * Plain JSON record of one app's usage over a time window: identity, package, version and OS;
 * start, end and total time; and minimum, maximum, average and current CPU and memory. All fields
 * are public and set directly by callers. Only totaltime is numeric; the rest travel as strings.
 */
package com.hp.apmagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TMAppUtilizationItem {
	
	/**
	 * Defaults to "1.0" so every record carries a class version without the caller setting it.
	 */
	@Expose
	@SerializedName("classversion")
	public String classversion = "1.0";
	@Expose
	@SerializedName("dappid")
	public String dappid;
	@Expose
	@SerializedName("dappname")
	public String dappname;	
	@Expose
	@SerializedName("dapppublisher")
	public String dapppublisher;	
	@Expose
	@SerializedName("dapppackage")
	public String dapppackage;
	@Expose
	@SerializedName("dappversion")
	public String dappversion;		
	@Expose
	@SerializedName("dappos")
	public String dappos;	
	@Expose
	@SerializedName("datetime")
	public String datetime;	
	@Expose
	@SerializedName("starttime")
	public String starttime;
	@Expose
	@SerializedName("endtime")
	public String endtime;	
	
	@Expose
	@SerializedName("totaltime")
	public float totaltime;
	@Expose
	@SerializedName("mincpu")
	public String mincpu;
	@Expose
	@SerializedName("maxcpu")
	public String maxcpu;	
	@Expose
	@SerializedName("avgcpu")
	public String avgcpu;	
	@Expose
	@SerializedName("curcpu")
	public String curcpu;
	@Expose
	@SerializedName("minmem")
	public String minmem;
	@Expose
	@SerializedName("maxmem")
	public String maxmem;	
	@Expose
	@SerializedName("avgmem")
	public String avgmem;
	@Expose
	@SerializedName("curmem")
	public String curmem;		
	 

}
