package pl.com.galnolix.fiscalprinter;

import pl.com.galnolix.udr.UdrStruct;

/**
 * Interfejs obsługi drukarek fiskalnych, którego jedna instancja może być
 * wykorzystywana przez wiele różnych obiektów korzystających z drukowania.
 */
public interface IShareableFiscalPrinter {

	/**
	 * Unit of work for the shared printer: the request data plus a callback for messages or
	 * questions raised while it runs.
	 */
	public interface IShareableTask {

		public UdrStruct getData();

		public void notifyMessage(String aMessage, boolean aIsNotificationOrQuestion);
	}

	public UdrStruct executeCommand(IShareableTask aTask) throws EFiscalPrinterConfigException;

	public void close();
}
