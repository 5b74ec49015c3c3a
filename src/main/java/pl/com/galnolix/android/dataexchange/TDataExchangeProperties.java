/*
 * Stores data-exchange properties as configuration values under one section in the POS database,
 * turning each EDatabaseException into an EDataExchangeException with the same message and cause.
 */
package pl.com.galnolix.android.dataexchange;

import pl.com.galnolix.android.db.EDatabaseException;
import pl.com.galnolix.android.db.IDatabase;
import pl.com.galnolix.utilities.datetime.IDateTime;

public class TDataExchangeProperties implements IPosDataExchangeProperties {

	private IDatabase db;
	
	/** 
	 * 
	 * @param db instancja bazy danych Pos-a 
	 */
	public TDataExchangeProperties(IDatabase db){
		this.db=db;
	}

	@Override
	public String readProperty(String key) throws EDataExchangeException {
		try{
			String res=db.readCfgValue("DataExchangeProperties",key);
			// A missing key is saved as an empty string and returned, so later reads find it
			// stored; a failure while saving is thrown from readProperty.
			if (res==null){
				res="";
				writeProperty(key, res);
			}
			return res;
		}catch(EDatabaseException e){
			throw new EDataExchangeException(e.getMessage(), e);			
		}
	}
	
	@Override
	public void writeProperty(String key, String val) throws EDataExchangeException {
		try{
			db.saveCfgValue("DataExchangeProperties",key, val);
		}catch(EDatabaseException e){
			throw new EDataExchangeException(e.getMessage(), e);			
		}
	}

	@Override
	public IDateTime getDatabaseTime() throws EDataExchangeException {
		try{
			return db.getDbTime();
		}catch(EDatabaseException e){
			throw new EDataExchangeException(e.getMessage(), e);			
		}		
	}

}
