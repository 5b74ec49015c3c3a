/*
 * Checked exception that carries no fields or messages of its own.
 */
package pl.com.galnolix.android.commonexceptions;

public class EAbortedException extends Exception 
{
 	private static final long serialVersionUID = 1L;
}
