/*
 * UI callbacks passed to ICardPaymentService.createTransaction, covering messages, yes/no and
 * typed-input dialogs, magnetic track reading, and locking or closing the editor.
 */
package pl.com.galnolix.cardpayment;

public interface ICardPaymentVisualEditorListener {
	public static enum EVEAuthorityLevel {CUSTOMER, OPERATOR, MANAGER};
	public static enum EVEInputMode {None, Alpha, Num, AlphaNum, Password, CardData, Amount, Capital};
	public static enum EVEDialogResult { Ok, Cancel, No, Yes, Reverse, NotImplemented, Error };
	public static enum EVEDialogType { Ok, OkCancel, YesNo, NoYes, YesNoCancel, Cancel, Menu, CardData };
	public static enum ACTION_DESTINATION {CASHIER, CUSTOMER};


	/**
	 * Result of getExtInfo: the dialog result chosen and the entered text.
	 */
	public interface IVEExtInfo {
		EVEDialogResult getDialogResult();
		String getResultText();
	}
	
	/**
	 * Result of getInfo: the text and whether it was accepted.
	 */
	public interface IVEAdvInfo {
		String getInfo();
		boolean isAccepted();
	}
	
	/**
	 * Passed to waiting dialogs; shouldBreak tells them whether to end early.
	 */
	public interface IVEShouldBreakListener {
		boolean shouldBreak();
	}
	
	public void setMessage(String message);
	public void showErrorMessage(String message);
	public void showErrorMessage(String message, Exception e);
	public boolean getYesNo(String message);
	/**
	 * maxLength and minLength bound the typed input, inputMode sets its kind, and authorityLevel
	 * the required authority.
	 */
	public IVEExtInfo getExtInfo(EVEDialogType dialogType, String title, String message, EVEInputMode inputMode, int maxLength, int minLength, EVEAuthorityLevel authorityLevel, IVEShouldBreakListener shouldBreakListener);
	public IVEAdvInfo getInfo(String title);
	public void closeEditor();
	public String getMSRTrack2(String aMessage) throws ECardPaymentException; 
	/**
	 * Yes/no variant that can be broken off and is aimed at the cashier or the customer.
	 */
	public boolean getYesNo(String aMessage, IVEShouldBreakListener shouldBreakListener, ACTION_DESTINATION aDestination);
	public void unlockEditor();
	public void lockEditor();
}
