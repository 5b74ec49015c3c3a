package pl.com.galnolix.retail.loyalty.def;

import pl.com.galnolix.retail.loyalty.ILoyaltyMessage;
import pl.com.galnolix.retail.loyalty.ILoyaltyPointsInfo;
import pl.com.galnolix.udr.TBaseUdrTable;
import pl.com.galnolix.udr.TBasicUdrStruct;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * Definicja obiekt z informacja o punktach
 * 
 */
class TDefaultPointsInfo implements ILoyaltyPointsInfo {

	private INumber locBalance = TNumbersFactory.ZERO;
	private INumber locPoints = TNumbersFactory.ZERO;
    private TBaseUdrTable locPointsDetailTab = null;
    private INumber locPointsOnAccountMother = TNumbersFactory.ZERO;
    private boolean locIsSupportCustomerAccounts = false;

    /**
	 * Konsrukto klasy
	 * 
	 * @param balance stan konta przed operacją
	 * @param points zebrane punkty
	 * @param isSupportCustomerAccounts czy obsługiwane konta klientów
	 */
	public TDefaultPointsInfo(INumber balance, INumber points, boolean isSupportCustomerAccounts) {
		// Without a detail table, getTransactionPointsDetails stores a null table under
		// "PointsDetails".
		locPointsDetailTab = null;
		locBalance = balance;
		locPoints = points;
		this.locIsSupportCustomerAccounts = isSupportCustomerAccounts;
	}
	
	/**
	 * Konstruktor klasy
	 * 
	 * @param balance stan konta przed  operacją
	 * @param points punkty
	 * @param pointsDetailTab szczegóły zgromadzonych punktów
	 * @param isSupportCustomerAccounts czy obsługiwane konta klientów
	 */
	public TDefaultPointsInfo(INumber balance, INumber points, TBaseUdrTable pointsDetailTab, boolean isSupportCustomerAccounts) {
		// The chained constructor first clears the detail table; this line then replaces it with
		// the given one.
		this(balance,points,isSupportCustomerAccounts);
		locPointsDetailTab = pointsDetailTab;
	}
	
	/**
	 * Ustawia punkty transakcji na koncie nadrzędnym
	 * 
	 * @param pointsOnAccountMother punkty na koncie nadrzędnym
	 */
	public void setPointsOnAccountMother(INumber pointsOnAccountMother) {
		this.locPointsOnAccountMother = pointsOnAccountMother;
	}
	


	/**********************************************************************************************/
	/* ILoyaltyPointsInfo implementation                                                          */
	/**********************************************************************************************/

	@Override
	public ILoyaltyMessage[] getMessage() {
		return new ILoyaltyMessage[0];
	}
	
	@Override
	public boolean isCalculatedZeroPoints(){
		// Without customer accounts, a zero result is never reported as calculated.
		if(!this.locIsSupportCustomerAccounts){
			return false;
		}else{
			// Zero counts as calculated only when a detail row has PointsRuleType 15; rows that
			// are null or lack the field are skipped.
			if(locPoints.isZero()){
				//jeżeli wynik zero i w szczegółach jest reguła typu 15 => wyliczono zero podczas sesji
				if(locPointsDetailTab!=null){
					try {
						for(int i=0; i<locPointsDetailTab.getCount(); i++){
							UdrStruct strct = (UdrStruct) locPointsDetailTab.getValue(i);
							if(strct!=null && strct.hasField("PointsRuleType")){
								int predefinedType = strct.getFieldIntegerValue("PointsRuleType").intValue();
								if(predefinedType==15)
									return true;
							}
						}
					} catch (UdrException e) {
						// A read error is only printed, and the method then returns false.
						e.printStackTrace();
					}
				}
			}
		}
		return false;
	}
	
	@Override
	public INumber getTransactionPoints() {
		return locPoints;
	}

	@Override
	public INumber getAccountBalance() {
        // Balance after the operation is the balance before plus the transaction points, e.g. 100
        // + (-30) = 70.
        return locBalance.add(locPoints);
	}
	
	@Override
	public UdrStruct getTransactionPointsDetails() {
		TBasicUdrStruct udrStruct = new TBasicUdrStruct();
		udrStruct.addTableValue("PointsDetails", locPointsDetailTab);
		
		return udrStruct;
	}

	@Override
	public INumber getTransactionIncomePoints() {
		// Income and outcome are always zero here, whatever the transaction points are.
		return TNumbersFactory.ZERO;
	}

	@Override
	public INumber getTransactionOutcomePoints() {
		return TNumbersFactory.ZERO;
	}
	
	@Override
	public INumber getTransactionPointsOnAccountMother() {
		// Stays zero unless setPointsOnAccountMother was called.
		return locPointsOnAccountMother;
	}
}
