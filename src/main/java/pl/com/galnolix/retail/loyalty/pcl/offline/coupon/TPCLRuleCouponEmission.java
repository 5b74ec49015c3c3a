/*
 * Reads a discount rule's parameter list once, in the constructor, and maps parameter types 5, 10,
 * 20, 40 and 50 to a prefix, a limit value, a four-character code, a rounding value and an info
 * text. Each of these has a flag saying whether it was set. Other parameter types are ignored. A
 * later parameter of the same type overwrites the earlier value, but once the constructor sets a
 * flag to true it never sets it back to false. The setters change the parsed values without
 * touching params.
 */
package pl.com.galnolix.retail.loyalty.pcl.offline.coupon;

import java.util.ArrayList;

import pl.com.galnolix.retail.loyalty.IWebLoyaltyDiscountRule;
import pl.com.galnolix.retail.loyalty.TWebParamDiscountRule;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

public class TPCLRuleCouponEmission {
	/**
	 * Public and holds the list returned by the rule itself, not a copy made here.
	 */
	public ArrayList<TWebParamDiscountRule> params = null;
	
	/**
	 * Every flag starts false and each value starts at ZERO or "", so a rule without the matching
	 * parameter keeps these defaults.
	 */
	private boolean isOgraniczenie = false;
	private INumber ograniczenieValue = TNumbersFactory.ZERO;
	
	private boolean isZaokraglenie = false;
	private INumber zaokraglenie = TNumbersFactory.ZERO;
	
	private boolean isPrefix = false;
	private String prefix = "";
	
	private boolean isKod = false;
	private String kod = "";
	
	private boolean isInfo = false;
	private String info = "";
	

	
	public TPCLRuleCouponEmission(IWebLoyaltyDiscountRule rule) {
		super();
		// A null parameter list makes params.size() below throw NullPointerException.
		this.params = rule.getParamList();
		
		for (int i = 0; i< params.size(); i++) {
			switch (params.get(i).getParamType()) {
			// The prefix is stored even when it is null or empty; only the flag depends on it
			// having text.
			case 5 : {
				this.setPrefix(params.get(i).getParam2());
				if (this.getPrefix()!=null && this.getPrefix().length()>0) {
					this.setPrefix(true);
				}
				
				break;
			}
			// A zero or negative limit is still stored but leaves the flag false.
			case 10 : {
				this.setOgraniczenieValue(params.get(i).getParam2AsINumber());
				if (this.getOgraniczenieValue() != null && this.getOgraniczenieValue().isPositive()) {
					this.setOgraniczenie(true);
				}
				
				break;
			}	
			case 20 : {
				if (params.get(i).getParam2() != null) {
					this.setKod(params.get(i).getParam2());
				}
				// setKod always leaves four characters, so this check passes and the flag is set
				// for every type 20 parameter with a value. A null value is skipped.
				if (this.getKod()!=null && this.getKod().length()>0) {
					this.setKod(true);
				}
				break;
			}
			// Unlike type 10, any non-null number sets the flag here, including zero.
			case 40 : {
				this.setZaokraglenie(params.get(i).getParam2AsINumber());
				if (this.getZaokraglenie() != null) {
					this.setZaokraglenie(true);
				}
				break;
			}
			// Works like type 5: the text is stored as given, and the flag is set only when it is
			// non-empty.
			case 50 : {
				this.setInfo(params.get(i).getParam2());
				if (this.getInfo()!=null && this.getInfo().length()>0) {
					this.setInfo(true);
				}
				break;
			}
			default:
				break;
			}
		}
	}

	
	public ArrayList<TWebParamDiscountRule> getParams() {
		return params;
	}
	
	public void setParams(ArrayList<TWebParamDiscountRule> params) {
		this.params = params;
	}

	public boolean isOgraniczenie() {
		return isOgraniczenie;
	}

	public void setOgraniczenie(boolean isOgraniczenie) {
		this.isOgraniczenie = isOgraniczenie;
	}

	public INumber getOgraniczenieValue() {
		return ograniczenieValue;
	}

	public void setOgraniczenieValue(INumber ograniczenieValue) {
		this.ograniczenieValue = ograniczenieValue;
	}

	public boolean isZaokraglenie() {
		return isZaokraglenie;
	}

	public void setZaokraglenie(boolean isZaokraglenie) {
		this.isZaokraglenie = isZaokraglenie;
	}

	public INumber getZaokraglenie() {
		return zaokraglenie;
	}

	public void setZaokraglenie(INumber zaokraglenie) {
		this.zaokraglenie = zaokraglenie;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getKod() {
		return kod;
	}

	// left-pads with zeros and keeps the last four characters
	public void setKod(String kod) {
		String ext = "0000";
		// Example: "7" becomes "00007" and then "0007"; "123456" becomes "0000123456" and then
		// "3456". A null argument makes concat throw, and the constructor's null check avoids
		// that.
		kod = ext.concat(kod);
		kod =   kod.substring(kod.length()-4, kod.length());
		this.kod = kod;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public boolean isPrefix() {
		return isPrefix;
	}

	public void setPrefix(boolean isPrefix) {
		this.isPrefix = isPrefix;
	}

	public boolean isKod() {
		return isKod;
	}

	public void setKod(boolean isKod) {
		this.isKod = isKod;
	}

	public boolean isInfo() {
		return isInfo;
	}

	public void setInfo(boolean isInfo) {
		this.isInfo = isInfo;
	}
}
