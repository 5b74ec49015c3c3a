package pl.com.galnolix.pcloyaltyinterface;

import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;
import pl.com.galnolix.utilities.xml.IXMLElement;

/**
 * Fiskalne wydanie prezentu: pozycja prezentu z ilością i kwotą przyjętą przez serwis oraz stan
 * punktów przed i po wydaniu.
 */
public class TRPCLFiscalPresentEntry {

	private TRPCLTransactionItem fiscalItem = null;
	private INumber pointsBefore = null;
	private INumber pointsAfter = null;

	private TRPCLFiscalPresentEntry(TRPCLTransactionItem fiscalItem, INumber pointsBefore, INumber pointsAfter) {
		this.fiscalItem = fiscalItem;
		this.pointsBefore = pointsBefore;
		this.pointsAfter = pointsAfter;
	}

	/**
	 * Pozycja prezentu to pierwsza pozycja elementu items. Brak stanu punktów daje zero.
	 */
	static TRPCLFiscalPresentEntry createFromXML(IXMLElement body) throws NoSuchFieldException {
		IXMLElement[] items = body.getSubelement("items").getSubelements();
		if (items.length == 0) {
			throw new NoSuchFieldException("Brak pozycji prezentu w odpowiedzi serwisu");
		}
		TRPCLTransactionItem item = TRPCLTransactionItem.createFromXML(items[0]);
		INumber pointsBefore = TPCLoyaltyXMLParser.getINumberValue(body, "pointsBefore");
		INumber pointsAfter = TPCLoyaltyXMLParser.getINumberValue(body, "pointsAfter");
		return new TRPCLFiscalPresentEntry(item, pointsBefore == null ? TNumbersFactory.ZERO : pointsBefore,
				pointsAfter == null ? TNumbersFactory.ZERO : pointsAfter);
	}

	public TRPCLTransactionItem getFiscalItem() {
		return fiscalItem;
	}

	public INumber getPointsBefore() {
		return pointsBefore;
	}

	public INumber getPointsAfter() {
		return pointsAfter;
	}
}
