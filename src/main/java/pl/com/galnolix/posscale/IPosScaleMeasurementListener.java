package pl.com.galnolix.posscale;

import pl.com.galnolix.utilities.numbers.INumber;

/**
 * Odbiorca pomiarów zgłaszanych przez wagę bez odpytywania.
 */
public interface IPosScaleMeasurementListener {

    public void notifyMeasurement(INumber weight);
}
