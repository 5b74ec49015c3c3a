/*
 * Provides a pinpad that performs no verification. verify ignores its listener and immediately
 * returns a new failure result coded pr03_ErrorOther, with a message saying the spoof pinpad
 * cannot verify PINs. All text fields of that result are empty, the expiry is null, the limit is
 * zero and no field is flagged mandatory. The device reports that it cannot read cards and that it
 * is a spoof device, which lets callers detect it before calling verify.
 */
package pl.com.galnolix.pinpad;

import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

//**********************************************************************************************************************
//** Pinpad zastępczy (spoof) - nie weryfikuje PIN-ów                                                                 **
//**********************************************************************************************************************
final class TPinpadSpoof implements IPinpad
{
   
   @Override
   public IPinpadVerifyInfo verify(IPinpadVisualEditorListener listener)
   {
      // A fresh anonymous result is built on each call. The listener is never locked, messaged or
      // closed, so any editor the caller opened stays as it was.
      return new IPinpadVerifyInfo()
      {
         @Override
         public EPinpadResult getResultCode()
         {
            // This failure code comes with empty card data, so the fields below carry no card
            // information.
            return IPinpadVerifyInfo.EPinpadResult.pr03_ErrorOther;
         }

         @Override
         public String getTrack1()
         {
            return "";
         }

         @Override
         public String getTrack2()
         {
            return "";
         }

         @Override
         public String getResultMessage()
         {
            return "Błąd programisty: Spoofowy pinpad nie potrafi weryfikować PIN-ów";
         }

         @Override
         public String getCardPAN()
         {
            return "";
         }

         @Override
         public IDateTime getCardExpiry()
         {
            // Null rather than a date, unlike the demo results, so callers reading the expiry must
            // handle null.
            return null;
         }

         @Override
         public String getRestrictionLevel1()
         {
            return "";
         }

         @Override
         public String getRestrictionLevel2()
         {
            return "";
         }

         @Override
         public INumber getLimit()
         {
            // Zero limit, paired with the 0 counter value and the empty strings around it.
            return TNumbersFactory.ZERO;
         }

         @Override
         public int getCarCounterValue()
         {
            return 0;
         }

         @Override
         public String getCarDriverName()
         {
            return "";
         }

         @Override
         public String getCarLicensePlateNo()
         {
            return "";
         }

         @Override
         public String getCustomerCity()
         {
            return "";
         }

         @Override
         public String getCustomerCode()
         {
            return "";
         }

         @Override
         public String getCustomerCountryCode()
         {
            return "";
         }

         @Override
         public String getCustomerEmail()
         {
            return "";
         }

         @Override
         public String getCustomerName()
         {
            return "";
         }

         @Override
         public String getCustomerNameShort()
         {
            return "";
         }

         @Override
         public String getCustomerNip()
         {
            return "";
         }

         @Override
         public String getCustomerPhoneNo()
         {
            return "";
         }

         @Override
         public String getCustomerPostalCode()
         {
            return "";
         }

         @Override
         public String getCustomerStreet()
         {
            return "";
         }

         @Override
         public String getFleetName()
         {
            return "";
         }

         @Override
         public String getLocation()
         {
            return "";
         }

         @Override
         public boolean isMandatoryCarRegNo()
         {
            return false;
         }

         @Override
         public boolean isMandatoryCarDriverName()
         {
            return false;
         }

         @Override
         public boolean isMandatoryCarCounterValue()
         {
            // All three mandatory flags are false, so this result demands no extra vehicle data.
            return false;
         }
      };
   }

   @Override
   public boolean isCardReadingSupported()
   {
      // False: the spoof cannot read cards, consistent with its empty track data.
      return false;
   }

   @Override
   public boolean isSpoofDevice()
   {
      // Returning true marks this device as a spoof through the IPinpad interface.
      return true;
   }
}
