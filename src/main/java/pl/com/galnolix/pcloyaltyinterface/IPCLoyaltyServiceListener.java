package pl.com.galnolix.pcloyaltyinterface;

import java.util.ArrayList;

import pl.com.galnolix.pcpos7dataexchange.base.IPosImportData;

/**
 * Callback side of the loyalty service. Incomplete-rule statuses arrive as the same
 * IRuleImportStatus type that writeWebRule returns.
 */
public interface IPCLoyaltyServiceListener {

    /**
     * Zwraca tag PCL
     * 
     * @return Tag PCL
     */
    String getPCLTag();
    
    /**
     * Przekazuje statusy importu niekompletnie zaimportowanych reguł
     * 
     * @param ruleImportStatuses statusy importu reguł
     */
    void importInCompletedRules(ArrayList<IPosImportData.IRuleImportStatus> ruleImportStatuses);

    /**
     * Informuje o zmianie statusu połączenia
     * 
     * @param isOnline nowy status połączenia
     */
    void onConnectionStatusChanged(boolean isOnline);
} // IPCLoyaltyServiceListener
