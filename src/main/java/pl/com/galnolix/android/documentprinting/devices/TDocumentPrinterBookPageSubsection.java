package pl.com.galnolix.android.documentprinting.devices;

import java.util.LinkedList;

import pl.com.galnolix.documentprinting.interfaces.IDocumentFormatSection;

//podsekcja (gdy sekcja jest wydrukowana z boku strony dokumentu)
final class TDocumentPrinterBookPageSubsection {

	//podsekcje tej podsekcji
	final LinkedList<TDocumentPrinterBookPageSubsection> subsections = new LinkedList<TDocumentPrinterBookPageSubsection>();

	//definicja podsekcji z pliku definicji dokumentu
	final IDocumentFormatSection section;

	//numer kolejnego przedstawienia podsekcji z boku dokumentu
	final int indexX;

	//utwórz wpis w księdze dokumentu
	TDocumentPrinterBookPageSubsection(
	    final IDocumentFormatSection subsection,
	    final int subsectionIndex
	) {
	    // indexX is passed as the data column when this subsection's dynamic fields are read. A
	    // lead repeated on a subpage gets 0.
	    indexX = subsectionIndex;
	    section = subsection;
	}
	
}
