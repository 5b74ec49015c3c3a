package pl.com.galnolix.retail.product;

import java.util.List;

import pl.com.galnolix.udr.UdrStruct;

/**
 * Interfejs edytora zestawu
 * 
 * 
 */
public interface IZestawEditor {

	/**
	 * Pobiera listę składników zestawu
	 * @return Lista składników
	 */
	public List<ISkladnikZestawuEditor> getListaSkladnikow();
	
	/**
	 * Dodaje skłądnik
	 * @param wartosc
	 */
	public void addSkladnik(ISkladnikZestawuEditor wartosc);
	
	/**
	 * Usuwa skłądnik
	 * @param indeks Indeks składnika do usuniecia
	 */
	public void deleteSkladnik(int indeks);
	
	/**
	 * Duplikuje edytor zestawu
	 * @return - duplikat edytora zestawu
	 */
	public IZestawEditor duplicate();
	
	/**
	 * Wywoływane gdy zmiany zostały zaakceptowane
	 */
	public void acceptChanges();
	
	/**
	 * Wywoływane gdy zmiany zostały anulowane
	 */
	public void cancelChanges();
	
	/**
	 * Wyznacza maksymalną stawkę VAT zestawu jako indeks
	 */
	public Integer calculateMaxStawkaVatAsIndex();
	
	/**
	 * Ustawia produkty zgodnie z domyślnymi wartościami
 	 */
	public void setByDefaultValues();
	
	/**
	 * Sprawdza czy zestaw jest poprawny i może zostać zapisany
	 * @return Czy zestaw poprawny
	 */
	public boolean isValidForSave();
	
	/**
	 * Pobiera listę selektowanych produktów zestawu
	 * @return Lista selektowanych produktów zestawu
	 */
	public List<IProduktSkladnikaZestawuEditor> getSelectedProducts();
	
	/**
	 * Zwraca strukturę UDR edytora zestawu
	 * @return Struktura UDR
	 */
	public UdrStruct asUdr();
}
