/*
 * Contract for printing a kitchen order from a document display.
 */
package pl.com.galnolix.kitchenserverdisplay;

/**
 * Drukarka zamówień kuchennych.
 */
public interface IKitchenDocPrinter {

  public void printKitchenDoc(IDocDisplay docDisplay) throws EKitchenDocException;

}
