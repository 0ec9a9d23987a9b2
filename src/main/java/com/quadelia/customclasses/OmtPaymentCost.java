/*
 * Links an amount to a top-up method code and a currency code. The constructor sets all three.
 */
package com.quadelia.customclasses;

public class OmtPaymentCost {

	public String topupmethodcode = "";
	public String currencycode = "";
	public String amount =""; 
	
	public OmtPaymentCost(String methodcode, String currencycode, String amount)
	{
		this.topupmethodcode = methodcode;
		this.currencycode = currencycode;
		this.amount = amount;
	}
	
}
