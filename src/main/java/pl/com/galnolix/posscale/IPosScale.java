/*
 * Defines a scale that can read a weight, be closed, take measurement listeners and tell whether
 * it is a spoof.
 */
package pl.com.galnolix.posscale;

import pl.com.galnolix.utilities.numbers.INumber;

public interface IPosScale {

	public INumber getWeight() throws EPosScaleException;

	public void close();
	
	public void addMeasurementListener(IPosScaleMeasurementListener locLsn);
		

	public void removeMeasurementListener(
			IPosScaleMeasurementListener locLsn);

	public boolean isSpoof();
	
}
