package pl.com.galnolix.cardpayment.polcard26;

import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.cardpayment.ICardPaymentService;
import pl.com.galnolix.cardpayment.ICardPaymentTransaction;
import pl.com.galnolix.cardpayment.ICardPaymentVisualEditorListener;
import pl.com.galnolix.eventlog.EventJournalFactory;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.serialport.ISerialPort;

/**
 * Implementacja obsługi kart płatniczych poprzez Polcard wer. 2.6 dla
 * terminala VeriFone Vx-510.
 *
 * @see ICardPaymentService
 *
 */
class TPolcard26Service implements ICardPaymentService {

        // Nazwy parametrów konfiguracji
        static final String CFG_P26_COMPORT = "P26_RS232ConnectString";
        /**
         * Used when the P26_RS232ConnectString parameter is absent: COM4, 19200 baud, 8N1.
         */
        static private String CFG_CONNECTSTRING_DEFAULT = "Port:COM4|Speed:BR_19200|Parity:PARITY_NONE|StopBits:STOPBITS_1|DataBits:DATABITS_8";
        // Parametry połączenia z terminalem VeriFone Vx-510.
        final String cfgRs232ConnectString;
        /**
         * Always 0, which TPolcard26Transaction treats as RS-232. Any other value makes every port
         * operation fail.
         */
        final int cfgMedium;
        /*
        * Dziennik zdarzeń dla transakcji kartą płatniczą.
        */
       final IEventJournal eventLog;

        /**
         * Obiekt ustawień konfiguracyjnych z których korzysta obiekt.
         */
        final ISIngleSectionConfigParams configParams;
        final ISerialPort serialPort;

        /**
         * Konstruktor serwisu płatności kartą.
         * @param configParams obiekt ustawień konfiguracyjnych.
         */
	TPolcard26Service(ISerialPort serialPort, ISIngleSectionConfigParams configParams, IEventJournal eventJournal) {
                // Every other value the transaction uses comes from the constructor arguments.
                this.cfgMedium=0;
                this.configParams=configParams;
		// Dziennik zdarzeń
		eventLog = EventJournalFactory.createTypeDependentEventJournal("P26", eventJournal);
		// Na podstawie wczytanych parametrów inicjowanie wartości
		// wewnętrznych obiektu
		cfgRs232ConnectString = configParams.readParamAsStringWithDefault(CFG_P26_COMPORT, CFG_CONNECTSTRING_DEFAULT);
                this.serialPort=serialPort;
	}

        @Override
	public ICardPaymentTransaction createTransaction(ICardPaymentVisualEditorListener visualEditor) {
		return new TPolcard26Transaction(visualEditor, this);
	}

        @Override
	public void dispose() {
            // The port may already be closed, because each transaction closes it in its finally
            // block.
            if (serialPort!=null)
                if(serialPort.isActive())
                    serialPort.close();
	}

	/**
	 * Zwraca opis usługi płatności kartą.
	 *
	 * @return opis usługi.
	 */
	@Override
	public String getDescription() {
		return "Terminal Polcard wer. 2.6 VeriFone Vx-510";
	}

        @Override
	public String getName() {
		return "Polcard26";
	}

	@Override
	public boolean isActive() {
		// Always reports the service as usable; the terminal's connection is only tested once a
		// transaction runs.
		return true;
	}

	@Override
	public boolean isFeatureWaitForCardSwipe() {
		// The false flags below mean there is no card-swipe wait, last-transaction query or daily
		// report for this terminal.
		return false;
	}

	@Override
	public boolean isLastTransactionAvailable() {
		return false;
	}

	@Override
	public boolean isDailyReportAvailable() {
		return false;
	}

}
