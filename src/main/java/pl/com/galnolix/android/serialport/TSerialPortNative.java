package pl.com.galnolix.android.serialport;

import android.content.Context;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import pl.com.galnolix.serialport.ASerialPortBuffers;
import pl.com.galnolix.serialport.ESerialPortException;
import pl.com.galnolix.serialport.ISerialPort;
import pl.com.galnolix.utilitiesandroid.R;

public class TSerialPortNative extends ASerialPortBuffers implements ISerialPort {

    private Context context = null;
    private FileOutputStream mFileOutputStream;
    private FileInputStream mFileInputStream;
    private FileDescriptor mFd;
    File device  = null;
    
    static {
        System.loadLibrary("serial_port");
    }

    public TSerialPortNative(Context context) {
    	this.context = context;
    }
    
    public void open(String aDeviceName, ESpeed aSpeed, EDataBits aDataBits, EStopBits aStopBits, EParity aParity) throws ESerialPortException {
		int lBaudRate = aSpeed.getValue();
        try {
        	device = new File(aDeviceName);
            // Only the baud rate reaches the native open, with flags 0. Data bits, stop bits and
            // parity are accepted but not passed on.
            mFd = open(device.getAbsolutePath(), lBaudRate, 0);
            // Both streams wrap the same descriptor returned by the native open.
            mFileInputStream = new FileInputStream(mFd);
            mFileOutputStream = new FileOutputStream(mFd);
        } catch (final Exception aException) {
            throw new ESerialPortException(context.getString(R.string.tNative_openError), aException);
        }
        // The worker thread is started when none runs. close() clears the runnable, so an open
        // after close starts a new one; an open without close reuses the existing runnable.
        if (commRble == null) {
        	commRble = new TCommRunnable();
            new Thread(commRble, "NativeCommRunnable (" + aDeviceName + ")").start();
        }
    }

    public void close() {
    	// The worker is told to stop before the native port is closed.
    	if (commRble != null) {
    		commRble.stop();
    		commRble = null;
    	}
    	closePort();
    	mFd = null;
    }

    /** Wymuszenie wysłania bajtu do portu.
	 * @param aByte - bajt do wysyłki
	 * @param aClearBuffers - true: przed wysyłką czyszczony jest bufor wejściowy
	 * @throws ESerialPortException
	 */
	public void put(byte aByte, boolean aClearBuffers) throws ESerialPortException {
		// Clearing the input queue first means bytes read after this write come only from the
		// reply, not from earlier traffic.
		if (aClearBuffers) {
			inputQueue.clear();
		}
		try {
			// This write goes straight to the stream and bypasses the output queue used by
			// onPortWrite.
			mFileOutputStream.write(aByte);
		} catch (final IOException aException) {
			throw new ESerialPortException(context.getString(R.string.tNative_writeError), aException);
		}
	}

   public boolean isActive() {
    	// Activity is judged by the device file's read and write permissions and by whether the
    	// descriptor is still open.
    	return ((mFd != null) && (device != null) && device.canRead() && device.canWrite());
    }
   
    
    // JNI
	 
	static native FileDescriptor open(String path, int baudrate, int flags);
    public native void closePort();
	// end of JNI
    
    /**
     * TODO: implementacja dla sygnałów elektrycznych
     */
    @Override
    public boolean isCTSHigh() throws ESerialPortException {
    	return false;
    }

    /**
     * TODO: implementacja dla sygnałów elektrycznych
     */
    @Override
    public boolean isDCDHigh() throws ESerialPortException {
    	return false;
    }

    /**
     * TODO: implementacja dla sygnałów elektrycznych
     */
    @Override
    public boolean isDSRHigh() throws ESerialPortException {
    	return false;
    }

    /**
     * TODO: implementacja dla sygnałów elektrycznych
     */
    @Override
    public void setDTR(boolean aSet) throws ESerialPortException {
    }

    /**
     * TODO: implementacja dla sygnałów elektrycznych
     */
    @Override
    public void setRTS(boolean aSet) throws ESerialPortException {
    }
 
	/** Zwraca listę dostępnych portów szeregowych
	 * @param aContext - kontekst aplikacji
	 * @return lista urządzeń szeregowych
	 */
	public static List<ISerialDevice> getDevices(final Context aContext) {
		final List<ISerialDevice> lSerialDeviceList = new ArrayList<ISerialDevice>();
		final List<String[]> lDriveFindResult = new ArrayList<String[]>();
		try {
			final LineNumberReader lLNR = new LineNumberReader(new FileReader("/proc/tty/drivers"));  
			String lLine;  
			while ((lLine = lLNR.readLine()) != null) {
				// The first 21 characters hold the driver name. For "serial /dev/ttyS 4 64-111
				// serial", the split gives five columns, the last is "serial", and index length-4
				// gives the prefix "/dev/ttyS".
				final String lName = lLine.substring(0, 21).trim();  
				final String[] lInfoColumns = lLine.split(" +");  
				if ((lInfoColumns.length >= 5) && lInfoColumns[lInfoColumns.length - 1].equals("serial")) {
					lDriveFindResult.add(new String[] {lName, lInfoColumns[lInfoColumns.length-4]});
				}
			}
			lLNR.close();
		} catch (final FileNotFoundException aException) {
			aException.printStackTrace();
		} catch (final IOException aException) {
			aException.printStackTrace();
		}
		final Vector<File> result = new Vector<File>();
		final File[] lDevFiles = new File("/dev").listFiles();
		// bez sterownika szeregowego nie ma czego dopasować
		if (lDevFiles != null) {
			for (int i = 0; i< lDevFiles.length; i++) {
				// Every /dev entry starting with a serial driver prefix is listed, e.g. /dev/ttyS0 and
				// /dev/ttyS1 for "/dev/ttyS".
				for (final String[] lDriveName : lDriveFindResult) {
					if (lDevFiles[i].getAbsolutePath().startsWith(lDriveName[1])) {
						result.add(lDevFiles[i]);
						lSerialDeviceList.add(new TSerialDeviceNative(lDevFiles[i].toString()));
						break;
					}
				}
			}
		}
		return lSerialDeviceList;
	}

	/** Zwraca strumień wejściowy z portu
	 * @return strumień wejściowy
	 */
	public InputStream getInputStream() {
		return mFileInputStream;
	}

	/** Zwraca strumień wyjściowy z portu
	 * @return strumień wyjściowy
	 */
	public OutputStream getOutputStream() {
		return mFileOutputStream;
	}

	public File getDevice() {
		return (device);
	}

	@Override
	protected void throwIfNotOpened() throws ESerialPortException {
		if ((device == null) || !device.canRead() || !device.canWrite()) {
			throw new ESerialPortException("Port jest zamkniety");
        }
	}

	@Override
	protected void onPortRead() throws InterruptedException, IOException {
		if ((device != null) && device.canRead()) {
			try {
		        // Only as many bytes as available() reports are read. Any failure is swallowed so
		        // the polling loop keeps running.
		        final int lAvailable = mFileInputStream.available();
		        if (lAvailable > 0) {
		    	    final byte[] buffer = new byte[lAvailable];
		    	    final int count = mFileInputStream.read(buffer);
			        for (int i = 0; i < count; i++) {
		        	    inputQueue.put(buffer[i]);
			        }
		        }
			} catch (final Exception aException) {
			}
		}
	}

	@Override
	protected void onPortWrite() throws IOException {
	    // All pending bytes are drained into one write. An empty queue produces a zero-length
	    // write.
	    final List<Byte> data = new ArrayList<Byte>();
	    outputQueue.drainTo(data);
	    final byte[] buffer = new byte[data.size()];
	    for (int i = 0; i < buffer.length; i++) {
	    	buffer[i] = data.get(i);
	    }
		if (device != null) {
			mFileOutputStream.write(buffer);
		}
	}
}
