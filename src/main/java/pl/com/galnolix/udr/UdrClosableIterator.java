/*
 * Declares a closable cursor: next advances and reports whether a value exists, and
 * getCurrentValue reads that value.
 */
package pl.com.galnolix.udr;

public interface UdrClosableIterator {

    public void close();

    public UdrStruct getCurrentValue() throws UdrException;

    public boolean next() throws UdrException;

    /**
     * Zwraca wyrażenie sql.
     */
    public String getSql();
}
