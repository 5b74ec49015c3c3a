package pl.com.galnolix.service;

/**
 * Zbiór serwisów jednego rodzaju. Nowy obiekt jest pusty.
 *
 * @param <T> rodzaj serwisu
 */
public class TServiceContainer<T> implements IServiceContainer<T> {
}
