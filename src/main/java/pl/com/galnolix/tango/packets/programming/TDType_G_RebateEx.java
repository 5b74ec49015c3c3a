/*
 * Holds an extended rebate record of task G, subtype #01, with 30 fields: value and name, validity
 * dates, bit sets for assignment, days and hours, quantities, and eight paired threshold amounts
 * and percents. It converts the record to and from serial port and FTP packet text. The value
 * constructor and the serial branch of the parsing constructor both re-encode the object through
 * getPacket and compare the serial length with packetLenght, so the widths in getPacket's format
 * and the parser's substring offsets must be changed together. The FTP form is a semicolon list
 * read by index, with no length check.
 */
package pl.com.galnolix.tango.packets.programming;

import java.util.BitSet;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

public class TDType_G_RebateEx implements ITangoResult {

	// Data constants
	private final String D = "D";
	private final String Typ_zadania = "G";
	/**
	 * Written into both packet forms but never checked when parsing, since neither branch reads
	 * element 0 or the first six serial characters.
	 */
	private final String Podtyp_zadania = "#01";
	
	private final boolean isLastPacket = true;
	
	/**
	 * Compared with the serial string after TTangoTools.createPacket. The format in getPacket
	 * yields 239 characters when every field fits its width: 5 header, 54 for the first four
	 * fields, 30 for the bit sets and dates, 38 for quantities and the two percents, 80 for eight
	 * amounts and 32 for eight percents.
	 */
	private final int packetLenght = 245;
	
	/// --- Attributes ---
	public final int Nr_rabatu_narzutu;
	public final int Typ_rabatu;
	public final double Wartosc_rabatu;
	public final String Nazwa_rabatu;
	public final BitSet Przypisanie_rabatu;
	/**
	 * Dates are kept as raw text. The serial form right-aligns them in 8 characters with %8s and
	 * the parser only trims them, so no date format is checked.
	 */
	public final String Data_poczatku_waznosci_rabatu;
	public final String Data_konca_waznosci_rabatu;
	/**
	 * Day and hour bit sets travel as hex text from TTangoTools.bitSetToHex, padded to 4 and 8
	 * characters in the serial form, and are rebuilt with hexToBitSet, so those two helpers must
	 * agree for a round trip to give back the same bits.
	 */
	public final BitSet Dni_obowiazywania_rabatu;
	public final BitSet Godziny_obowiazywania_rabatu;
	/**
	 * Quantities and amounts are doubles, but both packet forms write them with zero decimals
	 * (%10.0f or %.0f), rounding half up, e.g. 2.5 is sent as 3 and 1234.56 as 1235.
	 */
	public final double Ilosc_Grupy;
	public final double Ilosc_Gratis;
	public final double Kwota_Progowa;
	/**
	 * Percent fields are written with %4d, so values from -999 to 9999 fit; -1 comes out as "
	 * -1".
	 */
	public final int Procent_Rabatu;
	public final int Maks_Procent_Rabatu;
	/**
	 * The eight threshold amounts occupy serial offsets 128..208 in 10-character steps, e.g.
	 * amount 5 is at 168..178, and they are FTP elements 15 to 22.
	 */
	public final double Kwota_Progowa_1;
	public final double Kwota_Progowa_2;
	public final double Kwota_Progowa_3;
	public final double Kwota_Progowa_4;
	public final double Kwota_Progowa_5;
	public final double Kwota_Progowa_6;
	public final double Kwota_Progowa_7;
	public final double Kwota_Progowa_8;
	/**
	 * Their percents follow at serial offsets 208..240 in 4-character steps and as FTP elements 23
	 * to 30, so amount k and its percent are eight elements apart in the FTP list.
	 */
	public final int Procent_Rabatu_do_kwoty_progowej_1;
	public final int Procent_Rabatu_do_kwoty_progowej_2;
	public final int Procent_Rabatu_do_kwoty_progowej_3;
	public final int Procent_Rabatu_do_kwoty_progowej_4;
	public final int Procent_Rabatu_do_kwoty_progowej_5;
	public final int Procent_Rabatu_do_kwoty_progowej_6;
	public final int Procent_Rabatu_do_kwoty_progowej_7;
	public final int Procent_Rabatu_do_kwoty_progowej_8;
	
	/**
	 * Konstruktor
	 */
	public TDType_G_RebateEx(final int nrRabatuNarzutu, 
			final int typRabatu,
			final double wartoscRabatu,
			final String nazwaRabatu,
			final BitSet przypisanieRabatu,
			final String dataPoczatkuWaznosci,
			final String dataKoncaWaznosci,
			final BitSet dniObowiazywania,
			final BitSet godzinyObowiazywania,
			final double iloscGrupy,
			final double iloscGratis,
			final double kwotaProgowa,
			final int procentRabatu,
			final int maksProcentRabatu,
			final double kwotaProgowa1,
			final double kwotaProgowa2,
			final double kwotaProgowa3,
			final double kwotaProgowa4,
			final double kwotaProgowa5,
			final double kwotaProgowa6,
			final double kwotaProgowa7,
			final double kwotaProgowa8,
			final int procentRabatuDoKwotyProgowej1,
			final int procentRabatuDoKwotyProgowej2,
			final int procentRabatuDoKwotyProgowej3,
			final int procentRabatuDoKwotyProgowej4,
			final int procentRabatuDoKwotyProgowej5,
			final int procentRabatuDoKwotyProgowej6,
			final int procentRabatuDoKwotyProgowej7,
			final int procentRabatuDoKwotyProgowej8
		) throws ETangoDataProcessException {
		// Values are only stored, with no range checks. The one validation is the serial length
		// test at the end, which must come after every assignment because getPacket reads all
		// fields.
		this.Nr_rabatu_narzutu = nrRabatuNarzutu;
		this.Typ_rabatu = typRabatu;
		this.Wartosc_rabatu = wartoscRabatu;
		this.Nazwa_rabatu = nazwaRabatu;
		
		// The BitSet arguments are kept by reference, so changing a caller's BitSet after
		// construction changes what getPacket later writes, after the length check has already
		// run.
		this.Przypisanie_rabatu = przypisanieRabatu;
		this.Data_poczatku_waznosci_rabatu = dataPoczatkuWaznosci;
		this.Data_konca_waznosci_rabatu = dataKoncaWaznosci;
		this.Dni_obowiazywania_rabatu = dniObowiazywania;
		this.Godziny_obowiazywania_rabatu = godzinyObowiazywania;
		this.Ilosc_Grupy = iloscGrupy; 
		this.Ilosc_Gratis = iloscGratis;
		this.Kwota_Progowa = kwotaProgowa;
		this.Procent_Rabatu = procentRabatu;
		this.Maks_Procent_Rabatu = maksProcentRabatu;
		this.Kwota_Progowa_1 = kwotaProgowa1;
		this.Kwota_Progowa_2 = kwotaProgowa2;
		this.Kwota_Progowa_3 = kwotaProgowa3;
		this.Kwota_Progowa_4 = kwotaProgowa4;
		this.Kwota_Progowa_5 = kwotaProgowa5;
		this.Kwota_Progowa_6 = kwotaProgowa6;
		this.Kwota_Progowa_7 = kwotaProgowa7;
		this.Kwota_Progowa_8 = kwotaProgowa8;
		this.Procent_Rabatu_do_kwoty_progowej_1 = procentRabatuDoKwotyProgowej1;
		this.Procent_Rabatu_do_kwoty_progowej_2 = procentRabatuDoKwotyProgowej2;
		this.Procent_Rabatu_do_kwoty_progowej_3 = procentRabatuDoKwotyProgowej3;
		this.Procent_Rabatu_do_kwoty_progowej_4 = procentRabatuDoKwotyProgowej4;
		this.Procent_Rabatu_do_kwoty_progowej_5 = procentRabatuDoKwotyProgowej5;
		this.Procent_Rabatu_do_kwoty_progowej_6 = procentRabatuDoKwotyProgowej6;
		this.Procent_Rabatu_do_kwoty_progowej_7 = procentRabatuDoKwotyProgowej7;
		this.Procent_Rabatu_do_kwoty_progowej_8 = procentRabatuDoKwotyProgowej8;		

		// Check packet size
		final String packet = this.getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString();		
		// Any field wider than its format width makes the string longer than 245 and ends
		// construction with EXCEPTION_0E carrying that string. Examples are a 41-character name, a
		// hex string longer than its 2, 4 or 8 characters, or a percent of 10000.
		if(packet.length() != packetLenght)
			throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E, packet);
	}

	/**
	 * Konstruktor.
	 * @param packet Pakiet tekstowy
	 */
	public TDType_G_RebateEx(final TTangoPacket packet) throws ETangoDataProcessException {
		// Serial fields are cut at fixed offsets from 6 up to 240. A shorter string makes
		// substring throw, which becomes EXCEPTION_0E in the last catch; characters past 240 are
		// never read.
		String workingPacket = packet.getPacketAsString();
		try {
			// Each substring bound is the previous one plus the width of the matching conversion
			// in getPacket, e.g. hours span 82..90 for %8s. After all fields are set, the result
			// is re-encoded and EXCEPTION_13 is thrown unless it is 245 long, so an over-wide
			// value is rejected while the input's own length is never compared.
			if(packet.getMediumType() == ITangoEngine.TANGO_TYPE.SERIAL_PORT) {
				
				//1. Nr rabatu narzutu 2 n/d -1 
				this.Nr_rabatu_narzutu = TTangoTools.parseInt(workingPacket.substring(6, 8).trim(), -1);
				//2. Typ rabatu narzutu 2 n/d -1 
				this.Typ_rabatu = TTangoTools.parseInt(workingPacket.substring(8, 10).trim(), -1);
				//3. Wartość rabatu narzutu 10/2 n/d 0.00 
				this.Wartosc_rabatu = TTangoTools.parseDouble(workingPacket.substring(10, 20).trim(), 0.0);
				//4. Nazwa rabatu narzutu 40 n/d 
				this.Nazwa_rabatu = workingPacket.substring(20, 60).trim();
				//5. Przypisanie rabatu/narzutu 2 00 0x00
				this.Przypisanie_rabatu = TTangoTools.hexToBitSet(workingPacket.substring(60, 62).trim());
				//6. Data początku ważności rabatu/narzutu 8 n/d nd
				this.Data_poczatku_waznosci_rabatu = workingPacket.substring(62, 70).trim();
				//7. Data końca ważności rabatu/narzutu 8 n/d nd
				this.Data_konca_waznosci_rabatu = workingPacket.substring(70, 78).trim();
				//8. Dni obowiązywania rabatu 4 00 0x0000
				this.Dni_obowiazywania_rabatu = TTangoTools.hexToBitSet(workingPacket.substring(78, 82).trim());
				//9. Godziny obowiązywania rabatu 8 00 0x00000000
				this.Godziny_obowiazywania_rabatu = TTangoTools.hexToBitSet(workingPacket.substring(82, 90).trim());
	
				//10. Ilość grupy 10/3 n/d 0.000 
				this.Ilosc_Grupy = TTangoTools.parseDouble(workingPacket.substring(90, 100).trim(), 0.0);
				//11. Ilość gratis 10/3 n/d 0.000 
				this.Ilosc_Gratis = TTangoTools.parseDouble(workingPacket.substring(100, 110).trim(), 0.0);
				//12. Kwota progowa 10/2 n/d 0.00 
				this.Kwota_Progowa = TTangoTools.parseDouble(workingPacket.substring(110, 120).trim(), 0.0);
				//13. Procent rabatu 4 n/d -1 
				this.Procent_Rabatu = TTangoTools.parseInt(workingPacket.substring(120, 124).trim(), -1);
				//14. Maks. procent rabatu 4 n/d -1 
				this.Maks_Procent_Rabatu = TTangoTools.parseInt(workingPacket.substring(124, 128).trim(), -1);
				//15. Kwota progowa 1 10/2 n/d 0.00 
				this.Kwota_Progowa_1 = TTangoTools.parseDouble(workingPacket.substring(128, 138).trim(), 0.0);
				//16. Kwota progowa 2 10/2 n/d 0.00 
				this.Kwota_Progowa_2 = TTangoTools.parseDouble(workingPacket.substring(138, 148).trim(), 0.0);
				//17. Kwota progowa 3 10/2 n/d 0.00 
				this.Kwota_Progowa_3 = TTangoTools.parseDouble(workingPacket.substring(148, 158).trim(), 0.0);
				//18. Kwota progowa 4 10/2 n/d 0.00 
				this.Kwota_Progowa_4 = TTangoTools.parseDouble(workingPacket.substring(158, 168).trim(), 0.0);
				//19. Kwota progowa 5 10/2 n/d 0.00 
				this.Kwota_Progowa_5 = TTangoTools.parseDouble(workingPacket.substring(168, 178).trim(), 0.0);
				//20. Kwota progowa 6 10/2 n/d 0.00 
				this.Kwota_Progowa_6 = TTangoTools.parseDouble(workingPacket.substring(178, 188).trim(), 0.0);
				//21. Kwota progowa 7 10/2 n/d 0.00 
				this.Kwota_Progowa_7 = TTangoTools.parseDouble(workingPacket.substring(188, 198).trim(), 0.0);
				//22. Kwota progowa 8 10/2 n/d 0.00 
				this.Kwota_Progowa_8 = TTangoTools.parseDouble(workingPacket.substring(198, 208).trim(), 0.0);
				//23. Procent rabatu do kwoty progowej 1 4 n/d -1 
				this.Procent_Rabatu_do_kwoty_progowej_1 = TTangoTools.parseInt(workingPacket.substring(208, 212).trim(), -1);
				//24. Procent rabatu do kwoty progowej 2 4 n/d -1 
				this.Procent_Rabatu_do_kwoty_progowej_2 = TTangoTools.parseInt(workingPacket.substring(212, 216).trim(), -1);
				//25. Procent rabatu do kwoty progowej 3 4 n/d -1 
				this.Procent_Rabatu_do_kwoty_progowej_3 = TTangoTools.parseInt(workingPacket.substring(216, 220).trim(), -1);
				//26. Procent rabatu do kwoty progowej 4 4 n/d -1 
				this.Procent_Rabatu_do_kwoty_progowej_4 = TTangoTools.parseInt(workingPacket.substring(220, 224).trim(), -1);
				//27. Procent rabatu do kwoty progowej 5 4 n/d -1 
				this.Procent_Rabatu_do_kwoty_progowej_5 = TTangoTools.parseInt(workingPacket.substring(224, 228).trim(), -1);
				//28. Procent rabatu do kwoty progowej 6 4 n/d -1 
				this.Procent_Rabatu_do_kwoty_progowej_6 = TTangoTools.parseInt(workingPacket.substring(228, 232).trim(), -1);
				//29. Procent rabatu do kwoty progowej 7 4 n/d -1 
				this.Procent_Rabatu_do_kwoty_progowej_7 = TTangoTools.parseInt(workingPacket.substring(232, 236).trim(), -1);
				//30. Procent rabatu do kwoty progowej 8 4 n/d -1 
				this.Procent_Rabatu_do_kwoty_progowej_8 = TTangoTools.parseInt(workingPacket.substring(236, 240).trim(), -1);
				
				// Check packet size
				if(this.getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString().length() != packetLenght)
					throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_13, workingPacket);
			}
			else if(packet.getMediumType() == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {
				// Element 0 is "G#01" and fields 1 to 30 follow in getPacket's order. Without a
				// limit argument, split drops trailing empty strings, so the ';' ending every
				// generated packet adds no element. A packet whose last fields are empty has fewer
				// than 31 elements and fails with EXCEPTION_0E, while empty fields in the middle,
				// such as a blank name, are kept. A ';' inside the name or a date shifts every
				// later field.
				String[] packetData = workingPacket.split(";");
				//1. Nr rabatu narzutu 2 n/d -1 
				this.Nr_rabatu_narzutu = TTangoTools.parseInt(packetData[1].trim(), -1);
				//2. Typ rabatu narzutu 2 n/d -1 
				this.Typ_rabatu = TTangoTools.parseInt(packetData[2].trim(), -1);
				//3. Wartość rabatu narzutu 10/2 n/d 0.00 
				this.Wartosc_rabatu = TTangoTools.parseDouble(packetData[3].trim(), 0.0);
				//4. Nazwa rabatu narzutu 40 n/d 
				this.Nazwa_rabatu = packetData[4].trim();
				//5. Przypisanie rabatu/narzutu 2 00 0x00
				this.Przypisanie_rabatu = TTangoTools.hexToBitSet(packetData[5].trim());
				//6. Data początku ważności rabatu/narzutu 8 n/d nd
				this.Data_poczatku_waznosci_rabatu = packetData[6].trim();
				//7. Data końca ważności rabatu/narzutu 8 n/d nd
				this.Data_konca_waznosci_rabatu = packetData[7].trim();
				//8. Dni obowiązywania rabatu 4 00 0x0000
				this.Dni_obowiazywania_rabatu = TTangoTools.hexToBitSet(packetData[8].trim());
				//9. Godziny obowiązywania rabatu 8 00 0x00000000
				this.Godziny_obowiazywania_rabatu = TTangoTools.hexToBitSet(packetData[9].trim());
		
				//10. Ilość grupy 10/3 n/d 0.000 
				this.Ilosc_Grupy = TTangoTools.parseDouble(packetData[10].trim(), 0.0);
				//11. Ilość gratis 10/3 n/d 0.000 
				this.Ilosc_Gratis = TTangoTools.parseDouble(packetData[11].trim(), 0.0);
				//12. Kwota progowa 10/2 n/d 0.00 
				this.Kwota_Progowa = TTangoTools.parseDouble(packetData[12].trim(), 0.0);
				//13. Procent rabatu 4 n/d -1 
				this.Procent_Rabatu = TTangoTools.parseInt(packetData[13].trim(), -1);
				//14. Maks. procent rabatu 4 n/d -1 
				this.Maks_Procent_Rabatu = TTangoTools.parseInt(packetData[14].trim(), -1);
				//15. Kwota progowa 1 10/2 n/d 0.00 
				this.Kwota_Progowa_1 = TTangoTools.parseDouble(packetData[15].trim(), 0.0);
				//16. Kwota progowa 2 10/2 n/d 0.00 
				this.Kwota_Progowa_2 = TTangoTools.parseDouble(packetData[16].trim(), 0.0);
				//17. Kwota progowa 3 10/2 n/d 0.00 
				this.Kwota_Progowa_3 = TTangoTools.parseDouble(packetData[17].trim(), 0.0);
				//18. Kwota progowa 4 10/2 n/d 0.00 
				this.Kwota_Progowa_4 = TTangoTools.parseDouble(packetData[18].trim(), 0.0);
				//19. Kwota progowa 5 10/2 n/d 0.00 
				this.Kwota_Progowa_5 = TTangoTools.parseDouble(packetData[19].trim(), 0.0);
				//20. Kwota progowa 6 10/2 n/d 0.00 
				this.Kwota_Progowa_6 = TTangoTools.parseDouble(packetData[20].trim(), 0.0);
				//21. Kwota progowa 7 10/2 n/d 0.00 
				this.Kwota_Progowa_7 = TTangoTools.parseDouble(packetData[21].trim(), 0.0);
				//22. Kwota progowa 8 10/2 n/d 0.00 
				this.Kwota_Progowa_8 = TTangoTools.parseDouble(packetData[22].trim(), 0.0);
				//23. Procent rabatu do kwoty progowej 1 4 n/d -1 
				this.Procent_Rabatu_do_kwoty_progowej_1 = TTangoTools.parseInt(packetData[23].trim(), -1);
				//24. Procent rabatu do kwoty progowej 2 4 n/d -1 
				this.Procent_Rabatu_do_kwoty_progowej_2 = TTangoTools.parseInt(packetData[24].trim(), -1);
				//25. Procent rabatu do kwoty progowej 3 4 n/d -1 
				this.Procent_Rabatu_do_kwoty_progowej_3 = TTangoTools.parseInt(packetData[25].trim(), -1);
				//26. Procent rabatu do kwoty progowej 4 4 n/d -1 
				this.Procent_Rabatu_do_kwoty_progowej_4 = TTangoTools.parseInt(packetData[26].trim(), -1);
				//27. Procent rabatu do kwoty progowej 5 4 n/d -1 
				this.Procent_Rabatu_do_kwoty_progowej_5 = TTangoTools.parseInt(packetData[27].trim(), -1);
				//28. Procent rabatu do kwoty progowej 6 4 n/d -1 
				this.Procent_Rabatu_do_kwoty_progowej_6 = TTangoTools.parseInt(packetData[28].trim(), -1);
				//29. Procent rabatu do kwoty progowej 7 4 n/d -1 
				this.Procent_Rabatu_do_kwoty_progowej_7 = TTangoTools.parseInt(packetData[29].trim(), -1);
				//30. Procent rabatu do kwoty progowej 8 4 n/d -1 
				this.Procent_Rabatu_do_kwoty_progowej_8 = TTangoTools.parseInt(packetData[30].trim(), -1);
			}
			else
				throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E);
		}
		catch(ETangoDataProcessException ex) {
			// Rethrown as is, so EXCEPTION_13 from the serial length check and EXCEPTION_0E for an
			// unknown medium keep their type and argument instead of being rewrapped below.
			throw ex;
		}
		catch(Exception ex) {
			// Any other exception, such as the index errors of either branch, becomes EXCEPTION_0E
			// carrying the raw packet text.
			throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E, workingPacket);
		}
	}

	@Override
	public boolean isLastPacket() {
		// Backed by a final field set to true, so every instance reports itself as the last
		// packet.
		return isLastPacket;
	} 
	
	@Override
	public TTangoPacket getPacket(final ITangoEngine.TANGO_TYPE mediumType) {
		if(mediumType == ITangoEngine.TANGO_TYPE.SERIAL_PORT) {
			// %-40s left-aligns the name, while %2s, %4s and %8s right-align the hex strings and
			// dates, and numbers take their widths. Nothing is truncated, which is why both
			// constructors check the total length.
			String packet = String.format(
					"%s%s%s%02d%02d%10.0f%-40s%2s%8s%8s%4s%8s%10.0f%10.0f%10.0f%4d%4d%10.0f%10.0f%10.0f%10.0f%10.0f%10.0f%10.0f%10.0f%4d%4d%4d%4d%4d%4d%4d%4d",
					D,
					Typ_zadania,
					Podtyp_zadania, 
					this.Nr_rabatu_narzutu,
					this.Typ_rabatu,
					this.Wartosc_rabatu,
					this.Nazwa_rabatu,
					TTangoTools.bitSetToHex(this.Przypisanie_rabatu),
					this.Data_poczatku_waznosci_rabatu,
					this.Data_konca_waznosci_rabatu,
					TTangoTools.bitSetToHex(this.Dni_obowiazywania_rabatu),
					TTangoTools.bitSetToHex(this.Godziny_obowiazywania_rabatu),
					this.Ilosc_Grupy,
					this.Ilosc_Gratis,
					this.Kwota_Progowa,
					this.Procent_Rabatu,
					this.Maks_Procent_Rabatu,
					this.Kwota_Progowa_1,
					this.Kwota_Progowa_2,
					this.Kwota_Progowa_3,
					this.Kwota_Progowa_4,
					this.Kwota_Progowa_5,
					this.Kwota_Progowa_6,
					this.Kwota_Progowa_7,
					this.Kwota_Progowa_8,
					this.Procent_Rabatu_do_kwoty_progowej_1,
					this.Procent_Rabatu_do_kwoty_progowej_2,
					this.Procent_Rabatu_do_kwoty_progowej_3,
					this.Procent_Rabatu_do_kwoty_progowej_4,
					this.Procent_Rabatu_do_kwoty_progowej_5,
					this.Procent_Rabatu_do_kwoty_progowej_6,
					this.Procent_Rabatu_do_kwoty_progowej_7,
					this.Procent_Rabatu_do_kwoty_progowej_8
					);

			// The formatted text goes through TTangoTools.createPacket before wrapping, and
			// packetLenght and the parser's offsets refer to that result rather than to the
			// 239-character format output.
			return new TTangoPacket(TTangoTools.createPacket(packet, true));

		}
		else if(mediumType == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {
			// Unpadded and ';'-separated, with the same field order and zero-decimal rounding as
			// the serial form, ending in ';', e.g. "G#01;3;1;15;Promo;..."; bit sets go through
			// bitSetToHex with no width.
			String packet = String.format(
					"%s%s;%d;%d;%.0f;%s;%s;%s;%s;%s;%s;%.0f;%.0f;%.0f;%d;%d;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%d;%d;%d;%d;%d;%d;%d;%d;",
					Typ_zadania,
					Podtyp_zadania, 
					this.Nr_rabatu_narzutu,
					this.Typ_rabatu,
					this.Wartosc_rabatu,
					this.Nazwa_rabatu,
					TTangoTools.bitSetToHex(this.Przypisanie_rabatu),
					this.Data_poczatku_waznosci_rabatu,
					this.Data_konca_waznosci_rabatu,
					TTangoTools.bitSetToHex(this.Dni_obowiazywania_rabatu),
					TTangoTools.bitSetToHex(this.Godziny_obowiazywania_rabatu),
					this.Ilosc_Grupy,
					this.Ilosc_Gratis,
					this.Kwota_Progowa,
					this.Procent_Rabatu,
					this.Maks_Procent_Rabatu,
					this.Kwota_Progowa_1,
					this.Kwota_Progowa_2,
					this.Kwota_Progowa_3,
					this.Kwota_Progowa_4,
					this.Kwota_Progowa_5,
					this.Kwota_Progowa_6,
					this.Kwota_Progowa_7,
					this.Kwota_Progowa_8,
					this.Procent_Rabatu_do_kwoty_progowej_1,
					this.Procent_Rabatu_do_kwoty_progowej_2,
					this.Procent_Rabatu_do_kwoty_progowej_3,
					this.Procent_Rabatu_do_kwoty_progowej_4,
					this.Procent_Rabatu_do_kwoty_progowej_5,
					this.Procent_Rabatu_do_kwoty_progowej_6,
					this.Procent_Rabatu_do_kwoty_progowej_7,
					this.Procent_Rabatu_do_kwoty_progowej_8
					);

			return new TTangoPacket(packet, true);

		}
		
		// Any other medium gives an empty packet from the no-argument constructor; both
		// constructors call getPacket only with SERIAL_PORT.
		return new TTangoPacket();
	}
	
}
