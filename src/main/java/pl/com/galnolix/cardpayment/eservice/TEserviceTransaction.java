/*
 * Runs one card payment or refund on an eService terminal over a serial port and writes the
 * outcome into the payment editor. executePayment locks the visual editor, refuses refunds for the
 * plain eService subtype, then calls doTransaction. doTransaction opens a fresh terminal
 * connection, may ask for a cashback amount, sends the start packet and loops over terminal
 * packets until an end code arrives. Progress codes become editor messages; end code 0 returns
 * normally and any other code throws ECardPaymentException, which executePayment turns into a
 * declined result.
 */
package pl.com.galnolix.cardpayment.eservice;

import java.util.logging.Level;

import pl.com.galnolix.cardpayment.ECardPaymentException;
import pl.com.galnolix.cardpayment.ICardPaymentEditor;
import pl.com.galnolix.cardpayment.ICardPaymentEditor.CP_Direction;
import pl.com.galnolix.cardpayment.ICardPaymentTransaction;
import pl.com.galnolix.cardpayment.ICardPaymentVisualEditorListener;
import pl.com.galnolix.cardpayment.ICardPaymentVisualEditorListener.EVEDialogResult;
import pl.com.galnolix.cardpayment.ICardPaymentVisualEditorListener.IVEExtInfo;
import pl.com.galnolix.cardpayment.TTag;
import pl.com.galnolix.cardpayment.eservice.TEserviceService.EServiceSubType;
import pl.com.galnolix.cardpayment.eservice.TEserviceTerminal.Operation;
import pl.com.galnolix.cardpayment.eservice.TEserviceTerminal.TaskType;
import pl.com.galnolix.cardpayment.eservice.TEserviceTerminal.UPHeader;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

class TEserviceTransaction implements ICardPaymentTransaction {

	protected final ICardPaymentVisualEditorListener visualEditor;
	protected final TEserviceService service;
	/**
	 * Stays null unless the cashback dialog ends with Ok or Yes; when set, it goes into the start
	 * packet and is copied to the editor after acceptance.
	 */
	protected INumber cashBackAmount = null;
	
	TEserviceTransaction(ICardPaymentVisualEditorListener visualEditor, TEserviceService service) {
		super();
		this.visualEditor = visualEditor;
		this.service = service;
	}

	@Override
	public void executePayment(ICardPaymentEditor paymentEditor) {
		visualEditor.lockEditor();
		visualEditor.setMessage("Komunikacja z terminalem...");
		
		try {
			service.eventLog.logEvent(Level.FINE, String.format("-> Rozpoczęcie transakcji na kwotę %szł", paymentEditor.getAmount().toStringFormatted("0.00") ));
			
			visualEditor.getMSRTrack2("");

			// Refunds on this subtype fail before any port is opened and go straight to the
			// declined branch.
			if (paymentEditor.getDirection() == CP_Direction.CPD_Refund && service.subType == EServiceSubType.eService) {
				throw new ECardPaymentException("Zwrot na kartę nie jest osługiwany przez terminal eService!");				
			}

			doTransaction(paymentEditor.getAmount(), paymentEditor.getPOSNumber(), paymentEditor.getPOSTransactionNumber(), paymentEditor, paymentEditor.getDirection());

			service.eventLog.logEvent(Level.FINE, String.format("<- Rozpoczęcie transakcji na kwotę %szł", paymentEditor.getAmount().toStringFormatted("0.00") ));
			
			//transakcja zakończona akceptacją płatności.
			paymentEditor.setAcceptance(true);
			paymentEditor.setSessionFinished(true);
			paymentEditor.setDeclinedMessage("");
			paymentEditor.setAccountNumber("");
			if (cashBackAmount != null)
				paymentEditor.setAmountCashback(cashBackAmount);
			
			visualEditor.setMessage("Transakcja zaakceptowana.");
			TTools.sleep(1500);
			visualEditor.closeEditor();
		} catch (ECardPaymentException e) {
			// Every declined path, including wrapped unexpected errors, lands here; the editor is
			// unlocked rather than closed so the operator can read the message.
			service.eventLog.logEvent(Level.WARNING, "<- "+e.getMessage());
			
			//transakcja zakończona odrzuceniem płatności.
			paymentEditor.setAcceptance(false);
			paymentEditor.setSessionFinished(true);
			paymentEditor.setDeclinedMessage(e.getMessage());
			paymentEditor.setAccountNumber("");
			
			visualEditor.setMessage(e.getMessage());	//hint: okno edytora pozostaje otwarte.
			visualEditor.unlockEditor();
		}
	}
	
	
	protected void doTransaction(INumber amount, int posNumber, int posTransactionNumber, ICardPaymentEditor paymentEditor, CP_Direction direction) throws ECardPaymentException {
		// A new terminal object is built from the service settings for each transaction, and the
		// finally block closes its port whatever the outcome.
		TEserviceTerminal term = new TEserviceTerminal(service.serialPort, service.eventLog, service.cfgRs232ConnectString, service.cfgTimeoutSec, service.cfgMedium, service.cfgTID);
		byte[] bytes;
		
		try {
			term.openPort();
			
			if (service.isCashBackAvailable && !paymentEditor.getManualSale()) {
				if ( visualEditor.getYesNo("Czy zapłata z wypłatą gotówki (CashBack)?") ) {
					IVEExtInfo resultExt;
					// The amount dialog repeats for any result other than Ok, Cancel or Yes, and a
					// null result ends it; only Ok or Yes parse the text into cashBackAmount.
					do {
						resultExt = visualEditor.getExtInfo(
							ICardPaymentVisualEditorListener.EVEDialogType.OkCancel, 
							"Płatność kartą", 
							"Podaj kwotę wypłaty CashBack", 
							ICardPaymentVisualEditorListener.EVEInputMode.Amount,
							7, 30, 
							ICardPaymentVisualEditorListener.EVEAuthorityLevel.CUSTOMER,  
							null
						);
							
					} while (resultExt != null && resultExt.getDialogResult() != EVEDialogResult.Ok && resultExt.getDialogResult() != EVEDialogResult.Cancel && resultExt.getDialogResult() != EVEDialogResult.Yes );
					if (resultExt != null && ((resultExt.getDialogResult() == EVEDialogResult.Ok || resultExt.getDialogResult() == EVEDialogResult.Yes))) {
						cashBackAmount = TNumbersFactory.createNumber(resultExt.getResultText());
					}
				}
			}
			

			//start aplikacji płatności kartą.
			
			TTag t1 = TTag.createBCDValue((byte)0xDF, (byte)0x02, amount, 4, true);
			if (cashBackAmount != null) {
				TTag t0 = TTag.createDF01((byte)0x00, (byte)0x08);
				TTag t2 = TTag.createBCDValue((byte)0xDF, (byte)0x0C, cashBackAmount, 4, true);
				bytes = term.createPacket(UPHeader.UP0_toTerminal, TaskType.tt_01CardPayment, Operation.op_01StartApplication, "", t0, t1, t2);
			} else {
				TTag t0 = TTag.createDF01((byte)0x00, (byte)0x01);
				bytes = term.createPacket(UPHeader.UP0_toTerminal, TaskType.tt_01CardPayment, Operation.op_01StartApplication, "", t0, t1);
			}
			term.sendAndCheck(bytes);

			LOOP:
			while (true) {
				// Each packet is confirmed before parsing; packets for another header, task type
				// or operation are skipped and the loop reads again.
				bytes = term.readAndConfirm();
				
			
				//przetworzyć komende i ewentualnie potwierdzić.
				TEservicePacket pak = new TEservicePacket(bytes);
				if (pak._01upHeader == UPHeader.UP1_toPC  &&  pak._02taskType == TaskType.tt_01CardPayment) {
					switch (pak._03operation) {
					case op_52Progress:
						int progressCode;
						try {
							// Non-numeric progress data becomes 9999, which matches no case and
							// leaves the status text empty.
							progressCode = Integer.valueOf(pak._04data);
						} catch (NumberFormatException e) {
							progressCode = 9999;	//todo: magic number.
						}
						System.out.println("op_52Progress: "+pak._04data);
						
						
						String pr = "";
						switch (progressCode) {
						case 0:
							pr = "Inicjacja terminala.";
							break;
						case 1:
							pr = "Oczekiwanie na odczyt karty.";
							break;
						case 2:
							pr = "Weryfikacja PIN, podpisu, dowodu, itp...";
							break;
						case 3:
							pr = "Trwa drukowanie.";
							break;
						case 4:
							pr = "Głosowa autoryzacja transakcji.";
							break;
						default:
							// Codes 10 to 19 are connection attempts numbered by code minus 10, so
							// 12 reads as the second attempt through getNumber(2).
							if ( (progressCode >= 10) &&  (progressCode <= 19) )
								pr = "Łączenie. " + getNumber(progressCode-10) + " próba.";
						}
						// Codes below 14 get the first cancel hint; 14 and above, including the
						// 9999 fallback, get the second.
						if (progressCode < 14) {
							visualEditor.setMessage(pr+"\n\nJeśli chcesz przerwać - naciśnij CANCEL.");
						} else {
							visualEditor.setMessage(pr+"\n\nZnudzony(a)? Naciśnij CANCEL.");
							//todo: identyfikować jakiś długi okres, i pytać czy przerwać.
						}
						break;
						
					case op_51EndTransaction:
						int transactionResult;
						try {
							transactionResult = Integer.valueOf(pak._04data);
						} catch (NumberFormatException e) {
							transactionResult = 9999;	//todo: magic number
						}

						//zakończenie dialogu z terminalem
						switch (transactionResult) {
						case 0:
							// Only result 0 leaves the loop; every other code throws, so
							// doTransaction has no declined return path.
							break LOOP;
						case 1:
							throw new ECardPaymentException("Transakcja odrzucona przez host autoryzacyjny.");
						case 2:
							throw new ECardPaymentException("Transakcja odrzucona. Inna przyczyna.");
						case 95:
							throw new ECardPaymentException("Docelowa aplikacja nie odpowiada.");
						case 96:
							throw new ECardPaymentException("Nieznany adresat komunikatu (pole \"identyfikator zadania\").");
						case 97:
							throw new ECardPaymentException("Terminal nie jest gotowy do rozpoczęcia następnej transakcji – proszę ponowić próbę (sugerowana pauza: 1[s]).");
						case 98:
							throw new ECardPaymentException("Błąd wewnętrzny terminala.");
						case 99:
							throw new ECardPaymentException("Niepoprawny komunikat z systemu kasowego.");
						default:
							throw new ECardPaymentException("Transakcja przerwana. Kod błędu: "+transactionResult);
						}
					}
				}
			}
			
		} catch (ECardPaymentException e) {
			// Payment errors pass through unchanged so their message reaches the operator.
			throw e;
		} catch (Throwable e) {
			service.eventLog.logEvent(Level.SEVERE, "Wystapił błąd typu \"Throwable\"", e);	//w przypadku wyjątków, które nie dziedziczą ECardPaymentException
			// Any other throwable is logged with its stack and wrapped in a generic communication
			// error.
			throw new ECardPaymentException("Poważny błąd podczas komunikacji z terminalem.", e);
		} finally {
			term.closePort();
		}
	}



	
	/**
	 * Maps 1 to 9 to Polish ordinal words for the attempt text; any other value, including 0, gets
	 * the catch-all phrase.
	 */
	protected String getNumber(int i) {
		if (i == 1)
			return "Pierwsza";
		if (i == 2)
			return "Druga";
		if (i == 3)
			return "Trzecia";
		if (i == 4)
			return "Czwarta";
		if (i == 5)
			return "Piąta";
		if (i == 6)
			return "Szósta";
		if (i == 7)
			return "Siódma";
		if (i == 8)
			return "Ósma";
		if (i == 9)
			return "Dziewiąta";
		return "To już niestety n-ta";
	}
	
	

}
