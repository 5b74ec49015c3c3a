/*
 * Builds a text-printer format from an already parsed XML root element. It rejects files whose
 * fileVersion is newer than supported, splits the copies attribute on commas, and turns each
 * "section" child into a TMatrixFormatSection in document order. Every failure while reading
 * leaves the factory as an EDocumentPrintingException.
 */
package pl.com.galnolix.android.documentprinting.matrixprinter;

import java.util.ArrayList;
import java.util.List;

import pl.com.galnolix.documentprinting.interfaces.EDocumentPrintingException;
import pl.com.galnolix.documentprinting.matrixprinter.IMatrixFormat;
import pl.com.galnolix.documentprinting.matrixprinter.IMatrixFormatSection;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.xml.IXMLElement;

public class TMatrixFormat implements IMatrixFormat {

	/**
	 * Aktualny numer wersji struktury pliku XML opisującego zestaw danych do druku.
	 */
	private static final int CURRENT_FORMAT_FILE_VERSION = 1;

	private final String[] copies;
	private final TMatrixFormatSection[] sections;

	private TMatrixFormat(String[] copies,
			TMatrixFormatSection[] sections) {
		super();
		this.copies = copies;
		this.sections = sections;
	}

	public static TMatrixFormat createFromXML(IXMLElement xml) throws EDocumentPrintingException {
		try {

			// Sprawdzenie wersji formatu wydruku
			int version = Integer.valueOf(xml.getAttributes().getValue("fileVersion"));
			// Only versions above 1 are refused, so 0 or negative values pass; a missing attribute
			// makes Integer.valueOf throw NumberFormatException.
			if (version > CURRENT_FORMAT_FILE_VERSION) {
				throw new EDocumentPrintingException("Nieznana wersja formatu wydruku: " + version);
			}

			String[] copies = TTools.strSplit(xml.getAttributes().getValue("copies"), ",");

			List<TMatrixFormatSection> ls = new ArrayList<TMatrixFormatSection>();
			// Children with any other name are skipped, and section order follows the XML, so
			// getSections reflects document order.
			for (IXMLElement el: xml.getSubelements()) {
				if (el.getName().equals("section")) {
					ls.add(TMatrixFormatSection.createFromXML(el));
				}
			}
			TMatrixFormatSection[] sections = ls.toArray(new TMatrixFormatSection[ls.size()]);
			
			return new TMatrixFormat(copies, sections);
			
		} catch (Throwable e) {
			// Catching Throwable also catches the version exception thrown above, so that error
			// reaches callers as the cause of this one.
			throw new EDocumentPrintingException("Błąd odczytu formatu dokumentu", e);
		}
	}

	@Override
	public IMatrixFormatSection[] getSections() {
		// The stored array itself is returned, so changes a caller makes to it are seen by every
		// later caller.
		return sections;
	}

	@Override
	public String[] getCopies() {
		return copies;
	}

}
