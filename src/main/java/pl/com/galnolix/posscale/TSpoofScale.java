/*
 * Scale without a device: getWeight returns 1.234 on every call, the listener methods and close do
 * nothing, and isSpoof lets callers tell it apart from real hardware.
 */
package pl.com.galnolix.posscale;

import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

class TSpoofScale implements IPosScale
  {

    public void addMeasurementListener(IPosScaleMeasurementListener value)
      {
        // nic nie robi
      }

    public void close()
      {
      }

    public INumber getWeight() throws EPosScaleException
      {
        return TNumbersFactory.createNumber("1.234");
      }

    public boolean isSpoof()
      {
        return true;
      }

    public void removeMeasurementListener(IPosScaleMeasurementListener value)
      {
        // nic nie robi
      }

    /**
     * Accepts any parameter and ignores it.
     */
    public void setParam(String argName, String argValue)
      {
        // nic nie robi
      }

  }
