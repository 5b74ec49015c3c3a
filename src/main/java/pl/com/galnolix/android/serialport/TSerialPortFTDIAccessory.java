/*
 * Provides a serial port over an Android USB accessory whose manufacturer and model match the
 * supported lists. open stores the settings and registers a receiver for permission and detach
 * broadcasts. If permission is already held it opens the accessory and sends the settings at once;
 * otherwise it requests permission, and the receiver does both steps when the grant arrives.
 * openAccessory wraps the accessory's descriptor in streams, starts a thread running a
 * TCommRunnable and publishes everything in one TAccessoryHolder, whose presence isActive and
 * throwIfNotOpened treat as "open". Incoming bytes go through onPortRead into inputQueue, while
 * write and put send directly to the output stream.
 */
package pl.com.galnolix.android.serialport;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.widget.Toast;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import pl.com.galnolix.android.application.TApp;
import pl.com.galnolix.android.tools.TAndroTools;
import pl.com.galnolix.serialport.ASerialPortBuffers;
import pl.com.galnolix.serialport.ESerialPortException;
import pl.com.galnolix.serialport.ISerialPort;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilitiesandroid.R;

@SuppressWarnings("UnusedDeclaration")
public final class TSerialPortFTDIAccessory extends ASerialPortBuffers
									    implements ISerialPort {

	/**
	 * The same action string is used for the PendingIntent and the IntentFilter, so the system's
	 * permission reply is delivered to broadcastReceiver.
	 */
	private static final String ACTION_USB_PERMISSION = "pl.com.galnolix.android.serialport.USB_PERMISSION";

	/**
	 * An accessory is accepted only if its manufacturer matches one entry and its model matches
	 * one entry, ignoring case; open and getDevices both apply this test.
	 */
	private static final String[] supportedManufacturers = new String[] {"FTDI"};
	private static final String[] supportedModels = new String[] {"FTDIUARTDemo"};

	private final Context context;
    private final UsbManager usbmanager;
    private final PendingIntent mPermissionIntent;
    /**
     * Set when a permission request is sent and cleared when the reply arrives, so repeated open
     * calls while waiting send only one request; both places lock the receiver object.
     */
    private       boolean mPermissionRequestPending = false;
	private String cfgDeviceSerialNo;
    /**
     * The cfg fields keep the settings passed to open so the receiver can apply them after a
     * delayed permission grant.
     */
    private ESpeed cfgSpeed = ESpeed.BR__9600;
    @SuppressWarnings({"FieldCanBeLocal", "UnusedDeclaration"})
    private EDataBits cfgDataBits = EDataBits.DATABITS_8;
    @SuppressWarnings({"FieldCanBeLocal", "UnusedDeclaration"})
    private EStopBits cfgStopBits = EStopBits.STOPBITS_1;
    @SuppressWarnings({"FieldCanBeLocal", "UnusedDeclaration"})
    private EParity cfgParity = EParity.PARITY_NONE;
	/**
	 * Non-null exactly while an accessory is open; close replaces it with null, and readers copy
	 * it to a local before use.
	 */
	private TAccessoryHolder accHolder = null;
	
    // obiekt odbierający broadcasty
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        // On a permission reply it opens the accessory and sends the stored settings if access was
        // granted; an open failure is only printed. On detach it shows a toast and closes the
        // port.
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                // Inside the anonymous class, this is the receiver itself, the same object open
                // locks before requesting permission.
                synchronized (this) {
                    UsbAccessory usbacc = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    	TApp.getEventJournal().logEvent(Level.INFO, "USB permission allowed");
                    	try {
                            openAccessory(usbacc);
                            setCommParams(cfgSpeed, cfgDataBits, cfgStopBits, cfgParity);
                        } catch (ESerialPortException e) {
                            // TODO Obsłuzyć błąd otwarcia portu
                            e.printStackTrace();
                        }
                    }
                    else {
                		TApp.getEventJournal().logEvent(Level.INFO, "USB permission denied");
                    }
                    // Cleared whether access was granted or denied, so a later open can ask again.
                    mPermissionRequestPending = false;
                }
            }
            else if (UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action)) {
            	TAndroTools.toast(context, R.string.ftacc_usbDetached, Toast.LENGTH_SHORT);
            	// close also unregisters this receiver, so no further broadcasts reach it.
            	close();
            }
        }
    };

	TSerialPortFTDIAccessory(Context context) {
		this.context = context;
        // inicjuje obsługę USB
        usbmanager = (UsbManager)this.context.getSystemService(Context.USB_SERVICE);
        // A broadcast PendingIntent with request code 0 and no flags; the receiver matches its
        // reply by action.
        mPermissionIntent = PendingIntent.getBroadcast(this.context, 0, new Intent(ACTION_USB_PERMISSION), 0);
	}

	@Override
	public synchronized void open(String cfgDeviceSerialNo, ESpeed speed,
					 			 EDataBits dataBits, EStopBits stopBits, EParity parity)
				     throws ESerialPortException {

		// A second open on an active port is refused before any setting is overwritten.
		if (isActive()) {
			throw new ESerialPortException(context.getString(R.string.ftacc_alreadyOpened));
		}
		
		this.cfgDeviceSerialNo = cfgDeviceSerialNo;
		this.cfgSpeed = speed;
		this.cfgDataBits = dataBits;
		this.cfgStopBits = stopBits;
		this.cfgParity = parity;

        // zarejestruj obiekt odbierający broadcasty
		IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
		filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
		// Registered before the search so the permission reply cannot arrive unheard; the paths
		// below that end without an open accessory and without a pending request unregister it.
		context.registerReceiver(broadcastReceiver, filter);
		
	    // pobiera listę dostępnych akcesoriów USB
	    final UsbAccessory[] accessories = usbmanager.getAccessoryList();
	    // When the system reports no accessory list, the receiver is removed and open returns
	    // without opening anything or throwing.
	    if (accessories == null) {
	    	context.unregisterReceiver(broadcastReceiver);
	    }
	    if (accessories != null) {
	        // znajdz pierwsze obsługiwane akcesorium FTDI
	    	UsbAccessory accessory = null; 
	        // Takes the first accessory in list order that passes both tests; any later matches
	        // are ignored.
	        for (UsbAccessory acc: accessories) {
	        	boolean manfSupported = false;
	        	for (String testman: supportedManufacturers) {
	        		if (acc.getManufacturer().equalsIgnoreCase(testman)) {
	        			manfSupported = true;
	        			break;
	        		}
	        	}
	        	boolean modelSupported = false;
	        	for (String testmodel: supportedModels) {
	        		if (acc.getModel().equalsIgnoreCase(testmodel)) {
	        			modelSupported = true;
	        			break;
	        		}
	        	}
	        	if ((manfSupported) && (modelSupported)) {
	        		accessory = acc;
	        		break;
	        	}
	        }
	        	
	        if (accessory == null) {
	        	// nie znaleziono akcesorium FTDI
	        	context.unregisterReceiver(broadcastReceiver);
				throw new ESerialPortException(context.getString(R.string.ftacc_notFound));
	        }
	        else if (!usbmanager.hasPermission(accessory)) {
	        	// brak uprawnien na dane akcesorium
        		synchronized (broadcastReceiver) {
                    // open returns here with the port still inactive; the receiver stays
                    // registered and completes the open when the grant arrives.
                    if (!mPermissionRequestPending) {
                    	// jeśli nie ma wysłanego żądania uprawnień to wysyła je
                        usbmanager.requestPermission(accessory, mPermissionIntent);
                        mPermissionRequestPending = true;
                    }
				}
        	}
        	else {
        		try {
        			// If opening fails, the receiver is removed before the exception is passed on,
        			// so a retry can register it again.
        			openAccessory(accessory);
        		} catch (ESerialPortException e) {
        			context.unregisterReceiver(broadcastReceiver);
        			throw e;
        		}
        		// Settings are sent only after openAccessory, because write requires a holder to
        		// be present.
        		setCommParams(speed, dataBits, stopBits, parity);
        	}	        	
	    }
	}

	
	/**
	 * Otwiera dane akcesorium USB
	 * @param accessory akcesorium USB
	 * @throws ESerialPortException
	 */
	private void openAccessory(UsbAccessory accessory) throws ESerialPortException {
		// otwiera akcesorium
		ParcelFileDescriptor fd = usbmanager.openAccessory(accessory);
		// A null descriptor means the system did not open the accessory.
		if (fd == null) {
			throw new ESerialPortException(context.getString(R.string.ftacc_cannotOpen));
		}
		// uzyskuje uchwyt do pliku
		FileDescriptor fileDescriptor = fd.getFileDescriptor();
		// Both streams share one descriptor, and close later closes all three.
		FileInputStream is = new FileInputStream(fileDescriptor);
		FileOutputStream os = new FileOutputStream(fileDescriptor);
		// uruchamia wątek komunikacyjny
        TCommRunnable commRble = new TCommRunnable();
        Thread commThrd = new Thread(commRble,"FTDIACommRunnable ("+this.cfgDeviceSerialNo+")"); 
		// The holder is published before the thread starts, so the thread's first onPortRead
		// already sees the open streams.
		accHolder = new TAccessoryHolder(accessory, fd, is, os, commRble, commThrd);
        commThrd.start();
	}		

	/**
	 * Ustawia parametry komunikacji
	 * @param speed
	 * @param dataBits
	 * @param stopBits
	 * @param parity
	 * @throws ESerialPortException
	 */
	private void setCommParams(ESpeed speed, EDataBits dataBits, EStopBits stopBits, EParity parity)
							   throws ESerialPortException {
		// parametry wysyłane są do akcesorium jako 8-bajtowy pakiet
		int SUGGEST_SPEED = speed.getValue();
		int SUGGEST_DATA_BITS;
		switch (dataBits) {
		case DATABITS_7:
			SUGGEST_DATA_BITS = 7;
			break;
		case DATABITS_8:
			SUGGEST_DATA_BITS = 8;
			break;
		default:
				// nie obsługiwane parametry portu
				throw new ESerialPortException(context.getString(R.string.ftacc_modeNotSupported));
		}
		int SUGGEST_STOP_BITS;
		switch (stopBits) {
		case STOPBITS_1:
			SUGGEST_STOP_BITS = 1;
			break;
		case STOPBITS_2:
			SUGGEST_STOP_BITS = 2;
			break;
		default:
				// nie obsługiwane parametry portu
				throw new ESerialPortException(context.getString(R.string.ftacc_modeNotSupported));
		}
		// Parity is sent as a code from 0 (none) to 4 (space); data bits accept only 7 or 8 and
		// stop bits only 1 or 2, anything else throws.
		int SUGGEST_PARITY;
		switch (parity) {
		case PARITY_NONE:
			SUGGEST_PARITY = 0;
			break;
		case PARITY_ODD:
			SUGGEST_PARITY = 1;
			break;
		case PARITY_EVEN:
			SUGGEST_PARITY = 2;
			break;
		case PARITY_MARK:
			SUGGEST_PARITY = 3;
			break;
		case PARITY_SPACE:
			SUGGEST_PARITY = 4;
			break;
		default:
			// nie obsługiwane parametry portu
			throw new ESerialPortException(context.getString(R.string.ftacc_modeNotSupported));
		}
		// Eight bytes: the speed value little-endian in four bytes, then data bits, stop bits, the
		// parity code and a zero. For example, a value of 9600 (0x2580) with 8N1 gives 0x80, 0x25,
		// 0x00, 0x00, 8, 1, 0, 0.
		final byte[] buffer = new byte[] {
				(byte)SUGGEST_SPEED, (byte)(SUGGEST_SPEED >> 8),
				(byte)(SUGGEST_SPEED >> 16), (byte)(SUGGEST_SPEED >> 24),
				(byte)SUGGEST_DATA_BITS, (byte)SUGGEST_STOP_BITS,
				(byte)SUGGEST_PARITY, (byte)0x00};
		// Sent through write with clearing on, so stale input is dropped before the packet goes
		// out; at 8 bytes it takes the single-write path.
		write(buffer,true);
	}	


	@Override
	public synchronized void close() {
		// Only an open port is torn down; with no holder nothing happens, including no
		// unregistering.
		if (accHolder != null) {
			// zatrzymuje wątek komunikacyjny
			accHolder.commRble.stop();
			// The runnable is told to stop and its thread interrupted before the streams are
			// closed.
			accHolder.commThrd.interrupt();
			// zamyka akcesorium
			try {
				if (accHolder.fd != null) {
					// Each close has its own try so an IOException from one still lets the others
					// run.
					accHolder.fd.close();
				}
			} catch (IOException e) {
			}
			try {
				if (accHolder.os != null) {
					accHolder.os.close();
				}
			} catch (IOException e) {
			}
			try {
				if (accHolder.is != null) {
					accHolder.is.close();
				}
			} catch (IOException e) {
			}
			// Cleared before unregistering, so isActive reports false from here on.
			accHolder = null;
			// usówa odbiornik broadcastów
			context.unregisterReceiver(broadcastReceiver);
		}
	}

	@Override
	public synchronized boolean isActive() {
		return (accHolder != null);
	}

	/**
	 * The accessory offers no modem-control lines: the setters do nothing and the status queries
	 * always return false.
	 */
	@Override
	public void setRTS(boolean state) throws ESerialPortException {
		// nie obsługiwane
	}

	@Override
	public void setDTR(boolean state) throws ESerialPortException {
		// nie obsługiwane
	}

	@Override
	public boolean isCTSHigh() throws ESerialPortException {
		return false;
	}

	@Override
	public boolean isDSRHigh() throws ESerialPortException {
		return false;
	}

	@Override
	public boolean isDCDHigh() throws ESerialPortException {
		return false;
	}

	@Override
	protected void onPortRead() throws InterruptedException, IOException {
		// Copied once so a concurrent close that nulls accHolder cannot break this read halfway.
		final TAccessoryHolder holder = accHolder;
		if (holder != null) {
			final int READ_BUFFER_SIZE = 1024;
			final byte[] rbuffer = new byte[READ_BUFFER_SIZE];
			// Blocks until the accessory sends data; at end of stream read returns -1 and the loop
			// adds nothing.
			int bytes_read = holder.is.read(rbuffer);
			// A whole chunk is added under the queue's lock, so other code locking it sees the
			// chunk all at once.
			synchronized (inputQueue) {
				for (int i=0; i<bytes_read; i++) {
					inputQueue.put(Byte.valueOf(rbuffer[i]));
				}
			}
		}
	}

	/**
	 * Nothing to drain, since write and put send straight to the output stream.
	 */
	@Override
	protected void onPortWrite() throws IOException {
		// nie ma nic do zrobienia
	}

	@Override
	protected void throwIfNotOpened() throws ESerialPortException {
		if (accHolder == null) {
			throw new ESerialPortException(context.getString(R.string.ftacc_notOpened)+" "+cfgDeviceSerialNo);
		}
	}

    @Override    
    public void finalize() {
    	// A port still open at finalization is closed, and the event is logged as an error.
    	if (accHolder != null) {
    		close();
    		Log.e("FTDI", context.getString(R.string.ftacc_stillOpenOnFinalizer));
    	}
    }

    @Override
    public void write(byte[] buffer, boolean clearInputBuffer)
    						  throws ESerialPortException {
    	// The holder is checked again below because write is not synchronized and close may run in
    	// between.
    	throwIfNotOpened();
		try {
			// Input is cleared before sending, so replies that arrive after the write are kept.
			if (clearInputBuffer) {
				inputQueue.clear();
			}
			final TAccessoryHolder holder = accHolder;
			if (holder == null) {
				throw new ESerialPortException(context.getString(R.string.ftacc_notOpened)+" "+cfgDeviceSerialNo);
			}
			// pakiet 64-bajtowy wysyłany jest w dwóch częściach
			if (buffer.length != 64) {
				holder.os.write(buffer);
			}
			else {
	 			// A buffer of exactly 64 bytes is sent as 63 bytes plus 1; any other length goes
	 			// in one call.
	 			holder.os.write(buffer, 0, 63);
	 			holder.os.write(buffer, 63, 1);
			}
		} catch (IOException e) {
			throw new ESerialPortException(context.getString(R.string.ftacc_writeError), e);
		}
	}

    @Override
	public void put(byte value, boolean clearInputBuffer) throws ESerialPortException {
    	// Same checks as write; the single byte is wrapped in a one-element array.
    	throwIfNotOpened();
		try {
			if (clearInputBuffer) {
				inputQueue.clear();
			}
			final TAccessoryHolder holder = accHolder;
			if (holder == null) {
				throw new ESerialPortException(context.getString(R.string.ftacc_notOpened)+" "+cfgDeviceSerialNo);
			}
			holder.os.write(new byte[]{value});
		} catch (IOException e) {
			throw new ESerialPortException(context.getString(R.string.ftacc_writeError), e);
		}
	}    
    
    @Override
    public void write(String str, boolean clearInputBuffer)
    						throws ESerialPortException {
    	// The string becomes a byte array via TTools.strLSBBytes, so the same checks and 64-byte
    	// split apply.
    	write(TTools.strLSBBytes(str), clearInputBuffer);
    }
	
    
	/**
	 * Static and needs no permission or open port: it applies the same manufacturer and model test
	 * and wraps each match. The list is empty when the system reports no accessories.
	 */
	public static List<ISerialDevice> getDevices(Context context) {
    	List<ISerialDevice> result = new ArrayList<ISerialDevice>();
        // inicjuje obsługę USB
        UsbManager usbmanager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
		// pobiera listę akcesoriów USB
		final UsbAccessory[] accessories = usbmanager.getAccessoryList();
		if (accessories != null) {
			for (UsbAccessory acc: accessories) {
	    		// sprawdza czy to akcesorium to FTDI
	        	boolean manfSupported = false;
	        	for (String testman: supportedManufacturers) {
	        		if (acc.getManufacturer().equalsIgnoreCase(testman)) {
	        			manfSupported = true;
	        			break;
	        		}
	        	}
	        	boolean modelSupported = false;
	        	for (String testmodel: supportedModels) {
	        		if (acc.getModel().equalsIgnoreCase(testmodel)) {
	        			modelSupported = true;
	        			break;
	        		}
	        	}
	        	if ((manfSupported) && (modelSupported)) {
	        		// to akcesorium było poprawne
	        		result.add(new TSerialDeviceFTDIAccessory(acc));
	        	}
			}
		}
    	    	
    	return result;
    }
    
    /**
     * Przechowuje informacje o akcesorium USB
     */
    private class TAccessoryHolder {
    	
    	/**
    	 * All fields are final, so one holder is built per open and replaced as a whole, never
    	 * updated piece by piece.
    	 */
    	final UsbAccessory accessory;
    	final ParcelFileDescriptor fd;
    	final FileInputStream is;
    	final FileOutputStream os;
    	final TCommRunnable commRble;
    	final Thread commThrd;
    	
		private TAccessoryHolder(UsbAccessory accessory, ParcelFileDescriptor fd, FileInputStream is,
								 FileOutputStream os, TCommRunnable commRble, Thread commThrd) {
			this.accessory = accessory;
			this.fd = fd;
			this.is = is;
			this.os = os;
			this.commRble = commRble;
			this.commThrd = commThrd;
		}
    	
    }    	

}
