/*
 * Turns a numeric pinpad error code, given as text or as a number, into a checked exception with a
 * message an operator can read. The text constructor hands the raw string to the static message
 * builder inside the super call. It then parses the same string again to store the code, so both
 * steps work from the same input. Codes are cut to their low 16 bits before lookup, and a fixed
 * switch maps known values to English or Polish text. Texts marked with a leading '#' are shown
 * bare, and all others are prefixed with the code in hexadecimal.
 */
package pl.com.galnolix.pinpad;

import pl.com.galnolix.stela.tools.TTools;

//**********************************************************************************************************************
//** Wyjątek obsługi pinpada Omnikey 3821                                                                            **
//**********************************************************************************************************************
class EPinpadOmnikey3821Exception extends Exception
{
   private static final long serialVersionUID=1L;
   
   /**
    * Code returned by getErrorNo. The text constructor sets it to the low 16 bits of the parsed
    * value, with 9999 passed to TTools.parseLong as the fallback. The numeric constructor sets it
    * to exactly the value passed.
    */
   private final long errorNo;
   
   /**
    * The message has to be computed before the object exists, because Java requires super(...) to
    * be the first statement; hence the static helper, which is called with the raw string.
    */
   EPinpadOmnikey3821Exception(String value)
   {
      super(setMessageByErrorNo(value));
      
      // The mask keeps only the low 16 bits, so a parsed 0x10069 is stored as 0x69, the same value
      // the message lookup switched on.
      errorNo=TTools.parseLong(value, 9999L) & 0x0000FFFF;
   }
   
   /**
    * Stores the number unchanged, with no 16-bit mask, and passes no text to Exception, so the
    * lookup table is not used on this path.
    */
   EPinpadOmnikey3821Exception(long errorNo)
   {
      this.errorNo=errorNo;
   }
   
   long getErrorNo()
   {
      return errorNo;
   }
   
   /**
    * Static so it can run inside the super call. Every switch branch, including default, assigns a
    * message, so the result is never null.
    */
   private static String setMessageByErrorNo(String value)
   {
      // Here 0xFFFF is the fallback handed to TTools.parseLong; that value has no case, so it ends
      // in the default branch.
      long errorNo=TTools.parseLong(value, 0xffffL);
      // Masking before the switch stops higher bits from hiding a known code: 0x00010069 and 0x69
      // both give the no-card text.
      errorNo&=0x0000ffffL;
      
      String message;
      // The cast is lossless because the value is at most 0xFFFF after masking. The cases cover
      // 0x01 to 0x2F, 0x65 to 0x6E and the decimal 10001.
      switch((int)errorNo)
      {
      case 0x00000001:
         message="Nieprawidłowy PIN lub błąd odczytu karty. Ilość prób zmniejszona o 1.";
         break;
      case 0x00000002:
         message="The action was cancelled by an SCardCancel request.";
         break;
      case 0x00000003:
         message="The supplied handle was invalid.";
         break;
      case 0x00000004:
         message="One or more of the supplied parameters could not be properly interpreted.";
         break;
      case 0x00000005:
         message="Registry startup information is missing or invalid.";
         break;
      case 0x00000006:
         message="Not enough memory available to complete this command.";
         break;
      case 0x00000007:
         message="An internal consistency timer has expired.";
         break;
      case 0x00000008:
         message="The data buffer to receive returned data is too small for the returned data.";
         break;
      case 0x00000009:
         message="#Brak czytnika.";
         break;
      case 0x0000000A:
         message="The user-specified timeout value has expired.";
         break;
      case 0x0000000B:
         message="The smart card cannot be accessed because of other connections outstanding.";
         break;
      case 0x0000000C:
         message="The operation requires a Smart Card, but no Smart Card is currently in the device.";
         break;
      case 0x0000000D:
         message="The specified smart card name is not recognized.";
         break;
      case 0x0000000E:
         message="The system could not dispose of the media in the requested manner.";
         break;
      case 0x0000000F:
         message="Niewłaściwa karta w czytniku. Wyjmij ją natychmiast i nie baw się już w ten sposób, bo zepsujesz!";
         break;
      case 0x00000010:
         message="The reader or smart card is not ready to accept commands.";
         break;
      case 0x00000011:
         message="One or more of the supplied parameters values could not be properly interpreted.";
         break;
      case 0x00000012:
         message="The action was cancelled by the system, presumably to log off or shut down.";
         break;
      case 0x00000013:
         message="An internal communications error has been detected.";
         break;
      case 0x00000014:
         message="An internal error has been detected, but the source is unknown.";
         break;
      case 0x00000015:
         message="An ATR obtained from the registry is not a valid ATR string.";
         break;
      case 0x00000016:
         message="An attempt was made to end a non-existent transaction.";
         break;
      case 0x00000017:
         message="The specified reader is not currently available for use.";
         break;
      case 0x00000018:
         message="The operation has been aborted to allow the server application to exit.";
         break;
      case 0x00000019:
         message="The PCI Receive buffer was too small.";
         break;
      case 0x0000001A:
         message="The reader driver does not meet minimal requirements for support.";
         break;
      case 0x0000001B:
         message="The reader driver did not produce a unique reader name.";
         break;
      case 0x0000001C:
         message="The smart card does not meet minimal requirements for support.";
         break;
      case 0x0000001D:
         message="The Smart card resource manager is not running.";
         break;
      case 0x0000001E:
         message="The Smart card resource manager has shut down.";
         break;
      case 0x0000001F:
         message="An unexpected card error has occurred.";
         break;
      case 0x00000020:
         message="No Primary Provider can be found for the smart card.";
         break;
      case 0x00000021:
         message="The requested order of object creation is not supported.";
         break;
      case 0x00000022:
         message="This smart card does not support the requested feature.";
         break;
      case 0x00000023:
         message="The identified directory does not exist in the smart card.";
         break;
      case 0x00000024:
         message="The identified file does not exist in the smart card.";
         break;
      case 0x00000025:
         message="The supplied path does not represent a smart card directory.";
         break;
      case 0x00000026:
         message="The supplied path does not represent a smart card file.";
         break;
      case 0x00000027:
         message="Access is denied to this file.";
         break;
      case 0x00000028:
         message="An attempt was made to write more data than would fit in the target object.";
         break;
      case 0x00000029:
         message="There was an error trying to set the smart card file object pointer.";
         break;
      case 0x0000002A:
         message="The supplied PIN is incorrect.";
         break;
      case 0x0000002B:
         message="An unrecognized error code was returned from a layered component.";
         break;
      case 0x0000002C:
         message="The requested certificate does not exist.";
         break;
      case 0x0000002D:
         message="The requested certificate could not be obtained.";
         break;
      case 0x0000002E:
         message="Cannot find a smart card reader.";
         break;
      case 0x0000002F:
         message="A communications error with the smart card has been detected.  Retry the operation.";
         break;
      case 0x65:
         message="The reader cannot communicate with the smart card, due to ATR configuration conflicts.";
         break;
      case 0x66:
         message="The smart card is not responding to a reset.";
         break;
      case 0x67:
         message="Power has been removed from the smart card, so that further communication is not possible.";
         break;
      case 0x68:
         message="The smart card has been reset, so any shared state information is invalid.";
         break;
      case 0x69:
         message="#Brak karty w czytniku.";
         break;
      case 0x6a:
         message="Access was denied because of a security violation.";
         break;
      case 0x6b:
         message="The card cannot be accessed because the wrong PIN was presented.";
         break;
      case 0x6c:
         message="The card cannot be accessed because the maximum number of PIN entry attempts has been reached.";
         break;
      case 0x6d:
         message="The end of the smart card file has been reached.";
         break;
      case 0x6e:
         message="The action was cancelled by the user.";
         break;
      // 10001 is written in decimal (0x2711); its text starts with '#', so the operator sees it
      // without the number.
      case 10001:
         message="#Niezidentyfikowany błąd obsługi pinpada. Włącz logowanie sterownika.";
         break;
      // Any other code, for example 0x30 or 0xFFFF, lands here and is shown with its number.
      default:
         message="not known error";
         break;
      }
      
      // komunikaty zaczynające się od '#' są pokazywane bez numeru błędu
      if(!message.startsWith("#"))
         message=String.format("Błąd obsługi pinpada nr 0x%04X\n\"%s\"", errorNo, message);
      else
         message=message.substring(1);
      // Worked result: code 0x2A gives Błąd obsługi pinpada nr 0x002A, a newline, then the quoted
      // English text. Code 9 gives only Brak czytnika. because the '#' is stripped.
      return message;
   }
}
