/*
 * Defines the document-type enum and a static lookup that turns a type into the name of its
 * document-format node in configuration. The lookup is a single switch. Several types share one
 * name, and any type without its own case gets the placeholder "???", so every non-null type
 * yields some string.
 */
package pl.com.galnolix.pos72db;

/**
 * Definicje typów dokumentów
 *
 */
public class TDbLibDocument {	

    /**
     * Document kinds, including a block of safe-box operations. A constant added here without a
     * case in getConfigDocumentFormatForDocType resolves to "???".
     */
    public static enum DocType {
        RESERVED,
        NON_CANCEL_RECEIPT,
        CANCEL_RECEIPT,
        PAY_IN,                          // wpłata
        PAY_OUT,                         // wypłata
        DOCUMENT_ON_OPEN,                // otwarcie kasy
        DOCUMENT_ON_CLOSE,               // zamknięcie kasy
        BILLS,
        RECEIPTREFUND,                   // zwrot paragonu
        INVOICEFORRECEIPT,               // FV do paragonu
        FORMULA,
        FORMULA_CORRECTION,
        RECEIPTREFUNDINVOICE,
        RECEIPTEXTERNALRELEASE,
        EXTERNALRELEASE,				 // WZ
        DOMESTIC_RELEASE,
        NOTAOBCIAZENIOWA,
        WYDANIE_PREZENTU,
        PRZYJECIE_ZUZYTYCH_OPAKOWAN,
        PRZESUNIECIE_TOWARU,
        INTERNAL_ORDER,
        STAN_STACJI,
	    FROZEN_RECEIPT,
	    
	    //--- SafeBox
	    SAFE_OPEN,
	    SAFE_CLOSE,
	    SAFE_PAY_IN,						// Wpłata
	    SAFE_PAY_OUT,                	// Wypłata
	    SAFE_ACCEPTATION,
	    SAFE_RELEASE,
	    SAFE_INVENTORY,                	// Inwentaryzacja safeboxa
	    
	    Faktura_Fiskalna,
	    Faktura_Fiskalna_Korekta,
	    FAKTURA_VAT,
	    KP
	} 	
    
    /**
     * Returns the format node name for docType. A null docType throws NullPointerException,
     * because a switch on an enum dereferences its argument.
     */
    public static String getConfigDocumentFormatForDocType(DocType docType) {
        String documentFormatNode;
        switch (docType) {
        // NON_CANCEL_RECEIPT and CANCEL_RECEIPT fall through to one shared "Receipt" node.
        case NON_CANCEL_RECEIPT:
        case CANCEL_RECEIPT:
            documentFormatNode = "Receipt";
            break;
        case RECEIPTREFUND:
            documentFormatNode = "ReceiptRefund";
            break;
        case INVOICEFORRECEIPT:
            documentFormatNode = "VatInvoice";
            break;
        // PAY_IN and the SAFE_OPEN, SAFE_PAY_IN and SAFE_ACCEPTATION safe-box types all resolve to
        // the same "PayIn" node.
        case PAY_IN:
        case SAFE_OPEN:
        case SAFE_PAY_IN:
        case SAFE_ACCEPTATION:
            documentFormatNode = "PayIn";
            break;
        // PAY_OUT and the SAFE_CLOSE, SAFE_PAY_OUT, SAFE_RELEASE and SAFE_INVENTORY types share
        // the "PayOut" node.
        case PAY_OUT:
        case SAFE_CLOSE:
        case SAFE_PAY_OUT:
        case SAFE_RELEASE:
        case SAFE_INVENTORY:
            documentFormatNode = "PayOut";
            break;
        case DOCUMENT_ON_OPEN:
            documentFormatNode = "DocumentOnOpen";
            break;
        // The node name here does not follow the constant name, as is also the case for
        // PRZESUNIECIE_TOWARU and KP below.
        case DOCUMENT_ON_CLOSE:
            documentFormatNode = "CashierClearing";
            break;
        case FORMULA:
            documentFormatNode = "Formula";
            break;
        case FORMULA_CORRECTION:
            documentFormatNode = "FormulaCorrection";
            break;
        case RECEIPTREFUNDINVOICE:
            documentFormatNode = "ReceiptRefundInvoice";
            break;
        case RECEIPTEXTERNALRELEASE:
            documentFormatNode = "ReceiptExternalRelease";
            break;
        case EXTERNALRELEASE:
            documentFormatNode = "ExternalRelease";
            break;
        case DOMESTIC_RELEASE:
            documentFormatNode = "DomesticRelease";
            break;
        case NOTAOBCIAZENIOWA:
            documentFormatNode = "NotaObciazeniowa";
            break;
        case WYDANIE_PREZENTU:
            documentFormatNode = "WydaniePrezentu";
            break;
        case PRZYJECIE_ZUZYTYCH_OPAKOWAN:
            documentFormatNode = "PrzyjecieZuzytychOpakowan";
            break;
        case PRZESUNIECIE_TOWARU:
            documentFormatNode = "PrzesuniecieZTowaruNaTowar";
            break;
        case Faktura_Fiskalna:
            documentFormatNode = "FakturaFiskalna";
            break;
		case Faktura_Fiskalna_Korekta:
            documentFormatNode = "FakturaFiskalnaKorekta";
            break;
		case KP:
            documentFormatNode = "CashRegisterPayIn";
            break;
		// Reached by RESERVED, BILLS, INTERNAL_ORDER, STAN_STACJI, FROZEN_RECEIPT and FAKTURA_VAT,
		// which have no case of their own.
		default:
            documentFormatNode = "???";
            break;
        }
        return documentFormatNode;
    }
    
}
