package pl.com.galnolix.retail.product;

import java.util.List;

import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.utilities.numbers.INumber;

/**
 * Interfejs składnika zestawu
 * 
 * 
 */
public interface ISkladnikZestawu {

	/**
	 * Typ składnika zestawu
	 */
	public enum TypSkladnika {
		/**
		 * Declaration order fixes ordinal() and compareTo(), so new types go at the end.
		 * ISkladnikZestawuEditor uses the same enum through getTypSkladnika and setTypSkladnika,
		 * so a change here affects both interfaces.
		 */
		ONE_OBLIG,					// Jeden obowiązkowy
		MANY_OBLIG,					// Wiele obowiązkowych
		ONE,  					        // Jeden
		MANY								    // Wiele
	}
	
	/**
	 * Pobiera ilość dla składnika
	 * @return - ilość dla składnika
	 */
	public INumber getIlosc();
	
	/**
	 * Pobiera cenę dla składnika
	 * @return - cena dla składnika
	 */
	public INumber getCena();
	
	/**
	 * Pobiera nazwę składnika
	 * @return - nazwa dla składnika
	 */
	public String getNazwa();
	
	/**
	 * Pobiera typ składnka
	 * @return - typ składnka
	 */
	public TypSkladnika getTyp();
	
	/**
	 * Pobiera listę produktów dla składnika
	 * @return - lista produtków
	 */
	public List<IProduktSkladnikaZestawuEditor> getProdukty();
	
	/**
	 * Pobiera informację, czy zaznaczono jakikolwiek produkt
	 * @return - zaznaczono produkt (true) / nie zaznaczono żadnego (false)
	 */
	public Boolean isAnyProductSelected();
	
	/**
	 * Ustawia ilość dla składnika
	 * @param wartosc - ilość dla składnika
	 */
	public void setIlosc(INumber wartosc);
	
	/**
	 * Ustawia cenę dla składnika
	 * @param wartosc - cena dla składnika
	 */
	public void setCena(INumber wartosc);
	
	/**
	 * Ustawia nazwę dla składnika
	 * @param wartosc - nazwa dla składnika
	 */
	public void setNazwa(String wartosc);
	
	/**
	 * Ustawia listę produktów dla składnika
	 * @param wartosc - lista produktów dla składnika
	 */
	public void setProdukty(List<IProduktSkladnikaZestawuEditor> wartosc);
	
	/**
	 * Ustawia typ dla składnika
	 * @param wartosc - typ dla skłądnika
	 */
	public void setTyp(TypSkladnika wartosc);
	
	/**
	 * Duplikuje zestaw
	 * @return - duplikat
	 */
	public ISkladnikZestawu duplicate();
	
	/**
	 * Zwraca strukturę UDR dla zestawu
	 * @return - struktura UDR
	 */
	public UdrStruct asUdr() throws UdrException;
	
}
