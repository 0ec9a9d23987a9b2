/*
 * A holder for a payment method's name, code, logo and paypalcost, plus its currencies. The list
 * starts empty rather than null.
 */
package com.quadelia.customclasses;

import java.util.ArrayList;
import java.util.List;

public class OmtPayment {

	public String name = "";
	public String code = "";
	public String logo = "";
	public List<OmtCurrency> currencies = new ArrayList<OmtCurrency>();
	public String paypalcost="";
	
	public OmtPayment(String name, String code)
	{
		this.name = name;
		this.code = code;
	}
	
	public OmtPayment()
	{
		
	}
}
