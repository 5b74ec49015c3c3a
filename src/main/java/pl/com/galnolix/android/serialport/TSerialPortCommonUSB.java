/*
 * Opens one USB serial port, chosen by name from all the ports the default UsbSerialProber finds,
 * and moves data between it and the queues inherited from ASerialPortBuffers. open() finds the
 * port, sets its line parameters, purges it and starts a thread running the base class's
 * TCommRunnable, which close() stops. onPortRead() copies port under the object lock, reads
 * outside it and puts each byte into inputQueue. onPortWrite() drains outputQueue into a single
 * port write. Every other public method is synchronized, and the port field is null whenever no
 * port is open.
 */
package pl.com.galnolix.android.serialport;

import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import pl.com.galnolix.serialport.ASerialPortBuffers;
import pl.com.galnolix.serialport.ESerialPortException;
import pl.com.galnolix.serialport.ISerialPort;
import pl.com.galnolix.utilitiesandroid.R;

/**
 * ISerialPort implementation for USB serial ports found by UsbSerialProber
 */
class TSerialPortCommonUSB extends ASerialPortBuffers implements ISerialPort {

    private final Context context;
    /**
     * Null while closed; isActive() and throwIfNotOpened() depend only on this field.
     */
    private UsbSerialPort port;

    TSerialPortCommonUSB(Context context) {
        this.context = context;
        port = null;
    }

    @Override
    public synchronized void open(String portName,
                                  ESpeed speed,
                                  EDataBits dataBits,
                                  EStopBits stopBits,
                                  EParity parity) throws ESerialPortException {
        // Cleared first so that a failed search leaves it null and the check below throws.
        port = null;
        // Collects the name of each non-matching port, each followed by ", ", for the error
        // message.
        StringBuilder x = new StringBuilder();
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (manager != null) {
            List<UsbSerialDriver> driverList = UsbSerialProber.getDefaultProber().findAllDrivers(manager);
            // Labelled so a match in the inner loop can leave both loops at once.
            exit:
            for (UsbSerialDriver d : driverList) {
                List<UsbSerialPort> prtL = d.getPorts();
                for (UsbSerialPort ix : prtL) {
                    // Names are compared through TSerialDeviceCommonUSB.getPortName(), the same
                    // naming getDevices() reports, so a name taken from that list matches here.
                    TSerialDeviceCommonUSB device = new TSerialDeviceCommonUSB(ix);
                    final String ixPortName = device.getPortName();
                    if (ixPortName.equals(portName)) {
                        port = ix;
                        break exit;
                    } else
                        x.append(ixPortName).append(", ");
                }
            }
        }
        if (port == null) {
            StringBuilder s;
            // An empty x means no ports were probed, or no USB service was available; otherwise
            // the message lists the ports that do exist.
            if (x.length() == 0)
                s = new StringBuilder(context.getString(R.string.cusb_noSuchPort, portName));
            else {
                // remove last 2 ", "
                x.deleteCharAt(x.length() - 1);
                // Two deletions drop the trailing ", "; for ports A and B, "A, B, " becomes "A,
                // B".
                x.deleteCharAt(x.length() - 1);
                s = new StringBuilder(context.getString(R.string.cusb_noSuchPortButThese, portName, x.toString()));
            }
            throw new ESerialPortException(s.toString());
        }

        UsbDeviceConnection connection = manager.openDevice(port.getDriver().getDevice());
        try {
            port.open(connection);
            // Needs the port already opened, because setParameters() calls into it.
            setParameters(speed, dataBits, stopBits, parity);
            // Purges the hardware write buffer once before any data is written. The read buffer is
            // left alone.
            port.purgeHwBuffers(true, false);
            commRble = new ASerialPortBuffers.TCommRunnable();
            // The thread name carries the port name, for example "CommonUSBCommRunnable (X)" when
            // opening port X.
            new Thread(commRble, "CommonUSBCommRunnable (" + portName + ")").start();
        } catch (IOException e) {
            // Taken before port is cleared, so the message can name the port that failed.
            String failedPortName = new TSerialDeviceCommonUSB(port).getPortName();
            try {
                port.close();
            } catch (IOException ignored) {
                // The port may not have been opened, so there is nothing to release.
            }
            // Resetting the field makes isActive() report false after a failed open.
            port = null;
            throw new ESerialPortException(context.getString(R.string.cusb_errorOpeningPort) + " "
                + failedPortName, e);
        }
    }

    private void setParameters(ESpeed speed,
                               EDataBits dataBits,
                               EStopBits stopBits,
                               EParity parity) throws IOException {
        // Defaults to 8 bits; any dataBits value not listed below keeps it.
        int iDataBits = 8;
        switch (dataBits) {
            case DATABITS_5:
                iDataBits = 5;
                break;
            case DATABITS_6:
                iDataBits = 6;
                break;
            case DATABITS_7:
                iDataBits = 7;
                break;
        }

        // Defaults to 1 stop bit; STOPBITS_1_5 is passed on as the value 3.
        int iStopBits = 1;
        switch (stopBits) {
            case STOPBITS_2:
                iStopBits = 2;
                break;
            case STOPBITS_1_5:
                iStopBits = 3;
                break;
        }

        // Defaults to 0; each other parity value is mapped to the integer the library call takes,
        // for example PARITY_EVEN to 2.
        int iParity = 0;
        switch (parity) {
            case PARITY_ODD:
                iParity = 1;
                break;
            case PARITY_EVEN:
                iParity = 2;
                break;
            case PARITY_MARK:
                iParity = 3;
                break;
            case PARITY_SPACE:
                iParity = 4;
                break;
        }

        port.setParameters(speed.getValue(), iDataBits, iStopBits, iParity);
    }

    @Override
    public synchronized void close() {
        // The runnable is stopped before the port is closed.
        if (commRble != null) {
            commRble.stop();
        }

        if (port != null) {
            try {
                port.close();
            } catch (IOException e) {
                // A failure to close is only printed, and the port is still treated as closed.
                e.printStackTrace();
            }
            port = null;
        }
    }

    @Override
    public synchronized boolean isActive() {
        return port != null;
    }

    @Override
    public synchronized void setRTS(boolean enabled) throws ESerialPortException {
        throwIfNotOpened();
        try {
            port.setRTS(enabled);
        } catch (IOException e) {
            throw new ESerialPortException(context.getString(R.string.cusb_commonError), e);
        }
    }

    @Override
    public synchronized void setDTR(boolean enabled) throws ESerialPortException {
        throwIfNotOpened();
        try {
            port.setDTR(enabled);
        } catch (IOException e) {
            throw new ESerialPortException(context.getString(R.string.cusb_commonError), e);
        }
    }

    @Override
    public synchronized boolean isCTSHigh() throws ESerialPortException {
        throwIfNotOpened();
        try {
            return port.getCTS();
        } catch (IOException e) {
            throw new ESerialPortException(context.getString(R.string.cusb_commonError), e);
        }
    }

    @Override
    public synchronized boolean isDSRHigh() throws ESerialPortException {
        throwIfNotOpened();
        try {
            return port.getDSR();
        } catch (IOException e) {
            throw new ESerialPortException(context.getString(R.string.cusb_commonError), e);
        }
    }

    @Override
    public synchronized boolean isDCDHigh() throws ESerialPortException {
        throwIfNotOpened();
        try {
            return port.getCD();
        } catch (IOException e) {
            throw new ESerialPortException(context.getString(R.string.cusb_commonError), e);
        }
    }

    @Override
    protected void throwIfNotOpened() throws ESerialPortException {
        // Called first by each modem-line method, so these methods throw instead of touching a
        // null port.
        if (!isActive())
            throw new ESerialPortException(context.getString(R.string.cusb_portNotOpened));
    }

    @Override
    protected void onPortRead() throws IOException, InterruptedException {
        UsbSerialPort p;
        // Only the copy happens under the lock, so write, close and the line methods can run while
        // the read waits up to 100 ms.
        synchronized (this) {
            p = port;
        }
        if (p != null) {
            byte[] _data = new byte[1024];
            // Reads at most 1024 bytes per call and waits at most 100 ms, so queued writes go out
            // while no data arrives. The object lock is not held during the read.
            int _bytes = p.read(_data, 100);
            // Only the count returned by read is queued; the rest of the buffer is ignored.
            for (int i = 0; i < _bytes; i++) {
                inputQueue.put(_data[i]);
            }
        }
    }

    @Override
    protected synchronized void onPortWrite() throws IOException {
        // Drains every queued byte at once into a single array; an empty queue gives a zero-length
        // write.
        ArrayList<Byte> coll = new ArrayList<>();
        outputQueue.drainTo(coll);
        byte[] b = new byte[coll.size()];
        final int _max = b.length;
        for (int i = 0; i < _max; ++i)
            b[i] = coll.get(i);
        // When no port is open, the drained bytes are not sent.
        if (isActive()) {
            port.write(b, timeoutMs);
        }
    }

    /**
     * Returns one device per port of every probed driver, and an empty list when the USB service
     * is unavailable.
     */
    static List<ISerialDevice> getDevices(Context context) {
        List<ISerialDevice> result = new ArrayList<ISerialDevice>();
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (manager != null) {
            List<UsbSerialDriver> driverList = UsbSerialProber.getDefaultProber().findAllDrivers(manager);
            for (UsbSerialDriver d : driverList) {
                List<UsbSerialPort> prtL = d.getPorts();
                for (UsbSerialPort ix : prtL) {
                    ISerialDevice newDevice;
                    newDevice = new TSerialDeviceCommonUSB(ix);
                    result.add(newDevice);
                }
            }
        }
        return result;
    }
}
