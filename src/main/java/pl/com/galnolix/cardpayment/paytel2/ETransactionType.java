package pl.com.galnolix.cardpayment.paytel2;

public enum ETransactionType {

        /**
         * Codes are written partly in hex and partly in decimal: tt10_Reversal is 10 (0x0A), and
         * tt31_EndOfDay is 31 (0x1F).
         */
        tt01_Purchase(0x01),
        tt02_CashAdvance(0x02),
        tt03_Cashback(0x03),
        tt04_Preauthorization(0x04),
        tt05_Completion(0x05),
        tt06_Refund(0x06),
        tt10_Reversal(10),
        tt11_EVoucher(11),
        tt31_EndOfDay(31),
        tt33_NetworkDiagnose(33),
        tt40_ParameterUpdate(40),
        /**
         * 0x81 is 0x80 | 0x01, 0x83 is 0x80 | 0x03 and 0x86 is 0x80 | 0x06. Each one sets the high
         * bit on the code of the transaction named in the comment.
         */
        tt129_ResersalPurchase(0x81),		// tt01_Purchase
        tt131_ResersalCashBack(0x83),		// tt03_Cashback
        tt134_ResersalRefund(0x86),		// tt06_Refund

        Unknown(99);

	private final int value;
	private int orgValue;

	ETransactionType(int value) {

		this.value = value;
		this.orgValue = 0;
	}

	public static ETransactionType createEnum(int value) {

                ETransactionType t[] = values();
		for (int i = 0; i < t.length; i++) {
			if (value == t[i].value) {
				return t[i];
			}
		}
		ETransactionType result = Unknown;
		result.orgValue = value;
		return result;
	}

	/**
	 * Returns the constant's own code, not the received one, so Unknown always yields 99.
	 */
	int getValue() {

	    return value;
	}


}
