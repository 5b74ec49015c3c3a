/*
 * A dialog-backed preference for choosing a communication port. The constructors chain down to the
 * four-argument form, which sets the dialog layout and the OK and Cancel labels. When the
 * preference is attached, onSetInitialValue reads the saved address string and parses it into the
 * port name and type fields.
 */
package pl.com.galnolix.android.commonui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import pl.com.galnolix.android.connection.ConnectionAddress;
import pl.com.galnolix.android.connection.ConnectionFactory;
import pl.com.galnolix.android.dialog.BaseApplication;
import pl.com.galnolix.android.hardware.DeviceProfile;
import pl.com.galnolix.resources.R;

public class SerialPortPreferenceDialog extends DialogPreference
{
	private final int layoutResource = R.layout.lt_dialog_portselection;

	// currently selected port
	private ConnectionAddress.ConnectionType portType = ConnectionAddress.ConnectionType.Native;
	private String portName = "";

	public SerialPortPreferenceDialog(Context context, AttributeSet attrs)
	{
		// Supplies the project's preferenceStyle attribute when the inflater gives no style.
		this(context, attrs, R.attr.preferenceStyle);
	}

	public SerialPortPreferenceDialog(Context context, AttributeSet attrs, int defStyle)
	{
		// defStyle is passed both as the default style attribute and as the default style
		// resource.
		this(context, attrs, defStyle, defStyle);
	}

	public SerialPortPreferenceDialog(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);

		setDialogLayoutResource(layoutResource);
		setPositiveButtonText(R.string.app_ok);
		setNegativeButtonText(R.string.app_cancel);
	}

	/**
	 * Zwraca wartość domyślną odczytaną z TypedArray pod wskazanym indeksem.
	 */
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index)
	{
		// The XML default is read as a plain string, later used as the fallback address.
		return a.getString(index);
	}

	/**
	 * Odczytuje zapisany adres portu (lub domyślny) i ustawia na jego podstawie nazwę oraz typ portu.
	 */
	@Override
	protected void onSetInitialValue(Object defaultValue)
	{
		String def_path;
		// Devices in the next family ignore the XML default and use a fixed UNIX-prefixed address,
		// with one model switched to the second path; all other devices fall back to the XML
		// default.
		if (BaseApplication.getInstance().getDeviceType().isNextFamily())
		{
            def_path = "UNIX:pl.novitus.k17.ports.ext1";
		    if (BaseApplication.getInstance().getDeviceType().getModel() == DeviceProfile.PosModel.K30_NextPro)
                def_path = "UNIX:pl.novitus.k17.ports.ext2";
		}
		else
		{
			def_path = (String) defaultValue;
		}
		// A persisted value wins over def_path; ConnectionFactory splits the string into the
		// address and its connection type.
		ConnectionAddress address = ConnectionFactory.create(getPersistedString(def_path));
		portName = address.getAddress();
		portType = address.getType();
	}

	@Override
	public int getDialogLayoutResource()
	{
		return layoutResource;
	}
}
