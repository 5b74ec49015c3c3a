/*
 * Wraps one record of an old-style receipt report, either an item line or the closing summary. The
 * constructor overload chosen decides which, and getPacket is forwarded to that record. Item lines
 * always report isLastPacket as false, while the summary takes the flag from the caller.
 */
package pl.com.galnolix.tango.packets.reports;

import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;
import pl.com.galnolix.tango.packets.reports.multirecords.TDType_O_ReceiptOld_End;
import pl.com.galnolix.tango.packets.reports.multirecords.TDType_O_ReceiptOld_Position;

public class TDType_O_ReceiptOld implements ITangoResult {

	/**
	 * Set by whichever constructor ran and never reassigned. An ETangoDataProcessException from
	 * the wrapped record's constructor propagates, so no wrapper is built without a delegate.
	 */
	private ITangoResult result;
	
	private final boolean isLastPacket;
	
	
	public TDType_O_ReceiptOld(	
		int numer_pozycji,			
		String kod_artykulu,
		String nazwa_artykulu,		
		int ilosc,				
		double cena,				
		double vat,
		double wartosc
		) throws ETangoDataProcessException {
			// Item lines are fixed as not last; only the summary constructor can end the sequence.
			isLastPacket = false;
			result = new TDType_O_ReceiptOld_Position( 
					numer_pozycji,			
				kod_artykulu,
				nazwa_artykulu,		
				ilosc,				
				cena,				
				vat,
				wartosc
				);
	}
	
	public TDType_O_ReceiptOld(	
			int numer_rachunku,
			double wartosc,
		String informacja_dodatkowa_1,
		String informacja_dodatkowa_2,
		String informacja_dodatkowa_3,
		String informacja_dodatkowa_4,
		String informacja_dodatkowa_5,
		String informacja_dodatkowa_6,
		double Platnosc_karta_kredytowa,
		double Platnosc_gotowka,
		double Platnosc_czek,
		double Platnosc_talony,
		double Platnosc_kredyt,
		double Platnosc_przelew,
		double Kwota_zaokraglenia,
		boolean isLastPacket) throws ETangoDataProcessException {
			// Kept here and also handed to the summary record; isLastPacket() answers from this
			// copy, not from the delegate.
			this.isLastPacket = isLastPacket;
			
			result = new TDType_O_ReceiptOld_End(
				numer_rachunku,
				wartosc,
				informacja_dodatkowa_1,
				informacja_dodatkowa_2,
				informacja_dodatkowa_3,
				informacja_dodatkowa_4,
				informacja_dodatkowa_5,
				informacja_dodatkowa_6,
				Platnosc_karta_kredytowa,
				Platnosc_gotowka,
				Platnosc_czek,
				Platnosc_talony,
				Platnosc_kredyt,
				Platnosc_przelew,
				Kwota_zaokraglenia,
				isLastPacket
					);
		}

	
	@Override
	public TTangoPacket getPacket(ITangoEngine.TANGO_TYPE mediumType) {
		return result.getPacket(mediumType);
	}

	@Override
	public boolean isLastPacket() {
		return isLastPacket;
	}

}
