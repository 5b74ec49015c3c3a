package pl.com.galnolix.android.documentprinting.devices;

import java.util.LinkedList;

import pl.com.galnolix.documentprinting.interfaces.IDocumentFormatSection;

//sekcja strony w dokumencie
final class TDocumentPrinterBookPageSection {

	//podsekcje (jeżeli są)
	final LinkedList<TDocumentPrinterBookPageSubsection> subsections = new LinkedList<TDocumentPrinterBookPageSubsection>();

	//definicja sekcji z pliku definicji dokumentu
	final IDocumentFormatSection section;

	//pozycja sekcji w dokumencie
	final int indexY;

	//utwórz wpis w księdze dokumentu
	TDocumentPrinterBookPageSection(
		final IDocumentFormatSection section,
		final int sectionIndexY
	) {
		indexY = sectionIndexY;
		this.section = section;
	}

	//całkowita szerokość sekcji z subsekcjami
	int getTotalWidthFP() {
		//szerokość sekcji głównej
		int width = section.getWidth() < 0 ? 0 : section.getWidth();
		//dodaj szerokość podsekcji
		for (TDocumentPrinterBookPageSubsection sub : subsections) {
			// A negative main width, meaning full page width, counts as 0. Subsection widths are
			// added as given, in format units, and callers convert the sum with fp_pp.
			width += sub.section.getWidth();
		}
		//podaj
		return width;
	}

}
