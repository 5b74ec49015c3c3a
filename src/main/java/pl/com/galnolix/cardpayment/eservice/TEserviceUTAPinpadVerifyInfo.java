/*
 * Holds the outcome of a fleet card PIN check and the card data parsed from its magnetic tracks.
 * The error constructor blanks every field. The success constructor stores both tracks and the
 * mileage counter, then splits track1 into name, location and plate, and track2 into PAN, service
 * codes and expiry. All fields are final, and the POS customer getters return fixed empty values.
 */
package pl.com.galnolix.cardpayment.eservice;

import java.util.GregorianCalendar;

import pl.com.galnolix.pinpad.IPinpad;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

public class TEserviceUTAPinpadVerifyInfo implements IPinpad.IPinpadVerifyInfo {
    
	private final EPinpadResult resultCode;
	private final String resultMessage;

	//Dane z padu:
	private final int carCounterValue;		//Licznik przebiegu samochodu.
	
	private final String carLicensePlateNo;	//Nr rejestracyjny samochodu.
	private final IDateTime cardExpiry;
	private final String cardPAN;

	private final String customerName;		//z Track1, pierwsza grupa znaków (bez pierwszego znaku), do "^".
	private final String location;			//z Track1
	private final String serviceCode1;		//z Track2 (serviceCode)
	private final String serviceCode2;		//z Track2 (serviceCode)
	private final String track1;
	private final String track2;

    
    //zwrotka błędna.
	public TEserviceUTAPinpadVerifyInfo(EPinpadResult resultCode, String resultMessage) {
		super();
		this.resultCode = resultCode;
		this.resultMessage = resultMessage;
		
		this.carCounterValue = 0;
		this.carLicensePlateNo = "";
		this.cardExpiry = null;
		this.cardPAN = "";
		this.customerName = "";
		this.location = "";
		this.serviceCode1 = "";
		this.serviceCode2 = "";
		this.track1 = "";
		this.track2 = "";
	}


	//zwrotka Ok.
	public TEserviceUTAPinpadVerifyInfo(EPinpadResult resultCode, String resultMessage, String track1, String track2, int carCounterValue) {
		super();
		this.resultCode = resultCode;
		this.resultMessage = resultMessage;
		this.track1 = track1;
		this.track2 = track2;
		this.carCounterValue = carCounterValue;



		//interpretacja track1 i track2.
		String[] sp, sp2;
		// Track1 is split on "^": "BNAME^CITY^PLATE" gives name "NAME" with its first character
		// dropped, location "CITY" and plate "PLATE", and missing groups stay empty. Track2 is
		// split on "=", with the PAN before it.
		sp = TTools.strSplit(track1.replace("^", "#@#"), "#@#");
		sp2 = TTools.strSplit(track2, "=");
		
		String name = sp.length > 0 ? sp[0].trim() : "";
		if (name.length() > 0) {
			name = name.substring(1);
		}
		customerName = name;
		location = sp.length > 1 ? sp[1].trim() : "";
		carLicensePlateNo = sp.length > 2 ? sp[2].trim() : "";
		
		cardPAN = sp2.length > 0 ? sp2[0].trim() : "";
		
		String serviceCode1 = "";
		String serviceCode2 = "";
		IDateTime cardExpiry = null;
		if (sp2.length > 1) {
			// After "=", characters 0-3 are YYMM and zero-based indexes 5 and 6 are the service
			// codes, so "2402123" gives YY 24, MM 02 and codes "2" and "3". Shorter data leaves
			// the codes empty and expiry null.
			if (sp2[1].length() >= 7) {
				serviceCode1 = sp2[1].substring(5, 6);
				serviceCode2 = sp2[1].substring(6, 7);

				// An unparsable year falls back to 0, so year 2000, and an unparsable month falls
				// back to 1.
				int dataYY = TTools.parseInt(sp2[1].substring(0, 2), 0);
				int dataMM = TTools.parseInt(sp2[1].substring(2, 4), 1);

				GregorianCalendar gCal = new GregorianCalendar( 2000+dataYY, dataMM-1, 1);
				// getActualMaximum gives the last day of the month, leap years included: MM 02
				// with YY 24 yields 29, so the card is valid through that day until 23:59:59.
				int dataDD = gCal.getActualMaximum(gCal.DAY_OF_MONTH);

				try {
					// Any exception while building the date leaves cardExpiry null.
					cardExpiry = TDateTimeFactory.createDateTime(2000+dataYY, dataMM, dataDD, 23, 59, 59);
				} catch (Exception e) {}	//hint: jeśli chrzanione dane to nie ma data ważności
			}
		}
		
		this.serviceCode1 = serviceCode1;			//z Track2 (serviceCode)
		this.serviceCode2 = serviceCode2;			//z Track2 (serviceCode)
		this.cardExpiry = cardExpiry;
	}

	
	
	@Override
	public EPinpadResult getResultCode() {
		return resultCode;
	}
    
	@Override
	public String getResultMessage() {
		return resultMessage;
	}

	@Override
	public int getCarCounterValue() {
		return carCounterValue;
	}

	@Override
	public String getCarLicensePlateNo() {
		return carLicensePlateNo;
	}

	@Override
	public IDateTime getCardExpiry() {
		return cardExpiry;
	}

	@Override
	public String getCardPAN() {
		return cardPAN;
	}

	@Override
	public String getCustomerName() {
		return customerName;
	}
	@Override
	public String getLocation() {
		return location;
	}
	@Override
	public String getRestrictionLevel1() {
		return serviceCode1;
	}
	@Override
	public String getRestrictionLevel2() {
		return serviceCode2;
	}
	@Override
	public String getTrack1() {
		return track1;
	}
	@Override
	public String getTrack2() {
		return track2;
	}

	
	// pola POS, niewypełnione przez eService.
	@Override
	public String getCarDriverName() {
		return "";
	}
	@Override
	public String getCustomerCity() {
		return "";
	}	
	@Override
	public String getCustomerCode() {
		return "";
	}
	@Override
	public String getCustomerCountryCode() {
		return "";
	}
	@Override
	public String getCustomerEmail() {
		return "";
	}
	@Override
	public String getCustomerNameShort() {
		return "";
	}
	@Override
	public String getCustomerNip() {
		return "";
	}
	@Override
	public String getCustomerPhoneNo() {
		return "";
	}
	@Override
	public String getCustomerPostalCode() {
		return "";
	}
	@Override
	public String getCustomerStreet() {
		return "";
	}
	@Override
	public String getFleetName() {
		return "";
	}
	/**
	 * The limit is always zero and no field is mandatory for this device.
	 */
	@Override
	public INumber getLimit() {
		return TNumbersFactory.ZERO;
	}
	@Override
	public boolean isMandatoryCarCounterValue() {
		return false;
	}
	@Override
	public boolean isMandatoryCarDriverName() {
		return false;
	}
	@Override
	public boolean isMandatoryCarRegNo() {
		return false;
	}
	
	
	
}
