package pl.com.galnolix.configurable;

/**
 * Okno (edytor) konfiguracji przekazywane modułom w {@link IConfigurable#configure} i
 * {@link IConfigurableFactory#configure}. Moduł może oprzeć konfigurację na oknach jednego z
 * kilku rodzajów; w tym kodzie żaden moduł nie wywołuje jeszcze metod edytora.
 */
public interface IConfigEditor {
}
