package pl.com.galnolix.tango.packets.reports;

import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;
import pl.com.galnolix.tango.packets.reports.multirecords.TDType_yz_PeriodReportV2_CloseECopyEx00;
import pl.com.galnolix.tango.packets.reports.multirecords.TDType_yz_PeriodReportV2_CurrencyChange;
import pl.com.galnolix.tango.packets.reports.multirecords.TDType_yz_PeriodReportV2_CurrencyChangeDeclaration;
import pl.com.galnolix.tango.packets.reports.multirecords.TDType_yz_PeriodReportV2_DailyEx00;
import pl.com.galnolix.tango.packets.reports.multirecords.TDType_yz_PeriodReportV2_EventECopyEx00;
import pl.com.galnolix.tango.packets.reports.multirecords.TDType_yz_PeriodReportV2_OpenECopyEx00;
import pl.com.galnolix.tango.packets.reports.multirecords.TDType_yz_PeriodReportV2_Reset;
import pl.com.galnolix.tango.packets.reports.multirecords.TDType_yz_PeriodReportV2_Subtotal;
import pl.com.galnolix.tango.packets.reports.multirecords.TDType_yz_PeriodReportV2_TaxChangeEx00;

/**
 * Wraps one period-by-number report record with task type "z". It adds electronic-copy opening,
 * event and closing records to the base set. Overload resolution on argument types chooses the
 * record, so every constructor needs a distinct type sequence.
 */
public class TDType_z_PeriodByNoReportV2Ex00 implements ITangoResult {
	
	/**
	 * The field initializer runs before the constructor body, so "z" is set when each delegate is
	 * built.
	 */
	private String TYP_ZADANIA = "z";
	
	private ITangoResult result;

	/**
	 * This flag is fixed at construction. It is true only for the subtotal record.
	 */
	private final boolean isLastPacket;

	/**
	 * Dane o autozerowaniu
     * (zgodnie z definicj¹ typów danych obiektu AZ2010)
     *
     * @param sFiscalReportNo Numer raportu
     * @param sReportType Typ wykonanego raportu zgodnie z: 1 - raport okresowy, 2 - raport okresowy kopii elektronicznej,
     * 3 - raport dobowy, 4 - raport dobowy kopii elektronicznej
     * @param sFiscalReportPrintTime Data wykonania raportu
     * @param sReportMode Tryb wydruku raportu
     * @param sReportReason Powód wykonania raportu
     * @throws ETangoDataProcessException Wyst¹pi³ wyj¹tek przetwarzania danych
     */
    public TDType_z_PeriodByNoReportV2Ex00(int sFiscalReportNo, String sReportType, String sFiscalReportPrintTime, int sReportMode, int sReportReason) throws ETangoDataProcessException {
		this.isLastPacket = false;
		this.result = new TDType_yz_PeriodReportV2_Reset(
    		TYP_ZADANIA, sFiscalReportNo, sReportType, sFiscalReportPrintTime, sReportMode, sReportReason);
    }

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
    public TDType_z_PeriodByNoReportV2Ex00(int sNoTransaction, String sCurrencySymbol, String sCurrencyName, String dExchangeRatio, double sTransactionDate) throws ETangoDataProcessException {
		this.isLastPacket = false;
		this.result = new TDType_yz_PeriodReportV2_CurrencyChange(
    		TYP_ZADANIA, sNoTransaction, sCurrencySymbol, sCurrencyName, dExchangeRatio, sTransactionDate);
    }

    /**
	 * Dane o pozycjach zapisanych do kopii elektronicznej drukarki fiskalnej dla raportu raport okresowy kopii elektronicznej
     * (zgodnie z definicj¹ typów danych obiektu KE2010)
     *
     * @param dECheck Label charakterystyczny dla raportu kopii elektronicznej
     * @throws ETangoDataProcessException Wyst¹pi³ wyj¹tek przetwarzania danych
     */
    public TDType_z_PeriodByNoReportV2Ex00(String dECheck) throws ETangoDataProcessException {
		this.isLastPacket = false;
		// A single String argument selects the electronic-copy event record. No other constructor
		// here takes one parameter.
		this.result = new TDType_yz_PeriodReportV2_EventECopyEx00(
    		TYP_ZADANIA, dECheck);
    }

    /**
	 * Dane o nagl¹wku raportu do raportu okresowego kopii elektronicznej
     * (zgodnie z definicj¹ typów danych obiektu NE2010)
     *
     * @param sFiscalReportNo Numer raportu
     * @param dFiscalReportPrintTime
     * @param dEcrNo
     * @throws ETangoDataProcessException Wyst¹pi³ wyj¹tek przetwarzania danych
     */
    public TDType_z_PeriodByNoReportV2Ex00(String sFiscalReportNo, int dFiscalReportPrintTime, String dEcrNo) throws ETangoDataProcessException {
		this.isLastPacket = false;
		// The delegate receives the two Strings first and the int last, which is not the order the
		// parameters are declared in. Keep this order as long as the delegate's signature expects
		// it, or the int and String values end up in the wrong slots.
		this.result = new TDType_yz_PeriodReportV2_CloseECopyEx00(
    		TYP_ZADANIA, sFiscalReportNo, dEcrNo, dFiscalReportPrintTime);
    }

    /**
	 * Dane o ustawionych stawkach podatkowych
     * (zgodnie z definicj¹ typów danych obiektu ST2010)
     *
     * @param sTaxSymbol Kod stawki podatku w raporcie raport okresowy (stawki podatkowe: A, B, ...)
     * @param sTaxRatio
     * @throws ETangoDataProcessException Wyst¹pi³ wyj¹tek przetwarzania danych
     */
    public TDType_z_PeriodByNoReportV2Ex00(String sTaxSymbol, String sTaxRatio) throws ETangoDataProcessException {
		this.isLastPacket = false;
		// A (String, String) call builds TaxChangeEx00 here, not the TaxChange used by the base
		// class.
		this.result = new TDType_yz_PeriodReportV2_TaxChangeEx00(
    		TYP_ZADANIA, sTaxSymbol, sTaxRatio);
    }

    /**
	 * Definicja danych do podsumowania rozpocznania wydruku raportu kopii elektronicznej raport okresowy
     * (zgodnie z definicj¹ typów danych obiektu NN2010)
     *
     * @param dFiscalReportNo numer raportu
     * @param sECheck s³u¿y do sprawdzenia czy raport nale¿ny do OG³OSZENIA lub PODANIA
     * @param sEcrNoFrom
     * @throws ETangoDataProcessException Wyst¹pi³ wyj¹tek przetwarzania danych
     */
    public TDType_z_PeriodByNoReportV2Ex00(String dFiscalReportNo, String sECheck, int sEcrNoFrom) throws ETangoDataProcessException {
		this.isLastPacket = false;
		// The shape (String, String, int) selects the opening record. The closing record takes
		// (String, int, String), so only the position of the int separates the two. Moving it
		// would send calls to the other record kind.
		this.result = new TDType_yz_PeriodReportV2_OpenECopyEx00(
    		TYP_ZADANIA, dFiscalReportNo, sECheck, sEcrNoFrom);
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
    public TDType_z_PeriodByNoReportV2Ex00(String dFiscalSalesAmount, String dFiscalReturnsAmount, double dFiscalSalesTransNo, double dFiscalReturnsTransactionsHQ, int dFiscalServiceTransactionsHQ, int sFiscalBalance, int dIncomeAmount, int dOutputAmount, int dOutputInt, int dVatSales0, double dVatSales1, double dVatSales2) throws ETangoDataProcessException {
		this.isLastPacket = true;
		// The subtotal is the only record that reports itself as the last packet. The 12-parameter
		// daily shape in the base class does not exist here, so no other 12-argument call competes
		// with it.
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
     * @param sFiscalSalesTransNo
     * @throws ETangoDataProcessException Wyst¹pi³ wyj¹tek przetwarzania danych
     */
    public TDType_z_PeriodByNoReportV2Ex00(String dFiscalSalesAmount, String dFiscalReturnsAmount, double dFiscalSalesTransNo, double dFiscalReturnsTransactionsHQ, String dFiscalServiceTransactionsHQ, double sFiscalBalance, int dIncomeAmount, int dOutputAmount, int dOutputInt, double dVatSales0, double dVatSales1, double dVatSales2, double dVatSales3, double dVatSales4, double dVatSales5, double dVatSales6, double dVatSales7, double dVatSales8, double dVatSales9, double dVatSales10, double dVatSales11, double dVatSales12, String sFiscalSalesTransNo) throws ETangoDataProcessException {
		this.isLastPacket = false;
		// This takes 23 parameters, ending with a single sales-transaction String. The Ex01 class
		// adds a 24th String for returns transactions, so argument lists cannot be moved between
		// the two classes.
		this.result = new TDType_yz_PeriodReportV2_DailyEx00(
    		TYP_ZADANIA, dFiscalSalesAmount, dFiscalReturnsAmount, dFiscalSalesTransNo, dFiscalReturnsTransactionsHQ, dFiscalServiceTransactionsHQ, sFiscalBalance, dIncomeAmount, dOutputAmount, dOutputInt, dVatSales0, dVatSales1, dVatSales2, dVatSales3, dVatSales4, dVatSales5, dVatSales6, dVatSales7, dVatSales8, dVatSales9, dVatSales10, dVatSales11, dVatSales12, sFiscalSalesTransNo);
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
    public TDType_z_PeriodByNoReportV2Ex00(String sNoTransaction, String sCurrencySymbol, double dExchangeRatio, String sTransactionDate) throws ETangoDataProcessException {
		this.isLastPacket = false;
		// The String transaction number in first position selects the declaration. An int there
		// would select the currency change record instead.
		this.result = new TDType_yz_PeriodReportV2_CurrencyChangeDeclaration(
    		TYP_ZADANIA, sNoTransaction, sCurrencySymbol, dExchangeRatio, sTransactionDate);
    }

	/**
	 * The engine type is passed through unchanged to the single wrapped record.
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
