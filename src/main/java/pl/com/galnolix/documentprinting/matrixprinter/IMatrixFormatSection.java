/*
 * One matrix format section, tagged with a page-format section type, a name and text lines.
 */
package pl.com.galnolix.documentprinting.matrixprinter;

import pl.com.galnolix.documentprinting.interfaces.IDocumentFormatSection;

public interface IMatrixFormatSection {
    
    public IDocumentFormatSection.ESectionType getSectionType();
    
    public String getSectionName();
    
    public String[] getLines();
}
