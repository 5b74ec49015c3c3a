/*
 * Runs one exchange with an FTP server for an ITangoListener. It downloads CFG.txt and an optional
 * REQ/REC task file, and builds report, programming and export task lists from that file and from
 * the schedule bit sets in the options. Each task is driven through the listener, then the data
 * files it produced are uploaded along with an ANS, CAN or SAN summary. handleTask fixes the
 * order: upload leftovers, clear the local directory, fetch CFG, choose the task file, gather
 * tasks, run them, upload, summarize, clear again. Local files live in appDirectory, and paths to
 * them are built by plain concatenation with a bare name. The state object passed in carries the
 * chosen task file name and the last operation time between steps and out to the caller.
 */
package pl.com.galnolix.tango.engine.ftpmanager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.BitSet;
import java.util.Date;
import java.util.LinkedList;
import java.util.logging.Level;

import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.tango.ITangoListener;
import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ETangoPacketException;
import pl.com.galnolix.tango.engine.ETangoReciverException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;
import pl.com.galnolix.tango.packets.TSTypeClearPacket;
import pl.com.galnolix.tango.packets.TSTypeStartPacket;
import pl.com.galnolix.tango.packets.programming.TDType_$_OrderEx00;
import pl.com.galnolix.tango.packets.programming.TDType_$_OrderEx01;
import pl.com.galnolix.tango.packets.programming.TDType_0_TaxRates7;
import pl.com.galnolix.tango.packets.programming.TDType_2_EurRate;
import pl.com.galnolix.tango.packets.programming.TDType_A_Alert;
import pl.com.galnolix.tango.packets.programming.TDType_A_CurrencyChange;
import pl.com.galnolix.tango.packets.programming.TDType_A_CurrencyInfoPrintMode;
import pl.com.galnolix.tango.packets.programming.TDType_A_CustomMenuItems;
import pl.com.galnolix.tango.packets.programming.TDType_A_FTPManagerScheduleSettings;
import pl.com.galnolix.tango.packets.programming.TDType_A_FTPManagerSettings;
import pl.com.galnolix.tango.packets.programming.TDType_A_FTPMessage;
import pl.com.galnolix.tango.packets.programming.TDType_A_NetworkServices;
import pl.com.galnolix.tango.packets.programming.TDType_A_NetworkSettings;
import pl.com.galnolix.tango.packets.programming.TDType_A_Options;
import pl.com.galnolix.tango.packets.programming.TDType_A_OptionsEx;
import pl.com.galnolix.tango.packets.programming.TDType_A_OptionsEx2;
import pl.com.galnolix.tango.packets.programming.TDType_B_Header;
import pl.com.galnolix.tango.packets.programming.TDType_B_HeaderEx;
import pl.com.galnolix.tango.packets.programming.TDType_C_AdvertisementText;
import pl.com.galnolix.tango.packets.programming.TDType_D_Cashier;
import pl.com.galnolix.tango.packets.programming.TDType_D_CashierEx;
import pl.com.galnolix.tango.packets.programming.TDType_D_Role;
import pl.com.galnolix.tango.packets.programming.TDType_D_RoleEx;
import pl.com.galnolix.tango.packets.programming.TDType_E_HALOTable;
import pl.com.galnolix.tango.packets.programming.TDType_G_DiscountsSettings;
import pl.com.galnolix.tango.packets.programming.TDType_G_Rebate;
import pl.com.galnolix.tango.packets.programming.TDType_G_RebateEx;
import pl.com.galnolix.tango.packets.programming.TDType_H_CashPayNotes;
import pl.com.galnolix.tango.packets.programming.TDType_H_PLUGroup;
import pl.com.galnolix.tango.packets.programming.TDType_H_PLUGroupEx50;
import pl.com.galnolix.tango.packets.programming.TDType_H_PLULists;
import pl.com.galnolix.tango.packets.programming.TDType_H_PLUNotes;
import pl.com.galnolix.tango.packets.programming.TDType_I_PLU;
import pl.com.galnolix.tango.packets.programming.TDType_I_PLUEx;
import pl.com.galnolix.tango.packets.programming.TDType_I_PLUEx03;
import pl.com.galnolix.tango.packets.programming.TDType_I_PLUEx04;
import pl.com.galnolix.tango.packets.programming.TDType_I_PLUListItems;
import pl.com.galnolix.tango.packets.programming.TDType_I_QuantityUnits;
import pl.com.galnolix.tango.packets.programming.TDType_J_KeysCode;
import pl.com.galnolix.tango.packets.programming.TDType_J_KeysCodeEx00;
import pl.com.galnolix.tango.packets.programming.TDType_J_KeysCodeEx01;
import pl.com.galnolix.tango.packets.programming.TDType_K_TaxRates6;
import pl.com.galnolix.tango.packets.programming.TDType_L_Clock;
import pl.com.galnolix.tango.packets.programming.TDType_N_TaxID;
import pl.com.galnolix.tango.packets.programming.TDType_P_ECRNo;
import pl.com.galnolix.tango.packets.programming.TDType__SellerEx00;
import pl.com.galnolix.tango.packets.programming.TDType_h_LinkedPLUCode;
import pl.com.galnolix.tango.packets.programming.TDType_h_LinkedPLUCodeEx00;
import pl.com.galnolix.tango.packets.programming.TDType_j_DiscountCardDef;
import pl.com.galnolix.tango.packets.programming.TDType_k_Receipt;
import pl.com.galnolix.tango.packets.programming.TDType_p_ECRStatusReport;
import pl.com.galnolix.tango.packets.programming.TDType_q_PaymentEX00;
import pl.com.galnolix.tango.packets.programming.TDType_q_PaymentEX01;
import pl.com.galnolix.tango.packets.programming.TDType_r_PLUChange;
import pl.com.galnolix.tango.packets.programming.TDType_s_FlagsEx;

/**
 * resetData rebuilds the per-run fields at the start and end of each handleTask: the three task
 * lists, taskResult and state.TaskFile. reportFileName, options, receiver and dateFormat persist
 * across calls.
 */
public class TTangoFTPManagerProtocol {
	
	/**
	 * Section the task-file parser is in. UNKNOWN holds until the first recognised header, and
	 * entries read while in UNKNOWN are dropped. getStartPacket uses the same values to decide how
	 * a task code is split into type and subtype.
	 */
	enum TASK_MODE {
		PROGRAMMING,
		EXPORT,
		REPORT,
		UNKNOWN
	}
	
	/**
	 * Read for cfgOptionsUseRECREQ, cfgOptionsChangeTaskFileName and the two schedule bit sets,
	 * and also handed to the receiver when it is built.
	 */
	private final TTangoFTPManagerOptions options;
	private ITangoListener listener = null;
	/**
	 * Fixed name that must exist on the server for a run to proceed. uploadDataFiles never sends
	 * it back, and processREQ_REC reads its local copy.
	 */
	private final String CFG_FILE = "CFG.txt";
	/**
	 * Joined to file names by plain string concatenation (appDirectory + name), so it must end
	 * with a path separator for the paths to land inside it. resetData deletes the files in it.
	 */
	private final String appDirectory;
	/**
	 * Performs the server operations: existence checks, listings, downloads, uploads and renames.
	 * The reads from appDirectory + name after each download rely on downloads landing in
	 * appDirectory.
	 */
	private TTangoFTPManagerReceiver receiver = null;
	/**
	 * Receives this class's own progress and error events. The separate logger given to the
	 * constructor goes only to the receiver.
	 */
	private IEventJournal journal;
	/**
	 * Updated in place, so the holder of this object sees the changes. TaskFile names the REQ/REC
	 * file chosen for this run, or is null when there is none. LastOperationTime is stamped when
	 * handleTask starts and again when the summary is written.
	 */
	private volatile TTangoFTPManagerState state = null;
	/**
	 * Produces a 12-digit minute stamp used in data file names, summary names and the comparison
	 * in checkReportFiles. The same task run twice within one minute therefore targets the same Q
	 * file, and addData appends to it.
	 */
	private DateFormat dateFormat = new SimpleDateFormat( "yyyyMMddHHmm" );
	/**
	 * Stamp of the task being processed. It is set just before the listener receives the start
	 * packet and reused for that task's Q file, EQ file and result line.
	 */
	private String taskTime;
	/**
	 * Summary text built from CRLF-terminated, semicolon-separated lines by addResultData.
	 * resetData sets it to an empty string, and uploadResult writes it into the summary file.
	 */
	private String taskResult;
	
	/**
	 * Task codes per section, in run order. Entries from the task file come first, then the
	 * scheduled ones that addTasksFromConfiguration passes through TTangoTools.addStringToList.
	 * Programming entries are file names already downloaded to appDirectory.
	 */
	LinkedList<String> taskReport = new LinkedList<String>();
	LinkedList<String> taskProgramming = new LinkedList<String>();
	LinkedList<String> taskExport = new LinkedList<String>();
	/**
	 * First column of the result lines for report tasks. It starts as "report" and takes the
	 * literal header "[raport]" or "[report]" used by a task file. resetData does not restore it,
	 * so it keeps the last header seen in any run.
	 */
	String reportFileName = "report";
	
	// -------------------------------------------------------------------------------------------------
	TTangoFTPManagerProtocol(
			TTangoFTPManagerOptions options,
			ITangoListener listener, String appDirectory, 
			IEventJournal journal, IEventJournal logger,
			TTangoFTPManagerState state ) {
		// The receiver gets the separate logger, while this class writes to journal. No connection
		// is opened until handleTask.
		super();
		this.options = options;
		this.listener = listener;
		this.appDirectory = appDirectory;
		this.journal = journal;
		this.receiver = new TTangoFTPManagerReceiver( this.options, appDirectory, logger );
		this.state = state;
	}
	// -------------------------------------------------------------------------------------------------
	public void reset() {
		// handleTask opens the receiver connection and does not close it, whether it finishes,
		// returns early or throws, so closing is left to this method.
		this.receiver.closeConnection();
	}
	// -------------------------------------------------------------------------------------------------
	public void handleTask() throws ETangoReciverException, ETangoPacketException {
		// Stamped before anything can throw, so the caller sees when the run began even if a later
		// step fails. uploadResult overwrites it with the summary time.
		this.state.LastOperationTime = System.currentTimeMillis();
		this.receiver.openConnection();
		// Sends any files a previous run left in appDirectory, for example when that run's final
		// upload threw before resetData could clear them.
		this.uploadDataFiles();
		// Leaves appDirectory empty and the task lists and summary text fresh, so the downloads
		// that follow are the only local files.
		this.resetData();
		// Throws when CFG.txt is missing on the server, ending the run before any task is read.
		this.processCFG();
		// processREQ_REC returns false when REQ/REC handling is off or no task file was
		// downloaded. The run then continues only if checkReportFiles finds no summary on the
		// server for the listener's last operation time.
		if (!this.processREQ_REC())
		{
			if (this.checkReportFiles())
			{
				// Podsumowanie ostatniej operacji już istnieje, kończ ...
				return;
			}
		}
		// Tasks from the downloaded file are queued before the scheduled ones, so within each
		// section they run first.
		this.addTasksFromFTP();
		this.addTasksFromConfiguration();
		this.processTasks();
		// Uploads the Q and EQ files written by processTasks, plus any other local file not
		// excluded by uploadDataFiles' name rules. The summary does not exist yet, so uploadResult
		// sends it by name.
		this.uploadDataFiles();
		this.uploadResult();
		// Deletes every local copy, including the uploaded data files, the task file and CFG.txt.
		this.resetData();
	}
	// -------------------------------------------------------------------------------------------------
	private void uploadDataFiles() throws ETangoReciverException {
		// Uploads each regular file in appDirectory except CFG.txt and names starting with REQ,
		// REC or D. Those cover the downloaded CFG, the task file, and programming files such as
		// Di-- ones. Subdirectories are skipped, not descended into. Any failure, including one
		// from the receiver, is rethrown wrapped in ETangoReciverException, and the files after
		// the failing one are not sent.
		try {
			File[] fList = new File(this.appDirectory).listFiles();
			// listFiles returns null when appDirectory is missing or is not a directory, and
			// nothing is uploaded then.
			if (fList == null)
				return;
			for (File f : fList) {
				if (!f.isFile())
					continue;
				if (f.getName().equals(this.CFG_FILE))
					continue;
				if (f.getName().startsWith("REQ"))
					continue;
				if (f.getName().startsWith("REC"))
					continue;
				if (f.getName().startsWith("D"))
					continue;
				this.receiver.uploadFile(f.getName());
			}
		} catch(Exception e)
		{
			throw new ETangoReciverException("Błąd podczas wysyłania danych", e);
		}
	}
	// -------------------------------------------------------------------------------------------------
	private void resetData() {
		// Resets the fields first and then deletes each entry of appDirectory. Every exception is
		// swallowed, so a missing directory (listFiles returning null) still leaves the fields
		// reset. A non-empty subdirectory stays, because File.delete does not remove it.
		try {
			this.state.TaskFile = null;
			this.taskReport = new LinkedList<String>();
			this.taskProgramming = new LinkedList<String>();
			this.taskExport = new LinkedList<String>();
			this.taskResult = new String();
			File[] fList = new File(this.appDirectory).listFiles();
			for (File f : fList) {
				if (f.exists())
					f.delete();
			}
		} catch(Exception e) {
		}
	}
	// -------------------------------------------------------------------------------------------------
	private void processCFG() throws ETangoReciverException {
		// Only the presence of CFG.txt is required here. Its content is read later, from the local
		// copy, by processREQ_REC and only when cfgOptionsUseRECREQ is set.
		this.journal.logEvent(Level.FINEST, "Sprawdzanie pliku CFG" );
		if(!this.receiver.isFileExist(this.CFG_FILE))
			throw new ETangoReciverException("Brak pliku " + this.CFG_FILE);
		this.receiver.downloadFile(this.CFG_FILE);
	}
	// -------------------------------------------------------------------------------------------------
	private boolean processREQ_REC() throws ETangoReciverException {
		// Chooses the task file in three steps: the name given in CFG, then the first REC name in
		// the server listing, then the first REQ name. It returns true once one is downloaded,
		// with its name in state.TaskFile. It returns false when the option is off, the listing or
		// a download fails, or nothing matches. If the CFG name exists only in its renamed form,
		// with the leading character replaced by '_' as uploadResult does, it throws instead.
		if (this.options.cfgOptionsUseRECREQ) {
			this.journal.logEvent(Level.FINEST, "Sprawdzanie pliku REQ/REC" );
			try {
				BufferedReader in = new BufferedReader(
						new InputStreamReader( new FileInputStream(this.appDirectory + this.CFG_FILE), "Cp1250"));
				String l = null;
				// Each line overwrites TaskFile, so the last line of CFG decides. The value is the
				// text after the first '=', trimmed; with no '=' indexOf gives -1 and the whole
				// trimmed line is used. Example: "task = REQ0001.txt" yields "REQ0001.txt".
				while ((l = in.readLine()) != null)
					this.state.TaskFile = l.substring(l.indexOf('=') + 1, l.length()).trim();
				in.close();
			} catch(Exception e)
			{
				// An unreadable CFG copy is treated as naming no task file, and the listing scan
				// below still runs.
				this.state.TaskFile = null;
			}
			// An empty name or one with a path part is discarded, as if CFG named nothing.
			if (this.state.TaskFile != null && (this.state.TaskFile.isEmpty() || !isPlainFileName(this.state.TaskFile)))
				this.state.TaskFile = null;
			if (this.state.TaskFile != null) {
				if (this.receiver.isFileExist(this.state.TaskFile)) {
					this.receiver.downloadFile(this.state.TaskFile);
					return true;
				}
			}
			if (this.state.TaskFile != null) {
				// The processed form drops the first character and prefixes '_', so for
				// REQ0001.txt the check is for _EQ0001.txt. Finding it ends the run with an
				// exception before the listing is scanned.
				if (this.receiver.isFileExist("_" + this.state.TaskFile.substring(1, this.state.TaskFile.length()))) 
					throw new ETangoReciverException("Operacja przetworzona");
			}
			// The listing is walked twice so that any REC file wins over every REQ file, whatever
			// the listing order. Within one prefix the first name in listing order wins, and names
			// with path parts are ignored.
			try {
				String[] fList = this.receiver.getFileList();
				for(String fName : fList) {
					if (fName.startsWith("REC") && isPlainFileName(fName)) {
						this.state.TaskFile = fName;
						this.receiver.downloadFile(this.state.TaskFile);
						return true;
					}
				}
				for(String fName : fList) {
					if (fName.startsWith("REQ") && isPlainFileName(fName)) {
						this.state.TaskFile = fName;
						this.receiver.downloadFile(this.state.TaskFile);
						return true;
					}
				}
			} catch(Exception e) {
				// A listing or download failure clears TaskFile, and the method then returns
				// false.
				this.state.TaskFile = null;
			}
		}
		return false;
	}
	// -------------------------------------------------------------------------------------------------
	private boolean checkReportFiles() {
		// Looks on the server for a summary whose stamp equals the listener's last operation time,
		// formatted with dateFormat. A match returns true and handleTask stops. Since uploadResult
		// hands each summary's time to the listener, a run with no task file does nothing while
		// the previous run's summary is still on the server.
		try {
			this.journal.logEvent(Level.FINEST, "Sprawdzanie plików ANS/CAN/SAN");
			String[] fList = this.receiver.getFileList();
			String lastOperationTime = this.dateFormat.format(this.listener.getLastOperationTime());
			for(String file : fList) {
				if(file.startsWith("ANS") || file.startsWith("CAN") || file.startsWith("SAN")) {
					// Strips the 3-character prefix and the 4-character ".txt". For "CAN" plus 12
					// digits plus ".txt", 19 characters, this is substring(3, 15), exactly the
					// 12-digit stamp.
					if(file.substring(3, file.length() - 4).equals(lastOperationTime))
						return true;
				}
			}
			return false;
		} catch(ETangoReciverException e) {
			this.journal.logEvent(Level.SEVERE, "Błąd sprawdzania plików ANS/CAN/SAN", e);
			// W razie błędu co uznajemy? Że nie? - Nie. Więc pomijamy zadanie...
			return true;
		}
	}
	// -------------------------------------------------------------------------------------------------
	private void addTasksFromFTP() {
		// Parses the local copy of the chosen task file, read as Cp1250, into the three lists. A
		// line counts as a comment only when '#' is its very first character, so an indented '#'
		// line is treated as an entry. Any read failure is logged and ends parsing, and the
		// entries already queued are kept.
		if (this.state.TaskFile != null) {
			try {
				this.journal.logEvent(Level.FINEST, "Dodawania zadań z pliku: " + this.state.TaskFile);
				BufferedReader in = new BufferedReader(
						new InputStreamReader( new FileInputStream(this.appDirectory + this.state.TaskFile), "Cp1250"));
				String l = null;
				TASK_MODE tm = TASK_MODE.UNKNOWN;
				while ((l = in.readLine()) != null) {
					if (l.startsWith("#") || l.trim().isEmpty())
						continue;
					// A header may carry surrounding spaces. Its trimmed text becomes
					// reportFileName, so result lines for report tasks carry "[raport]" or
					// "[report]" as the file wrote it.
					if (l.trim().equals("[raport]") || l.trim().equals("[report]")) {
						if (l.trim().equals("[raport]"))
							this.reportFileName = "[raport]";
						else
							this.reportFileName = "[report]";
						tm = TASK_MODE.REPORT;
						continue;
					}
					if (l.trim().equals("[programowanie]")) {
						tm = TASK_MODE.PROGRAMMING;
						continue;
					}
					if (l.trim().equals("[eksport]")) {
						tm = TASK_MODE.EXPORT;
						continue;
					}
					// Report and export entries are not checked here: a code of the wrong length
					// is rejected later by getStartPacket and appears as an error result.
					// Programming entries that are not bare file names are skipped without any
					// result line.
					if (tm == TASK_MODE.REPORT)
						this.taskReport.add(l.trim());
					// Each programming entry is downloaded now and queued only if the download
					// succeeds. An entry that fails is logged and gets an error line in the summary.
					if (tm == TASK_MODE.PROGRAMMING && isPlainFileName(l.trim())) {
						try {
							this.receiver.downloadFile(l.trim());
							this.taskProgramming.add(l.trim());
						} catch(Exception e) {
							this.journal.logEvent(Level.SEVERE, "Błąd pobierania pliku: " + l.trim(), e);
							ETangoDataProcessException de = new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E);
							// The data-file column is left empty, and no EQ file is written for a
							// failed download.
							this.addResultData("[programowanie]", TTangoTools.strMax(l.trim(), 3).substring(1), de.getErrroDecCode(), de.getErrorDescription(), "");
						}
					}
					if (tm == TASK_MODE.EXPORT)
						this.taskExport.add(l.trim());
				}
				in.close();
			} catch(Exception e) {
				this.journal.logEvent(Level.SEVERE, "Błąd podczas dodawania zadań z plik: " + this.state.TaskFile, e);
			}
		}
	}
	// -------------------------------------------------------------------------------------------------
	private void addTasksFromConfiguration() {
		// Appends scheduled task codes. Bit n of cftScheduleReport adds the report code on its
		// line and bit n of cfgScheduleExport adds the export code on its line, for report bits 1
		// to 32 and export bits 1 to 27; bit 0 of either set is not read. Each list is replaced by
		// what TTangoTools.addStringToList returns. An exception such as a null bit set is logged
		// and stops further additions, keeping those already made.
		try {
			this.journal.logEvent(Level.FINEST, "Dodawania zadań z konfiguracji");
			BitSet reportSet = this.options.cftScheduleReport;
			if (reportSet.get(1))
				this.taskReport = TTangoTools.addStringToList(this.taskReport, "M--");
			if (reportSet.get(2))
				this.taskReport = TTangoTools.addStringToList(this.taskReport, "0--");
			if (reportSet.get(3))
				this.taskReport = TTangoTools.addStringToList(this.taskReport, "R--");
			if (reportSet.get(4))
				this.taskReport = TTangoTools.addStringToList(this.taskReport, "f--");
			if (reportSet.get(5))
				this.taskReport = TTangoTools.addStringToList(this.taskReport, "o--");
			if (reportSet.get(6))
				this.taskReport = TTangoTools.addStringToList(this.taskReport, "o00");
			if (reportSet.get(7))
				this.taskReport = TTangoTools.addStringToList(this.taskReport, "o01");
			if (reportSet.get(8))
				this.taskReport = TTangoTools.addStringToList(this.taskReport, "s--");
			if (reportSet.get(9))
				this.taskReport = TTangoTools.addStringToList(this.taskReport, "g--");
			if (reportSet.get(10))
				this.taskReport = TTangoTools.addStringToList(this.taskReport, "n--");
			if (reportSet.get(11))
				this.taskReport = TTangoTools.addStringToList(this.taskReport, "n00");
			if (reportSet.get(12))
				this.taskReport = TTangoTools.addStringToList(this.taskReport, "n01");
			if (reportSet.get(13))
				this.taskReport = TTangoTools.addStringToList(this.taskReport, "&--");
			if (reportSet.get(14))
				this.taskReport = TTangoTools.addStringToList(this.taskReport, "T--");
			if (reportSet.get(15))
				this.taskReport = TTangoTools.addStringToList(this.taskReport, "U--");
			if (reportSet.get(16))
				this.taskReport = TTangoTools.addStringToList(this.taskReport, "$--");
			if (reportSet.get(17))
				this.taskReport = TTangoTools.addStringToList(this.taskReport, "d--");
			if (reportSet.get(18))
				this.taskReport = TTangoTools.addStringToList(this.taskReport, "W--");
			if (reportSet.get(19))
				this.taskReport = TTangoTools.addStringToList(this.taskReport, "X--");
			if (reportSet.get(20))
				this.taskReport = TTangoTools.addStringToList(this.taskReport, "w--");
			if (reportSet.get(21))
				this.taskReport = TTangoTools.addStringToList(this.taskReport, "x--");
			if (reportSet.get(22))
				this.taskReport = TTangoTools.addStringToList(this.taskReport, "O--");
			if (reportSet.get(23))
				this.taskReport = TTangoTools.addStringToList(this.taskReport, "k--");
			if (reportSet.get(24))
				this.taskReport = TTangoTools.addStringToList(this.taskReport, "k00");
			if (reportSet.get(25))
				this.taskReport = TTangoTools.addStringToList(this.taskReport, "l--");
			if (reportSet.get(26))
				this.taskReport = TTangoTools.addStringToList(this.taskReport, "p--");
			if (reportSet.get(27))
				this.taskReport = TTangoTools.addStringToList(this.taskReport, "e--");
			if (reportSet.get(28))
				this.taskReport = TTangoTools.addStringToList(this.taskReport, "Y--");
			if (reportSet.get(29))
				this.taskReport = TTangoTools.addStringToList(this.taskReport, "Z--");
			if (reportSet.get(30))
				this.taskReport = TTangoTools.addStringToList(this.taskReport, "y--");
			if (reportSet.get(31))
				this.taskReport = TTangoTools.addStringToList(this.taskReport, "z--");
			if (reportSet.get(32))
				this.taskReport = TTangoTools.addStringToList(this.taskReport, "k01");
			// Export codes have four characters starting with S, while report codes have three.
			// That is the length getStartPacket requires for each mode, and it reads the export
			// type from the character after the S.
			BitSet exportSet = this.options.cfgScheduleExport;
			if (exportSet.get(1))
				this.taskExport = TTangoTools.addStringToList(this.taskExport, "SA00");
			if (exportSet.get(2))
				this.taskExport = TTangoTools.addStringToList(this.taskExport, "SA02");
			if (exportSet.get(3))
				this.taskExport = TTangoTools.addStringToList(this.taskExport, "SB--");
			if (exportSet.get(4))
				this.taskExport = TTangoTools.addStringToList(this.taskExport, "SB00");
			if (exportSet.get(5))
				this.taskExport = TTangoTools.addStringToList(this.taskExport, "SC--");
			if (exportSet.get(6))
				this.taskExport = TTangoTools.addStringToList(this.taskExport, "SD--");
			if (exportSet.get(7))
				this.taskExport = TTangoTools.addStringToList(this.taskExport, "SD00");
			if (exportSet.get(8))
				this.taskExport = TTangoTools.addStringToList(this.taskExport, "SD01");
			if (exportSet.get(9))
				this.taskExport = TTangoTools.addStringToList(this.taskExport, "SG--");
			if (exportSet.get(10))
				this.taskExport = TTangoTools.addStringToList(this.taskExport, "SG01");
			if (exportSet.get(11))
				this.taskExport = TTangoTools.addStringToList(this.taskExport, "Sj--");
			if (exportSet.get(12))
				this.taskExport = TTangoTools.addStringToList(this.taskExport, "SH--");
			if (exportSet.get(13))
				this.taskExport = TTangoTools.addStringToList(this.taskExport, "SH00");
			if (exportSet.get(14))
				this.taskExport = TTangoTools.addStringToList(this.taskExport, "SI--");
			if (exportSet.get(15))
				this.taskExport = TTangoTools.addStringToList(this.taskExport, "SI00");
			if (exportSet.get(16))
				this.taskExport = TTangoTools.addStringToList(this.taskExport, "SI01");
			if (exportSet.get(17))
				this.taskExport = TTangoTools.addStringToList(this.taskExport, "SI02");
			if (exportSet.get(18))
				this.taskExport = TTangoTools.addStringToList(this.taskExport, "SJ--");
			if (exportSet.get(19))
				this.taskExport = TTangoTools.addStringToList(this.taskExport, "S0--");
			if (exportSet.get(20))
				this.taskExport = TTangoTools.addStringToList(this.taskExport, "SP--");
			if (exportSet.get(21))
				this.taskExport = TTangoTools.addStringToList(this.taskExport, "SA07");
			if (exportSet.get(22))
				this.taskExport = TTangoTools.addStringToList(this.taskExport, "Sq01");
			if (exportSet.get(23))
				this.taskExport = TTangoTools.addStringToList(this.taskExport, "S%00");
			if (exportSet.get(24))
				this.taskExport = TTangoTools.addStringToList(this.taskExport, "SD02");
			if (exportSet.get(25))
				this.taskExport = TTangoTools.addStringToList(this.taskExport, "Sh00");
			if (exportSet.get(26))
				this.taskExport = TTangoTools.addStringToList(this.taskExport, "SL--");
			if (exportSet.get(27))
				this.taskExport = TTangoTools.addStringToList(this.taskExport, "SA01");
		} catch(Exception e) {
			this.journal.logEvent(Level.SEVERE, "Błąd podczas dodawania zadań z konfiguracji", e);
		}
	}
	// -------------------------------------------------------------------------------------------------
	private void processTasks() {
		// Runs the queued tasks in a fixed order: all report tasks, then programming files, then
		// exports. Each task appends result lines to taskResult and may write a Q data file and an
		// EQ error file named with its stamp. An ETangoDataProcessException in one task is
		// recorded and the loop moves on to the next task.
		for (String task : this.taskReport) {
			this.journal.logEvent(Level.FINEST, "Obsługa zadania " + this.reportFileName + " " + task);
			try {
				// Report codes must have three characters, such as "o01" or "M--". Any other
				// length makes getStartPacket throw, which lands in the catch below and produces
				// an error result and an EQ file.
				TSTypeStartPacket startPacket = this.getStartPacket(task, TASK_MODE.REPORT);
				// The stamp is taken after the start packet is built and before the listener sees
				// it, so the task's data file and result line share it.
				this.taskTime = this.dateFormat.format(System.currentTimeMillis());
				this.listener.handleStartPacket( startPacket );
				// Called with no content only to create the file, so a report that yields no
				// packets still leaves an empty Q file to upload. Task "o01" gives "Qo01" followed
				// by the 12-digit stamp and ".txt".
				this.addData("Q" + task, null, this.taskTime);
				// Pulls packets until getData returns an empty packet or one flagged last. Each
				// non-empty packet is appended as a line and acknowledged through dataConfirmation
				// before the next pull.
				while (true) {
					TTangoPacket response = this.getData( startPacket );
					if (response.getType() != TTangoPacket.PACKET_TYPE.EMPTY ) {
						this.addData( "Q" + task, response.getPacketAsString(), this.taskTime );
						this.listener.dataConfirmation();
						if (response.isLastPacket())
							break;
					} else {
						break;
					}
				}
				// With the default header name, a successful "o01" adds
				// "report;o01;0;;Qo01<stamp>.txt;" to the summary.
				this.addResultData(this.reportFileName, task, 0, "", "Q" + task + this.taskTime + ".txt");
			} catch(ETangoDataProcessException de) {
				this.addResultData(this.reportFileName, task, de.getErrroDecCode(), 
										de.getErrorDescription(), "Q" + task + this.taskTime + ".txt");
				// Dodaj wiersz błędu...
				try {
					// The EQ file gets one line holding the error code, the description and 0 in
					// the line-number column, which programming errors fill with the failing
					// line's position.
					this.addData( "EQ" + task, 
							de.getErrroDecCode() + ";" + 
							de.getErrorDescription() + ";0;", this.taskTime );
				} catch(ETangoDataProcessException e) {
					this.journal.logEvent(Level.SEVERE, "Błąd podczas zapisu danych");
				}
			}
		}
		// Only the non-Di branch sets this flag. There it suppresses the trailing success line
		// once any line of the file has failed.
		boolean errorOccurs = false;
		for (String task : this.taskProgramming) {
			errorOccurs = false;
			this.journal.logEvent(Level.FINEST, "Obsługa zadania [programowanie]: " + task);
			try {
				// Files named with the Di-- prefix hold one clear request per line and send no
				// start packet. Each non-comment line gets its own result line, keyed by
				// characters 1 and 2 of the file name; for "Di--abc.txt" that key is "i-".
				if (task.startsWith("Di--")) {
					try (BufferedReader in = new BufferedReader(
								new InputStreamReader(
										new FileInputStream(this.appDirectory + task), "Cp1250"))) {
						String l = null;
						while ((l = in.readLine()) != null) {
							if (l.startsWith("#") || l.trim().isEmpty())
								continue;
							try {
								TSTypeClearPacket clearPacket = this.getClearPacket(l.trim());
								// The stamp is refreshed per line, so result lines from one Di--
								// file can carry different times.
								this.taskTime = this.dateFormat.format(System.currentTimeMillis());
								this.listener.handleResetPacket(clearPacket);
								this.addResultData("[programowanie]", 
										task.substring(1, 3), 0, "", task.substring(1, 3) + this.taskTime + ".txt");
							} catch(ETangoDataProcessException de) {
								this.addResultData("[programowanie]", task.substring(1, 3),
										de.getErrroDecCode(), de.getErrorDescription(), task.substring(1, 3) + this.taskTime + ".txt");
								// Dodaj wiersz błędu...
								try {
									// Each failing line appends to "EQ" plus the two-character key
									// plus that line's stamp. Failures in different minutes
									// therefore land in different EQ files.
									this.addData( "EQ" + task.substring(1, 3), 
											de.getErrroDecCode() + ";" + 
											de.getErrorDescription() + ";0;",
											this.taskTime );
								} catch(ETangoDataProcessException e) {
									this.journal.logEvent(Level.SEVERE, "Błąd podczas zapisu danych");
								}
							}
						}
					} catch(Exception e) {
						// A file that cannot be opened or read is only logged. Lines already
						// handled keep their result lines, and no error line is added for the read
						// failure.
						this.journal.logEvent(Level.SEVERE, "Błąd przetwarzania pliku: " + task);
					}
				} else {
					// Other programming files open a SET transmission and send each non-blank line
					// as a data packet; '#' lines are not skipped here. If the start packet cannot
					// be built or is rejected, the error is recorded below as a result line.
					TSTypeStartPacket startPacket = this.getStartPacket(task, TASK_MODE.PROGRAMMING);
					this.taskTime = this.dateFormat.format(System.currentTimeMillis());
					this.listener.handleStartPacket(startPacket);
					try (BufferedReader in = new BufferedReader(
								new InputStreamReader(
										new FileInputStream(this.appDirectory + task), "Cp1250"))) {
						String line = null;
						// lineCount comes from TTangoTools.getLinesNumber on the same file, while
						// lineNumber counts only non-blank lines. The packet built when the two
						// are equal is flagged as the last one.
						int lineCount = TTangoTools.getLinesNumber(this.appDirectory + task);
						int lineNumber = 0;
						while ((line = in.readLine()) != null) {
							if (line.trim().length() > 0) {
								lineNumber++;
								TTangoPacket packet = new TTangoPacket( line.trim(), lineCount == lineNumber );
								try {
									// A rejected line is recorded and the loop goes on, so one
									// file can yield several error results. The EQ line carries
									// the line's position among non-blank lines; a failure on the
									// third one ends ";3;".
									this.setData( packet );
								} catch(ETangoDataProcessException de) {
									this.addResultData("[programowanie]", 
											task.substring(1, 3), de.getErrroDecCode(), de.getErrorDescription(), "");
									try {
										this.addData( "EQ" + task.substring(1, 3), 
												de.getErrroDecCode() + ";" + 
												de.getErrorDescription() + ";" + 
												lineNumber + ";", this.taskTime );
									} catch(ETangoDataProcessException e) {
										this.journal.logEvent(Level.SEVERE, "Błąd podczas zapisu danych");
									}
									errorOccurs = true;
								}
							}
						}
					} catch(Exception e) {
						// A read failure is logged and recorded as an error line, so the task is
						// not reported as successful below.
						this.journal.logEvent(Level.SEVERE, "Błąd przetwarzania pliku: " + task);
						ETangoDataProcessException de = new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E);
						this.addResultData("[programowanie]", task.substring(1, 3), de.getErrroDecCode(), de.getErrorDescription(), "");
						errorOccurs = true;
					}
					// At most one success line per file, written only when the file was read to
					// the end with no line rejected.
					if (!errorOccurs)
						this.addResultData("[programowanie]", task.substring(1, 3), 0, "", "");
				}
			} catch(ETangoDataProcessException de) {
				// Errors from getStartPacket land here, before any line of the file has been sent.
				this.addResultData("[programowanie]", task.substring(1, 3), de.getErrroDecCode(), de.getErrorDescription(), "");
			} catch(Exception e) {
				// Other exceptions are only logged and leave no result line for this file.
				this.journal.logEvent(Level.SEVERE, "Błąd przetwarzania pliku: " + task, e);
			}
		}
		for (String task : this.taskExport) {
			this.journal.logEvent(Level.FINEST, "Obsługa zadania [eksport]: " + task);
			try {
				// The leading S of an export code is dropped everywhere after this call: "SA00"
				// writes "QA00" plus the stamp and is reported as task "A00" under "[eksport]".
				TSTypeStartPacket startPacket = this.getStartPacket( task, TASK_MODE.EXPORT );
				this.taskTime = this.dateFormat.format(System.currentTimeMillis());
				this.listener.handleStartPacket(startPacket);
				this.addData("Q" + task.substring(1, task.length()), null, this.taskTime );
				while (true) {
					TTangoPacket response = this.getData( startPacket );
					if (response.getType() != TTangoPacket.PACKET_TYPE.EMPTY) {
						this.addData( "Q" + task.substring(1, task.length()), 
										response.getPacketAsString(), this.taskTime );
						this.listener.dataConfirmation();
						if (response.isLastPacket())
							break;
					} else {
						break;
					}
				}
				this.addResultData("[eksport]", task.substring(1, task.length()), 0, "", 
						"Q" + task.substring(1, task.length()) + this.taskTime + ".txt");
			} catch(ETangoDataProcessException de) {
				this.addResultData("[eksport]", task.substring(1, task.length()), 
						de.getErrroDecCode(), de.getErrorDescription(), 
						"Q" + task.substring(1, task.length()) + this.taskTime + ".txt");
				try {
					// Dodaj wiersz błędu...
					this.addData( "EQ" + task.substring(1, task.length()), 
							de.getErrroDecCode() + ";" + 
							de.getErrorDescription() + ";0;", this.taskTime );
				} catch(ETangoDataProcessException e) {
					this.journal.logEvent(Level.SEVERE, "Błąd podczas zapisu danych");
				}
			}
		}
	}
	// -------------------------------------------------------------------------------------------------
	private void uploadResult() {
		// Builds and uploads the run summary, then optionally marks the task file as processed.
		// The prefix is ANS for a REQ task file, CAN for any other task file, and SAN when REQ/REC
		// handling is off or no task file was chosen. Summary failures are logged, not thrown, so
		// the rename below is still attempted.
		String prefix;
		if (this.options.cfgOptionsUseRECREQ && this.state.TaskFile != null) {
			if (this.state.TaskFile.startsWith("REQ"))
				prefix = "ANS";
			else
				prefix = "CAN";
		} else
			prefix = "SAN";
		try {
			// This time names the summary and is handed to the listener, and checkReportFiles
			// compares against it on a later run. All three uses format the same value, so they
			// agree to the minute.
			this.state.LastOperationTime = System.currentTimeMillis();
			// With no task in any section, the summary starts with a fixed "[ans]" line with code
			// 202. Its last field is the task file name followed by ';', or, with no task file, an
			// empty field, so the line ends ";;".
			if (this.taskReport.isEmpty() && this.taskProgramming.isEmpty() && this.taskExport.isEmpty()) {
				this.addData(prefix, "[ans];;202;Brak zadań do wykonania;" +
									(this.state.TaskFile != null ? this.state.TaskFile + ";" : ";"),
									this.dateFormat.format(this.state.LastOperationTime));
			}
			// When every list was empty taskResult is empty, and addData only makes sure the file
			// exists. Otherwise the CRLF-terminated lines are appended as one block, followed by
			// one more line separator from println.
			this.addData(prefix, this.taskResult, this.dateFormat.format(this.state.LastOperationTime));
			this.receiver.uploadFile(prefix + this.dateFormat.format(this.state.LastOperationTime) + ".txt");
			this.listener.setLastOperationTime(new Date(this.state.LastOperationTime));
		} catch(Exception e) {
			this.journal.logEvent(Level.SEVERE, "Błąd podczas wysyłania podsumowania operacji");
		}
		// Only with cfgOptionsChangeTaskFileName set. The rename replaces the first character with
		// '_', so REQ0001.txt becomes _EQ0001.txt, the name processREQ_REC checks for to refuse
		// running the same file again.
		if (this.options.cfgOptionsChangeTaskFileName && this.state.TaskFile != null) {
			try {
				this.receiver.renameFile(this.state.TaskFile, 
						"_" + this.state.TaskFile.substring(1, this.state.TaskFile.length()));
			} catch(ETangoReciverException e) {
				this.journal.logEvent(Level.SEVERE, "Błąd podczas zamiany nazwy zadania: " + this.state.TaskFile);
			}
		}
	}
	// -------------------------------------------------------------------------------------------------
	private TSTypeStartPacket getStartPacket(String taskName, TASK_MODE taskMode) throws ETangoDataProcessException {
		// Report codes must be exactly 3 characters: type at 0, subtype at 1–2, with
		// GET_AND_RESET. Export codes must be exactly 4: type at 1, subtype at 2–3, with GET.
		// Programming names have no length rule, are read like export codes and use SET. A code
		// containing "--" anywhere gets BASIC; otherwise "#" plus the two subtype characters goes
		// to TTangoPacket.stringToSubType. Any other mode and length pair throws EXCEPTION_13.
		if (taskName.length() == 3 && taskMode == TASK_MODE.REPORT) {
			TTangoPacket.TASK_TYPE taskType = TTangoPacket.charToType(taskName.charAt(0));
			TTangoPacket.TASK_SUBTYPE taskSubType = (taskName.contains("--") ? 
					TTangoPacket.TASK_SUBTYPE.BASIC : 
					TTangoPacket.stringToSubType("#" + taskName.substring(1, 3), taskType) );	
			TTangoPacket.TRANSMISSION_TYPE transmissionType = TTangoPacket.TRANSMISSION_TYPE.TRANSIMSION_GET_AND_RESET;
			return new TSTypeStartPacket(taskType, transmissionType, taskSubType, "", "");
		} else if (taskName.length() == 4 && taskMode == TASK_MODE.EXPORT) {
			TTangoPacket.TASK_TYPE taskType = TTangoPacket.charToType(taskName.charAt(1));
			TTangoPacket.TASK_SUBTYPE taskSubType = (taskName.contains("--") ? 
					TTangoPacket.TASK_SUBTYPE.BASIC : 
					TTangoPacket.stringToSubType("#" + taskName.substring(2, 4), taskType) );	
			TTangoPacket.TRANSMISSION_TYPE transmissionType = TTangoPacket.TRANSMISSION_TYPE.TRANSIMSION_GET;
			return new TSTypeStartPacket(taskType, transmissionType, taskSubType, "", "");
		} else if (taskMode == TASK_MODE.PROGRAMMING) {
			TTangoPacket.TASK_TYPE taskType = TTangoPacket.charToType(taskName.charAt(1));
			TTangoPacket.TASK_SUBTYPE taskSubType = (taskName.contains("--") ? 
					TTangoPacket.TASK_SUBTYPE.BASIC : 
					TTangoPacket.stringToSubType("#" + taskName.substring(2, 4), taskType) );	
			TTangoPacket.TRANSMISSION_TYPE transmissionType = TTangoPacket.TRANSMISSION_TYPE.TRANSIMSION_SET;
			return new TSTypeStartPacket(taskType, transmissionType, taskSubType, "", "");
		} else {
			throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_13);
		}
	}
	// -------------------------------------------------------------------------------------------------
	private TSTypeClearPacket getClearPacket(String packetString) {
		return new TSTypeClearPacket(packetString);
	}
	// -------------------------------------------------------------------------------------------------
	private static boolean isPlainFileName(String name) {
		// Accepts only a bare name. It rejects null, "..", and anything File splits into a parent
		// and a name: "sub/x.txt" has getName "x.txt" and fails. Separators are those of the
		// running platform. It is applied to the CFG-named task file, listing names and
		// programming entries before they are joined to appDirectory.
		return name != null && !"..".equals(name) && new File(name).getName().equals(name);
	}
	// -------------------------------------------------------------------------------------------------
	private void addData(String prefix, String packetAsString, String taskTime) 
		throws ETangoDataProcessException {
		// Targets appDirectory + prefix + taskTime + ".txt". Null or empty content only creates
		// the file if it is missing; other content is appended as one line, so repeated calls with
		// the same prefix and stamp build the file line by line. An IOException becomes
		// EXCEPTION_0E, which callers turn into result lines or log entries.
		try {
			File file = new File(this.appDirectory + prefix + taskTime + ".txt");
			if (packetAsString == null || packetAsString.length() == 0) {
				if(!file.exists())
					file.createNewFile();
				return;
			}
			PrintWriter out = new PrintWriter( 
					new BufferedWriter( 
							new FileWriter( file, true ) ) );
			out.println( packetAsString );
			out.close();
		}
		catch (IOException e) {
			throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E);
		}
	}
	// -------------------------------------------------------------------------------------------------
	private void addResultData(String prefix, String task, int errorCode, String errorString, String fileName)
	{
		// Example: ("[eksport]", "A00", 0, "", "QA00" + stamp + ".txt") appends
		// "[eksport];A00;0;;QA00<stamp>.txt;" plus CRLF. Semicolons inside the description are
		// written as they are.
		String resString = String.format("%s;%s;%d;%s;%s;\r\n", prefix, task, errorCode, errorString, fileName);
		this.taskResult += resString;
	}
	// -------------------------------------------------------------------------------------------------
	private void setData( TTangoPacket packet ) throws ETangoDataProcessException 
	{
		// Hands one programming line to the listener. The packet's type, and for several types its
		// subtype, picks the setter, and the packet is wrapped in the matching TDType object.
		// Where the subtype is checked, a subtype not listed throws EXCEPTION_13, which
		// processTasks records against the line's position. Types with no subtype check pass any
		// subtype through.
		switch (packet.getTaskType()) {
			// SELLER accepts only SELLER_EX00, and PAYMENT only its two extended subtypes; neither
			// accepts BASIC.
			case SELLER:
				if (packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.SELLER_EX00)
					this.listener.setSellerEx00( new TDType__SellerEx00(packet) );
				else
					throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_13);
				break;
			case ORDER:
				if (packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.ORDER_EX00)
					this.listener.setOrderEx00( new TDType_$_OrderEx00(packet) );
				else if (packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.ORDER_EX01)
					this.listener.setOrderEx01( new TDType_$_OrderEx01(packet) );
				else
					throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_13);
				break;
			case TAX_RATES7:
				this.listener.setTaxRates7( new TDType_0_TaxRates7(packet) );
				break;
			case EUR_RATE:
				this.listener.setEurRate( new TDType_2_EurRate(packet) );
				break;
			case OPTIONS:
				if (packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.BASIC)
					this.listener.setOptions( new TDType_A_Options(packet) );
				else if (packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.OPTIONS_EX)
					this.listener.setOptionsEx( new TDType_A_OptionsEx(packet) );
				else if (packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.ALERT)
					this.listener.setAlert( new TDType_A_Alert(packet) );
				else if (packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.CUSTOM_MENU_ITEMS)
					this.listener.setCustomMenuItems( new TDType_A_CustomMenuItems(packet) );
				else if (packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.NETWORK_SETTINGS)
					this.listener.setNetworkSettings( new TDType_A_NetworkSettings(packet) );
				else if (packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.NETWORK_SERVICES)
					this.listener.setNetworkServices( new TDType_A_NetworkServices(packet) );
				else if (packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.FTP_MANAGER_SETTINGS)
					this.listener.setFTPManagerSettings( new TDType_A_FTPManagerSettings(packet) );
				else if (packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.FTP_MANAGER_SCHEDULE_SETTINGS)
					this.listener.setFTPManagerScheduleSettings( new TDType_A_FTPManagerScheduleSettings(packet) );
				else if (packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.FTP_MESSAGE)
					this.listener.setFTPMessage( new TDType_A_FTPMessage(packet) );
				else if (packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.OPTIONS_EX2)
					this.listener.setOptionsEx2( new TDType_A_OptionsEx2(packet) );
				else if (packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.CURRENCY_CHANGE)
					this.listener.setCurrencyChange( new TDType_A_CurrencyChange(packet) );
				else if (packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.CURRENCY_INFO_PRINT_MODE)
					this.listener.setCurrencyInfoPrintMode( new TDType_A_CurrencyInfoPrintMode(packet) );
				else
					throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_13);
				break;
			case HEADER:
				if (packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.BASIC)
					this.listener.setHeader( new TDType_B_Header(packet) );
				else if (packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.HEADER_EX)
					this.listener.setHeaderEx( new TDType_B_HeaderEx(packet) );
				else
					throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_13);
				break;
			case ADVERTISEMENT_TEXT:
				this.listener.setAdvertisementText( new TDType_C_AdvertisementText(packet) );
				break;
			case CASHIER:
				if (packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.BASIC)
					this.listener.setCashier( new TDType_D_Cashier(packet) );
				else if (packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.CASHIER_EX)
					this.listener.setCashierEx( new TDType_D_CashierEx(packet) );
				else if (packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.ROLE)
					this.listener.setRole( new TDType_D_Role(packet) );
				else if (packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.ROLE_EX)
					this.listener.setRoleEx( new TDType_D_RoleEx(packet) );
				else
					throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_13);
				break;
			case HALO_TABLE:
				this.listener.setHALOTable( new TDType_E_HALOTable(packet) );
				break;
			case DISCOUNTS:
				if (packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.BASIC)
					this.listener.setDiscountsSettings( new TDType_G_DiscountsSettings(packet) );
				else if (packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.REBATE)
					this.listener.setRebate( new TDType_G_Rebate(packet) );
				else if (packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.REBATE_EX)
					this.listener.setRebateEx( new TDType_G_RebateEx(packet) );
				else
					throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_13);
				break;
			case LINKED_PLU_CODE:
				if (packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.BASIC)
					this.listener.setLinkedPLUCode( new TDType_h_LinkedPLUCode(packet) );
				else if (packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.LINKED_PLU_CODE_EX00)
					this.listener.setLinkedPLUCodeEx00( new TDType_h_LinkedPLUCodeEx00(packet) );
				else
					throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_13);
				break;
			case PLU_GROUP:
				if (packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.BASIC)
					this.listener.setPLUGroup( new TDType_H_PLUGroup(packet) );
				else if (packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.PLU_LISTS)
					this.listener.setPLULists( new TDType_H_PLULists(packet) );
				else if (packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.PLU_NOTES)
					this.listener.setPLUNotes( new TDType_H_PLUNotes(packet) );
				else if (packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.CASHPAY_NOTES)
					this.listener.setCashPayNotes( new TDType_H_CashPayNotes(packet) );
				else if (packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.PLU_GROUP_EX)
					this.listener.setPLUGroupEx50( new TDType_H_PLUGroupEx50(packet) );
				else
					throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_13);
				break;
			case PLU:
				if (packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.BASIC)
					this.listener.setPLU( new TDType_I_PLU(packet) );
				else if (packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.PLU_EX)
					this.listener.setPLUEx( new TDType_I_PLUEx(packet) );
				else if (packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.QUANTITY_UNITS)
					this.listener.setQuantityUnits( new TDType_I_QuantityUnits(packet) );
				else if (packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.PLU_LIST_ITEMS)
					this.listener.setPLUListItems( new TDType_I_PLUListItems(packet) );
				else if (packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.PLU_EX03)
					this.listener.setPLUEx03( new TDType_I_PLUEx03(packet) );
				else if (packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.PLU_EX04)
					this.listener.setPLUEx04( new TDType_I_PLUEx04(packet) );
				else
					throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_13);
				break;
			case DISCOUNT_CARD_DEF:
				this.listener.setDiscountCardDef( new TDType_j_DiscountCardDef(packet) );
				break;
			case KEYS_CODE:
				if (packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.BASIC)
					this.listener.setKeysCode( new TDType_J_KeysCode(packet) );
				else if (packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.KEYS_CODE_EX00)
					this.listener.setKeysCodeEx00( new TDType_J_KeysCodeEx00(packet) );
				else if (packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.KEYS_CODE_EX01)
					this.listener.setKeysCodeEx01( new TDType_J_KeysCodeEx01(packet) );
				else
					throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_13);
				break;
			case RECEIPT:
				this.listener.setReceipt( new TDType_k_Receipt(packet) );
				break;
			case TAX_RATES6:
				this.listener.setTaxRates6( new TDType_K_TaxRates6(packet) );
				break;
			case CLOCK:
				this.listener.setClock( new TDType_L_Clock(packet) );
				break;
			case TAX_ID__FISCAL_INFO_REPORT:
				this.listener.setTaxID( new TDType_N_TaxID(packet) );
				break;
			case ECR_NO:
				this.listener.setECRNo( new TDType_P_ECRNo(packet) );
				break;
			case ECR_STATUS_REPORT:
				this.listener.setECRStatusReport( new TDType_p_ECRStatusReport(packet) );
				break;
			case PAYMENT:
				if (packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.PAYMENT_EX00)
					this.listener.setPaymentEX00( new TDType_q_PaymentEX00(packet) );
				else if (packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.PAYMENT_EX01)
					this.listener.setPaymentEX01( new TDType_q_PaymentEX01(packet) );
				else
					throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_13);
				break;
			case PLU_CHANGE:
				this.listener.setPLUChange( new TDType_r_PLUChange(packet) );
				break;
			case FLAGS_EX:
				this.listener.setFlagsEx( new TDType_s_FlagsEx(packet) );
				break;
			default:
				// Types handled only by getData, such as DAILY_REPORT or CASH_REPORT, land here
				// and are rejected for programming.
				throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_13);
		}
	}
	// -------------------------------------------------------------------------------------------------
	private TTangoPacket getData( TSTypeStartPacket startPacket ) throws ETangoDataProcessException
	{
		// Maps a report or export start packet to the listener getter whose result is returned as
		// a packet. processTasks calls it repeatedly with the same start packet until the packet
		// is empty or flagged last; whether a later call yields more data depends on the
		// listener's result objects.
		ITangoResult response = null;
		switch (startPacket.getTaskType()) {
			// SELLER reads getSellerEx00 whatever the subtype, while setData accepts only
			// SELLER_EX00 when writing.
			case SELLER:
				response = this.listener.getSellerEx00();
				break;
			case ORDER:
				// An ORDER subtype other than the two listed leaves response null, so a default
				// TTangoPacket is returned.
				if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.ORDER_EX00)
					response = this.listener.getOrderEx00();
				else if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.ORDER_EX01)
					response = this.listener.getOrderEx01();
				break;
			case TAX_RATES7:
				response = this.listener.getTaxRates7();
				break;
			case EUR_RATE:
				response = this.listener.getEurRate();
				break;
			case OPTIONS:
				// Here and in several other types, a subtype not listed goes to the getter in the
				// final else rather than failing; an unlisted CASHIER subtype, for example, reads
				// getHALOTable.
				if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.BASIC)
					response = this.listener.getOptions();
				else if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.OPTIONS_EX)
					response = this.listener.getOptionsEx();
				else if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.ALERT)
					response = this.listener.getAlert();
				else if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.CUSTOM_MENU_ITEMS)
					response = this.listener.getCustomMenuItems();
				else if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.NETWORK_SETTINGS)
					response = this.listener.getNetworkSettings();
				else if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.NETWORK_SERVICES)
					response = this.listener.getNetworkServices();
				else if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.FTP_MANAGER_SETTINGS)
					response = this.listener.getFTPManagerSettings();
				else if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.FTP_MANAGER_SCHEDULE_SETTINGS)
					response = this.listener.getFTPManagerScheduleSettings();
				else if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.FTP_MESSAGE)
					response = this.listener.getFTPMessage();
				else if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.OPTIONS_EX2)
					response = this.listener.getOptionsEx2();
				else if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.CURRENCY_CHANGE)
					response = this.listener.getCurrencyChange();
				else if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.CURRENCY_INFO_PRINT_MODE)
					response = this.listener.getCurrencyInfoPrintMode();
				else if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.HEADER_EX)
					response = this.listener.getHeaderEx();
				else
					response = this.listener.getAdvertisementText();
				break;
			case HEADER:
				if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.BASIC)
					response = this.listener.getHeader();
				else if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.HEADER_EX)
					response = this.listener.getHeaderEx();
				else
					response = this.listener.getAdvertisementText();
				break;
			case ADVERTISEMENT_TEXT:
				response = this.listener.getAdvertisementText();
				break;
			case CASHIER:
				if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.BASIC)
					response = this.listener.getCashier();
				else if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.CASHIER_EX)
					response = this.listener.getCashierEx();
				else if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.ROLE)
					response = this.listener.getRole();
				else if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.ROLE_EX)
					response = this.listener.getRoleEx();
				else
					response = this.listener.getHALOTable();
				break;
			case HALO_TABLE:
				response = this.listener.getHALOTable();
				break;
			case DISCOUNTS:
				if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.BASIC)
					response = this.listener.getDiscountsSettings();
				else if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.REBATE)
					response = this.listener.getRebate();
				else if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.REBATE_EX)
					response = this.listener.getRebateEx();
				else if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.LINKED_PLU_CODE_EX00)
					response = this.listener.getLinkedPLUCodeEx00();
				else if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.PLU_LISTS)
					response = this.listener.getPLULists();
				else if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.PLU_NOTES)
					response = this.listener.getPLUNotes();
				else if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.CASHPAY_NOTES)
					response = this.listener.getCashPayNotes();
				else if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.PLU_GROUP_EX)
					response = this.listener.getPLUGroupEx50();
				else if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.PLU_EX)
					response = this.listener.getPLUEx();
				else if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.QUANTITY_UNITS)
					response = this.listener.getQuantityUnits();
				else if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.PLU_LIST_ITEMS)
					response = this.listener.getPLUListItems();
				else if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.PLU_EX03)
					response = this.listener.getPLUEx03();
				else if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.PLU_EX04)
					response = this.listener.getPLUEx04();
				else
					response = this.listener.getDiscountCardDef();
				break;
			case LINKED_PLU_CODE:
				if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.BASIC)
					response = this.listener.getLinkedPLUCode();
				else if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.LINKED_PLU_CODE_EX00)
					response = this.listener.getLinkedPLUCodeEx00();
				else if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.PLU_LISTS)
					response = this.listener.getPLULists();
				else if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.PLU_NOTES)
					response = this.listener.getPLUNotes();
				else if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.CASHPAY_NOTES)
					response = this.listener.getCashPayNotes();
				else if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.PLU_GROUP_EX)
					response = this.listener.getPLUGroupEx50();
				else if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.PLU_EX)
					response = this.listener.getPLUEx();
				else if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.QUANTITY_UNITS)
					response = this.listener.getQuantityUnits();
				else if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.PLU_LIST_ITEMS)
					response = this.listener.getPLUListItems();
				else if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.PLU_EX03)
					response = this.listener.getPLUEx03();
				else if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.PLU_EX04)
					response = this.listener.getPLUEx04();
				else
					response = this.listener.getDiscountCardDef();
				break;
			case PLU_GROUP:
				if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.BASIC)
					response = this.listener.getPLUGroup();
				else if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.PLU_LISTS)
					response = this.listener.getPLULists();
				else if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.PLU_NOTES)
					response = this.listener.getPLUNotes();
				else if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.CASHPAY_NOTES)
					response = this.listener.getCashPayNotes();
				else if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.PLU_GROUP_EX)
					response = this.listener.getPLUGroupEx50();
				else if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.PLU_EX)
					response = this.listener.getPLUEx();
				else if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.QUANTITY_UNITS)
					response = this.listener.getQuantityUnits();
				else if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.PLU_LIST_ITEMS)
					response = this.listener.getPLUListItems();
				else if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.PLU_EX03)
					response = this.listener.getPLUEx03();
				else if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.PLU_EX04)
					response = this.listener.getPLUEx04();
				else
					response = this.listener.getDiscountCardDef();
				break;
			case PLU:
				if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.BASIC)
					response = this.listener.getPLU();
				else if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.PLU_EX)
					response = this.listener.getPLUEx();
				else if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.QUANTITY_UNITS)
					response = this.listener.getQuantityUnits();
				else if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.PLU_LIST_ITEMS)
					response = this.listener.getPLUListItems();
				else if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.PLU_EX03)
					response = this.listener.getPLUEx03();
				else if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.PLU_EX04)
					response = this.listener.getPLUEx04();
				else
					response = this.listener.getDiscountCardDef();
				break;
			case DISCOUNT_CARD_DEF:
				response = this.listener.getDiscountCardDef();
				break;
			case KEYS_CODE:
				if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.BASIC)
					response = this.listener.getKeysCode();
				else if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.KEYS_CODE_EX00)
					response = this.listener.getKeysCodeEx00();
				else if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.KEYS_CODE_EX01)
					response = this.listener.getKeysCodeEx01();
				else
					response = this.listener.getTaxRates6();
				break;
			case RECEIPT:
				if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.BASIC)
					response = this.listener.getReceiptReport();
				else if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.RECEIPT_EX00)
					response = this.listener.getReceiptReportEx00();
				else if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.RECEIPT_EX01)
					response = this.listener.getReceiptReportEx01();
				else
					response = this.listener.getHourlyReport();
				break;
			case TAX_RATES6:
				response = this.listener.getTaxRates6();
				break;
			case CLOCK:
				response = this.listener.getClock();
				break;
			case TAX_ID__FISCAL_INFO_REPORT:
				if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.FISCAL_INFO_REPORT_EX00)
					response = this.listener.getFiscalInfoReportEx00();
				else if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.BASIC)
					response = this.listener.getCashReportEx();
				else if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.CASH_REPORT_EX00)
					response = this.listener.getCashReportEx00();
				else if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.CASH_REPORT_EX01)
					response = this.listener.getCashReportEx01();
				else
					response = this.listener.getReceiptOld();
				break;
			case ECR_NO:
				response = this.listener.getECRNo();
				break;
			case ECR_STATUS_REPORT:
				response = this.listener.getECRStatusReport();
				break;
			case PAYMENT:
				if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.PAYMENT_EX00)
					response = this.listener.getPaymentEX00();
				else if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.PAYMENT_EX01)
					response = this.listener.getPaymentEX01();
				else
					response = this.listener.getFlagsEx();
				break;
			case FLAGS_EX:
				response = this.listener.getFlagsEx();
				break;
			case ECOPY_DATA:
				response = this.listener.getECopyData();
				break;
			case SELLER_REP:
				if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.SELLER_REP_EX00)
					response = this.listener.getSellerRepEx00();
				else if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.BASIC)
					response = this.listener.getUniqueIDReportEx();
				else if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.UNIQUE_ID_REPORT_EX00)
					response = this.listener.getUniqueIDReportEx00();
				else
					response = this.listener.getSummaryByDateReport();
				break;
			case UNIQUE_ID_REPORT_EX:
				if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.BASIC)
					response = this.listener.getUniqueIDReportEx();
				else if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.UNIQUE_ID_REPORT_EX00)
					response = this.listener.getUniqueIDReportEx00();
				else
					response = this.listener.getSummaryByDateReport();
				break;
			case SUMMARY_BY_DATE_REPORT:
				response = this.listener.getSummaryByDateReport();
				break;
			case SUMMARY_BY_NO_REPORT:
				response = this.listener.getSummaryByNoReport();
				break;
			case DEPOSIT_REPORT:
				response = this.listener.getDepositReport();
				break;
			case VERSION_REPORT:
				response = this.listener.getVersionReport();
				break;
			case CASH_REPORT_EX2:
				response = this.listener.getCashReportEx2();
				break;
			case CASHIER_REPORT_EX2:
				response = this.listener.getCashierReportEx2();
				break;
			case HOURLY_REPORT:
				response = this.listener.getHourlyReport();
				break;
			case UNIQUE_ID_REPORT:
				response = this.listener.getUniqueIDReport();
				break;
			case CASHIER_REPORT_EX:
				if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.BASIC)
					response = this.listener.getCashierReportEx();
				else if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.CASHIER_REPORT_EX00)
					response = this.listener.getCashierReportEx00();
				else if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.CASHIER_REPORT_EX01)
					response = this.listener.getCashierReportEx01();
				else if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.FISCAL_INFO_REPORT_EX00)
					response = this.listener.getFiscalInfoReportEx00();
				else if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.CASH_REPORT_EX00)
					response = this.listener.getCashReportEx00();
				else if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.CASH_REPORT_EX01)
					response = this.listener.getCashReportEx01();
				else
					response = this.listener.getReceiptOld();
				break;
			case CASH_REPORT_EX:
				if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.BASIC)
					response = this.listener.getCashReportEx();
				else if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.CASH_REPORT_EX00)
					response = this.listener.getCashReportEx00();
				else if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.CASH_REPORT_EX01)
					response = this.listener.getCashReportEx01();
				else
					response = this.listener.getReceiptOld();
				break;
			case RECEIPT_OLD:
				response = this.listener.getReceiptOld();
				break;
			case CASH_REPORT:
				response = this.listener.getCashReport();
				break;
			case CASHIER_REPORT:
				response = this.listener.getCashierReport();
				break;
			case PLU_GROUP_REPORT:
				response = this.listener.getPLUGroupReport();
				break;
			case SUMMARY_BY_DATE_REPORT_V2:
				response = this.listener.getSummaryByDateReportV2();
				break;
			case SUMMARY_BY_NO_REPORT_V2:
				response = this.listener.getSummaryByNoReportV2();
				break;
			case PLU_REPORT:
				response = this.listener.getPLUReport();
				break;
			case DEAD_PLU_REPORT:
				response = this.listener.getDeadPLUReport();
				break;
			case DAILY_REPORT:
				response = this.listener.getDailyReport();
				break;
			case LAST_DAILY_REPORT:
				response = this.listener.getLastDailyReport();
				break;
			case DAILY_REPORTV2:
				response = this.listener.getDailyReportV2();
				break;
			case LAST_DAILY_REPORTV2:
				response = this.listener.getLastDailyReportV2();
				break;
			case PERIOD_BY_DATE_REPORT:
				response = this.listener.getPeriodByDateReport();
				break;
			case PERIOD_BY_NO_REPORT:
				response = this.listener.getPeriodByNoReport();
				break;
			case PERIOD_BY_DATE_REPORT_V2:
				// Unlike most types, both V2 period types reject subtypes they do not list with
				// EXCEPTION_13, as does the default case.
				if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.BASIC)
					response = this.listener.getPeriodByDateReportV2();
				else if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.PERIOD_BY_DATE_REPORT_V2_EX00)
					response = this.listener.getPeriodByDateReportV2Ex00();
				else if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.PERIOD_BY_DATE_REPORT_V2_EX01)
					response = this.listener.getPeriodByDateReportV2Ex01();
				else if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.PERIOD_BY_NO_REPORT_V2_EX00)
					response = this.listener.getPeriodByNoReportV2Ex00();
				else if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.PERIOD_BY_NO_REPORT_V2_EX01)
					response = this.listener.getPeriodByNoReportV2Ex01();
				else
					throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_13);
				break;
			case PERIOD_BY_NO_REPORT_V2:
				if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.BASIC)
					response = this.listener.getPeriodByNoReportV2();
				else if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.PERIOD_BY_NO_REPORT_V2_EX00)
					response = this.listener.getPeriodByNoReportV2Ex00();
				else if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.PERIOD_BY_NO_REPORT_V2_EX01)
					response = this.listener.getPeriodByNoReportV2Ex01();
				else
					throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_13);
				break;
			default:
				throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_13);
		}
		// A null result becomes a new default TTangoPacket instead of null. Other results are
		// rendered for the FTP_MANAGER engine type.
		return response != null ? response.getPacket(ITangoEngine.TANGO_TYPE.FTP_MANAGER) : new TTangoPacket();
	}
	// -------------------------------------------------------------------------------------------------
}
