/*
 * Converts print layout formats between in-memory objects and an XML shape of format, section and
 * field elements. The writing side, addSection and its addAttributes overloads, turns a section,
 * its fields and its nested subsections into SAX start and end events on a ContentHandler the
 * caller supplies. The reading side, readFormatFromFile, opens an Android raw resource and feeds
 * it to a SAX parser driven by TLocReadHandler. It returns the IDocumentFormat that the handler
 * builds when the closing format element arrives. The handler keeps the section being filled and a
 * list of finished top-level sections as state shared between its start and end callbacks, so
 * sections must nest properly and close before the format ends.
 */
package pl.com.galnolix.android.documentprinting.formats;

import android.graphics.Color;
import android.graphics.Point;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

import pl.com.galnolix.android.application.TApp;
import pl.com.galnolix.android.documentprinting.devices.TFont;
import pl.com.galnolix.documentprinting.interfaces.EDocumentPrintingException;
import pl.com.galnolix.documentprinting.interfaces.IDocumentFormat;
import pl.com.galnolix.documentprinting.interfaces.IDocumentFormatFieldBase;
import pl.com.galnolix.documentprinting.interfaces.IDocumentFormatFieldBoxLine;
import pl.com.galnolix.documentprinting.interfaces.IDocumentFormatFieldLine;
import pl.com.galnolix.documentprinting.interfaces.IDocumentFormatFieldText;
import pl.com.galnolix.documentprinting.interfaces.IDocumentFormatFieldTextStatic;
import pl.com.galnolix.documentprinting.interfaces.IDocumentFormatSection;
import pl.com.galnolix.stela.tools.TTools;

/**
 * Holds no instance state of its own; reader state lives in a fresh TLocReadHandler for each
 * readFormatFromFile call, so separate reads do not share parsed data.
 */
public class TFormatFileSaving {

	private final static int CURRENT_FORMAT_FILE_VERSION = 3; 

    //dodanie sekcji do dokumentu
	private void addSection(final IDocumentFormatSection pSection,
			final ContentHandler pTH) throws SAXException {
		// Empty namespace URI and local name: every attribute and element is identified only by
		// its qualified name, which is also what TLocReadHandler matches on.
		final String liteNS = "";
		final String locName = "";
		// One attribute set is reused: it is cleared for the section, then cleared again before
		// each field, so values never carry over from one element to the next.
		AttributesImpl atts = new AttributesImpl();
		atts.clear();
		//sekcja
		atts.addAttribute(liteNS, locName, "type", locName, pSection.getSectionType().toString());
		// Numbers are written as decimal text; the reader parses height and width back with
		// Integer.valueOf and treats a missing width as -1.
		atts.addAttribute(liteNS, locName, "height", locName, new Integer(pSection.getHeight()).toString());
        atts.addAttribute(liteNS, locName, "width", locName, new Integer(pSection.getWidth()).toString());
        atts.addAttribute(liteNS, locName, "isPageLeadSection", locName, String.valueOf(pSection.isPageLeadSection()));
        atts.addAttribute(liteNS, locName, "printSectionBodyOnSubpages", locName, String.valueOf(pSection.printSectionBodyOnSubpages()));
        atts.addAttribute(liteNS, locName, "name", locName, pSection.getName());
		
		// The section start tag is emitted before its fields and subsections so they end up nested
		// inside it, which is what lets the reader attach them to this section.
		pTH.startElement(liteNS, locName, "section", atts);
		//pola
		IDocumentFormatFieldBase[] fields = pSection.getFields();
		for (IDocumentFormatFieldBase field : fields) {
			//tworzenie atrybutów
			atts.clear();
			//typ udostępniony we wspólnej części
			atts.addAttribute(liteNS, locName, "type", locName, field.getType().toString());
			// Position must be an android.graphics.Point and colour an Integer, otherwise the cast
			// throws a ClassCastException out of this method.
			atts.addAttribute(liteNS, locName, "posX", locName, new Integer(((Point) field.getPosition()).x).toString());
			atts.addAttribute(liteNS, locName, "posY", locName, new Integer(((Point) field.getPosition()).y).toString());
			atts.addAttribute(liteNS, locName, "dynName", locName, field.getFieldDynamicReference());
			
			//kolor zapisywany jako AARRGGBB
			int color = (Integer) field.getColor();
			// Each channel becomes two upper-case hex digits in alpha, red, green, blue order; for
			// example, opaque colour 0xFF102030 is written as "FF102030".
			atts.addAttribute(liteNS, locName, "colorARGB", locName, String.format("%02X%02X%02X%02X",
					Color.alpha(color),
					Color.red(color),
					Color.green(color),
					Color.blue(color)));
			
			atts.addAttribute(liteNS, locName, "anchor", locName, field.getAnchor().toString());

			//w zależnosci od typu dostępna określona część
			switch (field.getType()) {
			case ftStaticText:
			case ftCopyName:
			case ftPageNo:
			case ftPageCount:
				// The instanceof guard means a field whose declared type does not match its
				// interface gets only the common attributes written, instead of a cast failure.
				if (field instanceof IDocumentFormatFieldTextStatic) {
					addAttributes((IDocumentFormatFieldTextStatic)field, atts);
				}
				break;
			case ftDynamicText:
				if (field instanceof IDocumentFormatFieldText) {
					addAttributes((IDocumentFormatFieldText)field, atts);
				}
				break;
			case ftBoxLine:
				if (field instanceof IDocumentFormatFieldBoxLine) {
					addAttributes((IDocumentFormatFieldBoxLine)field, atts);
				}
				break;
			case ftLine:
				if (field instanceof IDocumentFormatFieldLine) {
					addAttributes((IDocumentFormatFieldLine)field, atts);
				}
				break;
			default:
				break;
			}//w zależnosci od typu dostępna określona część
			
			// Fields carry all their data in attributes, so each is written as an empty element by
			// an immediate start and end pair.
			pTH.startElement(liteNS, locName, "field", atts);
			pTH.endElement(liteNS, locName, "field");
		}//pola

        // Subsections are written recursively after the fields but before this section's end tag,
        // which allows nesting of any depth; the reader rebuilds the tree through parentSection
        // links.
        IDocumentFormatSection[] subSections = pSection.getSubsections();
        for (IDocumentFormatSection subSection : subSections) {
            addSection(subSection, pTH);
        }
		pTH.endElement(liteNS, locName, "section");
	}//dodanie sekcji do dokumentu

	// dodawanie ze wspólnej części
	private void addAttributes(IDocumentFormatFieldText pField,
			AttributesImpl pAtts) {
		// The text of a dynamic field is always written as an empty string; its content is
		// identified by the dynName attribute written in addSection. The font must be a TFont, and
		// its name, style and size are stored as separate attributes that the reader joins back
		// into a new TFont.
		pAtts.addAttribute("", "", "text", "", "");
		pAtts.addAttribute("", "", "width", "", Integer.toString(pField.getWidth()));
		pAtts.addAttribute("", "", "justify", "", pField.getJustify().toString());
		pAtts.addAttribute("", "", "fntName", "", ((TFont) pField.getFont()).getName());
		pAtts.addAttribute("", "", "fntStyle", "",
				Integer.toString(((TFont) pField.getFont()).getStyle()));
		pAtts.addAttribute("", "", "fntSize", "",
				Integer.toString(((TFont) pField.getFont()).getSize()));
	}// dodawanie ze wspólnej części

	// dodawanie ze wspólnej części
	private void addAttributes(IDocumentFormatFieldTextStatic pField,
			AttributesImpl pAtts) {
		// Static text is the only field value passed through convertPlOut, mirroring the
		// convertPlIn call in parseStaticText on the reading side.
		pAtts.addAttribute("", "", "text", "",
				convertPlOut(pField.getFieldValue()));
		pAtts.addAttribute("", "", "width", "", Integer.toString(pField.getWidth()));
		pAtts.addAttribute("", "", "justify", "", pField.getJustify().toString());
		pAtts.addAttribute("", "", "fntName", "", ((TFont) pField.getFont()).getName());
		pAtts.addAttribute("", "", "fntStyle", "",
				Integer.toString(((TFont) pField.getFont()).getStyle()));
		pAtts.addAttribute("", "", "fntSize", "",
				Integer.toString(((TFont) pField.getFont()).getSize()));
	}// dodawanie ze wspólnej części

	// dodawanie ze wspólnej części
	private void addAttributes(IDocumentFormatFieldBoxLine pField,
			AttributesImpl pAtts) {
		// A box is described by its size, taken through a Point cast, while its position comes
		// from the common posX and posY attributes.
		pAtts.addAttribute("", "", "sizeX", "",
				Integer.toString(((Point) pField.getSize()).x));
		pAtts.addAttribute("", "", "sizeY", "",
				Integer.toString(((Point) pField.getSize()).y));
		pAtts.addAttribute("", "", "thickness", "", Integer.toString(pField.getThickness()));
	}// dodawanie ze wspólnej części
	// dodawanie ze wspólnej części
	private void addAttributes(IDocumentFormatFieldLine pField,
			AttributesImpl pAtts) {
		// A line stores its end point explicitly; its start is the common posX and posY pair,
		// which is how parseLine rebuilds it.
		pAtts.addAttribute("", "", "endX", "", Integer.toString(((Point) pField.getPositionEnd()).x));
		pAtts.addAttribute("", "", "endY", "", Integer.toString(((Point) pField.getPositionEnd()).y));
		pAtts.addAttribute("", "", "thickness", "", Integer.toString(pField.getThickness()));
	}// dodawanie ze wspólnej części
	
	//****************************************************************************************
	//format wydruku dokumentu
	private class TDocumentFormat implements IDocumentFormat {
				
		//kopie
		private final String[] copies;
		//sekcje
		private final IDocumentFormatSection[] sections;
		//szerokość formatu
		private final int width;
		//Czy format ma być dopasowany do szerokości strony ?
		private final boolean fitToPageWidth;
		//wersja wewnętrzna formatu
		private final int formatVersion;
		
		/**
		 * Value holder built once by TLocReadHandler when the format element ends; the arrays are
		 * kept and returned as given, not copied.
		 */
		TDocumentFormat(final String[] pCopies, 
				final IDocumentFormatSection[] pSections, final int pWidth, final boolean pFitToPageWidth, final int pFormatVersion){
			
			copies = pCopies;
			sections = pSections;
			width = pWidth;
			fitToPageWidth = pFitToPageWidth;
			formatVersion = pFormatVersion;
		}

		//kopie
		@Override
		public String[] getCopiesNames() {
			return copies;
		}

		//sekcje
		@Override
		public IDocumentFormatSection[] getSections() {
			return sections;
		}

		//szerokość
		@Override
		public int getWidth() {
			return width;
		}

		//Czy format ma być dopasowany do szerokości strony ?
		@Override
		public boolean getFitToPageWidth() {
			return fitToPageWidth;
		}

		//wersja wewnętrzna formatu
		@Override
		public int getFormatVersion() {
			return formatVersion;
		}
		
	}//IDocumentFormat
	
	
	//odczyt formatu wydruku z pliku
	public IDocumentFormat readFormatFromFile(int pResourceId)
			throws EDocumentPrintingException {
		//uchwyt otwartego pliku
		InputStream frStr = null;
		// Any failure, whether from parser setup, a missing resource, a parse error or a missing
		// format, lands in the single catch below and is rethrown as EDocumentPrintingException
		// naming the resource id.
		try {
			//inicjalizacja obsługi XML-a
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// The handler serves as both content handler and error handler, so SAX errors reach
			// DefaultHandler's error callbacks on it.
			SAXParser saxParser = spf.newSAXParser();
			XMLReader xmlReader = saxParser.getXMLReader();
			TLocReadHandler pHandler = new TLocReadHandler();
			xmlReader.setContentHandler(pHandler);
			xmlReader.setErrorHandler(pHandler);
			//inicjalizacja otwarcia pliku
            TApp aTApp = TApp.getInstance();
			// Reads from the application's raw resources through the TApp singleton, so the id
			// must be a raw resource id and TApp must already hold a context.
			frStr = aTApp.getContext().getResources().openRawResource(pResourceId);
			//wczytywanie
			xmlReader.parse(new InputSource(frStr));
			// The stream is closed here on success; on failure the catch block closes it and
			// ignores close errors so the original cause is kept.
			frStr.close();
			//sprawdzenie formatu
			if (pHandler.getFormat() == null) {
				throw new Exception();
			}
			// A format exists only if a closing format element was seen; getFormat throws
			// otherwise.
			return pHandler.getFormat();
		} catch (Exception e) {
			try {
				//zamykanie pliku - można ignorować błędy zamknięcia
				if (frStr != null)
					frStr.close();
			} catch (IOException ex) {
			}
			//błąd
			throw new EDocumentPrintingException("Błąd podczas odczytu formatu wydruku z pliku " + pResourceId, e);
		}
	}//odczyt formatu wydruku z pliku

	//*******************************************************************************************
	// handler do odczytu formatu 
	private class TLocReadHandler extends DefaultHandler {

		//lista sekcji
		private LinkedList<IDocumentFormatSection> sections = new LinkedList<IDocumentFormatSection>();
		//bieżąca sekcja
		private TSection currentSection = null;
		//bieżący format
		private IDocumentFormat format = null;
		//kopie dokumentu
		private String formatCopies[] = new String[0];
		//szerokość dokumentu
		private int formatWidth = 0;
		//Czy format ma być dopasowany do szerokości strony ?
		private boolean formatFitToPageWidth = false;
		//wersja odczytanego formatu
		private int formatVersion; 
		//wersja pliku z formatem
		private int fileVersion = 1;

		//zwracanie sformatowanego formatu
		IDocumentFormat getFormat() throws EDocumentPrintingException {
			// The format stays null until endElement sees the closing format tag, so calling this
			// before a complete parse throws.
			if (format == null) {
				throw new EDocumentPrintingException("Błąd odczytu formatu wydruku dokumentu");
			}
			return format;
		}//zwracanie sformatowanego formatu

		//początek elementu
		@Override
		public void startElement(String uri, String elementLName, String qName,
				Attributes attributes) throws SAXException {
			
			// Every exception in this method is wrapped into a SAXException, including
			// NumberFormatException from Integer.valueOf on a missing or non-numeric attribute and
			// errors from enum valueOf. The message joins the element name and the cause message
			// without a separator.
			try {
				if (qName.equalsIgnoreCase("format")) {
					// The copies attribute is a comma-separated list of copy names, split by
					// TTools.strSplit after passing through convertPlIn.
					formatWidth = Integer.valueOf(attributes.getValue("width"));
					//kopie
					formatCopies = TTools.strSplit(convertPlIn( attributes.getValue("copies")), ",");
					
					//fileVersion i formatVersion - brak oznacza pierwszą wersję pliku
					String sFileVersion = attributes.getValue("fileVersion");					
					// A missing fileVersion attribute marks a version 1 file, which has no
					// fitToPageWidth or formatVersion attributes.
					if (sFileVersion == null) {
						fileVersion = 1;
					} else {
						fileVersion = Integer.valueOf(sFileVersion);
					}
					
					// Newer files state both values. Boolean.valueOf gives false for a missing or
					// non-"true" fitToPageWidth, while a missing formatVersion makes
					// Integer.valueOf fail. Example: fileVersion="3", fitToPageWidth="true",
					// formatVersion="2" gives true and 2.
					if (fileVersion > 1) {
						formatFitToPageWidth =  Boolean.valueOf( attributes.getValue("fitToPageWidth") );
						formatVersion = Integer.valueOf( attributes.getValue("formatVersion") );
					} else {
						// Old files derive the flag from the width alone: a width of 1945 or 1950
						// turns it on, and any other width, for example 2000, turns it off. The
						// format version is then fixed at 1.
						if ((formatWidth == 1945) || (formatWidth == 1950))
							formatFitToPageWidth = true;
						else
							formatFitToPageWidth = false;
						formatVersion = 1;
					}
				} else if (qName.equalsIgnoreCase("section")) {
					// With no open section this starts a top-level one; otherwise the new section
					// becomes a child of the open one and is made current, so closing it returns
					// to the parent.
					if (currentSection == null) {
						currentSection = new TSection();
					} else {
						TSection subSection = new TSection();
						subSection.parentSection = currentSection;
						currentSection.subsections.add( subSection );
						currentSection = subSection;
					}
					// type and height are required. width, isPageLeadSection and
					// printSectionBodyOnSubpages keep the TSection defaults when absent, and name
					// becomes null when absent because getValue returns null.
					currentSection.type = IDocumentFormatSection.ESectionType.valueOf(attributes.getValue("type"));
					currentSection.height = Integer.valueOf(attributes.getValue("height"));
					currentSection.name = attributes.getValue("name");
					String itemValue = attributes.getValue("width");
					if (itemValue != null)
						currentSection.width = Integer.valueOf(itemValue);
					itemValue = attributes.getValue("isPageLeadSection");
					if (itemValue != null)
				        currentSection.isPageLeadSection = Boolean.valueOf(itemValue);
					itemValue = attributes.getValue("printSectionBodyOnSubpages");
					if (itemValue != null)
				        currentSection.printSectionBodyOnSubpages = Boolean.valueOf(itemValue);
				} else if (qName.equalsIgnoreCase("field")) {
					// Fields are appended to the currently open section in document order; a field
					// outside any section finds currentSection null and fails here with the
					// wrapped exception.
					IDocumentFormatFieldBase.EDocFormatFieldType fieldType = IDocumentFormatFieldBase.EDocFormatFieldType
							.valueOf(attributes.getValue("type"));

					switch (fieldType) {
					case ftStaticText:
						currentSection.fields.addLast(parseStaticText(attributes));
						break;

						case ftCopyName:
							currentSection.fields.addLast(parseCopyName(attributes));
							break;

						case ftPageNo:
							currentSection.fields.addLast(parsePageNo(attributes));
							break;

						case ftPageCount:
							currentSection.fields.addLast(parsePageCount(attributes));
							break;

						case ftDynamicText:
							currentSection.fields.addLast(parseDynamicText(attributes));
							break;

						case ftBoxLine:
							currentSection.fields.addLast(parseBox(attributes));
							break;

						case ftLine:
							currentSection.fields.addLast(parseLine(attributes));
							break;

						default:
							// nieznane pole
							break;
						}
					}

				} catch (Throwable th) {
					throw new SAXException("Błąd podczas parsowania pola: " + qName + th.getMessage());
				}
			}// początek elementu

			// koniec elementu
			@Override
			public void endElement(String uri, String elementLName, String qName)
					throws SAXException {
				
				// Field elements are fully handled at their start tag, so their end needs no work.
				if (qName.equalsIgnoreCase("field")) {
					return;
				} else if (qName.equalsIgnoreCase("section")) {
					// Closing a nested section only moves back to its parent, which already holds
					// it. Closing a top-level section converts the whole tree at once and clears
					// the current section for the next one.
					if (currentSection.parentSection != null) {
						currentSection = currentSection.parentSection;
					} else {	
						sections.add(createSection(currentSection));
						currentSection = null;
					}
					
				} else if (qName.equalsIgnoreCase("format")) {
					// Top-level sections are passed in the order they closed, and the list is
					// cleared afterwards so a second format element would start from an empty
					// list.
					IDocumentFormatSection sectionsTab[] = sections
							.toArray(new IDocumentFormatSection[sections.size()]);
					format = new TDocumentFormat(formatCopies, sectionsTab,
							formatWidth, formatFitToPageWidth, formatVersion);
					sections.clear();
				}
			}// koniec elementu

			//na wzór IDocumentFormatSection
			private class TSection {
				/**
				 * Mutable builder for one section while parsing; createSection turns it into the
				 * final IDocumentFormatSection.
				 */
				private IDocumentFormatSection.ESectionType type = null;
				private int height = 0;
				/**
				 * -1 is the value kept when the section element has no width attribute.
				 */
				private int width = -1;
				private String name = "";
				private boolean isPageLeadSection = false;
                /**
                 * The body is printed on subpages unless the attribute says otherwise.
                 */
                private boolean printSectionBodyOnSubpages = true;
				private LinkedList<IDocumentFormatFieldBase> fields = new LinkedList<IDocumentFormatFieldBase>();
                private LinkedList<TSection> subsections = new LinkedList<TSection>();
                private TSection parentSection = null;
			}// TSection

			/**
			 * Converts depth first: each subsection is built recursively before its parent, and
			 * both fields and subsections keep the order in which they were read.
			 */
			private IDocumentFormatSection createSection(final TSection pSection) {
				IDocumentFormatFieldBase fields[] = 
					pSection.fields.toArray(new IDocumentFormatFieldBase[pSection.fields.size()]);
                IDocumentFormatSection subsections[] = new IDocumentFormatSection[pSection.subsections.size()];
                for (int i = 0; i < subsections.length; i++)
                    subsections[i] = createSection(pSection.subsections.get(i));
				return TDocumentFormatFactory.createSection(pSection.name,
						fields,
						pSection.height, 
						pSection.width,
		                pSection.type, 
		                pSection.isPageLeadSection,
                        pSection.printSectionBodyOnSubpages,
                        subsections);
			}

			/**
			 * Position, size, thickness and anchor are all required; if any one is missing,
			 * Integer.valueOf or valueOf fails and the parse is aborted.
			 */
			private IDocumentFormatFieldBoxLine parseBox(
					final Attributes attributes) {
				int x = Integer.valueOf(attributes.getValue("posX"));
				int y = Integer.valueOf(attributes.getValue("posY"));
				int sx = Integer.valueOf(attributes.getValue("sizeX"));
				int sy = Integer.valueOf(attributes.getValue("sizeY"));
				int thick = Integer.valueOf(attributes.getValue("thickness"));
				IDocumentFormatFieldBase.EDocFieldAnchorType anch = IDocumentFormatFieldBase.EDocFieldAnchorType
						.valueOf(attributes.getValue("anchor"));
				return TDocumentFormatFactory.createBox(x, y, sx, sy, thick,
						anch);
			}

			/**
			 * Reads only the two points and the thickness; the start point comes from posX and
			 * posY, and the end point from endX and endY.
			 */
			private IDocumentFormatFieldLine parseLine(
					final Attributes attributes) {
				int x = Integer.valueOf(attributes.getValue("posX"));
				int y = Integer.valueOf(attributes.getValue("posY"));
				int ex = Integer.valueOf(attributes.getValue("endX"));
				int ey = Integer.valueOf(attributes.getValue("endY"));
				int thick = Integer.valueOf(attributes.getValue("thickness"));
				return TDocumentFormatFactory.createLine(new Point(x, y),
						new Point(ex, ey), thick);
			}

			/**
			 * Rebuilds a static text field; only the text passes through convertPlIn, and the font
			 * is rebuilt as a new TFont from its three stored parts.
			 */
			private IDocumentFormatFieldTextStatic parseStaticText(
					final Attributes attributes) {
				int x = Integer.valueOf(attributes.getValue("posX"));
				int y = Integer.valueOf(attributes.getValue("posY"));
				String text = convertPlIn(attributes.getValue("text"));
				IDocumentFormatFieldBase.EDocFieldAnchorType anch = IDocumentFormatFieldBase.EDocFieldAnchorType
						.valueOf(attributes.getValue("anchor"));

				int width = Integer.valueOf(attributes.getValue("width"));
				IDocumentFormatFieldText.EDocFormatTextJustify justify = IDocumentFormatFieldText.EDocFormatTextJustify
						.valueOf(attributes.getValue("justify"));

                String fontName = attributes.getValue("fntName");
                int fontStyle = Integer.valueOf(attributes.getValue("fntStyle"));
                int fontSize = Integer.valueOf(attributes.getValue("fntSize"));
                TFont fnt = new TFont(fontName, fontStyle, fontSize);
                
                return TDocumentFormatFactory.createTextStatic(text, new Point(x,
						y), anch, fnt, width, justify);
			}

			/**
			 * A missing dynName is passed on as null instead of failing, unlike the numeric and
			 * enum attributes, which must all be present.
			 */
			private IDocumentFormatFieldText parseDynamicText(
					final Attributes attributes) {
				int x = Integer.valueOf(attributes.getValue("posX"));
				int y = Integer.valueOf(attributes.getValue("posY"));
				String name = attributes.getValue("dynName");
				IDocumentFormatFieldBase.EDocFieldAnchorType anch = IDocumentFormatFieldBase.EDocFieldAnchorType
						.valueOf(attributes.getValue("anchor"));

				int width = Integer.valueOf(attributes.getValue("width"));
				IDocumentFormatFieldText.EDocFormatTextJustify justify = IDocumentFormatFieldText.EDocFormatTextJustify
						.valueOf(attributes.getValue("justify"));
                String fontName = attributes.getValue("fntName");
                int fontStyle = Integer.valueOf(attributes.getValue("fntStyle"));
                int fontSize = Integer.valueOf(attributes.getValue("fntSize"));
                TFont fnt = new TFont(fontName, fontStyle, fontSize);
                
				return TDocumentFormatFactory.createTextDynamic(
						name,
						new Point(x, y),
						anch,
						fnt,
						width,
						justify);
			}

			/**
			 * Page count, page number and copy name fields share this set of attributes and differ
			 * only in the factory call; none of them reads a text attribute.
			 */
			private IDocumentFormatFieldTextStatic parsePageCount(
					final Attributes attributes) {
				int x = Integer.valueOf(attributes.getValue("posX"));
				int y = Integer.valueOf(attributes.getValue("posY"));

				IDocumentFormatFieldBase.EDocFieldAnchorType anch = IDocumentFormatFieldBase.EDocFieldAnchorType
						.valueOf(attributes.getValue("anchor"));

				int width = Integer.valueOf(attributes.getValue("width"));
				IDocumentFormatFieldText.EDocFormatTextJustify justify = IDocumentFormatFieldText.EDocFormatTextJustify
						.valueOf(attributes.getValue("justify"));
                String fontName = attributes.getValue("fntName");
                int fontStyle = Integer.valueOf(attributes.getValue("fntStyle"));
                int fontSize = Integer.valueOf(attributes.getValue("fntSize"));
                TFont fnt = new TFont(fontName, fontStyle, fontSize);
                
				return TDocumentFormatFactory.createPageCount(new Point(x, y),
						anch, fnt, width, justify);
			}

			/**
			 * Same attribute set as parsePageCount, built through createPageNo.
			 */
			private IDocumentFormatFieldTextStatic parsePageNo(
					final Attributes attributes) {
				int x = Integer.valueOf(attributes.getValue("posX"));
				int y = Integer.valueOf(attributes.getValue("posY"));

				IDocumentFormatFieldBase.EDocFieldAnchorType anch = IDocumentFormatFieldBase.EDocFieldAnchorType
						.valueOf(attributes.getValue("anchor"));

				int width = Integer.valueOf(attributes.getValue("width"));
				IDocumentFormatFieldText.EDocFormatTextJustify justify = IDocumentFormatFieldText.EDocFormatTextJustify
						.valueOf(attributes.getValue("justify"));
                String fontName = attributes.getValue("fntName");
                int fontStyle = Integer.valueOf(attributes.getValue("fntStyle"));
                int fontSize = Integer.valueOf(attributes.getValue("fntSize"));
                TFont fnt = new TFont(fontName, fontStyle, fontSize);
                
				return TDocumentFormatFactory.createPageNo(
						new Point(x, y), anch,
						fnt,
						width, justify);
			}

			/**
			 * Same attribute set as parsePageCount, built through createCopyName.
			 */
			private IDocumentFormatFieldTextStatic parseCopyName(
					final Attributes attributes) {
				int x = Integer.valueOf(attributes.getValue("posX"));
				int y = Integer.valueOf(attributes.getValue("posY"));

				IDocumentFormatFieldBase.EDocFieldAnchorType anch = IDocumentFormatFieldBase.EDocFieldAnchorType
						.valueOf(attributes.getValue("anchor"));

				int width = Integer.valueOf(attributes.getValue("width"));
				IDocumentFormatFieldText.EDocFormatTextJustify justify = IDocumentFormatFieldText.EDocFormatTextJustify
						.valueOf(attributes.getValue("justify"));
                String fontName = attributes.getValue("fntName");
                int fontStyle = Integer.valueOf(attributes.getValue("fntStyle"));
                int fontSize = Integer.valueOf(attributes.getValue("fntSize"));
                TFont fnt = new TFont(fontName, fontStyle, fontSize);
                
				return TDocumentFormatFactory.createCopyName(
						new Point(x, y), anch,
						fnt,
						width, justify);
			}

		}//TLocReadHandler

		/**
		 * Returns its argument unchanged; it is the single hook through which copy names and
		 * static text pass on reading.
		 */
		private String convertPlIn(final String pText){
			return pText;
		}

		/**
		 * Counterpart used when writing static text; it also returns its argument unchanged.
		 */
		private String convertPlOut(final String pText){
			return pText;
		}

}//TFormatFileSaving
