package pl.com.galnolix.cardpayment.paytel2;

import pl.com.galnolix.cardpayment.eservice2.TESV2Terminal;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.serialport.ISerialPort;

/**
 * Łącze z niezintegrowanym terminalem iPP3XX PayTel, przez RS232 albo TCP: ten sam protokół co
 * {@link TESV2Terminal}; różni się tylko nazwą usługi DCC na wydrukach.
 */
final class TPT2Terminal extends TESV2Terminal {

	/** Połączenie RS232 przez podany port. */
	TPT2Terminal(ISerialPort serialPort, String connectString, IEventJournal log) {
		super(serialPort, connectString, log);
	}

	/** Połączenie TCP. */
	TPT2Terminal(String hostIP, int portIP, int connectTimeoutSec, int answerTimeoutSec, IEventJournal log) {
		super(hostIP, portIP, connectTimeoutSec, answerTimeoutSec, log);
	}

	@Override
	protected String dccService() {
		return "PayTel";
	}
}
