/*
 * Reads one UdrStruct record of shift totals once, in the constructor, and then serves the values
 * through the IFPCustomShiftReportDef getters. The constructor reads scalar totals and counters by
 * field name. It builds one TFPPayment per row of the "PaymentInfo" table. Only when the record
 * has them, it also fills cash-in and cash-out lists from the "CashInByExtType" and
 * "CashOutByExtType" tables. TFPPayment repeats this pattern for a single payment row and builds
 * TExtPaymentDesc entries from that row's optional coupon and card tables. A UdrException anywhere
 * in this reading is rethrown as EFiscalPrinterException, so no object is returned for a record
 * that fails part-way.
 */
package pl.com.galnolix.fiscalprinter;

import java.math.BigDecimal;

import pl.com.galnolix.fiscalprinter.IFiscalPrinter.IFPCashInOutByExtType;
import pl.com.galnolix.fiscalprinter.IFiscalPrinter.IFPCustomShiftReportDef;
import pl.com.galnolix.fiscalprinter.IFiscalPrinter.IFPExtPaymentDescription;
import pl.com.galnolix.fiscalprinter.IFiscalPrinter.IFPOperator;
import pl.com.galnolix.fiscalprinter.IFiscalPrinter.IFPPayment;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.udr.UdrTable;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * Package-private class with a package-private constructor, so only code in this package creates
 * reports. That code supplies the operator, the record, and the shift start and end times.
 */
class TFPCustomShiftReportDef implements IFPCustomShiftReportDef {

    /**
     * These start as empty arrays, so getCashInByExtType and getCashOutByExtType return a
     * zero-length array rather than null when the record lacks the matching table.
     */
    IFPCashInOutByExtType          locCashIn[]  = {};
    IFPCashInOutByExtType          locCashOut[] = {};
    /**
     * The operator and both shift times come from the constructor arguments, not from the record.
     */
    IFPOperator                    locOper;
    IDateTime                      beginTime;
    IDateTime                      endTime;

    String                         ecrNumber;
    INumber                        totalIncome;
    INumber                        totalOutcome;
    INumber                        totalCashIn;
    INumber                        totalCashOut;
    INumber                        totalCashInForBill;
    INumber                        totalChange;
    INumber                        totalCash;
    /**
     * The count fields are Integer. Those read with intValue() are reboxed, while
     * totalPrepaidCount and totalBillCount keep the Integer object exactly as getFieldIntegerValue
     * returns it.
     */
    Integer                        totalReceiptCount;
    Integer                        totalCanceledReceiptCount;
    Integer                        totalStornoCount;
    INumber                        totalDeposit;
    INumber                        totalDepositReturned;
    INumber                        totalPrepaid;
    Integer                        totalPrepaidCount;
    INumber                        totalBill;
    INumber                        totalSale;
    INumber                        totalDiscount;
    INumber                        totalPercentDiscount;
    INumber                        totalValueDiscount;
    Integer                        totalBillCount;
    /**
     * Holds one entry per row of the record's PaymentInfo table, in table order, and is filled by
     * the constructor.
     */
    IFPPayment                     payTab[];

    /**
     * Reads every field in a fixed order inside one try block. The first UdrException stops the
     * read and is wrapped, so a caller never receives a half-filled report. Only the two ExtType
     * tables are checked with hasField; every other field is read unconditionally.
     */
    TFPCustomShiftReportDef(IFPOperator locOper, UdrStruct udrStruct,
            IDateTime beginTime, IDateTime endTime) throws EFiscalPrinterException {

        this.locOper = locOper;
        this.beginTime = beginTime;
        this.endTime = endTime;

        try {
            // Each BigDecimal field is passed through TNumbersFactory.createNumber, so the object
            // stores INumber values rather than raw BigDecimal.
            ecrNumber = udrStruct.getFieldStringValue("ECRNumber");
            totalIncome = TNumbersFactory.createNumber(udrStruct.getFieldBigDecimalValue("TotalIncome"));
            totalOutcome = TNumbersFactory.createNumber(udrStruct.getFieldBigDecimalValue("TotalOutcome"));
            totalCashIn = TNumbersFactory.createNumber(udrStruct.getFieldBigDecimalValue("TotalCashIn"));
            totalCashOut = TNumbersFactory.createNumber(udrStruct.getFieldBigDecimalValue("TotalCashOut"));
            totalCashInForBill = TNumbersFactory.createNumber(udrStruct.getFieldBigDecimalValue("TotalCashInForBill"));
            totalChange = TNumbersFactory.createNumber(udrStruct.getFieldBigDecimalValue("TotalChange"));
            totalCash = TNumbersFactory.createNumber(udrStruct.getFieldBigDecimalValue("TotalCash"));
            // intValue() unboxes the returned Integer and the result is autoboxed back into the
            // field. A null return would raise NullPointerException, which the UdrException
            // handler below does not catch.
            totalReceiptCount = udrStruct.getFieldIntegerValue("TotalReceiptCount").intValue();
            totalCanceledReceiptCount = udrStruct.getFieldIntegerValue("TotalCanceledReceiptCount").intValue();
            totalStornoCount = udrStruct.getFieldIntegerValue("TotalStornoCount").intValue();
            totalDeposit = TNumbersFactory.createNumber(udrStruct.getFieldBigDecimalValue("TotalDeposit"));
            totalDepositReturned = TNumbersFactory.createNumber(udrStruct.getFieldBigDecimalValue("TotalDepositReturned"));
            totalPrepaid = TNumbersFactory.createNumber(udrStruct.getFieldBigDecimalValue("TotalPrepaid"));
            // Stored without intValue(), so a null result would be kept here and only surface
            // later, when getTotalPrepaidCount unboxes it. The same holds for totalBillCount
            // below.
            totalPrepaidCount = udrStruct.getFieldIntegerValue("TotalPrepaidCount");
            totalBill = TNumbersFactory.createNumber(udrStruct.getFieldBigDecimalValue("TotalBill"));
            totalSale = TNumbersFactory.createNumber(udrStruct.getFieldBigDecimalValue("TotalSale"));
            totalDiscount = TNumbersFactory.createNumber(udrStruct.getFieldBigDecimalValue("TotalDiscount"));
            totalPercentDiscount = TNumbersFactory.createNumber(udrStruct.getFieldBigDecimalValue("TotalPercentDiscount"));
            totalValueDiscount = TNumbersFactory.createNumber(udrStruct.getFieldBigDecimalValue("TotalValueDiscount"));
            totalBillCount = udrStruct.getFieldIntegerValue("TotalBillCount");
            UdrTable udrTable = udrStruct.getFieldTableValue("PaymentInfo");
            // The array length equals the table's row count, so an empty PaymentInfo table gives a
            // zero-length payTab.
            payTab = new TFPPayment[udrTable.getCount()];
            for (int i = 0; i < udrTable.getCount(); i++) {
                // Each row must be a UdrStruct. Any other element type throws ClassCastException,
                // which escapes the UdrException handler.
                UdrStruct paymentInfo = (UdrStruct) udrTable.getValue(i);
                // The EFiscalPrinterException that TFPPayment throws on a row it cannot read ends
                // construction of the whole report.
                payTab[i] = new TFPPayment(paymentInfo);
            }

            // This table is optional. When the record has no CashInByExtType field, locCashIn
            // keeps its empty-array initializer.
            if (udrStruct.hasField("CashInByExtType")) {
                UdrTable cashInByExtType = udrStruct.getFieldTableValue("CashInByExtType");
                locCashIn = new IFPCashInOutByExtType[cashInByExtType.getCount()];
                for (int index = 0; index < cashInByExtType.getCount(); index++) {
                    UdrStruct cashInOutByExtType = (UdrStruct) cashInByExtType.getValue(index);

                    // Each row supplies ExtType and Count as Integer values and Value as
                    // BigDecimal; Value is converted to INumber before being handed to
                    // TFPCashInOutByExtType.
                    locCashIn[index] = new TFPCashInOutByExtType(cashInOutByExtType.getFieldIntegerValue("ExtType"),
                                    cashInOutByExtType.getFieldIntegerValue("Count"),
                                    TNumbersFactory.createNumber(cashInOutByExtType.getFieldBigDecimalValue("Value")));
                }
            }

            // Same pattern as the cash-in table, filling locCashOut. The two tables are checked
            // independently, so either may be present without the other.
            if (udrStruct.hasField("CashOutByExtType")) {
                UdrTable cashOutByExtType = udrStruct.getFieldTableValue("CashOutByExtType");
                locCashOut = new IFPCashInOutByExtType[cashOutByExtType.getCount()];
                for (int index = 0; index < cashOutByExtType.getCount(); index++) {
                    UdrStruct cashInOutByExtType = (UdrStruct) cashOutByExtType.getValue(index);

                    locCashOut[index] = new TFPCashInOutByExtType(cashInOutByExtType
                                    .getFieldIntegerValue("ExtType"),
                                    cashInOutByExtType.getFieldIntegerValue("Count"),
                                    TNumbersFactory.createNumber(cashInOutByExtType.getFieldBigDecimalValue("Value")));
                }
            }

        }
        catch (UdrException e) {
            // The stack trace is printed before wrapping. The original exception is kept as the
            // cause of the EFiscalPrinterException, whose text comes from the Messages bundle key
            // below.
            e.printStackTrace();
            throw new EFiscalPrinterException(
                    Messages.getInstance().getString("TFPCustomShiftReportDef.Blad_podczas_tworzenia_TFPCustomShiftReportDef"), e);
        }
    }

    /**
     * Returns the same operator reference passed to the constructor.
     */
    public IFPOperator getOperator() {
        return locOper;
    }

    public String getECRNumber() {
        // Returns a new String with the same characters, so callers never receive the field's own
        // instance. A null ecrNumber would make this throw NullPointerException.
        return new String(ecrNumber);
    }

    public IDateTime getShiftBeginTime() {
        // Builds the returned IDateTime from beginTime through TDateTimeFactory instead of handing
        // out the field; getShiftEndTime does the same with endTime.
        return TDateTimeFactory.createDateTime(beginTime);
    }

    public IDateTime getShiftEndTime() {
        return TDateTimeFactory.createDateTime(endTime);
    }

    /**
     * Every INumber getter backed by a stored field returns TNumbersFactory.createNumber of that
     * field. By contrast, getPaymentInfo and the ExtType getters return the stored arrays.
     */
    public INumber getTotalIncome() {
        return TNumbersFactory.createNumber(totalIncome);
    }

    public INumber getTotalOutcome() {
        return TNumbersFactory.createNumber(totalOutcome);
    }

    public IFPPayment[] getPaymentInfo() {
        // Returns the payTab array held by this object, the same instance on every call.
        return payTab;
    }

    public INumber getTotalCashIn() {
        return TNumbersFactory.createNumber(totalCashIn);
    }

    public INumber getTotalCashOut() {
        return TNumbersFactory.createNumber(totalCashOut);
    }

    public INumber getTotalCash() {
        return TNumbersFactory.createNumber(totalCash);
    }

    public INumber getTotalCashInForBill() {
        return TNumbersFactory.createNumber(totalCashInForBill);
    }

    public INumber getTotalChange() {
        return TNumbersFactory.createNumber(totalChange);
    }

    public int getTotalReceiptCount() {
        // new Integer(...) is unboxed to the int return type, so the result is just
        // totalReceiptCount's value. The other count getters with a stored field follow this
        // pattern.
        return new Integer(totalReceiptCount.intValue());
    }

    public int getTotalInvoiceVATCount() {
        // TODO komenda nie zwraca takiej wartości
        return new Integer(0);
    }

    public int getTotalInvoiceToReceiptCount() {
        // TODO komenda nie zwraca takiej wartości
        return new Integer(0);
    }

    public int getTotalRefundToReceiptCount() {
        // TODO komenda nie zwraca takiej wartości
        return new Integer(0);
    }

    public int getTotalCanceledReceiptCount() {
        return new Integer(totalCanceledReceiptCount.intValue());
    }

    public int getTotalStornoCount() {
        return new Integer(totalStornoCount.intValue());
    }

    public INumber getTotalDeposit() {
        return TNumbersFactory.createNumber(totalDeposit);
    }

    public INumber getTotalDepositReturned() {
        return TNumbersFactory.createNumber(totalDepositReturned);
    }

    public INumber getTotalPrepaid() {
        return TNumbersFactory.createNumber(totalPrepaid);
    }

    public int getTotalPrepaidCount() {
        // Unlike the receipt counts, totalPrepaidCount was stored without intValue(), so a null
        // from the record would first fail here, on unboxing.
        return new Integer(totalPrepaidCount.intValue());
    }

    public INumber getTotalSale() {
        return TNumbersFactory.createNumber(totalSale);
    }

    public INumber getTotalDiscount() {
        return TNumbersFactory.createNumber(totalDiscount);

    }

    public INumber getTotalValueDiscount() {
        return TNumbersFactory.createNumber(totalValueDiscount);
    }

    public INumber getTotalPercentDiscount() {
        return TNumbersFactory.createNumber(totalPercentDiscount);
    }

    public int getTotalBillCount() {
        return new Integer(totalBillCount.intValue());
    }

    /**
     * Holds one PaymentInfo row: an amount for each payment form, each paired with an InCurrency
     * field, plus the currency code, rate, default flag, and optional coupon and card breakdowns.
     * As a non-static inner class, each instance is tied to the report that built it.
     */
    private class TFPPayment implements IFPPayment {

        /**
         * These start empty, so getCouponDescription and getCardDescription return zero-length
         * arrays when the row has no matching table.
         */
        IFPExtPaymentDescription extCouponDescTab[] = {};
        IFPExtPaymentDescription extCardDescTab[] = {};
        String                   currencyCode;
        INumber                  currencyRate;
        boolean                  defaultCurrency;
        INumber                  cash;
        INumber                  cashInCurrency;
        INumber                  moneyTransfer;
        INumber                  moneyTransferInCurrency;
        INumber                  card;
        INumber                  cardInCurrency;
        String                   cardCode;
        INumber                  check;
        INumber                  checkInCurrency;
        String                   checkNumber;
        INumber                  credit;
        INumber                  creditInCurrency;
        String                   creditCardCode;
        INumber                  coupon;
        INumber                  couponInCurrency;
        INumber                  residual;
        INumber                  residualInCurrency;
        INumber                  total;
        INumber                  totalInCurrency;
        INumber                  change;
        INumber                  changeInCurrency;

        /**
         * Reads the fixed fields first, then the two optional tables. A UdrException at any step
         * is wrapped in EFiscalPrinterException under its own message key, distinct from the
         * report's key.
         */
        TFPPayment(UdrStruct paymentInfo) throws EFiscalPrinterException {

            try {
                currencyCode = paymentInfo.getFieldStringValue("CurrencyCode");
                currencyRate = TNumbersFactory.createNumber(paymentInfo.getFieldBigDecimalValue("CurrencyRate"));
                defaultCurrency = paymentInfo.getFieldBooleanValue("IsDefaultCurrency");
                cash = TNumbersFactory.createNumber(paymentInfo.getFieldBigDecimalValue("Cash"));
                cashInCurrency = TNumbersFactory.createNumber(paymentInfo.getFieldBigDecimalValue("CashInCurrency"));
                moneyTransfer = TNumbersFactory.createNumber(paymentInfo.getFieldBigDecimalValue("MoneyTransfer"));
                moneyTransferInCurrency = TNumbersFactory.createNumber(paymentInfo.getFieldBigDecimalValue("MoneyTransferInCurrency"));
                card = TNumbersFactory.createNumber(paymentInfo.getFieldBigDecimalValue("Card"));
                cardInCurrency = TNumbersFactory.createNumber(paymentInfo.getFieldBigDecimalValue("CardInCurrency"));
                cardCode = paymentInfo.getFieldStringValue("CardCode");
                check = TNumbersFactory.createNumber(paymentInfo.getFieldBigDecimalValue("Check"));
                checkInCurrency = TNumbersFactory.createNumber(paymentInfo.getFieldBigDecimalValue("CheckInCurrency"));
                checkNumber = paymentInfo.getFieldStringValue("CheckNumber");
                credit = TNumbersFactory.createNumber(paymentInfo.getFieldBigDecimalValue("Credit"));
                creditInCurrency = TNumbersFactory.createNumber(paymentInfo.getFieldBigDecimalValue("CreditInCurrency"));
                creditCardCode = paymentInfo.getFieldStringValue("CreditCardCode");
                coupon = TNumbersFactory.createNumber(paymentInfo.getFieldBigDecimalValue("Coupon"));
                couponInCurrency = TNumbersFactory.createNumber(paymentInfo.getFieldBigDecimalValue("CouponInCurrency"));
                residual = TNumbersFactory.createNumber(paymentInfo.getFieldBigDecimalValue("Residual"));
                residualInCurrency = TNumbersFactory.createNumber(paymentInfo.getFieldBigDecimalValue("ResidualInCurrency"));
                total = TNumbersFactory.createNumber(paymentInfo.getFieldBigDecimalValue("Total"));
                totalInCurrency = TNumbersFactory.createNumber(paymentInfo.getFieldBigDecimalValue("TotalInCurrency"));
                change = TNumbersFactory.createNumber(paymentInfo.getFieldBigDecimalValue("Change"));
                changeInCurrency = TNumbersFactory.createNumber(paymentInfo.getFieldBigDecimalValue("ChangeInCurrency"));

                // Only some rows have this table. When it is absent, extCouponDescTab keeps its
                // empty initializer. Each table row must be a UdrStruct with Name, Value and
                // ValueInCurrency fields.
                if (paymentInfo.hasField("ExtCouponDescTab")) {
                    UdrTable udrTable = paymentInfo.getFieldTableValue("ExtCouponDescTab");
                    extCouponDescTab = new IFPExtPaymentDescription[udrTable.getCount()];
                    for (int i = 0; i < udrTable.getCount(); i++) {
                        String name;
                        BigDecimal value;
                        BigDecimal valueInCurrency;
                        UdrStruct extCouponDesc = (UdrStruct) udrTable.getValue(i);
                        name = extCouponDesc.getFieldStringValue("Name");
                        value = extCouponDesc.getFieldBigDecimalValue("Value");
                        valueInCurrency = extCouponDesc.getFieldBigDecimalValue("ValueInCurrency");

                        // TExtPaymentDesc takes valueInCurrency before value, the reverse of the
                        // reads above. Swapping these arguments would swap the two amounts its
                        // getters report.
                        TExtPaymentDesc couponDesc = new TExtPaymentDesc(name, valueInCurrency, value);

                        extCouponDescTab[i] = couponDesc;
                    }
                }

                // Card breakdown rows have the same shape as coupon rows and are built into
                // TExtPaymentDesc the same way, including the valueInCurrency-before-value
                // argument order.
                if (paymentInfo.hasField("ExtCardDescTab")) {
                    UdrTable udrTable = paymentInfo.getFieldTableValue("ExtCardDescTab");
                    extCardDescTab = new IFPExtPaymentDescription[udrTable.getCount()];
                    for (int i = 0; i < udrTable.getCount(); i++) {
                        String name;
                        BigDecimal value;
                        BigDecimal valueInCurrency;
                        UdrStruct extCardDesc = (UdrStruct) udrTable.getValue(i);
                        name = extCardDesc.getFieldStringValue("Name");
                        value = extCardDesc.getFieldBigDecimalValue("Value");
                        valueInCurrency = extCardDesc.getFieldBigDecimalValue("ValueInCurrency");

                        TExtPaymentDesc couponDesc = new TExtPaymentDesc(name, valueInCurrency, value);

                        extCardDescTab[i] = couponDesc;
                    }
                }

            }
            catch (UdrException e) {
                // The stack trace is printed and the UdrException is kept as the cause. The
                // resulting exception propagates out of the report constructor and aborts the
                // whole report.
                e.printStackTrace();
                throw new EFiscalPrinterException(Messages.getInstance()
                        .getString("TFPCustomShiftReportDef.Blad_podczas_tworzenia_TFPPayment"), e);
            }

        }

        public INumber getCard() {
            return TNumbersFactory.createNumber(card);
        }

        public String getCardCode() {
            // Returns a fresh String. A null cardCode would throw NullPointerException here, as
            // would a null checkNumber, creditCardCode or currencyCode in their getters.
            return new String(cardCode);
        }

        public INumber getCardInCurrency() {
            return TNumbersFactory.createNumber(cardInCurrency);
        }

        public INumber getCash() {
            return TNumbersFactory.createNumber(cash);
        }

        public INumber getCashInCurrency() {
            return TNumbersFactory.createNumber(cashInCurrency);
        }

        public INumber getChange() {
            return TNumbersFactory.createNumber(change);
        }

        public INumber getChangeInCurrency() {
            return TNumbersFactory.createNumber(changeInCurrency);
        }

        public INumber getCheck() {
            return TNumbersFactory.createNumber(check);
        }

        public INumber getCheckInCurrency() {
            return TNumbersFactory.createNumber(checkInCurrency);
        }

        public String getCheckNumber() {
            return new String(checkNumber);
        }

        public INumber getCoupon() {
            return TNumbersFactory.createNumber(coupon);
        }

        public INumber getCouponInCurrency() {
            return TNumbersFactory.createNumber(couponInCurrency);
        }

        public INumber getCredit() {
            return TNumbersFactory.createNumber(credit);
        }

        public String getCreditCardCode() {
            return new String(creditCardCode);
        }

        public INumber getCreditInCurrency() {
            return TNumbersFactory.createNumber(creditInCurrency);
        }

        public String getCurrencyCode() {
            return new String(currencyCode);
        }

        public INumber getCurrencyRate() {
            return TNumbersFactory.createNumber(currencyRate);
        }

        public INumber getResidual() {
            return TNumbersFactory.createNumber(residual);
        }

        public INumber getResidualInCurrency() {
            return TNumbersFactory.createNumber(residualInCurrency);
        }

        public INumber getTotal() {
            return TNumbersFactory.createNumber(total);
        }

        public INumber getTotalInCurrency() {
            return TNumbersFactory.createNumber(totalInCurrency);
        }

        public boolean isDefaultCurrency() {
            // new Boolean(...) unboxes straight back to the primitive, so this returns the stored
            // IsDefaultCurrency flag.
            return new Boolean(defaultCurrency);
        }

        public IFPExtPaymentDescription[] getCouponDescription() {
            // Returns the stored array itself, empty when the row had no ExtCouponDescTab. The
            // card getter below behaves the same for ExtCardDescTab.
            return extCouponDescTab;
        }

        public IFPExtPaymentDescription[] getCardDescription() {
            return extCardDescTab;
        }

        public INumber getMoneyTransfer() {
            return TNumbersFactory.createNumber(moneyTransfer);
        }

        public INumber getMoneyTransferInCurrency() {
            return TNumbersFactory.createNumber(moneyTransferInCurrency);
        }

        public INumber getCardByCashierInCurrency() {
            // TODO Zobaczyć czy da się pobrać z kas
            return TNumbersFactory.ZERO;
        }

        public INumber getMoneyTransferByCashierInCurrency() {
            // TODO Zobaczyć czy da się pobrać z kas
            return TNumbersFactory.ZERO;
        }

        public INumber getCashByCashierInCurrency() {
            // TODO Zobaczyć czy da się pobrać z kas
            return TNumbersFactory.ZERO;
        }

        public INumber getCreditByCashierInCurrency() {
            // TODO Zobaczyć czy da się pobrać z kas
            return TNumbersFactory.ZERO;
        }

        public INumber getCouponByCashierInCurrency() {
            // TODO Zobaczyć czy da się pobrać z kas
            return TNumbersFactory.ZERO;
        }

        public INumber getCheckByCashierInCurrency() {
            // TODO Zobaczyć czy da się pobrać z kas
            return TNumbersFactory.ZERO;
        }

        public INumber getResidualByCashierInCurrency() {
            // TODO Zobaczyć czy da się pobrać z kas
            return TNumbersFactory.ZERO;
        }
    }

    public boolean isPaymentFormByCashier() {
        // TODO Zobaczyć czy da się pobrać z kas
        return false;
    }

    /**
     * Value holder for one coupon or card breakdown row. Its getters return the stored String and
     * INumber instances directly, whereas TFPExtPaymentDescription passes its values through the
     * factories on each call.
     */
    private class TExtPaymentDesc implements IFPExtPaymentDescription {

        private String  locName            = "";
        private INumber locValueInCurrency = TNumbersFactory.ZERO;
        private INumber locValue           = TNumbersFactory.ZERO;

        /**
         * Parameter order is name, valueInCurrency, value. new String(name) throws
         * NullPointerException for a null name before either amount is converted.
         */
        TExtPaymentDesc(String name, BigDecimal valueInCurrency, BigDecimal value) {
            this.locName = new String(name);
            this.locValue = TNumbersFactory.createNumber(value);
            this.locValueInCurrency = TNumbersFactory.createNumber(valueInCurrency);
        }

        public String getName() {
            return locName;
        }

        public INumber getValueInCurrency() {
            return locValueInCurrency;
        }

        public INumber getValue() {
            return locValue;
        }

        public String getDescription() {
            return "";
        }

    }

    /**
     * Returns the stored array, which is zero-length when the record had no CashInByExtType table.
     */
    public IFPCashInOutByExtType[] getCashInByExtType() {
        return locCashIn;
    }

    /**
     * Returns the stored array, which is zero-length when the record had no CashOutByExtType
     * table.
     */
    public IFPCashInOutByExtType[] getCashOutByExtType() {
        return locCashOut;
    }

    public INumber getTotalInvoiceVat() {
        // TODO Zobaczyć czy da się pobrać z kas
        return TNumbersFactory.ZERO;
    }

    public INumber getTotalInvoiceToReceipt() {
        // TODO Zobaczyć czy da się pobrać z kas
        return TNumbersFactory.ZERO;
    }

    public INumber getTotalInvoiceVatMoneyTransfer() {
        // TODO Zobaczyć czy da się pobrać z kas
        return TNumbersFactory.ZERO;
    }

    public INumber getTotalInvoiceVatPaymentCard() {
        // TODO Zobaczyć czy da się pobrać z kas
        return TNumbersFactory.ZERO;
    }

    public INumber getTotalInvoiceVatCash() {
        // TODO Zobaczyć czy da się pobrać z kas
        return TNumbersFactory.ZERO;
    }

    public INumber getTotalCashSale() {
        // TODO Zobaczyć czy da się pobrać z kas
        return TNumbersFactory.ZERO;
    }

    public INumber getTotalBill() {
        return TNumbersFactory.createNumber(totalBill);
    }

    public INumber getTotalCashOutConnectedWithReturns() {
        // TODO Zobaczyć czy da się pobrać z kas
        return TNumbersFactory.ZERO;
    }

    public INumber getTotalReceiptItemsCount() {
        // TODO Zobaczyć czy da się pobrać z kas
        return TNumbersFactory.ZERO;
    }

    public Integer getReceiptWithDiscountCount() {
        // TODO Zobaczyć czy da się pobrać z kas
        return TNumbersFactory.ZERO.asInteger();
    }

}
