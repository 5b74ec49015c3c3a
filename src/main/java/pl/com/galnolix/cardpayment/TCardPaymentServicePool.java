/*
 * Keeps payment services in a list held in sorted order and looks them up by name, ignoring case.
 * addService checks the single-service limit and name uniqueness before appending, then re-sorts
 * the list with the "Spoof" service first and the rest by description. getServiceByName and
 * addService both rely on findName. getRegisteredServices returns name/description snapshots in
 * list order, and disposeAll calls dispose on each service.
 */
package pl.com.galnolix.cardpayment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Obsluga puli serwisow platniczych
 */
class TCardPaymentServicePool implements ICardPaymentServicePool {
	/** czy mozliwe jest zglaszanie wielu aktywnych serwisow */
	private boolean locIsMultipleServicesAllowed = false;

	/** lista aktywnych w pamieci serwisow */
	private ArrayList<ICardPaymentService> locSrvTab = null;

	/**
	 * @see pl.com.galnolix.cardpayment.ICardPaymentServicePool#disposeAll()
	 */
	public void disposeAll() {
		// Only calls dispose; the services stay in the list afterwards, so lookups still return
		// them.
		for (int i = 0; i < locSrvTab.size(); i++) {
			locSrvTab.get(i).dispose();
		}
	}

	/**
	 * @see pl.com.galnolix.cardpayment.ICardPaymentServicePool#getServiceByName(java.lang.String)
	 * @throws ECardPaymentException if specified service can't found
	 */
	public ICardPaymentService getServiceByName(String aName)
			throws ECardPaymentException {

		// In single-service mode findName returns 0 for any name once one service is registered,
		// so every name resolves to that service.
		int idx = findName(aName);
		if (idx == -1)
			throw new ECardPaymentException(
					"Serwis płatniczy nie został znaleziony: " + aName);

		return locSrvTab.get(idx);
	}

	/**
	 * @see pl.com.galnolix.cardpayment.ICardPaymentServicePool#addService(pl.com.galnolix.cardpayment.ICardPaymentService)
	 */
	public void addService(ICardPaymentService aService)
			throws ECardPaymentException {

		// The single-service limit is checked before the duplicate-name check, so a second add in
		// that mode fails with the "only one" message even if the name differs.
		if (!locIsMultipleServicesAllowed && locSrvTab.size() > 0)
			throw new ECardPaymentException(
					"Dopuszczalny jest tylko jeden serwis płatniczy");
		else if (findName(aService.getName()) != -1)
			throw new ECardPaymentException(
					"Serwis płatniczy o podanej nazwie już istnieje: " + aService.getName());
		else {
			locSrvTab.add(aService);
			
			// sortuj serwisy wedlug opisow
			Collections.sort(locSrvTab, new Comparator<ICardPaymentService>() {
				@Override
				public int compare(ICardPaymentService service1, ICardPaymentService service2) {
					// Names are unique ignoring case, so at most one element matches "spoof" and
					// the two branches below never meet each other. Example: Spoof, "Zeta",
					// "alpha" sorts to Spoof, alpha, Zeta.
					String name1 = service1.getName();
					String name2 = service2.getName();
					String descr1 = service1.getDescription();
					String descr2 = service2.getDescription();

					// zawsze na szczycie serwis "Spoof"
					if (name1.equalsIgnoreCase("spoof")) {
						return -1;
					}
					else if (name2.equalsIgnoreCase("spoof")) {
						return +1;
					}

					// Case-insensitive description order, so "alpha" comes before "Zeta".
					return descr1.compareToIgnoreCase(descr2);
				}
			});
		}
	}

	/**
	 * @see pl.com.galnolix.cardpayment.ICardPaymentServicePool#getRegisteredServices()
	 */
	public ICardPaymentServiceInfo[] getRegisteredServices() {
		// A fresh array of info objects, so callers cannot change the pool's list through it.
		ICardPaymentServiceInfo srvInf[] = new ICardPaymentServiceInfo[locSrvTab.size()];

		for (int i = 0; i < locSrvTab.size(); i++) {
			ICardPaymentService elem = locSrvTab.get(i);

			srvInf[i] = new TLocServiceInfo(elem.getName(), elem.getDescription());
		}
		return srvInf;
	}

	// konstruktor
	public TCardPaymentServicePool(boolean aIsMultipleServicesAllowed) {
		locIsMultipleServicesAllowed = aIsMultipleServicesAllowed;
		locSrvTab = new ArrayList<ICardPaymentService>();
	}


	/**
	 * Znajdz serwis o zadanej nazwie
	 */
	private int findName(String aName) {
		// Returns -1 only when the name is missing in multi-service mode, or when the list is
		// empty.
		if (!locIsMultipleServicesAllowed && locSrvTab.size() > 0)
			return 0;
		else
			for (int i = 0; i < locSrvTab.size(); i++) {
				ICardPaymentService service = locSrvTab.get(i);
				if (service.getName().equalsIgnoreCase(aName))
					return i;
			}
		return -1;
	}	
	
	private class TLocServiceInfo implements ICardPaymentServiceInfo {
		private String locName="";
		private String locDescription="";
		
		public TLocServiceInfo(String aName, String aDescription) {
			// Copies the name and description into the info object when the snapshot is taken.
			locName = new String(aName);
			locDescription = new String(aDescription);
		}

		public String getDescription() {
			return locDescription;
		}
		public String getName() {
			return locName;
		}
	}	
}
