/*
 * Holds a list of per-app utilization records under one object; the list reference passed in is
 * kept as is, not copied.
 */
package com.hp.apmagent.model;

import java.util.ArrayList;

public class TMAppUtilization {

	@SuppressWarnings("unused")
	private static final String TAG = TMAppUtilization.class.getSimpleName();
	
	
	private ArrayList<TMAppUtilizationItem> TMAppUtilizationItemArrayList;
	
	public TMAppUtilization(ArrayList<TMAppUtilizationItem> list) { 
		TMAppUtilizationItemArrayList = list;
	}	

}
