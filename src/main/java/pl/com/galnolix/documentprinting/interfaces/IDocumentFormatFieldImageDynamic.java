package pl.com.galnolix.documentprinting.interfaces;

/**
 * Pole obrazu formatu wydruku; obraz dynamiczny wskazuje go getFieldDynamicReference.
 */
public interface IDocumentFormatFieldImageDynamic extends IDocumentFormatFieldBase {

}
