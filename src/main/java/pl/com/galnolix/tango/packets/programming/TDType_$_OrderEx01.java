/*
 * Does the same dispatch as the Ex00 order wrapper, but the header variant is
 * TDType_$_OrderHeaderEx01, which also carries four contractor data lines; items still use
 * TDType_$_OrderItemEx00. The field constructors store the built record in result for getPacket to
 * encode. The packet constructor reads the variant digit and decodes into one public field,
 * leaving result unset.
 */
package pl.com.galnolix.tango.packets.programming;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ETangoDataProcessException.EXCEPTION_TYPE;
import pl.com.galnolix.tango.engine.ITangoEngine.TANGO_TYPE;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;
import pl.com.galnolix.tango.packets.reports.multirecords.TDType_$_OrderHeaderEx01;
import pl.com.galnolix.tango.packets.reports.multirecords.TDType_$_OrderItemEx00;

public class TDType_$_OrderEx01 implements ITangoResult {

	public TDType_$_OrderHeaderEx01 OrderHeaderEx01 = null;
	public TDType_$_OrderItemEx00 OrderItemEx00 = null;

	private final boolean isLastPacket;

	private ITangoResult result;

	public TDType_$_OrderEx01(int Drukowac_tekst_z_rekordu_0, int Typ_dokumentu, String Kod_klienta, String Opis_klienta,
			int Forma_platnosci, String Opis_platnosci, String Opis, double Wartosc_wplaty, String DaneKontrahenta_1,
			String DaneKontrahenta_2, String DaneKontrahenta_3, String DaneKontrahenta_4, boolean isLastPacket)
					throws ETangoDataProcessException {

		// The header form fixes this wrapper's flag to false; the isLastPacket argument goes to
		// the header record only.
		this.isLastPacket = false;

		result = new TDType_$_OrderHeaderEx01(Drukowac_tekst_z_rekordu_0, Typ_dokumentu, Kod_klienta, Opis_klienta, Forma_platnosci,
				Opis_platnosci, Opis, Wartosc_wplaty, DaneKontrahenta_1, DaneKontrahenta_2, DaneKontrahenta_3, DaneKontrahenta_4,
				isLastPacket);
	}

	public TDType_$_OrderEx01(int Numer_pozycji, String Opis_pozycji, double Cena, boolean isLastPacket) throws ETangoDataProcessException {

		// For an item, the flag is kept both here and in the item record, so isLastPacket reports
		// what the caller passed.
		this.isLastPacket = isLastPacket;

		result = new TDType_$_OrderItemEx00(Numer_pozycji, Opis_pozycji, Cena, isLastPacket);
	}

	public TDType_$_OrderEx01(TTangoPacket packet) throws ETangoDataProcessException {
		// decode type of packet

		String record = packet.getPacketAsString();

		int numerWariantuRekorduDanychHandlowych;
		try {
			if (packet.getMediumType() == TANGO_TYPE.SERIAL_PORT) {
				// For serial input the variant is the character at index 6; for FTP it is the
				// field after the first semicolon. Both pass through parseInt with -1 as the
				// fallback.
				numerWariantuRekorduDanychHandlowych = TTangoTools.parseInt(record.substring(6, 7).trim(), -1);
			} else if (packet.getMediumType() == TANGO_TYPE.FTP_MANAGER) {
				numerWariantuRekorduDanychHandlowych = TTangoTools.parseInt(record.split(";")[1].trim(), -1);
			} else {
				throw new ETangoDataProcessException(EXCEPTION_TYPE.EXCEPTION_0E);
			}
		} catch (Exception e) {
			// Because the whole read is wrapped, every read failure leaves as EXCEPTION_0E,
			// including the unsupported-medium throw.
			throw new ETangoDataProcessException(EXCEPTION_TYPE.EXCEPTION_0E);
		}

		// 0 selects the Ex01 header and 1 an item; anything else, -1 included, throws
		// EXCEPTION_13.
		switch (numerWariantuRekorduDanychHandlowych) {
		case 0:
			this.OrderHeaderEx01 = new TDType_$_OrderHeaderEx01(packet);
			break;
		case 1:
			this.OrderItemEx00 = new TDType_$_OrderItemEx00(packet);
			break;
		default:
			throw new ETangoDataProcessException(EXCEPTION_TYPE.EXCEPTION_13);
		}

		// The last-packet flag is copied from the incoming packet, not derived from the variant.
		this.isLastPacket = packet.isLastPacket();
	}

	@Override
	public TTangoPacket getPacket(TANGO_TYPE mediumType) {
		return result.getPacket(mediumType);
	}

	@Override
	public boolean isLastPacket() {
		return isLastPacket;
	}

}
