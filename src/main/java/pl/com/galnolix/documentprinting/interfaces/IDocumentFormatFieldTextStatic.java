package pl.com.galnolix.documentprinting.interfaces;

/**
 * Pole tekstowe formatu wydruku z tekstem zapisanym w formacie (a nie pobieranym z danych wydruku).
 */
public interface IDocumentFormatFieldTextStatic extends IDocumentFormatFieldText {

    String getFieldValue();

}
