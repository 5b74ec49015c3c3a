package pl.com.galnolix.android.serialization;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.UUID;

import javax.net.ssl.SSLSocketFactory;

import pl.com.galnolix.android.application.IAlertUI;
import pl.com.galnolix.android.application.TApp;
import pl.com.galnolix.android.application.TProgressDialog;
import pl.com.galnolix.android.progress.TUiBlockingProgressListener;
import pl.com.galnolix.android.tools.TAndroTools;
import pl.com.galnolix.encfile.ISerialParam;
import pl.com.galnolix.encfile.TEncFileFactory;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.progress.ProgressListener;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.datetime.EInvalidDateTimeException;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;
import pl.com.galnolix.utilitiesandroid.R;

public class TAppSerialization {

	static final String ftpUser = "serial";
	static final String ftpPass = "<FTP_PASSWORD>";
	static final String ftpHost = "ftp.vendor.example";
	static final String ftpHostLocal = "192.168.1.122";
	static final String ftpHostNoSsl = "ftp.vendor.example";  
	static final int ftpPort = 990;
	static final int ftpPortLocal = 991;
	static final int ftpPortNoSsl = 21; 
	static final int ftpSecurity = 1;
	static final int ftpSecurityLocal = 0;
	static final int ftpSecurityNoSsl = 0; 

	static final String fileBks = "scl.bks"; 
	  
	static final String passBks = "<KEYSTORE_PASSWORD>";
	  
	static final String passEnc = "<ENC_FILE_PASSWORD>";    
	static final String passCode = "<ACTIVATION_CODE_PASSWORD>";

	static private String deviceID; 

	static private String deviceNo;
	
	static private String appName;
	
	static private String serializationName;

	static private String serializationDir;

	static private boolean isAppSerialized;

	static private boolean isModuleActive;

	static private IEventJournal eventJournal;

	static private IAlertUI alertUI;

	static private Activity activity;

	static private FTPClient client = null;

	static private TAppSerializationDBFile db;

	static private int devicesNo = -1;

	private double start;

	private double stop;
	
	// -------------------------------------------------------------------------------------------------------------

	
	public TAppSerialization(final IEventJournal eventJournal, final IAlertUI alertUI) {
		this.eventJournal = eventJournal;
		this.alertUI = alertUI;
	}


    // -------------------------------------------------------------------------------------------------------------

	public void initialize(final Activity activity, final String appName, final String serializationName) {
	    	
    	this.activity = activity;
    	this.appName = appName;
    	this.serializationName = serializationName; 

    	// sciezka katalogu wewnetrznego dla plikow tymczasowych zwiazanych z rejestracja aplikacji
		serializationDir = this.activity.getApplicationContext().getFilesDir().getAbsolutePath() + "/";
		
		// pobranie ID urzadzenia
		deviceID = getDeviceID(this.activity);

    	// zainicjowanie bazy danych plikiem
    	db = new TAppSerializationDBFile(this.activity);
	}
    
    // -------------------------------------------------------------------------------------------------------------	
    	
    public boolean isAppSerialized() {

    	return isAppSerialized;
    }
    
    // -------------------------------------------------------------------------------------------------------------	
    	
    public boolean isModuleActive() {
    	
    	return isModuleActive;
    }

    // -------------------------------------------------------------------------------------------------------------
    
	public void checkSerialization() {

		start = System.currentTimeMillis();

		// pobierz parametr aktualnie uruchomiej aplikacji
		final TAppSerializationDBFile.SerialParam appParam = db.getParam(serializationName);

		// zapamietaj czy wybrana aplikacja zostala zarejsrestrowana
		final boolean appCheck = (appParam == null ? false : true);

		// sprawdz czy aplikacja zostala zarejestrowana
		if (!appCheck) {
			
			isAppSerialized = false;
			
			isModuleActive = false;
		} else {
		
			// uruchom procedure sprawdzania sumy kontrolnej z wykorzystaniem parametrow z bazy danych
			final boolean checkSumCheck = db.checkSum(deviceID);

			// jezeli suma kontrolna z bazy danych rozni sie od sumy kontrolnej na bazie ID urzadzenia
			if (!checkSumCheck) {
	
		    	alertUI.showErrorMessage(activity, R.string.alertUi_error, R.string.serial_errorDataReg);
	
		    	isAppSerialized = false;
		    	
		    	isModuleActive = false;
	
		    	return;
			}
		
			// sprawdz parametry rejestracji
			final boolean demoCheck = appParam.getValue().equals("1");
	
			// przetworz ewentualnie dzien wygasniecia aplikacji
			IDateTime deadline = appParam.getDeadline();
	
			if (demoCheck) {
	
				isAppSerialized = true;
				
				isModuleActive = true;
			} else {
				
				// jezeli nie ma zdefiniowanej zadnej daty
		    	if (deadline == null) {
		    		
		    		isAppSerialized = true;
		    		
		    		isModuleActive = false;
		    	} else {
		    		
		    		// jezeli data obecna jest wieksza niz data z parametru modul jest nieaktywny
					if (TDateTimeFactory.createDateTime().compareTo(deadline) == 1) {
						
						isAppSerialized = true;
						
						isModuleActive = false;
					} else {
						
						isAppSerialized = true;
						
						isModuleActive = true;
					}
		    	}
			}
		}
	}

    // -------------------------------------------------------------------------------------------------------------

    public IDateTime getSerialValidDate(final Context context, final String packageName, final int packageTrialTimeInDays) {
    	
		// utworzenie domyslnej daty waznosci serymalu
		IDateTime serialValidDate;
		try {
    	serialValidDate = TDateTimeFactory.createDateTime(2030, 12, 31, 23, 59, 59);

    	if (isAppSerialized()) {
    	
	    	// pobieranie danych z bazy danych 
	    	final TAppSerializationDBFile.SerialParam czyDemo      = getParam("CzyDemo");
	    	final TAppSerializationDBFile.SerialParam czyDemoLite  = getParam("CzyDemoLite");
	    	final TAppSerializationDBFile.SerialParam dataExpDemo  = getParam("DataExpDemo");
	    	final TAppSerializationDBFile.SerialParam dataExpDemoLite  = getParam("DataExpDemoLite");
			final TAppSerializationDBFile.SerialParam ograniczenia = getParam("Ograniczenia");
			final TAppSerializationDBFile.SerialParam appParam     = getParam(serializationName);
			
			if (czyDemo == null || appParam == null || dataExpDemo == null || czyDemoLite == null || dataExpDemoLite == null || ograniczenia == null) {
				
				// jezeli brakuje ktoregos z parametrow zwroc domyslny serymal
				return serialValidDate;
			} else {
				
				// jezeli aplikacja nie jest wersja demo lub demo lite
				if (!czyDemo.getValue().equals("1") && !czyDemoLite.getValue().equals("1")) {
					
					// jezeli data wygasniecia serymalu aplikacji jest okreslona
					if (appParam.getDeadline() != null){
						
						// zwroc date z serymala produktu
						return appParam.getDeadline();
					} else {
						
						// zwroc domyslny serymal
						return serialValidDate;
					}
				} else {	
				
					// jezeli program posiada ograniczenia
					if (ograniczenia.getValue().equals("Lite")) {	
						
						// jezeli data produktu jest okreslona i nie jest pozniejsza niz data DEMO Lite, to priorytetem jest data produktu
						if ( (appParam.getDeadline() != null) && (dataExpDemoLite.getDateValue().compareTo(appParam.getDeadline()) >= 0)) {
			    			
			    			// zwroc serymal z kupionego produktu
			    			return appParam.getDeadline();
			    		} else {
			    			return dataExpDemoLite.getDateValue();
			    		}
					} else {
					
						// jezeli data produktu jest okreslona i nie jest pozniejsza niz data DEMO, to priorytetem jest data produktu
			    		if ( (appParam.getDeadline() != null) && (dataExpDemo.getDateValue().compareTo(appParam.getDeadline()) >= 0)) {
			    			
			    			// zwroc serymal z kupionego produktu
			    			return appParam.getDeadline();
			    		} else {
			    			
			    			// zwroc date demo
			    			return dataExpDemo.getDateValue();
			    		}
					}
				}
			}
		} else {
			
			// pobierz date instalacji programu
			final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
    		
			// zwroc czas instalacji powiekszony o zdefiniowana liczbe dni (packageTrialTimeInDays * 24 *60 *60 *1000)
			return TDateTimeFactory.createDateTime(packageInfo.firstInstallTime + (packageTrialTimeInDays * 86400000L));
		}
      
		} catch (PackageManager.NameNotFoundException e) {
		} catch (EInvalidDateTimeException e) {
		}
		
		// jezeli wystapil blad zwroc biezaca date
		return TDateTimeFactory.createDateTime();
    } 

	// -------------------------------------------------------------------------------------------------------------	

    public void showSerializationInfo(final Activity activity) {
    
    	String message;
		
    	if (!isAppSerialized) {
        	message = "Urz\u0105dzenie nie zarejestrowane" + "\n\n" +
    				"ID:" + "\n" +
    				deviceID;
    	} else {
    	
	    	// pobierz dane z bazy danych
	    	final TAppSerializationDBFile.SerialParam serialNo = db.getParam("SerialNo");
	    	final TAppSerializationDBFile.SerialParam serialDate    = db.getParam("DataSerializacji");
	    	final TAppSerializationDBFile.SerialParam deadline  = db.getParam(serializationName);
	    	final TAppSerializationDBFile.SerialParam devicesNo   = db.getParam("_LiczbaSerial");
	    		    	
	    	// wypisanie informacji oraz komunikatu
	    	message = "Numer klucza: "   + (serialNo == null ? "brak danych" : serialNo.getValue()) + "\n" +
					"Data klucza: " + (serialDate == null ? "brak danych" : serialDate.getDateValue().toStringFormatted("dd.MM.yyyy")) + "\n" +	    			
	    			"Modu\u0142: "      + serializationName + "\n" + 
	    			(deadline  == null ? "" : "Wa\u017cno\u015b\u0107 DEMO: " + deadline.getDeadline().toStringFormatted("dd.MM.yyyy") + "\n") +
	    			"Ilo\u015b\u0107 urz\u0105dze\u0144: " + (deadline  == null ? "brak danych" : deadline.getStations()) + "\n" +
	    			"Ilo\u015b\u0107 rejestracji: " + (devicesNo   == null ? "brak danych" : devicesNo.getValue()) + "\n\n" +
	    			"ID:" + "\n" +
	    			deviceID;
    	}

    	alertUI.showInfoMessage(activity, "Informacje o rejestracji", message);
	}

	// -------------------------------------------------------------------------------------------------------------    

	public TAppSerializationDBFile.SerialParam getParam(final String paramName) {
    	
		return db.getParam(paramName);
    }

	// -------------------------------------------------------------------------------------------------------------

    public void serializeApp(final Activity activity) {
    	
    	this.activity = activity;
    	
		final TProgressDialog progressDialog = new TProgressDialog(activity);
	    progressDialog.setIndeterminate(true);
	    progressDialog.setCancelable(false);
	    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.show();
		
		final ProgressListener progressListener = new TUiBlockingProgressListener(progressDialog, activity);	
		
		new Thread(new TRunnableSerialize(activity, progressListener)).start();
    }
	
    // -------------------------------------------------------------------------------------------------------------
	private void serializeApp(final String serialNo, final ProgressListener progressListener) {

		if (TAndroTools.getLocalIpAddresses().length == 0) {
    	
	    	alertUI.showErrorMessage(activity, R.string.alertUi_error, R.string.serial_noServerConnection);
	    } else {		    
		// pliki tymczasowe klucza i rejestracji
    	final File fileZgenerowany = new File(serializationDir + serialNo + ".enc");
    	final File fileXML         = new File(serializationDir + serialNo + "_ANDROID.xml");
    	
		start = System.currentTimeMillis();
    	try {
    		client = new FTPClient();
    		System.setProperty ("sun.security.ssl.allowUnsafeRenegotiation", "true");

    		// fabryka gniazd SSL z magazynu kluczy w zasobach aplikacji
			final SSLSocketFactory factory = TAndroTools.createSocketFactory(activity.getResources().getAssets().open(fileBks), passBks);
			client.setSSLSocketFactory(factory);
    		client.setPassive(true);    		
	    		try {
	    			progressListener.setOperationStageDescription(activity.getString(R.string.serial_connectingToServer));    			
		    		client.setSecurity(ftpSecurity);
		    		client.connect(ftpHost, ftpPort);
	    		} catch (final Exception ex) {
	    			
	    			try {
	    				progressListener.setOperationStageDescription(activity.getString(R.string.serial_connectingToAuxiliaryServer));
		    			client.setSecurity(ftpSecurityLocal);
		    			client.connect(ftpHostLocal, ftpPortLocal);
	    			} catch (final Exception ex1) {
	    				
	    				progressListener.setOperationStageDescription("\u0142\u0105czenie z serwerem zapasowym 2...");   				
	    				client.setSecurity(ftpSecurityNoSsl);
		    			client.connect(ftpHostNoSsl, ftpPortNoSsl);
	    			}
	    		}    			
				client.login(ftpUser, ftpPass);
	    		
	    	progressListener.setOperationStageDescription(activity.getString(R.string.serial_readingActivationKey));
			try {
				client.download(serialNo + ".enc", fileZgenerowany);
				logToServer("Pobranie klucza przez urz\u0105dzenie " + TAndroTools.getDeviceInfo() + " (" + getDeviceID(activity) + ")",  serialNo);
			} catch (final Exception ex) {
				logToServer("Pr\u00f3ba pobrania klucza \"" + serialNo + "\" przez urz\u0105dzenie " + TAndroTools.getDeviceInfo() + " (" + getDeviceID(activity) + ")",  "error");
				throw new Exception(activity.getString(R.string.serial_noActivationKey));
			}	
			progressListener.setOperationStageDescription(activity.getString(R.string.serial_registration));
			// jezeli pobrany plik wystapil
			if (fileZgenerowany.exists()) {
				try {
					Log.d("serializeApp", activity.getString(R.string.serial_loadingKey));
					
					final ISerialParam[] serialParams = TEncFileFactory.readParamsFromFile(fileZgenerowany.getAbsolutePath(), passEnc);
					
					// wyczysc tabele parametrow w bazie danych
					db.cleanTable();
					
					// przepisanie danych z parametrow klucza do bazy danych
					for(ISerialParam serialParam: serialParams) {
						db.insertParam(serialParam.getName(), serialParam.getValue(), serialParam.getGroup(), serialParam.isProtected() ? "true" : "false");
					}

					// wygeneruj sume kontrolna i umiesc ja w bazie danych
					db.calcSum(deviceID);
					Log.d("serializeApp", activity.getString(R.string.serial_loadingKeyFinished));
					
					// pobranie parametru serializowanej aplikacji
					final TAppSerializationDBFile.SerialParam regParam = db.getParam(serializationName);

					// parametry pomocnicze, w celu sprawdzenia czy klucz jest wersja DEMO oraz czy nadal istnieje mozliwosc jego rejestracji
			    	final TAppSerializationDBFile.SerialParam czyDemo      = db.getParam("CzyDemo");
			    	final TAppSerializationDBFile.SerialParam dataExpDemo      = db.getParam("DataExpDemo");
			    	final TAppSerializationDBFile.SerialParam czyDemoLite      = db.getParam("CzyDemoLite");
			    	final TAppSerializationDBFile.SerialParam dataExpDemoLite      = db.getParam("DataExpDemoLite");  
			    	final TAppSerializationDBFile.SerialParam ograniczenia = db.getParam("Ograniczenia");	    				

					// sprawdzanie poprawnosci klucza
					if (regParam == null || czyDemo == null || dataExpDemo == null || czyDemoLite == null || dataExpDemoLite == null || ograniczenia == null) {
						throw new Exception(activity.getString(R.string.serial_noModulesInKey));
					}
			    	
					// pobranie liczby stanowisk
					devicesNo = regParam.getStations();
					
					// sprawdz czy sa jakies stanowiska do rejestracji
					if (devicesNo == 0){
						throw new Exception(activity.getString(R.string.serial_noMoreFreeSites));
					}
					
					// sprawdz czy aplikacja zostala zarejestrowana na pelno
					if (!regParam.getValue().equals("1")) {
						
						// pobranie daty obecnej
						final IDateTime currentDate = TDateTimeFactory.createDateTime();

						// pobierz ewentualnie date wygasniecia aplikacji z parametru aplikacji oraz daty wygasniecia dla wersji demo i demoLite
						final IDateTime deadline = regParam.getDeadline();
						final IDateTime dataExpDemoValue = dataExpDemo.getDateValue();
						final IDateTime dataExpDemoLiteValue = dataExpDemoLite.getDateValue();
						
						// sprawdz czy program ma ograniczenia Lite
						if(ograniczenia.getValue().equals("Lite")){

							// jezeli to demo Lite, a obecna data nie jest wczesniejsza niz data wygasniecia demo Lite
							if (czyDemoLite.getValue().equals("1") && currentDate.compareTo(dataExpDemoLiteValue) >= 0) {
				    			
				    			throw new Exception(activity.getString(R.string.serial_demoTimeExceeded));
				    		}

							// jezeli to demo Lite i data wygasniecia modulu jest ustawiona
							if (czyDemoLite.getValue().equals("1") && deadline != null) {

								// jezeli obecna data nie jest wczesniejsza niz data wygasniecia modulu
								if (currentDate.compareTo(deadline) >= 0 ) {
					    			
					    			throw new Exception(activity.getString(R.string.serial_demoTimeExceededForApp));
					    		}	    				
							}	    				

				    		
						}	    			
						else {

				    		// jezeli to demo, a obecna data nie jest wczesniejsza niz data wygasniecia demo
							if (czyDemo.getValue().equals("1") && currentDate.compareTo(dataExpDemoValue) >= 0) {
				    			
				    			throw new Exception(activity.getString(R.string.serial_demoTimeExceeded));
				    		}

							// jezeli to demo i data wygasniecia modulu jest ustawiona
							if (czyDemo.getValue().equals("1") && deadline != null) {

								// jezeli obecna data nie jest wczesniejsza niz data wygasniecia modulu
								if (currentDate.compareTo(deadline) >= 0 ) {
					    			
					    			throw new Exception(activity.getString(R.string.serial_demoTimeExceededForApp));
					    		}	    				
							}	    				
						}	    			

						//jezeli czyDemo jest 0 i data wygasniecia nie jest ustawiona - brak daty wygasniecia dla modulu
						if (czyDemo.getValue().equals("0") && deadline == null) {
			    			throw new Exception(activity.getString(R.string.serial_noAppBought));
						}

						//jezeli czyDemo jest 0 i data obecna nie jest wczesniejsza niz data wygasniecia modulu
						if (czyDemo.getValue().equals("0") && currentDate.compareTo(deadline) >= 0 ) {
			    			throw new Exception(activity.getString(R.string.serial_demoTimeExceededForApp));
			    		}
						
					}	
						
					// pobieranie pliku z rejestracji
					TAppSerializationXMLFile xmlFile;
					try {
					
						// pobierz plik
						client.download(serialNo + "_ANDROID.xml", fileXML);
						
						// pobierz informacje z pliku i umiesc je w klasie TAppSerializationXML
						xmlFile = new TAppSerializationXMLFile(fileXML, appName);
					}
					
					// jezeli pliku nie ma na serwerze tworz klase TAppSerializationXML bez danych
					catch (final Exception ex) {
						
						// wywolaj klase z pustym plikiem xml (czyli wymus tworzenie nowego pliku)
						xmlFile = new TAppSerializationXMLFile(null, appName);
					}
					
					// pobierz date utworzenia rejestracji
					final String creatingDate = TDateTimeFactory.createDateTime().toStringFormatted("yyyy-MM-dd HH:mm");
					
					// sprawdz mozliwosc rejestracji oraz wybierz odpowiedni tryb rejestracji
					TAppSerializationXMLFile.serializationMode serialMode = xmlFile.checkAvailability(deviceID, devicesNo);
					
					// wyswietl komunikat debugujacy
					Log.d("serializeApp", serialMode.toString());
					
					// w zaleznosci od trybu rejestracji wykonaj odpowiednia czynosc
					if (serialMode == TAppSerializationXMLFile.serializationMode.NEW_APP || 
						serialMode == TAppSerializationXMLFile.serializationMode.NEW_DEVICE) {
						
						xmlFile.addDevice(getDeviceID(activity), TAndroTools.getDeviceInfo(), deviceNo, creatingDate, creatingDate);
						
					} else if (serialMode == TAppSerializationXMLFile.serializationMode.UPDATE_DEVICE) {
						
						xmlFile.updateDevice(getDeviceID(activity), creatingDate);
						
					} else if (serialMode == TAppSerializationXMLFile.serializationMode.NOT_ALLOWED) {
						
						throw new Exception(activity.getString(R.string.serial_noOfSitesExceeded));
					}
					
					// umiesc liczbe rejestracji w bazie danych
					db.insertParam("_LiczbaSerial", "" + xmlFile.getDeviceNo(), "Info", "false");

					// utworz plik xml i wyslij go do serwera
					xmlFile.generateXML(fileXML);
					client.upload(fileXML);

					// zalogowanie do serwera
					try{
						logToServer("Zarejestrowano urz\u0105dzenie " + TAndroTools.getDeviceInfo() + " (" + getDeviceID(activity) + ")", serialNo);
					} catch(final Throwable e) {
						Log.d("serializeApp", "Throwable! -> " + e.toString());
					}
				
					// umiesc info o poprawnej rejestracji w klasie
					isAppSerialized = true;

					stop = System.currentTimeMillis();
					Log.d("serializeApp", activity.getString(R.string.serial_timeOfSerial) + " " +  ((stop - start) /1000) + " " + activity.getString(R.string.serial_seconds));

					alertUI.showInfoMessage(activity, "Info", activity.getString(R.string.serial_finished));
				} catch (final Exception ex) {

					// wyczysc tabele z bazy danych, aby ponownie nie probowac rejestrowac programu
					db.cleanTable();

					Log.d("serializeApp", ex.toString());
					alertUI.showErrorMessage(activity, R.string.alertUi_error, R.string.serial_errorReg, ex);
				}
			}

    	} catch(final FTPException e) {
    		    		
    		Log.d("serializeApp", e.toString());
    		alertUI.showErrorMessage(activity, R.string.alertUi_error, R.string.serial_errorConnectingServer);
	    } catch(final Exception e) {
    		    		
    		Log.d("serializeApp", e.toString());
	    	alertUI.showErrorMessage(activity, R.string.alertUi_error, R.string.serial_errorReg, e);
	    } catch(final Throwable  e) {

    		Log.d("serializeApp", e.toString());
    		alertUI.showErrorMessage(activity, R.string.alertUi_error, R.string.serial_errorRegThrowable1, e);
    	} finally {
	    		try{
		    		fileZgenerowany.delete();
		    		fileXML.delete();
		    		if (client.isConnected())
		    			client.disconnect(true);
	    		} catch(final Throwable e) {
	    			alertUI.showErrorMessage(activity, R.string.alertUi_error, R.string.serial_errorRegThrowable1, e);
	    		}
    	}
	    } 
    }

    /** Metoda zwraca ID urzadzenia
     * @param context - context aplikacji
     * @return - ID urzadzenia w formacie UUID
     */
    public static String getDeviceID(final Context context) {
    	
		final TelephonyManager tm =  (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// pobranie numeru telefonu przypisanego do karty
		deviceNo = "" + tm.getLine1Number();
		// pobranie imei calego urzadzenia
		final String tmDevice = "" + tm.getDeviceId();
		// pobranie numeru seryjnego karty
		final String tmSerial = "" + tm.getSimSerialNumber();
		// id urzadzenia jest tworzone na podstawie ANDROID_ID, imei i numeru seryjnego karty
		final String androidId = "" + android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		final UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
		String deviceId = deviceUuid.toString();
    		
    	return deviceId;
    }
    
    // ----------------------------------------------------------------------------------------------------------------------

    /** Metoda pobiera i przetwarza id rejestracji
     * @param codeOfSign - ciag wprowadzony przez uzytkownika
     * @return - id rejestracji
     */
    public String getSerialNo(final String codeOfSign) {
    	
        try {
        	
        	// inicjalizacja zamiennika ciagu wpisanego w polu edycyjnym
        	String codeOfSignWithOutDash;
        	
        	// usuniecie myslnikow z wprowadzonego kodu
    		codeOfSignWithOutDash = codeOfSign.replaceAll("-", "");
    	
    		// jezeli kod nie ma 24 znakow zglos blad
    		if (codeOfSignWithOutDash.length() != 24) {
    			throw new Exception();
    		}
        	    		

            String wynikTep = null;

    	    final byte[] data = TEncFileFactory.encToolsBinaryDecryptToStr(true, "PcMarket dla Windows", passCode, codeOfSignWithOutDash);
    	    wynikTep = new String(data, "UTF-8").trim();

    		wynikTep = "M330" + wynikTep;
        	final String pattern = "^(?=.*[A-Z])(?=.*[0-9])[A-Z0-9]+$";
            if (!wynikTep.matches(pattern)) {
                throw new Exception();
            }
            Log.d("getSerialNo", wynikTep);
            
        	return wynikTep;
    	} catch (final Exception ex) { 
    		alertUI.showErrorMessage(activity, R.string.alertUi_error, R.string.serial_badActivationCode);
    		return null;
    	}
    }

	// -------------------------------------------------------------------------------------------------------------     
    
	private class TRunnableQuestionDialog implements Runnable {
    	
    	private final Activity activity;
    	private final boolean cancelable;
    	private final String title;
    	private final String message;
    	
    	private volatile String answer = null;
    	 
        public TRunnableQuestionDialog(Activity activity, final String title, final String message, final boolean cancelable) {
        	this.activity = activity;
        	this.title = title;
        	this.message = message;
        	this.cancelable = cancelable;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.KITKAT)
        public void run() {
        	
        	try {
        		AlertDialog.Builder alert = new AlertDialog.Builder(activity);	
        		alert.setIcon(R.drawable.ic_info);
        		alert.setTitle(title);
        		alert.setMessage(message);
        		alert.setCancelable(cancelable);
        		final EditText input = new EditText(activity);
        		input.setInputType(InputType.TYPE_CLASS_PHONE);
        		input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(29)});
        		// utworz listenera tekstu, ktory wstawia myslniki co 4 znaki i chroni je przed usunieciem
        		final TextWatcher tw = new TextWatcher() {

        			String beforeChange = "";
        			
        	        @Override
        	        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        	        	beforeChange = s.toString();
        	        }

        	        @Override
        	        public void onTextChanged(CharSequence s, int start, int before, int count) {

        	        	if ((s.length() - s.toString().lastIndexOf("-") - 1 == 4) &&
        	        		(s.length() < 29) &&
        	        		(before == 0) &&
        	        		(start + 1 == s.length())) {
        	        		
        	        		input.append("-");        	        		
        	        		input.setSelection(input.getText().length());
        	        	}
        	        	if ((s.length() - s.toString().lastIndexOf("-") - 1 == 5) &&
        	            	(s.length() < 29) &&
        	            	(before == 0) &&
        	            	(start + 1 == s.length())) {
        	            		
        	            	input.removeTextChangedListener(this);
        	        		input.setText(beforeChange + "-" + s.charAt(s.length() - 1));
        	        		input.setSelection(input.getText().length());
        	        		input.addTextChangedListener(this);
        	            }
        	        	if (start + 1 < s.length() &&
        	            	before == 0 &&
        	            	s.length() > 0) {
        	        		String firstSubof = "";
        	        		String lastSubof = "";
        	        		int constant = 0;
        	        		
            	        	firstSubof = s.toString().substring(0, start);
            	        	lastSubof = s.toString().substring(start + 1, s.length());
        	        		
            	        	constant = lastSubof.indexOf("-") + (firstSubof.length() - firstSubof.lastIndexOf("-"));
            	        	if (constant == 5) {
        	        			input.removeTextChangedListener(this);
        	        			input.setText(beforeChange);
        	        			input.addTextChangedListener(this);
        	        			input.setSelection(start);
        	            	}        	            		
        	            }
        	        	if (beforeChange.length() > 1 &&
        	        		before == 1 &&
        	        		start + 1 < s.length() &&
        	        		beforeChange.charAt(start) == '-') {
        	        		
        	        		input.removeTextChangedListener(this);
        	        		input.setText(beforeChange);
        	        		input.addTextChangedListener(this);
        	        		input.setSelection(start + 1);
        	        	}
        	        	return;
        	        }

        	        @Override
        	        public void afterTextChanged(Editable s) {
        	        }
        	    };
        	    // ustaw listener dla input
        	    input.addTextChangedListener(tw);
        		
        		alert.setView(input);
        		alert.setPositiveButton(R.string.app_ok, new DialogInterface.OnClickListener() {
	        		public void onClick(DialogInterface dialog, int whichButton) {
        				answer = input.getText().toString().trim();
        			}
        		});
        		alert.setNegativeButton(R.string.app_cancel, new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int whichButton) {
        				answer = "";
        			}
        		}); 
        		
        		final Dialog dialog = alert.create();
        		if (dialog.getWindow() != null){
        			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        		}
        		dialog.show();        		
                if(TApp.getInstance().isK17() && TApp.getInstance().checkApiVersion(19)){
                	dialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                }
        	} catch (final Throwable  e) {
        		answer = "";
        	}
        }
        
        private synchronized String getAnswer() {
        	return answer;
        }
    }
	
	// -------------------------------------------------------------------------------------------------------------	
	
	private String showDialog(Activity activity, final String title, final String message, final boolean cancelable) {
		final TRunnableQuestionDialog dialog = new TRunnableQuestionDialog(activity, title, message, cancelable);
		activity.runOnUiThread(dialog);
		
		while (dialog.getAnswer() == null) {
			TTools.sleep(100);
		}
		
		return dialog.getAnswer();
	}

	// -------------------------------------------------------------------------------------------------------------    

    private class TRunnableSerialize implements Runnable {
    	
    	private final Activity activity;
    	private final ProgressListener progressListener;
    	
    	private TRunnableSerialize (final Activity activity, final ProgressListener progressListener) {
    		this.activity = activity;
    		this.progressListener = progressListener;
    	}
    	@Override
    	public void run() {
    	    try {
    	    	
        		// jezeli uzytkownik zatwierdzil przycisk Tak to kontynuuj dzialanie
        		if (TAppSerialization.alertUI.showQuestion(activity,
										R.string.serial_registration2,
										R.string.serial_registrationQuestion,
										false) == IAlertUI.AnswerType.YES) {
				
        			// wywolaj dialog umozliwiajacy wprowadzenie kodu oraz oczekuj na wpisanie kodu przez uzytkownika
        			final String codeOfSign = showDialog( activity,
        												  activity.getString(R.string.serial_activationCode),
								  						  activity.getString(R.string.serial_activationCodeQuestion),
								  						  false);
				
        			// jezeli pole edycyjne nie bylo puste
                	if (codeOfSign.length() != 0) {

                		progressListener.setOperationStageDescription(activity.getString(R.string.serial_registrationProgress));
                		// pobierz numer seryjny z kodu aktywacyjnego
                		final String serialNo = getSerialNo(codeOfSign);
        	    	    if(serialNo!=null) {
    	    	    		serializeApp(serialNo, progressListener);		
    	    	    		// sprawdz serializacje aplikacji
    	    	        	checkSerialization();
        	    	    }
    				} else {
    					
    					// wywolaj komunikat informujacy o niewpisaniu tekstu w pole tekstowe
    	                TAppSerialization.alertUI.showInfoMessage(activity, R.string.alertUi_info, R.string.serial_codeNotEntered);
    				}
    			} else {
				
    				// wyswietl komunikat o rezygnacji z rejestracji
            		TAppSerialization.alertUI.showInfoMessage(activity, R.string.alertUi_info, R.string.serial_cancelled);
    			}
    		} catch (final Throwable  e) {
                TApp.getAlertUI().showErrorMessage(activity, R.string.alertUi_error, R.string.serial_ErrorRegApp, e);
            }
    	    try {
    	    	progressListener.release();
    	    } catch (final Throwable  e) {
    	    }
    	}

    }
    
	// ------------------------------------------------------------------------------------------------------------- 
    
	private String logLine(final String message) {
		String buffer = "";
		buffer += TDateTimeFactory.createDateTime().toStringFormatted("yyyy-MM-dd HH:mm:ss.SSS");
    	buffer += " ";
    	buffer += "0000"; 
    	buffer += " ";
    	buffer += "AND";
    	buffer += " ";
    	buffer += "INFO    ";
    	buffer += appName;
    	buffer += ": ";
    	buffer += message;
    	
    	buffer += "\r\n";
    	
    	return buffer;
    }
	
	// -------------------------------------------------------------------------------------------------------------   
	
    @SuppressWarnings("deprecation")
	private void logToServer(final String logText, final String fileName) {
    	
    	try {
    		
    		// jezeli pliku logu nie ma na serwerze wyslij pusty plik
    		File fileInt = new File(serializationDir + fileName + ".log");
    		fileInt.createNewFile(); 
    		try {
    			client.fileSize(fileName + ".log");
    		} catch (final Exception ex) {
    			client.upload(fileInt);
    		}
    		fileInt.delete();
		
    		final String logTextOut = logLine(logText);	
    		final ByteArrayInputStream byteInput = new ByteArrayInputStream(logTextOut.getBytes("UTF-8"));

    	    client.append(fileName + ".log", byteInput, 0, null);
    		
    	} catch (final Exception ex) {
    		Log.d("logToServer", ex.toString());
    	}
    }
}
