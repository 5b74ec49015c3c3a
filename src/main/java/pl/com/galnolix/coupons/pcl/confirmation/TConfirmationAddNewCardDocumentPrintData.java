/*
 * Turns a card number, shop info and three free texts into the flat key-value data a document
 * template reads when printing a new-card confirmation. The constructor fills every entry once.
 * Shop fields and the creation date go under the general section. Header, content and footer are
 * each wrapped at four widths into their own repeatable sections. The getters only look keys up,
 * so the map and the row counts stay as the constructor left them: getSectionRepetitionY reports
 * how many rows a section holds and getFieldRepeatable fetches row y of it.
 */
package pl.com.galnolix.coupons.pcl.confirmation;

import java.util.HashMap;

import pl.com.galnolix.androshared.JavaAwt_Image;
import pl.com.galnolix.documentprinting.interfaces.IDocumentPrintData;
import pl.com.galnolix.documentprinting.templates.TShopInfoFormat;
import pl.com.galnolix.retail.shopinfo.IShopInfo;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;

public class TConfirmationAddNewCardDocumentPrintData implements IDocumentPrintData
{
	
	/**
	 * Wrap widths, one per set of sections: 33 for the unsuffixed ones, 40 and 73 for the suffixed
	 * ones, and 99 for the A4 ones.
	 */
	private static final int MAX_LINE_SYS_A4 = 99;
	private static final int MAX_LINE_LEN = 33;
	private static final int MAX_LINE_TEXT_40 = 40;
	private static final int MAX_LINE_TEXT_73 = 73;
	
	
	/**
	 * Section names are also key prefixes in valMap, and getSectionRepetitionY matches them
	 * without regard to case.
	 */
	private String ds_General = "ds_General";

	private String ds_HeaderTab = "ds_HeaderTab";
	/**
	 * Each counter holds the number of rows written for its section and is also the row index of
	 * the next key; only the constructor advances it.
	 */
	private int ds_HeaderTabCount = 0;
	
	private String ds_HeaderTabA4 = "ds_HeaderTabA4";
	private int ds_HeaderTabA4Count = 0;

	private String ds_HeaderTab40 = "ds_HeaderTab40";
	private int ds_HeaderTab40Count = 0;

	private String ds_HeaderTab73 = "ds_HeaderTab73";
	private int ds_HeaderTab73Count = 0;
	
	
	private String ds_ContentTab = "ds_ContentTab";
	private int ds_ContentTabCount = 0;
	
	private String ds_ContentTabA4 = "ds_ContentTabA4";
	private int ds_ContentTabCountA4 = 0;
	
	private String ds_ContentTab40 = "ds_ContentTab40";
	private int ds_ContentTab40Count = 0;
	
	private String ds_ContentTab73 = "ds_ContentTab73";
	private int ds_ContentTab73Count = 0;

	private String ds_FooterTab = "ds_FooterTab";
	private int ds_FooterTabCount = 0;
	
	private String ds_FooterTabA4 = "ds_FooterTabA4";
	private int ds_FooterTabCountA4 = 0;

	private String ds_FooterTab40 = "ds_FooterTab40";
	private int ds_FooterTab40Count = 0;
	
	private String ds_FooterTab73 = "ds_FooterTab73";
	private int ds_FooterTab73Count = 0;
	
	/**
	 * Single fields are stored under section + "_" + field and repeated rows under section + "_" +
	 * row + "_" + field, e.g. ds_HeaderTab_0_if_HeaderText.
	 */
	private HashMap<String, String> valMap;


	public TConfirmationAddNewCardDocumentPrintData(IConfirmationAddNewCardPrintData data, IShopInfo shopInfo)
	{
		// Tworzy mapę wartości dla poszczególnych sekcji wydruku
		valMap = new HashMap<String, String>();
		
		// Dane sklepu w sekcji ogólnej
	  TShopInfoFormat.fillFields(ds_General, valMap, shopInfo);
		
		// The date is taken when this object is built, not when the document is printed.
		valMap.put(ds_General + "_uf_CardCreateDate", TDateTimeFactory.createDateTime().toStringFormatted("dd.MM.yyyy HH:mm"));
		valMap.put(ds_General + "_uf_CardCode", data.getCardNumber());
		
		String[] lines;
    String header = data.getHeader();
    String content = data.getContent();
    String footer = data.getFooter();
    
    // Example: if wrapping the header at 33 yields three lines, they go to rows 0, 1 and 2, and
    // ds_HeaderTabCount ends at 3, which is the repeat count the template gets for that section.
    lines = TTools.wrapWordsToStrings(header, MAX_LINE_LEN);
    for(int i=0; i<lines.length; i++)
    {
      valMap.put(ds_HeaderTab + "_" + ds_HeaderTabCount + "_" + "if_HeaderText", lines[i]);
      ds_HeaderTabCount++;
    }

    // Each width wraps the original text again, so the four header sections hold the same words
    // broken into different numbers of lines.
    lines = TTools.wrapWordsToStrings(header, MAX_LINE_TEXT_40);
    for(int i=0; i< lines.length; i++)
    {
      valMap.put(ds_HeaderTab40 + "_" + ds_HeaderTab40Count + "_" + "if_HeaderText", lines[i]);
      ds_HeaderTab40Count++;
    }
    
    lines = TTools.wrapWordsToStrings(header, MAX_LINE_TEXT_73);
    for(int i=0; i< lines.length; i++)
    {
      valMap.put(ds_HeaderTab73 + "_" + ds_HeaderTab73Count + "_" + "if_HeaderText", lines[i]);
      ds_HeaderTab73Count++;
    }

    lines = TTools.wrapWordsToStrings(header, MAX_LINE_SYS_A4);
    for(int i=0; i< lines.length; i++)
    {
      valMap.put(ds_HeaderTabA4 + "_" + ds_HeaderTabA4Count + "_" + "if_HeaderText", lines[i]);
      ds_HeaderTabA4Count++;
    }
    
    
    // Content and footer follow the same pattern, with their own counters and the field names
    // if_ContentText and if_FooterText.
    lines = TTools.wrapWordsToStrings(content, MAX_LINE_LEN);
    for(int i=0; i<lines.length; i++)
    {
      valMap.put(ds_ContentTab + "_" + ds_ContentTabCount + "_" + "if_ContentText", lines[i]);
      ds_ContentTabCount++;
    }
    
    lines = TTools.wrapWordsToStrings(content, MAX_LINE_TEXT_40);
    for(int i=0; i< lines.length; i++)
    {
      valMap.put(ds_ContentTab40 + "_" + ds_ContentTab40Count + "_" + "if_ContentText", lines[i]);
      ds_ContentTab40Count++;
    }

    lines = TTools.wrapWordsToStrings(content, MAX_LINE_TEXT_73);
    for(int i=0; i< lines.length; i++)
    {
      valMap.put(ds_ContentTab73 + "_" + ds_ContentTab73Count + "_" + "if_ContentText", lines[i]);
      ds_ContentTab73Count++;
    }
    
    lines = TTools.wrapWordsToStrings(content, MAX_LINE_SYS_A4);
    for(int i=0; i< lines.length; i++)
    {
      valMap.put(ds_ContentTabA4 + "_" + ds_ContentTabCountA4 + "_" + "if_ContentText", lines[i]);
      ds_ContentTabCountA4++;
    }
    
    
    lines = TTools.wrapWordsToStrings(footer, MAX_LINE_LEN);
    for(int i=0; i<lines.length; i++)
    {
      valMap.put(ds_FooterTab + "_" + ds_FooterTabCount + "_" + "if_FooterText", lines[i]);
      ds_FooterTabCount++;
    }
    
    lines = TTools.wrapWordsToStrings(footer, MAX_LINE_TEXT_40);
    for(int i=0; i< lines.length; i++)
    {
      valMap.put(ds_FooterTab40 + "_" + ds_FooterTab40Count + "_" + "if_FooterText", lines[i]);
      ds_FooterTab40Count++;
    }

    lines = TTools.wrapWordsToStrings(footer, MAX_LINE_TEXT_73);
    for(int i=0; i< lines.length; i++)
    {
      valMap.put(ds_FooterTab73 + "_" + ds_FooterTab73Count + "_" + "if_FooterText", lines[i]);
      ds_FooterTab73Count++;
    }
    
    lines = TTools.wrapWordsToStrings(footer, MAX_LINE_SYS_A4);
    for(int i=0; i< lines.length; i++)
    {
      valMap.put(ds_FooterTabA4 + "_" + ds_FooterTabCountA4 + "_" + "if_FooterText", lines[i]);
      ds_FooterTabCountA4++;
    }
	}

	
	
	// Implementacja interfejsu
	
	@Override
	public String getField(String subsectionName, String fieldName)
	{
		// A missing key yields an empty string, so a template field with no data prints blank
		// instead of failing.
		String s = valMap.get(subsectionName + "_" + fieldName);
		return s == null ? "" : s;
	}
	
	
  @Override
  public String getFieldRepeatable(String subsectionName, int yRepeat, int xRepeat, String fieldName)
  {
    // xRepeat is not part of the key. yRepeat is the row index the constructor wrote, from 0 to
    // the section's count minus one.
    String s = valMap.get(subsectionName + "_" + yRepeat + "_" + fieldName);
    return s == null ? "" : s;
  }

  
	@Override
	public int getSectionRepetitionY(String section)
	{
		// The general section is a single row. The others report the row counts built in the
		// constructor, and an unknown name gives 0 rows.
		if(section.compareToIgnoreCase(ds_General) == 0) return 1;

		if(section.compareToIgnoreCase(ds_HeaderTab) == 0) return ds_HeaderTabCount;
		if(section.compareToIgnoreCase(ds_HeaderTab40) == 0) return ds_HeaderTab40Count;
		if(section.compareToIgnoreCase(ds_HeaderTab73) == 0) return ds_HeaderTab73Count;
		if(section.compareToIgnoreCase(ds_HeaderTabA4) == 0) return ds_HeaderTabA4Count;

		if(section.compareToIgnoreCase(ds_ContentTab) == 0) return ds_ContentTabCount;
	    if(section.compareToIgnoreCase(ds_ContentTab40) == 0) return ds_ContentTab40Count;
	    if(section.compareToIgnoreCase(ds_ContentTab73) == 0) return ds_ContentTab73Count;
	    if(section.compareToIgnoreCase(ds_ContentTabA4) == 0) return ds_ContentTabCountA4;
	    
	    if(section.compareToIgnoreCase(ds_FooterTab) == 0) return ds_FooterTabCount;
	    if(section.compareToIgnoreCase(ds_FooterTab40) == 0) return ds_FooterTab40Count;
	    if(section.compareToIgnoreCase(ds_FooterTab73) == 0) return ds_FooterTab73Count;
	    if(section.compareToIgnoreCase(ds_FooterTabA4) == 0) return ds_FooterTabCountA4;

		return 0;
	}

	
	@Override
	public JavaAwt_Image getImage(String ifName, String stubName)
	{
		// No images are supplied; callers get null for any name.
		return null;
	}


  @Override
  public int getSectionRepetitionX(String sectionName)
  {
    // Every section is one column wide, which fits getFieldRepeatable leaving xRepeat out of its
    // key.
    return 1;
  }


  @Override
  public boolean isSubsectionVisible(String subsectionName)
  {
    // Every subsection is reported as visible.
    return true;
  }

}
