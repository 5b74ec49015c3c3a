package pl.com.galnolix.configurable;

import java.util.Collection;
import java.util.HashMap;
import java.util.logging.Level;

import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.configurable.IConfigurableDeviceBase.EDeviceBase;
import pl.com.galnolix.configurable.IDeviceConfigProvider.DeviceType;
import pl.com.galnolix.eventlog.EventJournalFactory;
import pl.com.galnolix.eventlog.IEventJournal;

public abstract class AbstractDeviceController<D extends IConfigurableDeviceBase> {

	protected IEventJournal eventJournal = null;

	protected HashMap<Integer, D> hDevices = new HashMap<Integer, D>();
	/**
	 * Counts instances created per driver class, checked against getInstanceMaxCount.
	 */
	private HashMap<String, Integer> workDeviceCount = new HashMap<String, Integer>();

	protected ISIngleSectionConfigParams singleSection = null;

	protected IDeviceConfigProvider provider = null;

	protected DeviceType type = null;

	protected String workdir = null;

	protected boolean serialization = false;
	
	
	public AbstractDeviceController(DeviceType type, ISIngleSectionConfigParams singleSection, IDeviceConfigProvider provider, String workdir, IEventJournal eventJournal)
	{
		this.type = type;
		this.singleSection = singleSection;
		this.provider = provider;
		this.workdir = workdir;
		this.eventJournal = eventJournal;
		
		// The symbol must not be null. A non-empty symbol wraps the given journal in a
		// type-specific one, and every shown DeviceType has one.
		String typeDependentEventJournalSymbol = type.getTypeDependentEventJournalSymbol();
		if(typeDependentEventJournalSymbol.length() > 0)
		{
			this.eventJournal = EventJournalFactory.createTypeDependentEventJournal(typeDependentEventJournalSymbol, eventJournal);
		}
	}

	public void initialize()
	{
		createAndStartDevice();
	}
	
	public boolean isSerialization() {
		return serialization;
	}

	public void setSerializationOk() {
		this.serialization = true;
	}

	public void dispose()
	{
		for (D base : hDevices.values()) {
			base.dispose();
		}
	}

	public IEventJournal getLog()
	{
		return this.eventJournal;
	}

	public Collection<D> getWorkingDevice()
	{
		// This is the map's live values view, so later insert and remove calls show through it.
		return hDevices.values();
	}

	/**
	 * Tworzy i startuje wszystkie skonfigurowane urządzenia
	 */
	private void createAndStartDevice()
	{
		for (IDeviceConfigProvider.IDeviceDescription desc : provider.getDevices(type)) {
			String currentType = desc.getClassName();
			int workCount = getInstanceMaxCount(currentType);

			Integer count = workDeviceCount.get(currentType);
			if (count == null) count = new Integer(0);
			// Only successful creations raise the count, so a failed driver does not use up the
			// limit.
			if (count.intValue() < workCount)
			{
				try {
					D vLCD = createDevice(currentType);
					vLCD.setId(desc.getId());
					// Keyed by id. A second description with the same id replaces the earlier
					// device but still counts toward the limit.
					hDevices.put(vLCD.getId(), vLCD);
					workDeviceCount.put(currentType, count.intValue() + 1);
				} catch (ClassNotFoundException e) {
					eventJournal.logEvent(Level.SEVERE, "Nie znaleziono klasy sterownika o nazwie: " + currentType, e);
				} catch (EDeviceBase e) {
					eventJournal.logEvent(Level.SEVERE, "Błąd podczas tworzenia sterownika o nazwie: " + currentType, e);
				} catch (Throwable e){
					eventJournal.logEvent(Level.SEVERE, "Nieznany błąd podczas tworzenia sterownika o nazwie: "
							+ currentType, e); 
	              }
			}
			else
			{
				eventJournal.logEvent(Level.WARNING, "Nie można wystartować urządzenia [" + currentType + "] przekroczono dozwoloną liczbę instancji -> ["
						+ workCount + "]");
			}
		}

		// Sparametryzowanie klas
		for (D base : hDevices.values()) {
			// Stored parameters are loaded into each device before its tools are set and it is
			// started. A device that fails to start stays in hDevices and is still disposed.
			ISingleParamDef[] currentParams = base.getConfigurable().getCfgParams();
			provider.readParams(base.getId(), base.getConfigurable().getCfgDeviceUniqueName(), currentParams);
			try {
				setDeviceTools(base);
				base.start();

			} catch (EDeviceBase e) {
				eventJournal.logEvent(Level.SEVERE, "Błąd podczas startu urządzenia", e); 
			}  catch (Throwable e){
				eventJournal.logEvent(Level.SEVERE, "Nieznany błąd podczas startu urządzenia", e); 
             }
		}
	}

	/**
	 * Usuwa urządzenie z kontrolera oraz jego parametry
	 * @param device
	 * @throws EDeviceBase
	 */
	public synchronized void remove(D device) throws EDeviceBase
	{
		// Parameters are deleted first. If deleteParams throws, the device stays in hDevices
		// and is disposed with the controller.
		provider.deleteParams(device.getId(), device.getConfigurable().getCfgDeviceUniqueName(), device.getConfigurable().getCfgParams());
		hDevices.remove(device.getId());
		device.dispose();
	}

	   /**
     * Wstawienie danych dla D w kontrolerze i u dostawcy konfiguracji
     */
    public synchronized void insert(String cfgClassName, D device) throws EDeviceBase
    {
        // Only devices with id 0 are inserted. Any other id is ignored without error.
        if (device.getId() == 0)
        {
            int newID = provider.insertParams(cfgClassName, device.getConfigurable().getCfgDeviceUniqueName(), device.getConfigurable()
                    .getCfgParams());


            device.setId(newID);

            try {
				setDeviceTools(device);
				device.start();
				// Added to the controller only after a successful start. An EDeviceBase is logged
				// and rethrown; other errors are logged and rethrown wrapped, and the parameters
				// stay stored with the provider.
				hDevices.put(device.getId(), device);
			} catch (EDeviceBase e) {
				eventJournal.logEvent(Level.SEVERE, "Błąd podczas startu urządzenia", e);
				
			 	throw e;
			} catch (Throwable e) {
				eventJournal.logEvent(Level.SEVERE, "Nieznany błąd podczas startu urządzenia", e); 
				throw new RuntimeException(e);
			}

        }
    }
	
    /**
     * Writes parameters only. The running device is not restarted.
     */
    public synchronized void update(D device) throws EDeviceBase
    {
        provider.updateParams( device.getId(), device.getConfigurable().getCfgDeviceUniqueName(), device.getConfigurable().getCfgParams());
    }

	/**
	 * Tworzy nowy obiekt sterownika o podanej nazwie klasy.
	 * 
	 * @param aClassName
	 * @return utworzony sterownik D
	 * @throws ClassNotFoundException
	 * @throws java.lang.InstantiationException
	 * @throws java.lang.IllegalAccessException
	 * @throws EDeviceBase
	 *             
	 */
	public abstract D createDevice(String aClassName) throws EDeviceBase, ClassNotFoundException, InstantiationException, IllegalAccessException;

	/**
	 * @return Nazwy dostępnych sterowników
	 */
	public abstract String[] getAvailableDevices();

	/**
	 * @param aDeviceName nazwa sterownika
	 * @return maksymalna ilość instancji danego sterownika
	 */
	public abstract int getInstanceMaxCount(String aDeviceName);

	/**
	 * Ustawia narzędzia potrzebne urządzeniu przed jego startem.
	 * @param device
	 * @throws EDeviceBase
	 *                   
	 */
	public abstract void setDeviceTools(D device) throws EDeviceBase;

}
