package pl.com.galnolix.retail.product;

import java.util.List;

import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.utilities.numbers.INumber;

/**
 * Interfejs edytora składnika
 * 
 * 
 */
public interface ISkladnikZestawuEditor {
	
	/**
	 * Pobiera ilość składnika
	 * @return Ilość składnika
	 */
	public INumber getIloscSkladnika();
	
	/**
	 * Pobiera cenę składnika
	 * @return Cena składnika
	 */
	public INumber getCenaSkladnika();
	
	/**
	 * Pobiera nazwę składnika 
	 * @return Nazwa składnika
	 */
	public String getNazwaSkladnika();
	
	/**
	 * Pobiera typ składnika
	 * @return Typ składnika
	 */
	public ISkladnikZestawu.TypSkladnika getTypSkladnika();
	
	/**
	 * Pobiera listę produktów
	 * @return Lista produktów
	 */
	public List<IProduktSkladnikaZestawuEditor> getListaTowarow();
	
	/**
	 * Ustawia ilość składnika
	 * @param wartosc Ilość składnika
	 */
	public void setIloscSkladnika(INumber wartosc);
	
	/**
	 * Ustawia cenę składnika
	 * @param wartosc Cena składnika
	 */
	public void setCenaSkladnika(INumber wartosc);
	
	/**
	 * Ustawia nazwę składnika
	 * @param wartosc Nazwa składnika
	 */
	public void setNazwaSkladnika(String wartosc);
	
	/**
	 * Ustawia typ składnika
	 * @param wartosc Typ składnika
	 */
	public void setTypSkladnika(ISkladnikZestawu.TypSkladnika wartosc);
	
	/**
	 * Dodaje nowy produkt
	 * @param wartosc Wartość
	 */
	public void addTowar(IProduktSkladnikaZestawuEditor wartosc);
	
	/**
	 * Usuwa produkt z danego indeksu
	 * @param indeks Indeks produktu do usuniecia
	 */
	public void deleteTowar(int indeks);
	
	/**
	 * Pobiera produkty domyślne
	 */
	public List<IProduktSkladnikaZestawuEditor> getDefaultProducts();
	
	/**
	 * Pobiera produkty zaznaczone
	 */
	public List<IProduktSkladnikaZestawuEditor> getSelectedProducts();
	
	/** 
	 * Duplikuje skladnik
	 * @return Duplikat
	 */
	public ISkladnikZestawuEditor duplicate();
	
	/**
	 * Wywoływane gdy zmiany zostały zaakceptowane
	 */
	public void acceptChanges();
	
	/**
	 * Wywoływane gdy zmiany zostały anulowane
	 */
	public void cancelChanges();
	
	/**
	 * Zwraca struktuę UDR skłądnika
	 * @return Struktura UDR
	 */
	public UdrStruct asUdr() throws UdrException;
	
	/**
	 * Wyznacza maksymalną stawkę VAT składnika
	 */
	public Integer calculateMaxStawkaVat();
	
	/**
	 * Sprawdza czy w składniku zaznaczono jakikolwiek produkt
	 * @return Czy zaznaczono produkt
	 */
	public Boolean isAnyProductSelected();
}
