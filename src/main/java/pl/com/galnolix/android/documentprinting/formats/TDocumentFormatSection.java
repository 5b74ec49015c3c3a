/*
 * Holds one section of a layout: its name, fields, height, width, type, two page flags and child
 * sections. All are set once in the constructor and returned exactly as stored. The arrays are not
 * copied, so the section shares them with whoever built it. printOddLineGreyed is fixed at false.
 */
package pl.com.galnolix.android.documentprinting.formats;

import pl.com.galnolix.documentprinting.interfaces.IDocumentFormatFieldBase;
import pl.com.galnolix.documentprinting.interfaces.IDocumentFormatSection;

final class TDocumentFormatSection implements IDocumentFormatSection {

	private final String name;
	private final IDocumentFormatFieldBase[] fields;
	private final int height;
	/**
	 * Holds -1 when the section was made by the short TDocumentFormatFactory.createSection.
	 */
	private final int width;
	private final ESectionType type;
	private final boolean isPageLeadSection;
	private final boolean printSectionBodyOnSubpages;
	private final IDocumentFormatSection[] subsections;
	
	TDocumentFormatSection(
			String name, 
			IDocumentFormatFieldBase[] fields, 
			int height, 
			int width, 
			ESectionType type, 
			boolean isPageLeadSection, 
			boolean printSubectionBodyOnSubpages, 
			IDocumentFormatSection[] subsections) {

		super();
		this.name = name;
		this.fields = fields;
		this.height = height;
		this.width = width;
		this.type = type;
		this.isPageLeadSection = isPageLeadSection;
		// The parameter is spelled printSubectionBodyOnSubpages but fills
		// printSectionBodyOnSubpages.
		this.printSectionBodyOnSubpages = printSubectionBodyOnSubpages;
		this.subsections = subsections;
	}
	
	@Override
	public String getName() {
	
		return (name);
	}

	@Override
	public IDocumentFormatFieldBase[] getFields() {

		return (fields);
	}

	@Override
	public int getHeight() {
		
		return (height);
	}

	@Override
	public ESectionType getSectionType() {

		return (type);
	}

	@Override
	public IDocumentFormatSection[] getSubsections() {
		
		// Never null when built by the short factory form, which passes an empty array; the long
		// form passes on whatever the caller supplied.
		return (subsections);
	}
	
	@Override
	public int getWidth() {

		return (width);
	}

	@Override
	public boolean isPageLeadSection() {
		
		return (isPageLeadSection);
	}
	
	@Override
	public boolean printSectionBodyOnSubpages() {
		
		return printSectionBodyOnSubpages;
	}

	@Override
	public boolean printOddLineGreyed() {

		// A constant; no constructor argument can switch greyed odd lines on.
		return (false);
	}
}
