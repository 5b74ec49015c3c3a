/*
 * Extends the writer side with reads: type definitions listed by kind or fetched by id, the id of
 * a given definition, and event records matched by a filter.
 */
package pl.com.galnolix.monitoring;

public interface IMonDataSourceRW extends IMonDataSourceWriter {

	public IMonTypeDef[] getTypeDefs(IMonTypeDef.EType typeDefType) throws EMonitoringException;

	public IMonTypeDef getTypeDefById(int typeId) throws EMonitoringException;

	public int getTypeDefId(IMonTypeDef typeDef) throws EMonitoringException;

	public IMonEvent[] getRecords(IMonFilter filter) throws EMonitoringException;

}
