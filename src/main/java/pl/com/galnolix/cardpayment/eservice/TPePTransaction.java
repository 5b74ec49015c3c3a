/*
 * Drives one card sale or refund against a payment terminal. doTransaction opens a
 * TEserviceTerminal from the service's settings, may ask for a CashBack amount, sends one start
 * packet, and then reads terminal packets until an end-of-transaction code arrives; the port is
 * closed on every exit path. When the terminal sends a cashier-dialog packet, runCashierDialog
 * shows a currency-conversion question on a separate TDialogTread while the calling thread keeps
 * polling the terminal. The two threads share dialogTerminalResponse, which tells the dialog to
 * stop, and the dialog's packet field, which carries the customer's answer back to be sent.
 */
package pl.com.galnolix.cardpayment.eservice;

import java.util.Date;
import java.util.logging.Level;

import pl.com.galnolix.cardpayment.ECardPaymentException;
import pl.com.galnolix.cardpayment.ICardPaymentEditor;
import pl.com.galnolix.cardpayment.ICardPaymentTransaction;
import pl.com.galnolix.cardpayment.ICardPaymentVisualEditorListener;
import pl.com.galnolix.cardpayment.TTag;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

class TPePTransaction extends TEserviceTransaction implements ICardPaymentTransaction {

  /**
   * Set to true by runCashierDialog when the terminal ends the dialog itself or the wait times
   * out. It is read from the dialog thread through TShouldBreakListener, hence volatile.
   */
  volatile boolean dialogTerminalResponse;

  //----------------------------------------------------------------------------
  TPePTransaction(ICardPaymentVisualEditorListener visualEditorListener, TEserviceService parent) {
    super(visualEditorListener, parent);
  }

  //----------------------------------------------------------------------------
  @Override
  protected void doTransaction(INumber amount, int saleNo, int orderNo,
      ICardPaymentEditor cardEditor, ICardPaymentEditor.CP_Direction direction)
      throws ECardPaymentException {

    // A new terminal is created for each transaction, and the finally block closes its port on
    // every path out of the method.
    TEserviceTerminal terminal = new TEserviceTerminal(service.serialPort, service.eventLog,
        service.cfgRs232ConnectString, service.cfgTimeoutSec,
        service.cfgMedium, service.cfgTID);
    try {
      terminal.openPort();

      // Sprawdzanie czy wypłata gotówki CashBack jest dostępna
      if (service.isCashBackAvailable && direction != ICardPaymentEditor.CP_Direction.CPD_Refund
          && !cardEditor.getManualSale() && visualEditor.getYesNo("Czy zap\u0142ata z wyp\u0142at\u0105 got\u00f3wki (CashBack)?")) {
        ICardPaymentVisualEditorListener.IVEExtInfo ex;
        // The amount dialog is shown again for any result other than Ok, Cancel or Yes; a null
        // result ends the loop at once.
        do {
          ex = visualEditor.getExtInfo(ICardPaymentVisualEditorListener.EVEDialogType.OkCancel,
              "P\u0142atno\u015b\u0107 kart\u0105", "Podaj kwot\u0119 wyp\u0142aty CashBack",
              ICardPaymentVisualEditorListener.EVEInputMode.Amount, 7, 30,
              ICardPaymentVisualEditorListener.EVEAuthorityLevel.CUSTOMER, null);
        } while ((ex != null) && (ex.getDialogResult() != ICardPaymentVisualEditorListener.EVEDialogResult.Ok)
            && (ex.getDialogResult() != ICardPaymentVisualEditorListener.EVEDialogResult.Cancel)
            && (ex.getDialogResult() != ICardPaymentVisualEditorListener.EVEDialogResult.Yes));
        // Only Ok or Yes sets cashBackAmount. Cancel or null leaves it unchanged, and in that case
        // the start packet goes out without the CashBack tag when cashBackAmount is null.
        if ((ex != null)
            && ((ex.getDialogResult() == ICardPaymentVisualEditorListener.EVEDialogResult.Ok)
            || (ex.getDialogResult() == ICardPaymentVisualEditorListener.EVEDialogResult.Yes))) {
          cashBackAmount = TNumbersFactory.createNumber(ex.getResultText());
        }
      }

      // The amount, order number and contactless flag (1 when cfgUseContactless, else 0) go into
      // every start packet; only the CashBack sale adds a fifth tag.
      TTag amountTag = TTag.createBCDValue((byte) -33, (byte) 2, amount, 4, true);
      TTag numberTransactionTag = TTag.createStringANS((byte) -33, (byte) 10, String.valueOf(orderNo), TTools.PlCharSet.ASCII);
      TTag bcdiTag = TTag.createBCDIValue((byte) -33, (byte) 11, service.cfgUseContactless ? 1 : 0, 2);

      byte[] response;
      if (direction == ICardPaymentEditor.CP_Direction.CPD_Sale) {
        if (cashBackAmount != null) {
          // The first tag's value selects the task: 8 for a sale with CashBack, 1 for a plain sale
          // and 3 for a refund.
          TTag taskTag = TTag.createDF01((byte) 0, (byte) 8);
          TTag cashBackAmountTag = TTag.createBCDValue((byte) -33, (byte) 12, cashBackAmount, 4, true);
          response = terminal.createPacket(TEserviceTerminal.UPHeader.UP0_toTerminal,
              TEserviceTerminal.TaskType.tt_01CardPayment,
              TEserviceTerminal.Operation.op_01StartApplication, "",
              taskTag, amountTag, numberTransactionTag, bcdiTag, cashBackAmountTag);
        } else {  // ze zwykłą wypłatą bez gotówki
          TTag taskTag = TTag.createDF01((byte) 0, (byte) 1);
          response = terminal.createPacket(TEserviceTerminal.UPHeader.UP0_toTerminal,
              TEserviceTerminal.TaskType.tt_01CardPayment,
              TEserviceTerminal.Operation.op_01StartApplication, "",
              taskTag, amountTag, numberTransactionTag, bcdiTag);
        }

      } else if (direction == ICardPaymentEditor.CP_Direction.CPD_Refund) {
        TTag taskTag = TTag.createDF01((byte) 0, (byte) 3);
        response = terminal.createPacket(TEserviceTerminal.UPHeader.UP0_toTerminal,
            TEserviceTerminal.TaskType.tt_01CardPayment,
            TEserviceTerminal.Operation.op_01StartApplication, "",
            taskTag, amountTag, numberTransactionTag, bcdiTag);
      } else {
        // Any other direction sends nothing and returns without error; the finally block still
        // closes the port.
        return;
      }

      terminal.sendAndCheck(response);

      // Loops until an end-of-transaction packet returns or throws. Packets not addressed to the
      // PC or not for card payment are skipped, and operations other than progress, cashier dialog
      // and end are ignored.
      for (;;) {
        response = terminal.readAndConfirm();
        TEservicePacket pkt = new TEservicePacket(response);
        if ((pkt._01upHeader != TEserviceTerminal.UPHeader.UP1_toPC)
            || (pkt._02taskType != TEserviceTerminal.TaskType.tt_01CardPayment)) {
          continue;
        }

        switch (pkt._03operation) {
          case op_52Progress: {
            int progressStep;
            try {
              // A non-numeric progress value becomes 9999, which matches no case and leaves the
              // message empty.
              progressStep = Integer.valueOf(pkt._04data);
            } catch (NumberFormatException e) {
              progressStep = 9999;
            }
            String message = "";
            switch (progressStep) {
              case 0:
                message = "Inicjacja terminala.";
                break;
              case 1:
                message = "Oczekiwanie na odczyt karty.";
                break;
              case 2:
                message = "Weryfikacja PIN, podpisu, dowodu, itp...";
                break;
              case 3:
                message = "Trwa drukowanie.";
                break;
              case 4:
                message = "G\u0142osowa autoryzacja transakcji.";
                break;
              default:
                // Steps 10 to 19 report a connection attempt numbered as the step minus 10; for
                // example, step 12 passes 2 to getNumber. Steps 5 to 9 leave the message empty.
                if (progressStep >= 10 && progressStep <= 19) {
                  message = "\u0141\u0105czenie. " + getNumber(progressStep - 10) + " pr\u00f3ba.";
                }
                break;
            }
            // Steps below 14 show the usual cancel hint. Steps 14 and above, including 9999 after
            // a parse failure, show the alternative hint.
            if (progressStep < 14) {
              visualEditor.setMessage(message + "\n\nJe\u015bli chcesz przerwa\u0107 - naci\u015bnij CANCEL.");
            } else {
              visualEditor.setMessage(message + "\n\nZnudzony(a)? Naci\u015bnij CANCEL.");
            }
            break;
          }
          case op_70CashierDialog: {
            runCashierDialog(terminal, pkt);
            break;
          }
          case op_51EndTransaction: {
            int eCode;
            try {
              // A non-numeric end code also becomes 9999 and falls to the default branch, so it
              // throws with that code. Only 0 returns normally.
              eCode = Integer.valueOf(pkt._04data);
            } catch (NumberFormatException e) {
              eCode = 9999;
            }
            switch (eCode) {
              case 0:
                return;
              case 1:
                throw new ECardPaymentException("Transakcja odrzucona. Przez centrum autoryzacyjne.");
              case 2:
                throw new ECardPaymentException("Transakcja odrzucona. Inna przyczyna.");
              case 3:
                throw new ECardPaymentException(
                    "Transakcja odrzucona prawdopodobnie z powodu braku obs\u0142ugi sprzeda\u017cy z wyp\u0142at\u0105 got\u00f3wki dla danej karty. "
                    + "Spr\u00f3buj powt\u00f3rzy\u0107 zap\u0142at\u0119 bez wyp\u0142aty got\u00f3wki.");
              default:
                throw new ECardPaymentException("Transakcja przerwana. Kod b\u0142\u0119du: " + eCode);
            }
          }
        }
      }

    } catch (ECardPaymentException e) {
      // Payment exceptions pass through unchanged; anything else is logged at FINE and wrapped, so
      // callers only ever see ECardPaymentException.
      throw e;
    } catch (Throwable e) {
      service.eventLog.logEvent(Level.FINE, "<-! Throwable: " + e.toString());
      throw new ECardPaymentException("B\u0142\u0105d", e);
    } finally {
      terminal.closePort();
    }
  }

  //----------------------------------------------------------------------------
  private class TShouldBreakListener implements ICardPaymentVisualEditorListener.IVEShouldBreakListener {

    private TPePTransaction transaction;
    
    private TShouldBreakListener(TPePTransaction transaction){
      this.transaction = transaction;
    }

    /**
     * Reports dialogTerminalResponse to the dialog, so the dialog learns when the terminal has
     * answered by itself or the wait has timed out.
     */
    @Override
    public boolean shouldBreak() {
      return transaction.dialogTerminalResponse;
    }
  }
  
  //----------------------------------------------------------------------------
  private synchronized void runCashierDialog(TEserviceTerminal t, TEservicePacket pkt) throws ECardPaymentException {

    TShouldBreakListener shouldBreakListener = new TShouldBreakListener(this);
    
    TDialogTread tDialog = new TDialogTread(t, pkt,shouldBreakListener);
    Thread dialogTread = new Thread(tDialog, "TPePTransactionDialogTread");
    // The flag is cleared before the thread starts, so a value left from an earlier dialog cannot
    // stop the new one straight away.
    dialogTerminalResponse = false;
    dialogTread.start();

    byte[] responsePkt;
    TEservicePacket respPkt;
    Date startTime = TDateTimeFactory.createDateTime().getTime();
    // A short port timeout makes each read return quickly, so the loop notices the dialog thread's
    // packet soon after it is stored. Both normal exits call resetTimeout before leaving.
    t.portSetTimeout(100);
    for(;;){
      try {
        responsePkt = t.readAndConfirmWithoutTimeOutException();
        respPkt = new TEservicePacket(responsePkt);
        if ((respPkt._01upHeader == TEserviceTerminal.UPHeader.UP1_toPC)
              && (respPkt._02taskType == TEserviceTerminal.TaskType.tt_01CardPayment)) {

          // When the terminal sends the dialog result itself, the flag is set so the customer
          // dialog is told to stop, and the method returns without sending anything.
          switch (respPkt._03operation) {
              case op_71CashierDialogResult:{
                // terminal sam zakończył dialog - okno kasjera zostanie zamknięte
                t.resetTimeout();
                dialogTerminalResponse = true;
                return;
              }
            }
          }
        } catch (ECardPaymentException e){
          // A failed read acts as the polling tick. If the dialog thread has built its packet,
          // that packet is sent and the loop ends; otherwise the elapsed time is checked.
          if(tDialog.getPacket() != null){
            t.resetTimeout();
            t.sendAndCheck(tDialog.getPacket());
            break;
          } else {
            Date now = TDateTimeFactory.createDateTime().getTime();
            // Elapsed milliseconds since startTime are compared with cfgTimeoutSec*1000; for
            // example, 60 gives 60000. Past that limit the dialog is told to stop and the read
            // error is rethrown.
            int time = (int)(now.getTime() - startTime.getTime());
            if( time > (service.cfgTimeoutSec * 1000)){
              dialogTerminalResponse = true;
              throw e;
            }
          }
        }
    }
  }

  //----------------------------------------------------------------------------
  private class TDialogTread implements Runnable {

    /**
     * Written by the dialog thread and read by runCashierDialog, hence volatile. It stays null
     * until the customer answers, and it remains null if the dialog was told to stop.
     */
    private volatile byte[] packet = null;
    private TEserviceTerminal terminal;
    private TEservicePacket pkt;
    private TShouldBreakListener listener;

    public TDialogTread(TEserviceTerminal terminal, TEservicePacket pkt, TShouldBreakListener listener) {
      this.terminal = terminal;
      this.pkt = pkt;
      this.listener = listener;
    }

    @Override
    public void run() {
      INumber amount = TNumbersFactory.ZERO;
      INumber newAmount = TNumbersFactory.ZERO;
      INumber exchangeRate = TNumbersFactory.ZERO;
      TTag[] tagsArray = pkt._05tags;
      int accuracy = 0;
      String curr = "";
      TTag exRate = null;
      TTag taskTag = null;
      // Collects values from the terminal's tags by field number. Tags with other field numbers
      // are ignored, and any value not sent keeps its zero, empty or null default.
      for (TTag tag : tagsArray) {
        switch (tag.getField()) {
          case 57090: {
            // The amount arrives in hundredths; for example, 12345 becomes 123.45.
            amount = (TNumbersFactory.createNumber(tag.getValueAsN())).divideStd(TNumbersFactory.HUNDRED, 2);
            break;
          }
          case 57178: {
            exRate = tag;
            break;
          }
          case 57179: {
            taskTag = tag;
            break;
          }
          case 57180:{
            break;
          }
          case 57232: {
            newAmount = (TNumbersFactory.createNumber(tag.getValueAsN()));
            break;
          }
          case 57233: {
            accuracy = tag.getValueAsBCDI();
            break;
          }
          case 57234: {
            curr = tag.getValueAsAN();
            break;
          }
          case 57235: {
            // pierwsza cyfra to liczba miejsc po przecinku, reszta to kurs
            String temp = Integer.toString(tag.getValueAsBCDI());
            int decimals = Integer.parseInt(temp.substring(0, 1));
            exchangeRate = (TNumbersFactory.createNumber(temp.substring(1, temp.length())))
                    .divideStd((TNumbersFactory.createNumber(Math.pow(10, decimals))), decimals);
            break;
          }
        }
      }
      
      // For display, newAmount is scaled down by 10^accuracy; for example, 2950 with accuracy 2
      // shows 29.50. The listener is passed so the dialog can consult shouldBreak.
      boolean exRateAccepted = visualEditor.getYesNo("Czy p\u0142atno\u015b\u0107 w walucie karty?"
              + "\nKwota transakcji: " + amount.toStringFormatted("0.00") + " PLN"
              + "\nKurs wymiany: " + exchangeRate.toString()
              + "\nKwota transakcji po przewalutowaniu: " + newAmount.divideStd((TNumbersFactory.createNumber(Math.pow(10, accuracy))), accuracy).toStringFormatted("0.00") + " " + curr,
              listener,ICardPaymentVisualEditorListener.ACTION_DESTINATION.CUSTOMER);
      
      // If the terminal ended the dialog or the wait timed out, the answer is dropped and no
      // packet is built, so runCashierDialog never sends a late reply.
      if(listener.shouldBreak()){
        return;
      }
      
      if (exRateAccepted) {
        // The reply echoes the received exchange-rate and task tags and adds one decision tag:
        // value 2 for accepted, value 1 for rejected.
        TTag acceptedTag = TTag.createBCDIValue((byte) -33, (byte) 93, 2, 1);
        packet = terminal.createPacket(
                TEserviceTerminal.UPHeader.UP0_toTerminal,
                TEserviceTerminal.TaskType.tt_01CardPayment,
                TEserviceTerminal.Operation.op_71CashierDialogResult,
                "",
                exRate,
                taskTag,
                acceptedTag);
      } else {
        TTag exRateRejected = TTag.createBCDIValue((byte) -33, (byte) 93, 1, 1);
        packet = terminal.createPacket(
                TEserviceTerminal.UPHeader.UP0_toTerminal,
                TEserviceTerminal.TaskType.tt_01CardPayment,
                TEserviceTerminal.Operation.op_71CashierDialogResult,
                "",
                exRate,
                taskTag,
                exRateRejected);
      }
    }

    /**
     * Returns null until run has built a reply; runCashierDialog uses that null to decide whether
     * to keep waiting.
     */
    public byte[] getPacket() {
      return this.packet;
    }
  }
}
