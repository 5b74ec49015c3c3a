/*
 * Reads a fleet card and verifies its PIN on an eService terminal, acting as an IPinpad. verify
 * locks the editor and calls doTransaction, which opens the shared terminal connection, starts the
 * fleet application and loops over terminal packets, showing progress until an end code arrives.
 * The end code is mapped to a TEserviceUTAPinpadVerifyInfo, which verify passes to the editor and
 * returns. Any throwable becomes an error result and is not passed on to the caller.
 */
package pl.com.galnolix.cardpayment.eservice;

import java.util.logging.Level;

import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.cardpayment.ECardPaymentException;
import pl.com.galnolix.cardpayment.TTag;
import pl.com.galnolix.cardpayment.eservice.TEserviceTerminal.Operation;
import pl.com.galnolix.cardpayment.eservice.TEserviceTerminal.TaskType;
import pl.com.galnolix.cardpayment.eservice.TEserviceTerminal.UPHeader;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.pinpad.IPinpad;
import pl.com.galnolix.pinpad.IPinpad.IPinpadVerifyInfo.EPinpadResult;
import pl.com.galnolix.pinpad.IPinpadVisualEditorListener;
import pl.com.galnolix.serialport.ISerialPort;
import pl.com.galnolix.stela.tools.TTools;

class TEserviceUTAPinpad implements IPinpad {

	/**
	 * Used when the ESV_RS232ConnectString parameter is absent.
	 */
	private static String CFG_CONNECTSTRING_DEFAULT = "Port:COM4|Speed:BR__9600|Parity:PARITY_NONE|StopBits:STOPBITS_1|DataBits:DATABITS_8"; 
	
	private final String cfgRs232ConnectString;	//RS232 connect string
	private final int cfgTimeoutSec;			//Sekundy komunikacji z terminalem zanim dostane TimeoutException
	private final IEventJournal log;
	private final TEserviceTerminal terminal;

	
	/**
	 * Timeout defaults to 60 s; one terminal object, with medium 0 and an empty TID, is created
	 * here and reused by every verify call.
	 */
	public TEserviceUTAPinpad(ISerialPort serialPort, ISIngleSectionConfigParams paramsSrv, IEventJournal eventLog) {
		cfgRs232ConnectString = paramsSrv.readParamAsStringWithDefault("ESV_RS232ConnectString", this.CFG_CONNECTSTRING_DEFAULT);
		cfgTimeoutSec = paramsSrv.readParamAsIntWithDefault("ESV_TimeoutSec", 60);
		this.log = eventLog;
		terminal = new TEserviceTerminal(serialPort, log, cfgRs232ConnectString, cfgTimeoutSec, 0, "");
	}

	
	@Override
	public boolean isCardReadingSupported() {
		return true;
	}


	@Override
	public boolean isSpoofDevice() {
		return false;
	}


	
	
	
	@Override
	public IPinpadVerifyInfo verify(IPinpadVisualEditorListener visualEditor) {
		visualEditor.lockEditor();
		visualEditor.setMessage("Nawiązywanie połączenia z terminalem UTA...");
		
		try {

			// Any returned result, even a failed PIN or a cancel, is shown for 1.5 s and then the
			// editor closes.
			TEserviceUTAPinpadVerifyInfo res = doTransaction(visualEditor);
			visualEditor.setPinpadVerifyInfo(res);

			visualEditor.setMessage(res.getResultMessage());
			TTools.sleep(1500);
			visualEditor.closeEditor();
			return res;
		} catch (Throwable e) {
			// Errors from the exchange are reported as pr03 with the exception text; the editor
			// stays open and unlocked.
			log.logEvent(Level.WARNING, "<- "+e.getMessage());
			
			TEserviceUTAPinpadVerifyInfo res = new TEserviceUTAPinpadVerifyInfo(EPinpadResult.pr03_ErrorOther, "Nie powiódł sie odczyt karty i weryfikacja PIN-u ("+e.getMessage()+")." );

			visualEditor.setPinpadVerifyInfo(res);
			
			visualEditor.setMessage(e.getMessage());	//hint: okno edytora pozostaje otwarte.
			visualEditor.unlockEditor();
			return res;
		}
	}
	
	
	//e.message - do wyświetlenia operatorowi.
	private TEserviceUTAPinpadVerifyInfo doTransaction(IPinpadVisualEditorListener visualEditor) throws ECardPaymentException {
		byte[] bytes;
		
		try {
			//otwórz port RS232 i uruchom aplikację kart flotowych.
			terminal.openPort();
			// Starts the fleet task with data "01"; the finally block closes the port on every
			// exit.
			bytes = terminal.createPacket(UPHeader.UP0_toTerminal, TaskType.tt_02Fleet, Operation.op_01StartApplication, "01");
			terminal.sendAndCheck(bytes);

			while (true) {
				bytes = terminal.readAndConfirm();
				
				//przetworzyć komende i ewentualnie potwierdzić.
				TEservicePacket pak = new TEservicePacket(bytes);

				// Packets for another header or task type, and operations other than progress and
				// end, are ignored and the loop reads again.
				if (pak._01upHeader == UPHeader.UP1_toPC  &&  pak._02taskType == TaskType.tt_02Fleet) {
					switch (pak._03operation) {
					case op_52Progress:
						// Unparsable data falls back to 9999; only codes 0 to 2 have text, and
						// codes from 14 up switch to the second hint.
						int progressCode = TTools.parseInt(pak._04data, 9999);
						
						String pr = "";
						switch (progressCode) {
						case 0:
							pr = "Inicjacja terminala.";
							break;
						case 1:
							pr = "Oczekiwanie na odczyt karty.";
							break;
						case 2:
							pr = "Weryfikacja PIN.";
							break;
						}
						if (progressCode < 14) {
							visualEditor.setMessage(pr+"\n\nJeśli chcesz przerwać - naciśnij (X).");
						} else {
							visualEditor.setMessage(pr+"\n\nZnudzony(a)? Naciśnij (X).");
							//todo: identyfikować jakiś długi okres, i pytać czy przerwać.
						}
						break;
						
					case op_51EndTransaction:
						int transactionResult = TTools.parseInt(pak._04data, 9999);

						//zakończenie dialogu z terminalem
						switch (transactionResult) {
						// Tags are scanned in order; a missing tag keeps its empty or zero
						// default, a repeated one keeps its last value, and a non-numeric counter
						// becomes 0.
						case 0:
							//tagi DF01, DF02, DF03: track1, track2, licznik przebiegu.
							String track1 = "";
							String track2 = "";
							int carCounterValue = 0;
							for(TTag tag : pak._05tags) {
								switch (tag.getField()) {
								case 0xDF01:
									track1 = tag.getValueAsAN();
									break;
								case 0xDF02:
									track2 = tag.getValueAsAN();
									break;
								case 0xDF03:
									carCounterValue = TTools.parseInt(tag.getValueAsAN(), 0);
									break;
								}
							}
							return new TEserviceUTAPinpadVerifyInfo(EPinpadResult.pr00_Ok, "PIN zgodny", track1, track2, carCounterValue);
							
						// Every non-zero code returns a result instead of throwing, so verify
						// shows it and closes the editor.
						case 1:
							return new TEserviceUTAPinpadVerifyInfo(EPinpadResult.pr01_ErrorReadingCard, "Błąd odczytu danych z karty magnetycznej");
						case 2:
							return new TEserviceUTAPinpadVerifyInfo(EPinpadResult.pr02_ErrorVerifyPIN, "Błąd weryfikacji kodu PIN");
						case 3:
							return new TEserviceUTAPinpadVerifyInfo(EPinpadResult.pr03_ErrorOther, "Inny błąd");
						case 4:
							return new TEserviceUTAPinpadVerifyInfo(EPinpadResult.pr04_TransactionCancelledByUser, "Operacja przerwana przez użytkownika");
						case 5:
							return new TEserviceUTAPinpadVerifyInfo(EPinpadResult.pr05_CardUnsupported, "Ta karta nie jest obsługiwana (spoza zakresu)");

						case 99:
							return new TEserviceUTAPinpadVerifyInfo(EPinpadResult.pr99_ErrorCommunication, "Niepoprawny komunikat z systemu kasowego (błędy format, niepoprawne wartośći pól itp.). Spróbuj jeszcze chociaż raz.");
						default:
							return new TEserviceUTAPinpadVerifyInfo(EPinpadResult.pr03_ErrorOther, "Operacja przerwana. Kod błędu: "+String.valueOf(transactionResult));
						}
					}
				}
			}
			
		} finally {
			terminal.closePort();
		}
	}

}
