/*
 * Holds one loyalty card read from a server XML answer: code, type, active flag, validity dates,
 * invalidation date, points and a default discount. All three static factories end in the public
 * constructor, which turns the discount text into a number. createFromXML and createFromXMLAccount
 * read the same subelements. Only createFromXmlCardInfo also fills points, so points stay null for
 * entries built any other way.
 */
package pl.com.galnolix.pcloyaltyinterface;

import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;
import pl.com.galnolix.utilities.xml.IXMLElement;

public class TRPCLCardEntry {

    private String cardCode = null;
    private String cardType = null;
    private boolean accountActive = false;
    private IDateTime validFrom = null;
    private IDateTime validTo = null;
    private IDateTime invalidated = null;
    private INumber points = null;
    private INumber discount = null;

    /**
     * The discount parameter must not be null, because its length is read before any parse.
     */
    public TRPCLCardEntry(String cardCode, String cardType, boolean accountActive,
            IDateTime validFrom, IDateTime validTo, IDateTime invalidated, String discount) {
        this.cardCode = cardCode;
        this.cardType = cardType;
        this.accountActive = accountActive;
        this.validFrom = validFrom;
        this.validTo = validTo;
        this.invalidated = invalidated;

        // Zero is the fallback discount. It stays when the text is empty or when parsing or
        // multiplying throws, because the catch only prints the stack trace and the constructor
        // still finishes.
        this.discount = TNumbersFactory.ZERO;

        if (discount.length() > 0) {
            try {
                // The value is scaled by 100, so a text of "0.15" is stored as 15 and a text of
                // "5" as 500.
                this.discount = TNumbersFactory.createNumber(discount).multiply(TNumbersFactory.HUNDRED);
            } catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the shared fields first and then reads "points" on top of them. Unlike the discount,
     * the points text is parsed without an empty check or a catch, so a parse failure reaches the
     * caller.
     */
    static TRPCLCardEntry createFromXmlCardInfo(IXMLElement body) {
        TRPCLCardEntry card = createFromXML(body);
        card.points = TNumbersFactory.createNumber(body.getSubelementValueNoThrow("points"));

        return card;
    }

    static TRPCLCardEntry createFromXML(IXMLElement body) {
        String cardCode = body.getSubelementValueNoThrow("cardCode");
        String cardType = body.getSubelementValueNoThrow("cardType");
        // The flag is true only for the text "1". Any other text, such as "0", "true" or an empty
        // value, gives false.
        boolean accountActive = body.getSubelementValueNoThrow("accountActive").equalsIgnoreCase("1");
        IDateTime validFrom = TPCLoyaltyXMLParser.getIDateTimeValue(body, "validFrom");
        IDateTime validTo = TPCLoyaltyXMLParser.getIDateTimeValue(body, "validTo");
        IDateTime invalidated = TPCLoyaltyXMLParser.getIDateTimeValue(body, "invalidated");
        String discount = body.getSubelementValueNoThrow("dflDiscount");

        return new TRPCLCardEntry(cardCode, cardType, accountActive, validFrom, validTo,
                invalidated, discount);
    }

    /**
     * Reads exactly the same subelements as createFromXML and leaves points null, so the two
     * methods produce equal entries from the same element.
     */
    static TRPCLCardEntry createFromXMLAccount(IXMLElement body) {
        String cardCode = body.getSubelementValueNoThrow("cardCode");
        String cardType = body.getSubelementValueNoThrow("cardType");
        boolean accountActive = body.getSubelementValueNoThrow("accountActive").equalsIgnoreCase("1");
        IDateTime validFrom = TPCLoyaltyXMLParser.getIDateTimeValue(body, "validFrom");
        IDateTime validTo = TPCLoyaltyXMLParser.getIDateTimeValue(body, "validTo");
        IDateTime invalidated = TPCLoyaltyXMLParser.getIDateTimeValue(body,"invalidated");
        String discount = body.getSubelementValueNoThrow("dflDiscount");

        return new TRPCLCardEntry(cardCode, cardType, accountActive, validFrom, validTo,
                invalidated, discount);
    }

    /**
     * @return the cardCode
     */
    public String getCardCode() {
        return cardCode;
    }

    /**
     * @return the cardType
     */
    public String getCardType() {
        return cardType;
    }

    /**
     * @return the accountActive
     */
    public boolean isAccountActive() {
        return accountActive;
    }

    /**
     * @return the validFrom
     */
    public IDateTime getValidFrom() {
        return validFrom;
    }

    /**
     * @return the validTo
     */
    public IDateTime getValidTo() {
        return validTo;
    }

    /**
     * @return the invalidated
     */
    public IDateTime getInvalidated() {
        return invalidated;
    }

    /**
     * @return the points
     */
    public INumber getPoints() {
        return points;
    }

    /**
     * @return the discount
     */
    public INumber getDiscount() {
        return discount;
    }
}
