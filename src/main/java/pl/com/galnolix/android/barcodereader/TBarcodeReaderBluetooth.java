/*
 * Reads barcodes from a Bluetooth serial scanner and delivers them to registered listeners on
 * their own thread. connect and reconnect start a ListenersThread and a ConnectThread. The
 * ConnectThread retries until it is connected, then hands the socket to a ConnectedThread, which
 * splits incoming text on CR and queues each code through addBarcode. The ListenersThread drains
 * that queue into every listener. The queue and the listener list are touched only inside
 * synchronized methods of the reader, and a read error makes the ConnectedThread start a new
 * ConnectThread for the same device.
 */
package pl.com.galnolix.android.barcodereader;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.UUID;

import pl.com.galnolix.barcodereader.BarcodeListener;
import pl.com.galnolix.barcodereader.EBarcodeReaderException;
import pl.com.galnolix.barcodereader.IBarcodeReader;
import pl.com.galnolix.barcodereader.TRejectedBarcode;
import pl.com.galnolix.soundsource.ISoundSource;
import pl.com.galnolix.stela.tools.TTools;

public class TBarcodeReaderBluetooth implements IBarcodeReader {
  
  static final String TAG = "BarcodeBluetoothReader";
  
  /**
   * This is the well-known Serial Port Profile UUID, used to open an RFCOMM socket to the
   * scanner's serial service.
   */
  private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");  
  
  private ConnectThread mConnectThread;
  private ConnectedThread mConnectedThread; 
  private ListenersThread listenersThread;
  
  private ArrayList<BarcodeListener> locListeners;   
  private LinkedList<String> locBarcodes;
  private ArrayList <TRejectedBarcode> rejectedBarcodes;
  /**
   * Repeat window in milliseconds. With 0, every repeat of the previous code is queued; a positive
   * value drops repeats until that long after the last read; a negative value drops all repeats.
   */
  private int locMillis;
  private long lastReadTime;
  
  private String lastBarcodeReaded;
  /**
   * Written by pauseScanner on the caller's thread and read by ListenersThread and callListeners.
   */
  private volatile boolean paused;
  
  private final BluetoothAdapter mAdapter;
  private BluetoothDevice device;
  private String mAdress;

  private class ConnectThread extends Thread {
    
    private boolean shouldContinue = true;
    private final BluetoothSocket mmSocket;

    public ConnectThread(BluetoothDevice device) {
      BluetoothSocket tmp = null;
      try {
        // If socket creation fails, mmSocket stays null and run returns at once. connect and
        // reconnect check for this through mmSocket.
        tmp = device.createRfcommSocketToServiceRecord(MY_UUID);
      } catch (IOException e) {
        Log.e(TAG, "ConnectThread - Błąd przy próbie utworzenia socketu", e);
      }
      mmSocket = tmp;
      start();
    } // ConnectThread

    @Override
    public void run() {
      boolean connectionEnded = false;
      
      Log.i(TAG, "ConnectThread");
      setName("ConnectThread");
      if (mmSocket == null) return;
      // An ongoing discovery scan slows connection attempts, so it is stopped before connecting.
      mAdapter.cancelDiscovery();
      
      while( !connectionEnded ) {        
        try {
          mmSocket.connect();      
          connectionEnded = true; 
        } catch (IOException connectException) {
          // A failed attempt is retried every 500 ms until it succeeds or cancel has cleared
          // shouldContinue.
          if (shouldContinue==false) 
             return;
          else try {
            Thread.sleep(500);       // pauza między próbami połączenia
          } catch (InterruptedException ie) { }
        };
      }

      // The field is cleared and the socket is handed to a new ConnectedThread under the
      // reader's lock, unless cancel has already run.
      synchronized(TBarcodeReaderBluetooth.this){
        mConnectThread = null;
        if (shouldContinue)
          mConnectedThread = new ConnectedThread(mmSocket);
      }
    } // run

    public void cancel() {
      try {
        // Closing the socket makes a blocking connect call fail, so the run loop gets back to its
        // shouldContinue check.
        if (mmSocket != null) mmSocket.close();
        shouldContinue = false;
      } catch (IOException e) {
        Log.e(TAG, "ConnectThread - Błąd próby zamknięcia socketu", e);
      }
    }
  } // ConnectThread
  
  /**
   * Wątek dla pobierania kodów kreskowych z wybranego urządzenia
   *
   */
  private class ConnectedThread extends Thread {
    private volatile boolean shouldContinue = true;
    private final BluetoothSocket mmSocket;
    private final InputStream mmInStream;
    /**
     * Holds the text after the last CR of earlier reads until a later read completes that code.
     */
    private String pending = "";

    public ConnectedThread(BluetoothSocket socket) {
      mmSocket = socket;
      InputStream tmpIn = null;
      
      try {
        tmpIn = socket.getInputStream();
      } catch (IOException e) {
        Log.e(TAG, "ConnectedThread - Błąd przy próbie nawiązania połączenia z socketem", e);
      }

      mmInStream = tmpIn;
      start();
    } // ConnectedThread

    public void run() {
      Log.i(TAG, "ConnectedThread");
      setName("ConnectedThread");
      
      byte[] buffer = new byte[1024];  
      int bytesRead;

      while (shouldContinue) {
        try {
          // Blocks until data arrives and reads up to 1024 bytes. One read may hold several codes
          // separated by CR, and each complete one is queued separately; text after the last CR
          // waits for the next read.
          bytesRead = mmInStream.read(buffer); // czeka na pobranie kodu
          // read returns -1 when the stream ends, and turning that into an IOException sends it
          // down the same reconnect path as a read error.
          if (bytesRead < 0) throw new IOException("End of stream");
          String barcode = pending + new String(buffer,0,bytesRead);
          int end = barcode.lastIndexOf('\r');
          // Example: pending "" plus a read of "123\r45" gives end 3, so "123" is queued and "45"
          // is kept. A next read of "6\r" makes "456\r", which queues "456" and leaves pending
          // empty.
          pending = barcode.substring(end + 1);
          if (end < 0) continue;
          barcode = barcode.substring(0, end);
          String[] barcodes = TTools.strSplit(barcode, "\r");
          for(int i=0;i<barcodes.length;i++)            
            addBarcode(barcodes[i]);
          Log.d(TAG, "ConnectedThread - Pobrano : "+barcode.trim());
        } catch (IOException e) {      
          Log.e(TAG, "ConnectedThread - Przerwany", e);
          if (shouldContinue==false) return;
          try {
            Thread.sleep(500);
            try { mmSocket.close(); } catch (IOException ce) { }
            if(mConnectThread != null) {
              mConnectThread.cancel();
              mConnectThread = null;
            }
            // The reader's connection thread is replaced by a new one for the same device, and
            // break then ends this thread.
            mConnectThread = new ConnectThread(device);
            // nowy ConnectThread utworzy własny ConnectedThread
            break;
          } catch (InterruptedException ie) { }
        }
      }

    } // run

    public void cancel() {
      try {
        shouldContinue = false;
        mmSocket.close();
      } catch (IOException e) {
        Log.e(TAG, "ConnectedThread - Błąd zakmnięcia socketu", e);
      }
    } // cancel
    
  } // ConnectedThread
  
  /**
   * Wątek informujący listenersów o nowo pobranym kodzie kreskowym
   *
   */
  private class ListenersThread extends Thread {
    private boolean stopped = false;
    
    ListenersThread(){
      start();
    }
    
    @Override
    public void run() {
      setName("ListenersThread");      
      try{
        while(true){
          if (isAnyBarcodeWaiting()){
            if (!paused) {
              // The queue is checked again under the reader's lock, so the dequeue and the
              // listener calls happen as one step. Without this, getBarcode would hand "" to
              // listeners if the queue had been emptied in the meantime.
              synchronized (TBarcodeReaderBluetooth.this) {
                if (isAnyBarcodeWaiting()) callListeners(getBarcode());
              }
            }
            else Thread.sleep(50);
          } else {
            Thread.sleep(300);
            // The stop flag is read only after an idle sleep, so a cancelled thread goes on
            // delivering until the queue is empty.
            if (isStopped()) break;
          }
        }}catch (InterruptedException e) {
              e.printStackTrace();
        }
    }
    
    public synchronized void cancel(){
        stopped = true;
    }
    private synchronized boolean isStopped(){
        return stopped;
    }
  } // ListenersThread
    
   
  /*----------------------------------------------------------------------------
   *-------------------   METODY INTERFEJSU   ----------------------------------
   *----------------------------------------------------------------------------*/
    
  public TBarcodeReaderBluetooth(String adress) {  
    locListeners = new ArrayList<BarcodeListener>();  
    locBarcodes = new LinkedList<String>();  
    rejectedBarcodes = new ArrayList <TRejectedBarcode>();
    lastBarcodeReaded = "";    
    this.locMillis = 0;
    this.lastReadTime = 0;
    paused = false;
    mAdapter = BluetoothAdapter.getDefaultAdapter();
    mAdress = adress;
    mConnectThread = null;
    mConnectedThread = null;    
    listenersThread = null;
  }  // TBarcodeReaderBluetooth 
  
  @Override
  public void connect() throws EBarcodeReaderException {
    // The ConnectThread started here uses this device field, and so does any ConnectThread that a
    // ConnectedThread starts after a read error.
    device = mAdapter.getRemoteDevice(mAdress);
    if(mConnectThread != null) {
      mConnectThread.cancel();
      mConnectThread = null;
    }
    if(mConnectedThread != null){
      mConnectedThread.cancel();
      mConnectedThread = null;
    }
    // The old ListenersThread is only flagged to stop and ends once the queue is empty, so two may
    // run for a while; both take codes under the reader's lock.
    if(listenersThread != null)
      listenersThread.cancel();
    listenersThread = new ListenersThread();
    mConnectThread = new ConnectThread(device);
    // A null socket means creation failed. disconnect then stops the threads just started, and the
    // exception follows.
    if (mConnectThread.mmSocket == null) {
      disconnect();
      throw new EBarcodeReaderException("Błąd przy próbie utworzenia socketu");
    }
  }
  
  /**
   * połączenie z nowym urządzeniem
   * Nie odłącza listenerów
   * @param adress - adres nowego urządzenia
   */
  public void reconnect( String adress ) throws EBarcodeReaderException {
    mAdress = adress;
    device = mAdapter.getRemoteDevice( mAdress );

    // The connected thread is cancelled before the connecting one here, the reverse of connect.
    // Like connect, this keeps the registered listeners.
    if( mConnectedThread != null) {
       mConnectedThread.cancel();
       mConnectedThread = null;
    } 
    if( mConnectThread != null ) {
       mConnectThread.cancel();
       mConnectThread = null;
    }
    if(listenersThread != null)
      listenersThread.cancel();
    listenersThread = new ListenersThread();
    mConnectThread = new ConnectThread(device);
    if (mConnectThread.mmSocket == null) {
      disconnect();
      throw new EBarcodeReaderException("Błąd przy próbie utworzenia socketu");
    }
  } // reconnect
  
  @Override
  public synchronized void disconnect() throws EBarcodeReaderException {
    if(mConnectThread != null) {
      mConnectThread.cancel();
      mConnectThread = null;
    }    
    if(mConnectedThread != null){
      mConnectedThread.cancel();
      mConnectedThread = null;
    }
    if(listenersThread != null){
      listenersThread.cancel();
      listenersThread = null;
    }  
  }

  @Override
  public void acceptRepeatedBarcodeAfter(int miliSeconds) {
    locMillis = miliSeconds;
  }

  @Override
  public void pauseScanner(boolean pause) {
    // Reading and queuing go on while paused, and codes wait in the queue until the flag is
    // cleared.
    paused = pause;
  } // pauseScanner

  @Override
  public synchronized void registerBarcodeListener(BarcodeListener listener) {
    locListeners.add(listener);
  }

  @Override
  public synchronized void removeBarcodeListener(BarcodeListener listener) {
    locListeners.remove(listener);
  }

  @Override
  public synchronized void removeAllBarcodeListeners() {
    locListeners.clear();
  }  
  
  @Override
  public void playSound(ISoundSource.SoundType type) {
  }
  
  @Override
  public synchronized boolean isAnyBarcodeWaiting(){
    return (locBarcodes.size()!=0);
  }
  
  private synchronized void addBarcode(String barcode){
    // Example with locMillis 1000: "A" at 0 ms is queued; "A" at 800 ms is dropped but moves
    // lastReadTime to 800; "A" at 1500 ms is dropped too, since 800 + 1000 is not below 1500. A
    // code that differs from the last one is always queued.
    if(barcode.compareTo(lastBarcodeReaded)==0) {
      if (locMillis==0) 
        locBarcodes.addLast(barcode); 
      else if (locMillis > 0)
        if (lastReadTime+locMillis < System.currentTimeMillis())
          locBarcodes.addLast(barcode);
    } else 
      locBarcodes.addLast(barcode);
    lastReadTime = System.currentTimeMillis();
    lastBarcodeReaded = barcode;
  }
  
  private synchronized String getBarcode(){
    if (locBarcodes.size()!=0) {
      String result = locBarcodes.getFirst();
      locBarcodes.removeFirst();
      return result;
    } else return "";
  }  
  
  private synchronized void callListeners( String barcode ){
    // If pause was set after ListenersThread checked it, the code goes back to the head of the
    // queue so its order is kept.
    if (!paused) {     
      // Iterates over a copy of the listener list. A listener that returns false is recorded in
      // rejectedBarcodes together with the code, and an exception from one listener is printed
      // without stopping the others.
      for(BarcodeListener l : new ArrayList<BarcodeListener>(locListeners)){
        try{
          if (!l.notifyBarcode(barcode)) rejectedBarcodes.add(new TRejectedBarcode(barcode, l));
        }catch(Throwable e){
          e.printStackTrace();
        }
      }
    } else locBarcodes.addFirst(barcode);
    
  }
}
