/*
 * Maps configured devices onto the COM entries. A subclass supplies the device definitions and the
 * per-port entries once, in the constructor, and updateComInfoFromConfig must run first to rebuild
 * each entry's device list from the current configuration. isIllegalConfiguration and
 * getIllegalConfigurationMessage then read those lists and flag any port that holds more than one
 * device, while isParamUsed tells whether a "section/name" parameter affects the mapping.
 */
package pl.com.galnolix.serialportunique;

import android.app.Activity;

import java.util.ArrayList;
import java.util.EnumMap;

import pl.com.galnolix.android.application.TApp;
import pl.com.galnolix.android.application.TConfigParamController;
import pl.com.galnolix.appconfig.EAppConfigException;
import pl.com.galnolix.utilitiesandroid.R;
import pl.novitus.k17jsrv.IK17Service;

public abstract class ASPUController {
	private final ArrayList<TSPUDefinition> devDefs;
	private final EnumMap<TSPUComInfo.ESPU_COM, TSPUComInfo> comList;

	protected ASPUController() {
		// Both factories are called from this constructor, so a subclass's implementations run
		// before that subclass's own fields are initialised.
		devDefs = createDefinitions();
		comList = createComList();
	}

	protected abstract ArrayList<TSPUDefinition> createDefinitions();
	protected abstract EnumMap<TSPUComInfo.ESPU_COM, TSPUComInfo> createComList();

	/** Sprawdza parametry aby określić na którym porcie skonfigurowane jest danne urządzenie */
	public void updateComInfoFromConfig(TConfigParamController pApp, Activity activity) {
		// Wyłącz wszystkie definicje
		for ( TSPUComInfo comInfoEntry : comList.values() ) {
   			// The lists are cleared first so that a device which no longer matches its conditions
   			// or port does not stay attached from an earlier update.
   			comInfoEntry.clearAllDefinitions();
		}
		// Sprawdz która definicja ma zastosowanie
		for ( TSPUDefinition dev : devDefs ) {
			TSPUComInfo.ESPU_COM esp_com = getComForDevice(dev, pApp, activity);
			if (esp_com != null) {
				TSPUComInfo comEntry = comList.get( esp_com );
				// A port missing from the subclass's map drops the device without any error.
				if (comEntry != null) {
					comEntry.addDefinition(dev);
				}
			}
		}
	}

	private TSPUComInfo.ESPU_COM getComForDevice(TSPUDefinition dev, TConfigParamController pApp, Activity activity ) {
		try {
			// Najpierw sprawdźmy warunki
			for (TSPUCondition condition : dev.conditions) {
				// Each condition compares the parameter's string value exactly, and a single
				// failed condition excludes the device; for example, a negative condition with
				// value "1" excludes it when the parameter reads "1".
				boolean equals = pApp.readParamAsString(condition.paramSection, condition.paramName).equals(condition.value);
				// Warunku nie spełniony a używany w pozytywnej logice lub
				// Warunek spełniony, a używany w logice negatywnej
				if ((!equals && condition.positive) || (equals && !condition.positive)) {
					return null;
				}
			}
			String port;

			// Sprawdzamy parametr portu
			if ( dev.portParamSection.equals("PortSettings") && dev.portParamName.equals("PC2map")) {
				// Warunki spełnione, sprawdzamy remap portów
				try {
					// For PortSettings/PC2map the port comes from the service's remap for 12
					// instead of from the configuration; any failure there gives "0".
					port = String.valueOf(getK17Service(activity).getPortRemap(12));
				} catch (Throwable e) {
					// NIE MA K17 SERVICE
					port = "0";
				}
			} else {
				port = pApp.readParamAsString( dev.portParamSection, dev.portParamName );
			}

			// The position of the port value in portNamesInParam picks the port: index 0 gives
			// COM1, 1 gives COM2, 2 gives COM3, and a match at index 3 or later, or no match,
			// gives null.
			for (int i = 0; i < dev.portNamesInParam.length; i++) {
				if (port.equals( dev.portNamesInParam[i] )) {
					switch (i) {
						case 0:
							return TSPUComInfo.ESPU_COM.COM1;
						case 1:
							return TSPUComInfo.ESPU_COM.COM2;
						case 2:
							return TSPUComInfo.ESPU_COM.COM3;
						default:
							return null;
					}
				}
			}
		} catch (EAppConfigException ignored) { }
		return null;
	}

	/** Czy konfiguracja niepoprawna */
	public boolean isIllegalConfiguration() {
		// Na jednym porcie może być tylko jedno urządzenie
		boolean is = false;
		for ( TSPUComInfo comInfoEntry : comList.values() ) {
			// Meaningful only after updateComInfoFromConfig has filled the lists.
			if ( comInfoEntry.getDefinitions().size() > 1 ) {
				is = true;
				break;
			}
		}
		return is;
	}

	public String getIllegalConfigurationMessage() {
		StringBuilder info = new StringBuilder();
		for ( TSPUComInfo comInfoEntry : comList.values() ) {
			if ( comInfoEntry.getDefinitions().size() > 1 ) {
				info.append( comInfoEntry.getIllegalConfigurationMessage() );
				info.append("\n");
			}
		}
		// The closing line is added only when at least one conflict was listed, so a valid
		// configuration yields an empty string.
		if (info.length() > 0) {
			info.append( TApp.getContext().getString( R.string.spu_illegalComConfig2 ) );
		}
		return info.toString();
	}

	public TSPUComInfo getComInfo(TSPUComInfo.ESPU_COM whichCom) {
		return comList.get( whichCom );
	}

	public boolean isParamUsed(String paramName) {
		// Sprawdz czy parametr ("sekcja/nazwa") jest używany w którejś definicji
		for (TSPUDefinition spuDef : devDefs ) {
			// paramName must be given as "section/name"; both the port parameter and every
			// condition parameter count as used.
			if ((spuDef.portParamSection + "/" + spuDef.portParamName).equals( paramName )) {
				return true;
			}
			for ( TSPUCondition spuCondition : spuDef.conditions ) {
				if ((spuCondition.paramSection + "/" + spuCondition.paramName).equals( paramName )) {
					return true;
				}
			}
		}
		return false;
	}

	protected abstract IK17Service getK17Service(Activity activity);
}
