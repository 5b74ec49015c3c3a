/*
 * Holds a per-application device registry as an in-memory XML tree. The root has application
 * children, and each of those holds device children with id, info, number, created and last-update
 * attributes. The constructor loads the tree from a file or starts an empty android root.
 * checkAvailability decides whether the device may be registered and sets deviceNo, addDevice and
 * updateDevice change the tree, and generateXML writes it out. Changes exist only in memory until
 * generateXML runs. For a new application, checkAvailability must come before addDevice, because
 * addDevice only attaches devices under an existing application element.
 */
package pl.com.galnolix.android.serialization;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

import pl.com.galnolix.android.utilities.xml.TXMLHandler;
import pl.com.galnolix.utilities.xml.IXMLElement;
import pl.com.galnolix.utilities.xml.TXMLElement;

/**
 * Plik z danymi serializacyjnymi aplikacji.
 * 
 * Zawiera w/w dane, które są przechowywane w pliku xml
 */
public class TAppSerializationXMLFile {

    // stan serializacji zwracany przez metode:
    // NEW_DEVICE - nowe urzadzenie,
    // NEW_APP - nowa aplikacja,
    // UPDATE_DEVICE - aktualizowane urzadzenie
    // NOT_ALLOWED
    public static enum serializationMode
    {
    	/**
    	 * NEW_APP is returned whenever the application element had to be created, before any
    	 * device is checked.
    	 */
    	NEW_DEVICE, NEW_APP, UPDATE_DEVICE,NOT_ALLOWED
    };

    private TXMLElement rootElement = null;
    private String appName = null;
    /**
     * Only checkAvailability sets this, on its UPDATE_DEVICE and NEW_DEVICE paths. The NEW_APP and
     * NOT_ALLOWED results leave it unchanged.
     */
    private int deviceNo = 0;
    
    /**
     * Konstruktor
     * 
     * @param fileXML plik xml z danymi serializacyjnymi; null - tworzony jest pusty element główny
     * @param appName nazwa aplikacji
     */
    TAppSerializationXMLFile(File fileXML, String appName)
    {
		this.appName = appName;

		if (fileXML == null)
		{
			rootElement = new TXMLElement("android","");
		}
		else
		{
	    	// ustawianie wlasciwosci do parsera
	    	System.setProperty("org.xml.sax.driver","org.xmlpull.v1.sax2.Driver");
	    	
	    	// The SAX driver is chosen through a JVM-wide system property, so that setting also
	    	// applies to every other XMLReaderFactory caller in the process.
	    	TXMLHandler xmlh = new TXMLHandler();

	    	InputStream is = null;
	    	try
	    	{
				XMLReader parser = XMLReaderFactory.createXMLReader();

				// wylaczenie encji zewnetrznych, jesli parser to obsluguje
				try { parser.setFeature("http://xml.org/sax/features/external-general-entities", false); } catch(SAXException e) { }
				// A parser that does not recognise a feature throws SAXException. The exception is
				// ignored so that parsing still proceeds.
				try { parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false); } catch(SAXException e) { }
			
		    	parser.setContentHandler(xmlh);
		    	parser.setErrorHandler(xmlh);
		    	
		    	is = new FileInputStream(fileXML);
		    	parser.parse(new InputSource(is));

		    	// On any failure the exception is only logged, and rootElement keeps its null
		    	// starting value.
		    	rootElement = (TXMLElement)xmlh.getRootElement();

		    }
			catch(Exception e)
			{
				Log.d("TAppSerializationXMLFile",e.toString());
			}
			finally
			{
				if (is != null) try { is.close(); } catch(IOException e) { }
			}
		}
    }
    
    /**
     * Zwraca nr urzadzenia
     * @return
     */
    public int getDeviceNo()
    {
    	return deviceNo;
    }

    /**
     * Sprawdza dostępność/możliwość serializacji w oparciu o
     * identyfikator urządzenia
     * 
     * @param deviceId - identyfikator urządzenia
     * @param deviceLimit  - liczba dozwolonych urządzeń; -1 - bez limitu
     * @return serializationMode
     */
    public serializationMode checkAvailability(String deviceId, int deviceLimit)
    {
    	// The loop does not stop at a match, so when several application elements share appName,
    	// the last one wins.
    	TXMLElement[] apps = (TXMLElement[])rootElement.getSubelements();

    	TXMLElement app = null;
    	for (TXMLElement e : apps)
    	{
    		if (e.getName().equals("application") && e.getAttributes().getValue("name").equals(appName)) app = e;
    	}
    	// jesli nowa aplikacja
    	if (app == null) 
    	{
    		// The new application is added with no devices, and no device check runs.
    		TXMLElement appl = new TXMLElement("application","");
    		appl.addAttribute("name", appName);
    		rootElement.addSubElement(appl);
    		return serializationMode.NEW_APP;
    	}

    	TXMLElement[] devices = (TXMLElement[])app.getSubelements();
    	for (IXMLElement device : devices)
    	{
    		if (device.getName().equals("device") && device.getAttributes().getValue("deviceId").equals(deviceId))
    		{
    			// deviceNo becomes the count of the application's children, not the position of
    			// the matching device. For example, matching the first of three devices gives 3.
    			deviceNo = devices.length;
    			Log.d("checkAvailability","device: "+device.getAttributes().getValue("deviceInfo"));
    			return serializationMode.UPDATE_DEVICE;
    		}
    	}
    	// A limit of -1 means no limit. Otherwise a new device is allowed while the child count is
    	// below the limit. For example, limit 3 with 2 children gives NEW_DEVICE and deviceNo 3,
    	// while 3 children gives NOT_ALLOWED.
    	if (deviceLimit == -1) 
    	{
    		deviceNo = devices.length+1;
    		Log.d("checkAvailability","new device");
    		return serializationMode.NEW_DEVICE;
    	}
    	if (devices.length < deviceLimit)
    	{
    		deviceNo = devices.length+1;
    		Log.d("checkAvailability","new device");
    		return serializationMode.NEW_DEVICE;
    	}
    	return serializationMode.NOT_ALLOWED;
    }

    /**
     * Dodaje nowe urzadzenie
     * 
     * @param deviceId - identyfikator urządzenia
     * @param deviceInfo - opis
     * @param deviceNumber
     * @param created - data serializacji
     * @param lastUpdate - data ostatniej aktualizacji danych
     */
    public void addDevice(String deviceId,
    					  String deviceInfo, 
    					  String deviceNumber, 
    					  String created, 
    					  String lastUpdate)
    {
    	// Applications are matched by their name attribute alone, without checking the element
    	// name, and the device is added to every match.
    	TXMLElement[] apps = (TXMLElement[])rootElement.getSubelements();

    	for (int i=0;i<apps.length;i++)
    	{
    		if (apps[i].getAttributes().getValue("name").equals(appName))
    		{
    			// Nothing checks for an existing deviceId, so calling this for a registered device
    			// adds a second entry.
    			TXMLElement device = new TXMLElement("device","");
	    		device.addAttribute("deviceId", deviceId);
	    		device.addAttribute("deviceInfo", deviceInfo);
	    		device.addAttribute("deviceNumber", deviceNumber);
	    		device.addAttribute("created", created);
	    		device.addAttribute("lastUpdate", lastUpdate);
	    		apps[i].addSubElement(device);
	    		rootElement.replaceSubElement(apps);
    		}
    	}
    }
	  
    /**
     * Aktualizuje dane urzadzenia
     * 
     * @param deviceId - identyfikator urządzenia
     * @param lastUpdate - data ostatniej aktualizacji
     */
    public void updateDevice(String deviceId,
    						 String lastUpdate)
    {
    	// Every device with this id in every matching application is updated, and an unknown id
    	// changes nothing.
    	TXMLElement[] apps = (TXMLElement[])rootElement.getSubelements();

    	for (int i=0;i<apps.length;i++)
    	{
    		TXMLElement app = apps[i];
    		if (app.getAttributes().getValue("name").equals(appName))
    		{
    	    	TXMLElement[] devices = (TXMLElement[])app.getSubelements();
    	    	for (int j=0;j<devices.length;j++)
    	    	{
    	    		TXMLElement device = devices[j];
    	    		if (device.getAttributes().getValue("deviceId").equals(deviceId))
    	    		{
    	    			// The device is rebuilt rather than edited. A new element copies
    	    			// deviceInfo, deviceNumber and created from the old one, takes the new
    	    			// lastUpdate, and replaces the old element in the array.
    	    			TXMLElement ndevice = new TXMLElement("device","");
    	    			ndevice.addAttribute("deviceId", deviceId);
    	    			ndevice.addAttribute("deviceInfo", device.getAttributes().getValue("deviceInfo"));
    	    			ndevice.addAttribute("deviceNumber", device.getAttributes().getValue("deviceNumber"));
    	    			ndevice.addAttribute("created", device.getAttributes().getValue("created"));
    	    			ndevice.addAttribute("lastUpdate", lastUpdate);
    	    			devices[j] = ndevice;
    	        		apps[i].replaceSubElement(devices);
    	        		rootElement.replaceSubElement(apps);
    	    		}
    	    	}
    		}
    	}
    }
	  
    /**
     * Tworzy plik xml z danymi urzadzen
     * 
     * @param fileXML - plik
     * @throws Exception
     */
    public void generateXML(File fileXML) throws Exception
    {
    	// Writes the whole tree as UTF-8 and replaces the file's contents, since append is false.
    	// Any failure is logged and rethrown as a plain Exception carrying the original message.
    	TXMLElement root = rootElement;
    	
    	TXMLHandler xml = new TXMLHandler();
    	try
    	{
        	OutputStream fos = new FileOutputStream(fileXML, false);
        	xml.writeXMLDocument(root, fos, "UTF-8");
    		fos.close();
    	}
    	catch(Exception e)
    	{
    		Log.d("generateXML",e.toString());
    		throw new Exception("B\u0142\u0105d zapisu pliku xml "+e.toString());
    	}
    }
}
