/*
 * Lets the user choose a serial connection class and port name in a preference dialog, and stores
 * the choice as one string of the form "Class:name". onSetInitialValue parses the stored or
 * default string into currPortClass and currPortName. onBindDialogView then builds a spinner of
 * classes and a list of detected devices from that state. While the dialog is open, a background
 * TSearchForDevicesRunnable re-queries the devices and swaps new lists into the adapter on the UI
 * thread. List clicks and spinner changes update the shared class and name fields. onDialogClosed
 * stops the scan and, on OK, rebuilds, converts and persists the string. Two parallel layouts of
 * spinner positions exist, chosen by TApp.isK17, and both mapping methods must agree with the
 * array resources.
 */
package pl.com.galnolix.android.commonui;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import pl.com.galnolix.android.application.TApp;
import pl.com.galnolix.android.serialport.ISerialDevice;
import pl.com.galnolix.android.serialport.ISerialDevice.EDeviceClass;
import pl.com.galnolix.android.serialport.TFactorySerialPortAndroid;
import pl.com.galnolix.android.serialport.TSerialDeviceUNIX;
import pl.com.galnolix.stela.tools.APauseableRunnable;
import pl.com.galnolix.utilitiesandroid.R;

public class SerialPortPreference extends DialogPreference 
							      implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {
	
	/**
	 * Selected class. It drives the spinner position, the description texts and the name
	 * conversion when saving.
	 */
	private EDeviceClass currPortClass = ISerialDevice.EDeviceClass.Native;
	/**
	 * Holds the port name as stored, so UNIX names are in complex form. It is replaced by the edit
	 * text content when the dialog closes with OK.
	 */
	private String currPortName = "";
	private TextView tvPortClassDesc = null;
	private TextView tvPortNameTitle = null;
	/**
	 * The view references stay null until onBindDialogView. Methods reachable before that, such as
	 * onSetInitialValue, check them for null.
	 */
	private EditText etPortName = null;
	private Spinner spPortClass = null;
	/**
	 * The background search thread refills this adapter through runOnUiThread, so it must be set
	 * before showDialog starts the scan.
	 */
	private TSerialPortListAdapter  adapter  = null;
	/**
	 * At most one scan is kept. showDialog stops any previous one before replacing it, and
	 * onDialogClosed stops and clears it.
	 */
	private TSearchForDevicesRunnable searchRunnable = null;
	
	// ***************************************************************************************************************
	public SerialPortPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDialogLayoutResource(R.layout.lt_dialog_portselection);
		setPositiveButtonText( R.string.app_ok );
		setNegativeButtonText( R.string.app_cancel );
	}

	// ***************************************************************************************************************
	@Override
	public void onBindDialogView(View view) {
		etPortName = (EditText) view.findViewById( R.id.lt_portsel_etPortName );
		tvPortClassDesc = (TextView)view.findViewById(R.id.lt_portsel_tvPortClassDesc);
		tvPortNameTitle = (TextView)view.findViewById(R.id.lt_portsel_tvPortNameTitle);
		spPortClass = (Spinner)view.findViewById(R.id.lt_portsel_spPortClass);
		ArrayAdapter<CharSequence> adapter;
		// The spinner entries come from one of two arrays. Their order must match the position
		// numbers in setPortClassSpinner and onItemSelected.
		if ( TApp.getInstance().isK17() ) {
			adapter =
	            ArrayAdapter.createFromResource(getContext(), R.array.serialport_classesK17,
	                    android.R.layout.simple_spinner_item);
		} else {
			adapter =
		            ArrayAdapter.createFromResource(getContext(), R.array.serialport_classes,
		                    android.R.layout.simple_spinner_item);
		}
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spPortClass.setAdapter( adapter );
        // The listener is registered before the selection is set, so the selection change reaches
        // onItemSelected, which fills the description and title texts.
        spPortClass.setOnItemSelectedListener(this);
        setPortClassSpinner();
        etPortName.setText( TSerialDeviceUNIX.parseComplexNameToCOMName( currPortName ) );
     
		if ( TApp.getInstance().isK17() ) {
	       // The local ArrayAdapter named adapter hides the field here, hence this.adapter. The
	       // list starts with the devices found at bind time and is refreshed later by the scan.
	       this.adapter = new TSerialPortListAdapter(getContext(), TFactorySerialPortAndroid.getSerialK17DeviceList( getContext() ));
			
		} else {
	       this.adapter = new TSerialPortListAdapter(getContext(), TFactorySerialPortAndroid.getSerialDeviceList( getContext() ));
		}
       ListView lv = (ListView)view.findViewById( R.id.lt_portsel_lv );
   	   lv.setAdapter( this.adapter );
   	   lv.setOnItemClickListener(this);
	}
	
	// ***************************************************************************************************************
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Odczytaj wskazany port z listy
		ISerialDevice sd = (ISerialDevice) parent.getItemAtPosition(position);
		// The placeholder row shown when no ports exist has no class, so clicking it must leave
		// the current choice untouched.
		if( sd instanceof TNullSerialDevice ) // brak portów: nic nie rób.
			return;
		// Przepisz parametry dla wybranego portu do kontrolek edycyjnych okna
		this.currPortClass = sd.getDeviceClass();
		this.currPortName = sd.getPortName();
		if( etPortName != null ) {
			// UNIX names are shown in COM form and converted back on save. Other classes are shown
			// exactly as stored.
			if( this.currPortClass == ISerialDevice.EDeviceClass.UNIX ) { 
				etPortName.setText( TSerialDeviceUNIX.parseComplexNameToCOMName( this.currPortName ));
			} else {
				etPortName.setText( this.currPortName );
			}
		}
        // Keeps the spinner in step with the class taken from the clicked device.
        setPortClassSpinner();
	}
	
	// ***************************************************************************************************************
	/**
	 * Zwraca id zasobu tekstowego opisującego połączenie
	 */
	private int getPortClassDescriptionResId( EDeviceClass serialDeviceClass) {
		// Any class without its own case, Native included, gets the native description.
		switch ( serialDeviceClass ) {
			case FTDIHost: 			 return R.string.lt_portsel_descFTDIHost;
			case FTDIAccessory: 	 return R.string.lt_portsel_descFTDIAccessory;
			case EXAR_XR21V14xx:	 return R.string.lt_portsel_descEXARXR21V14xx;
			case TCPIP:				 return R.string.lt_portsel_descTCPIP;
			case Bluetooth:  		 return R.string.lt_portsel_descBluetooth;
			case CommonUSB:			 return R.string.lt_portsel_descCommonUsb;
			case UNIX:				 return R.string.lt_portsel_descUNIX;
			default: 				 return R.string.lt_portsel_descNative;
		}
	}
	
	// ***************************************************************************************************************
	/**
	 * Zwraca id zasobu tekstowego tytułu kontrolki z nazwą portu danego typu
	 */
	private int getPortNameTitleResId( EDeviceClass serialDeviceClass) {
		// Both FTDI classes label the field as a serial number, while EXAR and UNIX share the COM
		// name label.
		switch ( serialDeviceClass ) {
			case FTDIHost: 			 return R.string.lt_portsel_serno;
			case FTDIAccessory: 	 return R.string.lt_portsel_serno;
			case EXAR_XR21V14xx:	 return R.string.lt_portsel_nameCOM;
			case TCPIP:				 return R.string.lt_portsel_ip;
			case Bluetooth:  		 return R.string.lt_portsel_address;
			case CommonUSB:			 return R.string.lt_portsel_patchCommon;
			case UNIX:				 return R.string.lt_portsel_nameCOM;
			default: 				 return R.string.lt_portsel_name;
		}
	}
	
	// ***************************************************************************************************************
	/**
	 * Ustawia pozycję listy rozwijanej zależnie od wybranego typu portu 
	 */
	private void setPortClassSpinner() {
		// Null until the dialog view is bound. Until then the class is applied later in
		// onBindDialogView.
		if( spPortClass != null ) {
			int pos = 0;
			// K17 positions are 0 UNIX, 1 TCPIP and 2 Bluetooth. Any other class leaves pos at 0,
			// so for example Native selects UNIX.
			if( TApp.getInstance().isK17() ) {
				switch( currPortClass ) {
					case UNIX:
						pos = 0;
						break;
					case TCPIP:
						pos = 1;
						break;
					case Bluetooth:
						pos = 2;
						break;
				}
			} else {
				// Positions 0 to 6 follow the non-K17 array. UNIX has no entry there and falls
				// back to position 0, Native.
				switch( currPortClass ) {
					case Native:
						pos = 0;
						break;
					case FTDIHost:
						pos = 1;
						break;
					case FTDIAccessory:
						pos = 2;
						break;
					case EXAR_XR21V14xx:
						pos = 3;
						break;
					case CommonUSB:
						pos = 4;
						break;
					case TCPIP:
						pos = 5;
						break;
					case Bluetooth:
						pos = 6;
						break;
				}
			}
			spPortClass.setSelection(pos);
		}
	}
	
	// ***************************************************************************************************************
	/**
	 * Obsluga listy rozwijanej połączenia
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Inverse of setPortClassSpinner. An unknown position falls back to UNIX on K17 and to
		// Native otherwise.
		if( TApp.getInstance().isK17() ) {
			switch( position ) {
			case 0: 
				currPortClass = ISerialDevice.EDeviceClass.UNIX;
				break; 
			case 1: 
				currPortClass = ISerialDevice.EDeviceClass.TCPIP;
				break;
			case 2: 
				currPortClass = ISerialDevice.EDeviceClass.Bluetooth;
				break;
			default:
				currPortClass = ISerialDevice.EDeviceClass.UNIX;
			}
		} else {
			switch( position ) {
				case 0: 
					currPortClass = ISerialDevice.EDeviceClass.Native;
					break; 
				case 1: 
					currPortClass = ISerialDevice.EDeviceClass.FTDIHost;
					break;
				case 2: 
					currPortClass = ISerialDevice.EDeviceClass.FTDIAccessory;
					break;
				case 3: 
					currPortClass = ISerialDevice.EDeviceClass.EXAR_XR21V14xx;
					break;
				case 4: 
					currPortClass = ISerialDevice.EDeviceClass.CommonUSB;
					break;
				case 5: 
					currPortClass = ISerialDevice.EDeviceClass.TCPIP;
					break;
				case 6: 
					currPortClass = ISerialDevice.EDeviceClass.Bluetooth;
					break;
				default:
					currPortClass = ISerialDevice.EDeviceClass.Native;
			}
		}
		// Called only from the bound spinner, so both title views already exist here.
		tvPortClassDesc.setText( getPortClassDescriptionResId( currPortClass ));
		tvPortNameTitle.setText( getPortNameTitleResId( currPortClass ));
	}

	// ***************************************************************************************************************
	/**
	 * Wczytuje z bazy ustawienia portu RS
	 */
	@Override
	protected void onSetInitialValue( boolean restore, Object defaultValue ) {
		// odczytaj nazwę portu z registry lub defaultValue
		ISerialDevice sd;
		// When restoring, the persisted string is read, with a fixed per-mode fallback if nothing
		// is stored. Otherwise the XML default is used, except on K17, where a fixed UNIX port
		// string replaces defaultValue.
		if( restore ) {
			if( TApp.getInstance().isK17() ) {
				sd = TFactorySerialPortAndroid.parseSerialDevice(getPersistedString( "UNIX:pl.novitus.k17.ports.ext1" ));
			} else {
				sd = TFactorySerialPortAndroid.parseSerialDevice(getPersistedString( "Native:ttyS0" ));
			}
		} else {
			if( TApp.getInstance().isK17() ) {
				sd = TFactorySerialPortAndroid.parseSerialDevice( "UNIX:pl.novitus.k17.ports.ext1" );
			} else { 
				sd = TFactorySerialPortAndroid.parseSerialDevice( (String) defaultValue );
			}
		}
		this.currPortName  = sd.getPortName();
		this.currPortClass = sd.getDeviceClass();
		// If the dialog is not bound yet, only the fields are set, and onBindDialogView shows them
		// later.
		if( etPortName != null ) {
			if( this.currPortClass == ISerialDevice.EDeviceClass.UNIX ) { 
				etPortName.setText( TSerialDeviceUNIX.parseComplexNameToCOMName( this.currPortName ));
			} else {
				etPortName.setText( this.currPortName );
			}
		}
        setPortClassSpinner();
	}
	
	// *****************************************************************************************
	@Override
	protected void showDialog(Bundle state) {
		// Wszystko zostało przygotowane w onBindDialogView(View view);
		// uruchom wątek sprawdzający
		if( searchRunnable != null )
			searchRunnable.stop();
	    // The scan thread starts before the dialog is shown, so the device list begins refreshing
	    // while the dialog appears.
	    searchRunnable = new TSearchForDevicesRunnable( getContext() ); 
		new Thread( searchRunnable, "TSearchForDevicesRunnable" ).start();
		super.showDialog(state);
	}
		
	// ***************************************************************************************************************
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// Spr, czy wątek szukający portów jeszcze działa
		if( searchRunnable != null ) {
			// The scan is stopped first so it cannot post list updates after close. Bluetooth
			// discovery is stopped alongside it.
			searchRunnable.stop();
			searchRunnable = null;
			TFactorySerialPortAndroid.stopBluetoothDeviceDiscovery();
		}
		// jeżeli wybrano OK, to zapamiętaj zmiany
		if( positiveResult ) {
			// odczytaj końcową nazwę portu
			this.currPortName = etPortName.getText().toString();
			// konwersja nazwy dla protokołów TCP/IP i Bluetooth: dwukropek nie wystepuje w nazwie,
			// jest zastępowany średnikiem
			String prefix = this.currPortName;
			// The colon separates class from name in the stored string, so TCPIP and Bluetooth
			// names swap their colons for semicolons. For example, a:b is saved as "TCPIP:a;b".
			if( currPortClass == EDeviceClass.TCPIP || 
			    currPortClass == EDeviceClass.Bluetooth) {
				prefix = this.currPortName.replaceAll(":", ";");
			}
			// UNIX names are typed in COM form and turned back into the complex form that
			// parseSerialDevice reads.
			if( currPortClass == EDeviceClass.UNIX) {
				prefix = TSerialDeviceUNIX.parseCOMNameToComplexName( this.currPortName );
			}
			// złóż nazwę klauzuli
			prefix  = currPortClass.toString() + ":"+prefix;
			// The enum's toString supplies the class part, for example Native. A listener that
			// returns false vetoes the change, and then nothing is persisted.
			if (callChangeListener(prefix)) { 
				// prefix oryginalna nazwa, np "Native:ttyS0"
		    	persistString(prefix);
			}
		}
	}

	// ***************************************************************************************************************
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// The XML default is read as a string and later reaches onSetInitialValue as defaultValue.
		return a.getString( index );
	}

	// ***************************************************************************************************************
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	

	// ***************************************************************************************************************
	/**
	 * Adapter listy do wyboru portu z dostępnymi
	 */
	private class TSerialPortListAdapter extends ArrayAdapter<ISerialDevice> {
 		/**
 		 * Needed to get the LayoutInflater in getView.
 		 */
 		private final Context context;
		
 		// *****************************************************************************************
		public TSerialPortListAdapter(Context context, List<ISerialDevice> values) {
			// Only the row layout is given to the base class, and getView inflates every row
			// itself.
			super(context, R.layout.rowlayout_serialdevice);
			this.context = context;
			setDevicesList( values );
		}
		
		// *****************************************************************************************
		private void setDevicesList( List<ISerialDevice> devsList ) {
			// An empty device list becomes a single TNullSerialDevice. The list then shows a "no
			// ports" row that onItemClick ignores.
			clear();
			if( devsList.size() != 0 ) {
				addAll( devsList );
			} else {
				this.add( new TNullSerialDevice() );
			}
		}
		
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        ISerialDevice sd = getItem( position );
	        View rowView;
	        // The placeholder gets its own layout and no fields are filled. This keeps its null
	        // device class out of the switch below.
	        if( sd instanceof TNullSerialDevice ) {
	        	rowView = inflater.inflate(R.layout.rowlayout_serialdevice_null, parent, false);
	        } else {
		        rowView = inflater.inflate(R.layout.rowlayout_serialdevice, parent, false);
		        TextView tvClass = (TextView) rowView.findViewById(R.id.row_serialdevice_tvClass);
		        TextView tvSerNo = (TextView) rowView.findViewById(R.id.row_serialdevice_tvSerialNo);
		        TextView tvSerTtl = (TextView) rowView.findViewById(R.id.row_serialdevice_tvSerialNoTitle);
		        ImageView imgIcon = (ImageView) rowView.findViewById(R.id.row_serialdevice_img);
		        
		        // Class name and port name are the defaults. The cases below override them, and
		        // classes without a case keep the layout's icon and title.
		        tvClass.setText( sd.getDeviceClass().toString() );
		        tvSerNo.setText( sd.getPortName() );
		        switch( sd.getDeviceClass() ) {
			        case FTDIAccessory:
			        case FTDIHost:
			        	imgIcon.setImageResource(R.drawable.icon_usb_48_dark);
			        	tvSerTtl.setText( R.string.lt_portsel_serno );
			        	break;
			        case EXAR_XR21V14xx:
			        	imgIcon.setImageResource(R.drawable.icon_usb_48_dark);
			        	tvSerTtl.setText( R.string.lt_portsel_nameCOM );
			        	break;
			        case Native:			        	 	
			        	imgIcon.setImageResource(R.drawable.icon_serialport_48_dark);
			        	tvSerTtl.setText( R.string.lt_portsel_name );
			        	break;
			        case CommonUSB:
			        	imgIcon.setImageResource(R.drawable.icon_usb_48_dark);
			        	tvSerTtl.setText( R.string.lt_portsel_patchCommon );
			        	break;
			        case UNIX:
			        	// UNIX rows show a system label and the COM form of the name instead of
			        	// the raw class and name.
			        	tvClass.setText( R.string.lt_portsel_system );
			        	tvSerNo.setText( TSerialDeviceUNIX.parseComplexNameToCOMName( sd.getPortName() ));
			        	imgIcon.setImageResource(R.drawable.icon_serialport_48_dark);
			        	tvSerTtl.setText( R.string.lt_portsel_nameDefault );
			        	break;
			        case Bluetooth:
			        	// Bluetooth rows show the complex configuration name and keep the layout's
			        	// icon and title.
			        	tvSerNo.setText( sd.getComplexCfgName() );
			        	break;
		        }
	        }
	        return rowView;
	    }
	}
	
	// ***************************************************************************************************************
	private class TNullSerialDevice implements ISerialDevice {
		
		@Override
		public EDeviceClass getDeviceClass() {
			// The null class marks the empty-list placeholder. Callers test instanceof
			// TNullSerialDevice before reading the class.
			return null;
		}
		@Override
		public String getPortName() {
			return "";
		}

		@Override
		public String getComplexCfgName() {
			return "";
		}
	}
	
	// ***************************************************************************************************************
	/**
	 * Wątek w metodzie run() cyklicznie sprawdza dostępne na urządzeniu porty szeregowe.
	 * Przekazuje takich właściwości, jak 
	 * - nazwa portu (np. ttyS0, 123456),
	 * - klasa połączenia (Native, TCP/IP, Bluetooth, EXAR itd.)
	 * Wykorzyhstywana jest klasa TFactorySerialPortAndroid
	 */
	private class TSearchForDevicesRunnable extends APauseableRunnable {
		/**
		 * Snapshot of the last posted device list, keyed by getComplexCfgName, used to detect
		 * changes between queries.
		 */
		private final HashMap<String, ISerialDevice> sdMap = new HashMap<String, ISerialDevice>();
		private final Context context;
		
		// *****************************************************************************************
		protected TSearchForDevicesRunnable( Context context ) {
			// The value 2000 is passed to the APauseableRunnable base class.
			super(2000);
			this.context = context;
		}

		// *****************************************************************************************
		@Override
		protected void onLoopEvent() {
			// Runs on the scan thread and uses the same K17 choice as onBindDialogView.
			List<ISerialDevice> devsList;
			if( TApp.getInstance().isK17() ) {
				devsList = TFactorySerialPortAndroid.getSerialK17DeviceList( context );				
			} else {
				devsList = TFactorySerialPortAndroid.getSerialDeviceList( context );
			}
			// A final copy so the anonymous Runnable below can capture the list.
			final List<ISerialDevice> devsList_ = devsList; 
			// The snapshot is rebuilt and the UI notified only when the set of names differs.
			// Unchanged queries post nothing.
			if( devsListChanged( devsList ) ) {
				sdMap.clear();
				for( ISerialDevice sd_ : devsList ) {
					sdMap.put( sd_.getComplexCfgName(), sd_);
				}
				// poinformuj UI, że zmieniono listę dostępnych portów
				if( context instanceof Activity ) {
					((Activity) context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The adapter contents are replaced and the change is announced on the
							// UI thread, where ArrayAdapter changes belong.
							SerialPortPreference.this.adapter.setDevicesList( devsList_ );
							SerialPortPreference.this.adapter.notifyDataSetChanged();
						}
					});
				}
			}
		}
		
		// *****************************************************************************************
		// Czy podana lista portów szeregowych jest inna niż w sdMap?
		private boolean devsListChanged( List<ISerialDevice> devsList ) { 
			// Two empty lists count as unchanged. An empty first query therefore leaves the
			// placeholder row in place.
			if( devsList.size() == 0 && sdMap.size() == 0 ) return false;
			// A different count means a change, for example two detected devices against three
			// remembered ones.
			if( devsList.size() != sdMap.size() ) return true;
			// sprawdź, czy oba porty to te same urządzenia
			for( ISerialDevice sd1 : devsList ) {
				// Exact key lookup in the snapshot. For example, a snapshot {A, B} against the
				// list [A, C] has equal sizes, but C is missing, so the result is true.
				if( !sdMap.containsKey( sd1.getComplexCfgName() )) {
					return true; // jest inna zestaw portów, przerwij poszukiwania
				}
			}
			for( ISerialDevice sd : sdMap.values() ) {
				boolean found = false;
				for( ISerialDevice sd1 : devsList ) {
					// Reverse check that every remembered name still appears, compared ignoring
					// case.
					if( sd.getComplexCfgName().equalsIgnoreCase( sd1.getComplexCfgName()) ) {
						found = true;
						break;
					}
				}
				if( !found )
					return true;
			}
			return false;
		}
	}
}
