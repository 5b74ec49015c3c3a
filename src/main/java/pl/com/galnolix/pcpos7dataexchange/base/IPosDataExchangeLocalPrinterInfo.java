/*
 * Read-only view of a local POS printer, passed to IPosImportData.addLocalPrinterInfo.
 */
package pl.com.galnolix.pcpos7dataexchange.base;

import pl.com.galnolix.retail.pos.IPos;

public interface IPosDataExchangeLocalPrinterInfo {
	int getPosid();
	int getNumber();
	String getName();
	IPos.PosType getPosType();
}
