/*
 * Defines the dialog contract an application uses to show selections, questions, and info,
 * warning, error and fiscal module messages. Most methods take the Activity to show over, with
 * overloads that pass the title and message either as Strings or as ints; some error overloads
 * also carry a Throwable. Question methods report the user's choice as an AnswerType, while
 * showSelection returns an int. The nested enum maps integer notification codes to named types.
 */
package pl.com.galnolix.android.application;

import android.app.Activity;
import android.content.DialogInterface;

import pl.novitus.k17jsrv.IK17Service;

public interface IAlertUI
{
	public enum AnswerType
	{
		NO, YES, CANCEL
	}

	public enum EK17NotificationType
	{
		clbNormal(0x00),
		clbMessage(0x01),
		clbInformation(0x02),
		clbQuestion(0x03),
		clbConfirmation(0x04),
		clbWarning(0x05),
		clbError(0x06),
		clbPaper_error(0x07),
		clbText(0x08),
		clbBios(0x09),
		clbSystemError(0x0A),
		clbUnknown(0x270F);

		/**
		 * Scans values() in declaration order and returns the first constant whose code equals
		 * value; a code not listed, such as 0x0B, falls back to clbUnknown.
		 */
		public static EK17NotificationType createEnum(int value)
		{
			EK17NotificationType result = clbUnknown;

			for (EK17NotificationType ntm : EK17NotificationType.values())
			{
				if (ntm.getValue() == value)
				{
					result = ntm;
					break;
				}
			}

			return result;
		}

		/**
		 * Code fixed per constant by the constructor; createEnum compares against it.
		 */
		private final int	value;

		private EK17NotificationType(int value)
		{
			this.value = value;
		}

		public int getValue()
		{
			return value;
		}
	}

	public int showSelection(Activity activity, String title, String message, String[] items, boolean defaultCancelVal);

	public void showInfoMessage(Activity activity, String title, String message);

	public void showInfoMessage(Activity activity, String title, String message, DialogInterface.OnCancelListener cancelListener);

	public void showInfoMessage(Activity activity, int message);

	public void showInfoMessage(Activity activity, int title, int message);

	public AnswerType showQuestion(Activity activity, String title, String message, boolean defaultVal);

	public void showInfoMessageNoSound(Activity activity, String title, String message);

	public void showInfoMessageNoSound(Activity activity, int message);

	public void showInfoMessageNoSound(Activity activity, int title, int message);

	public AnswerType showQuestion(Activity activity, int title, int message, boolean defaultVal);

	public void showWarningMessage(Activity activity, String title, String message);

	/**
	 * Unlike the shorter overloads, takes both a cancel listener and a button click listener.
	 */
	public void showWarningMessage(Activity activity, String title, String message, DialogInterface.OnCancelListener cancelListener, DialogInterface.OnClickListener buttonListener);

	public void showWarningMessage(Activity activity, int message);

	public void showWarningMessage(Activity activity, int title, int message);

	public void showErrorMessage(Activity activity, String title, String message);

	public void showErrorMessage(Activity activity, String title, String message, DialogInterface.OnCancelListener cancelListener);

	public void showErrorMessage(Activity activity, String title, String message, Throwable throwable);

	public void showErrorMessage(Activity activity, int message, Throwable throwable);
	
	public void showErrorMessage(Activity activity, int title, int message, Throwable throwable);	

	public void showErrorMessage(Activity activity, int message);

	public void showErrorMessage(Activity activity, int title, int message);

	/**
	 * Takes a countdown title, a timeout, a sound name and a repeat count along with the message
	 * and button title.
	 */
	public void showCommonMessage(Activity activity, String title, String message, String countdownTitle, String buttonTitle, int timeout, String soundName, int soundRepeat);

	/**
	 * These two high-priority calls take no Activity; the caller supplies both button labels and
	 * gets back an AnswerType.
	 */
	public AnswerType showQuestionHighPriority(String title, String message, String positiveButton, String negativeButton);

	public AnswerType showInfoHighPriority(String title, String message, String positiveButton, String negativeButton);

	public void showFiscalModuleMessage(Activity activity, int message, String title, IK17Service ik17Service);
}
