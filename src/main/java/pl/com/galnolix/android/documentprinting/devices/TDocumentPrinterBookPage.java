package pl.com.galnolix.android.documentprinting.devices;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.util.LinkedList;

import pl.com.galnolix.documentprinting.interfaces.IDocumentFormatFieldBase;
import pl.com.galnolix.documentprinting.interfaces.IDocumentFormatFieldBoxLine;
import pl.com.galnolix.documentprinting.interfaces.IDocumentFormatFieldLine;
import pl.com.galnolix.documentprinting.interfaces.IDocumentFormatFieldText;
import pl.com.galnolix.documentprinting.interfaces.IDocumentFormatFieldTextStatic;
import pl.com.galnolix.documentprinting.interfaces.IDocumentFormatSection;
import pl.com.galnolix.documentprinting.interfaces.IDocumentPrintData;

//strona dokumentu (1 arkusz wydruku)
final class TDocumentPrinterBookPage {

	//sekcje tej strony dokumentu
	private final LinkedList<TDocumentPrinterBookPageSection> sections = new LinkedList<TDocumentPrinterBookPageSection>();

	//nazwa kopii
	final String copyName;

	//strona dokumentu
	final int pageNo;

	//numer podstrony
	final int subPageNo;

	//parametry strony dokumentu
	final TDimension pageSizePP;

	//nadrzędna definicja dokumentu
	private final TDocumentPrinterBook book;

	//dane do wydruku
	private final IDocumentPrintData printData;

	//strona drukowana jako szablon (z szarymi ramkami)
	private final boolean asTemplate;

	//podstrony dla tej strony (wielokrotne wydruki treści z boku)
	private final LinkedList<TDocumentPrinterBookPage> subpages = new LinkedList<TDocumentPrinterBookPage>();

	//inicjalizacja strony dokumentu, sekcji i pól
	TDocumentPrinterBookPage(
		final TDimension savePageSize,
		final TDocumentPrinterBook saveBook,
		final IDocumentPrintData savePrintData,
		final int savePageNo,
		final int saveSubpageNo,
		final String saveCopyName,
		final boolean saveAsTemplate
	) {
		//zapamiętaj parametry
		pageSizePP = savePageSize;
		book = saveBook;
		printData = savePrintData;
		pageNo = savePageNo;
		copyName = saveCopyName;
		asTemplate = saveAsTemplate;
		subPageNo = saveSubpageNo;
	}

	//dodaj podstronę do tej strony
	void addSubpage(
			final TDocumentPrinterBookPage page
	) {
		subpages.add(page);
	}

	//dodaj sekcję do strony (także do jej podstron)
	void addSection(
		final IDocumentFormatSection section,
		final int sectionIndexY,
		final IDocumentPrintData printData
	) {
		// One entry is appended per call, even for a section with subsections. addSubsection
		// always writes into the last section, so this entry must exist before any subsection is
		// placed.
		final TDocumentPrinterBookPageSection bookPageSection = new TDocumentPrinterBookPageSection(section, sectionIndexY);
		sections.add(bookPageSection);
		// A section without subsections is shared by reference with every subpage added so far.
		// Each subpage therefore keeps the same rows as the main page. Subpages added after this
		// call don't receive it.
		if (section.getSubsections().length==0) {
			//kopiuj sekcję na podstrony (o ile istnieją, bo stąd mogą teraz być dodawane)
			for (TDocumentPrinterBookPage page : subpages){
				//wstaw dokładnie tę samą sekcję bez powielania jej subsekcji które jeszcze nie istnieją
				page.sections.add(bookPageSection);
			}
		}

		// Subsections are laid out sideways. For each repetition xEntry, every visible subsection
		// is placed beside the current page's last section while it still fits; otherwise it moves
		// to the next subpage. Subpages are used in list order, and asking for one past the end
		// makes LinkedList.get throw IndexOutOfBoundsException.
		if (section.getSubsections().length!=0) {
			//druk sekcji z subsekcjami zaczyna się na bieżącej stronie
			TDocumentPrinterBookPage page = this;
			//sekcja początkowa
			IDocumentFormatSection pageLead = null;
			// Pre-incremented before use, so the first overflow takes subpages.get(0).
			int nextSubpageNo = -1;
			//obsługa wielokrotnych wydruków sekcji z boku
			for (int xEntry = 0; xEntry<printData.getSectionRepetitionX(section.getName()); xEntry++) {
				//druk treści wiersza z boku strony
				for (int s = 0; s<section.getSubsections().length; s++){
					final IDocumentFormatSection subsection = section.getSubsections()[s];
					// A page-lead subsection is never placed where it appears. It is only
					// remembered, across all repetitions, and repeated at the start of each
					// subpage. Only a lead met before the overflowing subsection is repeated.
					if (subsection.isPageLeadSection()) {
						//zapamiętaj sekcję początkową
						pageLead = subsection;
					} else {
						if (printData.isSubsectionVisible(subsection.getName())) {
							// The width check looks at the last section of the current page. On a
							// subpage that is the placeholder added on overflow. On overflow the
							// subpage first gets a TNullSection as tall as this section, so its
							// rows line up with the main page. Then it gets the remembered lead
							// with index 0, and then this subsection.
							if (page.isPlaceForNextSubsection(book.fp_pp(subsection.getWidth()))) {
								//sekcja zmieści się na bieżącej stronie
								page.addSubsection(subsection, xEntry);
							} else {
								//sekcja nie zmieści się na bieżącej stronie, przejdź na podstronę
								page = subpages.get(++nextSubpageNo);
								//pozostaw pustą przestrzeń drukując pustą sekcję o tej samej wysokości
								page.addSection(new TNullSection(bookPageSection.section.getHeight()), sectionIndexY, printData);
								//dodaj sekcję początkową, jeżeli istnieje
								if (pageLead!=null)
									page.addSubsection(pageLead, 0);
								//dodaj bieżącą sekcję jako pierwszą na tej podstronie
								page.addSubsection(subsection, xEntry);
							}
						}
					}
				}
			}
		}

	}

	//dodaj subsekcję do bieżącej sekcji
	private void addSubsection(
	    final IDocumentFormatSection section,
	    final int repeatableSubsectionIndexX
	) {
	    // Precondition: at least one section was added, else get(-1) throws. Subsections always
	    // attach to the most recently added section.
	    sections.get(sections.size()-1).subsections.add(new TDocumentPrinterBookPageSubsection(section, repeatableSubsectionIndexX));
	    		
	}
	
	
	//całkowita wysokość sekcji DO WYDRUKU na bieżącej stronie (w jednostkach wydruku)
	int getAllSectionsHeightPP() {
		//policz
		int sectionsHeightPP = 0;
		// Includes every section, the page footer too, in print units. drawSection relies on this
		// total to push the footer down.
		for (final TDocumentPrinterBookPageSection section : sections) {
			//dodaj wysokość sekcji
			sectionsHeightPP += book.fp_pp(section.section.getHeight());
		}
		return sectionsHeightPP;
	}

	//czy po dotychczasowych sekcjach zostaje na stronie miejsce na sekcję o podanej wysokości (w jednostkach wydruku)? (TAK/NIE)
	boolean isPlaceForNextSection(
		final int nextSectionHeightPP
	) {
		// The comparison is strict, so a section that would fill the page exactly doesn't fit.
		// With 700 used and 142 next on an 842-high page the answer is false.
		return getAllSectionsHeightPP()+nextSectionHeightPP<pageSizePP.getHeight();
	}

	//czy jest miejsce dla nastepnej subsekcji
	private boolean isPlaceForNextSubsection(
			final int nextSectionWidthPP //jednostki wydruku
	) {
		// With no section yet there is nothing to attach a subsection to, so report no room.
		if (sections.size()==0)
			return false;
		final TDocumentPrinterBookPageSection bookPageSection =
				sections.get(sections.size()-1);
		// The total width is in format units and is converted once before the strict comparison
		// with the page width. A negative main-section width counts as 0 here.
		return book.fp_pp(bookPageSection.getTotalWidthFP())+nextSectionWidthPP<pageSizePP.getWidth();
	}

	//wydrukuj sekcję strony
	void drawPage(
		final Canvas canvas, //kanał wydruku
		final Paint paint    //kredki
	) {
		// Template mode outlines the whole page in light grey before any section.
		if (asTemplate) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(0xFFCCCCCC);
			canvas.drawRect(0,0,pageSizePP.getWidth(), pageSizePP.getHeight(), paint);
		}

		//wydrukuj wszystkie sekcje strony
		//--------------------------------

		//drukuj sekcję i podsekcje
		for (final TDocumentPrinterBookPageSection bookPageSection : sections) {//rozpocznij wydruk strony

			//-------------------
			//druk sekcji
			//-------------------

			int xTranslation = 0;

			//przygotuj wydruk sekcji
			drawSection(
				canvas,
				paint,
				bookPageSection.section,
				0,
				bookPageSection.indexY
			);

			//drukuj podsekcje
			if (bookPageSection.subsections.size()>0) {

				//przesun ekran
				final int sectionWidthPP = book.fp_pp(bookPageSection.section.getWidth());
				// The origin moves right past the main section, so each subsection draws at local
				// x=0. xTranslation records the total shift. After the row, the canvas moves back
				// by it and down by the section height, so the next section starts at x=0 one row
				// lower.
				canvas.translate(sectionWidthPP,0);
				xTranslation += sectionWidthPP;

				for (TDocumentPrinterBookPageSubsection bookPageSubsection : bookPageSection.subsections){
					//drukuj podsekcję na bieżącej stronie

					//drukuj sekcję
					drawSection(
						canvas,
						paint,
						bookPageSubsection.section,
						bookPageSubsection.indexX,
						bookPageSection.indexY
					);

					//przesun ekran
					final int subsectionWidthPP = book.fp_pp(bookPageSubsection.section.getWidth());
					canvas.translate(subsectionWidthPP,0);
					xTranslation += subsectionWidthPP;

				}

			}

			//przesun ekran
			canvas.translate(-xTranslation,book.fp_pp(bookPageSection.section.getHeight()));

		}

	}

	//wydrukuj sekcję strony
	void drawPagetoPdf(
			final Canvas canvas, //kanał wydruku
			final Paint paint    //kredki
	) {
		// Same layout pass as drawPage; TPdfPrinter calls this one.
		if (asTemplate) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(0xFFCCCCCC);
			canvas.drawRect(0,0,pageSizePP.getWidth(), pageSizePP.getHeight(), paint);
		}

		//wydrukuj wszystkie sekcje strony
		//--------------------------------

		//drukuj sekcję i podsekcje
		for (final TDocumentPrinterBookPageSection bookPageSection : sections) {//rozpocznij wydruk strony

			//-------------------
			//druk sekcji
			//-------------------

			int xTranslation = 0;

			//przygotuj wydruk sekcji
			drawSection(
					canvas,
					paint,
					bookPageSection.section,
					0,
					bookPageSection.indexY
			);

			//drukuj podsekcje
			if (bookPageSection.subsections.size()>0) {

				//przesun ekran
				final int sectionWidthPP = book.fp_pp(bookPageSection.section.getWidth());
				canvas.translate(sectionWidthPP,0);
				xTranslation += sectionWidthPP;

				for (TDocumentPrinterBookPageSubsection bookPageSubsection : bookPageSection.subsections){
					//drukuj podsekcję na bieżącej stronie

					//drukuj sekcję
					drawSection(
							canvas,
							paint,
							bookPageSubsection.section,
							bookPageSubsection.indexX,
							bookPageSection.indexY
					);

					//przesun ekran
					final int subsectionWidthPP = book.fp_pp(bookPageSubsection.section.getWidth());
					canvas.translate(subsectionWidthPP,0);
					xTranslation += subsectionWidthPP;

				}

			}

			//przesun ekran
			canvas.translate(-xTranslation,book.fp_pp(bookPageSection.section.getHeight()));

		}

	}

	//wydrukuj pojedynczą sekcję dokumentu
	private void drawSection(
		final Canvas canvas,                  //kanał wydruku
		final Paint paint,                    //kredki
		final IDocumentFormatSection section, //definicja sekcji
		final int repeatableSubsectionIndexX, //jeżeli wydruk subsekcji, to jej indeks, w pozostałych przypadkach 0
		final int sectionIndexY               //indeks sekcji w dokumencie
	) {

		//szerokość bieżącej sekcji
		final int sectionWidthPP = section.getWidth()<0 ? pageSizePP.getWidth() : book.fp_pp(section.getWidth());

		//jeżeli stopka strony, to dosuń do dolnej krawędzi
		if (section.getSectionType()==IDocumentFormatSection.ESectionType.PageFooter) {
			//teoretyczna wysokość wszystkich sekcji strony
			int sectionsHeightPP = getAllSectionsHeightPP();
			//przesunięcie ekranu o wysokość brakującą do uzyskania wymaganej wysokości strony
			canvas.translate(0,pageSizePP.getHeight() - sectionsHeightPP);
			// The footer shift is never undone. With an 842-high page and sections totalling 600,
			// the footer moves 242 further down. Its bottom then meets the page edge only if no
			// section follows it.
			if (asTemplate) {
				//ramka stopki
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(0xFFCCCCCC);
				canvas.drawRect(0,0,sectionWidthPP, book.fp_pp(section.getHeight()), paint);
			}
		}

		// A negative section width means the frame spans the whole page width.
		if (asTemplate) {
			//ramka sekcji
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(0xFFCCCCCC);
			canvas.drawRect(0,0,sectionWidthPP, book.fp_pp(section.getHeight()), paint);
		}

		// Frames above are drawn on every page. Field contents print only on the main page
		// (subPageNo 0), or on subpages when the section asks for it.
		if (subPageNo==0 || section.printSectionBodyOnSubpages()) {
			//pola sekcji drukowane na stronie głównej lub gdy sekcja ma być drukowana na podstronach

			//drukuj pola sekcji
			for (final IDocumentFormatFieldBase field : section.getFields()) {

				// Each case checks the field's interface before casting. A field whose type and
				// interface disagree, or whose type isn't listed, draws nothing.
				switch (field.getType()) {

					case ftBoxLine:
						//rysuj linię obwiedni
						if (field instanceof IDocumentFormatFieldBoxLine) {
							drawBoxLine(
									canvas,
									paint,
									(IDocumentFormatFieldBoxLine) field
							);
						}
						break;

					case ftLine:
						//rysuj linię
						if (field instanceof IDocumentFormatFieldLine) {
							drawLine(
									canvas,
									paint,
									(IDocumentFormatFieldLine) field
							);
						}
						break;

					case ftStaticText: {
						//tekst stały
						if (field instanceof IDocumentFormatFieldTextStatic) {
							final String fieldValue = ((IDocumentFormatFieldTextStatic) field).getFieldValue();
							drawString(
									canvas,
									paint,
									(IDocumentFormatFieldText) field,
									fieldValue
							);
						}
					}
					break;

					case ftDynamicText: {
						//tekst dynamiczny

						if (field instanceof IDocumentFormatFieldText) {

							//sekcja powtarzalna?
							final String fieldValue;
							// Table lines read the cell at row sectionIndexY and column
							// repeatableSubsectionIndexX. Table headers and footers always read
							// row 0. Other sections read single fields by section name.
							if (section.getSectionType() == IDocumentFormatSection.ESectionType.TableLine) {
								//tak, pobierz konkretną komórkę (indeksy)
								fieldValue = printData.getFieldRepeatable(
										section.getName(),
										sectionIndexY,
										repeatableSubsectionIndexX,
										field.getFieldDynamicReference()
								);
							} else if ((section.getSectionType() == IDocumentFormatSection.ESectionType.TableHeader) ||
									(section.getSectionType() == IDocumentFormatSection.ESectionType.TableFooter)) {
								//pobierz dane sekcji powtarzalnej
								fieldValue = printData.getFieldRepeatable(
										section.getName(),
										0,
										repeatableSubsectionIndexX,
										field.getFieldDynamicReference()
								);
							} else {
								//pobierz nagłówek/stopkę dokumentu
								fieldValue = printData.getField(
										section.getName(),
										field.getFieldDynamicReference()
								);
							}
							drawString(
									canvas,
									paint,
									(IDocumentFormatFieldText) field,
									fieldValue
							);
						}

					}
					break;

					case ftCopyName:
						//nazwa kopii
						if (field instanceof IDocumentFormatFieldTextStatic) {
							final String fieldValue = copyName;
							drawString(
									canvas,
									paint,
									(IDocumentFormatFieldText) field,
									fieldValue
							);
						}
						break;

					case ftPageNo:
						//numer strony
						if (field instanceof IDocumentFormatFieldTextStatic) {
							final String fieldValue;
							// A plain number is used only when the page neither has subpages nor
							// is one. Otherwise a letter suffix follows: subPageNo 0 gives "3A",
							// 25 gives "3Z", 26 gives "3AA" ('@'+1 is 'A'), and 27 gives "3AB".
							if ((subpages.size()==0) && (subPageNo==0)) {
								fieldValue = String.valueOf(pageNo);
							} else {
								//strona ma podstrony, podaj oznaczenie podstrony
								//1) część liczbowa
								//2) część literowa
								final int letterIndex = subPageNo % 26;
								final int letterPrefix = subPageNo / 26;
								if (letterPrefix==0) {
									fieldValue = String.format("%d%c", pageNo, (char)('A'+letterIndex));
								} else {
									fieldValue = String.format("%d%c%c", pageNo, (char)('@'+letterPrefix), (char)('A'+letterIndex));
								}
							}
							drawString(
									canvas,
									paint,
									(IDocumentFormatFieldText) field,
									fieldValue
							);
						}
						break;

					case ftPageCount:
						//liczba stron dokumentu
						if (field instanceof IDocumentFormatFieldTextStatic) {
							final String fieldValue = (new Integer(book.getPagesCountOfOneCopy())).toString();
							drawString(
									canvas,
									paint,
									(IDocumentFormatFieldText) field,
									fieldValue
							);
						}
						break;

				}

			}

		}
	}

	//wydrukuj ramkę dokumentu
	private void drawBoxLine(
		final Canvas canvas,                       //kanał wydruku
		final Paint paint,                         //kredki
		final IDocumentFormatFieldBoxLine fieldLine//definicja pola z informacjami do wydruku
	) {
		//pobierz parametry
		final Point start = book.fp_pp((Point) fieldLine.getPosition());
		// Thickness is drawn as nested 1-unit outlines, each inset by 1 on every side, until the
		// thickness is reached or the box collapses. Thickness 3 on a 100×50 box draws four
		// outlines, down to 94×44.
		final TDimension size = book.fp_ppD((Point) fieldLine.getSize());
		final int thikness=book.fp_pp(fieldLine.getThickness());
		// The anchor is turned into the top-left corner before drawing.
		final Point realPos = calculateByAnchor(start,size,fieldLine.getAnchor());
		//rysuj linię
        int x = realPos.x, y = realPos.y, width = size.getWidth(), height = size.getHeight();
        //rysuj kolejne kontury aż do osiągnięcia zadanej grubości
        while ((width > 0) && (height > 0) && (x<=realPos.x + thikness) && (y<=realPos.y + thikness)) {
            if (width < 0) width = 0;
            if (height < 0) height = 0;
			paint.setColor((Integer) fieldLine.getColor());
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawRect(x, y, x + width, y + height, paint);
			x++;
			y++;
			width -= 2;
			height -= 2;
        }
	}

	//wydrukuj linię dokumentu
	private void drawLine(
			final Canvas canvas,                       //kanał wydruku
			final Paint paint,                         //kredki
			final IDocumentFormatFieldLine fieldLine   //definicja pola z informacjami do wydruku
	) {
		//pobierz parametry
		final Point start = book.fp_pp((Point) fieldLine.getPosition());
		final Point end = book.fp_pp((Point) fieldLine.getPositionEnd());
		//rysuj linię
		paint.setColor(0xFFCCCCCC);
		// Lines always use light grey, whatever the field says, with the paint's current style and
		// stroke width.
		canvas.drawLine(start.x, start.y, end.x, end.y, paint);
	}

	//wydrukuj tekst dokumentu
	private void drawString(
	    final Canvas canvas,                       //kanał wydruku
	    final Paint paint,                         //kredki
	    final IDocumentFormatFieldText fieldText,  //definicja pola z tekstem
	    final String fieldValue                    //tekst do wydrukowania
	) {
        //policz szerokość w jednostkach wydruku
        final int fieldWidthPP = book.fp_pp(fieldText.getWidth());

		// A fresh Paint per text field keeps this text's size, typeface and colour out of the
		// caller's paint.
		final Paint textPaint = new Paint();
		textPaint.setTextSize(((TFont)fieldText.getFont()).getSize());
		Rect textBounds = new Rect();
		textPaint.getTextBounds(fieldValue,0,fieldValue.length(),textBounds);
		Rect oneDigitBounds = new Rect();
		// The height of "1" serves as both the cell height and the baseline offset. The cell
		// height therefore depends only on font size, and descenders fall below the cell.
		textPaint.getTextBounds("1",0,1,oneDigitBounds);
		//szerokość i wysokość komórki
		final TDimension fieldDim = new TDimension(fieldWidthPP, oneDigitBounds.height());
		//współrzędne wyrónania komórki
		final Point fieldRealPos = calculateByAnchor(book.fp_pp((Point) fieldText.getPosition()),fieldDim,fieldText.getAnchor());
		//obetnij tekst tak, aby wszedł w szerokość pola
		String fieldValueShort = fieldValue;
		// The width test uses text bounds, but trimming uses measureText. Characters drop from the
		// end until the text fits or is empty, so the loop always ends. An empty value never
		// enters it.
		if (textBounds.width() > fieldWidthPP) {
			while (true) {
				//odcinaj znaki z końca pola dopóki będzie za szerokie
				fieldValueShort = fieldValueShort.substring(0, fieldValueShort.length()-1);
			    //policz nową szerokość
				if ((textPaint.measureText(fieldValueShort) <= fieldWidthPP) || fieldValueShort.length()==0)
				    //już mieści się w pole, wystarczy
					break;
			}
		}
		//gdzie zacząć pisać na ekranie tekst?
		int x; //w lewo, na środku
		// Left starts at the cell's x. Right ends the trimmed text at the cell's right edge. Any
		// other justification centres.
		switch (fieldText.getJustify()) {
			case Left:
				x = fieldRealPos.x;
				break;
			case Right:
				x = fieldRealPos.x + fieldDim.getWidth() - (int)textPaint.measureText(fieldValueShort);
				break;
			default:
				x = fieldRealPos.x + (fieldDim.getWidth() - (int)textPaint.measureText(fieldValueShort)) / 2;
				break;
		}
		//docelowa pozycja tekstu na ekranie
		final Point textPosition = new Point(x, fieldRealPos.y);

		// Template mode draws the red cell outline, the text bounds and a small cross at the
		// unanchored field position.
		if (asTemplate) {
			//rysuj linię orientacyjną
			textPaint.setStyle(Paint.Style.STROKE);
			textPaint.setColor(0xFFFF0000);
			canvas.drawRect(
				fieldRealPos.x,
				fieldRealPos.y,
				fieldRealPos.x + fieldDim.getWidth()-1,
				fieldRealPos.y + fieldDim.getHeight(),
				textPaint
			);
			//zaznacz prostokąt tetkstowy
			textPaint.setStyle(Paint.Style.STROKE);
			textPaint.setColor(Color.argb(0,0,0,0));
			canvas.drawRect(
				textPosition.x,
				textPosition.y,
				textPosition.x + textBounds.width()-1,
				textPosition.y + textBounds.height(),
				textPaint
			);
			//zaznacz pozycję krzyżykiem
			final Point fieldPos = book.fp_pp((Point) fieldText.getPosition());
			textPaint.setStyle(Paint.Style.STROKE);
			canvas.drawLine(fieldPos.x-1,fieldPos.y-1,fieldPos.x+1,fieldPos.y+1,textPaint);
			canvas.drawLine(fieldPos.x+1,fieldPos.y-1,fieldPos.x-1,fieldPos.y+1,textPaint);
			//ustaw kolor kredek
			textPaint.setColor(Color.WHITE);
		} else {
			//wypełnij prostokąt
			textPaint.setColor(Color.argb(0,0,0,0));
			textPaint.setStyle(Paint.Style.FILL);
			canvas.drawRect(
				fieldRealPos.x,
				fieldRealPos.y,
				fieldRealPos.x + fieldDim.getWidth(),
				fieldRealPos.y + fieldDim.getHeight(),
				textPaint
			);
			textPaint.setColor((Integer) fieldText.getColor());
		}
        //wydrukuj kawałek tekstu
        //------------------------
		textPaint.setTypeface((((TFont)fieldText.getFont()).getStyle()==2) ? Typeface.create("", Typeface.BOLD) : Typeface.create("", Typeface.NORMAL));
        // Baseline is the cell top plus the digit height, so digits sit inside the cell.
        canvas.drawText(
            fieldValueShort,
            x,
            textPosition.y+oneDigitBounds.height(),
            textPaint
        );
	}

	//przelicz współrzędne w zależności od wybranego punktu zaczepienia
	private Point calculateByAnchor(
		final Point start,
		final TDimension size,
		final IDocumentFormatFieldBase.EDocFieldAnchorType anchor
	) {
		Point retval;
		// Returns the top-left corner. For example, start (100,200), size 40×10 and atRightBottom
		// give (60,190). Any other anchor returns the start object itself, not a copy.
		switch (anchor) {
			case atRightBottom:
				retval = new Point(start.x - size.getWidth(), start.y - size.getHeight());
				break;
			case atLeftBottom:
				retval = new Point(start.x, start.y - size.getHeight());
				break;
			case atRightTop:
				retval = new Point(start.x - size.getWidth(), start.y);
				break;
			default:
				retval = start;
		}
		return retval;
	}

	/**
	 * Placeholder used on subpages: zero width, no fields, no subsections, Basic type. Only its
	 * height matters, keeping subpage rows aligned with the main page.
	 */
	private class TNullSection implements IDocumentFormatSection {

		private final IDocumentFormatFieldBase[] fields = new IDocumentFormatFieldBase[0];
		private final IDocumentFormatSection[] subsections = new IDocumentFormatSection[0];

		private final String name;
		private final int height;

		TNullSection(int height) {
			name = "autoNullSection";
			this.height = height;
		}

		@Override
		public IDocumentFormatFieldBase[] getFields() {
			return fields;
		}

		@Override
		public int getHeight() {
			return height;
		}

		@Override
		public ESectionType getSectionType() {
			return ESectionType.Basic;
		}

		@Override
		public IDocumentFormatSection[] getSubsections() {
			return subsections;
		}

		@Override
		public String getName() {
			return "autoNullSection";
		}

		@Override
		public int getWidth() {
			return 0;
		}

		@Override
		public boolean isPageLeadSection() {
			return false;
		}

		@Override
		public boolean printOddLineGreyed() {
			return false;
		}

		@Override
		public boolean printSectionBodyOnSubpages() {
			return false;
		}

	}

}
