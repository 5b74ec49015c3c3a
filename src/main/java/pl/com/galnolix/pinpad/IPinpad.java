/*
 * Declares the contract for a PIN verification device. verify runs one card-and-PIN session,
 * reports progress through the editor listener, and returns a result that carries the outcome code
 * plus card, customer and vehicle data. Two flags tell callers whether the device can read cards
 * and whether it is a spoof device.
 */
package pl.com.galnolix.pinpad;

import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.numbers.INumber;

public interface IPinpad
{
   public static interface IPinpadVerifyInfo
   {
      /**
       * The demo device returns pr00_Ok with the message PIN zgodny, while the spoof device
       * returns pr03_ErrorOther, so callers should check this code before trusting the card
       * fields.
       */
      public static enum EPinpadResult
      {
         pr00_Ok, 
         pr01_ErrorReadingCard, 
         pr02_ErrorVerifyPIN, 
         pr03_ErrorOther, 
         pr04_TransactionCancelledByUser, 
         pr05_CardUnsupported, 
         pr99_ErrorCommunication;
      }
      
      public abstract EPinpadResult getResultCode();

      public abstract String getResultMessage();
      
      public abstract String getTrack1();
      
      public abstract String getTrack2();
      
      /**
       * Numer karty flotowej
       */
      public abstract String getCardPAN();
      
      public abstract IDateTime getCardExpiry();
      
      public abstract INumber getLimit();
      
      public abstract String getFleetName();
      
      public abstract String getLocation();
      
      public abstract String getCustomerName();
      
      public abstract String getCustomerNip();
      
      public abstract String getCustomerNameShort();
      
      public abstract String getCustomerCode();
      
      public abstract String getCustomerStreet();
      
      public abstract String getCustomerCity();

      public abstract String getCustomerPostalCode();
      
      public abstract String getCustomerCountryCode();
      
      public abstract String getCustomerPhoneNo();

      public abstract String getCustomerEmail();
      
      public abstract String getCarLicensePlateNo();
      
      public abstract boolean isMandatoryCarRegNo();
      
      public abstract String getCarDriverName();
      
      public abstract boolean isMandatoryCarDriverName();
      
      public abstract int getCarCounterValue();

      public abstract boolean isMandatoryCarCounterValue();
      
      public abstract String getRestrictionLevel1();

      public abstract String getRestrictionLevel2();
   }
   
   /**
    * Implementations differ in how they use the listener: the demo locks it, sends messages and
    * closes it, while the spoof never touches it.
    */
   public abstract IPinpadVerifyInfo verify(IPinpadVisualEditorListener listener);
   
   public abstract boolean isCardReadingSupported();

   public abstract boolean isSpoofDevice();
   
}
