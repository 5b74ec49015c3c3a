package pl.com.galnolix.documentprinting.interfaces;

public interface IDocumentPrintData {

    public abstract boolean isSubsectionVisible(String subsectionName);

    public abstract int getSectionRepetitionX(String sectionName);

    public abstract int getSectionRepetitionY(String sectionName);

    /**
     * Pobiera tekstowa wartość pola
     *
     * @param sectionName nazwa sekcji
     * @param fieldName   nazwa pola
     * @return tekstowa wartość pola
     */
    public abstract String getField(String sectionName, String fieldName);

    /**
     * Pobiera powtarzalną tekstową wartość pola
     *
     * @param sectionName    nazwa sekcji
     * @param repetitionX    powtórzenie w poziomie
     * @param repetitionY    powtórzenie w pionie
     * @param fieldName nazwa pola
     * @return powtarzalna tekstowa wartość pola
     */
    public abstract String getFieldRepeatable(String sectionName, int repetitionX, int repetitionY, String fieldName);

    /**
     * Pobiera rysunek z pola graficznego
     *
     * @param sectionName nazwa sekcji
     * @param fieldName   nazwa pola
     * @return obraz pola
     */
    public abstract Object getImage(String sectionName, String fieldName);

    public static enum EDocUnindexedFields {
        uf_None, uf_ShopName, uf_ShopStreet, uf_ShopPostalCode, uf_ShopCity, uf_ShopNip,
        uf_ShopBankName, uf_ShopBankAccountNo, uf_ShopPhone,

        uf_CustomerName, uf_CustomerStreet, uf_CustomerPostalCode, uf_CustomerCity, uf_CustomerNip,

        uf_DocNumber, uf_DocDate, uf_DocDateOfSale, uf_DocPosName,
        uf_DocValueTotal, uf_DocValueTotalVerbal,
        uf_DocValuePaid, uf_DocValueRemains, uf_DocPaymentDate,
        uf_DocRightPersonName, uf_DocRightCashierName,
        
        uf_SumLinesNet, uf_SumLinesVat, uf_SumLinesBrt, uf_SumVatNet, uf_SumVatVat, uf_SumVatBrt;
    };

    /**
     * Nazwy pól dokumentu z zakresu pól tabeli
     */
    public static enum EDocIndexedFields {/* Pola dla sekcji linii towarowych */

        /*Nazwa towaru*/if_LineProductName,/*Nazwa jednostki*/
        if_LineUnitName,/*Ilość*/if_LineQuantity,
        /*Cena brutto*/if_LinePriceBrt,/*Wartość brutto*/
        if_LineAmountBrt,/*Wartość netto*/if_LineAmountNet,
        /*Stawka VAT*/if_LineVatRate,/*Wartość VAT*/
        if_LineAmountVat,/*Kod PKWiU*/if_LinePkwiu,/*Lp*/
        if_LineLp, /* Pola dla sekcji VAT */
        /*Stawka VAT*/if_VatRate,/*Wartość netto*/
        if_VatNet,/*Wartość VAT*/if_VatVat,/*Wartość brutto*/
        if_VatBrt;
    };

    /**
     * Nazwy sekcji dokumentu
     */
    public static enum EDocSection {
        ds_General, ds_ProductLine, ds_VatLine};
}
