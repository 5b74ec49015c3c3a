package pl.com.galnolix.fiscalmodule;

import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

import pl.com.galnolix.eventlog.EventJournalFactory;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.fiscalmodule.TFiscalModuleMemoryData.FISCAL_MEMORY_DATA_TYPE;
import pl.com.galnolix.fiscalmodule.TFiscalModuleMemoryData.FISCAL_MEMORY_FISCAL_TYPE;
import pl.com.galnolix.fiscalmodule.TFiscalModuleMemoryData.IFiscalMemoryData;
import pl.com.galnolix.fiscalmodule.TFiscalModuleMemoryData.TFiscalMemoryDailyReport;
import pl.com.galnolix.fiscalprinter.ICriticalSection;
import pl.com.galnolix.fiscalprinter.TCriticalSectionSpoof;
import pl.com.galnolix.serialport.ISerialPort;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;

/**
 * Klasa obsługująca moduł fiskalny, obsługa podstawowych, ale niezbędnych w sytuatcjach 
 * wyjątkowych funkcji modułu.
 */
public class TFiscalModule {


	/**
	 * Dziennik zdarzeń.
	 */
	private IEventJournal journal;
	
	/**
	 * Obiekt obsługujący komunikację z modułem fiskalnym.
	 */
	private TFiscalModuleDevice device;
	
	/**
	 * Obiekt obsługujący sekcję krytyczne procesu komunikacji z modułem - dozwolona jest
	 * wymiana komunikatów między modułem a tylko jednym e-Sysytemem informatycznym.
	 */
	private ICriticalSection criticalSection;

	/**
	 * Konstruktor
	 * 
	 * @param aPort Port szeregowy, obiekt obsługujący port szeregowy
	 * @param aName Nazwa przekazywana do obiektu obsługującego moduł fiskalny
	 * @param aJournal Referencja do dziennika zadarzeć
	 * @param aCriticalSection Obiekt obsługujący sekcję krytyczne procesu komunikacji z modułem - dozwolona jest
	 * 							wymiana komunikatów między modułem a tylko jednym e-Sysytemem informatycznym.
	 */
	public TFiscalModule(ISerialPort aPort, String aName, IEventJournal aJournal, ICriticalSection aCriticalSection) {
		
		// Utworzenie typowego dziennika zdarzeń
		journal = EventJournalFactory.createTypeDependentEventJournal("FML", aJournal);
		
		// Utworzenie obiektu obsługującego moduł fiskalny
		device = new TFiscalModuleDevice(aPort, aName, journal);		
		
		// Sprawdzenie czy została przypisana obsługa sekcji krytycznej,
		// jeżeli nie to tworzony jest obiekt zastepczy obsługujący sekcję
		// krytyczną
		if (aCriticalSection != null)
			criticalSection = aCriticalSection;
		else {
			// A null critical section is not an error. The spoof object is used instead so every
			// method can still take over and leave, and the fallback is logged as SEVERE.
			journal.logEvent(Level.SEVERE, "Brak obsługi sekcji krytycznej, włączona obsługa spoofowej.");
			criticalSection = new TCriticalSectionSpoof();
		}
	}

	/**
	 * Czeka na przejęcie, przez aplikację, sekcji krytycznej.
	 */
	private void criticalSectionWait() {
		// Polls every 100 ms with no timeout, so a caller blocks for as long as another holder
		// keeps the section. Only a true result from takeoverCriticalSection ends the loop.
		while (true) {
			if (criticalSection.takeoverCriticalSection())
				break;
			TTools.sleep(100);
		}
	}

	/**
	 * Opuszcza sekcję krytyczną.
	 */
	private void criticalSectionLeave() {
		// Called from a finally block in every method that calls criticalSectionWait, so the
		// section is released both on success and on any exception.
		criticalSection.leaveCriticalSection();
	}		
	
	// Metody obsługi modułu fiskalnego
	
	/**
	 * Odczytuje bieżącą datę i czas zainicjowane w module fiskalnym. 
	 * 
	 * @return Data i czas modułu fiskalnego
	 * @throws EFiscalModuleException
	 */
	public IDateTime getClock() throws EFiscalModuleException {
		IDateTime dt;
		try {
			// The methods below share one pattern. They take the section inside the try, log
			// entry, open the connection, send one framed packet and read the reply. Only
			// EFiscalModuleException is logged as SEVERE and rethrown; other exceptions pass
			// through unlogged. The exit line is logged only on success.
			criticalSectionWait();
			journal.logEvent(Level.FINE, "-> getClock()");
			
			// Przygotowuje polecenie do wysłania do modułu fiskalnego.
			device.openConnection();
			device.sendPacket(TFiscalModuleDevice.createPacket("#c"));
			// Odczyt odpowiedzi z modułu fiskalnego.
			String s = device.receivePacket();
		    
			// Tworzena jest data (czas)
		    try {
		    	// The reply is read from index 5 onward. substring(5,19) yields 14 characters,
		    	// exactly the length of "yy;MM;dd;HH;mm". A shorter reply or bad digits end up as
		    	// the "Błąd formatowania daty" exception, with the cause not attached.
		    	dt = TDateTimeFactory.createDateTime("yy;MM;dd;HH;mm", s.substring(5,19));
		    } catch (Exception ex) {
		    	throw new EFiscalModuleException("Błąd formatowania daty");
		    }
		    
		} catch (EFiscalModuleException ex) {
			journal.logEvent(Level.SEVERE, "<-! getClock(): "+ex.getMessage());
			throw ex;
		} finally {
			criticalSectionLeave();
		}	    
		journal.logEvent(Level.FINE, "<- getClock()");
		
		return dt;
	}

	/**
	 * Ustawia bieżącą datę i czas w module fiskalnym.
	 * 
	 * @param aDateTime Data do ustawienia
	 * @throws EFiscalModuleException
	 */
	public void setClock(IDateTime aDateTime) throws EFiscalModuleException {
		try {
			criticalSectionWait();
			journal.logEvent(Level.FINE, "-> setClock()");
			
			// Przygotowuje polecenie do wysłania do modułu fiskalnego.
			device.openConnection();
			
			// Seconds are sent when setting, although getClock parses only up to minutes. The
			// formatted value is 17 characters followed by "$c".
			String requestMsg = String.format("%s$c", aDateTime.toStringFormatted("yy;MM;dd;HH;mm;ss"));
			device.sendPacket(TFiscalModuleDevice.createPacket(requestMsg));
			
			// Odczyt odpowiedzi z modułu fiskalnego.
			device.checkStatus();		    
		} catch (EFiscalModuleException ex) {
			journal.logEvent(Level.SEVERE, "<-! setClock(): "+ex.getMessage());
			throw ex;
		} finally {
			criticalSectionLeave();
		}	    
		journal.logEvent(Level.FINE, "<- setClock()");
	}

	/**
	 * Odczytuje typ drukarki
	 * 
	 * @return Typ drukarki
	 * @throws EFiscalModuleException
	 */
	public TFiscalModuleData.TInfoType getInfoType() throws EFiscalModuleException {
		TFiscalModuleData.TInfoType infoType;
		try {
			criticalSectionWait();
			journal.logEvent(Level.FINE, "-> getInfoType()");
			
			// Przygotowuje polecenie do wysłania do modułu fiskalnego.
			device.openConnection();
			device.sendPacket(TFiscalModuleDevice.createPacket("#v"));
			
			// Odczyt odpowiedzi z modułu fiskalnego.
		    String s = device.receivePacket();
	
		    // Tworzenie obiektu informacji o typie
		    infoType = new TFiscalModuleData.TInfoType(s);

		} catch (EFiscalModuleException ex) {
			journal.logEvent(Level.SEVERE, "<-! getInfoType(): "+ex.getMessage());
			throw ex;
		} finally {
			criticalSectionLeave();
		}	    
		journal.logEvent(Level.FINE, "<- getInfoType()");
		
		return infoType;
	}
	
	/**
	 * Odczytuje podstawowe informacje o module fiskalnym.
	 * 
	 * @return podstawowe informacje o module fiskalnym.
	 * @throws EFiscalModuleException
	 */
	public TFiscalModuleData.TInfoBasic getInfoBasic() throws EFiscalModuleException {
		TFiscalModuleData.TInfoBasic infoBasic;
		try {
			criticalSectionWait();
			journal.logEvent(Level.FINE, "-> getInfoBasic()");
			
			// Przygotowuje polecenie do wysłania do modułu fiskalnego.
			device.openConnection();
			device.sendPacket(TFiscalModuleDevice.createPacket("0$i"));
			
			// Odczyt odpowiedzi z modułu fiskalnego.
		    String s = device.receivePacket();
	
		    // Tworzenie obiektu podstawowych informacji o module
		    infoBasic = new TFiscalModuleData.TInfoBasic(s);

		} catch (EFiscalModuleException ex) {
			journal.logEvent(Level.SEVERE, "<-! getInfoBasic(): "+ex.getMessage());
			throw ex;
		} finally {
			criticalSectionLeave();
		}	    
		journal.logEvent(Level.FINE, "<- getInfoBasic()");
		
		return infoBasic;
	}

	/**
	 * Odczytuje podstawowe informacje o pamięci fiskalnej modułu.
	 * 
	 * @return podstawowe informacje o pamięci fiskalnej modułu.
	 * @throws EFiscalModuleException
	 */
	public TFiscalModuleData.TInfoFiscalMemory getInfoFiscalMemory() throws EFiscalModuleException {
		TFiscalModuleData.TInfoFiscalMemory infoFiscalMemory;
		try {
			criticalSectionWait();
			journal.logEvent(Level.FINE, "-> getInfoFiscalMemory()");
			
			// Przygotowuje polecenie do wysłania do modułu fiskalnego.
			device.openConnection();
			device.sendPacket(TFiscalModuleDevice.createPacket("1$i"));
			
			// Odczyt odpowiedzi z modułu fiskalnego.
		    String s = device.receivePacket();
	
		    // Tworzenie obiektu informacji o pamięci fiskalnej
		    infoFiscalMemory = new TFiscalModuleData.TInfoFiscalMemory(s);

		} catch (EFiscalModuleException ex) {
			journal.logEvent(Level.SEVERE, "<-! getInfoFiscalMemory(): "+ex.getMessage());
			throw ex;
		} finally {
			criticalSectionLeave();
		}	    
		journal.logEvent(Level.FINE, "<- getInfoFiscalMemory()");
		
		return infoFiscalMemory;
	}
	
	/**
	 * Odczytuje datę przewidywanego przeglądu okresowego, wpisaną w module.
	 *  
	 * @return Data przeglądu
	 * @throws EFiscalModuleException
	 */
	public IDateTime getDateOfInterimReview() throws EFiscalModuleException {
		IDateTime dt;
		try {
			criticalSectionWait();
			journal.logEvent(Level.FINE, "-> getDateOfInterimReview()");
			
			// Przygotowuje polecenie do wysłania do modułu fiskalnego.
			device.openConnection();
			
			device.sendPacket(TFiscalModuleDevice.createPacket("11^t"));
			
			// Odczyt odpowiedzi z modułu fiskalnego.
		    String s = device.receivePacket();
	
		    // Tworzena jest data przeglądu
		    try {
		    	// substring(5,13) gives the 8 characters matching "yy/MM/dd". The same offset and
		    	// length are used for the service date in getDateOfServiceLock.
		    	dt = TDateTimeFactory.createDateTime("yy/MM/dd", s.substring(5,13));
		    } catch (Exception ex) {
		    	throw new EFiscalModuleException("Błąd formatowania daty");
		    }
		    
		} catch (EFiscalModuleException ex) {
			journal.logEvent(Level.SEVERE, "<-! getDateOfInterimReview(): "+ex.getMessage());
			throw ex;
		} finally {
			criticalSectionLeave();
		}	    
		journal.logEvent(Level.FINE, "<- getDateOfInterimReview()");
		
		return dt;
	}

	/**
	 * Ustawia datę przewidywanego przeglądu okresowego
	 * 
	 * @param aDateTime Data przeglądu
	 * @param aName Nazwa przeglądu
	 * @throws EFiscalModuleException
	 */	
	public void setDateOfInterimReview(IDateTime aDateTime, String aName) throws EFiscalModuleException {
		try {
			criticalSectionWait();
			journal.logEvent(Level.FINE, "-> setDateOfInterimReview()");
			
			// Przygotowuje polecenie do wysłania do modułu fiskalnego.
			device.openConnection();

			// The date is formatted with a trailing slash, so the name follows it directly. The
			// name goes through TTools.strMax with 30 and is terminated by a carriage return.
			String requestMsg = String.format("1^t%s%s\r", aDateTime.toStringFormatted("yy/MM/dd/"), TTools.strMax(aName,30));

			device.sendPacket(TFiscalModuleDevice.createPacket(requestMsg));
			
			// Odczyt odpowiedzi z modułu fiskalnego.
			device.checkStatus();		    
		} catch (EFiscalModuleException ex) {
			journal.logEvent(Level.SEVERE, "<-! setDateOfInterimReview(): "+ex.getMessage());
			throw ex;
		} finally {
			criticalSectionLeave();
		}	    
		journal.logEvent(Level.FINE, "<- setDateOfInterimReview()");
	}

	/**
	 * Dopisuje kolejny przegląd okresowy, bez podawania daty,
	 * 
	 * @param aNumberOfDays
	 * @param aName
	 * @throws EFiscalModuleException
	 */
	public void setDateOfInterimReview(int aNumberOfDays, String aName) throws EFiscalModuleException {
		try {
			criticalSectionWait();
			journal.logEvent(Level.FINE, "-> setDateOfInterimReview()");
			
			// Przygotowuje polecenie do wysłania do modułu fiskalnego.
			device.openConnection();

			// Here a day count takes the place of a date. For 365 days and name "X" the body is
			// "0$o365/X\r".
			String requestMsg = String.format("0$o%d/%s\r", aNumberOfDays, TTools.strMax(aName,30));

			device.sendPacket(TFiscalModuleDevice.createPacket(requestMsg));
			
			// Odczyt odpowiedzi z modułu fiskalnego.
			device.checkStatus();		    
		} catch (EFiscalModuleException ex) {
			journal.logEvent(Level.SEVERE, "<-! setDateOfInterimReview(): "+ex.getMessage());
			throw ex;
		} finally {
			criticalSectionLeave();
		}	    
		journal.logEvent(Level.FINE, "<- setDateOfInterimReview()");
	}
	
	/**
	 * Odczytuje datę serwisu, wpisaną w module.
	 *  
	 * @return Data serwisu
	 * @throws EFiscalModuleException
	 */
	public IDateTime getDateOfServiceLock() throws EFiscalModuleException {
		IDateTime dt;
		try {
			criticalSectionWait();
			journal.logEvent(Level.FINE, "-> getDateOfServiceLock()");
			
			// Przygotowuje polecenie do wysłania do modułu fiskalnego.
			device.openConnection();
			device.sendPacket(TFiscalModuleDevice.createPacket("12^t"));
			
			// Odczyt odpowiedzi z modułu fiskalnego.
		    String s = device.receivePacket();
	
		    // Tworzenie daty serwisu
		    try {
		    	dt = TDateTimeFactory.createDateTime("yy/MM/dd", s.substring(5,13));
		    } catch (Exception ex) {
		    	throw new EFiscalModuleException("Błąd formatowania daty");
		    }
		    
		} catch (EFiscalModuleException ex) {
			journal.logEvent(Level.SEVERE, "<-! getDateOfServiceLock(): "+ex.getMessage());
			throw ex;
		} finally {
			criticalSectionLeave();
		}	    
		journal.logEvent(Level.FINE, "<- getDateOfServiceLock()");
		
		return dt;
	}
	
	/**
	 * Ustawia datę serwisu
	 * 
	 * @param aDateTime - Data serwisu
	 * @param aName - Nazwa serwisu
	 * @param aServiceCenter - Nazwa centrali serwisu
	 * @throws EFiscalModuleException
	 */
	public void setDateOfServiceLock(IDateTime aDateTime, String aName, String aServiceCenter) throws EFiscalModuleException {
		try {
			criticalSectionWait();
			journal.logEvent(Level.FINE, "-> setDateOfInterimReview()");
			
			// Przygotowuje polecenie do wysłania do modułu fiskalnego.
			device.openConnection();

			// Two text fields follow the date. Each goes through TTools.strMax with 30 and each
			// ends with a carriage return.
			String requestMsg = String.format("2^t%s%s\r%s\r", aDateTime.toStringFormatted("yy/MM/dd/"), TTools.strMax(aName,30),TTools.strMax(aServiceCenter,30));

			device.sendPacket(TFiscalModuleDevice.createPacket(requestMsg));
			
			// Odczyt odpowiedzi z modułu fiskalnego.
			device.checkStatus();		    
		} catch (EFiscalModuleException ex) {
			journal.logEvent(Level.SEVERE, "<-! setDateOfInterimReview(): "+ex.getMessage());
			throw ex;
		} finally {
			criticalSectionLeave();
		}	    
		journal.logEvent(Level.FINE, "<- setDateOfInterimReview()");
	}

	/**
	 * Przegląd stanu kopii elektronicznej.
	 * 
	 * @return Stan kopii elektronicznej
	 * @throws EFiscalModuleException
	 */
	public TFiscalModuleData.TInfoECopyState getECoptyState() throws EFiscalModuleException {
		TFiscalModuleData.TInfoECopyState state;
		try {
			criticalSectionWait();
			journal.logEvent(Level.FINE, "-> getECoptyState()");
			
			// Przygotowuje polecenie do wysłania do modułu fiskalnego.
			device.openConnection();
			// Parametr zawsze ustawiony na 1
			int basicOnlyFlag = 1;
				
			// The flag is fixed, so the request is always "@ES1/".
			String requestMsg = String.format("@ES%d/", basicOnlyFlag ); 
			device.sendPacket(TFiscalModuleDevice.createPacket(requestMsg));
			
			// Odczyt odpowiedzi z modułu fiskalnego.
			String responseMsg = device.receivePacket();
		    
			state = new TFiscalModuleData.TInfoECopyState(responseMsg);
		    
		} catch (EFiscalModuleException ex) {
			journal.logEvent(Level.SEVERE, "<-! getECoptyState(): "+ex.getMessage());
			throw ex;
		} finally {
			criticalSectionLeave();
		}	    
		journal.logEvent(Level.FINE, "<- getECoptyState()");
		
		return state;
	}

	/**
	 * Odczytuje informację o zakresach, oraz datach zakresów, dla wybranego zakresu raportów z kopii elektronicznej.
	 * 
	 * @param dangeType
	 * @param filter
	 * @return Informacja o zakresach kopii elektronicznej
	 * @throws EFiscalModuleException
	 */
	public TFiscalModuleData.TInfoECopyRange getECoptyRange(int dangeType, TFiscalModuleData.ECOPY_PRINT_FILTER filter) throws EFiscalModuleException {
		TFiscalModuleData.TInfoECopyRange range;
		try {
			criticalSectionWait();
			journal.logEvent(Level.FINE, "-> getECoptyRange()");
			
			// Przygotowuje polecenie do wysłania do modułu fiskalnego.
			device.openConnection();
		
			// dangeType is sent as a plain number while the filter goes through getValue(). For
			// dangeType 2 the body starts "@EI2/".
			String requestMsg = String.format("@EI%d/%d/", dangeType, filter.getValue());
			device.sendPacket(TFiscalModuleDevice.createPacket(requestMsg));
			
			// Odczyt odpowiedzi z modułu fiskalnego.
			String responseMsg = device.receivePacket();
		    
			range = new TFiscalModuleData.TInfoECopyRange(responseMsg);
		    
		} catch (EFiscalModuleException ex) {
			journal.logEvent(Level.SEVERE, "<-! getECoptyRange(): "+ex.getMessage());
			throw ex;
		} finally {
			criticalSectionLeave();
		}	    
		journal.logEvent(Level.FINE, "<- getECoptyRange()");
		
		return range;
	}

	/**
	 * Wykonuje operację na kopii elektronicznej.
	 * 
	 * @param type
	 * @param disc
	 * @throws EFiscalModuleException
	 */
	public void makeOperation(TFiscalModuleData.ECOPY_OPERATION_TYPE type, TFiscalModuleData.ECOPY_OPERATION_DISC disc) throws EFiscalModuleException {
		try {
			criticalSectionWait();
			journal.logEvent(Level.FINE, "-> makeOperation()");
			
			// Przygotowuje polecenie do wysłania do modułu fiskalnego.
			device.openConnection();
		
			// The disc value comes before the operation type in the message, the reverse of the
			// parameter order.
			String requestMsg=String.format("@ET%d/%d/", disc.getValue(), type.getValue());
			device.sendPacket(TFiscalModuleDevice.createPacket(requestMsg));
			
			// Odczyt odpowiedzi z modułu fiskalnego.
			device.checkStatus();
		    
		} catch (EFiscalModuleException ex) {
			journal.logEvent(Level.SEVERE, "<-! makeOperation(): "+ex.getMessage());
			throw ex;
		} finally {
			criticalSectionLeave();
		}	    
		journal.logEvent(Level.FINE, "<- makeOperation()");
	}

	/**
	 * Wykonywane na zakończenie pracy fiskalnej.
	 * 
	 * @throws EFiscalModuleException
	 */
	public void endFiscalWork() throws EFiscalModuleException {
		// No packet is sent here; the method only opens the connection and then reads the status.
		try {
			criticalSectionWait();
			journal.logEvent(Level.FINE, "-> endFiscalWork()");
			
			// Przygotowuje polecenie do wysłania do modułu fiskalnego.
			device.openConnection();
			// Odczyt odpowiedzi z modułu fiskalnego.
			device.checkStatus();
		} catch (EFiscalModuleException ex) {
			journal.logEvent(Level.SEVERE, "<-! endFiscalWork(): "+ex.getMessage());
			throw ex;
		} finally {
			criticalSectionLeave();
		}	    
		journal.logEvent(Level.FINE, "<- endFiscalWork()");
	}

	/**
	 * Pobranie danych z kopii elektronicznej.
	 * 
	 * @param aSource Źródło danych
	 * @param aRangeType
	 * @param aFrom
	 * @param aTo
	 * @param aName1
	 * @param aName2
	 * @param aName3
	 * @return Dane kopii elektronicznej
	 * @throws EFiscalModuleException
	 */
	public TFiscalModuleData.TECopyData getECopyData(TFiscalModuleData.ECOPY_DATA_SOURCE aSource, int aRangeType, int aFrom, int aTo,
			String aName1, String aName2, String aName3) throws EFiscalModuleException {
		TFiscalModuleData.TECopyData data;
		try {
			criticalSectionWait();
			journal.logEvent(Level.FINE, "-> getECopyData()");
			
			// Przygotowuje polecenie do wysłania do modułu fiskalnego.
			device.openConnection();
		
			// The prefix "0;<source>;<range>" comes before the command and a fixed "1/" closes it.
			// Names are not shortened, and a null name is written as the text "null" by
			// String.format. For range 2, from 5 to 9 and names a, b, c the tail is
			// "2@EP5/9/a\rb\rc\r1/".
			String requestMsg = String.format("%d;%d;%d@EP%d/%d/%s\r%s\r%s\r%d/", 0, aSource.getValue(), aRangeType,
					aFrom, aTo, aName1, aName2, aName3, 1);
			device.sendPacket(TFiscalModuleDevice.createPacket(requestMsg));
			
			// Odczyt odpowiedzi z modułu fiskalnego.
			data = new TFiscalModuleData.TECopyData(device.receivePacket());
		    
		} catch (EFiscalModuleException ex) {
			journal.logEvent(Level.SEVERE, "<-! getECopyData(): "+ex.getMessage());
			throw ex;
		} finally {
			criticalSectionLeave();
		}	    
		journal.logEvent(Level.FINE, "<- getECopyData()");
		
		return data;
	}

	/**
	 * Zlecenie raportu z kopii elektronicznej.
	 * 
	 * @param aType Typ zakresu
	 * @param aFilter Filtr wydruku
	 * @param aSource Źródło danych
	 * @param aFrom
	 * @param aTo
	 * @param aName1
	 * @param aName2
	 * @param aName3
	 * @throws EFiscalModuleException
	 */
	public void getECopyReport(TFiscalModuleData.ECOPY_RANGE_TYPE aType, TFiscalModuleData.ECOPY_PRINT_FILTER aFilter,
			TFiscalModuleData.ECOPY_DATA_SOURCE aSource, String aFrom, String aTo, String aName1, String aName2, String aName3)
			throws EFiscalModuleException {
		try {
			criticalSectionWait();
			journal.logEvent(Level.FINE, "-> getECopyReport()");
			
			// Przygotowuje polecenie do wysłania do modułu fiskalnego.
			device.openConnection();
		
			// Only the order is sent; no reply or status is read here, so errors reported by the
			// module are not seen by this call.
			String requestMsg = String.format("@ER%d/%d/%d/%s\r%s\r%s\r%s\r%s\r", aType.getValue(), aFilter.getValue(),
					aSource.getValue(), aFrom, aTo, aName1, aName2, aName3);
			device.sendPacket(TFiscalModuleDevice.createPacket(requestMsg));
		    
		} catch (EFiscalModuleException ex) {
			journal.logEvent(Level.SEVERE, "<-! getECopyReport(): "+ex.getMessage());
			throw ex;
		} finally {
			criticalSectionLeave();
		}	    
		journal.logEvent(Level.FINE, "<- getECopyReport()");
	}

	/**
	 * Sprawdza czy wystąpił błąd drukarki.
	 * 
	 * @throws EFiscalModuleException
	 */
	public void checkStatus() throws EFiscalModuleException, Exception {
		// Does not open the connection and does not log. Any exception, of any type, propagates
		// unchanged after the section is released.
		try {
			criticalSectionWait();
			
			// Odczyt odpowiedzi z modułu fiskalnego.
			device.checkStatusWhileReport();

		} finally {
			criticalSectionLeave();
		}	    
	}
	
	/**
	 * Zamyka połączenie z modułem fiskalnym.
	 */
	public void closeConnection() {
		// Runs without taking the critical section.
		device.closeConnection();
	}

	/**
	 * Anauluj wykonywaną operację.
	 * 
	 * @throws EFiscalModuleException
	 */
	public void cancelOperation() throws EFiscalModuleException {
		try {
			criticalSectionWait();
			journal.logEvent(Level.FINE, "-> cancelOperation()");
			
			// Przygotowuje polecenie do wysłania do modułu fiskalnego.
			device.openConnection();
			// Sent as a raw string, not framed by createPacket, and no reply is read.
			device.sendPacket("\u0012");
		} catch (EFiscalModuleException ex) {
			journal.logEvent(Level.SEVERE, "<-! cancelOperation(): "+ex.getMessage());
			throw ex;
		} finally {
			criticalSectionLeave();
		}	    
		journal.logEvent(Level.FINE, "<- cancelOperation()");
	}	

	/**
	 * Odczyt zdarzeń modułu fiskalnego z pamięci fiskalnej w przedziale czasowym.
	 * 
	 * 
	 * @param aDateFrom - data od
	 * @param aDateTo - data do
	 * @return Lista zdarzeń modułu fiskalnego
	 * @throws EFiscalModuleException
	 */
	public IFiscalMemoryData[] getFiscalMemoryData(String aDateFrom, String aDateTo) throws EFiscalModuleException {
		List<IFiscalMemoryData> datas = new LinkedList<>();
		// Both dates must be exactly 6 characters after trim, in the yyMMdd form used to parse
		// aDateTo. Other lengths are rejected before any contact with the module.
		try {
			criticalSectionWait();
			journal.logEvent(Level.FINE, "-> getFiscalMemoryData()");

		    // Sprawdzenie poprawności parametrów
		    if (aDateFrom.trim().length()!=6 || aDateTo.trim().length()!=6) 
		    	throw new EFiscalModuleException("Błąd zakresu dat");
			
			// Przygotowuje polecenie do wysłania do modułu fiskalnego.
			device.openConnection();
			
			// Only aDateFrom reaches the module, split into two-character fields with the time
			// fixed at zero. aDateTo is used only to stop the loop below. An input "yyMMdd" gives
			// "55;yy;MM;dd;00;00;00;#s".
			String requestMsg = String.format("55;%s;%s;%s;%s;%s;%s;#s", 
					aDateFrom.substring(0,2), aDateFrom.substring(2,4), aDateFrom.substring(4,6),
					"00", "00", "00");

			device.sendPacket(TFiscalModuleDevice.createPacket(requestMsg));
			
			// Each pass requests one record with "27#s". The loop ends on DATA_END, on the first
			// daily report dated after aDateTo (that report is not kept), or on an exception.
			// UNDEFINED records are dropped without ending the loop.
			while (true) {
				String requestDataMsg = String.format("27#s");
				
				device.sendPacket(TFiscalModuleDevice.createPacket(requestDataMsg));
				// Odbiór zdarzenia pamięci fiskalnej
				String s = device.receivePacket();
				// Analiza czy to koniec
				IFiscalMemoryData dt = TFiscalModuleMemoryData.createData(s);
				
				// Koniec danych
				if (dt.getType()==FISCAL_MEMORY_DATA_TYPE.DATA_END) break;
				// Koniec w przypadku przejścia po ostatnim raporcie dobowym, zawartym w wybranym
				// przedziale dat 
				if (dt.getType()==FISCAL_MEMORY_DATA_TYPE.DAILY_REPORT) {
				    TFiscalMemoryDailyReport data = (TFiscalMemoryDailyReport)dt;
				    // Year, month and day are rebuilt with two digits each, so "5" becomes "05".
				    // Non-numeric fields throw NumberFormatException, which the outer catch wraps.
				    IDateTime dateReport = TDateTimeFactory.createDateTime("yyMMdd", String.format("%02d%02d%02d", 
								Integer.parseInt(data.Rok),
								Integer.parseInt(data.Miesiac),
								Integer.parseInt(data.Dzien)));
				    IDateTime dateTo = TDateTimeFactory.createDateTime("yyMMdd", aDateTo);
				    // Only a compareTo result of exactly 1 stops the loop; any other result keeps
				    // the report.
				    if (dateReport.compareTo(dateTo)==1) {
				    	break;
				    }
				}
				if (dt.getType()!=FISCAL_MEMORY_DATA_TYPE.UNDEFINED) 
					datas.add(dt);
			}
		} catch (Exception e) {
			journal.logEvent(Level.SEVERE, "<-! getFiscalMemoryData(): "+e.getMessage());
			// Every exception is re-wrapped using toString(), including the EFiscalModuleException
			// thrown for a bad date range. The message therefore gains the exception class name
			// and the original cause is not attached.
			throw new EFiscalModuleException(e.toString());
		} finally {
			criticalSectionLeave();
		}	    
		journal.logEvent(Level.FINE, "<- getFiscalMemoryData()");
		
		// A range with no matching records yields an empty array, never null.
		return datas.toArray(new IFiscalMemoryData[0]);
	}	

	/**
	 * Odczyt zdarzeń modułu fiskalnego z pamięci fiskalnej w zakresie numerów raportów.
	 * 
	 * 
	 * @param from - numer raportu od
	 * @param to - numer raportu do
	 * @return Lista zdarzeń modułu fiskalnego
	 * @throws EFiscalModuleException
	 */
	public IFiscalMemoryData[] getFiscalMemoryData(int from, int to) throws EFiscalModuleException {
		List<IFiscalMemoryData> datas = new LinkedList<>();
		try {
			criticalSectionWait();
			journal.logEvent(Level.FINE, "-> getFiscalMemoryData()");

			// Przygotowuje polecenie do wysłania do modułu fiskalnego.
			device.openConnection();
		    
			// Reading starts one before the first wanted report: from 10 sends "65#s9/".
			String requestMsg = String.format("65#s%d/", from-1);

			device.sendPacket(TFiscalModuleDevice.createPacket(requestMsg));
			
			while (true) {
				String requestDataMsg = String.format("27#s");
				
				device.sendPacket(TFiscalModuleDevice.createPacket(requestDataMsg));
				// Odbiór zdarzenia pamięci fiskalnej
				String s = device.receivePacket();
				// Analiza czy to koniec
				IFiscalMemoryData dt = TFiscalModuleMemoryData.createData(s);
				
				// Koniec danych
				if (dt.getType()==FISCAL_MEMORY_DATA_TYPE.DATA_END) break;
				// Koniec w przypadku przejścia po ostatnim raporcie dobowym z wybranego zakresu
				if (dt.getType()==FISCAL_MEMORY_DATA_TYPE.DAILY_REPORT) {
				    int iTo = to;
				    TFiscalMemoryDailyReport data = (TFiscalMemoryDailyReport)dt;
				    int iReportNumber = TTools.parseInt(data.NrRaportuDobowego, -1);
				    // A report number that cannot be parsed yields -1 and never stops the loop.
				    // With to 12, report 12 is kept and report 13 ends the loop without being
				    // collected.
				    if (iReportNumber!=-1 && iReportNumber>iTo)
				    	break;
				}
				if (dt.getType()!=FISCAL_MEMORY_DATA_TYPE.UNDEFINED) 
					datas.add(dt);
			}
		} catch (Exception e) {
			journal.logEvent(Level.SEVERE, "<-! getFiscalMemoryData(): "+e.getMessage());
			throw new EFiscalModuleException(e.toString());
		} finally {
			criticalSectionLeave();
		}	    
		journal.logEvent(Level.FINE, "<- getFiscalMemoryData()");
		
		return datas.toArray(new IFiscalMemoryData[0]);
	}	

	/**
	 * Odczyt zdarzeń modułu fiskalnego z pamięci fiskalnej dla wybranego typu.
	 * 
	 * 
	 * 
	 * @return Lista zdarzeń modułu fiskalnego
	 * @throws EFiscalModuleException
	 */
	public IFiscalMemoryData[] getFiscalMemoryData(FISCAL_MEMORY_FISCAL_TYPE aFiscalType) throws EFiscalModuleException {
		List<IFiscalMemoryData> datas = new LinkedList<>();
		try {
			criticalSectionWait();
			journal.logEvent(Level.FINE, "-> getFiscalMemoryData()");

			IFiscalMemoryData[] dts;
			// Przygotowuje polecenie do wysłania do modułu fiskalnego.
			device.openConnection();
			
			String msg = String.format("24#s");
			device.sendPacket(TFiscalModuleDevice.createPacket(msg));
			
			String s = device.receivePacket();
			// Wyodrębniony zostaje numer ostatniego raportu
			String str = TTools.selectWord(s, 3, ";/\r", "");
			// Word 3 of the "24#s" reply, split on ';', '/' or carriage return, is taken as the
			// last report number. If it cannot be parsed it becomes 0 and reading starts at -1.
			// For last report 120 the next request is "65#s119/".
			int lastReportNumber = TTools.parseInt(str, 0);
			
			List<IFiscalMemoryData> ldts = new LinkedList<>();
			// Pobranie rekordów od ostatniego raportu
			String requestMsg = String.format("65#s%d/", lastReportNumber-1);
			device.sendPacket(TFiscalModuleDevice.createPacket(requestMsg));
		    
			while (true) {
				String requestDataMsg = String.format("27#s");
				
				device.sendPacket(TFiscalModuleDevice.createPacket(requestDataMsg));
				// Odbiór zdarzenia pamięci fiskalnej
				s = device.receivePacket();
				// Analiza czy to koniec
				IFiscalMemoryData dt = TFiscalModuleMemoryData.createData(s);
				
				// Koniec danych
				if (dt.getType()==FISCAL_MEMORY_DATA_TYPE.DATA_END) break;
				// Koniec w przypadku przejścia po ostatnim raporcie dobowym
				if (dt.getType()==FISCAL_MEMORY_DATA_TYPE.DAILY_REPORT) {
				    int iReportNumber = lastReportNumber;
				    TFiscalMemoryDailyReport data = (TFiscalMemoryDailyReport)dt;
				    int iCurrentReportNumber = TTools.parseInt(data.NrRaportuDobowego, -1);
				    // Stops on the first daily report numbered above the last report read from the
				    // module; that report is not collected.
				    if (iCurrentReportNumber!=-1 && iCurrentReportNumber>iReportNumber)
				    	break;
				}
				if (dt.getType()!=FISCAL_MEMORY_DATA_TYPE.UNDEFINED) 
					ldts.add(dt);
			}
	
			dts = ldts.toArray(new IFiscalMemoryData[0]);
			// Tylko ostatni?
			if (aFiscalType==FISCAL_MEMORY_FISCAL_TYPE.LAST_FISCAL) {
				journal.logEvent(Level.FINE, "<- getFiscalMemoryData()");
				return dts;
			}
			
			// Wyszukanie raportu dobowego o numerze ostatniego raportu
			TFiscalMemoryDailyReport dailyReport = null;
			// If several daily reports carry lastReportNumber, the last one in the list wins.
			for(IFiscalMemoryData data : dts) {
				if (data.getType()==FISCAL_MEMORY_DATA_TYPE.DAILY_REPORT) {
					TFiscalMemoryDailyReport dgr = (TFiscalMemoryDailyReport)data;
					if (TTools.parseInt(dgr.NrRaportuDobowego, -1)==lastReportNumber)
						dailyReport = dgr;
				}
			}
			// Caught by the outer catch like every other failure, so callers see this message with
			// the class name prefixed.
			if (dailyReport==null) throw new EFiscalModuleException("Brak danych");
			
		    // Przygotowanie wszystkich danych raportu dobowego
			s = String.format("23#s");
			device.sendPacket(TFiscalModuleDevice.createPacket(s));
			
			// The replies to "23#s" and "50#s" are combined with the found daily report, so in
			// this branch the result holds exactly one element.
			String RCP = device.receivePacket();
			
			s = String.format("50#s");
			device.sendPacket(TFiscalModuleDevice.createPacket(s));
			
			String NIP = device.receivePacket();
			
			datas.add(new TFiscalMemoryDailyReport(dailyReport, RCP, NIP));
			
		} catch (Exception e) {
			journal.logEvent(Level.SEVERE, "<-! getFiscalMemoryData(): "+e.getMessage());
			throw new EFiscalModuleException(e.toString());
		} finally {
			criticalSectionLeave();
		}	    
		journal.logEvent(Level.FINE, "<- getFiscalMemoryData()");
		
		return datas.toArray(new IFiscalMemoryData[0]);
	}	

	
	
}
