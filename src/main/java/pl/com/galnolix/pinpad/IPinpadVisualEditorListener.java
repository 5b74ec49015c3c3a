package pl.com.galnolix.pinpad;

/**
 * Callback surface a pinpad uses to drive the on-screen editor: messages, dialogs, locking and
 * closing.
 */
public interface IPinpadVisualEditorListener
{
   /**
    * Selects which buttons a dialog offers. CardData is also an input mode, see EVEInputMode.
    */
   public static enum EVEDialogType {
      Ok, OkCancel, YesNo, NoYes, YesNoCancel, Menu, CardData
   }
   
   /**
    * NotImplemented and Error let a listener report that it cannot or did not show the dialog.
    */
   public static enum EVEDialogResult {
      Ok, Cancel, No, Yes, Reverse, NotImplemented, Error
   }

   /**
    * Minimum role allowed to answer a dialog.
    */
   public static enum EVEAuthorityLevel {
      CUSTOMER, OPERATOR, MANAGER
   }
   
   public static interface IVEExtInfo
   {
      public EVEDialogResult getDialogResult();
      public String getResultText();
   }
   
   public static enum EVEInputMode
   {
      None,       // brak oczekiwania na wpis
      Alpha,      // liczby i litery
      Num,        // tylko liczby
      AlphaNum,   // liczby i litery
      Password,   // hasło
      CardData,   // Dane z karty magnetycznej
      Amount,     // Kwota
      Capital,    // Tylko wielkie litery
   }

   public static interface IVEAdvInfo
   {
      public abstract boolean isAccepted();
      public abstract String getInfo();
   }

   /**
    * Wyświetla dialog z wierszem edycyjnym.
    * 
    * @param dialogType rodzaj i liczba przycisków w dialogu
    * @param caption tytuł okna
    * @param message prompt wyświetlany nad wierszem edycyjnym
    * @param inputMode rodzaj wpisywanej zawartości
    * @param minLength minimalna długość wpisu 
    * @param maxLength maksymalna długość wpisu
    * @param authorityLevel poziom uprawnień do wykonania
    */
   public abstract IVEExtInfo getExtInfo(EVEDialogType dialogType, String caption, String message, EVEInputMode inputMode, int minLength, int maxLength, EVEAuthorityLevel authorityLevel);

   /**
    * Asks for confirmation of a message. isAccepted() reports the answer and getInfo() carries any
    * returned text.
    */
   public abstract IVEAdvInfo getInfo(String message);
   
   public abstract boolean getYesNo(String ctx);
   
   /**
    * Hands the finished verification result to the editor.
    */
   public abstract void setPinpadVerifyInfo(IPinpad.IPinpadVerifyInfo info);
   
   public abstract void setMessage(String msg);

   public abstract void showErrorMessage(String msg);
   
   public abstract void showErrorMessage(String msg, Exception ex);
   
   /**
    * lockEditor and unlockEditor are meant to be used in pairs around a pinpad operation.
    */
   public abstract void lockEditor();
   
   public abstract void unlockEditor();

   public abstract void closeEditor();
   
}
