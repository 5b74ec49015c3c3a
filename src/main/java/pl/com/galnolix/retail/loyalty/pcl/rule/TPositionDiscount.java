package pl.com.galnolix.retail.loyalty.pcl.rule;

import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * Klasa reprezentującaz obliczony rabat kwotowy, dla zaidentyfikowanej pozycji (na paragonie tranzakcyjnym).
 * 
 * @param index - Integer - indeks pozycji na paragonie
 * @param valueDiscountInPrice - INumber - rabat obliczony dla pozycji w ujeciu ceny
 * @param basePriceMin - INumber - minimalna cena bazowa
 * @param quantity - INumber - ilosc
 * @param itemValue - INumber - wartosc  
 * @param basePrice - INumber - cena bazowa 
 */
public class TPositionDiscount {
	/** pola klasy */
	public Integer index = null;
	/**
	 * Per-unit discount, not a total. The total comes from getDiscountValueCalculated.
	 */
	public INumber discountInPrice = null;
	public INumber basePriceMin = null;
	public INumber basePrice = null;
	public INumber quantity = null;
	public INumber itemValue = null;

    /** konstruktor */
	public TPositionDiscount(Integer index, INumber valueDiscountInPrice, INumber basePriceMin, INumber quantity, INumber itemValue, INumber basePrice) {
		// Argument order is index, unit discount, basePriceMin, quantity, itemValue, basePrice.
		// basePrice comes last, unlike the field order.
		super();
		this.index = index;
		this.discountInPrice = valueDiscountInPrice;
		this.basePriceMin = basePriceMin;
		this.basePrice = basePrice;
		this.quantity = quantity;
		this.itemValue = itemValue;
	}

    /**
	 * Metoda zwraca indeks pozycji
	 * @return Integer
	 */
	public Integer getIndex() {
		return index;
	}
	
    /**
	 * Metoda ustawia rabat jednostkowy
	 * @param valueDiscountInPrice
	 */
	public void setValueDiscountInPrice(INumber valueDiscountInPrice) {
		this.discountInPrice = valueDiscountInPrice;
	}
    /**
	 * Metoda zwraca rabat jednostkowy
	 * @return INumber
	 */
	public INumber getValueDiscount() {
		// Returns the per-unit discount that setValueDiscountInPrice sets.
		return discountInPrice;
	}

    /**
	 * Metoda zwraca minimalną cenę bazową
	 * @return INumber
	 */
	public INumber getBasePriceMin() {
		return basePriceMin;
	}

    /**
	 * Metoda zwraca ilość ( ilość sprzedanego produktu )
	 * @return INumber
	 */
	public INumber getQuantity() {
		return quantity;
	}

    /**
	 * Metoda zwraca true jęsli ilość = 1 w przeciwnym wypadku false
	 * @return boolean
	 */
	public boolean isQuantityEqualOne() {
		return (quantity.compareTo(TNumbersFactory.ONE) == 0);
	}

    /**
	 * Metoda zwraca obliczony rabat na pozycji ( czyli łączna wartość rabatu dla tej pozycji )
	 * @return INumber
	 */
	public INumber getDiscountValueCalculated() {
		// Example: basePrice 3.33, quantity 3 and discountInPrice 0.10 give 9.99 − 9.69 = 0.30.
		// Both values are rounded to 2 places before subtracting, the same way
		// calculateRabatKwotowy sums its differences. Requires basePrice, discountInPrice and
		// quantity to be non-null.
		INumber wartoscPrzedRabatem = basePrice.multiply(quantity).round(2);
		INumber wartoscPoRabacie = basePrice.subtract(discountInPrice).multiply(quantity).round(2);
		return wartoscPrzedRabatem.subtract(wartoscPoRabacie);
	}
}
