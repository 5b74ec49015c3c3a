/*
 * Overrides how the Thermal102-based driver prints extra information lines under a receipt.
 * sendAdditionalLines sends an opening command, then one line for each supported info entry. It
 * sends two discount lines when totalDiscount is non-zero and ends with a closing command
 * confirmed once. Each send failure is logged as a warning and does not stop the later lines, so
 * the method never throws.
 */
package pl.com.galnolix.fiscalprinter;

import java.util.logging.Level;

import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.serialport.ISerialPort;
import pl.com.galnolix.stela.tools.TTools;

public class TFiscalPrinterThermal201 extends TFiscalPrinterThermal102 implements IFiscalPrinter {

    /**
     * Konstruktor kasy fiskalnej.
     *
     * @param configurator obiekt konfiguratora
     * @param cashDeskConfigurator obiekt konfiguratora kasy
     * @param evj dziennik zdarzen / komunikatow
     * @param prn zwiazany fizycznie z drukarka port szeregowy
     * @throws pl.com.galnolix.fiscalprinter.EFiscalPrinterException
     */
    public TFiscalPrinterThermal201(ISIngleSectionConfigParams configurator, ISIngleSectionConfigParams cashDeskConfigurator,
            IEventJournal evj, ISerialPort prn) throws EFiscalPrinterException {
        super(configurator, cashDeskConfigurator, evj, prn);
    }


    /**
     * Drukowanie dodatkowych informacji.
     *
     * @param trInfo tablica z dodatkowymi informacjami do wydruku.
     */
    @Override
    protected void sendAdditionalLines(IFPTransactionExtInfo[] trInfo) {
        // Sent without waiting for a confirmation, and a failure is only logged.
        String bufor = "";
        try {
            sendOnly(calculateChecksum(bufor));
        } catch (EFiscalPrinterException e) {
            locEventJournal.logEvent(
                    Level.WARNING,
                    Messages.getInstance().getString("TFiscalPrinterThermal201.Blad_podczas_drukowania_linii_platnosci"),
                    e);
        }

        // Maps each info type to a line number: transaction number 0, loyalty points 1, points
        // total 2, customer card 6 and NIP 25. Any other type keeps -1 and is skipped. trInfo must
        // not be null.
        for (IFPTransactionExtInfo info : trInfo) {
            int infoNo = -1;
            switch (info.getType()) {
                case CUSTOMER_CARD:
                    infoNo = 6;
                    break;
                case TRANSACTION_NUMBER:
                    infoNo = 0;
                    break;

                case LS_POINTS:
                    infoNo = 1;
                    break;
                case LS_POINTS_TOTAL:
                    infoNo = 2;
                    break;

                /*
                 * NIP drukowany tutaj tylko wtedy, gdy nie trafia do pola kasjera
                 */
                 case NIP_NUMBER:
                    if (!cfgPrintNipNumberOnCashierField) {
                        infoNo = 25;
                    }
                    break;
            }
            if (infoNo >= 0) {
                try {
                    // The line number and the info text, cut to 25 characters.
                    bufor = String.format(
                            "",
                            infoNo,
                            TTools.strMax(info.getInfo(), 25));
                    sendOnly(calculateChecksum(bufor));
                } catch (EFiscalPrinterException e) {
                    locEventJournal.logEvent(
                            Level.WARNING,
                            Messages.getInstance().getString("TFiscalPrinterThermal201.Blad_podczas_drukowania_dodatkowej_linii_info_pod_paragonem"),
                            e);
                }
            }
        }

        // Tu udzielono rabatu
        if (!totalDiscount.isZero()) {
            // Both discount lines share one try, so if the first send fails the amount line is not
            // sent.
            try {
                bufor = String.format(
                        "", 
                        24,
                        TTools.strMax(convertPl(Messages.getInstance().getString("TFiscalPrinterThermal201.UDZIELONO_RABATU")), 40));
                sendOnly(calculateChecksum(bufor));
                bufor = String.format(
                        "",
                        17,
                        totalDiscount.toStringFormatted("0.00"), 25);
                sendOnly(calculateChecksum(bufor));
            } catch (EFiscalPrinterException e) {
                locEventJournal.logEvent(
                        Level.WARNING,
                        Messages.getInstance().getString("TFiscalPrinterThermal201.Blad_podczas_drukowania_dodatkowej_linii_info_pod_paragonem"),
                        e);
            }
        }

        bufor = String.format("");
        try {
            // Only the closing command is checked for a reply, and it is attempted once.
            sendAndCheckOnlyOnce(calculateChecksum(bufor));
        } catch (EFiscalPrinterException e) {
            locEventJournal.logEvent(
                    Level.WARNING,
                    Messages.getInstance().getString("TFiscalPrinterThermal201.Blad_podczas_drukowania_dodatkowej_linii_info_pod_paragonem"),
                    e);
        }
    }

}
