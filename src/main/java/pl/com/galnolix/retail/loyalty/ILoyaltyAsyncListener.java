package pl.com.galnolix.retail.loyalty;

/**
 * Odbiorca zdarzeń zgłaszanych przez serwis lojalnościowy poza wywołaniami sesji. Serwisy tego
 * pakietu go nie używają (ustawienie słuchacza nic nie robi).
 */
public interface ILoyaltyAsyncListener {
}
