/*
 * Read-only source of a card number and header, content and footer texts.
 */
package pl.com.galnolix.coupons.pcl.confirmation;

public interface IConfirmationAddNewCardPrintData {

  boolean isNotEmpty();

  String getCardNumber();

  String getHeader();

  String getContent();

  String getFooter();

}
