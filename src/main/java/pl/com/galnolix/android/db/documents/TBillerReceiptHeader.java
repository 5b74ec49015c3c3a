/*
 * Reads one receipt-list row from a UdrStruct into a header object with typed, mostly final
 * fields. All parsing happens in the constructor, which maps absent or null optional columns to
 * defaults so the getters can return plain values. Only the printer status and the active flag can
 * change afterwards, through setters. Besides the receipt columns, the row also carries joined
 * helper values such as the operator's name parts, a position count and a customer name.
 */
package pl.com.galnolix.android.db.documents;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/// <summary>
/// Nagłówek paragonu
/// </summary>
public class TBillerReceiptHeader
{

    // pola nagłówka paragonu
    private final int hPosId;
    private final int hReceiptId;
    private final String hDocNr;
    private final IDateTime hOperationDate;
    private String hGastroComment;

    private final int hOperatorId;
    private final INumber hTotalBrutto;

    private TBillerReceipt.EPrinterStatus hPrinterStatus;
    private boolean hIsActive;

    // pola pomocnicze
    private final String operatorName;
    private final int posCount;
    private String customerName;
    private Integer hPrinterReceiptNumber;
    private boolean isPaymentCompleted;

    private final int dGastroTableNo;
    private final int dGastroOrderNo;
    private final int dGastroOrderPosNo;
    private final int hExternalId;
    private final TBillerReceipt.EKosStatus dGastroKosStatus;
    private final TBillerReceipt.EApplicationType dApplicationType;
    private final UUID dTransactionUUID;

    public TBillerReceiptHeader(UdrStruct rec) throws UdrException
    {

        // pola paragonu
        hPosId = rec.getFieldIntegerValue("PosId");
        hReceiptId = rec.getFieldIntegerValue("ReceiptId");
        hDocNr = rec.getFieldStringValue("DocNr");
        hOperationDate = TDateTimeFactory.createDateTime(rec.getFieldDateValue("OperationDate"));
        // The Description column is optional in the row; when it is missing or null the comment
        // becomes an empty string, otherwise the text passes through TTools.antiTrimCharRemove.
        if (rec.hasField("Description") &&
                (rec.getFieldStringValue("Description") != null))
            hGastroComment = TTools.antiTrimCharRemove(rec.getFieldStringValue("Description"));
        else
            hGastroComment = "";

        hOperatorId = rec.getFieldIntegerValue("OperatorId");
        hTotalBrutto = TNumbersFactory.createNumber(rec.getFieldBigDecimalValue("TotalBrutto"));

        hPrinterStatus = TBillerReceipt.EPrinterStatus.creatEnum(rec.getFieldIntegerValue("PrinterStatus"));
        int isActive = rec.getFieldIntegerValue("IsActive");
        // Only the exact code 1 counts as active; 0 or any other number gives false.
        hIsActive = isActive == 1;

        // pola pomocnicze
        // nazwa operatora
        operatorName = TTools.strJoinWords(rec.getFieldStringValue("FirstName"),
                rec.getFieldStringValue("FamilyName"));
        // ilość pozycji
        posCount = rec.getFieldIntegerValue("PosCount");
        // jeżeli występuje to nazwa klienta
        if (rec.hasField("CustomerName"))
            customerName = rec.getFieldStringValue("CustomerName");
        // Covers both a missing column, where customerName was never assigned, and a null value,
        // so getCustomerName returns "" rather than null in either case.
        if (customerName == null)
            customerName = "";

        hPrinterReceiptNumber = rec.getFieldIntegerValue("PrinterNumber");

        // Defaulting to 0 keeps getPrinterReceiptNumber, which unboxes this Integer into an int,
        // from meeting null.
        if (hPrinterReceiptNumber == null)
            hPrinterReceiptNumber = 0;

        // As with IsActive, only a stored 1 marks the payment as completed.
        isPaymentCompleted = rec.getFieldIntegerValue("PaymentCompleted") == 1;
        // These gastronomy numbers arrive as strings and are parsed by TTools.parseInt with 0 as
        // the second argument.
        dGastroTableNo = TTools.parseInt(rec.getFieldStringValue("GastroTableNo"),0);
        dGastroOrderNo = TTools.parseInt(rec.getFieldStringValue("GastroOrderNo"),0);
        dGastroOrderPosNo = TTools.parseInt(rec.getFieldStringValue("GastroOrderPosNo"),0);

        // ExternalId may be absent or stored as either an integer or a string column. Each branch
        // assigns the final field exactly once, and a missing column, a null value or any other
        // column type gives 0; for example an INTEGER column holding 15 gives 15, while an INTEGER
        // null gives 0.
        if(rec.hasField("ExternalId"))
        {
            UdrStruct.FieldType field = rec.getFieldType("ExternalId");
            if(field == UdrStruct.FieldType.INTEGER)
            {
                hExternalId = rec.getFieldIntegerValue("ExternalId")!=null
                        ?rec.getFieldIntegerValue("ExternalId")
                        :0;
            }
            else if(field == UdrStruct.FieldType.STRING)
            {
                hExternalId = rec.getFieldStringValue("ExternalId")!=null
                        ?TTools.parseInt(rec.getFieldStringValue("ExternalId"),0)
                        :0;
            }
            else
            {
                hExternalId = 0;
            }
        }
        else
        {
            hExternalId = 0;
        }

        dGastroKosStatus = TBillerReceipt.EKosStatus.createEnum(
                rec.getFieldStringValue("GastroKosStatus"));

        String applicationType = rec.getFieldStringValue("ApplicationType");
        // Matching is exact and case-sensitive, and calling equals on the literal also handles a
        // null column value, which ends up as Unknown.
        if("PcPos".equals(applicationType))
            dApplicationType = TBillerReceipt.EApplicationType.PcPos;
        else if("AndroBiller".equals(applicationType))
            dApplicationType = TBillerReceipt.EApplicationType.AndroBiller;
        else
            dApplicationType = TBillerReceipt.EApplicationType.Unknown;

        // UUID.fromString needs a well-formed UUID string; a null or malformed TransactionUUID
        // makes the whole constructor throw instead of producing a header.
        dTransactionUUID = UUID.fromString(rec.getFieldStringValue("TransactionUUID"));
    }

    public int getReceiptId()
    {
        return hReceiptId;
    }

    public int getPosId()
    {
        return hPosId;
    }

    public String getDocNr()
    {
        return hDocNr;
    }

    public String getGastroComment()
    {
        return hGastroComment;
    }

    public IDateTime getOperationDate()
    {
        return hOperationDate;
    }

    public int getOperatorId()
    {
        return hOperatorId;
    }

    public String getOperatorName()
    {
        return operatorName;
    }

    public INumber getTotalBrt()
    {
        return hTotalBrutto;
    }

    public TBillerReceipt.EPrinterStatus getPrinterStatus()
    {
        return hPrinterStatus;
    }

    public void setPrinterStatus(TBillerReceipt.EPrinterStatus value)
    {
        hPrinterStatus = value;
    }

    public boolean getIsActive()
    {
        return hIsActive;
    }

    public void setIsActive(boolean value)
    {
        hIsActive = value;
    }

    public boolean getIsPaymentCompleted()
    {
        return isPaymentCompleted;
    }

    /**
     * Ilość pozycji
     *
     * @return ilość pozycji
     */
    public int getPosCount()
    {
        return posCount;
    }

    public String getCustomerName()
    {
        return customerName;
    }

    public int getPrinterReceiptNumber()
    {
        return hPrinterReceiptNumber;
    }

    public int getGastroTableNo()
    {
        return dGastroTableNo;
    }

    public int getGastroOrderNo()
    {
        return dGastroOrderNo;
    }

    public int getGastroOrderPosNo()
    {
        return dGastroOrderPosNo;
    }

    public TBillerReceipt.EKosStatus getGastroKosStatus()
    {
        return dGastroKosStatus;
    }

    public TBillerReceipt.EApplicationType getApplicationType()
    {
        return dApplicationType;
    }

    /**
     * Returns a new, empty, modifiable list on every call; this class keeps no product ids to
     * report.
     */
    public List<Integer> getNotExistedProductIds()
    {
        return new ArrayList<Integer>();
    }

    public int getExternalId()
    {
        return hExternalId;
    }

    public UUID getTransactionUUID()
    {
        return dTransactionUUID;
    }
}
