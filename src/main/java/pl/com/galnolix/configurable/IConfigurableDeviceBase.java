package pl.com.galnolix.configurable;

public interface IConfigurableDeviceBase {

	/**
	 * Checked failure of creating or starting a device. AbstractDeviceController logs it and goes
	 * on with the other devices.
	 */
	class EDeviceBase extends Exception
	{
		private static final long serialVersionUID = -7351311376725083420L;

		public EDeviceBase(String aMessage)
		{
			super(aMessage);
		}
		
		public EDeviceBase(String aMessage, Throwable aCause)
		{
			super(aMessage, aCause);
		}
		
	}


	void dispose();

	IConfigurableDevice getConfigurable();

	/**
	 * Id 0 marks a device not yet stored. insert assigns the id returned by the provider.
	 */
	int getId();

	void setId(int id);

    /**
     * warunki dla poprawnego startu metody Start
     * 1.  Poprzez wywołąnie metody getCfgParams() sprawdzić, czy urządzenie zwraca poprawnie parametry
     *  W razie niepowodzenia EDeviceBase
     * @throws EDeviceBase
     */
	void start() throws EDeviceBase;


}
