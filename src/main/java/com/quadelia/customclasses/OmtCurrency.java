/*
 * A plain holder for a currency's name and code, both starting empty.
 */
package com.quadelia.customclasses;

public class OmtCurrency {

	public String name = "";
	public String code = "";
	
	public OmtCurrency()
	{
		
	}
	
}
