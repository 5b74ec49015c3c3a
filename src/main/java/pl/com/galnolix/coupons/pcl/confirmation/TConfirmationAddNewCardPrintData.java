package pl.com.galnolix.coupons.pcl.confirmation;

/**
 * Holder for a card number and the header, content and footer texts given to the constructor, read
 * back through the interface getters.
 */
public class TConfirmationAddNewCardPrintData implements IConfirmationAddNewCardPrintData {

  private String header = "";
  private String content = "";
  private String footer = "";
  private String cardNumber = "";
  
  public TConfirmationAddNewCardPrintData(String cardNumber, String header, String content, String footer) {
    this.cardNumber = cardNumber;
    this.header = header;
    this.content = content;
    this.footer = footer;
  }
  
  @Override
  public String getHeader() {
    return header;
  }

  @Override
  public String getContent() {
    return content;
  }
  
  @Override
  public String getFooter() {
    return footer;
  }

  @Override
  public String getCardNumber() {
    return cardNumber;
  }

  @Override
  public boolean isNotEmpty() {
    // Only the three texts count, so an object with just a card number is empty. The texts are
    // checked in order, and a later one is read only while the earlier ones are empty.
    return header.length() > 0 || content.length() > 0 || footer.length() > 0;
  }


}
