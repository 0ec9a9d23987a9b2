/*
 * A mutable holder for a chip's name, code, omtcredits and paypalcost, plus its payment methods.
 * All strings start empty and the list starts non-null.
 */
package com.quadelia.customclasses;

import java.util.ArrayList;
import java.util.List;

public class OmtChip {
	
	public String omtcredits = "";
	public List<OmtPayment> methods = new ArrayList<OmtPayment>();
	
	public String name = "";
	public String code = "";
	public String paypalcost="";
	
	public OmtChip(String name, String code)
	{
		this.name = name;
		this.code = code;
	}
	
	public OmtChip()
	{
		
	}
	
}
