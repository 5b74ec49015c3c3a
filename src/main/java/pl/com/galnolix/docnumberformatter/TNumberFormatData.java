/*
 * Holds the values that TDocumentNumberFormatter.createDocumentNumber substitutes into a number
 * format. Instances come from createDocumentFormatData, are filled through the setters and are
 * then read by the formatter. Each numeric field and the date stay null until their setter runs,
 * and the formatter checks each getter for null and leaves the matching placeholder, such as \C or
 * \S, unchanged when no value was set. The class has no static state, so each document needs its
 * own instance.
 */
package pl.com.galnolix.docnumberformatter;

import pl.com.galnolix.utilities.datetime.IDateTime;

/**
 * Klasa wspomagająca potrzebne dane do stworzenia numeru<BR>
 * dokumentu w formacie jak podano w parametrze
 * 
 */
class TNumberFormatData implements IDocumentNumberFormatData {

	/**
	 * When this stays null, the formatter replaces \B with an empty string instead of failing.
	 */
	private String locComment = null;
	/**
	 * Null by default; the formatter then leaves \K in the text but still counts it as found,
	 * which skips the later case-insensitive search for \k.
	 */
	private String locDefaultBarcode;
	private Integer locDocumentCounter = null;
	private Integer locDocumentCounterByMag = null;
	private IDateTime locDocumentDate = null;
	private Integer locPosNumber = null;
	private Integer locReceiptSystemNumber = null;
	private Integer locShopNumber = null;
	/**
	 * Starts empty rather than null. The formatter treats empty and null alike and only removes
	 * \Z, while any non-empty value replaces the whole formatted number.
	 */
	private String locDocumentNumber = "";	
	
	/*
	 * (non-Javadoc)
	 * @see pl.com.galnolix.docnumberformatter.IDocumentNumberFormatData#setCustomerDocumentNumber(java.lang.String)
	 */
	@Override
	public void setCustomerDocumentNumber(String value) {
		locDocumentNumber = value; 
	}

	/*
	 * (non-Javadoc)
	 * @see pl.com.galnolix.docnumberformatter.IDocumentNumberFormatData#getCustomerDocumentNumber()
	 */
	@Override
	public String getCustomerDocumentNumber() {
		return locDocumentNumber;
	}

	/*
	 * (non-Javadoc)
	 * @see pl.com.galnolix.docnumberformatter.IDocumentNumberFormatData#getComment()
	 */
	@Override
	public String getComment() {
		return locComment;
	}
	
	/*
	 * (non-Javadoc)
	 * @see pl.com.galnolix.docnumberformatter.IDocumentNumberFormatData#setComment(java.lang.String)
	 */
	@Override
	public void setComment(String comment) {
		locComment = comment;
	}

	/*
	 * (non-Javadoc)
	 * @see pl.com.galnolix.docnumberformatter.IDocumentNumberFormatData#getDocumentCounter()
	 */
	@Override
	public Integer getDocumentCounter() {
		return locDocumentCounter;
	}
	
	/*
	 * (non-Javadoc)
	 * @see pl.com.galnolix.docnumberformatter.IDocumentNumberFormatData#setDocumentCounter(int)
	 */
	@Override
	public void setDocumentCounter(int documentCounter) {
		// Boxing marks the counter as set; the same value fills both \C and \N placeholders.
		locDocumentCounter = new Integer(documentCounter);
	}

	/*
	 * (non-Javadoc)
	 * @see pl.com.galnolix.docnumberformatter.IDocumentNumberFormatData#getDocumentCounterByMag()
	 */
	@Override
	public Integer getDocumentCounterByMag() {
		return locDocumentCounterByMag;
	}
	
	/*
	 * (non-Javadoc)
	 * @see pl.com.galnolix.docnumberformatter.IDocumentNumberFormatData#setDocumentCounterByMag(int)
	 */
	@Override
	public void setDocumentCounterByMag(int documentCounterByMag) {
		// Fills \L; with \4L a value of 12 becomes "0012".
		locDocumentCounterByMag = new Integer(documentCounterByMag);
	}

	/*
	 * (non-Javadoc)
	 * @see pl.com.galnolix.docnumberformatter.IDocumentNumberFormatData#getDocumentDate()
	 */
	@Override
	public IDateTime getDocumentDate() {
		return locDocumentDate;
	}
	
	/*
	 * (non-Javadoc)
	 * @see pl.com.galnolix.docnumberformatter.IDocumentNumberFormatData#setDocumentDate(pl.com.galnolix.utilities.datetime.IDateTime)
	 */
	@Override
	public void setDocumentDate(IDateTime documentDate) {
		// duplicate is called on the argument, so passing null throws NullPointerException; a null
		// date otherwise leaves \R, \r, \M and \D unreplaced.
		locDocumentDate = documentDate.duplicate(); 
	}

	/*
	 * (non-Javadoc)
	 * @see pl.com.galnolix.docnumberformatter.IDocumentNumberFormatData#getPosNumber()
	 */
	@Override
	public Integer getPosNumber() {
		return locPosNumber;
	}
	
	/*
	 * (non-Javadoc)
	 * @see pl.com.galnolix.docnumberformatter.IDocumentNumberFormatData#setPosNumber(int)
	 */
	@Override
	public void setPosNumber(int posNumber) {
		// Fills the \k placeholders; with \2k a POS number of 5 becomes "05".
		locPosNumber = new Integer(posNumber);
	}

	/*
	 * (non-Javadoc)
	 * @see pl.com.galnolix.docnumberformatter.IDocumentNumberFormatData#getReceiptSystemNumber()
	 */
	@Override
	public Integer getReceiptSystemNumber() {
		return locReceiptSystemNumber;
	}
	
	/*
	 * (non-Javadoc)
	 * @see pl.com.galnolix.docnumberformatter.IDocumentNumberFormatData#setReceiptSystemNumber(int)
	 */
	@Override
	public void setReceiptSystemNumber(int receiptSystemNumber) {
		// Matched only by a case-sensitive search for \P, so \3P with 42 gives "042", while \3p is
		// left as it is.
		locReceiptSystemNumber = new Integer(receiptSystemNumber);
	}

	/*
	 * (non-Javadoc)
	 * @see pl.com.galnolix.docnumberformatter.IDocumentNumberFormatData#getShopNumber()
	 */
	@Override
	public Integer getShopNumber() {
		return locShopNumber;
	}
	
	/*
	 * (non-Javadoc)
	 * @see pl.com.galnolix.docnumberformatter.IDocumentNumberFormatData#setShopNumber(int)
	 */
	@Override
	public void setShopNumber(int shopNumber) {
		// The \S search ignores case, so \3s and \3S both turn shop 7 into "007".
		locShopNumber = new Integer(shopNumber);
	}

	/*
	 * (non-Javadoc)
	 * @see pl.com.galnolix.docnumberformatter.IDocumentNumberFormatData#setDefaultBarcode(java.lang.String)
	 */
	@Override
	public void setDefaultBarcode(String barcode) {
		locDefaultBarcode=barcode;
		
	}

	/*
	 * (non-Javadoc)
	 * @see pl.com.galnolix.docnumberformatter.IDocumentNumberFormatData#getDefaultBarcode()
	 */
	@Override
	public String getDefaultBarcode() {
		return locDefaultBarcode;
	}
}
