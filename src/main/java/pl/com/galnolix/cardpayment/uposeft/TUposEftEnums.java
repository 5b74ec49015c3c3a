/*
 * Converts the integer codes used by the EFT client API into Java enum constants, converts a
 * reverse reason back into an integer, and turns a result code into a Polish message for the user.
 * Each cnv method is a single stateless switch, so the methods share no state and can be called in
 * any order. None of the decoding methods throws on an unknown code; each falls back to one fixed
 * constant instead. That means a caller cannot tell an unknown code from the fallback's own code
 * after conversion. cnvResultCodeAsMessage builds on cnvResultCode, so both agree on which codes
 * are known.
 */
package pl.com.galnolix.cardpayment.uposeft;

/**
 * Package-private holder with no instance state; the enums are nested here and the converters are
 * static, so callers use them only through the class name.
 */
class TUposEftEnums {

    /**
     * Constants are decoded from raw numbers by cnvResultCode and described by
     * cnvResultCodeAsMessage; the numeric codes live in that switch, not in the enum, so
     * reordering these constants does not change the decoding.
     */
    public enum EEFTClientAPI_ResultCode {
        eEFTClientAPI_RC_Success,
        eEFTClientAPI_RC_Timeout,
        eEFTClientAPI_RC_ResourceDown,
        eEFTClientAPI_RC_UnexpectedMsg,
        eEFTClientAPI_RC_CommunicationError,
        eEFTClientAPI_RC_OpenConnectionError,
        eEFTClientAPI_RC_BadParam,
        eEFTClientAPI_RC_BadServerParam,
        eEFTClientAPI_RC_NotImplemented,
        eEFTClientAPI_RC_CallbackError,
        eEFTClientAPI_RC_InvalidFunPtr,
        eEFTClientAPI_RC_NotInitialized,
        eEFTClientAPI_RC_InitializationError,
        eEFTClientAPI_RC_DeinitializationError,
        eEFTClientAPI_RC_Exception,
        eEFTClientAPI_RC_InvalidAddress
    };

    /**
     * No converter in this class produces or consumes these constants; their only numeric identity
     * is the ordinal, which follows declaration order (Off is 0, High is 3).
     */
    public enum EEFTClientAPI_LogLevel {
        eEFTClientAPI_LL_Off,
        eEFTClientAPI_LL_Low,
        eEFTClientAPI_LL_Medium,
        eEFTClientAPI_LL_High
    };

    public enum EEFTClientAPI_TransactionVoidReason {
        eEFTClientAPI_TVR_MerchantRequest
    };

    /**
     * Constants carry no attached codes, so any numeric use of them depends on declaration order;
     * inserting a constant shifts the ordinal of every constant after it.
     */
    public enum EEFTClientAPI_Properties {
        eEFTClientAPI_P_SaleAvailable,
        eEFTClientAPI_P_Sale_WithPINPadAvailable,
        eEFTClientAPI_P_RefundAvailable,
        eEFTClientAPI_P_Refund_WithPINPadAvailable,
        eEFTClientAPI_P_VoidAvailable,
        eEFTClientAPI_P_Void_WithPINPadAvailable,
        eEFTClientAPI_P_RegisterOfflineAvailable,
        eEFTClientAPI_P_RegisterOffline_WithPINPadAvailable,
        eEFTClientAPI_P_CashAvailable,
        eEFTClientAPI_P_Cash_WithPINPadAvailable
    };

    public enum EEFTClientAPI_TransactionType {
        eEFTClientAPI_TT_Sale,
        eEFTClientAPI_TT_Refund
    };

    /**
     * No cnv method in this class maps to this enum, so its constants are identified only by name
     * and declaration order.
     */
    public enum EEFTClientAPI_CardDataInputMode {
        eEFTClientAPI_CDIM_Unspecified,
        eEFTClientAPI_CDIM_MagneticStripeRead,
        eEFTClientAPI_CDIM_KeyEntered,
        eEFTClientAPI_CDIM_ICC,
        eEFTClientAPI_CDIM_ManualNoTerminal,
        eEFTClientAPI_CDIM_BarCode,
        eEFTClientAPI_CDIM_OCR,
        eEFTClientAPI_CDIM_MSRTrack1,
        eEFTClientAPI_CDIM_MSRTrack2
    };


    /**
     * Decoded by cnvAuthorizationSource, where code n maps to the constant at ordinal n-1, and any
     * code outside 1..5 also maps to Reserved_1.
     */
    public enum EEFTClientAPI_AuthorizationSource {
        eEFTClientAPI_AS_Reserved_1,
        eEFTClientAPI_AS_Online,
        eEFTClientAPI_AS_Local,
        eEFTClientAPI_AS_Referral,
        eEFTClientAPI_AS_Offline
    };

    /**
     * Decoded by cnvAuthorizationType; a code outside 1..3 is treated the same as an explicit
     * decline.
     */
    public enum EEFTClientAPI_AuthorizationType {
        eEFTClientAPI_AT_FullApproval,
        eEFTClientAPI_AT_PartialApproval,
        eEFTClientAPI_AT_Decline
    };

    /**
     * Each constant here has exactly one wire code in cnvDeclineReason. The codes are grouped in
     * hundreds and have gaps, so the ordinal of a constant is not its code. For example,
     * PickUp_Other sits after PickUp_SuspCounterfeidCard in this list but is decoded from 299.
     */
    public enum EEFTClientAPI_DeclineReason {
        eEFTClientAPI_DR_OK,
        eEFTClientAPI_DR_DoNotHonour,
        eEFTClientAPI_DR_ExpiredCard,
        eEFTClientAPI_DR_SuspectedFraud,
        eEFTClientAPI_DR_CardAcceptorContactAcquirer,
        eEFTClientAPI_DR_RestrictedCard,
        eEFTClientAPI_DR_CardAcceptorCallSecurityDep,
        eEFTClientAPI_DR_AllowablePINTriesExceeded,
        eEFTClientAPI_DR_InvalidMerchant,
        eEFTClientAPI_DR_InvalidAmount,
        eEFTClientAPI_DR_InvalidCardNumber,
        eEFTClientAPI_DR_PINDataRequired,
        eEFTClientAPI_DR_UnacceptableFee,
        eEFTClientAPI_DR_NoAccountOfTypeRequested,
        eEFTClientAPI_DR_RequestedFunctionNotSupported,
        eEFTClientAPI_DR_NotSufficientFunds,
        eEFTClientAPI_DR_BadPIN,
        eEFTClientAPI_DR_NoCardRecord,
        eEFTClientAPI_DR_TransNotPermToCardholder,
        eEFTClientAPI_DR_TransNotPermToTerminal,
        eEFTClientAPI_DR_ExceedsWithdrAmountLimit,
        eEFTClientAPI_DR_SecurityViolation,
        eEFTClientAPI_DR_ExceedsWithdrFrequencyLimit,
        eEFTClientAPI_DR_ViolationOfLaw,
        eEFTClientAPI_DR_CardNotEffective,
        eEFTClientAPI_DR_SuspectedCounterfeidCard,
        eEFTClientAPI_DR_Other,
        eEFTClientAPI_DR_PickUp_DoNotHonour,
        eEFTClientAPI_DR_PickUp_ExpiredCard,
        eEFTClientAPI_DR_PickUp_SuspFraud,
        eEFTClientAPI_DR_PickUp_CardAcContactAcquirer,
        eEFTClientAPI_DR_PickUp_RestrictedCard,
        eEFTClientAPI_DR_PickUp_CardAcCallSecurityDep,
        eEFTClientAPI_DR_PickUp_AllowablePINTriesExceeded,
        eEFTClientAPI_DR_PickUp_LostCard,
        eEFTClientAPI_DR_PickUp_StolenCard,
        eEFTClientAPI_DR_PickUp_SuspCounterfeidCard,
        eEFTClientAPI_DR_PickUp_Other,
        eEFTClientAPI_DR_POSNotActivated,
        eEFTClientAPI_DR_ServerProgramError,
        eEFTClientAPI_DR_CommunicationError,
        eEFTClientAPI_DR_BadPINPadTID,
        eEFTClientAPI_DR_PinPadError,
        eEFTClientAPI_DR_RequestRefused,
        eEFTClientAPI_DR_CardTypeUnaccepted,
        eEFTClientAPI_DR_CardTypeUnknown,
        eEFTClientAPI_DR_AmountTooSmall,
        eEFTClientAPI_DR_AmountTooLarge,
        eEFTClientAPI_DR_ReadingCardError,
        eEFTClientAPI_DR_BossPasswordRequired,
        eEFTClientAPI_DR_BadBossPassword,
        eEFTClientAPI_DR_SerialTransaction,
        eEFTClientAPI_DR_UnableToProcessRequest,
        eEFTClientAPI_DR_ManualInputDisabled,
        eEFTClientAPI_DR_UnacceptedBIN,
        eEFTClientAPI_DR_PickUp_RequestRefused,
        eEFTClientAPI_DR_TransactionPANDifferent,
        eEFTClientAPI_DR_TransactionAmountDifferent,
        eEFTClientAPI_DR_TransactionUnvoidable,
        eEFTClientAPI_DR_BadApprovalCode,
        eEFTClientAPI_DR_ApprovalCodeRequired,
        eEFTClientAPI_DR_MACDataRequired
    }; // end of EEFTClientAPI_DeclineReason

    public enum EEFTClientAPI_CommercialCodeType {
        eEFTClientAPI_CCT_TerminalOneDigit,
        eEFTClientAPI_CCT_TerminalTwoDigits,
        eEFTClientAPI_CCT_PINPadOneDigit,
        eEFTClientAPI_CCT_PINPadTwoDigits
    };

    /**
     * Decoded by cnvCardHolderVerification, which uses codes starting at 1 rather than 0, so the
     * code of a constant is its ordinal plus one.
     */
    public enum EEFTClientAPI_CardHolderVerification {
        eEFTClientAPI_CHV_None,
        eEFTClientAPI_CHV_Signature,
        eEFTClientAPI_CHV_PIN,
        eEFTClientAPI_CHV_PIN_Signature,
        eEFTClientAPI_CHV_Identity,
        eEFTClientAPI_CHV_Signature_Identity,
        eEFTClientAPI_CHV_PIN_Identity,
        eEFTClientAPI_CHV_PIN_Signature_Identity
    };

    /**
     * Decoded by cnvNonRealizedReason, whose codes 0..5 match the ordinals here one to one.
     */
    public enum EEFTClientAPI_NonRealizedReason {
        eEFTClientAPI_NRR_None,
        eEFTClientAPI_NRR_Rev_DoNotHonour,
        eEFTClientAPI_NRR_Rev_ClientNotSupported,
        eEFTClientAPI_NRR_Rev_ClientCancellation,
        eEFTClientAPI_NRR_Decline,
        eEFTClientAPI_NRR_PrintApprovalFailed
    };

    /**
     * The only enum here that is encoded rather than decoded: cnvReverseReason turns it into the
     * integer sent back to the API. The constant ok has no code of its own.
     */
    public enum EEFTClientAPI_ReverseReason {
        ok,
        eEFTClientAPI_RR_DoNotHonour,
        eEFTClientAPI_RR_ClientNotSupported,
        eEFTClientAPI_RR_ClientCancellation
    };

    /**
     * Maps codes 0..5 to the constant at the same ordinal. Any other value, such as -1 or 6,
     * yields None, so an out-of-range code looks the same as a genuine 0.
     */
    static EEFTClientAPI_NonRealizedReason cnvNonRealizedReason( int iVal ) {
        switch( iVal ) {
            case 0:
                return EEFTClientAPI_NonRealizedReason.eEFTClientAPI_NRR_None;
            case 1:
                return EEFTClientAPI_NonRealizedReason.eEFTClientAPI_NRR_Rev_DoNotHonour;
            case 2:
                return EEFTClientAPI_NonRealizedReason.eEFTClientAPI_NRR_Rev_ClientNotSupported;
            case 3:
                return EEFTClientAPI_NonRealizedReason.eEFTClientAPI_NRR_Rev_ClientCancellation;
            case 4:
                return EEFTClientAPI_NonRealizedReason.eEFTClientAPI_NRR_Decline;
            case 5:
                return EEFTClientAPI_NonRealizedReason.eEFTClientAPI_NRR_PrintApprovalFailed;
            default:
                return EEFTClientAPI_NonRealizedReason.eEFTClientAPI_NRR_None;
        }
    } //  end of cnvNonRealizedReason    

    /**
     * The same None is produced for the valid code 1 and for an unknown code. A caller cannot use
     * the result to detect a bad value; for example, both 1 and 42 give eEFTClientAPI_CHV_None.
     */
    static EEFTClientAPI_CardHolderVerification cnvCardHolderVerification( int iVal ) {
        // wartości 1..8 odpowiadają kolejnym pozycjom enum; każda inna (również 0) daje None
        switch( iVal ) {
            case 1:
                return EEFTClientAPI_CardHolderVerification.eEFTClientAPI_CHV_None;
            case 2:
                return EEFTClientAPI_CardHolderVerification.eEFTClientAPI_CHV_Signature;
            case 3:
                return EEFTClientAPI_CardHolderVerification.eEFTClientAPI_CHV_PIN;
            case 4:
                return EEFTClientAPI_CardHolderVerification.eEFTClientAPI_CHV_PIN_Signature;
            case 5:
                return EEFTClientAPI_CardHolderVerification.eEFTClientAPI_CHV_Identity;
            case 6:
                return EEFTClientAPI_CardHolderVerification.eEFTClientAPI_CHV_Signature_Identity;
            case 7:
                return EEFTClientAPI_CardHolderVerification.eEFTClientAPI_CHV_PIN_Identity;
            case 8:
                return EEFTClientAPI_CardHolderVerification.eEFTClientAPI_CHV_PIN_Signature_Identity;
            default:
                return EEFTClientAPI_CardHolderVerification.eEFTClientAPI_CHV_None;
        }

    } //  end of cnvCardHolderVerification 

    /**
     * Codes 1..3 map in order to full approval, partial approval and decline.
     */
    static EEFTClientAPI_AuthorizationType cnvAuthorizationType( int iVal ) {
        switch( iVal ) {
            case 1:
                return EEFTClientAPI_AuthorizationType.eEFTClientAPI_AT_FullApproval;
            case 2:
                return EEFTClientAPI_AuthorizationType.eEFTClientAPI_AT_PartialApproval;
            case 3:
                return EEFTClientAPI_AuthorizationType.eEFTClientAPI_AT_Decline;
            // An unrecognised code is decoded as a decline rather than an approval. For example, 0
            // or 4 both give eEFTClientAPI_AT_Decline, the same as 3.
            default:
                return EEFTClientAPI_AuthorizationType.eEFTClientAPI_AT_Decline;
        }
    } // end of cnvAuthorizationType

    /**
     * Translates a decline code into a reason. Codes 0, 100-127, 200-210, 299, 4xx, 6xx, 7xx, 8xx
     * and 9xx each map to one constant. Any code without a case falls out of the switch to the
     * return below the switch. For example, 107 and 108 are not listed, so they come back as
     * DoNotHonour, identical to the result for 100.
     */
    static EEFTClientAPI_DeclineReason cnvDeclineReason( int iVal ) {

        switch( iVal ) {
            // Zero is the only code that produces OK; every nonzero code, listed or not, yields
            // some decline reason.
            case 0:
                return EEFTClientAPI_DeclineReason.eEFTClientAPI_DR_OK;
            // Case order has no effect on a switch, so 299 can stand ahead of the 1xx block
            // without changing the result.
            case 299:
                return EEFTClientAPI_DeclineReason.eEFTClientAPI_DR_PickUp_Other;
            case 100:
                return EEFTClientAPI_DeclineReason.eEFTClientAPI_DR_DoNotHonour;
            case 101:
                return EEFTClientAPI_DeclineReason.eEFTClientAPI_DR_ExpiredCard;
            case 102:
                return EEFTClientAPI_DeclineReason.eEFTClientAPI_DR_SuspectedFraud;
            case 103:
                return EEFTClientAPI_DeclineReason.eEFTClientAPI_DR_CardAcceptorContactAcquirer;
            case 104:
                return EEFTClientAPI_DeclineReason.eEFTClientAPI_DR_RestrictedCard;
            case 105:
                return EEFTClientAPI_DeclineReason.eEFTClientAPI_DR_CardAcceptorCallSecurityDep;
            case 106:
                return EEFTClientAPI_DeclineReason.eEFTClientAPI_DR_AllowablePINTriesExceeded;
            case 109:
                return EEFTClientAPI_DeclineReason.eEFTClientAPI_DR_InvalidMerchant;
            case 110:
                return EEFTClientAPI_DeclineReason.eEFTClientAPI_DR_InvalidAmount;
            case 111:
                return EEFTClientAPI_DeclineReason.eEFTClientAPI_DR_InvalidCardNumber;
            case 112:
                return EEFTClientAPI_DeclineReason.eEFTClientAPI_DR_PINDataRequired;
            case 113:
                return EEFTClientAPI_DeclineReason.eEFTClientAPI_DR_UnacceptableFee;
            case 114:
                return EEFTClientAPI_DeclineReason.eEFTClientAPI_DR_NoAccountOfTypeRequested;
            case 115:
                return EEFTClientAPI_DeclineReason.eEFTClientAPI_DR_RequestedFunctionNotSupported;
            case 116:
                return EEFTClientAPI_DeclineReason.eEFTClientAPI_DR_NotSufficientFunds;
            case 117:
                return EEFTClientAPI_DeclineReason.eEFTClientAPI_DR_BadPIN;
            case 118:
                return EEFTClientAPI_DeclineReason.eEFTClientAPI_DR_NoCardRecord;
            case 119:
                return EEFTClientAPI_DeclineReason.eEFTClientAPI_DR_TransNotPermToCardholder;
            case 120:
                return EEFTClientAPI_DeclineReason.eEFTClientAPI_DR_TransNotPermToTerminal;
            case 121:
                return EEFTClientAPI_DeclineReason.eEFTClientAPI_DR_ExceedsWithdrAmountLimit;
            case 122:
                return EEFTClientAPI_DeclineReason.eEFTClientAPI_DR_SecurityViolation;
            case 123:
                return EEFTClientAPI_DeclineReason.eEFTClientAPI_DR_ExceedsWithdrFrequencyLimit;
            case 124:
                return EEFTClientAPI_DeclineReason.eEFTClientAPI_DR_ViolationOfLaw;
            case 125:
                return EEFTClientAPI_DeclineReason.eEFTClientAPI_DR_CardNotEffective;
            case 126:
                return EEFTClientAPI_DeclineReason.eEFTClientAPI_DR_SuspectedCounterfeidCard;
            case 127:
                return EEFTClientAPI_DeclineReason.eEFTClientAPI_DR_Other;
            // The 2xx block mirrors the 1xx block with PickUp variants. Code 207 has no case, so
            // it falls through to DoNotHonour rather than to a PickUp constant.
            case 200:
                return EEFTClientAPI_DeclineReason.eEFTClientAPI_DR_PickUp_DoNotHonour;
            case 201:
                return EEFTClientAPI_DeclineReason.eEFTClientAPI_DR_PickUp_ExpiredCard;
            case 202:
                return EEFTClientAPI_DeclineReason.eEFTClientAPI_DR_PickUp_SuspFraud;
            case 203:
                return EEFTClientAPI_DeclineReason.eEFTClientAPI_DR_PickUp_CardAcContactAcquirer;
            case 204:
                return EEFTClientAPI_DeclineReason.eEFTClientAPI_DR_PickUp_RestrictedCard;
            case 205:
                return EEFTClientAPI_DeclineReason.eEFTClientAPI_DR_PickUp_CardAcCallSecurityDep;
            case 206:
                return EEFTClientAPI_DeclineReason.eEFTClientAPI_DR_PickUp_AllowablePINTriesExceeded;
            case 208:
                return EEFTClientAPI_DeclineReason.eEFTClientAPI_DR_PickUp_LostCard;
            case 209:
                return EEFTClientAPI_DeclineReason.eEFTClientAPI_DR_PickUp_StolenCard;
            case 210:
                return EEFTClientAPI_DeclineReason.eEFTClientAPI_DR_PickUp_SuspCounterfeidCard;
            // Codes 402..409 are not listed, and neither are the values between 412 and 600; all
            // of them decode to DoNotHonour through the fallback.
            case 400:
                return EEFTClientAPI_DeclineReason.eEFTClientAPI_DR_POSNotActivated;
            case 401:
                return EEFTClientAPI_DeclineReason.eEFTClientAPI_DR_ServerProgramError;

            case 410:
                return EEFTClientAPI_DeclineReason.eEFTClientAPI_DR_CommunicationError;
            case 411:
                return EEFTClientAPI_DeclineReason.eEFTClientAPI_DR_BadPINPadTID;
            case 412:
                return EEFTClientAPI_DeclineReason.eEFTClientAPI_DR_PinPadError;
            case 600:
                return EEFTClientAPI_DeclineReason.eEFTClientAPI_DR_RequestRefused;
            case 601:
                return EEFTClientAPI_DeclineReason.eEFTClientAPI_DR_CardTypeUnaccepted;
            case 602:
                return EEFTClientAPI_DeclineReason.eEFTClientAPI_DR_CardTypeUnknown;

            case 603:
                return EEFTClientAPI_DeclineReason.eEFTClientAPI_DR_AmountTooSmall;
            case 604:
                return EEFTClientAPI_DeclineReason.eEFTClientAPI_DR_AmountTooLarge;
            case 605:
                return EEFTClientAPI_DeclineReason.eEFTClientAPI_DR_ReadingCardError;
            case 606:
                return EEFTClientAPI_DeclineReason.eEFTClientAPI_DR_BossPasswordRequired;
            case 607:
                return EEFTClientAPI_DeclineReason.eEFTClientAPI_DR_BadBossPassword;
            case 608:
                return EEFTClientAPI_DeclineReason.eEFTClientAPI_DR_SerialTransaction;
            case 609:
                return EEFTClientAPI_DeclineReason.eEFTClientAPI_DR_UnableToProcessRequest;
            case 610:
                return EEFTClientAPI_DeclineReason.eEFTClientAPI_DR_ManualInputDisabled;
            case 611:
                return EEFTClientAPI_DeclineReason.eEFTClientAPI_DR_UnacceptedBIN;
            case 700:
                return EEFTClientAPI_DeclineReason.eEFTClientAPI_DR_PickUp_RequestRefused;
            case 800:
                return EEFTClientAPI_DeclineReason.eEFTClientAPI_DR_TransactionPANDifferent;
            case 801:
                return EEFTClientAPI_DeclineReason.eEFTClientAPI_DR_TransactionAmountDifferent;
            case 802:
                return EEFTClientAPI_DeclineReason.eEFTClientAPI_DR_TransactionUnvoidable;
            case 900:
                return EEFTClientAPI_DeclineReason.eEFTClientAPI_DR_BadApprovalCode;
            case 901:
                return EEFTClientAPI_DeclineReason.eEFTClientAPI_DR_ApprovalCodeRequired;
            case 910:
                return EEFTClientAPI_DeclineReason.eEFTClientAPI_DR_MACDataRequired;
            // The default branch is empty on purpose. It leaves the switch so that control reaches
            // the single shared return below; the compiler also needs that return because not
            // every path inside the switch returns.
            default:
        }

        // This fallback covers every unlisted code, including negative numbers. It coincides with
        // the decoding of code 100.
        return EEFTClientAPI_DeclineReason.eEFTClientAPI_DR_DoNotHonour;

    } // end of cnvDeclineReason

    /**
     * Maps 1..5 to the constant at ordinal n-1. Code 0, which would be the natural ordinal of
     * Reserved_1, is not a case, so it reaches the default.
     */
    static EEFTClientAPI_AuthorizationSource cnvAuthorizationSource( int iVal ) {

        switch( iVal ) {
            case 1:
                return EEFTClientAPI_AuthorizationSource.eEFTClientAPI_AS_Reserved_1;
            case 2:
                return EEFTClientAPI_AuthorizationSource.eEFTClientAPI_AS_Online;
            case 3:
                return EEFTClientAPI_AuthorizationSource.eEFTClientAPI_AS_Local;
            case 4:
                return EEFTClientAPI_AuthorizationSource.eEFTClientAPI_AS_Referral;
            case 5:
                return EEFTClientAPI_AuthorizationSource.eEFTClientAPI_AS_Offline;
            // Unknown codes, including 0, resolve to Reserved_1, the same constant that code 1
            // produces.
            default:
                return EEFTClientAPI_AuthorizationSource.eEFTClientAPI_AS_Reserved_1;
        }
    } // end of cnvAuthorizationSource

    /**
     * Only code 2 yields a refund. Every other value, including 0, negative numbers and codes
     * above 2, is read as a sale.
     */
    static EEFTClientAPI_TransactionType cnvTransactionType( int iVal ) {
        switch( iVal ) {
            case 1:
                return EEFTClientAPI_TransactionType.eEFTClientAPI_TT_Sale;
            case 2:
                return EEFTClientAPI_TransactionType.eEFTClientAPI_TT_Refund;
            default:
                return EEFTClientAPI_TransactionType.eEFTClientAPI_TT_Sale;
        }
    } //end of cnvTransactionType

    /**
     * Encodes a reverse reason as the integer code sent to the API. ClientNotSupported and ok both
     * produce 110, so decoding that number cannot recover which of the two was passed.
     */
    static int cnvReverseReason( EEFTClientAPI_ReverseReason eVal ) {
        // A switch on an enum reference throws NullPointerException when eVal is null, so callers
        // must always pass a constant, never null.
        switch( eVal ) {

            case eEFTClientAPI_RR_DoNotHonour:
                return 100;
            case eEFTClientAPI_RR_ClientNotSupported:
                return 110;
            case eEFTClientAPI_RR_ClientCancellation:
                return 500;
            // ok shares the default branch, so it is encoded the same as ClientNotSupported; any
            // constant added later without a case would also get 110.
            case ok:
            default:
                return 110;
        }
    } //  end of cnvReverseReason

    /**
     * Decodes a raw result code from the client library. Only code 0 means success, and codes are
     * grouped by range: 1-4, 100, 200-201, 300-301, 400, 500-502 and 600-601. Each ResultCode
     * constant has exactly one code here.
     */
    static EEFTClientAPI_ResultCode cnvResultCode( int iResultCode ) {
        switch( iResultCode ) {
            case 0:
                return EEFTClientAPI_ResultCode.eEFTClientAPI_RC_Success;
            case 1:
                return EEFTClientAPI_ResultCode.eEFTClientAPI_RC_Timeout;
            case 2:
                return EEFTClientAPI_ResultCode.eEFTClientAPI_RC_ResourceDown;
            case 3:
                return EEFTClientAPI_ResultCode.eEFTClientAPI_RC_UnexpectedMsg;
            case 4:
                return EEFTClientAPI_ResultCode.eEFTClientAPI_RC_CommunicationError;
            // Codes 5..99 have no case and drop to the default, so they report a generic exception
            // rather than a communication problem.
            case 100:
                return EEFTClientAPI_ResultCode.eEFTClientAPI_RC_OpenConnectionError;
            case 200:
                return EEFTClientAPI_ResultCode.eEFTClientAPI_RC_BadParam;
            case 201:
                return EEFTClientAPI_ResultCode.eEFTClientAPI_RC_BadServerParam;
            case 300:
                return EEFTClientAPI_ResultCode.eEFTClientAPI_RC_NotImplemented;
            case 301:
                return EEFTClientAPI_ResultCode.eEFTClientAPI_RC_CallbackError;
            case 400:
                return EEFTClientAPI_ResultCode.eEFTClientAPI_RC_InvalidFunPtr;
            case 500:
                return EEFTClientAPI_ResultCode.eEFTClientAPI_RC_NotInitialized;
            case 501:
                return EEFTClientAPI_ResultCode.eEFTClientAPI_RC_InitializationError;
            case 502:
                return EEFTClientAPI_ResultCode.eEFTClientAPI_RC_DeinitializationError;
            case 600:
                return EEFTClientAPI_ResultCode.eEFTClientAPI_RC_Exception;
            case 601:
                return EEFTClientAPI_ResultCode.eEFTClientAPI_RC_InvalidAddress;
            // Unknown codes share Exception with code 600, so the decoded value alone cannot show
            // whether the library returned 600 or an unlisted number.
            default:
                return EEFTClientAPI_ResultCode.eEFTClientAPI_RC_Exception;

        }
    } // end of cnvResultCode  

    /**
     * Produces a display message by first decoding through cnvResultCode, so it inherits that
     * method's fallback. For example, 7 decodes to Exception and therefore gets the same text as
     * 600.
     */
    static String cnvResultCodeAsMessage( int iResultCode ) {
        // Every ResultCode constant has a case below, so each decoded value returns inside the
        // switch.
        switch( cnvResultCode( iResultCode ) ) {
            case eEFTClientAPI_RC_Success:
                return "Ok";

            case eEFTClientAPI_RC_Timeout:
                return "Upłynął czas oczekiwania na serwer EFT";

            case eEFTClientAPI_RC_ResourceDown:
                return "Przerwane połączenie z serwerem EFT";

            case eEFTClientAPI_RC_UnexpectedMsg:
                return "Nieprawidłowa odpowiedź z serwera EFT";

            case eEFTClientAPI_RC_CommunicationError:
                return "Błąd komunikacji";

            case eEFTClientAPI_RC_OpenConnectionError:
                return "Błąd nawiązania poł. z serwerem EFT";

            case eEFTClientAPI_RC_BadParam:
                return "Nieprawidłowa wartość parametru";

            case eEFTClientAPI_RC_BadServerParam:
                return "Nieprawidłowy parametr w odpowiedzi serwera EFT";

            case eEFTClientAPI_RC_NotImplemented:
                return "Funkcja nie zaimplementowana";

            case eEFTClientAPI_RC_CallbackError:
                return "Błąd wywołania funkcji callback";

            case eEFTClientAPI_RC_InvalidFunPtr:
                return "Nieprawidłowy wskaźnik do funkcji";

            case eEFTClientAPI_RC_NotInitialized:
                return "Biblioteka nie zainicjowana";

            case eEFTClientAPI_RC_InitializationError:
                return "Błąd inicjalizacji biblioteki";

            case eEFTClientAPI_RC_DeinitializationError:
                return "Błąd deinicjalizacji biblioteki";

            case eEFTClientAPI_RC_Exception:
                return "Nieznany błąd";

            case eEFTClientAPI_RC_InvalidAddress:
                return "Błąd wywołania funkcji";

        }
        // Java does not treat a switch statement over an enum as exhaustive, so this return is
        // required to compile. It also covers any constant added to ResultCode later without its
        // own case, and its text matches the Exception message.
        return "Nieznany błąd";

    } // end of cnvResultCodeAsMessage 

    /**
     * Maps 1..4 to the constant at ordinal n-1, that is, the terminal and PIN pad variants with
     * one or two digits.
     */
    static EEFTClientAPI_CommercialCodeType cnvCommercialCodeType( int iVal ) {
        switch( iVal ) {
            case 1:
                return EEFTClientAPI_CommercialCodeType.eEFTClientAPI_CCT_TerminalOneDigit;

            case 2:
                return EEFTClientAPI_CommercialCodeType.eEFTClientAPI_CCT_TerminalTwoDigits;

            case 3:
                return EEFTClientAPI_CommercialCodeType.eEFTClientAPI_CCT_PINPadOneDigit;

            case 4:
                return EEFTClientAPI_CommercialCodeType.eEFTClientAPI_CCT_PINPadTwoDigits;

            // Any code outside 1..4, including 0, is treated as the one-digit terminal variant, so
            // a caller cannot tell it apart from a genuine 1.
            default:
                return EEFTClientAPI_CommercialCodeType.eEFTClientAPI_CCT_TerminalOneDigit;
        }
    }
}
