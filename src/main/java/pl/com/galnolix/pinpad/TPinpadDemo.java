/*
 * Simulates a pinpad for demonstrations. verify replays a fixed script of prompts on the listener
 * with pauses, then hands back one of two prebuilt successful results, chosen by the mode given at
 * construction. Both results are shared static instances, so every call in the same mode returns
 * the same object. The listener is locked first, and the finally block always delivers the result
 * and closes the editor, even if a message or sleep throws. No card or PIN is read; all card,
 * customer and vehicle data are constants.
 */
package pl.com.galnolix.pinpad;

import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

//**********************************************************************************************************************
//** Pinpad demonstracyjny                                                                                            **
//**********************************************************************************************************************
final class TPinpadDemo implements IPinpad
{
   /**
    * Result for UTA mode, built around two track strings. The PAN and both restriction levels are
    * cut out of track2 by fixed character positions, so any change to track2 must keep those
    * positions in step.
    */
   private static final IPinpadVerifyInfo infUTAOk=new IPinpadVerifyInfo()
   {
      private static final String track1="DEMO FIRMA                 ^00000 PRZYKLADOWO          ^AB CD 888          ^";
      private static final String track2="70600012345616827=1108093000000000070";
      
      @Override
      public EPinpadResult getResultCode()
      {
         return IPinpadVerifyInfo.EPinpadResult.pr00_Ok;
      }

      @Override
      public String getTrack1()
      {
         return track1;
      }

      @Override
      public String getTrack2()
      {
         return track2;
      }

      @Override
      public String getResultMessage()
      {
         return "PIN zgodny";
      }

      @Override
      public String getCardPAN()
      {
         // The first 17 characters, everything before '=', here 70600012345616827.
         return track2.substring(0, 17);
      }

      @Override
      public IDateTime getCardExpiry()
      {
         try
         {
            // A fixed expiry from the date factory; null is returned if the factory throws, so
            // callers must allow for a missing expiry.
            return TDateTimeFactory.createDateTime(2040, 12, 31);
         }
         catch(Exception ex)
         {
            return null;
         }
      }

      @Override
      public String getRestrictionLevel1()
      {
         // Single character at index 23 of track2, which for this track2 is 9.
         return track2.substring(23, 24);
      }

      @Override
      public String getRestrictionLevel2()
      {
         // Single character at index 24 of track2, here 3.
         return track2.substring(24, 25);
      }

      @Override
      public INumber getLimit()
      {
         return TNumbersFactory.THOUSAND;
      }

      @Override
      public int getCarCounterValue()
      {
         return 123456;
      }

      @Override
      public String getCarDriverName()
      {
         return "Jan Kowalski";
      }

      @Override
      public String getCarLicensePlateNo()
      {
         return "KR 0001A";
      }

      @Override
      public String getCustomerCity()
      {
         return "Przykładowo";
      }

      @Override
      public String getCustomerCode()
      {
         return "";
      }

      @Override
      public String getCustomerCountryCode()
      {
         return "PL";
      }

      @Override
      public String getCustomerEmail()
      {
         return "serwis@firma.example";
      }

      @Override
      public String getCustomerName()
      {
         return "Firma Demo sp. z o.o.";
      }

      @Override
      public String getCustomerNameShort()
      {
         return "FIRMA DEMO";
      }

      @Override
      public String getCustomerNip()
      {
         return "000-000-00-00";
      }

      @Override
      public String getCustomerPhoneNo()
      {
         return "(000) 000-00-00";
      }

      @Override
      public String getCustomerPostalCode()
      {
         return "00-000";
      }

      @Override
      public String getCustomerStreet()
      {
         return "ul. Przykładowa 1";
      }

      @Override
      public String getFleetName()
      {
         return "samochody osobowe";
      }

      @Override
      public String getLocation()
      {
         return "PL00000 Przykładowo, Przykładowa 1";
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
         // Only the counter value is flagged mandatory here; the registration number and driver
         // name are not.
         return true;
      }
   };

   /**
    * Result for PCFlota mode. It has the same customer and vehicle constants as the UTA result,
    * but empty tracks and restriction levels, and its PAN is given directly rather than cut from a
    * track.
    */
   private static final IPinpadVerifyInfo infPCFlotaOk=new IPinpadVerifyInfo()
   {
      @Override
      public EPinpadResult getResultCode()
      {
         return IPinpadVerifyInfo.EPinpadResult.pr00_Ok;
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
         return "PIN zgodny";
      }

      @Override
      public String getCardPAN()
      {
         return "10000010200003";
      }

      @Override
      public IDateTime getCardExpiry()
      {
         try
         {
            return TDateTimeFactory.createDateTime(2040, 12, 31);
         }
         catch(Exception ex)
         {
            return null;
         }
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
         return TNumbersFactory.THOUSAND;
      }

      @Override
      public int getCarCounterValue()
      {
         return 123456;
      }

      @Override
      public String getCarDriverName()
      {
         return "Jan Kowalski";
      }

      @Override
      public String getCarLicensePlateNo()
      {
         return "KR 0001A";
      }

      @Override
      public String getCustomerCity()
      {
         return "Przykładowo";
      }

      @Override
      public String getCustomerCode()
      {
         return "";
      }

      @Override
      public String getCustomerCountryCode()
      {
         return "PL";
      }

      @Override
      public String getCustomerEmail()
      {
         return "serwis@firma.example";
      }

      @Override
      public String getCustomerName()
      {
         return "Firma Demo sp. z o.o.";
      }

      @Override
      public String getCustomerNameShort()
      {
         return "FIRMA DEMO";
      }

      @Override
      public String getCustomerNip()
      {
         return "000-000-00-00";
      }

      @Override
      public String getCustomerPhoneNo()
      {
         return "(000) 000-00-00";
      }

      @Override
      public String getCustomerPostalCode()
      {
         return "00-000";
      }

      @Override
      public String getCustomerStreet()
      {
         return "ul. Przykładowa 1";
      }

      @Override
      public String getFleetName()
      {
         return "samochody osobowe";
      }

      @Override
      public String getLocation()
      {
         return "PL00000 Przykładowo, Przykładowa 1";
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
         return true;
      }
      
   };
   
   /**
    * Selects which of the two static results verify returns.
    */
   public static enum EPinpadMode { UTA, PCFlota };
   
   private final EPinpadMode mode;
   
   public TPinpadDemo(EPinpadMode mode)
   {
      this.mode=mode;
   }
   
   @Override
   public IPinpadVerifyInfo verify(IPinpadVisualEditorListener listener)
   {
      IPinpadVerifyInfo ipvi;
      // A null mode throws NullPointerException here, before the listener is locked. The default
      // branch is reached only if constants are added, and it falls back to the UTA result.
      switch(mode)
      {
      case UTA:
         ipvi=infUTAOk;
         break;
      case PCFlota:
         ipvi=infPCFlotaOk;
         break;
      default:
         ipvi=infUTAOk;
         break;
      }
      try
      {
         // The editor is locked before the first message. The whole script then sleeps for 7000 ms
         // in total (2000+500+1000+1000+1000+1500).
         listener.lockEditor();
         // nadaj info
         listener.setMessage("PINPAD DEMO!\nNIE UŻYWAĆ DO PRAWDZIWYCH TRANSAKCJI!");
         // czekaj
         TTools.sleep(2000);
         // Nadaj następne info
         listener.setMessage("Nawiązywanie połączenia z terminalem DEMO...");
         // czekaj
         TTools.sleep(500);
         // Nadaj następne info
         listener.setMessage("Odczytaj kartę");
         // czekaj
         TTools.sleep(1000);
         // Nadaj następne info
         listener.setMessage("Wpisz PIN");
         // czekaj
         TTools.sleep(1000);
         // Nadaj następne info
         listener.setMessage("Wpisz przebieg pojazdu");
         // czekaj
         TTools.sleep(1000);
         // Nadaj następne info
         listener.setMessage("Dziękuję. PIN zgodny");
         // czekaj
         TTools.sleep(1500);
      }
      finally
      {
         // In finally so the listener always gets the result and is closed, even when the script
         // is cut short by an exception. The result is set before closing.
         listener.setPinpadVerifyInfo(ipvi);
         listener.closeEditor();
      }
      // The same object given to the listener is also returned to the caller.
      return ipvi;
   }

   @Override
   public boolean isCardReadingSupported()
   {
      // Reports card reading as supported in both modes, although no card is read.
      return true;
   }

   @Override
   public boolean isSpoofDevice()
   {
      // Returns false: the demo does not count as a spoof device even though its data are fixed.
      return false;
   }
}
