package pl.com.galnolix.fiscalprinter;

import pl.com.galnolix.documentprinting.interfaces.EDocumentPrintingException;
import pl.com.galnolix.documentprinting.interfaces.IDocumentPrintData;

/**
 * Interfejs metod drukowania dokumentów na drukarce fiskalnej.
 */
public interface IFiscalPrinterDocuments {
	/**
	 * Zakoñczenie pracy interfejsu.
	 */
	public void dispose();

	/**
	 * Dosteêpna d³ugoœæ wiersza drukarki.
	 * @return Ilosc znaków dostępna w pojedyńczym wierszu.
	 */
	public int getLineLenght();

	/**
	 * Drukowanie zdefiniowanego w aDocumentPrintData dokumentu.
	 * @param aDocumentPrintData Definicja dokumentu do wydruku.
	 * @throws EDocumentPrintingException Wyj±tek w przypadku b³êdów drukowania dokumentu.
	 */
	public void printDocument(IDocumentPrintData aDocumentPrintData) throws EDocumentPrintingException;

	/**
	 * Drukowanie listy cen.
	 * @param aDocumentPrintData Definicja zawartoœci listy cen.
	 * @throws EDocumentPrintingException Wyj±tek w przypadku b³êdów drukowania dokumentu.
	 */
	public void printProductList(IDocumentPrintData aDocumentPrintData) throws EDocumentPrintingException;

	/**
	 * Wydruk raportów zbiorczych paragonów (sprzeda¿), zdefiniowanych w parametrach.
	 * @param aDocumentPrintData Definicja parametów drukowania dokumentu (m.in.
	 * raport do wydruku, parametry wybranego raportu, dodatkowe parametry wydruku).
	 * @throws EDocumentPrintingException Wyj±tek w przypadku b³êdów drukowania dokumentu.
	 */
	public void printReportReceipts(IDocumentPrintData aDocumentPrintData) throws EDocumentPrintingException;

	/**
	 * Wydruk raportów zbiorczych towarów, zdefiniowanych w parametrach.
	 * @param aDocumentPrintData Definicja parametów drukowania dokumentu (m.in.
	 * raport do wydruku, parametry wybranego raportu, dodatkowe parametry wydruku).
	 * @throws EDocumentPrintingException Wyj±tek w przypadku b³êdów drukowania dokumentu.
	 */
	public void printReportSale(IDocumentPrintData aDocumentPrintData) throws EDocumentPrintingException;

	/**
	 * Wydruk raportów zbiorczych faktur, zdefiniowanych w parametrach.
	 * @param aDocumentPrintData Definicja parametów drukowania dokumentu (m.in.
	 * raport do wydruku, parametry wybranego raportu, dodatkowe parametry wydruku).
	 * @throws EDocumentPrintingException Wyj±tek w przypadku b³êdów drukowania dokumentu.
	 */
	public void printReportInvoices(IDocumentPrintData aDocumentPrintData) throws EDocumentPrintingException;

	/**
	 * Wydruk raportów zbiorczych opakowañ, zdefiniowanych w parametrach.
	 * @param aDocumentPrintData Definicja parametów drukowania dokumentu (m.in.
	 * raport do wydruku, parametry wybranego raportu, dodatkowe parametry wydruku).
	 * @throws EDocumentPrintingException Wyj±tek w przypadku b³êdów drukowania dokumentu.
	 */
	public void printReportPackages(IDocumentPrintData aDocumentPrintData) throws EDocumentPrintingException;

}
