package pl.com.galnolix.service;

/**
 * Zbiór serwisów jednego rodzaju (np. serwisów płatności bonami).
 *
 * @param <T> rodzaj serwisu
 */
public interface IServiceContainer<T> {
}
