package pl.com.galnolix.retail.product;

import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.utilities.numbers.INumber;

/**
 * Interfejs edytora produktu zestawu
 * 
 * 
 */
public interface IProduktSkladnikaZestawuEditor {

	/**
	 * Zwraca ilość dla składnika
	 * @return Ilość dla składnika
	 */
	public INumber getIlosc();
	
	/**
	 * Zwraca cenę dla składnika
	 * @return Cena dla składnika
	 */
	public INumber getCena();
	
	/**
	 * Zwraca nazwę dla składnika
	 * @return Nazwa dla składnika
	 */
	public String getNazwa();
	
	/**
	 * Zwraca stawkę VAT dla składnika
	 * @return Stawka VAT dla składnika
	 */
	public Integer getStawkaVat();
	
	/**
	 * Zwraca id towaru dla składnika
	 * @return Id towaru dla składnika
	 */
	public UdrIdentifier getTowarId();
	
	/**
	 * Zwraca stan domyślny
	 * @return Stan domyślny
	 */
	public Boolean isDefault();
	
	/**
	 * Zwraca zaznaczenie
	 * @return Stan zaznaczenia
	 */
	public Boolean isSelected();
	
	/**
	 * Ustawia ilość dla składnika
	 * @param wartosc Ilość dla składnika
	 */
	public void setIlosc(INumber wartosc);
	
	/**
	 * Ustawia cenę dla składnika
	 * @param wartosc Cena dla składnika
	 */
	public void setCena(INumber wartosc);
	
	/**
	 * Ustawia nazwę dla składnika
	 * @param wartosc Nazwa dla składnika
	 */
	public void setNazwa(String wartosc);
	
	/**
	 * Ustawia stawkę VAT dla składnika
	 * @param wartosc Stawka VAT dla składnika
	 */
	public void setStawkaVat(Integer wartosc);
	
	/**
	 * Ustawia id towaru dla składnika
	 * @param wartosc Id towaru dla składnika
	 */
	public void setTowarId(UdrIdentifier wartosc);
	
	/**
	 * Ustawia stan domyślności
	 * @param wartosc Stan domyślności
	 */	
	public void setDefault(Boolean wartosc);
	
	/**
	 * Ustawia stan zaznaczenia
	 * @param wartosc Stan zaznaczenia
	 */
	public void setSelected(Boolean wartosc);
	
	/** 
	 * Duplikuje produkt
	 * @return Duplikat
	 */
	public IProduktSkladnikaZestawuEditor duplicate();
	
	/**
	 * Wywoływane gdy zmiany zostały zaakceptowane
	 */
	public void acceptChanges();
	
	/**
	 * Wywoływane gdy zmiany zostały anulowane
	 */
	public void cancelChanges();
	
	/**
	 * Zwraca strukturę UDR produktu
	 * @return Struktura UDR
	 */
	public UdrStruct asUdr();
}
