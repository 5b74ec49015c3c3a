/*
 * Drives a Novitus customer display over a serial port, encoding each display call as one binary
 * packet. The constructor opens the port at 9600 baud, 8 data bits, 1 stop bit and no parity. It
 * then starts a background timer that pushes the current date and time. Every public display
 * method, and the timer's date update, builds a payload with TTools helpers, frames it in
 * createPacket and hands it to sendPacket. All of these are synchronized on the instance, so timer
 * packets and receipt packets reach the port one whole packet at a time. dispose stops the timer
 * before closing the port.
 */
package pl.com.galnolix.posdisplay;

import java.util.logging.Level;
import java.util.zip.CRC32;

import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.customerdisplay.ECustomerDisplayException;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.serialport.ESerialPortException;
import pl.com.galnolix.serialport.ISerialPort;
import pl.com.galnolix.stela.tools.APauseableRunnable;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;
import pl.com.galnolix.utilities.numbers.INumber;

/**
 * klasa wyświetlacza klienta Novitus
 */
class TPosDisplayNovitusWWPS implements
		IPosDisplay {

    /**
     * Command bytes placed at offset 4 of each packet; each sending method uses exactly one of
     * them.
     */
    private byte COMMAND_60_ITEM = (byte) 0x60;
    private byte COMMAND_61_DISCOUNT = (byte) 0x61;
    private byte COMMAND_62_TOTAL = (byte) 0x62;
    private byte COMMAND_63_DATETIME = (byte) 0x63;
    private byte COMMAND_64_CANCELTRANSACTION = (byte) 0x64;
    private byte COMMAND_67_SUBTOTAL = (byte) 0x67;

    private ISerialPort serialPort = null;
    private TTimerRunnable timer = null;
    /**
     * Interval handed to the timer runnable: 5 * 1000 = 5000 ms.
     */
    private static final int TIMER_LOOP_MS = 5 * 1000;

    private final IEventJournal log;	
	private final ISIngleSectionConfigParams cfgParams;
	
    public TPosDisplayNovitusWWPS(
    		final IEventJournal log,
    		final ISerialPort spPort,
    		final ISIngleSectionConfigParams wyswietlaczPL
            ) throws ECustomerDisplayException {

        this.log = log;
        this.cfgParams = wyswietlaczPL;
        
        serialPort = spPort;
        initialize();
    }

    /**
     * Reads the "Port" setting and, if it contains a colon, keeps the second colon-separated
     * field. "A:B" and "A:B:C" both give "B", while "A:" or ":" give an empty name because split
     * drops trailing empty fields. If open fails, the error is wrapped and the timer thread is
     * never started, so the constructor throws.
     */
    private void initialize() throws ECustomerDisplayException {
        try {
        	
            String port = cfgParams.readParamAsStringWithDefault("Port", "");
            if (port.contains(":")) {
                String[] _port = port.split(":");
                if (_port.length > 1) {
                    port = _port[1];
                } else {
                    port = "";
                }
            }
            // otwórz port
            serialPort.open(port, ISerialPort.ESpeed.BR__9600, ISerialPort.EDataBits.DATABITS_8,
                    ISerialPort.EStopBits.STOPBITS_1, ISerialPort.EParity.PARITY_NONE);
            
            timer = new TTimerRunnable();
            Thread timerThread = new Thread(timer, "TPosDisplayNovitusTimer");
            timerThread.start();

        } catch (ESerialPortException e) {
            throw new ECustomerDisplayException("Nie udało się zainicjować wyświetlacza klienta.", e);
        }
    }

    @Override
    public void dispose() {
    	
        // The timer is paused, waited on and stopped before the port is closed below; each step is
        // skipped when its field is null.
        if (timer != null) {
            timer.pauseAndWait();
            timer.stop();
        }
        
        if (serialPort != null) {
            serialPort.close();
        }
    }

    @Override
    public synchronized void addProduct(
            final String _productName,
            final INumber _posPrice, final INumber _posValue, final INumber _posQuantity,
            final INumber _receiptTotal,
            final boolean _isStorno,
            final String _vatName,
            final String _unitName
            ) throws ECustomerDisplayException {

        // Payload layout, in order: unit price, line value and receipt total (each from num2Bytes
        // with arguments 2 and 4); record type 0x02; storno flag 0x01 or 0x00; a 0x00 byte; a
        // zero-length array that adds nothing; the length-prefixed quantity text; the
        // length-prefixed product name.
        byte[] posPrice = TTools.num2Bytes(_posPrice, 2, 4);
        byte[] posValue = TTools.num2Bytes(_posValue, 2, 4);
        byte[] receiptValue = TTools.num2Bytes(_receiptTotal, 2, 4);
        byte[] recordType = new byte[] { (byte) 0x02 };
        byte[] storno = new byte[] { (byte) (_isStorno ? 0x01 : 0x00) };
        byte[] empty = new byte[0];
        
        byte[] quantityVatRate = new byte[] { (byte) 0x00 };
        // The quantity becomes text through toStringFormattedNoTrailingZeros with argument 3. Its
        // byte count is cast to the single length byte before it, and the cast keeps only the low
        // 8 bits.
        String _quantityText = _posQuantity.toStringFormattedNoTrailingZeros(3);
        String prefix = "";
        _quantityText = String.format("%s%s", _quantityText, prefix);
        byte[] quantityText = TTools.strLSBBytes(_quantityText);
        byte[] quantityLength = new byte[] { (byte) quantityText.length };

        // The name is converted from the UTF8 to the WINDOWS Polish character set. It then goes
        // through strMinMax with minimum and maximum both 40 and a space filler, before its length
        // byte is taken.
        String productName = pl.com.galnolix.stela.tools.TTools.convertPl(_productName, pl.com.galnolix.stela.tools.TTools.PlCharSet.UTF8, pl.com.galnolix.stela.tools.TTools.PlCharSet.WINDOWS);

        String strProduct = pl.com.galnolix.stela.tools.TTools.strMinMax(productName, 40, 40, ' ');
        byte[] productNameStrLSB = TTools.strLSBBytes(strProduct);
        byte[] productNameLength = new byte[] { (byte) productNameStrLSB.length };

        byte[] _tables = TTools.joinTables(
                posPrice, posValue, receiptValue,
                recordType, storno, 
                quantityVatRate, empty,
                quantityLength, quantityText, 
                productNameLength, productNameStrLSB);

        sendPacket(createPacket(COMMAND_60_ITEM, _tables));
    }

    @Override
    public synchronized void addDiscount(
            final INumber _discountValue,
            final INumber _receiptTotal,
            final EPosDisplayDiscountType1 _type1,
            final EPosDisplayDiscountType2 _type2
            ) throws ECustomerDisplayException {

        byte[] discountValue = TTools.num2Bytes(_discountValue, 2, 4);
        byte[] receiptValue = TTools.num2Bytes(_receiptTotal, 2, 4);
        // The mapping uses == comparisons, so a null _type1 is sent as 0x02 and a null _type2 as
        // 1, rather than throwing.
        byte type1 = (byte) (_type1 == EPosDisplayDiscountType1.dt1_Rate ? 0x01 : 0x02);
        byte[] type1b = new byte[] { type1 };
        byte[] type2b = new byte[] { (byte) ( _type2 == EPosDisplayDiscountType2.dt0_Position ? 0 : 1) };
        byte[] empty = new byte[] { (byte) 0x00 };
        // Payload: discount value, receipt total, the two type bytes and a trailing 0x00.
        byte[] _tables = TTools.joinTables(
                discountValue, receiptValue,
                type1b, type2b,
                empty);

        sendPacket(createPacket(COMMAND_61_DISCOUNT, _tables));
    }

    @Override
    public synchronized void updateReceiptTotal(
            final INumber _receiptTotal
            ) throws ECustomerDisplayException {
        byte[] total = TTools.num2Bytes(_receiptTotal, 2, 4);

        byte[] _tables = TTools.joinTables(total);
        sendPacket(createPacket(COMMAND_67_SUBTOTAL, _tables));
    }

    @Override
    public synchronized void finishReceipt(
            final INumber _receiptTotal,
            final INumber _paid,
            final INumber _change
            ) throws ECustomerDisplayException {
        byte[] total = TTools.num2Bytes(_receiptTotal, 2, 4);
        byte[] paid = TTools.num2Bytes(_paid, 2, 4);
        byte[] change = TTools.num2Bytes(_change, 2, 4);
        byte[] empty = new byte[] { (byte) 0x00 };

        // Payload: total, paid amount and change, each from num2Bytes, followed by a 0x00 byte.
        byte[] _tables = TTools.joinTables(
                total, 
                paid, 
                change, 
                empty);
        sendPacket(createPacket(COMMAND_62_TOTAL, _tables));
    }

    @Override
    public synchronized void cancelReceipt() throws ECustomerDisplayException {
        // Fixed four-byte payload; nothing from the caller affects the cancel packet.
        byte[] _tables = new byte[] {
                (byte) 0xFF, (byte) 0xAA, (byte) 0x55, (byte) 0x00
        };
        sendPacket(createPacket(COMMAND_64_CANCELTRANSACTION, _tables));
    }

    /**
     * Called only from the timer. Sends six bytes: year modulo 100 (a four-digit year keeps its
     * last two digits), then month, day, hour, minute and second, each masked to one byte.
     */
    private synchronized void updateDateTime(
                IDateTime dateTime
                ) throws ECustomerDisplayException {
        byte[] tables = new byte[]{
                (byte) ((dateTime.getYear() % 100) & 0xff), (byte) (dateTime.getMonth() & 0xff),
                (byte) (dateTime.getDay() & 0xff), (byte) (dateTime.getHour() & 0xff),
                (byte) (dateTime.getMinute() & 0xff), (byte) (dateTime.getSecond() & 0xff)
        };
        sendPacket(createPacket(COMMAND_63_DATETIME, tables));
    }

    /**
     * Does nothing when serialPort is null. A write failure is rethrown as
     * ECustomerDisplayException, which both the timer and TPosDisplayThreadWrapper catch and log.
     */
    private void sendPacket(byte[] data) throws ECustomerDisplayException {
        if (serialPort != null) {

        	try {
                serialPort.write(data, true);
            } catch (ESerialPortException e) {
                throw new ECustomerDisplayException("Błąd wysłania danych na port wyświetlacza", e);
            }
        }
    }

    /**
     * Frame: 0x02, 0x10, two 0x00 bytes, the command, the payload length as 4 little-endian bytes,
     * one header check byte, the payload, then the payload's CRC32 as 4 little-endian bytes. A
     * packet is therefore payload length + 14 bytes; the six-byte date payload gives 20.
     */
    private byte[] createPacket(byte command, byte[] tables) {
        byte[] packet = new byte[tables.length + 14];
        byte dbe = 0x10;
        int dataLength = tables.length;
        packet[0] = 0x02;
        packet[1] = dbe;
        packet[2] = 0x00;
        packet[3] = 0x00;
        packet[4] = command;
        // długość danych, 4 bajty little-endian
        packet[5] = (byte) (dataLength & 0xFF);
        packet[6] = (byte) ((dataLength >> 8) & 0xFF);
        packet[7] = (byte) ((dataLength >> 16) & 0xFF);
        packet[8] = (byte) ((dataLength >> 24) & 0xFF);

        // xor nagłówka
        int dbcc = 0xff;
        // The check starts at 0xff and XORs offsets 2 through 8. For the date packet: 0xff ^ 0x00
        // ^ 0x00 ^ 0x63 ^ 0x06 ^ 0 ^ 0 ^ 0 = 0x9a. Negative bytes sign-extend when XORed as ints,
        // and the & 0xff keeps only the low byte.
        for (int i = 2; i < 9; i++) {
            dbcc = dbcc ^ packet[i];
        }
        packet[9] = (byte) (dbcc & 0xff);

        for (int i = 0; i < dataLength; i++) {
            packet[i + 10] = tables[i];
        }

        // The CRC32 covers only the payload, not the header. getValue holds a 32-bit value whose
        // four bytes are stored low byte first.
        CRC32 crc32 = new CRC32();
        crc32.reset();
        crc32.update(tables);
        long checkSum = crc32.getValue();

        packet[10 + dataLength] = (byte) (checkSum & 0xFF);
        packet[11 + dataLength] = (byte) ((checkSum >> 8) & 0xFF);
        packet[12 + dataLength] = (byte) ((checkSum >> 16) & 0xFF);
        packet[13 + dataLength] = (byte) ((checkSum >> 24) & 0xFF);

        return packet;
    }

    /**
     * Wątek cyklicznie wysyłający bieżący czas do wyświetlacza
     */
    private class TTimerRunnable extends APauseableRunnable {

        protected TTimerRunnable() {
            super(TIMER_LOOP_MS);
        }

        /**
         * Runs on each timer loop. A send failure is logged at SEVERE and does not leave this
         * method.
         */
        @Override
        protected void onLoopEvent() {

            try {
                updateDateTime(TDateTimeFactory.createDateTime());
            } catch (ECustomerDisplayException e) {
                log.logEvent(Level.SEVERE, "Błąd podczas wysyłania czasu do wyświetlacza", e);
            }

        }
    }

    @Override
    public boolean isSpoof() {
        return false;
    }
}
