/*
 * Implements ISerialPort over a Bluetooth RFCOMM socket and lists Bluetooth devices for selection.
 * open starts a TConnectThread that retries every 100 ms until it connects or is cancelled. Once
 * connected, the thread takes the socket streams and starts the inherited communication runnable,
 * so the link comes up after open returns. onPortRead and onPortWrite move bytes between the
 * streams and the inherited queues, and trigger a reconnect on errors. Device listing is static
 * and shared: a background TDeviceDiscoveryThread collects bonded and discovered devices and
 * publishes them under the class lock.
 */
package pl.com.galnolix.android.serialport;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import pl.com.galnolix.serialport.ASerialPortBuffers;
import pl.com.galnolix.serialport.ESerialPortException;
import pl.com.galnolix.serialport.ISerialPort;
import pl.com.galnolix.stela.tools.TTools;

class TSerialPortBluetooth extends ASerialPortBuffers implements ISerialPort {

	private static final String TAG = "SerialPortBluetooth";
	/**
	 * The well-known Serial Port Profile service UUID, used when creating the RFCOMM socket.
	 */
	private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	
	/**
	 * Discovery state shared by all instances. isDiscoveryPending is true while a scan thread
	 * runs, and it and devicesList change only under the class lock. devicesList holds the last
	 * finished scan and stays empty until one finishes. devDiscoveryThread keeps the newest scan
	 * thread so stopDiscoveryThread can cancel it.
	 */
	private static boolean isDiscoveryPending = false;
	private static ArrayList<ISerialDevice> devicesList = new ArrayList<ISerialDevice>();
	private static TDeviceDiscoveryThread devDiscoveryThread = null;
	
	private BluetoothAdapter mBtAdapter = null;
	private final Context context;
	
	/**
	 * Written both by the caller's thread and by TConnectThread. btSocket also serves as the
	 * opened flag checked by isActive, close and throwIfNotOpened.
	 */
	private String btDevAddress;
	private BluetoothSocket btSocket;
	private TConnectThread connectThread = null;
	private InputStream btInStream;
	private OutputStream btOutStream;
	
	private Thread commThrd = null;
		
	/**
	 * getDefaultAdapter returns null on hardware without Bluetooth. That case surfaces only later,
	 * as an exception from open.
	 */
	TSerialPortBluetooth (Context context) {
		if (mBtAdapter == null) {
			mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		}
		this.context = context;
	}
	
	/**
	 * Speed, data bits, stop bits and parity are not used. The call returns once a connection
	 * thread is started or kept running, not when the link is up.
	 */
	@Override
	public void open(String portName, ESpeed speed, EDataBits dataBits, EStopBits stopBits, EParity parity) throws ESerialPortException {
		Log.d(TAG, String.format("Otwarcie portu"));
		connectToDevice(portName);
	}
	
	/**
	 * Accepts a bare address or a complex name and restores colons. For example,
	 * "Bluetooth:00;11;22;33;44;55" becomes "00:11:22:33:44:55". A null name gives an empty
	 * string.
	 */
	private String getDevAddress(String deviceName) {
		if (deviceName == null) return "";
		String devName = deviceName;
		if (devName.startsWith("Bluetooth:")) {
			devName = devName.substring("Bluetooth:".length());
		}
		devName = devName.replaceAll(";", ":");
		return devName;
	}
	
	/**
	 * A missing or disabled adapter throws ESerialPortException before any thread starts. A null
	 * port name then returns without connecting.
	 */
	private void connectToDevice(String portName) throws ESerialPortException {
		//Sprawdzamy czy mamy porty BT
		if (mBtAdapter == null) {
			throw new ESerialPortException("Urządzenienie nie posiada radia Bluetooth.");
		}
		
		// Check that Bluetooth is available  
		if (!mBtAdapter.isEnabled()) {
			throw new ESerialPortException("Bluetooth jest wyłączone.");
		} 
				  
		if (portName == null) {
			return;
		}
		
		//Nawiązanie połączenia
		btDevAddress = getDevAddress(portName); 
		Log.d(TAG, String.format("Nawiązywanie połączenia z urządzeniem: %s", btDevAddress));
		// A malformed address makes getRemoteDevice throw IllegalArgumentException, which is not
		// caught here.
		BluetoothDevice btDevice = mBtAdapter.getRemoteDevice(btDevAddress);
		// A thread still trying to connect is left alone, even if it targets another address. A
		// thread that has finished or was cancelled is cancelled again, which closes the current
		// socket and streams, and a new thread reconnects. onPortRead and onPortWrite reach this
		// path after an I/O error.
		if (connectThread != null) {
			if (!connectThread.isRunning()) {
				connectThread.cancel();
				connectThread = new TConnectThread(btDevice);
			}
		} else {
			connectThread = new TConnectThread(btDevice);
		}
	}
	
	/**
	 * Cancelling the connect thread already closes and clears the socket and streams. The
	 * communication runnable is then stopped and its thread joined for up to 1 s. The later close
	 * steps act only on fields that are still set, and errors are logged, not thrown.
	 */
	private void closeBluetooth() {
		Log.d(TAG, "Zamykanie portu Bluetooth");

		if (connectThread != null) {
			connectThread.cancel();
			connectThread = null;
		}
		
		if (commRble != null) {
			//Zatrzymanie wątka komunikacyjnego
			Log.d(TAG, "Zatrzymanie wątka komunikacyjnego Bluetooth");
			commRble.stop();
			try {
				commThrd.join(1000);
			} catch (InterruptedException e) {
				//nothing to do
			}
			commRble = null;
			commThrd = null;
		}
		
		try {
			if (btInStream != null) {
				btInStream.close();
				btInStream = null;
			}
			if (btOutStream != null) {
				btOutStream.close();
				btOutStream = null;
			}
		} catch (IOException e) {
			Log.e(TAG, "Błąd podczas zamykania strumienia danych", e);
		}

		try {
			if (btSocket != null) {
				BluetoothDevice btDev = btSocket.getRemoteDevice();
				Log.d(TAG, String.format("Zamykanie połączenia z urządzeniem Bluetooth: %s (%s)", btDev.getName(), btDev.getAddress()));
				btSocket.close();
				btSocket = null;
			}
		} catch (IOException e) {
			Log.e(TAG, "Błąd podczas zamykania socketu Bluetooth", e);
		}
	}

	/**
	 * Does nothing unless a socket has been assigned.
	 */
	@Override
	public void close() {
		Log.d(TAG, "Zamykanie portu");
		if (btSocket != null) {
			closeBluetooth();
		}
	}

	/**
	 * Becomes true as soon as TConnectThread assigns a socket, which happens before connect()
	 * returns. It can therefore report true while a connection is still being attempted.
	 */
	@Override
	public boolean isActive() {
		return btSocket != null;
	}

	/**
	 * The first call starts a scan and returns the current list, which is empty before any scan
	 * finishes. Calls during a scan return the previous result without starting another. The
	 * returned list is replaced, not modified, when a scan ends.
	 */
	static synchronized List<ISerialDevice> getDevices(Context context) {
		// While a discovery is still running, the previously collected list is returned
		if (!isDiscoveryPending) {
			isDiscoveryPending = true;
			devDiscoveryThread = new TDeviceDiscoveryThread(context);
			devDiscoveryThread.start();
		}
		return devicesList;
	}
	
	/**
	 * Unregisters the receiver and cancels adapter discovery. The scan thread's polling loop then
	 * ends and publishes what it collected. Harmless on a finished thread, whose receiver is
	 * already unregistered.
	 */
	static void stopDiscoveryThread() {
		if (devDiscoveryThread != null) {
			devDiscoveryThread.cancelDiscovery();
		}
	}

	@Override
	protected void throwIfNotOpened() throws ESerialPortException {
		if (btSocket == null) {
			throw new ESerialPortException("Port Bluetooth nie jest otwarty.");
		}
	}

	/**
	 * Reads only what available() reports, so it does not block on an empty stream. read may
	 * return fewer bytes than asked, and only count bytes are queued. Any Exception, including an
	 * InterruptedException from put, starts a reconnect. IOException is thrown only when
	 * reconnecting fails because the adapter is missing or disabled.
	 */
	@Override
	protected void onPortRead() throws InterruptedException, IOException {
		if (btInStream != null && btSocket.isConnected()) {
			try {
				int size = btInStream.available();
				if (size > 0) {
					byte[] incomingBytes = new byte[size];
			        int count = btInStream.read(incomingBytes);
			        for (int i = 0; i < count; i++) {
			        	inputQueue.put(incomingBytes[i]);
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "onPortRead - błąd odbioru danych z urządzenia, próba ponowengo połaczenia z urządzeniem", e);
				try {
					connectToDevice(btDevAddress);
				} catch (ESerialPortException e1) {
					throw new IOException(e);
				}
			}
		}
	}
	
	/**
	 * Drains all queued bytes into one write. On failure it reconnects, waits 4 s for
	 * TConnectThread to restore btOutStream, and writes once more. If the stream is still null or
	 * the retry fails, an IOException escapes and the drained bytes are not requeued.
	 */
	@Override
	protected void onPortWrite() throws IOException {
		ArrayList<Byte> toOutData = new ArrayList<Byte>();
		outputQueue.drainTo(toOutData);
		byte[] bytesToSend = new byte[toOutData.size()];
		for (int i = 0; i < bytesToSend.length; i++) {
			bytesToSend[i] = toOutData.get(i); 
		}
		try {
			if (bytesToSend.length > 0) {
				btOutStream.write(bytesToSend);
			}	
		} catch (Exception e) {
			Log.e(TAG, "onPortWrite - błąd wysyłania danych na urządzenie, próba ponownego połaczenia z urządzeniem", e);
			try {
				connectToDevice(btDevAddress);
				TTools.sleep(4000);
				if (bytesToSend.length > 0) {
					OutputStream out = btOutStream;
					if (out == null) {
						throw new IOException(e);
					}
					out.write(bytesToSend);
				}	
			} catch (ESerialPortException e1) {
				throw new IOException(e);
			}
		}
	}
	
	/**
	 * Connects to one device on its own thread, which the constructor starts. Each attempt
	 * discards the previous runnable, streams and socket before creating a new socket. On success
	 * it installs the streams, starts communication and stops looping.
	 */
	private class TConnectThread extends Thread {
		
		private BluetoothDevice device = null;
		/**
		 * Loop flag, cleared on success or by cancel. It is volatile because cancel runs on
		 * another thread.
		 */
		private volatile boolean shouldContinue = true;
		
		TConnectThread(BluetoothDevice chosenDevice) {
			device = chosenDevice;
			start();
		}
		
		public boolean isRunning() {
			return shouldContinue;
		}
		
		public void run() {
			setName("SerialPortBt_TConnectThread");
			while (shouldContinue) {
				try {
					// A new attempt first stops the runnable of any earlier link, waiting up to 1
					// s for its thread.
					if (commRble!=null) {
						//Zatrzymanie wątka komunikacyjnego
						Log.d(TAG, "Zatrzymanie wątka komunikacyjnego Bluetooth");
						commRble.stop();
						try {
							commThrd.join(1000);
						} catch (InterruptedException e) {
							//nothing to do
						}
						commRble = null;
						commThrd = null;
					}
					try {
						if (btInStream != null) {
							btInStream.close();
							btInStream = null;
						}
						if (btOutStream != null) {
							btOutStream.close();
							btOutStream = null;
						}
					} catch (IOException e) {
						Log.e(TAG, "Błąd podczas zamykania strumienia danych", e);
					}
					
					// Adapter discovery is cancelled because a running scan slows connection
					// attempts.
					mBtAdapter.cancelDiscovery();
									
					// Synchronized with cancel on this thread object. If cancel ran before this
					// point, the loop stops here instead of creating a socket it would never
					// close.
					synchronized (this) {
						if (!shouldContinue) break;
						if (btSocket != null) {
							try {
								btSocket.close();
							} catch (IOException e) {
								Log.e(TAG, "ConnectThread - Błąd próby zamknięcia socketu", e);
							}
						}
						// An insecure RFCOMM socket connects without requiring an authenticated
						// link key.
						btSocket =  device.createInsecureRfcommSocketToServiceRecord(MY_UUID);
					}
					// Blocks until connected or failed. If cancel closes the socket, this call
					// throws and control reaches the catch below.
					btSocket.connect();
					
					TTools.sleep(1500);
					
					BluetoothDevice btDev = btSocket.getRemoteDevice();
					Log.d(TAG, String.format("TConnectThread - nazwiązano połączenie z urządzeniem: %s (%s)", btDev.getName(), btDev.getAddress()));
					
					btInStream = btSocket.getInputStream();
					btOutStream = btSocket.getOutputStream();

					commRble = new TCommRunnable();
					commThrd = new Thread(commRble, "BluetoothCommRunnable - " + btDev.getAddress());
					commThrd.start();
										
					// Success ends the loop, and isRunning then reports false, which
					// connectToDevice treats as a finished thread.
					shouldContinue = false; 
				} catch (Throwable e) {
					Log.d(TAG, String.format("TConnectThread - błąd podczas próby nawiązania połączenia: " + e.toString()));
				}
				if (!shouldContinue) break;
				TTools.sleep(100);
			}
		}
		
		/**
		 * Closes and clears the socket and streams, including those of an established link. On a
		 * finished thread it therefore acts as a disconnect.
		 */
		public synchronized void cancel() {
			try {
				shouldContinue = false; 
				if (btSocket != null) {
					btSocket.close();
					btSocket = null;
				}
				if (btInStream != null) {
					btInStream.close();
					btInStream = null;
				}
				if (btOutStream != null) {
					btOutStream.close();
					btOutStream = null;
				}
			} catch (IOException e) {
				Log.e(TAG, "ConnectThread - Błąd próby zamknięcia socketu", e);
			}
		}

	}

	/**
	 * Runs one scan per instance. It gathers bonded devices, then devices reported during active
	 * discovery, into aDevs, and on exit publishes a copy as devicesList.
	 */
	private static class TDeviceDiscoveryThread extends Thread {
	
		private final BroadcastReceiver bReceiver;
		private final BluetoothAdapter mBtAdapter;
		private final Context dContext;
		/**
		 * Collected during this scan. The receiver's adds and the final copy both hold its lock.
		 */
		private final ArrayList<ISerialDevice> aDevs = new ArrayList<ISerialDevice>();
		private boolean isRecRegistered = false;
		
		TDeviceDiscoveryThread(Context context) {
			dContext = context;
			mBtAdapter = BluetoothAdapter.getDefaultAdapter();
			// Each ACTION_FOUND broadcast adds the reported device.
			bReceiver = new BroadcastReceiver() {
		        @Override
		        public void onReceive(Context context, Intent intent) {
		            String action = intent.getAction();
		            // When discovery finds a device
		            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
		                // Get the BluetoothDevice object from the Intent
		                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		                // Add the found device to the collected list
		                synchronized (aDevs) {
		                	aDevs.add(new TSerialDeviceBluetooth(device));
		                }
		            }
		        }
		    };
		}
		
		public void run() {
			try {
				// With no adapter, or with Bluetooth off, the thread returns at once. The finally
				// block still publishes an empty list and clears the pending flag.
				if (mBtAdapter == null) {
					return;
				}
				if (!mBtAdapter.isEnabled()) {
		            return;
		        }
	        
				//Zbieramy informacje o dotychczas sparowanych urządzeniach
				Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
				if (pairedDevices.size() > 0) {
				    for (BluetoothDevice device : pairedDevices) {
				    	aDevs.add(new TSerialDeviceBluetooth(device));
				    }
				}
				
				//Poszukiwanie urządzeń Bluetooth w trybie Discoverable
				//Bluetooth discover near device
				if (mBtAdapter.isDiscovering()) {
			    	mBtAdapter.cancelDiscovery(); //Gdyby w czasie inicjalizacji adaptera proces wyszukiwania już trwał
				}
				mBtAdapter.startDiscovery();

			     // Register the BroadcastReceiver
				IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
				// The receiver is registered after startDiscovery, so devices reported before
				// registration are not added.
				dContext.registerReceiver(bReceiver, filter); 
				isRecRegistered = true;
				
				// Polls every 500 ms until the adapter stops discovering, either on its own or
				// through cancelDiscovery.
				while (mBtAdapter.isDiscovering()) {
					TTools.sleep(500);
				}
				
			} finally {
				cancelDiscovery();
				// Publishes under the class lock that getDevices also holds. A caller therefore
				// sees either the old list with the flag set, or the new list with the flag
				// cleared.
				synchronized (TSerialPortBluetooth.class) {
					synchronized (aDevs) {
						devicesList = new ArrayList<ISerialDevice>(aDevs);
					}
					isDiscoveryPending = false;
				}
			}
		}
		
		/**
		 * Copies aDevs without taking its lock.
		 */
		ArrayList<ISerialDevice> getDevices() {
			ArrayList<ISerialDevice> temp = new ArrayList<ISerialDevice>(aDevs.size());
			for (ISerialDevice iSerialDevice:aDevs) {
				temp.add(iSerialDevice);
			}
			return temp;
		}

		/**
		 * Only the first call after registration acts. Later calls find the flag cleared and do
		 * nothing.
		 */
		synchronized void cancelDiscovery() {
			if (isRecRegistered) {
				mBtAdapter.cancelDiscovery();
				dContext.unregisterReceiver(bReceiver);
				isRecRegistered = false;
			}
		}
	}
	
	/**
	 * Adds 4000 ms to the requested timeout, matching the wait in onPortWrite after a reconnect.
	 * For example, 1000 becomes 5000 in the inherited timeoutMs.
	 */
	@Override
	public void setTimeout(int timeoutMs) {
		this.timeoutMs = timeoutMs + 4000;
	}
	
	/**
	 * DTR and RTS are not sent over the socket; both setters do nothing.
	 */
	@Override
	public void setDTR(boolean value) throws ESerialPortException {
		//nothing to do
	}

	@Override
	public void setRTS(boolean value) throws ESerialPortException {
		//nothing to do
	}

	/**
	 * The status lines are not read; CTS, DCD and DSR always report high.
	 */
	@Override
	public boolean isCTSHigh() throws ESerialPortException {
		return true;
	}

	@Override
	public boolean isDCDHigh() throws ESerialPortException {
		return true;
	}

	@Override
	public boolean isDSRHigh() throws ESerialPortException {
		return true;
	}	

}
