/*
 * Maps numeric receipt description codes to named constants, with DescNotKnown as a catch-all that
 * remembers the code it was created from.
 */
package pl.com.galnolix.android.db.documents;

/**
 * Typy opisów do paragonu
 *
 */
public enum EReceiptDescriptionType {
    DescDefault(0),
    DescDocumentTextComment(1),
    DescReceipRefundCashOutDescription(2),
    DescInvoiceAddtionalInfoRegistrationNumber(3),
    DescInvoiceAddtionalInfoName(4),
    DescInvoiceAddtionalInfoMeterInfo(5),
    DescInvoiceAddtionalInfoComment(6),
    DescInvoiceAddtionalInfoCarType(7),
    DescDocumentSource(8),
    DescZmianaTime(9),
    DescTextInfo(10),
    DescKitchenInfo(11),
    DescExportedReceipt(12),
    DescSendedPart(13),
    DescPcmCustomerId(14),
    DescNotChangeStockOnPcmSynchronization(15),
    DescAirlineTicket(16),
    DescReceiptQuestion(17),
    DescKitchenComment(18),
    DescGastroTableNumber(19),
    DescRecEditorInfo(20),
    DescTandems(21),
    DescExtRecInfo(22),
    DescExtRecItemsInfo(23),
    DescChangedByFifo(24),
    DescUpdatetByPcm(25),
    DescGastroComments(26),
    DescReceiptPaymentHistory(27),
    DescReclamationReason(28),
    DescReclamationRealisation(29),
    DescReclamationDecision(30),
    DescOperationDateAfterAccept(31),
    DescFrozenKitchenOrderStatus(32),
    DescInventoryLotCleared(33),
    DescCustomerNip(34),
    DescApplicationType(35),
    DescReturnType(36),
    DescItemTandemGroup(37),
    DescItemTandemParent(38),
    DescKitchenInfoPosNo(39),
    DescKitchenInfoOrderNo(40),
    DescKitchenInfoOrderTime(41),
    DescFrozenKOSOrderStatus(42),
    DescFrozenKOSOperatorLogin(43),
    DescFrozenKOSDoneMessage(44),
    DescReceiptRefundComment2(45),
    DescTransactionUUID(46),
    DescSmsSentDateTime(51),
    DescLockedForEditionGastro(57),
    DescCashierShiftType(91),
    DescPromotionText1(101),
    DescNotKnown(9999);

    private final int value;
    /**
     * Only createEnum sets this, and only on DescNotKnown; because an enum constant exists once,
     * it holds the unmatched code from the most recent such call, shared by every user of
     * DescNotKnown.
     */
    private int orgValue = 0;

    EReceiptDescriptionType(int value)
    {
        this.value = value;
    }

    /**
     * Linear search over values(); an unmatched code such as 47 returns DescNotKnown after storing
     * 47 in its orgValue.
     */
    static EReceiptDescriptionType createEnum(int orgValue)
    {
        for (EReceiptDescriptionType dt : EReceiptDescriptionType.values())
        {
            if (dt.value == orgValue)
                return dt;
        }
        EReceiptDescriptionType result = EReceiptDescriptionType.DescNotKnown;
        result.orgValue = orgValue;
        return result;
    }

    /**
     * For DescNotKnown (value 9999) this returns the recorded original code instead of 9999, so an
     * unknown code that was read in can be written back out unchanged.
     */
    public int getValue()
    {
        if (this.value == 9999)
            return orgValue;
        return this.value;
    }
}
