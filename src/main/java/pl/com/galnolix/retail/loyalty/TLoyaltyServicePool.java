/*
 * Keeps registered loyalty services in a LinkedHashMap keyed by each service's unique name.
 * Iteration therefore follows registration order, and registering a second service with the same
 * name replaces the first one at its old position. Services can be looked up by name, by card
 * code, or as the first one able to open a default customer session, and dispose is passed on to
 * each of them. The two PC loyalty helpers look first for a service registered as "PcLoyalty",
 * then for one held inside the combined service registered under TManyLoyaltyService.NAME_MANY.
 */
package pl.com.galnolix.retail.loyalty;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Set;

import pl.com.galnolix.retail.loyalty.many.TManyLoyaltyService;
import pl.com.galnolix.retail.loyalty.pcl.TPCLoyaltyService;

/** zbiór zarejestrowanych usług lojalnościowych */
public class TLoyaltyServicePool implements ILoyaltyServicePool {

    private LinkedHashMap<String, ILoyaltyService> services = new LinkedHashMap<String, ILoyaltyService>();

    public TLoyaltyServicePool() {
        super();
    }

    @Override
    public void addService(ILoyaltyService service) {
        services.put(service.getNameUnique(), service);
    }

    @Override
    public ILoyaltyCustomerSession getFirstDefaultSession() throws ELoyaltyException {
        // Services are tried in registration order, and the first one whose
        // createDefaultCustomerSession does not throw wins. The order of addService calls thus
        // decides which session is returned, and the exception below is thrown only when every
        // service fails or none is registered.
        for (ILoyaltyService service : services.values()) {
            try {
                return service.createDefaultCustomerSession();
            } catch (ELoyaltyException ex) {
                // w braku sprawdzam inne obsługiwane serwisy
            }
        }

        throw new ELoyaltyException("Żaden z serwisów lojalnościowych nie obsługuje domyślnej sesji klienta");
    }

    @Override
    public ILoyaltyService getServiceByName(String name) {
        return services.get(name);
    }

    @Override
    public ILoyaltyService getServiceByCardCode(String codeRaw, boolean isHashed) {

        // A service can match only when isHashed is true. It must not read cards on its own pinpad
        // and must accept the code, and the first such service in registration order is returned.
        // With isHashed false the loop never returns, so the result is null.
        for (ILoyaltyService service : services.values()) {

            if (isHashed) {
                // jeśli przekazane dane są z czytnika kart, to "nie moim" serwisem
                // będzie taki, który obsługuje kartę fizycznie, a przekazane dane mają postać haszu
                if (!service.getPinpad().isCardReadingSupported() && service.isCardCodeSupported(codeRaw))
                    return service;
            }
        }

        return null;
    }

    @Override
    public String[] getRegisteredServicesNames() {
        Set<String> names = services.keySet();
        // The names are copied into a new array, so services added later do not show up in an
        // array already returned.
        return names.toArray(new String[names.size()]);
    }

    @Override
    public void dispose() {

        // wywołuję na zarejestrowanych serwisach metody dispose
        for (ILoyaltyService service : services.values()) {
            service.dispose();
        }
    }

    @Override
    public ILoyaltyService[] getRegisteredServices() {
        Collection<ILoyaltyService> values = services.values();
        return values.toArray(new ILoyaltyService[values.size()]);
    }

    @Override
    public boolean isPCLoyaltyServiceAvailable() {

        ILoyaltyService service = getServiceByName("PcLoyalty");
        if (service != null)
            return true;

        service = getServiceByName(TManyLoyaltyService.NAME_MANY);
        // The cast requires the service under NAME_MANY to be a TManyLoyaltyService; any other
        // class registered under that name throws ClassCastException here and in
        // getPCLoyaltyServiceAvailable.
        return service != null && ((TManyLoyaltyService) service).getPCLoyaltyService() != null;
    }

    @Override
    public TPCLoyaltyService getPCLoyaltyServiceAvailable() {

        ILoyaltyService service = getServiceByName("PcLoyalty");
        // Whatever is registered as "PcLoyalty" is cast to TPCLoyaltyService, so registering
        // another class under that name fails here.
        if (service != null)
            return (TPCLoyaltyService) service;

        service = getServiceByName(TManyLoyaltyService.NAME_MANY);
        if (service != null)
            return ((TManyLoyaltyService) service).getPCLoyaltyService();

        return null;
    }

}
