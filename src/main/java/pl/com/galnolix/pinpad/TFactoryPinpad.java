/*
 * Static factory for the pinpad variants in this package; the UTA pinpad is refused here at
 * runtime.
 */
package pl.com.galnolix.pinpad;

public final class TFactoryPinpad
{
   public static IPinpad createPinpadSpoof()
   {
      return new TPinpadSpoof();
   }
   
   public static IPinpad createPinpadDemoUTA()
   {
      return new TPinpadDemo(TPinpadDemo.EPinpadMode.UTA);
   }
   
   public static IPinpad createPinpadDemoPCFlota()
   {
      return new TPinpadDemo(TPinpadDemo.EPinpadMode.PCFlota);
   }
   
   /**
    * Always throws RuntimeException, whose message names another factory method.
    */
   public static IPinpad createPinpadUTA()
   {
      throw new RuntimeException("Pinpad UTA tworzy się przez wywołanie TEserviceFactory.createUTAPinpad()");
   }
}
