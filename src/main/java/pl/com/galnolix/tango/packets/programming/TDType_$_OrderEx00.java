/*
 * Wraps one order record, header or item, behind the ITangoResult interface. The field
 * constructors build a TDType_$_OrderHeaderEx00 or TDType_$_OrderItemEx00 into the private result,
 * and getPacket hands encoding to it. The packet constructor works the other way. It reads a
 * variant digit from the incoming record and decodes into one of the two public fields, leaving
 * the other null and result unset.
 */
package pl.com.galnolix.tango.packets.programming;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ETangoDataProcessException.EXCEPTION_TYPE;
import pl.com.galnolix.tango.engine.ITangoEngine.TANGO_TYPE;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;
import pl.com.galnolix.tango.packets.reports.multirecords.TDType_$_OrderHeaderEx00;
import pl.com.galnolix.tango.packets.reports.multirecords.TDType_$_OrderItemEx00;

public class TDType_$_OrderEx00 implements ITangoResult {

	public TDType_$_OrderHeaderEx00 OrderHeaderEx00 = null;
	public TDType_$_OrderItemEx00 OrderItemEx00 = null;

	private final boolean isLastPacket;

	private ITangoResult result;

	public TDType_$_OrderEx00(int Drukowac_tekst_z_rekordu_0, int Typ_dokumentu, String Kod_klienta,
			String Opis_klienta, int Forma_platnosci, String Opis_platnosci, String Opis, double Wartosc_wplaty, boolean isLastPacket)
					throws ETangoDataProcessException {

		// This wrapper's own flag stays false here; the caller's isLastPacket value is passed only
		// to the header record.
		this.isLastPacket = false;

		result = new TDType_$_OrderHeaderEx00(Drukowac_tekst_z_rekordu_0, Typ_dokumentu, Kod_klienta, Opis_klienta, Forma_platnosci,
				Opis_platnosci, Opis, Wartosc_wplaty, isLastPacket);
	}

	public TDType_$_OrderEx00(int Numer_pozycji, String Opis_pozycji, double Cena, boolean isLastPacket) throws ETangoDataProcessException {

		this.isLastPacket = isLastPacket;

		result = new TDType_$_OrderItemEx00(Numer_pozycji, Opis_pozycji, Cena, isLastPacket);
	}

	@Override
	public TTangoPacket getPacket(TANGO_TYPE mediumType) {
		return result.getPacket(mediumType);
	}

	@Override
	public boolean isLastPacket() {
		return isLastPacket;
	}

	public TDType_$_OrderEx00(TTangoPacket packet) throws ETangoDataProcessException {
		// decode type of packet

		String record = packet.getPacketAsString();

		int numerWariantuRekorduDanychHandlowych;
		try {
			if (packet.getMediumType() == TANGO_TYPE.SERIAL_PORT) {
				// Serial records carry the variant as the single character at index 6. FTP records
				// carry it as the second semicolon field.
				numerWariantuRekorduDanychHandlowych = TTangoTools.parseInt(record.substring(6, 7).trim(), -1);
			} else if (packet.getMediumType() == TANGO_TYPE.FTP_MANAGER) {
				numerWariantuRekorduDanychHandlowych = TTangoTools.parseInt(record.split(";")[1].trim(), -1);
			} else {
				throw new ETangoDataProcessException(EXCEPTION_TYPE.EXCEPTION_0E);
			}
		} catch (Exception e) {
			throw new ETangoDataProcessException(EXCEPTION_TYPE.EXCEPTION_0E);
		}

		// Variant 0 decodes a header and 1 an item. Any other number, including the -1 fallback
		// given to parseInt, throws EXCEPTION_13. For example, an FTP record "x;1;..." yields 1
		// and fills OrderItemEx00.
		switch (numerWariantuRekorduDanychHandlowych) {
		case 0:
			this.OrderHeaderEx00 = new TDType_$_OrderHeaderEx00(packet);
			break;
		case 1:
			this.OrderItemEx00 = new TDType_$_OrderItemEx00(packet);
			break;
		default:
			throw new ETangoDataProcessException(EXCEPTION_TYPE.EXCEPTION_13);
		}

		this.isLastPacket = packet.isLastPacket();
	}

}
