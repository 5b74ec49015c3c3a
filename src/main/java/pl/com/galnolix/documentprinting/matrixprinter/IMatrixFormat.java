/*
 * Matrix print format: an array of copy names and its sections.
 */
package pl.com.galnolix.documentprinting.matrixprinter;

public interface IMatrixFormat {

    public String[] getCopies();
    
    public IMatrixFormatSection[] getSections();
}
