/*
 * Holds one section of a text print format: its type, its name, and the text of its lines.
 * createFromXML reads the type and name from the element's attributes and collects the value of
 * each "line" child in document order.
 */
package pl.com.galnolix.android.documentprinting.matrixprinter;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

import pl.com.galnolix.documentprinting.interfaces.EDocumentPrintingException;
import pl.com.galnolix.documentprinting.interfaces.IDocumentFormatSection;
import pl.com.galnolix.documentprinting.matrixprinter.IMatrixFormatSection;
import pl.com.galnolix.utilities.xml.IXMLElement;

class TMatrixFormatSection implements IMatrixFormatSection {

	private final IDocumentFormatSection.ESectionType sectionType;
	private final String sectionName;
	private final String[] lines;

	private TMatrixFormatSection(IDocumentFormatSection.ESectionType sectionType, String sectionName, String[] lines) {
		super();
		this.sectionType = sectionType;
		this.sectionName = sectionName;
		this.lines = lines;
	}

	static TMatrixFormatSection createFromXML(IXMLElement xml) throws EDocumentPrintingException {
		Attributes atts = xml.getAttributes();
		// The match is case-sensitive; an unknown name throws IllegalArgumentException and a
		// missing attribute throws NullPointerException, and neither is caught here.
		IDocumentFormatSection.ESectionType sectionType = IDocumentFormatSection.ESectionType.valueOf(atts.getValue("type"));
		// SAX Attributes returns null when the attribute is absent, so the section name may be
		// null.
		String sectionName = atts.getValue("name");

		List<String> ls = new ArrayList<String>();
		for (IXMLElement element: xml.getSubelements()) {
			// Other children are ignored, and a section with no "line" children yields an empty
			// array.
			if (element.getName().equals("line")) {
				ls.add(element.getValue());
			}
		}
		String[] lines = ls.toArray(new String[ls.size()]);
		
		return new TMatrixFormatSection(sectionType, sectionName, lines);
	}

	@Override
	public IDocumentFormatSection.ESectionType getSectionType() {
		return sectionType;
	}

	@Override
	public String getSectionName() {
		return sectionName;
	}

	@Override
	public String[] getLines() {
		// The internal array is returned directly, not a copy.
		return lines;
	}
	
}
