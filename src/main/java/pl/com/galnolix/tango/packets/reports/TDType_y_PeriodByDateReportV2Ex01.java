package pl.com.galnolix.tango.packets.reports;

import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;
import pl.com.galnolix.tango.packets.reports.multirecords.TDType_yz_PeriodReportV2_CloseECopyEx01;
import pl.com.galnolix.tango.packets.reports.multirecords.TDType_yz_PeriodReportV2_CurrencyChange;
import pl.com.galnolix.tango.packets.reports.multirecords.TDType_yz_PeriodReportV2_CurrencyChangeDeclaration;
import pl.com.galnolix.tango.packets.reports.multirecords.TDType_yz_PeriodReportV2_DailyEx01;
import pl.com.galnolix.tango.packets.reports.multirecords.TDType_yz_PeriodReportV2_ResetEx01;
import pl.com.galnolix.tango.packets.reports.multirecords.TDType_yz_PeriodReportV2_Subtotal;
import pl.com.galnolix.tango.packets.reports.multirecords.TDType_yz_PeriodReportV2_TaxChangeEx00;

/**
 * Wraps one record of a period report selected by date, with task type "y". Each constructor
 * builds exactly one delegate record. The overload the compiler picks from the argument types
 * decides which record kind is produced, so no two constructors may share a parameter type
 * sequence.
 */
public class TDType_y_PeriodByDateReportV2Ex01 implements ITangoResult {
	
	/**
	 * The field initializer runs before any constructor body, so every delegate below already
	 * receives "y". All records of this report carry the same value.
	 */
	private String TYP_ZADANIA = "y";
	
	private ITangoResult result;
	
	/**
	 * This is fixed per instance by the constructor that was chosen. It is true only for an
	 * instance built as the subtotal record.
	 */
	private final boolean isLastPacket;

	/**
	 * Dane o ustawionych walutach
	 * (zgodnie z definicj¹ typów danych obiektu CD2010)
	 *
	 * @param sNoTransaction Numer transakcji
	 * @param sCurrencySymbol Symbol waluty
	 * @param sCurrencyName Nazwa waluty
     * @param dExchangeRatio Kurs waluty
     * @param sTransactionDate Data transakcji
	 * @throws ETangoDataProcessException Wyst¹pi³ wyj¹tek przetwarzania danych
     */
    public TDType_y_PeriodByDateReportV2Ex01(int sNoTransaction, String sCurrencySymbol, String sCurrencyName, double dExchangeRatio, String sTransactionDate) throws ETangoDataProcessException {
		// This differs from the next constructor only in the order of the last two parameters:
		// double then String here, String then double there. Swapping those arguments at a call
		// site selects the other record kind without any compile error.
		this.isLastPacket = false;
		this.result = new TDType_yz_PeriodReportV2_CurrencyChangeDeclaration(
    		TYP_ZADANIA, sCurrencySymbol, sCurrencyName, dExchangeRatio, sTransactionDate);
    }

    /**
	 * Dane o ustawionej walucie
     * (zgodnie z definicj¹ typów danych obiektu CD2010)
     *
     * @param sNoTransaction Numer transakcji
     * @param sCurrencySymbol Symbol waluty
     * @param sCurrencyName Nazwa waluty
     * @param sTransactionDate Data transakcji
	 * @param dExchangeRatio Kurs waluty
     * @throws ETangoDataProcessException Wyst¹pi³ wyj¹tek przetwarzania danych
     */
    public TDType_y_PeriodByDateReportV2Ex01(int sNoTransaction, String sCurrencySymbol, String sCurrencyName, String sTransactionDate, double dExchangeRatio) throws ETangoDataProcessException {
		this.isLastPacket = false;
		// The shape (int, String, String, String, double) selects the currency change record
		// rather than the declaration.
		this.result = new TDType_yz_PeriodReportV2_CurrencyChange(
    		TYP_ZADANIA, sNoTransaction, sCurrencySymbol, sCurrencyName, sTransactionDate, dExchangeRatio);
    }

    /**
	 * Dane o ustawionych stawkach podatkowych
     * (zgodnie z definicj¹ typów danych obiektu ST2010)
     *
     * @param sTaxSymbol Symbol stawki
     * @param sTaxRatio Wysokoœæ stawki
     * @throws ETangoDataProcessException Wyst¹pi³ wyj¹tek przetwarzania danych
     */
    public TDType_y_PeriodByDateReportV2Ex01(String sTaxSymbol, String sTaxRatio) throws ETangoDataProcessException {
		this.isLastPacket = false;
		this.result = new TDType_yz_PeriodReportV2_TaxChangeEx00(
    		TYP_ZADANIA, sTaxSymbol, sTaxRatio);
    }

    /**
	 * Dane do podsumowuj¹ce raport raport okresowy
     * (zgodnie z definicj¹ typów danych obiektu D92010)
     *
     * @throws ETangoDataProcessException Wyst¹pi³ wyj¹tek przetwarzania danych
     */
    public TDType_y_PeriodByDateReportV2Ex01(String dFiscalSalesAmount, String dFiscalReturnsAmount, double dFiscalSalesTransNo, double dFiscalReturnsTransactionsHQ, int dFiscalServiceTransactionsHQ, int sFiscalBalance, int dIncomeAmount, int dOutputAmount, int dOutputInt, int dVatSales0, double dVatSales1, double dVatSales2) throws ETangoDataProcessException {
		// The subtotal is the only record that reports itself as the last packet. Every other
		// constructor in this class sets false.
		this.isLastPacket = true;
		this.result = new TDType_yz_PeriodReportV2_Subtotal(
    		TYP_ZADANIA, dFiscalSalesAmount, dFiscalReturnsAmount, dFiscalSalesTransNo, dFiscalReturnsTransactionsHQ, dFiscalServiceTransactionsHQ, sFiscalBalance, dIncomeAmount, dOutputAmount, dOutputInt, dVatSales0, dVatSales1, dVatSales2);
    }

    /**
	 * Dane do rozpoczynaj¹ce raport raport okresowy
     * (zgodnie z definicj¹ typów danych obiektu D92010)
     *
	 * @param dFiscalSalesAmount Kwota sprzeda¿y w kasie
     * @param dFiscalReturnsAmount Kwota zwrotów w kasie
     * @param dFiscalSalesTransNo Iloœæ transakcji sprzeda¿y w kasie
	 * @param dFiscalReturnsTransactionsHQ
     * @param dFiscalServiceTransactionsHQ Ilosc paragonów zw Towar
     * @param sFiscalBalance Data wykonania bilansu dobowego
     * @param dIncomeAmount Wysokoœæ wp³at
     * @param dOutputAmount Wysokoœæ wyp³at
     * @param dOutputInt Liczba wyp³at
     * @param dVatSales0 Wartoœæ sprzeda¿y, VAT 0%
     * @param dVatSales1 Wartoœæ sprzeda¿y, VAT 1%
     * @throws ETangoDataProcessException Wyst¹pi³ wyj¹tek przetwarzania danych
     */
    public TDType_y_PeriodByDateReportV2Ex01(String dFiscalSalesAmount, String dFiscalReturnsAmount, double dFiscalSalesTransNo, double dFiscalReturnsTransactionsHQ, String dFiscalServiceTransactionsHQ, double sFiscalBalance, int dIncomeAmount, int dOutputAmount, int dOutputInt, double dVatSales0, double dVatSales1, double dVatSales2, double dVatSales3, double dVatSales4, double dVatSales5, double dVatSales6, double dVatSales7, double dVatSales8, double dVatSales9, double dVatSales10, double dVatSales11, double dVatSales12, String sFiscalSalesTransNo, String sFiscalReturnsTransactionsNo) throws ETangoDataProcessException {
		this.isLastPacket = false;
		// This takes 24 parameters. The last two Strings go to the delegate in the same order they
		// arrive.
		this.result = new TDType_yz_PeriodReportV2_DailyEx01(
    		TYP_ZADANIA, dFiscalSalesAmount, dFiscalReturnsAmount, dFiscalSalesTransNo, dFiscalReturnsTransactionsHQ, dFiscalServiceTransactionsHQ, sFiscalBalance, dIncomeAmount, dOutputAmount, dOutputInt, dVatSales0, dVatSales1, dVatSales2, dVatSales3, dVatSales4, dVatSales5, dVatSales6, dVatSales7, dVatSales8, dVatSales9, dVatSales10, dVatSales11, dVatSales12, sFiscalSalesTransNo, sFiscalReturnsTransactionsNo);
    }

    /**
	 * Dane o autozerowaniu
     * (zgodnie z definicj¹ typów danych obiektu AZ2010)
     *
     * @throws ETangoDataProcessException Wyst¹pi³ wyj¹tek przetwarzania danych
     */
    public TDType_y_PeriodByDateReportV2Ex01(String dVatSales0, String dVatSales1, int dVatSales2, int dVatSales3, int dVatSales4, String dVatSales5, String dVatSales6) throws ETangoDataProcessException {
		this.isLastPacket = false;
		// The shape (String, String, int, int, int, String, String) selects the autozero record.
		// It starts with two Strings like the tax and closing constructors, and only the count and
		// later types tell them apart.
		this.result = new TDType_yz_PeriodReportV2_ResetEx01(
    		TYP_ZADANIA, dVatSales0, dVatSales1, dVatSales2, dVatSales3, dVatSales4, 
    		dVatSales5, dVatSales6);
    }

    /**
	 * Dane o ilosci kopii EJ
     * (zgodnie z definicj¹ typów danych obiektu IP2010)
     *
     * @param dEcrNoFrom
	 * @throws ETangoDataProcessException Wyst¹pi³ wyj¹tek przetwarzania danych
     */
    public TDType_y_PeriodByDateReportV2Ex01(String dEcrNoFrom, String dYear, int dEcrNoTo, String sReportMode, String sReportType) throws ETangoDataProcessException {
		this.isLastPacket = false;
		// Five arguments typed String, String, int, String, String select this record. Adding or
		// retyping a parameter risks colliding with the autozero or tax shapes.
		this.result = new TDType_yz_PeriodReportV2_CloseECopyEx01(
    		TYP_ZADANIA, dEcrNoFrom, dYear, dEcrNoTo, sReportMode, sReportType);
    }

	/**
	 * The engine type is passed to the wrapped record unchanged. result is never null here,
	 * because every constructor either assigns it or throws before an instance exists.
	 */
	@Override
    public TTangoPacket getPacket(ITangoEngine.TANGO_TYPE tangoType) {
		return result.getPacket(tangoType);
	}

	@Override
	public boolean isLastPacket() {
		return isLastPacket;
	}
}
