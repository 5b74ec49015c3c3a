package pl.com.galnolix.udr;

/**
 * Iterator po wierszach wyniku zapytania.
 */
public interface UdrIterator
{
	/**
	 * fetchRows calls close once the iterator runs out of rows or fails.
	 */
	public void close();
	public boolean hasNext();
	public UdrStruct next();
	public String getSql();
}
