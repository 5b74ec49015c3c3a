package pl.com.galnolix.android.db.documents;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import pl.com.galnolix.android.db.IDatabase;
import pl.com.galnolix.android.db.IDatabase.DocType;
import pl.com.galnolix.udr.TBasicUdrStruct;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrFactory;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.udr.UdrTable;

/**
 * Dokument zapisywany w tabeli Receipt (paragon, faktura, wpłata/wypłata, SMS): wspólne pola
 * nagłówka oraz płatności dokumentu z ich podsumowaniem w walutach.
 */
public abstract class ADoc
{
	//================================ pola nagłówka dokumentu
	protected DocType	hType = DocType.dtUnknown;
	protected int		hReceiptId = 0;
	protected int		hPosId = 0;
	protected int		hPosNo = 0;
	protected int		hOperatorId = 0;
	protected int		hShiftId = 0;
	// 0 oznacza brak klienta / płatnika
	protected int		hCustomerId = 0;
	protected int		hTaxPayerId = 0;
	protected String	hCustomerId2 = "";
	protected IDatabase.ECustomerID2Type hCustomerId2Type = IDatabase.ECustomerID2Type.id00_None;
	protected String	hCustomerCard = "";
	protected int		hDocCounter = 0;
	protected String	hDocNr = "";
	// Nowy dokument jest aktywny, anulowany ma IsActive = 0
	protected boolean	hIsActive = true;

	// Unikalny identyfikator transakcji
	protected UUID		dTransactionUUID = null;

	//================================ płatności dokumentu
	protected ArrayList<TBillerReceiptPayment> payments = new ArrayList<TBillerReceiptPayment>();
	// kwoty dokumentu przeliczone na waluty płatności
	protected ArrayList<TBillerReceiptCurrency> currencies = new ArrayList<TBillerReceiptCurrency>();

	protected ADoc()
	{
		super();
	}

	public DocType getDocType()
	{
		return hType;
	}

	public int getReceiptId()
	{
		return hReceiptId;
	}

	public void setReceiptId(int receiptId)
	{
		hReceiptId = receiptId;
	}

	public int getPosId()
	{
		return hPosId;
	}

	public int getOperatorId()
	{
		return hOperatorId;
	}

	public int getCustomerId()
	{
		return hCustomerId;
	}

	public int getTaxPayerId()
	{
		return hTaxPayerId;
	}

	public String getDocNr()
	{
		return hDocNr;
	}

	public boolean getIsActive()
	{
		return hIsActive;
	}

	public UUID getTransactionUUID()
	{
		return dTransactionUUID;
	}

	/**
	 * Płatności dokumentu w kolejności dodania
	 */
	public List<TBillerReceiptPayment> paymentGetAll()
	{
		return payments;
	}

	/**
	 * Kwoty dokumentu w walutach płatności
	 */
	public List<TBillerReceiptCurrency> currencyGetAll()
	{
		return currencies;
	}

	/**
	 * Zastępuje płatności i waluty dokumentu kopiami przekazanych list.
	 */
	public void paymentSetAll(List<TBillerReceiptPayment> payments, List<TBillerReceiptCurrency> currencies)
	{
		this.payments = new ArrayList<TBillerReceiptPayment>(payments);
		this.currencies = new ArrayList<TBillerReceiptCurrency>(currencies);
	}

	/**
	 * Tabela walut dokumentu: jeden wiersz na walutę z jej kursem i kwotami oraz tabelą
	 * PaymentForms z płatnościami dokonanymi w tej walucie.
	 */
	public UdrTable toUdrCurrencies() throws UdrException
	{
		final ArrayList<UdrStruct> rows = new ArrayList<UdrStruct>(currencies.size());
		for( final TBillerReceiptCurrency currency : currencies )
		{
			final TBasicUdrStruct row = new TBasicUdrStruct();
			row.addIntegerValue("CurrencyId", currency.getCurrency().getCurrencyId());
			row.addStringValue("Code", currency.getCurrency().getCode());
			row.addBigDecimalValue("CurrencyRate", currency.getCurrencyRate().asBigDecimal());
			row.addBigDecimalValue("Total", currency.getTotal().asBigDecimal());
			row.addBigDecimalValue("TotalInCurrency", currency.getTotalInCurrency().asBigDecimal());

			final ArrayList<UdrStruct> forms = new ArrayList<UdrStruct>();
			for( final TBillerReceiptPayment payment : payments )
			{
				if( payment.getCurrency().getCurrencyId() == currency.getCurrency().getCurrencyId() )
					forms.add(payment.toUdr());
			}
			row.addTableValue("PaymentForms", UdrFactory.collection2UdrTable(forms));
			rows.add(row);
		}
		return UdrFactory.collection2UdrTable(rows);
	}
}
