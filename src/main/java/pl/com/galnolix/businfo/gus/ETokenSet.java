package pl.com.galnolix.businfo.gus;

/**
 * Zestaw domyślnych kluczy użytkownika usługi GUS, używany gdy parametr GUS_Token jest pusty.
 */
public enum ETokenSet {
	Galnolix,
	Novitus
}
