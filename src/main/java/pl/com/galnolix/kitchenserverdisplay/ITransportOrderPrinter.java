/*
 * Declares printing a transport order for a customer and fiscal number, reporting failure through
 * ETransportOrderException.
 */
package pl.com.galnolix.kitchenserverdisplay;

import pl.com.galnolix.retail.customers.IPropertyCustomerDef;

public interface ITransportOrderPrinter {

  public void printTransportOrder(IPropertyCustomerDef customer, String fiscalNoPos) throws ETransportOrderException;

}
