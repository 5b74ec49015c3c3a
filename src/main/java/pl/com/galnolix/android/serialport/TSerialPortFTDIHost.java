/*
 * Provides a serial port over an FTDI chip attached in USB host mode, using the D2xx library. open
 * rejects unsupported framing, polls the device list until the requested serial number appears or
 * the timeout passes, opens the device, applies the settings and starts a thread running a
 * TCommRunnable. onPortWrite sends everything queued in outputQueue, and onPortRead moves bytes
 * waiting in the device into inputQueue. A non-null, open device is the "active" condition used by
 * isActive and throwIfNotOpened, and the modem-line methods call the device directly.
 */
package pl.com.galnolix.android.serialport;

import android.content.Context;
import android.util.Log;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

import java.util.ArrayList;
import java.util.List;

import pl.com.galnolix.serialport.ASerialPortBuffers;
import pl.com.galnolix.serialport.ESerialPortException;
import pl.com.galnolix.serialport.ISerialPort;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilitiesandroid.R;

@SuppressWarnings("UnusedDeclaration")
public final class TSerialPortFTDIHost extends ASerialPortBuffers 
									   implements ISerialPort {
	
	private final Context context;
	/**
	 * In milliseconds, compared with System.currentTimeMillis in open's polling loop.
	 */
	private int timeoutWaitingForDevice = 2000;
	private String cfgDeviceSerialNo;
    private ESpeed cfgSpeed;
    private EDataBits cfgDataBits;
    private EStopBits cfgStopBits;
    private EParity cfgParity;
	
	private FT_Device device = null;
	
	TSerialPortFTDIHost(Context context) { 
		this.context = context;
	}

	@Override
	public synchronized void open(String cfgDeviceSerialNo, ESpeed cfgSpeed,
								  EDataBits cfgDataBits, EStopBits cfgStopBits, EParity cfgParity)
					  throws ESerialPortException {
		// sprawdza obsługiwane parametry transmisji
		if ((cfgDataBits == EDataBits.DATABITS_5)||(cfgDataBits == EDataBits.DATABITS_6)||(cfgStopBits == EStopBits.STOPBITS_1_5)) {
			throw new ESerialPortException(context.getString(R.string.fthost_modeNotSupported));
		}
		// zapamiętuje prarametry
		this.cfgDeviceSerialNo = cfgDeviceSerialNo;
		this.cfgSpeed = cfgSpeed;
		this.cfgDataBits = cfgDataBits;
		this.cfgStopBits = cfgStopBits;
		this.cfgParity = cfgParity;
		// czeka aż urządzenie podłączy się przez host
		try {
			D2xxManager ftD2xxManager = D2xxManager.getInstance(context);
			D2xxManager.FtDeviceInfoListNode deviceInfo = null;
			long startStamp = System.currentTimeMillis();
			// Each pass rebuilds the device list, then sleeps 500 ms and checks the deadline. With
			// 2000 ms that gives about four lookups, at roughly 0, 500, 1000 and 1500 ms, before
			// giving up.
			while(true) {
				// pobiera listę podpiętych urządzeń
				int devCount = ftD2xxManager.createDeviceInfoList(context);
				// poszukuje pozycji na liscie z odpowiednim numerem seryjnym
				for(int i = 0; i < devCount; i++) {
					D2xxManager.FtDeviceInfoListNode lstInfo = ftD2xxManager.getDeviceInfoListDetail(i);
					// Exact, case-sensitive match on the serial number.
					if (lstInfo.serialNumber.equals(cfgDeviceSerialNo)) {
						deviceInfo = lstInfo;
						break;
					}
				}
				// jeśli znaleziony to kończy poszukiwania
				if (deviceInfo != null) {
					break;
				}
				// sprawdza czy minął cxas oczekiwania
				TTools.sleep(500);
				if (System.currentTimeMillis() >= (startStamp + timeoutWaitingForDevice)) {
					break;
				}
			}
			// sprawdza czy znaleziono poszukiwane urządzenie
			if (deviceInfo == null) {
				throw new ESerialPortException(context.getString(R.string.fthost_connectTimeout)+" "+this.cfgDeviceSerialNo);
			}
			// otwiera urządzenie
			device = ftD2xxManager.openBySerialNumber(context, this.cfgDeviceSerialNo);
			if (device == null) {
				throw new ESerialPortException(context.getString(R.string.fthost_cannotOpen)+" "+this.cfgDeviceSerialNo);
			}
			// ustawia parametry urządzenia
			setDeviceParams(device);
	        // uruchamia wątek komunikacyjny
	        commRble = new TCommRunnable();
	        new Thread(commRble,"FTDIHCommRunnable ("+this.cfgDeviceSerialNo+")").start();
		}
		catch (ESerialPortException e) {
			// przekazuje dalej wyjatki ESerialPortException
			throw e;
		}
		catch (D2xxManager.D2xxException e) {
			// nie udało się połączyć z podanym urządzeniem
			throw new ESerialPortException(context.getString(R.string.fthost_cannotConnect)+" "+this.cfgDeviceSerialNo, e);
		}
		catch (Throwable e) {
			throw new ESerialPortException(context.getString(R.string.fthost_throwableThrown), e);
		}
	}
		
	/**
	 * Ustawia parametry komunikacji urządzenia
	 * @param device urządzenie
	 */
	private void setDeviceParams(FT_Device device) {
		// An unopened device is skipped without error.
		if (device != null && device.isOpen()) {
			// reset device
			device.setBitMode((byte) 0, D2xxManager.FT_BITMODE_RESET);
			// set baudrate
			device.setBaudRate(cfgSpeed.getValue());
			// set data characteristics of the device
			byte dataBits;
			byte stopBits;
			byte parity;
			
			switch (cfgDataBits) {
			// default shares each first case, so an unlisted value falls back to 8 data bits, 1
			// stop bit or no parity.
			default:
			case DATABITS_8:
				dataBits = D2xxManager.FT_DATA_BITS_8;
				break;
			case DATABITS_7:
				dataBits = D2xxManager.FT_DATA_BITS_7;
				break;
			}
			switch (cfgStopBits) {
			default:
			case STOPBITS_1:
				stopBits = D2xxManager.FT_STOP_BITS_1;
				break;
			case STOPBITS_2:
				stopBits = D2xxManager.FT_STOP_BITS_2;
				break;
			}
			switch (cfgParity) {
			default:
			case PARITY_NONE:
				parity = D2xxManager.FT_PARITY_NONE;
				break;
			case PARITY_ODD:
				parity = D2xxManager.FT_PARITY_ODD;
				break;
			case PARITY_EVEN:
				parity = D2xxManager.FT_PARITY_EVEN;
				break;
			case PARITY_MARK:
				parity = D2xxManager.FT_PARITY_MARK;
				break;
			case PARITY_SPACE:
				parity = D2xxManager.FT_PARITY_SPACE;
				break;
			}
			
			device.setDataCharacteristics(dataBits, stopBits, parity);

			// bez kontroli przeplywu
			short flowControl = D2xxManager.FT_FLOW_NONE;
			byte xonChar = 11;
			byte xoffChar = 13;

			device.setFlowControl(flowControl, xonChar, xoffChar);
		}			
	}

	@Override
	public synchronized void close() {
		// Stops the runnable, then closes the device; any Throwable from closing is swallowed.
		if (commRble != null) {
			commRble.stop();
		}
		// zamyka port
		try {
			if (device != null && device.isOpen()) {
				device.close();
			}
			device = null;
		} catch (Throwable e) {
		}
	}

	@Override
	public synchronized boolean isActive() {
		return (device != null && device.isOpen());
	}

	@Override
	public synchronized void setRTS(boolean state) throws ESerialPortException {
		throwIfNotOpened();
		try {
			if (state) {
				device.setRts();
			}
			else {
				device.clrRts();
			}
		} catch (Throwable e) {
			throw new ESerialPortException(context.getString(R.string.fthost_throwableThrown), e);
		}
	}

	@Override
	public synchronized void setDTR(boolean state) throws ESerialPortException {
		throwIfNotOpened();
		try {
			if (state) {
				device.setDtr();
			}
			else {
				device.clrDtr();
			}
		} catch (Throwable e) {
			throw new ESerialPortException(context.getString(R.string.fthost_throwableThrown), e);
		}
	}

	@Override
	public synchronized boolean isCTSHigh() throws ESerialPortException {
		throwIfNotOpened();
		try {
			// The modem status is tested with one mask per line; a nonzero result means the line
			// is high.
			return (device.getModemStatus() & 0x10) != 0;
		} catch (Throwable e) {
			throw new ESerialPortException(context.getString(R.string.fthost_throwableThrown), e);
		}
	}

	@Override
	public synchronized boolean isDSRHigh() throws ESerialPortException {
		throwIfNotOpened();
		try {
			return (device.getModemStatus() & 0x20) != 0;
		} catch (Throwable e) {
			throw new ESerialPortException(context.getString(R.string.fthost_throwableThrown), e);
		}
	}

	@Override
	public synchronized boolean isDCDHigh() throws ESerialPortException {
		throwIfNotOpened();
		try {
			return (device.getModemStatus() & ~0x7f) != 0;
		} catch (Throwable e) {
			throw new ESerialPortException(context.getString(R.string.fthost_throwableThrown), e);
		}
	}

	/**
	 * Drains the whole queue into one array and one device write; bytes drained while the device
	 * is closed are dropped.
	 */
	@Override
	protected synchronized void onPortWrite() {
		List<Byte> bytesList = new ArrayList<Byte>();
		outputQueue.drainTo(bytesList);
		byte buffer[] = new byte[bytesList.size()];
		for (int i=0; i<buffer.length; i++) {
			buffer[i] = bytesList.get(i).byteValue();
		}
		if (device != null && device.isOpen()) {
			device.write(buffer);
		}
	}

	@Override
	protected synchronized void onPortRead() throws InterruptedException {
		if (device != null && device.isOpen()) {
			// Reads exactly the number of bytes the device reports waiting, and queues only the
			// count actually returned.
			int bufor_size = device.getQueueStatus();
			if (bufor_size > 0) {
				byte[] buffer = new byte[bufor_size];
				int count = device.read(buffer);
				for (int i = 0; i < count; i++) {
					inputQueue.put(buffer[i]);
				}
			}
		}
	}

	@Override
	protected void throwIfNotOpened() throws ESerialPortException {
		// Also fails for a device that exists but has been closed.
		if ((device == null) || (!device.isOpen())) {
			throw new ESerialPortException(context.getString(R.string.fthost_notOpened)+" "+this.cfgDeviceSerialNo);
		}
	}

    @Override    
    public void finalize() {
    	// A device still open at finalization is closed, and the event is logged as an error.
    	if (device != null && device.isOpen()) {
    		close();
    		Log.e("FTDI", context.getString(R.string.fthost_stillOpenOnFinalizer));
    	}
    }
    
    /**
     * Lists every device D2xx reports, with no manufacturer or model filter; on a D2xxException
     * the trace is printed and whatever was collected, possibly nothing, is returned.
     */
    public static List<ISerialDevice> getDevices(Context context) {
    	List<ISerialDevice> result = new ArrayList<ISerialDevice>();
    	try {
    		D2xxManager ftD2xxManager = D2xxManager.getInstance(context);
    		int devCount = ftD2xxManager.createDeviceInfoList(context);
    		for(int i = 0; i < devCount; i++) {
    			D2xxManager.FtDeviceInfoListNode lstInfo = ftD2xxManager.getDeviceInfoListDetail(i);
    			result.add(new TSerialDeviceFTDIHost(lstInfo));
    		}
    	} catch (D2xxManager.D2xxException e) {
			e.printStackTrace();
		}
    	return result;
    }

}
