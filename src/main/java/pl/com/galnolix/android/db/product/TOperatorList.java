/*
 * Builds a list of TOperator objects, one per row of a UdrClosableIterator, and looks up an
 * operator by login name, id, external id, card code or number. Each lookup scans in list order,
 * returns the first match and returns null when nothing matches.
 */
package pl.com.galnolix.android.db.product;

import pl.com.galnolix.udr.UdrClosableIterator;
import pl.com.galnolix.udr.UdrException;

public class TOperatorList extends TList<TOperator>{

	
  //*****************************************
  // constructor
  //*****************************************
  public TOperatorList(UdrClosableIterator aIterator) throws UdrException {

    while(aIterator.next()) {
		  add(new TOperator(aIterator.getCurrentValue()));
		}
	  
	}

  //*****************************************
  // getByLoginName
  //*****************************************
	public TOperator getByLoginName(String loginName) {
	  for(TOperator aOperator : getElements()) {
	    // The comparison is case-sensitive, and if login names repeat the earlier entry wins.
	    if(aOperator.getLoginName().equals(loginName))
	      return aOperator;
	  }
	  return null;
	}

  //*****************************************
  // getById
  //*****************************************
  public TOperator getById(int operatorId) {
    for(TOperator aOperator : getElements()) {
      // getId turns a null id into -1, so getById(-1) returns the first operator that has no id.
      if(aOperator.getId() == operatorId)
        return aOperator;
    }
    return null;
  }

  //*****************************************
  // getByExternalId
  //*****************************************
  public TOperator getByExternalId(String externalId) {
    for(TOperator aOperator : getElements()) {
      // equals is called on the argument, so operators with a null external id simply do not
      // match.
      if(externalId.equals(aOperator.getExternalId()))
        return aOperator;
    }
    return null;
  }

  //*****************************************
  // getByIdCardCode
  //*****************************************
  public TOperator getByIdCardCode(String idCardCode) {
    for(TOperator aOperator : getElements()) {
      // Operators without a card code normally hold "", so searching for "" returns the first of
      // them.
      if(aOperator.getIdCardCode().equals(idCardCode))
        return aOperator;
    }
    return null;
  }

  //*****************************************
  // getByNumber
  //*****************************************
  public TOperator getByNumber(int number) {
    for(TOperator aOperator : getElements()) {
      if(aOperator.getNumber() == number)
        return aOperator;
    }
    return null;
  }

}
