package pl.com.galnolix.cardpayment.paytel;

import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

import pl.com.galnolix.cardpayment.ECardPaymentException;
import pl.com.galnolix.cardpayment.ICardPaymentEditor;
import pl.com.galnolix.cardpayment.ICardPaymentTransaction;
import pl.com.galnolix.cardpayment.ICardPaymentVisualEditorListener;
import pl.com.galnolix.serialport.ESerialPortException;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * Transakcja płatnicza realizowana przez terminal PayTel.
 * 
 */
class TPayTelTransaction implements ICardPaymentTransaction{
    
    /**
     * Konstruktor wyspecjalizowany.
     * @param visualEditor
     * @param service 
     */
    TPayTelTransaction ( ICardPaymentVisualEditorListener visualEditor, TPayTelService service ){
        this.visualEditor = visualEditor;
        this.service = service;
    }
    
    ////////////////////////////////////////////////////////////////////////////
    //
    // I M P L E M E N T A T I O N
    //
    ////////////////////////////////////////////////////////////////////////////
    
    /**
     * Realizacja transakcji.
     * @param editor 
     */
    @Override
    public void executePayment( final ICardPaymentEditor editor ){
        visualEditor.lockEditor();
        visualEditor.setMessage("Komunikacja z terminalem...");
        // 1. realizuj transakcję i zaakceptuj
        try {
            service.eventLog.logEvent(Level.FINE, String.format("-> Rozpoczęcie transakcji na kwotę %sz\u0142",
                    editor.getAmount().toStringFormatted("0.00")));
            visualEditor.getMSRTrack2("");
            doTransaction(editor.getAmount(), editor.getPOSNumber(), editor.getDirection(), editor.getPOSTransactionNumber(), editor.getCashierNumber());
            service.eventLog.logEvent(Level.FINE, String.format("<- Zakończono transakcję"));
            // zaakceptuj
            editor.setAcceptance(true);
            editor.setSessionFinished(true);
            editor.setDeclinedMessage("");
            editor.setAccountNumber("");
            visualEditor.setMessage("Transakcja zaakceptowana.");
            TTools.sleep(1500);
            visualEditor.closeEditor();
        }
        // 2. nie zaakceptuj
        catch (ECardPaymentException e) {
            service.eventLog.logEvent(Level.WARNING, "<- " + e.getMessage());
            // nie zaakceptuj
            editor.setAcceptance(false);
            editor.setSessionFinished(true);
            editor.setDeclinedMessage(e.getMessage());
            editor.setAccountNumber("");
            visualEditor.setMessage(e.getMessage());
            visualEditor.unlockEditor();
        }
    }
    
    ////////////////////////////////////////////////////////////////////////////
    //
    // P R I V A T E   F I E L D S
    //
    ////////////////////////////////////////////////////////////////////////////
    
    private static final int CFG_MEDIUM_RS232 = 0;
    private static final int CFG_MEDIUM_TCPIP = 1;
    private final ICardPaymentVisualEditorListener visualEditor;
    private final TPayTelService service;
    
    ////////////////////////////////////////////////////////////////////////////
    //
    // P R I V A T E   M E T H O D S
    //
    ////////////////////////////////////////////////////////////////////////////
    
    /**
     * Rozpoczęcie transakcji.
     * @param amount
     * @param posNumber
     * @param operationType sprzedaż/zwrot
     * @param transactionNo
     * @param cashierNo
     * @throws ECardPaymentException 
     */
    private void doTransaction(
              INumber amount
            , int posNumber
            , ICardPaymentEditor.CP_Direction operationType
            , int transactionNo
            , int cashierNo
    ) throws ECardPaymentException{
        try {
            // 1. otwórz port
            openPort();
            // 2. ustal timeout
            portSetTimeout( service.cfgTimeoutSec );
            // 3. rozpocznij transakcję
            String terminalId = TTools.strPadRight( Integer.toString( posNumber ), 8, '0' );
            String transactionType = ""; 
            if( operationType == ICardPaymentEditor.CP_Direction.CPD_Refund )
                transactionType = "Z";
            else if( operationType == ICardPaymentEditor.CP_Direction.CPD_Sale )
                transactionType = "P";
            String paymentMethod = "PLN"; 
            String transactionAmount = amount
                    .multiply( TNumbersFactory.HUNDRED )
                    .toStringFormatted( "000000000000" );
            String cashBack = TTools.strPadRight( "", 12, '0' ); 
            String documentNo = TTools.strPadRight( Integer.toString( transactionNo ), 16, '0' ); 
            String operatorNo = TTools.strPadRight( Integer.toString( cashierNo ), 18, '0' ); 
            // 4. wyślij i sprawdź odpowiedź
            byte[] pkt = createPacket(
                      "32"
                    , terminalId
                    , transactionType
                    , paymentMethod
                    , transactionAmount
                    , cashBack
                    , documentNo
                    , operatorNo
            );
            sendAndCheck( pkt );
            // 5. oczekuj komunikatów
            visualEditor.setMessage( "Operacja na kwotę " + amount.toStringFormatted("0.00") + "zł w toku..."  );
            TPayTelPacket message = new TPayTelPacket();
            while( true ){
                message = readPacket();
                if( message.getOperation() == TPayTelPacket.Operation.EndTransaction ){
                    // wyślij ACK i przerwij komunikację z terminalem
                    portWrite( new byte[]{6} );
                    if( message.getEndTransation() == TPayTelPacket.Transaction.Success )
                        // sukces
                        return;
                    else if (message.getEndTransation() == TPayTelPacket.Transaction.SuccessByUser)
                        // sukces
                        return;
                    else if( message.getEndTransation() == TPayTelPacket.Transaction.Failed ){
                        if( message.getErrorMsg()!=null )
                            throw new ECardPaymentException("Transakcja zakończona niepowodzeniem: \n" + message.getErrorMsg());
                        else
                            throw new ECardPaymentException( "Transakcja zakończona niepowodzeniem." );
                    }
                    else if( message.getEndTransation()==TPayTelPacket.Transaction.FailedLRC )
                        throw new ECardPaymentException("Transakcja zakończona niepowodzeniem.\n Błąd odebranych danych z terminala.");
                    else if( message.getEndTransation()==TPayTelPacket.Transaction.None )
                        throw new ECardPaymentException( "Transakcja zakończona niepowodzeniem." );
                    else
                        return;
                } 
                else {
                    // nadal trwa...
                    if( message.getOperation() == TPayTelPacket.Operation.Progress ){
                        visualEditor.setMessage( message.getProgressMsg() );
                    }
                }
            }
        } 
        // 6. zamknij port          
        finally{
            closePort();
        }
    }
    
    /**
     * Wyślij pakiet i sprawdź odpowiedź.
     * @param pkt
     * @throws ECardPaymentException w wypadku błędu
     */
    private void sendAndCheck(byte[] pkt) throws ECardPaymentException{
        // wyślij żądanie i sprawdź odpowiedź
        try {
            int answ;
            // ustaw timeout 5s
            portSetTimeout( 5000 );
            // wyślij 
            portWrite( pkt );
            // sprawdź wynik
            try {
                answ = portGet();
                service.eventLog.logEvent(
                          Level.FINEST
                        , "<- " + TTools.bytes2LogString( new byte[]{ (byte) answ} )
                );
            }
            catch (TimeoutException e) {
                answ = 0;
            }
            // 6 = ACK, 21 = NAK
            if (answ != 6) {
                if (answ == 21) 
                    throw new ECardPaymentException( "Błąd komunikacji z terminalem (NAK)");
                else if( answ != 0) 
                    throw new ECardPaymentException( "Terminal odpowiada błędnie, sprawdź stan operacji na urządzeniu");
                else throw new ECardPaymentException( "Terminal nie odpowiada");
            }
        }
        // przywróc domyślny timeout
        finally{
            portSetTimeout( service.cfgTimeoutSec );
        }
    }
    
    /**
     * Odbierz komunikat.
     * @return sparsowany komunikat
     * @throws ECardPaymentException 
     */
    private TPayTelPacket  readPacket() throws ECardPaymentException{
        TPayTelPacket packet = new TPayTelPacket();
        while (true) {
            try{
                packet.parseData(receivePacket());
                break;
            } catch (TimeoutException ex) {
                // terminal przestał się odzywać
                service.eventLog.logEvent(
                            Level.WARNING
                          , "Timeout oczekiwania na terminal"
                );
                if (visualEditor.getYesNo(
                            "Terminal dość długo nie odpowiada...\n"
                          + "\n"
                          + "Czy transakcja na terminalu jeszcze trwa?"
                        )
                ) visualEditor.setMessage("Operacja w toku...");
                else {
                    if (visualEditor.getYesNo(
                                  "Czy transakcja kartą udała się?\n"
                                + "\n"
                                + "TAK - paragon zostanie zakończony"
                            )
                    ){
                        service.eventLog.logEvent(
                                      Level.WARNING
                                    , "Kasjer ręcznie potwierdził, że transakcja się udała"
                            );
                        packet.parseData("EndedByUser");
                        break;
                    }
                    else {
                        service.eventLog.logEvent(
                                      Level.WARNING
                                    , "Kasjer ręcznie stwierdził, że transakcja nie powiodła się"
                        );
                        throw new ECardPaymentException( "Transakcja nie powiodła się.");
                    }
                }
            }
        }
        return packet;
    }
    
    // pobierz komunikat z terminala
    private String receivePacket() throws ECardPaymentException, TimeoutException {
        StringBuffer sb = new StringBuffer();
        byte val;
        boolean isFirst = true;
        while (true) {     
            val = portGet();
            if (isFirst && val != 2) {
                // komunikat nie zaczyna sie od stx = 0x02 - traktuj to jako typ odp.
                sb.setLength(0);
                sb.append((char) val);
                service.eventLog.logEvent(Level.FINEST, "<- " + sb.toString());
                return sb.toString();
            } else if (val == 2) {
                // pocz. komunikatu (STX)
                sb.setLength(0);
            } else if (val == 3) {
                // koniec komunikatu (ETX)
                service.eventLog.logEvent(Level.FINEST, "<- " + sb.toString());
                return sb.toString();
            } else {
                sb.append((char) val);
            }
            isFirst = false;
        }
    }
    
    // stwórz komunikat do wysłania do terminala (STX, dane, LRC, ETX); zwróć bajty
    private byte[] createPacket(String... parts) {
        StringBuilder buf = new StringBuilder();
        buf.append("\u0002");
        for (String str : parts) buf.append(str);
        buf.append(calculateLRC(TTools.strLSBBytes(buf.toString())));
        buf.append("\u0003");
        return TTools.strLSBBytes(buf.toString());
    }
    
    public String calculateLRC(byte[] strb) {
        // 8-bitowa suma XOR
        byte sum = 0;
        for (byte b : strb){
            sum ^= b;
        }
        // zrób z niej drukowalny String heksdecymalny i zwróc
        return String.format("%02X", sum);
    }
    
    private void openPort() throws ECardPaymentException{
        switch (service.cfgMedium) {
            case CFG_MEDIUM_RS232: 
                openRS232Port();
                break;
            case CFG_MEDIUM_TCPIP: 
                throw new ECardPaymentException( "Obsługa TCP/IP nie jest jeszcze zaimplementowana.");
            default:
                throw new ECardPaymentException( "Nieznane medium komunikacyjne (TCP/IP, czy RS-232)." );
        }
    }
    
    private void closePort(){
        switch( service.cfgMedium ){
            case CFG_MEDIUM_RS232: closeRS232Port(); break;
            case CFG_MEDIUM_TCPIP: service.eventLog.logEvent(Level.WARNING, "Obsługa TCP/IP nie jest jeszcze zaimplementowana."); break;
            default: service.eventLog.logEvent(Level.WARNING, "Nieznane medium komunikacyjne (TCP/IP, czy RS-232)."); break;
        }
    }
    
    private void openRS232Port() throws ECardPaymentException {
        try {
            if (!service.serialPort.isActive()) {
                // open port
                service.serialPort.open(service.cfgRs232ConnectString);
                service.serialPort.setTimeout(500);
            }
        } catch (ESerialPortException e) {
            throw new ECardPaymentException("Błąd otwarcia portu szeregowego.",e);
        }
    }

    private void closeRS232Port(){
        if( service.serialPort.isActive() ) service.serialPort.close();
    }
    
    private byte portGet() throws ECardPaymentException, TimeoutException{
        byte result;
        try {
            if (service.serialPort.isActive()) {
                result = service.serialPort.get();
                if (service.serialPort.bytesReceived() == 0) {
                    throw new TimeoutException("Terminal nie odpowiada.");
                }
                return result;
            } else {
                throw new ECardPaymentException("Próba odczytu znaku z nieotwartego portu.");
            }
        } catch (ESerialPortException ex) {
            throw new ECardPaymentException("Błąd komunikacji.", ex);
        }
    }
    
    private void portWrite(byte[] data) throws ECardPaymentException{
        service.eventLog.logEvent(Level.FINEST, "-> " + TTools.bytes2LogString(data));
        if( service.serialPort.isActive() ){
            try {
                service.serialPort.write( data, true );
            } catch (ESerialPortException ex) {
                throw new ECardPaymentException( "Błąd wysyłania danych do terminala.", ex);
            }
        }
        else
            throw new ECardPaymentException( "Próba wysłania znaków na nieotwarty port.");
    }
    
    private void portSetTimeout(int timeout){
        service.serialPort.setTimeout(timeout);
    }
    
}
