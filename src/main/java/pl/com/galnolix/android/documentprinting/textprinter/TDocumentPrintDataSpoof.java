/*
 * Supplies empty print data: every field and repeatable cell reads as an empty string, no image is
 * returned, each section repeats once across and once down, and every subsection is hidden.
 * TTextPrinter.printTest fills the test template from it.
 */
package pl.com.galnolix.android.documentprinting.textprinter;

import pl.com.galnolix.documentprinting.interfaces.IDocumentPrintData;

public class TDocumentPrintDataSpoof implements IDocumentPrintData {
    @Override
    public String getField(String fieldId, String subSectionPath) {
        return "";
    }

    @Override
    public String getFieldRepeatable(String sectionName, int rowIndex, int columnIndex, String fieldName) {
        return "";

    }

    @Override
    public Object getImage(String id, String additionalParams) {
        return null;
    }

    @Override
    public int getSectionRepetitionX(String sectionName) {
        return 1;
    }

    @Override
    public int getSectionRepetitionY(String sectionName) {
        return 1;
    }

    @Override
    public boolean isSubsectionVisible(String subSectionName) {
        return false;
    }
}
