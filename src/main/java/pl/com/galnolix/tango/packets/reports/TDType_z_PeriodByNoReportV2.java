package pl.com.galnolix.tango.packets.reports;

import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;
import pl.com.galnolix.tango.packets.reports.multirecords.TDType_yz_PeriodReportV2_CurrencyChange;
import pl.com.galnolix.tango.packets.reports.multirecords.TDType_yz_PeriodReportV2_CurrencyChangeDeclaration;
import pl.com.galnolix.tango.packets.reports.multirecords.TDType_yz_PeriodReportV2_Daily;
import pl.com.galnolix.tango.packets.reports.multirecords.TDType_yz_PeriodReportV2_Reset;
import pl.com.galnolix.tango.packets.reports.multirecords.TDType_yz_PeriodReportV2_Subtotal;
import pl.com.galnolix.tango.packets.reports.multirecords.TDType_yz_PeriodReportV2_TaxChange;

/**
 * Wraps one record of a period report selected by number, with task type "z". The argument types
 * passed to a constructor alone decide which record kind is built and whether it is the last one.
 */
public class TDType_z_PeriodByNoReportV2 implements ITangoResult {
	
	/**
	 * The field initializer runs before the constructor body, so each delegate receives "z".
	 */
	private String TYP_ZADANIA = "z";
	
	private ITangoResult result;
	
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
    public TDType_z_PeriodByNoReportV2(int sFiscalReportNo, String sReportType, String sFiscalReportPrintTime, int sReportMode, int sReportReason) throws ETangoDataProcessException {
		this.isLastPacket = false;
		// The reset record starts with (int, String, String, int, int). The currency change record
		// also starts with int but has a double last, and that is what keeps the two overloads
		// apart.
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
    public TDType_z_PeriodByNoReportV2(int sNoTransaction, String sCurrencySymbol, String sCurrencyName, String dExchangeRatio, double sTransactionDate) throws ETangoDataProcessException {
		this.isLastPacket = false;
		// This builds the currency change record from (int, String, String, String, double). The
		// same shape is used in the Ex00 and Ex01 classes.
		this.result = new TDType_yz_PeriodReportV2_CurrencyChange(
    		TYP_ZADANIA, sNoTransaction, sCurrencySymbol, sCurrencyName, dExchangeRatio, sTransactionDate);
    }

    /**
	 * Dane do rozpoczynaj¹ce raport raport okresowy
     * (zgodnie z definicj¹ typów danych obiektu D92010)
     *
	 * @param dVatSales0 Wartoœæ sprzeda¿y, VAT 0%
     * @param dVatSales1 Wartoœæ sprzeda¿y, VAT 1%
     * @param dVatSales2 Wartoœæ sprzeda¿y, VAT 2%
     * @throws ETangoDataProcessException Wyst¹pi³ wyj¹tek przetwarzania danych
     */
    public TDType_z_PeriodByNoReportV2(String dVatSales0, double dVatSales1, double dVatSales2, String dVatSales3, double dVatSales4, int dVatSales5, int dVatSales6, int dVatSales7, double dVatSales8, double dVatSales9, double dVatSales10, double dVatSales11) throws ETangoDataProcessException {
		this.isLastPacket = false;
		// This constructor has 12 parameters, the same as the subtotal constructor. The two differ
		// in the second argument, a double here and a String there. Changing that type would bind
		// calls to the subtotal and flip isLastPacket to true.
		this.result = new TDType_yz_PeriodReportV2_Daily(
    		TYP_ZADANIA, dVatSales0, dVatSales1, dVatSales2, dVatSales3, dVatSales4, dVatSales5, 
    		dVatSales6, dVatSales7, dVatSales8, dVatSales9, dVatSales10, dVatSales11);
    }

    /**
	 * Dane o ustawionych stawkach podatkowych
     * (zgodnie z definicj¹ typów danych obiektu ST2010)
     *
     * @param sTaxSymbol Kod stawki podatku w raporcie raport okresowy (stawki podatkowe: A, B, ...)
     * @param sTaxRatio
     * @throws ETangoDataProcessException Wyst¹pi³ wyj¹tek przetwarzania danych
     */
    public TDType_z_PeriodByNoReportV2(String sTaxSymbol, String sTaxRatio) throws ETangoDataProcessException {
		this.isLastPacket = false;
		// In this class a (String, String) call builds a TaxChange record. The Ex00 and Ex01
		// classes build TaxChangeEx00 for the same call shape.
		this.result = new TDType_yz_PeriodReportV2_TaxChange(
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
    public TDType_z_PeriodByNoReportV2(String dFiscalSalesAmount, String dFiscalReturnsAmount, double dFiscalSalesTransNo, double dFiscalReturnsTransactionsHQ, int dFiscalServiceTransactionsHQ, int sFiscalBalance, int dIncomeAmount, int dOutputAmount, int dOutputInt, int dVatSales0, double dVatSales1, double dVatSales2) throws ETangoDataProcessException {
		// The subtotal is the only record here that ends the sequence; all other constructors set
		// false.
		this.isLastPacket = true;
		this.result = new TDType_yz_PeriodReportV2_Subtotal(
    		TYP_ZADANIA, dFiscalSalesAmount, dFiscalReturnsAmount, dFiscalSalesTransNo, dFiscalReturnsTransactionsHQ, dFiscalServiceTransactionsHQ, sFiscalBalance, dIncomeAmount, dOutputAmount, dOutputInt, dVatSales0, dVatSales1, dVatSales2);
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
    public TDType_z_PeriodByNoReportV2(String sNoTransaction, String sCurrencySymbol, double dExchangeRatio, String sTransactionDate) throws ETangoDataProcessException {
		this.isLastPacket = false;
		// The declaration starts with a String transaction number, while the currency change
		// record starts with an int. That leading type decides which record is built.
		this.result = new TDType_yz_PeriodReportV2_CurrencyChangeDeclaration(
    		TYP_ZADANIA, sNoTransaction, sCurrencySymbol, dExchangeRatio, sTransactionDate);
    }

	/**
	 * The engine type goes to the wrapped record unchanged. A throwing delegate constructor leaves
	 * no instance, so result is always set here.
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
