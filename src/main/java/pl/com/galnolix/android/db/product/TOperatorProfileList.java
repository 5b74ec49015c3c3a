/*
 * Builds TOperatorProfile objects from the rows of a UdrClosableIterator and looks one up by id,
 * access role or external id, returning the first match in list order or null when none matches.
 */
package pl.com.galnolix.android.db.product;

import pl.com.galnolix.udr.UdrClosableIterator;
import pl.com.galnolix.udr.UdrException;

public class TOperatorProfileList extends TList<TOperatorProfile> {

  //*****************************************
  // constructor
  //*****************************************
  public TOperatorProfileList(UdrClosableIterator aIterator) throws UdrException {

    while(aIterator.next()) {
      add(new TOperatorProfile(aIterator.getCurrentValue()));
    }

  }

  //*****************************************
  // getById
  //*****************************************
  public TOperatorProfile getById(int id) {
    for(TOperatorProfile aOperatorProfile : getElements()) {
      if(aOperatorProfile.getId() == id)
        return aOperatorProfile;
    }
    return null;
  }

  //*****************************************
  // getByAccessRole
  //*****************************************
  public TOperatorProfile getByAccessRole(TOperatorProfile.EAccessRole accessRole) {
    for(TOperatorProfile aOperatorProfile : getElements()) {
      // When several profiles share a role, list order decides which one is returned.
      if(aOperatorProfile.getAccessRole() == accessRole)
        return aOperatorProfile;
    }
    return null;
  }

  //*****************************************
  // getByExternalId
  //*****************************************
  public TOperatorProfile getByExternalId(String externalId) {
    for(TOperatorProfile aOperatorProfile : getElements()) {
      // equals is called on the argument, so profiles whose external id is null never match.
      if(externalId.equals(aOperatorProfile.getExternalId()))
        return aOperatorProfile;
    }
    return null;
  }

}
