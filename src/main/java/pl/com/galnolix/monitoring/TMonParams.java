/*
 * Holds logging settings: a log-everything flag and an explicit operation list.
 */
package pl.com.galnolix.monitoring;

public class TMonParams {

	public boolean logAllOperations = false;
	public IMonTypeDef[] loggedOperations = new IMonTypeDef[0];

}
