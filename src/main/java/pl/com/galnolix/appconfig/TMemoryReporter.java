/*
 * Logs JVM heap figures on a fixed interval and, when a jmap path is given, writes periodic heap
 * dumps by running jmap as a separate process. The constructor turns the intervals from seconds
 * into milliseconds, prepares the heapdump directory, reads the PID and starts a background thread
 * named MemoryReporter. That thread wakes every second and compares the clock with the last report
 * and dump times. reportNow logs at once on the caller's thread, and close asks the loop to end.
 */
package pl.com.galnolix.appconfig;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Level;

import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;

public class TMemoryReporter {

	private String locJMapPath		= "";
	private String locWorkingPath   = "";
	private int locPID				= 0;
	private long locInterval   	    = 0;
	private long locDumpInterval    = 0;
	private IEventJournal locLog  	= null;
	private TRunReporter locReporter= null; 
	/**
	 * Both times start at 0, so the first loop pass reports and tries a dump at once.
	 */
	private long lastReportTime		= 0;
	private long lastHeapDumpTime	= 0;
	
	public void close(){
		locReporter.requestStop();
	}
	
	public void reportNow(){
		reportMemory();
	}
	
	/**
	 * Synchronized because reportNow and the background loop may call this at the same moment.
	 */
	private synchronized void reportMemory(){
		Runtime runtime = Runtime.getRuntime();
		
		long totalMemory = runtime.totalMemory();
		long freeMemory  = runtime.freeMemory();
		long usedMemory  = totalMemory - freeMemory;
		long maxMemory   = runtime.maxMemory(); 
		
		locLog.logEvent( Level.INFO, "Memory report, max: " + maxMemory + ", total: " + totalMemory +  ", free: " + freeMemory + ", used: " + usedMemory);
		
		lastReportTime = System.currentTimeMillis();
	}
	
	private void readPID(){
		String[] runtimeMXBeanSplit = "".split("[@]");
		if (runtimeMXBeanSplit.length > 1){
			try{
				locPID = Integer.parseInt( runtimeMXBeanSplit[0] );
			}catch (Throwable e){
			}
		};
		
		locLog.logEvent( Level.INFO, "Memory reporter: PID=" + Integer.toString( locPID ) + ", RuntimeMXBean()=");
	}
	
	private void dumpHeap(){
		// The time is stamped before the path check, so even with no paths this runs once per dump
		// interval rather than on every pass.
		lastHeapDumpTime = System.currentTimeMillis();
		
		if (locJMapPath.isEmpty() || locWorkingPath.isEmpty()) return; // zabezpieczenie - cos idzie nie tak, nie ma scierzek
		
		try {
			IDateTime dt = TDateTimeFactory.createDateTime();
			// The name is the working path, a timestamp in yyyyMMdd_HHmmss form and a fixed
			// suffix, so two dumps within one second would share a name.
			String fileName = locWorkingPath + dt.toStringFormatted( "yyyyMMdd_HHmmss") + "_heapdump.jmap";
			String jmapRunString = "-dump:format=b,file=" + fileName;
			String locPIDString = Integer.toString( locPID);
			
			ProcessBuilder pb = new ProcessBuilder( locJMapPath, jmapRunString, locPIDString );
			// jmap's output is read to its end and the process is waited for, so its pipes are
			// closed. The log line below is written once the dump is complete.
			pb.redirectErrorStream(true);
			Process p = pb.start();
			p.getOutputStream().close();
			InputStream out = p.getInputStream();
			while (out.read() != -1) {
			}
			out.close();
			p.waitFor();
			
			locLog.logEvent( Level.INFO, "Memory reporter: Heap dump created to file=" + fileName);
					
		} catch (Throwable e) {
			// Any failure, including an interrupted wait, is only logged, and the loop keeps
			// running.
			locLog.logEvent( Level.SEVERE, "Error Heap dump" , e );
		}
	}
	
	private void initDumpPath(String loggPath){
		File work = new File( loggPath + "heapdump" );
		if (!work.exists()){
			if (work.mkdir()){
				locLog.logEvent( Level.INFO, "Memory reporter: heapdump directory created");
			};
		} else {
			locLog.logEvent( Level.INFO, "Memory reporter: heapdump directory already exists");
		}
		
		// loggPath is joined without a separator, so it must end with one: "/logs/" gives
		// "/logs/heapdump/". The path is set even if mkdir failed.
		locWorkingPath = loggPath + "heapdump"+File.separator;
	}
	
	public TMemoryReporter( int interval, int dumpInterval, IEventJournal evLog, String jmapPath, String loggPath ){
		// The long literal widens the value before multiplying, so 3000000 seconds gives
		// 3000000000 ms without overflowing int.
		locInterval = interval * 1000L;  
		locDumpInterval = dumpInterval * 1000L;
		locLog = evLog;
		locJMapPath = jmapPath;
		
		// With an empty jmap path, locWorkingPath stays empty and dumpHeap returns early.
		if ( locJMapPath.length() > 0 ) initDumpPath( loggPath );
		readPID();
		locReporter = new TRunReporter();
		new Thread( locReporter, "MemoryReporter").start();
	}
	
	private class TRunReporter implements Runnable{
		/**
		 * Read and written only through synchronized methods, so a close from another thread is
		 * seen by the loop.
		 */
		private boolean stopRequested = false;
		
		synchronized void requestStop(){
			stopRequested = true;
		}
		
		private synchronized boolean isStopRequested(){
			return stopRequested;
		}

		
		@Override
		public void run() {
			while ( !isStopRequested() ){
				
				long currentTime = System.currentTimeMillis();
				
				if (currentTime > (lastReportTime + locInterval)) reportMemory();
				if (currentTime > (lastHeapDumpTime + locDumpInterval)) dumpHeap();
				
				try {
					Thread.sleep( 1000 );
				} catch (InterruptedException e) {
	                // An interrupt ends the loop the same way close does.
	                break;
				} 				
			}
			
		}
	}
}
