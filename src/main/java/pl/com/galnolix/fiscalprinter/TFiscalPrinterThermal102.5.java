package pl.com.galnolix.fiscalprinter;

import java.util.GregorianCalendar;
import java.util.logging.Level;
import pl.com.galnolix.cardpayment.ICardPaymentPrinter;
import pl.com.galnolix.serialport.ESerialPortException;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

class TFiscalPrinterThermal102 extends AFiscalPrinter implements IFiscalPrinter {




    protected void printEFTFooterDCC(int station, ICardPaymentPrinter.IEFTPrintableData operation, boolean isCardHolderCopy) throws EFiscalPrinterException{

        // only card circuits EMV
        if(operation.getEMV_AID().length()!=0)
            printExLine(station, 0, new String[]{"", prepareLine("", operation.getEMV_AID()) });
        if(operation.getEMV_TC().length()!=0)
            printExLine(station, 0, new String[]{"", prepareLine("", operation.getEMV_TC()) });
        if(operation.getEMV_ATC().length()!=0)
            printExLine(station, 0, new String[]{"", prepareLine("", operation.getEMV_ATC()) });
        if(operation.getEMV_AAC().length()!=0)
            printExLine(station, 0, new String[]{"", prepareLine("", operation.getEMV_AAC()) });
        if(operation.getEMV_ARQC().length()!=0)
            printExLine(station, 0, new String[]{"", prepareLine("", operation.getEMV_ARQC()) });

        if(operation.getApprovalCode().length()>0)
            printExLine(station, 0, new String[]{"", prepareLine("Auth. code:", operation.getApprovalCode()) });
        
        printExLine(station, 0, new String[]{"", prepareLine("Date:", String.format("", operation.getDateTimeTransaction())) } );

        if (isCardHolderCopy) 
            printExLine(station, 0, new String[]{"", convertPl("     CARDHOLDER COPY      ")} );
        else 
            printExLine(station, 0, new String[]{"", convertPl("         ORIGINAL         ")} );

        
        printExLine(station, 0, new String[]{"", ""});
        printExLine(station, 0, new String[]{"", convertPl("   Please retain receipt  ")});        
        
    }
    
    private String prepareLine(String label, String value){
        if(value.length()>26)
            return convertPl(TTools.strMax(value,26));
        
        label = TTools.strMinMax(label, 26-value.length(), 26-value.length(), ' ');
        return convertPl(label + value);
    }


    
    ////////////////////////////////////////////////////////////////////////////
    // protected fields
    
    protected String ecrNumberLogOn; 
    protected IFPOperator operatorLogOn; 

    protected TStatusThermal status = new TStatusThermal();

    ////////////////////////////////////////////////////////////////////////////

    @Override
    protected void setPrinterRTC(GregorianCalendar d) throws EFiscalPrinterException {
        String
                s = ecrNumberLogOn != null && operatorLogOn != null ? String.format("", TTools.strMax(ecrNumberLogOn, 8),
                TTools.strMax(convertPl(formatCashierName(operatorLogOn)), 17)) : "",
                s1 = String.format("", d);
        if (!cfgPrintCashierLogins)
            s = s1 + s;
        else
            s = s1;
        sendAndCheck(calculateChecksum(s));
        locEventJournal.logEvent(Level.INFO, Messages.getInstance().getString("TFiscalPrinterThermal102.Skorygowano_czas_na_drukarce_fiskalnej"));
    }

    protected String calculateChecksum(String s) {
        byte buf[] = TTools.strLSBBytes(s);
        int i = 255;
        for (int j = 2; j < buf.length; j++)
            i ^= buf[j];

        return String.format("", s, Integer.valueOf(i & 255));
    }

    protected void sendOnly(String cmd) throws EFiscalPrinterException {
        openConnection();
        checkDLE();
        debugIt("", cmd, 0);
        try {
            port.write(cmd, true);
        } catch (ESerialPortException ex) {
            throw new EFiscalPrinterException(
                    Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_wyslania_znakow_na_port"),
                    getErrorDescription(EFiscalPrinterException.FPErrorType.IO_ERROR, 0));
        }
    }
    
    protected void sendAndCheck(String cmd, int timeout) throws EFiscalPrinterException{
    	openConnection();
    	int oldTimeout = port.getTimeout();
    	try{
    		port.setTimeout(timeout);
    		sendAndCheck(cmd);
    	} finally {
    		port.setTimeout(oldTimeout);
    	}
    }

    protected void sendAndCheck(String cmd) throws EFiscalPrinterException {
        int f = 0; //no error

        for (int retryCmdNo = 0; retryCmdNo < 2; retryCmdNo++) {
            sendOnly(cmd);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
            checkDLE();      // kontrola rejestratora 
            for (int retryStsNo = 0; retryStsNo < 2; retryStsNo++) {
                byte buf;
                boolean CMD;
                try {
                    debugIt("", "", 0);
                    port.put((byte) 5, true);
                    do {
                        buf = port.get();
                    } while (buf == 17);
                    if (port.bytesReceived() == 0) {
                        debugIt("",
                                Messages.getInstance().getString("TFiscalPrinterThermal102.(drukarka_nie_odpowiada)"), 0);
                        if (checkDLE())
                            continue;
                        break;
                    }
                } catch (ESerialPortException ex) {
                    throw new EFiscalPrinterException(
                            Messages.getInstance().getString("TFiscalPrinterThermal102.Drukarka_nie_odpowiada"),
                            getErrorDescription(EFiscalPrinterException.FPErrorType.IO_ERROR, 0));
                }
                CMD = (buf & 4) != 0;
                debugIt("", String.format("%s (CMD=%b)", Integer.toString(buf, 2), CMD), 0);
                if (CMD)
                    return;
                f = readErrorNo();
                if (f == 2 || f == 4 || f == 0)
                    break;

                try {
                    sendOnly(calculateChecksum(""));
                } catch (EFiscalPrinterException ex) {
                }

                throw new EFiscalPrinterException(
                        Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_komunikacji_z_drukarka"),
                        getErrorDescription(EFiscalPrinterException.FPErrorType.TRANSACTION_ERROR, f));
            }
        }
        if (f != 0) {
            throw new EFiscalPrinterException(
                    Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_komunikacji_z_drukarka"),
                    getErrorDescription(EFiscalPrinterException.FPErrorType.TRANSACTION_ERROR, f));
        } else {
            throw new EFiscalPrinterException(
                    Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_komunikacji_z_drukarka"),
                    getErrorDescription(EFiscalPrinterException.FPErrorType.IO_ERROR, 0));
        }
    }

    protected void sendAndCheckWithoutSleep(String cmd) throws EFiscalPrinterException {
        int f = 0;

        for (int i = 0; i < 2; i++) {
            sendOnly(cmd);
            checkDLE();
            for (int j = 0; j < 2; j++) {
                byte buf;
                boolean CMD;
                try {
                    debugIt("", "", 0);
                    port.put((byte) 5, true);
                    do {
                        buf = port.get();
                    } while (buf == 17);
                    if (port.bytesReceived() == 0) {
                        debugIt("",
                                Messages.getInstance().getString("TFiscalPrinterThermal102.(drukarka_nie_odpowiada)"), 0);
                        if (checkDLE())
                            continue;
                        break;
                    }
                } catch (ESerialPortException ex) {
                    throw new EFiscalPrinterException(
                            Messages.getInstance().getString("TFiscalPrinterThermal102.Drukarka_nie_odpowiada"),
                            getErrorDescription(EFiscalPrinterException.FPErrorType.IO_ERROR, 0));
                }
                CMD = (buf & 4) != 0;
                debugIt("", String.format("%s (CMD=%b)", Integer.toString(buf, 2), CMD), 0);
                if (CMD)
                    return;
                f = readErrorNo();
                if (f == 2 || f == 4 || f == 0)
                    break;

                try {
                    sendOnly(calculateChecksum(""));
                } catch (EFiscalPrinterException ex) {
                }

                throw new EFiscalPrinterException(
                        Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_komunikacji_z_drukarka"),
                        getErrorDescription(EFiscalPrinterException.FPErrorType.TRANSACTION_ERROR, f));
            }
        }
        if (f != 0) {
            throw new EFiscalPrinterException(
                    Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_komunikacji_z_drukarka"),
                    getErrorDescription(EFiscalPrinterException.FPErrorType.TRANSACTION_ERROR, f));
        } else {
            throw new EFiscalPrinterException(
                    Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_komunikacji_z_drukarka"),
                    getErrorDescription(EFiscalPrinterException.FPErrorType.IO_ERROR, 0));
        }
    }

    protected void sendAndCheckOnlyOnce(String cmd) throws EFiscalPrinterException {
        int f = 0;

        for (int i = 0; i < 2; i++) {
            sendOnly(cmd);
            checkDLE();
            byte buf;
            boolean CMD;
            try {
                do {
                    debugIt("", "", 0);
                    port.put((byte) 5, true);
                    do {
                        buf = port.get();
                    } while (buf == 17);
                    if (port.bytesReceived() == 0) {
                        debugIt("",
                                Messages.getInstance().getString("TFiscalPrinterThermal102.(drukarka_nie_odpowiada)"), 0);
                        checkDLE();
                        continue;
                    }
                    break;
                } while (true);
            } catch (ESerialPortException ex) {
                throw new EFiscalPrinterException(
                        Messages.getInstance().getString("TFiscalPrinterThermal102.Drukarka_nie_odpowiada"),
                        getErrorDescription(EFiscalPrinterException.FPErrorType.IO_ERROR, 0));
            }
            CMD = (buf & 4) != 0;
            debugIt("", String.format("%s (CMD=%b)", Integer.toString(buf, 2), CMD), 0);
            if (CMD)
                return;
            f = readErrorNo();
            if (f == 2 || f == 4 || f == 0)
                continue;

            try {
                sendOnly(calculateChecksum(""));
            } catch (EFiscalPrinterException ex) {
            }

            throw new EFiscalPrinterException(
                    Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_komunikacji_z_drukarka"),
                    getErrorDescription(EFiscalPrinterException.FPErrorType.TRANSACTION_ERROR, f));
        }
        if (f != 0) {
            throw new EFiscalPrinterException(
                    Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_komunikacji_z_drukarka"),
                    getErrorDescription(EFiscalPrinterException.FPErrorType.TRANSACTION_ERROR, f));
        } else {
            throw new EFiscalPrinterException(
                    Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_komunikacji_z_drukarka"),
                    getErrorDescription(EFiscalPrinterException.FPErrorType.IO_ERROR, 0));
        }
    }

    protected boolean checkDLE() throws EFiscalPrinterException {
        boolean answ = false;
        openConnection();
        long t = System.currentTimeMillis();
        int retryErrNo = 0;
        try {
            byte buf;
            boolean ERR, PE, CMD;
            do {
                debugIt("", "", 1);
                port.put((byte) 16, true);
                do {
                    buf = port.get();
                } while (buf == 17);

                if (port.bytesReceived() == 0) {
                    debugIt("",
                            Messages.getInstance().getString("TFiscalPrinterThermal102.(drukarka_nie_odpowiada)"), 0);
                    throw new EFiscalPrinterException(
                            Messages.getInstance().getString("TFiscalPrinterThermal102.Drukarka_nie_odpowiada"),
                            getErrorDescription(EFiscalPrinterException.FPErrorType.IO_ERROR, 0));
                }
                ERR = (buf & 1) != 0;
                PE = (buf & 2) != 0;
                CMD = (buf & 4) != 0;
                debugIt("",
                        String.format("", Integer.toString(buf, 2), CMD, PE, ERR), 0);
                if (ERR) {
                    debugIt("", Messages.getInstance().getString(
                            "TFiscalPrinterThermal102.(ponowie_odczyt_DLE_z_powodu_ERRtrue)"), 0);
                    TTools.sleep(300);
                    retryErrNo++;
                    if (retryErrNo > 10) {
                        debugIt(
                                "",
                                Messages.getInstance().getString("TFiscalPrinterThermal102.(wyjatek_z_powodu_ERRtrue)"), 0);
                        throw new EFiscalPrinterException(
                                Messages.getInstance().getString(""),
                                getErrorDescription(EFiscalPrinterException.FPErrorType.IO_ERROR, 0));
                    }
                    continue;
                }
                if (PE) {
                    debugIt("", Messages.getInstance().getString(
                            "TFiscalPrinterThermal102.(okienko_SPRAWDZ_PAPIER_LUB_BATERIE_AKUMULATOROW)"), 0);
                    errorMessageListener.showErrorMessage(Messages.getInstance().getString(
                            "TFiscalPrinterThermal102.SPRAWDZ_PAPIER_LUB_BATERIE_AKUMULATOROW"));
                    answ = true;
                    continue;
                }
                if (!CMD) {
                    if (System.currentTimeMillis() <= t + 3 * 1000L)
                        continue;
                    debugIt("",
                            Messages.getInstance().getString("TFiscalPrinterThermal102.(okienko_ODBLOKUJ_DRUKARKE)"), 0);
                    errorMessageListener.showErrorMessage(Messages.getInstance().getString(
                            "TFiscalPrinterThermal102.Odblokuj_drukarke"));
                    answ = true;
                }
            } while (!CMD || PE || ERR);
        } catch (ESerialPortException ex) {
            throw new EFiscalPrinterException(
                    Messages.getInstance().getString("TFiscalPrinterThermal102.Drukarka_nie_odpowiada"),
                    getErrorDescription(EFiscalPrinterException.FPErrorType.IO_ERROR, 0));
        }
        return answ;
    }

    protected void sendEndTransaction(String cmd) throws EFiscalPrinterException {
        boolean ok = false;
        boolean tmpInTransaction = false;
        for (int i = 0; !ok && i < 2; i++)
            try {
                tmpInTransaction = isInTransaction();
                if (!tmpInTransaction)
                    throw new EFiscalPrinterException(
                            Messages.getInstance().getString(
                                    "TFiscalPrinterThermal102.Paragon_zostal_samoczynnie_zaanulowany_przez_drukarke"),
                            getErrorDescription(EFiscalPrinterException.FPErrorType.TRANSACTION_ERROR, 0));

                sendAndCheck(calculateChecksum(cmd));
                ok = !(tmpInTransaction = isInTransaction());
            } catch (EFiscalPrinterException ex) {
                if (ex.getErrorDescription().getType() != EFiscalPrinterException.FPErrorType.IO_ERROR)
                    throw ex;
            }

        if (!ok) {
            throw new EFiscalPrinterException(Messages.getInstance().getString(
                    "TFiscalPrinterThermal102.Blad_komunikacji_z_drukarka"),
                    getErrorDescription(EFiscalPrinterException.FPErrorType.IO_ERROR, 0));
        }
    }

    protected void readStatus() throws EFiscalPrinterException {
        try {
            sendOnly("");
            String str = receivePacket();

            int howManyPTUs[] = new int[] {};
            status.clear();

            int idents = TTools.countWords(str, ";/");
            // number of PTU rates derived from the number of status fields
            int ptuCount = -1;
            for (int i = 0; i < howManyPTUs.length; i++)
                if (idents == howManyPTUs[i]) {
                    ptuCount = (idents - 13) / 2;
                    break;
                }
            if (ptuCount == -1)
                throw new EFiscalPrinterException(
                        Messages.getInstance().getString(
                                "TFiscalPrinterThermal102.Przeslana_przez_drukarke_linia_statusu_ma_nieprawidlowa_ilosc_pol._Dopuszczalne,_to_parzyste_liczby_z_zakresu_12-24."));

            String s = TTools.selectWord(str, 0, ";/");//blad drukarki
            status.lastErrorNo = Integer.valueOf(s.replace("", ""));

            status.fiscalMode = Integer.valueOf(TTools.selectWord(str, 1, ";/") );
            status.workMode =Integer.valueOf( TTools.selectWord(str, 2, ";/") );
            status.transactionFlag =Integer.valueOf( TTools.selectWord(str, 3, ";/"));
            status.ramResetCounter =Integer.valueOf( TTools.selectWord(str, 4, ";/"));
            status.lastRecordingPy =Integer.valueOf( TTools.selectWord(str, 6, ";/"));
            status.lastRecordingPm = Integer.valueOf(TTools.selectWord(str, 7, ";/"));
            status.lastRecordingPd = Integer.valueOf(TTools.selectWord(str, 8, ";/"));

            int wPtr = 9;
            for (int i = 0, up = ptuCount; i < up; i++, wPtr++)
                status.ptu[i] = TNumbersFactory.createNumber(TTools.selectWord(str, wPtr, ";/"));
            
            status.ptu[6] = TNumbersFactory.createNumber(100);

            status.parNum = Integer.valueOf(TTools.selectWord(str, wPtr, ";/"));
            wPtr++;

            for (int i = wPtr, up = wPtr + ptuCount; i <= up; i++)
                if (i < up)
                    status.brutto[i - wPtr] = TNumbersFactory.createNumber(TTools.selectWord(str, i, ";/"));
                else
                    status.brutto[6] = TNumbersFactory.createNumber(TTools.selectWord(str, i, ";/"));
            wPtr += ptuCount + 1;
            status.totalCash = TNumbersFactory.createNumber(TTools.selectWord(str, wPtr, ";/"));
            status.serialNo = TTools.selectWord(str, wPtr + 1, ";/");

        } catch (NumberFormatException ex) {
            throw new EFiscalPrinterException(ex.getMessage(), ex);
        }
    }

    protected TStatusThermal readStatusReceiptTotalizers() throws EFiscalPrinterException {
        sendOnly("");
        String str = receivePacket();
        //TODO:gdyby mal byc usuniety warunek to opisac powod
        if (TTools.countWords(str, ";/") == 8 || TTools.countWords(str, ";/") == 9) {
            sendOnly(calculateChecksum(""));
            sendOnly("");
            str = receivePacket();
        }

        TStatusThermal s = new TStatusThermal();
        int idents = TTools.countWords(str, ";/"), expectedIdents = 26;
        if (idents != expectedIdents)
            throw new EFiscalPrinterException(
                    Messages.getInstance().getString(
                            "TFiscalPrinterThermal102.Przeslana_przez_drukarke_linia_statusu_ma_nieprawidlowa_ilosc_pol._Powinno_26_pol,_")
                            + Messages.getInstance().getString("TFiscalPrinterThermal102.a_jest_")
                            + String.valueOf(idents) + ".");

        // sprzedanie w PTU

        for (int i = 9; i < 16; i++)
            s.ptu[i - 9] = TNumbersFactory.createNumber(TTools.selectWord(str, i, ";/"));

        for (int i = 17; i < 24; i++)
            s.brutto[i - 17] = TNumbersFactory.createNumber(TTools.selectWord(str, i, ";/"));

        return s;
    }

    protected int readErrorNo() throws EFiscalPrinterException {
        readStatus();
        return status.lastErrorNo;
    }

    protected int readParNum() throws EFiscalPrinterException {
        readStatus();
        return status.parNum;
    }

    protected String receivePacket() throws EFiscalPrinterException {
        String answ = "";
        openConnection();
        byte buffer;
        try {
            do {
                buffer = port.get();
            } while (port.bytesReceived() == 1 && buffer != 27);
            if (port.bytesReceived() == 0) {
                throw new EFiscalPrinterException(
                        Messages.getInstance().getString("TFiscalPrinterThermal102.Drukarka_nie_odpowiada"),
                        getErrorDescription(EFiscalPrinterException.FPErrorType.IO_ERROR, 0));
            }
            do {
                buffer = port.get();
                if (port.bytesReceived() == 1 && buffer != 27)
                    answ += (char) buffer;
            } while (port.bytesReceived() == 1 && buffer != 27);
            if (port.bytesReceived() == 0) {
                throw new EFiscalPrinterException(
                        Messages.getInstance().getString("TFiscalPrinterThermal102.Drukarka_nie_odpowiada"),
                        getErrorDescription(EFiscalPrinterException.FPErrorType.IO_ERROR, 0));
            }
            buffer = port.get();
            if (port.bytesReceived() == 0) {
                throw new EFiscalPrinterException(
                        Messages.getInstance().getString("TFiscalPrinterThermal102.Drukarka_nie_odpowiada"),
                        getErrorDescription(EFiscalPrinterException.FPErrorType.IO_ERROR, 0));
            }

            byte backslash = 0x5c;
            if (buffer != backslash) {
                throw new EFiscalPrinterException(
                        Messages.getInstance().getString("TFiscalPrinterThermal102.Nieprawidlowa_odpowiedz_drukarki"),
                        getErrorDescription(EFiscalPrinterException.FPErrorType.IO_ERROR, 0));
            }
        } catch (ESerialPortException ex) {
            throw new EFiscalPrinterException(
                    Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_odczytu_pakietu"),
                    getErrorDescription(EFiscalPrinterException.FPErrorType.IO_ERROR, 0));
        }
        debugIt("", answ, 0);
        return answ;
    }
}
