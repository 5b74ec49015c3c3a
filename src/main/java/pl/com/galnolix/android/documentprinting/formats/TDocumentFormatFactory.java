/*
 * Static factory for the immutable pieces of a document layout: sections, five kinds of text
 * field, lines and boxes. The field classes are non-static inner classes, so one private instance
 * serves as their enclosing object in every `instance.new` call. Every field reports Color.BLACK
 * as its colour. createTemplateData supplies print data that echoes each field reference behind an
 * "@" or "%" prefix instead of a real value. readFormatFromFile(int) hands the loading to a new
 * TFormatFileSaving.
 */
package pl.com.galnolix.android.documentprinting.formats;

import static pl.com.galnolix.documentprinting.interfaces.IDocumentFormatFieldBase.EDocFieldAnchorType.atLeftBottom;
import static pl.com.galnolix.documentprinting.interfaces.IDocumentFormatFieldBase.EDocFieldAnchorType.atLeftTop;
import static pl.com.galnolix.documentprinting.interfaces.IDocumentFormatFieldBase.EDocFieldAnchorType.atRightBottom;
import static pl.com.galnolix.documentprinting.interfaces.IDocumentFormatFieldBase.EDocFieldAnchorType.atRightTop;
import static pl.com.galnolix.documentprinting.interfaces.IDocumentFormatFieldBase.EDocFormatFieldType.ftBoxLine;
import static pl.com.galnolix.documentprinting.interfaces.IDocumentFormatFieldBase.EDocFormatFieldType.ftCopyName;
import static pl.com.galnolix.documentprinting.interfaces.IDocumentFormatFieldBase.EDocFormatFieldType.ftDynamicText;
import static pl.com.galnolix.documentprinting.interfaces.IDocumentFormatFieldBase.EDocFormatFieldType.ftLine;
import static pl.com.galnolix.documentprinting.interfaces.IDocumentFormatFieldBase.EDocFormatFieldType.ftPageCount;
import static pl.com.galnolix.documentprinting.interfaces.IDocumentFormatFieldBase.EDocFormatFieldType.ftPageNo;
import static pl.com.galnolix.documentprinting.interfaces.IDocumentFormatFieldBase.EDocFormatFieldType.ftStaticText;

import android.graphics.Color;
import android.graphics.Point;

import java.io.IOException;

import org.xml.sax.SAXException;

import pl.com.galnolix.android.documentprinting.devices.TFont;
import pl.com.galnolix.documentprinting.interfaces.EDocumentPrintingException;
import pl.com.galnolix.documentprinting.interfaces.IDocumentFormat;
import pl.com.galnolix.documentprinting.interfaces.IDocumentFormatFieldBase;
import pl.com.galnolix.documentprinting.interfaces.IDocumentFormatFieldBase.EDocFieldAnchorType;
import pl.com.galnolix.documentprinting.interfaces.IDocumentFormatFieldBase.EDocFormatFieldType;
import pl.com.galnolix.documentprinting.interfaces.IDocumentFormatFieldBoxLine;
import pl.com.galnolix.documentprinting.interfaces.IDocumentFormatFieldLine;
import pl.com.galnolix.documentprinting.interfaces.IDocumentFormatFieldText;
import pl.com.galnolix.documentprinting.interfaces.IDocumentFormatFieldText.EDocFormatTextJustify;
import pl.com.galnolix.documentprinting.interfaces.IDocumentFormatFieldTextStatic;
import pl.com.galnolix.documentprinting.interfaces.IDocumentFormatSection;
import pl.com.galnolix.documentprinting.interfaces.IDocumentFormatSection.ESectionType;
import pl.com.galnolix.documentprinting.interfaces.IDocumentPrintData;

public final class TDocumentFormatFactory {

	/**
	 * Exists only as the outer object the inner field classes need; the private constructor below
	 * keeps any other instance from being made.
	 */
	private static final TDocumentFormatFactory instance = new TDocumentFormatFactory();
	
	private TDocumentFormatFactory() {
	
		super();
	}
	
	public static IDocumentFormatSection createSection(
			String sectionName,
			IDocumentFormatFieldBase[] sectionFields,
			int pageHeight, 
			ESectionType sectionType) {
		
		// The short form fixes width at -1, isPageLeadSection at false and
		// printSectionBodyOnSubpages at true. It passes an empty subsection array rather than
		// null, so iterating getSubsections needs no null check.
		return new TDocumentFormatSection(sectionName, sectionFields, pageHeight, -1, sectionType, false, true, new IDocumentFormatSection[]{});
	}
	
	public static IDocumentFormatSection createSection(
			String sectionName,
			IDocumentFormatFieldBase[] sectionFields,
			int pageHeight, 
			int pageWidth, 
			ESectionType sectionType,
			boolean isPageLeadSection,
			boolean printSectionBodyOnSubpages,
			IDocumentFormatSection[] subsections) {
		
		return new TDocumentFormatSection(sectionName, sectionFields, pageHeight, pageWidth, sectionType, isPageLeadSection, printSectionBodyOnSubpages, subsections);
	}

	public static IDocumentFormatFieldTextStatic createTextStatic(
			String text, 
			Point position, 
			EDocFieldAnchorType anchor,			
			TFont font, 
			int width, 
			EDocFormatTextJustify justify) {
		
		// A static field carries its literal text and an empty reference.
		return (instance.new TFieldText(ftStaticText, text, "", position, anchor, font, width, justify));
	}
	
	public static IDocumentFormatFieldText createTextDynamic(
			String reference, 
			Point position, 
			EDocFieldAnchorType anchor, 
			TFont font, 
			int width, 
			EDocFormatTextJustify justify) {
		
		// The mirror of a static field: text stays empty and the reference holds the name used to
		// look up the value.
		return (instance.new TFieldText(ftDynamicText, "", reference, position, anchor, font, width, justify));
	}
	
	public static IDocumentFormatFieldTextStatic createCopyName(
			Point position, 
			EDocFieldAnchorType anchor, 
			TFont font, 
			int width, 
			EDocFormatTextJustify justify) {
		
		// Copy name, page number and page count carry neither text nor reference, so only the
		// field type distinguishes them.
		return (instance.new TFieldText(ftCopyName, "", "", position, anchor, font, width, justify));
	}
	
	public static IDocumentFormatFieldTextStatic createPageNo(
			Point position, 
			EDocFieldAnchorType anchor, 
			TFont font, 
			int width, 
			EDocFormatTextJustify justify) {
		
		return (instance.new TFieldText(ftPageNo, "", "", position, anchor, font, width, justify));
	}
	
	public static IDocumentFormatFieldTextStatic createPageCount(
			Point position, 
			EDocFieldAnchorType anchor, 
			TFont font, 
			int width, 
			EDocFormatTextJustify justify) {
		
		return (instance.new TFieldText(ftPageCount, "", "", position, anchor, font, width, justify));
	}
	
	public static IDocumentFormatFieldLine createLine(Point p1, Point p2, int width) {
		
		// The width argument becomes the line's thickness, not a horizontal extent.
		return (instance.new TFieldLine(p1, p2, width));
	}
	
	public static IDocumentFormatFieldBoxLine createBox(int x, int y, int width, int height, int lineWidth, EDocFieldAnchorType anchor) {

		// Two Points carry the geometry. For example, createBox(10, 20, 100, 50, 2, atLeftTop)
		// gives position (10,20), size (100,50) with width in x and height in y, and thickness 2.
		Point position = new Point(x, y);
		Point size = new Point(width, height);
		
		return (instance.new TFieldBox(position, size, lineWidth, anchor));		
	}
	
	// metoda tworzy instancje danych ttypu template
	
	public static IDocumentPrintData createTemplateData() {
			
		// For example, getField("head", "NIP") yields "@NIP" and getFieldRepeatable yields "%NIP".
		// Repetition is 1 on both axes, so each section appears once, every subsection is visible,
		// and images are null.
		return new IDocumentPrintData() {
			@Override
			public Object getImage(String section, String reference) {

				return null;
			}
			
			@Override
			public String getField(String section, String fieldReference) {
				
				return ("@"+fieldReference);
			}
			
			@Override
			public String getFieldRepeatable(String section, int blockIndex, int rowIndex, String fieldReference) {
				
				return ("%"+fieldReference);
			}
			
			@Override
			public int getSectionRepetitionY(String sectionName) {
				
				return (1);
			}
			
			@Override
			public int getSectionRepetitionX(String sectionName) {
				
				return (1);
			}

			@Override
			public boolean isSubsectionVisible(String sectionName) {
				
				return true;
			}
		};
	}
	
	public static IDocumentFormat readFormatFromFile(int formatId) throws EDocumentPrintingException, SAXException, IOException {
		
		// Builds a fresh TFormatFileSaving on each call, so no reader state carries between loads;
		// its exceptions pass straight to the caller.
		return new TFormatFileSaving().readFormatFromFile(formatId);
	}
	
	public static void readFormatFromFile(IDocumentFormat documentFormat) {
		
	}

	//-----------------------------------------------------------------------------------------------------------
	//	TFieldBox - prostokąt
	//-----------------------------------------------------------------------------------------------------------
	private class TFieldBox implements IDocumentFormatFieldBoxLine {

		/**
		 * The anchor point of the box. dimension holds width in x and height in y, as packed by
		 * createBox.
		 */
		private final Point position;
		private final Point dimension;
		private final int thickNess;
		private final EDocFieldAnchorType anchor;
		
		//-------------------------------------------------------------------------------------------------------
		// implementacja funkcji interfejsu IDocumentFormatFieldBoxLine
		
		@Override
		public Point getSize() {
			
			return (dimension);
		}
		
		@Override
		public int getThickness() {
			
			return (thickNess);
		}
		
		@Override
		public EDocFieldAnchorType getAnchor() {
			
			return (anchor);
		}

		//-------------------------------------------------------------------------------------------------------
		// implementacja funkcji interfejsu IDocumentFormatFieldBase
		
		@Override
		public Point getPosition() {
			
			return (position);
		}
		
		@Override
		public EDocFormatFieldType getType() {
			
			return (ftBoxLine);
		}
		
		@Override
		public Object getColor() {
			
			// Color.BLACK is an int colour constant; returning it as Object boxes it to an
			// Integer.
			return (Color.BLACK);
		}
		
		@Override
		public String getFieldDynamicReference() {
			
			// A box shows no data, so it has no reference to resolve.
			return ("");
		}
		
		//-------------------------------------------------------------------------------------------------------
		// konstruktor prywatny
		
		private TFieldBox(Point position, Point dimension, int thickness, EDocFieldAnchorType anchor) {
			
			super();
			this.position = position;
			this.dimension = dimension;
			this.thickNess = thickness;
			this.anchor = anchor;
		}
	}
	
	//-----------------------------------------------------------------------------------------------------------
	//	TFieldLine - linia
	//-----------------------------------------------------------------------------------------------------------
	
	private class TFieldLine implements IDocumentFormatFieldLine {

		/**
		 * pStart also serves as the field position returned by getPosition.
		 */
		private final Point pStart;
		private final Point pEnd;
		private final int thickNess;
		
		//---------------------------------------------------------------------------------------------------------
		// implementacja funkcji interfejsu IDocumentFormatFieldLine
		
		@Override
		public Point getPositionEnd() {
			
			return (pEnd);
		}
		
		// the anchor follows the direction from the start point to the end point
		@Override
		public EDocFieldAnchorType getAnchor() {
			
			// The first test that matches wins, so ties go to the earlier branch. (5,0)→(5,10)
			// gives atLeftTop, (0,0)→(10,-5) fails the first test and gives atLeftBottom, and
			// (10,10)→(0,0) reaches atRightBottom.
			int startX = pStart.x;
			int startY = pStart.y;
			int endX = pEnd.x;
			int endY = pEnd.y;
			
			if (startX <= endX && startY <= endY)
				return (atLeftTop);
			if (startX <= endX && startY >= endY)
				return (atLeftBottom);
			if (startX >= endX && startY <= endY)
				return (atRightTop);
			if (startX >= endX && startY >= endY)
				return (atRightBottom);
			
			return (atLeftTop);
		}

		//---------------------------------------------------------------------------------------------------------
		// implementacja funkcji interfejsu IDocumentFormatFieldBase
		
		@Override
		public Point getPosition() {
			
			// The start point, not the corner picked out by getAnchor.
			return (pStart);
		}
		
		@Override
		public EDocFormatFieldType getType() {
			
			return (ftLine);
		}
		
		@Override
		public int getThickness() {
			
			return (thickNess);
		}
		
		@Override
		public Object getColor() {
			
			return (Color.BLACK);
		}
		
		@Override
		public String getFieldDynamicReference() {
			
			return ("");
		}
		
		//---------------------------------------------------------------------------------------------------------
		// konstruktor prywatny
		
		private TFieldLine(Point pStart, Point pEnd, int thickness) {
			
			super();
			this.pStart = pStart;
			this.pEnd = pEnd;
			this.thickNess = thickness;
		}
	}

	//-----------------------------------------------------------------------------------------------------------
	//	TFieldText - pole typu tekst
	//-----------------------------------------------------------------------------------------------------------
	
	private class TFieldText implements IDocumentFormatFieldTextStatic {
				
		/**
		 * One class serves all five text kinds; type decides whether text, reference or neither is
		 * filled.
		 */
		private final EDocFormatFieldType type;
		private final String text;
		private final String reference;
		private final Point position;
		private final EDocFieldAnchorType anchor;
		private final int width;
		private final EDocFormatTextJustify justify;
		private final TFont font;

		//-------------------------------------------------------------------------------------------------------
		// implementacja funkcji interfejsu IDocumentFormatFieldText
		
		@Override
		public String getFieldValue() {
			
			// The literal text, which is empty for every kind except static text.
			return (text);
		}
		
		@Override
		public TFont getFont() {
			
			return (font);
		}
		
		@Override
		public EDocFieldAnchorType getAnchor() {
			
			return (anchor);
		}

		//-------------------------------------------------------------------------------------------------------
		// implementacja funkcji interfejsu IDocumentFormatFieldBase
		
		@Override
		public String getFieldDynamicReference() {
			
			// Empty for every kind except dynamic text, where it names the data field.
			return (reference);
		}
		
		@Override
		public Point getPosition() {
			
			return (position);
		}
		
		@Override
		public EDocFormatFieldType getType() {
			
			return (type);
		}
		
		@Override
		public int getWidth() {
			
			return (width);
		}
		
		@Override
		public EDocFormatTextJustify getJustify() {
			
			return (justify);
		}
		
		@Override
		public Object getColor() {
			
			// The same fixed black as the line and box fields.
			return (Color.BLACK);
		}

		//-------------------------------------------------------------------------------------------------------
		// konstruktor prywatny
		
		private TFieldText(
				EDocFormatFieldType type, 
				String text, 
				String reference, 
				Point position,
				EDocFieldAnchorType anchor,
				TFont font, 
				int width, 
				EDocFormatTextJustify justify) {
			
			// Points and the font are kept as the references passed in, so a caller that later
			// changes one of those Points changes this field too.
			super();
			this.type = type;
			this.text = text;
			this.reference = reference;
			this.position = position;
			this.anchor = anchor;
			this.width = width;
			this.justify = justify;
			this.font = font;
		}
	}
}
