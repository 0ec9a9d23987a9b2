/*
 * Plain holder for a country's code, name, flag and currency code; note the full constructor takes
 * name and flag before code.
 */
package com.quadelia.models;

public class OMTCountry {

	public String code = "";
	public String name = "";
	public String flag = "";
	public String currencycode = "";

	public OMTCountry(String _name, String _flag,String  _code, String _currencycode) {
		this.name = _name;
		this.flag = _flag;
		this.code = _code;
		this.currencycode = _currencycode;
	}
	
	public OMTCountry() {
		
	}

}
