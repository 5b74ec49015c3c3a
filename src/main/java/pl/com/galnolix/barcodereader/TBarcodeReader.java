package pl.com.galnolix.barcodereader;

import java.util.ArrayList;
import java.util.LinkedList;

import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.monitoring.TFactoryMonitoring;
import pl.com.galnolix.monitoring.TMonConstants;
import pl.com.galnolix.serialport.ESerialPortException;
import pl.com.galnolix.soundsource.ISoundSource;
import pl.com.galnolix.stela.tools.TTools;

/**
 * 
 * Klasa, która pobiera informacje z portu szeregowego po podłączeniu czytnika
 * kodu kreskowego
 * 
 */

class TBarcodeReader implements IBarcodeReader {
	
	// Czas, jaki musi upłynąć, jeżeli chcemy przyjąć odebrany kod kreskowy
	// pomimo tego, że taki sam kod był wcześniej odebrany
	private int locMillis = 0;
	
	// Czas, po którym nastąpi kasowanie odrzuconego kodu
	private static final int TIMEOUT_REMOVE_REJECTED_MS = 1000*20;
	
	// Time Ostatniego odczytanego kodu
	private long lastReadTime = 0;

	// Ostatni odebrany kod kreskowy
	private String lastBarcodeReaded = "";

	private IBarcodeReaderParams[] locParamsTab = null;

	// Lista obiektów oczekujących na odebranie kodu kreskowego
	private ArrayList<BarcodeListener> locListeners = new ArrayList<BarcodeListener>();

	// Lista odebranych kodów kreskowych
	private LinkedList<String> locBarcodes = new LinkedList<String>();

	// Lista odrzuconych kodów kreskowych
	private ArrayList<TRejectedBarcode> rejectedBarcodes = new ArrayList<TRejectedBarcode>();
	
	// Wątki obsługi komunikacji z czytnikiem - watek wielokanałowy
	private TComThread[] locComThreads = null;

	// Wątek obsługi listy słuchacze - zarządca
	private TListenersThread locListenersThread = null;
	
	private static final int TIMEOUT_BETWEEN_CHARS = 100;

	private static final boolean LOG_TO_CONSOLE = false;

	// Czytnik w pauzie - nie przyjmuje kodów kreskowych i nie informuje
	// o ich odbiorach
	private volatile boolean paused = false;

	/*
	 * Dodaj obiekt odbierający powiadomienie o odczytaniu kodu kreskowego. Te
	 * obiekty nie dodane do listy i wywołane metody dodawania, usuwania lub
	 * informowania o kodzie kreskowym są wykonywane w trybie współbieżnym.
	 * Czyli np. podczas wykonywania pętli o iteratorze do wykonywania iteracji
	 * po obiektach, nie dodajemy ani nie usuwamy obiektów tej iteracji
	 */
	public synchronized void registerBarcodeListener(BarcodeListener locListener) {
		logToConsole("#### REGISTER BARCODE LISTENER "
				+ locListener.getClass().getName());
		if (!locListeners.contains(locListener)) {
			locListeners.add(locListener);
		}
	}

	// Usunięcie nasłuchiwacza
	public synchronized void removeBarcodeListener(BarcodeListener locListener) {
		logToConsole("#### REMOVE BARCODE LISTENER "
				+ locListener.getClass().getName());
		locListeners.remove(locListener);
	}

	// Usunięcie wszystkich nasłuchiwaczy
	public synchronized void removeAllBarcodeListeners() {
		logToConsole("#### REMOVE ALL BARCODE LISTENERS");
		locListeners.clear();
	}

	// Czy są zarejestrowane nasłuchiwacze
	private synchronized boolean anyListeners() {
		return !locListeners.isEmpty();
	}

	// Powiadom nasłuchiwaczy o odczytaniu kodu kreskowego. Wywołanie listenera
	// bloku synchronized powoduje, że wszystkie metody dodawania, usuwania,
	// wywoływania listenerów będą działać synchronicznie. Właściwie to powinno
	// być wywoływane scentralizowanie - w jednym wątku. Ale ja mam
	// zaimplementowane do watki:
	// 1/ Obsługujący porty szeregowe i dodający odebrane kody kreskowe
	// 2/ Obsługujący listy listenerów, których powiadamia o odebraniu kodu
	// kreskowego
	private synchronized void callListeners(String locBarcode) {
		if (TFactoryMonitoring.sharedMonitoring != null) {
			TFactoryMonitoring.sharedMonitoring
					.putEvent(
							TMonConstants.TMonModuleTypes.BarcodeReader,
							TBarcodeReaderFactory.TMonOperationTypes.NotifyBarcode,
							locBarcode);
		}

		// When paused, the code has already been taken off the queue and is lost, though the
		// monitoring event is still sent.
		if (!paused) {
			for (BarcodeListener locListener : locListeners) {
				logToConsole("#### NOTIFY BARCODE: " + locBarcode);
				try {
					// A refusal is recorded per listener, so only the listener that refused gets
					// the code again.
					if (!locListener.notifyBarcode(locBarcode)) {
						rejectedBarcodes
								.add(new TRejectedBarcode(locBarcode, locListener));
						logToConsole("#### REJECTED BARCODE: " + locBarcode);
						if (TFactoryMonitoring.sharedMonitoring != null) {
							TFactoryMonitoring.sharedMonitoring
									.putEvent(
											TMonConstants.TMonModuleTypes.BarcodeReader,
											TBarcodeReaderFactory.TMonOperationTypes.BarcodeRejected,
											locBarcode);
						}
					}
				} catch (Throwable th) {
					// W ramach: Problem z obsługa kodu kreskowego bez
					// przerywania pracy całego programu
					th.printStackTrace();
				}
			}
		}
	}

	// Ponowne wywołanie listenerów odrzucających przyjęcie kodu kreskowego
	private synchronized void callListenersForRejectedBarcodes() {
		ArrayList<TRejectedBarcode> locToRemove = new ArrayList<TRejectedBarcode>();
		if (!paused) {
			nextRejected:
			for (TRejectedBarcode locRej : rejectedBarcodes) {
				TFactoryMonitoring.sharedMonitoring
						.putEvent(
								TMonConstants.TMonModuleTypes.BarcodeReader,
								TBarcodeReaderFactory.TMonOperationTypes.NotifyRejected,
								locRej.barcode);

				// A rejected code is retried only with the same listener instance. If that
				// listener was removed, the entry waits until removeOldestRejected discards it
				// after 20 s.
				for (BarcodeListener locListener : locListeners) {
					if (locListener == locRej.listener) {
						logToConsole("#### NOTIFY REJECTED: " + locRej.barcode);
						if (locListener.notifyBarcode(locRej.barcode)) {
							logToConsole("#### SUCCESSFULLY NOTIFIED");
							locToRemove.add(locRej);
						}
						continue nextRejected;
					}
				}
				logToConsole("#### NO LISTENER REGISTERED FOR REJECTED: "
						+ locRej.barcode);
			}
		}

		// Usunięcia listy odrzuconych, które zostały zaakceptowane
		for (TRejectedBarcode locRej : locToRemove) {
			rejectedBarcodes.remove(locRej);
			logToConsole("#### REMOVED: " + locRej.barcode);
		}
	}

	// Dodaj znalezione kody kreskowy do listy
	private synchronized void addBarcode(String locBarcodeRead) {
		logToConsole("#### ADD BARCODE: " + locBarcodeRead);
		// A repeat of the last code is queued only if locMillis is 0, or if more than locMillis ms
		// have passed since the previous read. A negative value drops every repeat. For example,
		// with 500 ms and reads at 0, 300 and 900, the read at 300 is dropped. It still sets
		// lastReadTime to 300, so 900 is accepted because 800 < 900.
		if (locBarcodeRead.compareTo(lastBarcodeReaded) == 0) {
			if (locMillis == 0) {
				locBarcodes.addLast(locBarcodeRead);
			} else if (locMillis > 0 && (lastReadTime+locMillis) < System.currentTimeMillis()) {
					locBarcodes.addLast(locBarcodeRead);				
			}
		} else {
			locBarcodes.addLast(locBarcodeRead);
		}
		// This is updated even for dropped repeats, so a code scanned again and again inside the
		// window keeps being suppressed.
		lastReadTime = System.currentTimeMillis();
		lastBarcodeReaded = locBarcodeRead;
		logToConsole("#### BARCODES WAITING: " + locBarcodes.size());
	}

	// Pobranie najstarszego kodu kreskowego z listy. Jeżeli kodu brak, to
	// wartością jest pusty ciąg
	private synchronized String getBarcode() {
		// Codes are delivered oldest first.
		if (locBarcodes.size() != 0) {
			String locBar = locBarcodes.getFirst();
			locBarcodes.removeFirst();
			return locBar;
		} else {
			return "";
		}
	}

	/**
	 * Zatrzymaj/uaktywnij czytnik
	 * 
	 * @param locPause
	 */
	public synchronized void pauseScanner(boolean locPause) {
		logToConsole("#### PAUSE " + locPause);
		this.paused = locPause;
		// Each comm thread sends the pause or resume sequence and sets RTS on its next loop pass.
		for (TComThread locTh : locComThreads) {
			if (locTh != null) {
				locTh.thPaused = locPause;
			}
		}
	}

	// Zapamiętaj parametry czytników
	TBarcodeReader(IBarcodeReaderParams[] paramsTab, IEventJournal locEventJournal) {
		this.locParamsTab = paramsTab;
		// The array has one slot per parameter set. Slots stay null until connect opens that port.
		locComThreads = new TComThread[paramsTab.length];
	}

	/**
	 * Otwórz połączenie z czytnikiem poprzez otwarcie wątków komunikacji na
	 * porty RS-232
	 */
	public void connect() throws EBarcodeReaderException {
		// With no parameter sets, connect starts neither thread.
		if (locParamsTab == null || locParamsTab.length == 0) {
			return ;
		}
		
		// Wątek zarządca listy listeners
		locListenersThread = new TListenersThread();
			
		// If a port fails to open, the threads started for earlier ports and the listener thread
		// keep running. disconnect stops them.
		for (int idx=0; idx<locParamsTab.length; idx++) 
			try {
				locComThreads[idx] = new TComThread(locParamsTab[idx], 
						"TBarcodeReader.TComThread("+idx+")");
			} catch (ESerialPortException e) {
				throw new EBarcodeReaderException("Błąd podczas otwierania połączenia RS-232 z czytnikiem kodów kreskowych", e);
			}
	}

	/**
	 * Zakończ wątki komunikacji z czytnikiem. Usunięcie wątków powoduje
	 * zamknięcie otwartych zasobów i kończy proces komunikacji między
	 * komputerem a czytnikiem kodów kreskowych
	 */
	public void disconnect() {
		for (int idx=0; idx<locComThreads.length; idx++) {
			// Null slots are skipped, so calling disconnect again or after a partial connect is
			// harmless. An interrupted join leaves its slot set.
			if (locComThreads[idx] == null) {
				continue;
			}
			try {
				locComThreads[idx].stopTh();
				locComThreads[idx].join();
				locComThreads[idx]=null;
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		
		// Zatrzymaj zarządcę listenerów
		try {
			if (locListenersThread != null) {
				locListenersThread.stopTh();
				locListenersThread.join();
				locListenersThread = null;
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * TBarcodeReader.TComThread Wątek komunikacji z czytnikiem.
	 */

	private class TComThread extends Thread {
		// Stan - wątek zatrzymany
		private boolean stopped = false;
		
		// Właściwości
		private IBarcodeReaderParams locParams;

		// Wątkowy bufor kodu kreskowego
		private String barcodeReceived = "";

		// Bieżącą wartością logiczną pauzy
		private volatile boolean thPaused = false;
		
		// Wątku: nakaz zapiania dźwięku błędu
		private volatile boolean thPlaySoundError = false;
		
		// Konstruktor wątku
		protected TComThread(IBarcodeReaderParams locParams, String locThName) throws ESerialPortException {
			// Właściwości
			this.locParams = locParams;
			// The port is opened before start so that an open failure reaches connect as an
			// exception instead of ending the thread silently.
			locParams.getSerialPortObject().open(locParams.getConnectString());
			setName(locThName);
			start();
		}

		// Zatrzymaj wątek
		protected synchronized void stopTh() {
			stopped = true;
		}

		// Czy wątek zatrzymany
		private synchronized boolean isStopped() {
			return stopped;
		}
		
		public void run() {
			try {
				do {
					// Wyczyść zmienną z kodem kreskowych
					if (barcodeReceived.length() != 0) {
						barcodeReceived = "";
					}
					
					// Zaproszenie do nagnia dźwięku błędu
					if (thPlaySoundError && locParams.getBeepSequence().length != 0) {
						for (byte locCh : locParams.getBeepSequence()) {
							locParams.getSerialPortObject().put(locCh, false);
						}
						thPlaySoundError = false;
						TTools.sleep(700);
					}
					
					// Wybierz pauzę lub unpausę
					if (!anyListeners()	|| thPaused) {
						if (locParams.getPauseSequence().length != 0) {
							for (byte locCh : locParams.getPauseSequence()) {
								locParams.getSerialPortObject().put(locCh, false);
							}
						}

						// Wyzeruj linię RTS, jeżeli trzeba
						if (locParams.useRts()) {
							locParams.getSerialPortObject().setRTS(false);
						}
					} else {
						if (locParams.getUnPauseSequence().length != 0) {
							for (byte locCh : locParams.getUnPauseSequence()) {
								locParams.getSerialPortObject().put(locCh, false);
							}
						}

						// Zapal lampkę linie RTS, jeżeli trzeba 
						if (locParams.useRts()) {
							locParams.getSerialPortObject().setRTS(true);
						}
					}

					// Odbierz pierwszy znak kodu - czy odebrany w czasie timeout
					// Pobierz dane z wejścia
					locParams.getSerialPortObject().setTimeout(locParams.getTimeoutMs());
					// bytesReceived tells a real byte from a timeout. The stop flag is checked
					// only after this wait, so stopping can take up to getTimeoutMs.
					byte locByteReceived = locParams.getSerialPortObject().get();
					
					// Odebrano jakiś znak
					if (locParams.getSerialPortObject().bytesReceived() != 0) {
						barcodeReceived += (char)locByteReceived;

						// Pobieranie do końca, tj. do nadejścia CR
						locParams.getSerialPortObject().setTimeout(TIMEOUT_BETWEEN_CHARS);
						// Characters must arrive within 100 ms of each other until CR (13). After
						// a longer gap the partial code is dropped when the buffer is cleared on
						// the next pass.
						do {
							locByteReceived = locParams.getSerialPortObject().get();
							if (locParams.getSerialPortObject().bytesReceived() != 0) {
								if (locByteReceived == 13) {
									// Koniec kodu kreskowego
									addBarcode(new String(barcodeReceived));
									break;
								}
								barcodeReceived += (char)locByteReceived;
							}
						} while (locParams.
						getSerialPortObject().bytesReceived() != 0);
					}
				} while (!isStopped());
				locParams.getSerialPortObject().close();
			} catch (ESerialPortException e) {
				// oops : stracili kontakt z portem. 
				locParams.getSerialPortObject().close();
				e.printStackTrace();
			}
		}
	}
	
	// Wątek obsługi listy listeners. Zadaniem wątku jest regularne wywoływanie
	// listerów po kodach kreskowych i kodach odrzuconych. Komunikacja wątków
	// komunikacji z czytnikiem przyjmuje kody kreskowy, ale informowanie o nich
	// listenerów jest odłożone w czasie. Wątek sprawdza co 50ms, czy jest kod
	// kreskowy, a jeżeli jest, to informuje listenerów.
	private class TListenersThread extends Thread {

		// Czy wątek zatrzymany
		private boolean stopped = false;

		/**
		 * Utwórz wątek i natychmiast uruchom.
		 */
		protected TListenersThread() {
			setName("TBarcodeReader.TListenersThread");
			start();
		}

		// Czy wątek zatrzymany
		private synchronized boolean isStopped() {
			return stopped;
		}

		// Zatrzymaj wątek
		protected synchronized void stopTh() {
			stopped = true;
		}

		/**
		 * Runs every 50 ms. While any rejected code is pending, new codes stay queued and are not
		 * delivered until the rejected list is empty.
		 */
		public void run() {
			long lastRun = System.currentTimeMillis();
			while (true) {
				try {
					if (rejectedBarcodes.size() > 0) {
						// Powiadom listenery o odrzuconych kodach kreskowych
						// Czasami powtórnie informuj listenery
						if (System.currentTimeMillis() > (lastRun+200)) {
							lastRun = System.currentTimeMillis();
							callListenersForRejectedBarcodes();
						}
						
						// Usuń z listy odrzuconych, które leżą tam zbyt długo
						removeOldestRejected();	
						
					} else {
						// Powiadom listenery o kodzie kreskowym
						while (isAnyBarcodeWaiting()) {
							// When paused, draining stops, so codes wait in the queue instead of
							// being lost.
							if (isStopped() || paused) {	
								break;
							}
							callListeners(getBarcode());
						}						
					}
					
					// Czekaj - 50ms
					sleep(50);
					
				} catch (InterruptedException e) {
					// An interrupt ends the thread; any other Throwable is printed and the loop
					// keeps going.
					stopTh();
				} catch (Throwable th) {
					//W ramach: Problem z obsługa kodu kreskowego bez przerywania tego wątku
					th.printStackTrace();
				}
				
				// Wychodzimy tutaj, jeśli wątek zatrzymany przez zewnątrz
				if (isStopped()) {
					break;
				}
			}
		}

		// Usuń z listy odrzuconych kody, które zbyt długo czekają na ponowne wywołanie
		private void removeOldestRejected() {
			ArrayList<TRejectedBarcode> locToRemove = new ArrayList<TRejectedBarcode>();
			long locNow = System.currentTimeMillis();
			for (TRejectedBarcode locRej : rejectedBarcodes) {
				// Entries older than 20 s (20000 ms) are collected first and then removed.
				if (locNow > (locRej.timeStampMs+TIMEOUT_REMOVE_REJECTED_MS)) {
					locToRemove.add(locRej);
				}
			}
			for (TRejectedBarcode locRej : locToRemove) {
				rejectedBarcodes.remove(locRej);
				logToConsole("#### REMOVED TOO OLD: " + locRej.barcode);
			}
		}
		
	}

	// Czy jakikolwiek kod jest już zeskanowany
	public synchronized boolean isAnyBarcodeWaiting() {
		return (locBarcodes.size() != 0);
	}

	private void logToConsole(String locMsg) {
		if (TBarcodeReader.LOG_TO_CONSOLE) {
			System.out.println(locMsg);
		}
	}

	public void playSound(ISoundSource.SoundType locSoundType) {
		// Other sound types are ignored. The flag is consumed by each comm thread on its next
		// pass.
		if (locSoundType == ISoundSource.SoundType.st_Error) {
			for (TComThread locTh : locComThreads) {
				if (locTh != null) {
					locTh.thPlaySoundError = true;
				}
			}
		}
	}

	/**
	 * Ustawienie locMilis, w Czasie który czytnik nie wysyła ponownie tego
	 * samego kodu
	 */
	public void acceptRepeatedBarcodeAfter(int locMillis) {
		// 0 accepts every repeat; a negative value rejects all repeats of the last code.
		this.locMillis = locMillis;
	}
}
