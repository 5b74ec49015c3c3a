package pl.com.galnolix.udr;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import pl.com.galnolix.sqldb.ESqlDbException;

/**
 * Klasa wykonująca falę nad udrem w postaci listy plików o nazwach przechowywanych w tablicy.
 * Falowanie polega na tym, że zawartość kolejnych plików, opakowywana jest w linie o stałym rozmiarze i falowana, element po elemencie.
 * Zawartość pliku podzielona jest w ten sposób na kolejne części. Poprzez sprawdzenie opakowanych parametrów możliwa jest rekonstrukcja plików.
 * Klasa ta nie obsługuje określania kolejności plików - kolejność użycia plików jest wymuszana przez kolejność określoną w tablicy z nazwami plików.
 */
class TFileListUdrClosableIterator implements UdrClosableIterator {

	/**
	 * Each read is 500 bytes, hex-encoded into a 1000-character line. A part holds at most 40
	 * lines, so a part carries at most 20000 bytes of a file.
	 */
	private int MAX_REC_SIZE = 500;
	private int MAX_REC_LINES = 40;
	
	private ArrayList<String> locFileNameTab = null;				// tablica z nazwami plików
	private String locBasePath = "";														// ścieżka dostępu do plików
	private int locCurrFileNum = 0;															// bieżący numer wykorzystanego pliku
	private RandomAccessFile locCurrFile = null;								// obiekt dostępu do otwartego pliku   
	private int locCurrFilePart = 0;

	/**
	 * Konstruktor
	 * @param _filePathName Nazwa pliku
	 */
	public TFileListUdrClosableIterator(String _filePathName) {
		// The base path is left empty, so the name is opened as given and the Name field carries
		// the whole path.
		locBasePath = "";
		locFileNameTab = new ArrayList<String>();
		locFileNameTab.add(_filePathName);
	}
	
	/**
	 * Konstruktor
	 * @param _basePath Ścieżka bazowa plików
	 * @param _fileNameTab Lista plików
	 */
	public TFileListUdrClosableIterator(String _basePath, ArrayList<String> _fileNameTab) {
		locBasePath = _basePath;
		if(!locBasePath.endsWith(System.getProperty("file.separator")))
			locBasePath += System.getProperty("file.separator");
		locFileNameTab = _fileNameTab;
	}
	

	@Override
  public void close() {
	  try {
	    if(locCurrFile != null)
	    	locCurrFile.close();
    } catch (IOException e) {
	    e.printStackTrace();
    }
  }

	@Override
  public boolean next() throws UdrException{
		// This only reports whether files remain and does not advance. getCurrentValue() moves
		// through the parts and files, so each next() must be followed by exactly one
		// getCurrentValue().
		return locCurrFileNum < locFileNameTab.size();
  }

	private static String byteTab2String(byte[] _byteTab, int _len) {
		String locResult = "";
		// A length of -1 from a read at end of file skips the loop and gives an empty line.
		for(int i = 0; i < _len; i++) {
			// Java bytes are signed. Adding 256 maps -128..-1 to 128..255, so %02X prints two
			// digits: -1 becomes FF rather than FFFFFFFF.
			int x = _byteTab[i];
			if(x < 0)
				x += 256;
			locResult += String.format("%02X", x);
		}
		return locResult;
	}
	
	private static byte[] string2ByteTab(String _str) throws Exception {
		// The text must be pairs of hex digits, one byte per pair, so "0A41" gives the two bytes
		// 10 and 65.
		if(_str.length() % 2 != 0)
			throw new Exception("Błędny format tekstu");
		byte[] locResult = new byte[_str.length() / 2];
		for(int i = 0; i < _str.length() / 2; i++) {
			int b;
			try {
				b = Integer.parseInt(_str.substring(i * 2, i * 2 + 1 + 1), 16);
				locResult[i] = (byte)b;
			} catch(NumberFormatException e) {
				throw e;
			}
		}
		return locResult;
	}
	
	@Override
  public UdrStruct getCurrentValue() throws UdrException {
		TBasicUdrStruct locResult = new TBasicUdrStruct();
		TBaseUdrTable locTable = new TBaseUdrTable(UdrStruct.FieldType.STRING);
		try {
			// A null handle means the current file is not open yet, so this call starts its part
			// 0. Otherwise it continues the open file with the next part number.
			if(locCurrFile == null) {
				locCurrFile = new RandomAccessFile(locBasePath + locFileNameTab.get(locCurrFileNum), "r");
				locCurrFilePart = 0;
			} else
				locCurrFilePart++;
			// Zawsze dodawana jest nazwa pliku
			locResult.addStringValue("Name", locFileNameTab.get(locCurrFileNum));
			// Zawsze dodawany jest parametr numeru porcji
			locResult.addIntegerValue("Part", new Integer(locCurrFilePart));
			byte[] locByteTab = new byte[MAX_REC_SIZE];
			int locC = 0;
			// Keeps reading full chunks until a short read or 40 lines. For a file of exactly 500
			// bytes, the -1 read adds a trailing empty line and marks the last part. For exactly
			// 20000 bytes, an extra part with one empty line follows.
			do {
				locC = locCurrFile.read(locByteTab);
				locTable.addElement(byteTab2String(locByteTab, locC));
			} while(locC == locByteTab.length && locTable.getCount() < MAX_REC_LINES);
			// Jeśli to ostatnia porcja to dodaj znacznik
			if(locC != locByteTab.length) {
				// -- Zaznacz, że to ostatnia porcja pliku
				locResult.addBooleanValue("IsLastPart", Boolean.TRUE);
				// Closing and clearing the handle makes the next call open the following file.
				// After the last file, next() returns false.
				locCurrFile.close();
				locCurrFile = null;
				locCurrFileNum++;
			} else
				// -- Zaznacz, że to NIE ostatnia porcja pliku
				locResult.addBooleanValue("IsLastPart", Boolean.FALSE);
			// Zawsze dodawana jest pozycja tablicy linii
			locResult.addTableValue("Lines", locTable);
			return locResult;
		} catch(Throwable e) {
			throw new UdrException(e.getMessage(), e);
		}
  }

	/**
	 * Metoda odtwarza w postaci plików na dysku zawartość iteratora zawierającego porcje plików
	 * @param _basePath Ścieżka bazowa plików
	 * @param _iter Iterator zawierający porcje plików
	 * @return Lista utworzonych plików
	 */
	static ArrayList<String> iterator2FileList(String _basePath, UdrClosableIterator _iter) throws Exception {
		RandomAccessFile locFile = null;
		try {
			if(!_basePath.endsWith(System.getProperty("file.separator")))
				_basePath += System.getProperty("file.separator");
			ArrayList<String> locResult = new ArrayList<String>();
			
			boolean locNext = true;
			String locNewFileName = "";
			String locOldFileName = "";
			while(locNext) {
				locNext = _iter.next();
				if(locNext) {
					UdrStruct locPart = _iter.getCurrentValue();
					// Only the final element of the sent name is kept; any directories in it are
					// dropped.
					String locName = new File(locPart.getFieldStringValue("Name")).getName();
					int locNumber = locPart.getFieldIntegerValue("Part");
					boolean locLastPart = locPart.getFieldBooleanValue("IsLastPart");
					UdrTable locLines = locPart.getFieldTableValue("Lines");
					// Parts must arrive in order. Part 0 opens a new .tmp file under a unique
					// name, and later parts append to the file left open. The result lists the
					// names as sent, not the unique names written.
					if(locNumber == 0) {
						// Porcja nr 0 - nowy plik
						if(locFile != null)
							locFile.close();
						// Wygeneruj unikalną nazwę pliku
						locNewFileName = UdrFactory.getUniqueFileName(_basePath, locName);
						// odtwórz plik				
						File tmpF = new File(_basePath + locNewFileName + ".tmp");
						if(tmpF.exists())
							tmpF.delete();
						locFile = new RandomAccessFile(_basePath + locNewFileName + ".tmp", "rw");							
						locOldFileName = locName;
					}
					for(int i = 0; i < locLines.getCount(); i++) {
						locFile.write(string2ByteTab((String)locLines.getValue(i)));
					}
					if(locLastPart) {
						// To ostatnia część
						locFile.close();
						locFile = null;
						// Zmień nazwę tymczasowego pliku na docelową
						File F = new File(_basePath + locNewFileName + ".tmp");
						File N = new File(_basePath + locNewFileName);
						F.renameTo(N);
						locResult.add(locOldFileName);
					}
				}
			}
			return locResult;
		} catch(UdrException e) {
			throw new ESqlDbException(e.getMessage(), e);
		} catch(IOException e) {
			throw new ESqlDbException(e.getMessage(), e);
		} finally {
			// The iterator is closed whether the copy succeeds or fails.
			if(_iter != null)
				_iter.close();
			if(locFile != null) {
				try {
					locFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Zapisuje na dysku pojedynczą porcję pliku z iteratora
	 * @param _basePath Ścieżka bazowa plików
	 * @param _udr Struktura z porcją pliku i nazwami plików z poprzedniego wywołania
	 * @return Struktura z nazwą pliku docelowego, tymczasowego i znacznikiem zakończenia
	 * @throws Exception
	 */
	static UdrStruct iteratorPart2File(String _basePath, UdrStruct _udr) throws Exception {
		// Writes one part per call. Part 0 needs no state; later calls must pass back the
		// DestFileName and TmpFileName from the previous result.
		try {
			TBasicUdrStruct locResult = new TBasicUdrStruct();
			if(!_basePath.endsWith(System.getProperty("file.separator")))
				_basePath += System.getProperty("file.separator");
			UdrStruct locPart = _udr.getFieldStructValue("IteratorPart");
			String locName = new File(locPart.getFieldStringValue("Name")).getName();
			int locNumber = locPart.getFieldIntegerValue("Part");
			boolean locLastPart = locPart.getFieldBooleanValue("IsLastPart");
			UdrTable locLines = locPart.getFieldTableValue("Lines");
			String locNewFileName = "";
			String locNewFilePathName = "";
			if(locNumber == 0) {
				// Nowy plik
				// Wygeneruj unikalną nazwę pliku
				locNewFilePathName = _basePath + UdrFactory.getUniqueFileName(_basePath, locName);
				locNewFileName = locNewFilePathName + ".tmp";
				// odtwórz plik				
				File tmpF = new File(locNewFileName);
				if(tmpF.exists())
					tmpF.delete();
			} else {
				locNewFilePathName = _udr.getFieldStringValue("DestFileName");
				locNewFileName = _udr.getFieldStringValue("TmpFileName");
				// Names returned by the caller are used only if their canonical path lies under
				// _basePath.
				if(!isInsideBasePath(_basePath, locNewFilePathName) || !isInsideBasePath(_basePath, locNewFileName))
					throw new UdrException("Nieprawidłowa ścieżka pliku");
			}
			RandomAccessFile locFile = new RandomAccessFile(locNewFileName, "rw");
			try {
				// Each part is appended at the end of the file, so a part sent twice is written twice.
				locFile.seek(locFile.length());
				for(int i = 0; i < locLines.getCount(); i++) {
					locFile.write(string2ByteTab((String)locLines.getValue(i)));
				}
			} finally {
				locFile.close();
			}
			locFile = null;
			if(locLastPart) {				
				// To ostatnia część pliku.
				// Zmień nazwę tymczasowego pliku na docelową
				File F = new File(locNewFileName);
				File N = new File(locNewFilePathName);
				F.renameTo(N);
			}
			locResult.addStringValue("DestFileName", locNewFilePathName);
			locResult.addStringValue("TmpFileName", locNewFileName);
			locResult.addBooleanValue("Finished", locLastPart);
			return locResult;
		} catch(UdrException e) {
			throw new ESqlDbException(e.getMessage(), e);
		} catch(IOException e) {
			throw new ESqlDbException(e.getMessage(), e);
		}
	}
	
	/**
	 * Canonical paths are compared with a trailing separator, so /data2/x is not taken as lying
	 * inside /data.
	 */
	private static boolean isInsideBasePath(String _basePath, String _path) throws IOException {
		if(_path == null)
			return false;
		String locBase = new File(_basePath).getCanonicalPath();
		if(!locBase.endsWith(File.separator))
			locBase += File.separator;
		return new File(_path).getCanonicalPath().startsWith(locBase);
	}
	
	@Override
  public String getSql() {
		return "";
  }

}
