/*
 * Runs a background worker that, while a shop number is set, pings the PC-Loyalty service and,
 * once it answers, downloads discount rules, fetches missing rule graphics and uploads
 * transactions recorded offline, in that order. In loop mode it repeats each cycle after the
 * configured delay; in single-run mode it stops after one cycle. start, pause and dispose control
 * the worker through the shared currentThread and currentRunnable under the object lock, and the
 * worker reports through setServiceOnline and the listener list. Rule import keeps two id lists in
 * the data provider, incomplete rules and rules missing graphics, which it reads and rewrites on
 * each pass.
 */
package pl.com.galnolix.retail.loyalty.pcl;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.UUID;
import java.util.logging.Level;

import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.pcloyaltyinterface.EPCLoyaltyInterfaceException;
import pl.com.galnolix.pcloyaltyinterface.IPCLoyaltyServiceDataProvider;
import pl.com.galnolix.pcloyaltyinterface.IPCLoyaltyServiceListener;
import pl.com.galnolix.pcloyaltyinterface.TPCLoyaltyConstants;
import pl.com.galnolix.pcloyaltyinterface.TPCLoyaltyServiceClient;
import pl.com.galnolix.pcloyaltyinterface.TRPCLRegulaAnswer;
import pl.com.galnolix.pcloyaltyinterface.TRPCLRegulaEntry;
import pl.com.galnolix.pcloyaltyinterface.TRPCLTransInfoAnswer;
import pl.com.galnolix.pcloyaltyinterface.TRPCLTransInfoEntry;
import pl.com.galnolix.pcloyaltyinterface.TRPCLTransaction;
import pl.com.galnolix.pcloyaltyinterface.TRPCLTransactionItem;
import pl.com.galnolix.pcpos7dataexchange.base.IPosImportData;
import pl.com.galnolix.retail.customers.ICustomerCard;
import pl.com.galnolix.retail.customers.ICustomerCardFormatListEditor;
import pl.com.galnolix.retail.customers.TCustomersFactory;
import pl.com.galnolix.retail.loyalty.AWebLoyaltyDiscountRule;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.udr.UdrClosableIterator;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.udr.UdrTable;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;
import pl.com.galnolix.utilities.xmlcomm.EXMLCommException;

public class TPCLoyaltyOfflineThread {

  /**
   * The constructor always overwrites this value, so the initializer only holds until construction
   * finishes.
   */
  private int cfgTransmissionDelayMs = 600000; // the bigger the value, the less often the system will try to send the offline transactions

  /**
   * Replaced together with currentRunnable in start. TRunnable.pauseAndWait reads this field, so
   * it always checks the most recently started thread.
   */
  private Thread currentThread = null;
  private TRunnable currentRunnable = null;
  /**
   * Notified when the online state changes and, after each rule import, with the rules that were
   * imported incompletely.
   */
  private ArrayList<IPCLoyaltyServiceListener> listeners = new ArrayList<IPCLoyaltyServiceListener>();

  /**
   * Starts false, so the first cycle always pings. While true no ping is sent, and a lost
   * connection is noticed only through an EXMLCommException from one of the cycle's steps.
   */
  private boolean isServiceOnline = false;
  /**
   * Enables rule import and graphics download, and the start-up repair in firstStartAction.
   */
  private boolean isImportDiscountRule = false;
  /**
   * Also enables rule import and the start-up repair, and is passed to the rule download request,
   * but does not enable the graphics download.
   */
  private boolean isInclSemiOnline = false;
  private IEventJournal log = null;
  private final TPCLoyaltyServiceClient pclServiceClient;
  private IPCLoyaltyServiceDataProvider dataProv;
  /**
   * Zero makes every cycle mark the service offline and skip all communication.
   */
  private int shopNumber = 0;
  private AWebLoyaltyDiscountRule.ImportRuleType importRuleType = null;

  //for create CustomerCard
  public ICustomerCardFormatListEditor.ICustomerCardFormatDs cardFormatDS;

  public TPCLoyaltyOfflineThread(TPCLoyaltyServiceClient pclServiceClient,
      IPCLoyaltyServiceDataProvider dataProv,
      ICustomerCardFormatListEditor.ICustomerCardFormatDs cardFormatDS,
      int transmissionDelayMinutes, boolean isImportDiscountRule,
      boolean isInclSemiOnline, int shopNumber, IEventJournal log,
      AWebLoyaltyDiscountRule.ImportRuleType importRuleType) {
    super();
    this.pclServiceClient = pclServiceClient;
    // Converts minutes to milliseconds; for example, 10 minutes gives 10 * 1000 * 60 = 600000 ms.
    this.cfgTransmissionDelayMs = transmissionDelayMinutes * 1000 * 60;
    this.isImportDiscountRule = isImportDiscountRule;
    this.isInclSemiOnline = isInclSemiOnline;
    this.log = log;
    this.dataProv = dataProv;
    this.shopNumber = shopNumber;
    this.cardFormatDS = cardFormatDS;
    this.importRuleType = importRuleType;
  }

  /**
   * Uruchamia proces wysłania transakcji offline oraz pobrania reguł rabatowych.
   *
   * @param singleRun true będzie spowodowana 1-a iteracja, false w pętli nieskończonej
   */
  public synchronized void start(final boolean singleRun) {
    // A new worker is created only when none exists or the previous one has ended. Calling start
    // while a worker runs does nothing, even if singleRun differs from the running mode.
    if (currentThread == null || (currentThread != null && !currentThread.isAlive())) {
      currentRunnable = new TRunnable(singleRun);
      currentThread = new Thread(currentRunnable, "TPCLoyaltyOfflineThread");
      currentThread.start();
    }
  }

  /**
   * Wstrzymuje lub wznawia pracę wątku offline.
   * Przy wstrzymaniu czeka, aż wątek faktycznie się zatrzyma.
   *
   * @param pausing true - wstrzymanie, false - wznowienie
   */
  public synchronized void pause(boolean pausing) {
    // Does nothing before the first start or after the worker has ended, so a pause request can
    // only reach a live worker.
    if (currentRunnable != null) {
      if (currentThread != null && currentThread.isAlive()) {
        // Only called while the worker is alive; pauseAndWait spins until the worker sets isPaused
        // or ends.
        currentRunnable.pauseAndWait(pausing);
      }
    }
  }

  public synchronized void dispose() {
    if (currentRunnable != null) {
      // Only sets a flag. The worker sees it between steps, every 100 ms while waiting and before
      // each offline transaction, so the join below can last as long as an in-flight server call.
      currentRunnable.stop();
    }
    // The fields are not cleared, so a later start finds a dead thread and creates a fresh worker.
    if (currentThread != null && currentThread.isAlive()) {
      TTools.join(currentThread);
    }
  }

  /**
   * Its flags are volatile because the caller's thread writes them and the worker thread reads
   * them.
   */
  private class TRunnable implements Runnable {

    /**
     * pauseFlag is the requested state, isPaused is the worker's acknowledgement and isStopped is
     * the end request.
     */
    private volatile boolean pauseFlag = false;
    private volatile boolean isPaused = false;
    private volatile boolean isStopped = false;
    private final boolean singleRun;

    TRunnable(final boolean singleRun) {
      this.singleRun = singleRun;
    }

    /**
     * Pausing blocks the caller until the worker reaches a check point (between cycles, every 100
     * ms while waiting, or between offline transactions) or ends, which can be the full length of
     * a server call. Resuming returns at once.
     */
    void pauseAndWait(boolean pauseFlag) {
      // Resuming only clears the flag, and the worker leaves waitIfPaused within about 100 ms.
      this.pauseFlag = pauseFlag;
      if (pauseFlag) {
        // Waits until the worker acknowledges the pause or the current thread dies. The liveness
        // check keeps the caller from spinning forever after a stop or a single run ends.
        while (isPaused != this.pauseFlag && currentThread.isAlive()) {
          TTools.sleep(100);
        }
      }
    }

    void stop() {
      this.isStopped = true;
    }

    @Override
    public void run() {
      log.logEvent(Level.FINE, "Start wątku offline w trybie singleRun = " + singleRun);
      // Runs once per worker before the loop, even if a pause was already requested, because the
      // pause check comes only inside the loop.
      firstStartAction();
      while (!isStopped) {
        // wstrzymanie pracy
        waitIfPaused();
        if (isStopped) {
          break;
        }
        // Catching Throwable keeps a single failed cycle from ending the worker in loop mode; the
        // next cycle runs after the delay.
        try {
          doActions();
        } catch (Throwable ex) {
          log.logEvent(Level.SEVERE,
              "Błąd w wątku transmisji pakietów offline PC LOYALTY.", ex);
        }
        // In single-run mode the loop ends after one doActions whatever its outcome, including a
        // failed ping.
        if (singleRun || isStopped) {
          break;
        } else {
          // czekaj na następną możliwosć uruchomienia transmisji, ale zawsze co 100 ms sprawdzaj pauzę
          waitForDelay(cfgTransmissionDelayMs);
        }
      }
      log.logEvent(Level.FINE, "Koniec pracy wątku offline w trybie " + singleRun);
    }

    /**
     * Sets isPaused on every 100 ms tick so pauseAndWait sees the acknowledgement. On leaving, the
     * flag is reset, including after a stop breaks the wait.
     */
    private void waitIfPaused() {
      while (pauseFlag) {
        isPaused = true;
        if (isStopped) {
          break;
        }
        TTools.sleep(100);
      }
      isPaused = false;
    }

    /**
     * The deadline is fixed at entry, so time spent paused counts toward the delay. For example,
     * with 600000 ms and a 4-minute pause, the next cycle starts 10 minutes after entry, not 14.
     */
    private void waitForDelay(final int delayToWait) {
      long started = System.currentTimeMillis();
      while (System.currentTimeMillis() < (delayToWait + started)) {
        if (isStopped) {
          // jeżeli jest zatrzymywanie to wychodzę z pętli
          break;
        }
        TTools.sleep(100);
        waitIfPaused();
      }
    }

    /**
     * Sprawdza połączenie z serwisem (ping), a gdy jest dostępne:
     * importuje reguły rabatowe, brakujące grafiki i wysyła transakcje offline.
     */
    private void doActions() {
      if (shopNumber == 0) {
        // Gdy jest zero, nie ma komunikacji z serwisem PC-Loyalty
        setServiceOnline(false);
        logEventFiner("Brak przypisanego numeru sklepu do stanowiska. Komunikacja z serwisem PC-Loyalty wymaga przypisania numeru sklepu do stanowiska.");
        return;
      }

      // Pings only while offline. Any exception from the ping leaves the state offline without
      // logging, and the next cycle tries again.
      if (!isServiceOnline) {
        try {
          logEventFiner("Próba ustanowenia komunikacji [ONLINE] z serwisem PC-Loyalty ");
          pclServiceClient.pingRequest();
          setServiceOnline(true);
          logEventFiner("Ustanowiono komunikację [ONLINE] z serwisem PC-Loyalty ");
        } catch (Exception e) {
          // bez połączenia
        }
      }
      // Rules come first because importDiscountRule updates the list of rules missing graphics
      // that importGraphicsForRule reads next. Transactions are sent last.
      if (isServiceOnline) {
        try {
          importDiscountRule(); //pobierz nowe reguły z serwisu
          importGraphicsForRule(); //pobierz brakujące grafiki dla reguł
          sendTransactionOffline(); // zostałem w trybie ONLINE wyślij transakcje offline
        } catch (EXMLCommException ex) {
          logEventFiner("Utrata połączenia z serwisem PC-LOYALTY");
          setServiceOnline(false);
          ex.printStackTrace();
          // ok nie szło czekam na następną transmisję
        }
      } else {
        // The state is already false here, so this changes nothing and notifies no listener.
        setServiceOnline(false);
      }
    }

    private void firstStartAction() {
      // The repair and the deactivation of all web rules happen only when either kind of rule
      // import is enabled, and only once per worker start.
      if (isImportDiscountRule || isInclSemiOnline) {
        try {
          // Zanim zostanie pobrane cokolwiek z serwisu PC-Loyalty, naprawiane są niepoprawne
          // wartości ExternalIdInt5 w regułach punktowych.
          dataProv.repairInvalidExternalIdInt5OnPointsRule();

          // Deaktywacja wszystkich reguł rabatowych serwisu PC-Loyalty
          String needDeactivationAllWebRule =
              dataProv.readConfigValue(TPCLoyaltyConstants.ConfigParamGroup.GroupName,
                  TPCLoyaltyConstants.ConfigParamName.DeactivationAllWebRule);
          // An empty value skips the step. The value 1 removes all web rules and then writes 0, so
          // the removal happens once. A non-numeric value throws NumberFormatException, which the
          // catch below swallows, skipping the removal.
          if (!needDeactivationAllWebRule.equals("") && Integer.valueOf(needDeactivationAllWebRule) == 1) {
            dataProv.removeAllWebRule();
            dataProv.writeConfigValue(TPCLoyaltyConstants.ConfigParamGroup.GroupName,
                TPCLoyaltyConstants.ConfigParamName.DeactivationAllWebRule, "0");
          }
        } catch (Exception ex) {
          // Failures here only print a stack trace, and the worker goes on to its first cycle.
          ex.printStackTrace();
        }
      }
    }

    /**
     * Maps one stored receipt with its item table to a service transaction. A missing or mistyped
     * field surfaces as an exception, which sendTransactionOffline catches and which ends the
     * whole sending pass.
     */
    private TRPCLTransaction prepareTransactionOffline(final UdrStruct data, final ICustomerCardFormatListEditor.ICustomerCardFormatDs cardFormatDs) throws UdrException {
      String cardIdentyfikator = data.getFieldStringValue("CustomerCard");
      // The stored card value passes through a card object built with the configured card formats,
      // and the customer code that object returns is sent instead of the raw value.
      final ICustomerCard customerCard = TCustomersFactory.createCustomerCard(cardFormatDs);
      customerCard.setCardCode(cardIdentyfikator);
      cardIdentyfikator = customerCard.getCustomerCodeWithoutLeadingZeros();

      TRPCLTransaction result = new TRPCLTransaction(cardIdentyfikator,
          data.getFieldStringValue("receipttransactionuuid"),
          String.valueOf(data.getFieldIntegerValue("receiptid")),
          data.getFieldStringValue("docNr"),
          TDateTimeFactory.createDateTime(data.getFieldDateValue("creation")),
          TNumbersFactory.createNumber(data.getFieldBigDecimalValue("TotalBrutto")));
      UdrTable itemTable = data.getFieldTableValue("receiptitem");
      for (int i = 0; i < itemTable.getCount(); i++) {
        UdrStruct itemStruct = (UdrStruct) itemTable.getValue(i);
        INumber quantity = TNumbersFactory.createNumber(itemStruct.getFieldBigDecimalValue("quantity"));
        INumber totalBruttoPosition = TNumbersFactory.createNumber(itemStruct.getFieldBigDecimalValue("totalBrutto"));
        // Each item gets a new random UUID, so building the same receipt twice gives different
        // item ids.
        TRPCLTransactionItem item = new TRPCLTransactionItem(UUID.randomUUID(),
            itemStruct.getFieldStringValue("barcode"), itemStruct.getFieldStringValue("name"),
            itemStruct.getFieldStringValue("productgroupname"), TNumbersFactory.createNumber(itemStruct.getFieldBigDecimalValue("vatrate")),
            quantity, totalBruttoPosition, null);

        result.addTransactionItem(item);
      }
      return result;
    }

    private void sendTransactionOffline() throws EXMLCommException {
      boolean calledLog = false;
      UdrClosableIterator iter = dataProv.readOfflineTransaction();

      try {
        while (iter.next()) {
          // Stop is checked before each transaction, so a stop request ends the pass between
          // server calls, not during one.
          if (isStopped) {
            break; // jeżeli dostałem komendę zakończenia pracy to natychmiastowy break
          }
          // w trybie ONLINE jeżeli nastąpi pauza, czekaj
          waitIfPaused();
          // The start message is logged only once the first transaction is read, which pairs it
          // with the end message in the finally block.
          if (!calledLog) {
            logEventFiner("-> Rozpoczęcie przesyłania transakcji [OFFLINE] do serwisu PC-Loyalty ");
            calledLog = true;
          }
          UdrStruct data = iter.getCurrentValue();

          TRPCLTransaction rpclTransOffline = prepareTransactionOffline(data, cardFormatDS);
          INumber requestId = TNumbersFactory.createNumber(data.getFieldStringValue("receiptservicerequestid"));

          // Taken before the request, so the stored calculation time precedes the server's answer.
          IDateTime calculateTime = TDateTimeFactory.createDateTime();

          TRPCLTransInfoAnswer result = pclServiceClient.transInfoRequest(rpclTransOffline, requestId, false);

          // Points earned are after minus before; for example, 120 before and 135 after writes 15.
          // Without an entry, zero is written.
          INumber pointsForWrite = TNumbersFactory.ZERO;
          TRPCLTransInfoEntry transInfoEntry = result.getTransInfoEntry();
          if (transInfoEntry != null) {
            pointsForWrite = transInfoEntry.getPointsAfter().subtract(transInfoEntry.getPointsBefore());
          }

          // intValue drops any fractional part of the stored numbers.
          int receiptIdToWrite = data.getFieldBigDecimalValue("receiptid").intValue(),
              posIdToWrite = data.getFieldBigDecimalValue("posId").intValue();
          // By this point the service has already received the transaction. A failure to mark it
          // locally is only printed, and the loop moves on to the next one.
          try {
            // zaznacz pozycję w bazie danych jako wysłaną
            dataProv.writeOfflinePoints(receiptIdToWrite, posIdToWrite,
                pointsForWrite, calculateTime, requestId);

            // wpisz do log-u jako wysłane!
            logEventFiner("Przesłanie transakcji [OFFLINE] ["
                + posIdToWrite
                + ":"
                + receiptIdToWrite
                + "] do serwisu PC-Loyalty. Punktów naliczonych ["
                + pointsForWrite.toStringFormatted("0.000")
                + "]");
          } catch (Exception ex) {
            // nie udało się zaznaczyć jako wysłaną, kontynuujemy pętlę
            ex.printStackTrace();
          }
        }
      } catch (UdrException exUdr) {
        // błąd UDR - przerwanie wysyłania
        exUdr.printStackTrace();
      } catch (SocketTimeoutException sto) {
        // transakcje zostaną wysłane przy następnym uruchomieniu
        logEventFiner("Upłynął limit czasu odpowiedzi serwera");
        sto.printStackTrace();
      } catch (NoSuchFieldException nsfe) {
        // brak pola w danych transakcji - przerwanie wysyłania
        nsfe.printStackTrace();
      } catch (EPCLoyaltyInterfaceException ex) {
        // błąd serwisu - przerwanie wysyłania
        ex.printStackTrace();
      } catch (EXMLCommException comEx) {
        // błąd komunikacji przekazywany dalej
        throw comEx;
      } finally {
        // The iterator is closed on every exit from the loop, including a stop, a pass-ending
        // exception or a rethrown communication error.
        if (iter != null) {
          iter.close();
        }
        // jeżeli rozpoczęto przesyłanie, zapisz do log-a jego zakończenie
        if (calledLog) {
          logEventFiner("<- Zakończenie przesyłania transakcji [OFFLINE] do serwisu PC-Loyalty ");
        }
      }
    }

    /**
     * Pobranie reguł rabatowych z serwisu PC-Loyalty.
     */
    private void importDiscountRule() throws EXMLCommException {
      // Neither import mode is enabled, so the bookkeeping lists and listeners are left untouched.
      if (!isImportDiscountRule && !isInclSemiOnline) {
        return;
      }
      // listAdded and listNoAdded hold statuses keyed by external id, while the two graphics sets
      // hold the ids returned by getId. The graphics sets are LinkedHashSets, which keeps
      // insertion order and drops duplicates.
      final ArrayList<IPosImportData.IRuleImportStatus> listAdded = new ArrayList<>(); //statusy reguł zaimportowanych w pełni
      final ArrayList<IPosImportData.IRuleImportStatus> listNoAdded = new ArrayList<>(); //statusy reguł zaimportowanych niepełnie
      final LinkedHashSet<Integer> listIncompletedGraphicsDownload = new LinkedHashSet<>();
      final LinkedHashSet<Integer> listCompletedGraphicsDownload = new LinkedHashSet<>();
      final LinkedHashSet<Integer> listWriteFailed = new LinkedHashSet<>(); //reguły, których zapis się nie powiódł
      IDateTime lastDateChng = null;
      int countDownLoadRule = 0;
      try {
        try {
          // Pobierz czas ostatniego importu reguł
          IDateTime oldestImportRuleTime = dataProv.readWebRuleTimeImport();

          // Asks only for rules changed since the stored import time, which this method advances
          // below.
          TRPCLRegulaAnswer result = pclServiceClient.downlRabRequest(oldestImportRuleTime, isImportDiscountRule, isInclSemiOnline, dataProv.getRequestId());

          countDownLoadRule = result.getRegulaCount();
          if (countDownLoadRule > 0) {
            logEventFiner("-> Rozpoczęcie importu [" + countDownLoadRule + "]  reguł rabatowych z serwisu PC-Loyalty ");
            for (int i = 0; i < countDownLoadRule; i++) {
              TRPCLRegulaEntry regula = result.getRegula(i);
              try {
                final IPosImportData.IRuleImportStatus importStatus = dataProv.writeWebRule(regula.asUdr(), importRuleType);
                if (importStatus != null) {
                  if (importStatus.getStatus() == IPosImportData.IRuleImportStatus.RuleStatus.Completed) {
                    listAdded.add(importStatus);
                  } else if (importStatus.getStatus() == IPosImportData.IRuleImportStatus.RuleStatus.InCompleted_WriteExternalId) {
                    listNoAdded.add(importStatus);
                  }
                  //uzupełnij listy ze zaimportowanymi grafikami
                  if (importStatus.isIncompletedImportedGraphicsForRule()) {
                    listIncompletedGraphicsDownload.add(importStatus.getId());
                  } else {
                    listCompletedGraphicsDownload.add(importStatus.getId());
                  }
                }

                // Keeps the latest change time of the downloaded rules. For changes at 10:00,
                // 12:00 and 11:00, 12:00 is stored. A rule whose write throws is skipped here and
                // saved as incomplete, so it is downloaded again by id. If every write throws,
                // null is passed to writeWebRuleTimeImport.
                if (lastDateChng == null) {
                  lastDateChng = regula.getZmiana();
                } else {
                  // Ties also replace the stored time, so equal times leave the result unchanged.
                  if (lastDateChng.compareTo(regula.getZmiana()) <= 0) {
                    lastDateChng = regula.getZmiana();
                  }
                }
              } catch (Exception ex) {
                ex.printStackTrace();
                // A rule whose write throws is recorded by its rule id so that it is saved as
                // incomplete below.
                if (regula != null) {
                  listWriteFailed.add(regula.getRegulaId());
                }
              }
            }

            // zapamiętaj najpóźniejszy czas zmiany zaimportowanych reguł
            dataProv.writeWebRuleTimeImport(lastDateChng);
          }
        } catch (SocketTimeoutException sto) {
          logEventFiner("Upłynął limit czasu odpowiedzi serwera");
          sto.printStackTrace();
        } catch (EXMLCommException ex) {
          // wysyłanie komunikatów PC-Loyalty nie powiodło się
          throw ex;
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      } finally {
        // The end message is logged whenever rules were counted, even if a later step threw.
        if (countDownLoadRule > 0) {
          logEventFiner("-> Zakończenie importu reguł rabatowych z serwisu PC-Loyalty ");
        }
      }
      // Read outside the download try, so incomplete rules are retried even after the download
      // timed out or failed.
      final ArrayList<Integer> listInComplete = dataProv.readInCompletedImportedRule();
      try {
        // identyfikatory zewnętrzne reguł zaimportowanych w tym przebiegu
        final HashSet<Integer> listAddAndNoAdd = new HashSet<>();
        for (IPosImportData.IRuleImportStatus status : listAdded) {
          listAddAndNoAdd.add(status.getExternalId());
        }
        for (IPosImportData.IRuleImportStatus status : listNoAdded) {
          listAddAndNoAdd.add(status.getExternalId());
        }
        // jezeli są jakieś reguły zapisane na stanowisku jako niepełne
        final int countNoExists = listInComplete.size();
        if (countNoExists > 0) {
          for (Integer idRule : listInComplete) {
            if (!listAddAndNoAdd.contains(idRule)) {
              // pobierz ponownie regułę o danym identyfikatorze
              logEventFiner("Próba zaimportowania reguły zapisanej jako nie pełna na stanowisku kasowym. Identyfikator zewnętrzny reguły z serwisu PC-Loyalty [" + idRule + "]");
              final TRPCLRegulaAnswer result = pclServiceClient.downlRabRequestById(idRule, dataProv.getRequestId());
              // Only a single-rule answer is written. Any other count leaves the rule in the
              // stored incomplete list.
              if (result.getRegulaCount() == 1) {
                try {
                  // Unlike the download loop, a null status here throws, and the catch below only
                  // prints it.
                  final IPosImportData.IRuleImportStatus importStatus = dataProv.writeWebRule(result.getRegula(0).asUdr(), importRuleType);
                  if (importStatus.getStatus() == IPosImportData.IRuleImportStatus.RuleStatus.Completed) {
                    listAdded.add(importStatus);
                  } else if (importStatus.getStatus() == IPosImportData.IRuleImportStatus.RuleStatus.InCompleted_WriteExternalId) {
                    listNoAdded.add(importStatus);
                  }
                  //uzupełnij listy ze zaimportowanymi grafikami
                  if (importStatus.isIncompletedImportedGraphicsForRule()) {
                    listIncompletedGraphicsDownload.add(importStatus.getId());
                  } else {
                    listCompletedGraphicsDownload.add(importStatus.getId());
                  }
                } catch (Exception ex) {
                  ex.printStackTrace();
                }
              }
            }
          }
        }
      } catch (SocketTimeoutException sto) {
        logEventFiner("Upłynął limit czasu odpowiedzi serwera");
        sto.printStackTrace();
      } catch (EXMLCommException ex) {
        // wysyłanie komunikatów PC-Loyalty nie powiodło się
        throw ex;
      } catch (Exception ex) {
        ex.printStackTrace();
      }

      // reguły niepełne: dotychczasowe, które teraz nie zostały zaimportowane w pełni, oraz nowe niepełne
      final HashSet<Integer> listIdRuleAddNoAddNoImportComplette = new HashSet<>();
      for (IPosImportData.IRuleImportStatus status : listAdded) {
        listIdRuleAddNoAddNoImportComplette.add(status.getExternalId());
      }

      final LinkedHashSet<Integer> listIdRuleForSaveUncomplete = new LinkedHashSet<>();
      for (Integer idRule : listInComplete) {
        if (!listIdRuleAddNoAddNoImportComplette.contains(idRule)) {
          if (!listIdRuleForSaveUncomplete.contains(idRule)) {
            listIdRuleForSaveUncomplete.add(idRule);
          }
        }
      }
      for (IPosImportData.IRuleImportStatus status : listNoAdded) {
        Integer idNoUpdated = status.getExternalId();
        if (!listIdRuleForSaveUncomplete.contains(idNoUpdated)) {
          listIdRuleForSaveUncomplete.add(idNoUpdated);
        }
      }
      // A failed write is saved as incomplete unless the same external id was completed later in
      // this pass.
      for (Integer idRule : listWriteFailed) {
        if (!listIdRuleAddNoAddNoImportComplette.contains(idRule)) {
          listIdRuleForSaveUncomplete.add(idRule);
        }
      }
      final Integer[] integerArray = listIdRuleForSaveUncomplete.toArray(new Integer[listIdRuleForSaveUncomplete.size()]);
      // Also writes when the stored list was non-empty, so an empty array clears it. For example,
      // stored {5} with rule 5 completed writes [].
      if (integerArray.length > 0 || listInComplete.size() > 0) {
        logEventFiner("[PC-Loyalty] Rozpoczęcie zapisu informacji o zaimportowanych niepełnych regułach serwisu PC-L."
            + Arrays.toString(integerArray));
        dataProv.writeInCompletedImportedRule(integerArray);
        logEventFiner("[PC-Loyalty] Zakończenie zapisu informacji o zaimportowanych niepełnych regułach serwisu PC-L.");
      }

      // aktualizacja listy reguł, dla których nie pobrano wszystkich grafik
      if (listCompletedGraphicsDownload.size() > 0 || listIncompletedGraphicsDownload.size() > 0) {
        final ArrayList<Integer> listFromBase = dataProv.readIncompletedImportedGraphicsForRule();
        for (Integer id : listCompletedGraphicsDownload) {
          // id is an Integer, so this calls remove(Object) and removes the value, not the element
          // at that index.
          listFromBase.remove(id);
        }
        // dodaj nowe informacje z listy
        for (Integer id : listIncompletedGraphicsDownload) {
          if (!listFromBase.contains(id)) {
            listFromBase.add(id);
          }
        }

        final Integer[] integerArrayToWrite = listFromBase.toArray(new Integer[listFromBase.size()]);
        logEventFiner("[PC-Loyalty] Rozpoczęcie zapisu informacji o regułach w których nie zaimportowano wszystkich obrazków. Wartośc parametru = [" + Arrays.toString(integerArrayToWrite) + "].");
        dataProv.writeIncompletedImportedGraphicsForRule(integerArrayToWrite);
        logEventFiner("[PC-Loyalty] Zakończenie zapisu informacji o regułach w których nie zaimportowano wszystkich obrazków.");
      }
      // poinformuj listenery o niepełnie zaimportowanych regułach
      for (IPCLoyaltyServiceListener listener : listeners) {
        // Called after every import pass, even with an empty list, so listeners can see that no
        // rule is incomplete.
        listener.importInCompletedRules(listNoAdded);
      }
    }

    /**
     * Pobranie brakujących obrazków dla zapisanych reguł rabatowych.
     */
    private void importGraphicsForRule() throws EXMLCommException {
      // Runs only in the full import mode; the semi-online flag alone does not fetch graphics.
      if (!isImportDiscountRule) {
        return;
      }
      final ArrayList<Integer> listIdRules = dataProv.readIncompletedImportedGraphicsForRule();
      if (listIdRules.size() == 0) {
        // wszystkie mają grafiki
        return;
      }
      // The image base address is the configured service host with resource/ appended. The
      // provider is given only this address, not the id list read above.
      final String cfgHost = TPCLoyaltyServiceClient.getCfgHost() + "resource/";
      dataProv.writeImagesForSavedRules(cfgHost);
    }

    private void logEventFiner(String message) {
      log.logEvent(Level.FINER, message);
    }
  }

  /**
   * Read without the object lock; the worker thread writes it through setServiceOnline.
   */
  public boolean isServiceOnline() {
    return isServiceOnline;
  }

  public void setServiceOnline(boolean isServiceOnline) {
    // Listeners are notified only on a real change, so repeated offline results during a long
    // outage fire once.
    final boolean fireChanged = this.isServiceOnline != isServiceOnline;
    this.isServiceOnline = isServiceOnline;
    if (fireChanged) {
      for (IPCLoyaltyServiceListener listener : listeners) {
        listener.onConnectionStatusChanged(isServiceOnline);
      }
    }
  }

  public synchronized void addListener(IPCLoyaltyServiceListener listener) {
    this.listeners.add(listener);
  }

  /**
   * Matches are collected first and removed afterwards, because removing from the list while
   * iterating it with a for-each loop would throw ConcurrentModificationException. Every listener
   * with a matching tag is removed.
   */
  public synchronized void removeListeners(String tag) {
    final ArrayList<IPCLoyaltyServiceListener> listForDel = new ArrayList<>();
    for (IPCLoyaltyServiceListener listener : listeners) {
      if (listener.getPCLTag().equals(tag)) {
        listForDel.add(listener);
      }
    }
    for (IPCLoyaltyServiceListener listener : listForDel) {
      this.listeners.remove(listener);
    }
  }
}
