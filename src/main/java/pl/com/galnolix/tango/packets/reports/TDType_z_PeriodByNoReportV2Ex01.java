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
 * Wraps one period-by-number report record with task type "z", using the Ex01 variants of the
 * daily, autozero and closing records. As in the other classes, the argument types alone choose
 * the record kind.
 */
public class TDType_z_PeriodByNoReportV2Ex01 implements ITangoResult {
	
	/**
	 * The field initializer runs before the constructor body, so every delegate receives "z".
	 */
	private String TYP_ZADANIA = "z";
	
	private ITangoResult result;

	/**
	 * This is set once per instance. It is true only when the subtotal constructor was used.
	 */
	private final boolean isLastPacket;

	/**
	 * Dane o ustawionej walucie
     * (zgodnie z definicj¹ typów danych obiektu CD2010)
     *
     * @param sNoTransaction Numer transakcji
     * @param sCurrencySymbol Symbol waluty
     * @param sCurrencyName Nazwa waluty
     * @param dExchangeRatio Kurs waluty
     * @param sTransactionDate Data transakcji
     * @throws ETangoDataProcessException Wyst¹pi³ wyj¹tek przetwarzania danych
     */
    public TDType_z_PeriodByNoReportV2Ex01(int sNoTransaction, String sCurrencySymbol, String sCurrencyName, String dExchangeRatio, double sTransactionDate) throws ETangoDataProcessException {
		this.isLastPacket = false;
		// The shape (int, String, String, String, double) selects the currency change record. The
		// int first parameter keeps it apart from the String-first declaration.
		this.result = new TDType_yz_PeriodReportV2_CurrencyChange(
    		TYP_ZADANIA, sNoTransaction, sCurrencySymbol, sCurrencyName, dExchangeRatio, sTransactionDate);
    }

    /**
	 * Dane o ustawionych stawkach podatkowych
     * (zgodnie z definicj¹ typów danych obiektu ST2010)
     *
     * @param sTaxSymbol Kod stawki podatku w raporcie raport okresowy (stawki podatkowe: A, B, ...)
     * @param sTaxRatio
     * @throws ETangoDataProcessException Wyst¹pi³ wyj¹tek przetwarzania danych
     */
    public TDType_z_PeriodByNoReportV2Ex01(String sTaxSymbol, String sTaxRatio) throws ETangoDataProcessException {
		this.isLastPacket = false;
		// (String, String) builds TaxChangeEx00, as in the Ex00 class.
		this.result = new TDType_yz_PeriodReportV2_TaxChangeEx00(
    		TYP_ZADANIA, sTaxSymbol, sTaxRatio);
    }

    /**
	 * Dane do podsumowuj¹ce raport raport okresowy
     * (zgodnie z definicj¹ typów danych obiektu D92010)
     *
	 * @param dFiscalSalesAmount Kwota sprzeda¿y w kasie
     * @param dFiscalReturnsAmount Kwota zwrotów w kasie
     * @param dFiscalSalesTransNo Iloœæ transakcji sprzeda¿y w kasie
     * @param dFiscalReturnsTransactionsHQ Liczba paragonów zwrotów T
     * @param dFiscalServiceTransactionsHQ Liczba paragonów zwrotów P
     * @param sFiscalBalance Data wykonania raportu dobowego
     * @param dIncomeAmount Kwota wp³yw
     * @param dOutputAmount Kwota wyp³yw
     * @param dOutputInt Liczba wyp³yw
     * @param dVatSales0 Wartoœæ sprzeda¿y, VAT 0%
     * @param dVatSales1 Wartoœæ sprzeda¿y, VAT 1%
     * @throws ETangoDataProcessException Wyst¹pi³ wyj¹tek przetwarzania danych
     */
    public TDType_z_PeriodByNoReportV2Ex01(String dFiscalSalesAmount, String dFiscalReturnsAmount, double dFiscalSalesTransNo, double dFiscalReturnsTransactionsHQ, int dFiscalServiceTransactionsHQ, int sFiscalBalance, int dIncomeAmount, int dOutputAmount, int dOutputInt, int dVatSales0, double dVatSales1, double dVatSales2) throws ETangoDataProcessException {
		this.isLastPacket = true;
		// Only this record sets isLastPacket to true. Every other constructor sets false.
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
     * @param dFiscalReturnsTransactionsHQ Liczba paragonów zwrotów T
     * @param dFiscalServiceTransactionsHQ Liczba paragonów zwrotów P
     * @param sFiscalBalance Data wykonania raportu dobowego
     * @param dIncomeAmount Kwota wp³yw
     * @param dOutputAmount Kwota wyp³yw
     * @param dOutputInt Liczba wyp³yw
     * @param dVatSales0 Wartoœæ sprzeda¿y, VAT 0%
     * @param dVatSales1 Wartoœæ sprzeda¿y, VAT 1%
     * @param sFiscalReturnsTransactionsNo
     * @param sFiscalSalesTransNo
     * @throws ETangoDataProcessException Wyst¹pi³ wyj¹tek przetwarzania danych
     */
    public TDType_z_PeriodByNoReportV2Ex01(String dFiscalSalesAmount, String dFiscalReturnsAmount, double dFiscalSalesTransNo, double dFiscalReturnsTransactionsHQ, String dFiscalServiceTransactionsHQ, double sFiscalBalance, int dIncomeAmount, int dOutputAmount, int dOutputInt, double dVatSales0, double dVatSales1, double dVatSales2, double dVatSales3, double dVatSales4, double dVatSales5, double dVatSales6, double dVatSales7, double dVatSales8, double dVatSales9, double dVatSales10, double dVatSales11, double dVatSales12, String sFiscalSalesTransNo, String sFiscalReturnsTransactionsNo) throws ETangoDataProcessException {
		this.isLastPacket = false;
		// This takes 24 parameters. The final two Strings, sales then returns transactions, are
		// passed in that order, and reversing them at a call site still compiles.
		this.result = new TDType_yz_PeriodReportV2_DailyEx01(
    		TYP_ZADANIA, dFiscalSalesAmount, dFiscalReturnsAmount, dFiscalSalesTransNo, dFiscalReturnsTransactionsHQ, dFiscalServiceTransactionsHQ, sFiscalBalance, dIncomeAmount, dOutputAmount, dOutputInt, dVatSales0, dVatSales1, dVatSales2, dVatSales3, dVatSales4, dVatSales5, dVatSales6, dVatSales7, dVatSales8, dVatSales9, dVatSales10, dVatSales11, dVatSales12, sFiscalSalesTransNo, sFiscalReturnsTransactionsNo);
    }

    /**
	 * Dane o ustawionych walutach
     * (zgodnie z definicj¹ typów danych obiektu CD2010)
     *
     * @param sNoTransaction Numer transakcji
     * @param sCurrencySymbol Symbol waluty
     * @param sTransactionDate Data transakcji
     * @throws ETangoDataProcessException Wyst¹pi³ wyj¹tek przetwarzania danych
     */
    public TDType_z_PeriodByNoReportV2Ex01(String sNoTransaction, String sCurrencySymbol, double dExchangeRatio, String sTransactionDate) throws ETangoDataProcessException {
		this.isLastPacket = false;
		this.result = new TDType_yz_PeriodReportV2_CurrencyChangeDeclaration(
    		TYP_ZADANIA, sNoTransaction, sCurrencySymbol, dExchangeRatio, sTransactionDate);
    }

    /**
	 * Dane o autozerowaniu
     * (zgodnie z definicj¹ typów danych obiektu AZ2010)
     *
     * @throws ETangoDataProcessException Wyst¹pi³ wyj¹tek przetwarzania danych
     */
    public TDType_z_PeriodByNoReportV2Ex01(String dITSubtotalSaleLevels, String dITSubtotalSaleAmount, int dVatSales2, int dVatSales3, int dVatSales4, String dVatSales5, String dVatSales6) throws ETangoDataProcessException {
		this.isLastPacket = false;
		// The shape (String, String, int, int, int, String, String) selects the autozero record.
		// Its first two Strings fill the delegate's first two slots in the order received.
		this.result = new TDType_yz_PeriodReportV2_ResetEx01(
    		TYP_ZADANIA, dITSubtotalSaleLevels, dITSubtotalSaleAmount, dVatSales2, dVatSales3, dVatSales4, 
    		dVatSales5, dVatSales6);
    }

    /**
	 * Dane o ilosci kopii EJ
     * (zgodnie z definicj¹ typów danych obiektu NE2010)
     *
     * @param sFiscalReportNo Numer raportu, którego dotyczy
     * @param dEcrNoFrom z którego numeru kasjera
     * @param dEcrNoTo do którego numeru kasjera
     * @param sReportMode Tryb wydruku raportu
     * @param sReportReason Powód wykonania raportu
     * @throws ETangoDataProcessException Wyst¹pi³ wyj¹tek przetwarzania danych
     */
    public TDType_z_PeriodByNoReportV2Ex01(String sFiscalReportNo, String dEcrNoFrom, int dEcrNoTo, String sReportMode, String sReportReason) throws ETangoDataProcessException {
		this.isLastPacket = false;
		// Five arguments typed String, String, int, String, String select the closing record. This
		// shape must stay distinct from the seven-parameter autozero constructor and the
		// two-String tax constructor.
		this.result = new TDType_yz_PeriodReportV2_CloseECopyEx01(
    		TYP_ZADANIA, sFiscalReportNo, dEcrNoFrom, dEcrNoTo, sReportMode, sReportReason);
    }

	/**
	 * The engine type goes to the wrapped record unchanged. result is always assigned, because a
	 * delegate that throws prevents the instance from existing.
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
