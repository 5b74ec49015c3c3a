/*
 * Contract for printing an order number together with two text lines.
 */
package pl.com.galnolix.kitchenserverdisplay;

/**
 * Drukarka numerów zamówień.
 */
public interface IOrderNumberPrinter {

  public void printOrderNumber(int orderNumber, String line1, String line2) throws EOrderNumberException;

}
